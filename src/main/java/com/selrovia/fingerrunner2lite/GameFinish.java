/*
 * Shows the end-of-game screen, whose buttons open the download center, the level designer, a
 * store page or a purchase prompt, or close the screen. Callers set the static score and
 * rewardDownloadCredits before launching it. Only when the flag is set does onCreate load cached
 * user data, record a new high score, add score/BONUS_RATE download credits and save the data
 * back. Leaving through endActivity clears score and onDestroy clears the flag, so a later launch
 * grants nothing unless both are set again.
 */
package com.selrovia.fingerrunner2lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tapfortap.AdView;

/*****************************************************************************
 * CLASS NAME: GameFinish
 * 
 *****************************************************************************/

public class GameFinish extends Activity
{
	//CONSTANTS--------------------------------------
	public static int BONUS_RATE = 25000;
	
	//BTN------------------------------------------
	private Button downloadCenter;
	private Button levelDesigner;
	private Button rate;
	private Button buy;
	private Button exit;
	private TextView information;
	
	//CLASSES--------------------------------------
	private AlertDialog.Builder buyMsg; 
	
	//FIELDS---------------------------------------
	public static int score = 0;
	/**
	 * Gates the reward block in onCreate; it is cleared in onDestroy, so a screen recreated after
	 * being destroyed does not pay out again.
	 */
	public static boolean rewardDownloadCredits = false;
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.game_finished);
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//----------------------------------------
		buyMsg = new AlertDialog.Builder(this); //Buy Message
		buyMsg.setTitle("Finger Runner 2");
		buyMsg.setIcon(R.drawable.buy);
		buyMsg.setMessage("Get the fully featured Finger Runner 2 today at the Android Market for just $0.99! Check out these great features:\n\n- 50 Levels, play more with 20 more levels than Finger Runner 2 Lite\n"+
				"- Unlimited Download Credits, download as many levels/packages as you want\n- Full Level Designer, full featured Level Designer with no limits\n"+
				"- Full Package Creator, the Package limit is increased to 30\n- No Ads, clear ads for a better user interface\n\nClick \"Buy Now!\" get Finger Runner 2!");
		buyMsg.setPositiveButton("Buy Now!", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selrovia.fingerrunner2"));
				startActivity(marketIntent);
				// Closes this screen after handing off to the store page, which also resets score.
				endActivity();
			}
		});
		// A null listener just lets the dialog dismiss with no further action.
		buyMsg.setNegativeButton("Not Now", null);
		
		//BTN--------------------------------------------
		downloadCenter = (Button) findViewById(R.id.finishDownloadCenter);
		levelDesigner = (Button) findViewById(R.id.finishLevelDesigner);
		rate = (Button) findViewById(R.id.finishRate);
		buy = (Button) findViewById(R.id.finishBuy);
		exit = (Button) findViewById(R.id.finishExit);
		information = (TextView) findViewById(R.id.finishSubMsg);
		
		downloadCenter.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent intent = new Intent(GameFinish.this, DownloadCenter.class);
				startActivity(intent);
				endActivity();
			}
		});
		
		levelDesigner.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The designer's static intention is set before the start so it is already in
				// place when that activity is created.
				LevelDesignerInterface.setIntention(LevelDesignerInterface.INTENT_DESIGN);
				Intent intent = new Intent(GameFinish.this, LevelDesignerInterface.class);
				startActivity(intent);
				endActivity();
			}
		});
		
		buy.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				buyMsg.show();
			}
		});
		
		rate.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selrovia.fingerrunner2lite"));
				startActivity(marketIntent);
				endActivity();
			}
		});
		
		exit.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				endActivity();
			}
		});
		
		if(rewardDownloadCredits == true)
		{
			//RECEIVE USER DATA
        	CachedDataManager.readPrivate(getApplicationContext());
        	
        	// Runs after readPrivate, so a high score stored in an earlier session is kept unless
        	// this score beats it.
        	if(CachedDataManager.HIGH_SCORE < score) 
        	{
        		CachedDataManager.HIGH_SCORE = score;
        		Toast.makeText(getApplicationContext(), "You made a new high score of " + formatNumber(""+score) + " points!", Toast.LENGTH_LONG).show();
        		information.setText("Final Score: "+formatNumber(""+score)+" (New high score!)\nBonus Download Credits Earned: +"+score/BONUS_RATE);
        	}
        	else information.setText("Final Score: "+formatNumber(""+score)+" \nBonus Download Credits Earned: +"+score/BONUS_RATE);
        	
        	// Integer division: with the default rate of 25000, a score of 60000 adds 2 credits
        	// and any score under 25000 adds none.
        	CachedDataManager.DOWNLOAD_CREDITS += (score/BONUS_RATE);
        	
        	// Saving after both updates stores the new high score and credits together.
        	CachedDataManager.savePrivate(getApplicationContext());
		}
		
		
		
		AdView adView = (AdView)findViewById(R.id.gfadview); 
		adView.loadAds();
	}
	
	//Formats the score with commas
	private String formatNumber(String number)
	{
		// Inserts a comma before each group of three digits from the right by recursion: "1234567"
		// becomes formatNumber("1234") + ",567", giving "1,234,567"; strings of three or fewer
		// characters come back unchanged.
		if(number.length() >= 4) return formatNumber(number.substring(0, number.length() - 3)) + "," + number.substring(number.length() - 3, number.length());	
		else return number;
	}
	
	/*****************************************************************************
	 * Method: endActivity()
	 * 
	 *****************************************************************************/
	private void endActivity()
	{
		// Clears the shared static score before closing the screen.
		score = 0;
		finish();
	}
	
	/*****************************************************************************
	 * Method: onDestroy()
	 * 
	 *****************************************************************************/
	@Override
    public void onDestroy()
	{
    	super.onDestroy();
    	
    	// Clearing the flag here stops the next instance from granting credits unless a caller
    	// sets it again.
    	rewardDownloadCredits = false;
	}

}
