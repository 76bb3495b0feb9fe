/*
 * Builds the game's main menu: a Start button on the main layout opens a start dialog, whose
 * buttons lead to a play dialog, other activities, help and buy alerts, or quitting. On creation,
 * loadSD disables Start and runs run() on a worker thread. That thread checks storage and reads
 * the cached data, then messages the handler on the UI thread. The handler either shows the
 * license alert or re-enables Start. The start and play dialogs pass control back and forth: every
 * play-dialog button dismisses it and re-shows the start dialog.
 */
package com.selrovia.fingerrunner2lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tapfortap.TapForTap;

/**
 * Implements Runnable so that loadSD can hand this activity itself to a background thread as the
 * loading task.
 */
public class MainMenu extends Activity implements Runnable {
	/**
	 * Built in a field initializer, so the handler binds to the thread that constructs the
	 * activity; handleMessage therefore runs where touching views is allowed, unlike run().
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			// Only status 2, recorded by the Disagree button, brings the license alert back; any
			// other stored value unlocks Start.
			if (CachedDataManager.EULA_STATUS == 2)
				eulaMsg.show();
			else {
				start.setText("       Start       ");
				start.setEnabled(true);
			}
		}
	};

	/**
	 * Only start belongs to the activity's own layout; the other buttons are looked up inside the
	 * two dialogs, so each lookup must go through that dialog's findViewById.
	 */
	private Button start, downloads, play, executables, close, playGame,
			downloadCenter, designer, help, buy, preferences, quit;
	private Vibrator vibrator;
	private Dialog startMsg, playMsg;
	private TextView menuPlayMsg, versionLabel;
	private AlertDialog.Builder helpMsg, buyMsg, eulaMsg;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TapForTap.setDefaultAppId("YOUR_TAPFORTAP_APP_ID");
		TapForTap.checkIn(this);
		setContentView(R.layout.main_menu);
		// Sets the window to full screen, hiding the status bar for the whole menu.
		getWindow().setFlags(
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		startMsg = new Dialog(this);
		startMsg.setContentView(R.layout.main_menu_start);
		startMsg.setTitle("Finger Runner 2 Lite");
		// Not cancelable, so the back key cannot dismiss this dialog; it closes only through its
		// own buttons.
		startMsg.setCancelable(false);
		play = (Button) startMsg.findViewById(R.id.mainPlay);
		downloadCenter = (Button) startMsg.findViewById(R.id.mainDownloadCenter);
		designer = (Button) startMsg.findViewById(R.id.mainDesigner);
		help = (Button) startMsg.findViewById(R.id.mainHelp);
		buy = (Button) startMsg.findViewById(R.id.mainBuy);
		preferences = (Button) startMsg.findViewById(R.id.mainPreferences);
		quit = (Button) startMsg.findViewById(R.id.mainQuit);
		versionLabel = (TextView) startMsg.findViewById(R.id.versionLabel);
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startMsg.dismiss();
				// Rebuilt on each open so the score text reflects whatever HIGH_SCORE holds now,
				// which may have changed since onCreate or a finished game.
				menuPlayMsg
						.setText("To play Finger Runner 2, please select an option below:\n\nCurrent High Score: "
								+ formatNumber(""+CachedDataManager.HIGH_SCORE));
				playMsg.show();
			}
		});
		downloadCenter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenu.this, DownloadCenter.class);
				startActivity(intent);
			}
		});
		designer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The designer reads this static intention, so it must be set before startActivity
				// launches it.
				LevelDesignerInterface.setIntention(LevelDesignerInterface.INTENT_DESIGN);
				Intent intent = new Intent(MainMenu.this,LevelDesignerInterface.class);
				startActivity(intent);
			}
		});
		help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				helpMsg.show();
			}
		});
		buy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buyMsg.show();
			}
		});
		preferences.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenu.this, Preferences.class);
				startActivity(intent);
			}
		});
		quit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ends the whole process at once rather than finishing the activity.
				System.exit(0);
			}
		});
		// Makes any links in the version label respond to taps.
		versionLabel.setMovementMethod(LinkMovementMethod.getInstance());
		playMsg = new Dialog(this);
		playMsg.setContentView(R.layout.main_menu_play);
		playMsg.setTitle("Play Finger Runner 2 Lite");
		playMsg.setCancelable(false);
		playGame = (Button) playMsg.findViewById(R.id.mainplayPlay);
		downloads = (Button) playMsg.findViewById(R.id.mainplayDownload);
		executables = (Button) playMsg.findViewById(R.id.mainplayExecutables);
		close = (Button) playMsg.findViewById(R.id.mainplayClose);
		menuPlayMsg = (TextView) playMsg.findViewById(R.id.mainplayStartMsg);
		playGame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playMsg.dismiss();
				// The start dialog is re-shown before the game launches, so returning from the
				// game lands back on the start menu.
				startMsg.show();
				LevelInterface.setMode(LevelInterface.MODE_GAME);
				Intent intent = new Intent(MainMenu.this, LevelInterface.class);
				startActivity(intent);
			}
		});
		downloads.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playMsg.dismiss();
				startMsg.show();
				Intent intent = new Intent(MainMenu.this, DownloadsTab.class);
				startActivity(intent);
			}
		});
		executables.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playMsg.dismiss();
				startMsg.show();
				// The browse intention is a static read by ExecutablesTab, so it is set ahead of
				// the launch, as with the level designer.
				ExecutablesTab.setIntention(ExecutablesTab.INTENT_BROWSE);
				Intent intent = new Intent(MainMenu.this, ExecutablesTab.class);
				startActivity(intent);
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playMsg.dismiss();
				startMsg.show();
			}
		});
		// AlertDialog.Builder.show builds and shows a fresh dialog on each call, so one builder
		// serves every press of Help.
		helpMsg = new AlertDialog.Builder(this);
		helpMsg.setTitle("Finger Runner 2 Help and Information");
		helpMsg.setIcon(R.drawable.help);
		helpMsg.setMessage("HOW TO PLAY\n"
				+ "The objective of each Level is to use your finger to navigate"
				+ " through the path starting from the blue Start Location to the green Finish Location."
				+ " You must keep your finger within the white boundaries and you may not lift your finger once the game has started."
				+ " You will also need to complete each Level within the time limit."
				+ " The yellow Key Object unlocks obstacles within the path."
				+ " The purple Teleport Object extends the Level, do not lift your finger when you reach it."
				+ " The red Time Extension Object extends the time limit for a given amount of time."
				+ " Completing Level is in minimal times and attempts can earn you a higher score."
				+ " Good luck and have fun!\n\n"
				+ "DOWNLOAD AND UPLOAD CENTER\n"
				+ "The Download and Upload Center allows you to browse and download Levels and/or Packages created by other users."
				+ " You can also upload Levels or Packages you've created to the Download Center through the Upload Center."
				+ "More information regarding the usage of the Download and Upload Center can be found by tapping on \"Download Center\" on the main menu and press MENU.\n\n"
				+ "LEVEL DESIGNER\n"
				+ "Information on how to use the Level Designer can be found on by tapping \"Level Designer\".\n\n"
				+ "INFORMATION\n"
				+ "Finger Runner 2 is a paid and licensed application, it may not be distributed and/or duplicated without consent from Example Studio."
				+ " Decompiling and/or modifying any part of this game is strictly forbidden and will void your licensing.\n\n"
				+ "SPECIAL THANKS\n"
				+ "We would like to give our special thanks to Sam K. for helping develop server-side code to make the Download Center possible, and Jordan B. for graphical designs.\n\n"
				+ "If you have any questions please email us at contact@studio.example or visit us at www.studio.example.\n\n"
				+ "Version " + DataManager.version
				+ "\n - © Copyright 2010 - Example Studio");
		helpMsg.setPositiveButton("Close", null);
		helpMsg.setNeutralButton("Rate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Opens this lite package's store listing through the market scheme; a device with
				// no app for that scheme cannot resolve it.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.selrovia.fingerrunner2lite"));
				startActivity(intent);
			}
		});
		helpMsg.setNegativeButton("Contact Us",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// ACTION_SEND with a plain-text type and EXTRA_EMAIL lets the user pick a
						// mail app with the recipient already filled in.
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						String[] emailAddress = { "contact@studio.example" };
						emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
						startActivity(emailIntent);
					}
				});
		buyMsg = new AlertDialog.Builder(this);
		buyMsg.setTitle("Finger Runner 2");
		buyMsg.setIcon(R.drawable.buy);
		buyMsg.setMessage("Get the fully featured Finger Runner 2 today at the Android Market for just $0.99!"
				+ " Check out these great features:\n\n"
				+ "- 50 Levels, play more with 20 more levels than Finger Runner 2 Lite\n"
				+ "- Unlimited Download Credits, download as many levels/packages as you want\n"
				+ "- Full Level Designer, full featured Level Designer with no limits\n"
				+ "- Full Package Creator, the Package limit is increased to 30\n"
				+ "- No Advertisements, clear ads for a better user interface\n\n"
				+ "Click \"Buy Now!\" to get Finger Runner 2 today!");
		buyMsg.setPositiveButton("Buy Now!",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.selrovia.fingerrunner2"));
						startActivity(intent);
					}
				});
		buyMsg.setNegativeButton("Not Now", null);
		eulaMsg = new AlertDialog.Builder(this);
		eulaMsg.setIcon(R.drawable.eula);
		eulaMsg.setTitle("End User License Agreement");
		eulaMsg.setMessage(getText(R.string.EULA));
		eulaMsg.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				CachedDataManager.EULA_STATUS = 1;
				// Persisting status 1 means the next launch's readPrivate sees agreement, and the
				// handler enables Start without asking again.
				CachedDataManager.savePrivate(getApplicationContext());
				start.setText("       Start       ");
				start.setEnabled(true);
			}
		});
		eulaMsg.setNegativeButton("Disagree",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						CachedDataManager.EULA_STATUS = 2;
						// Status 2 is saved before exiting, so the license alert appears again at
						// the next launch.
						CachedDataManager.savePrivate(getApplicationContext());
						System.exit(0);
					}
				});
		// start must be assigned before loadSD below, since loadSD immediately changes its text
		// and enabled state.
		start = (Button) findViewById(R.id.mainStart);
		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Gives a 30 ms buzz as feedback for the press.
				vibrator.vibrate(30);
				startMsg.show();
			}
		});
		// Runs after every dialog and listener is set up, because the handler may call
		// eulaMsg.show or touch start as soon as the worker finishes.
		loadSD();
		// This reads HIGH_SCORE at once, while the worker started just above may still be reading
		// cached data; the Play button sets the text again later.
		menuPlayMsg
				.setText("To play Finger Runner 2, please select an option below:\n\nCurrent High Score: "
						+ formatNumber(""+CachedDataManager.HIGH_SCORE));
	}

	public void loadSD() {
		// Start stays disabled until the handler's message arrives, so the menu cannot open before
		// storage and cached data have been read.
		start.setText("Please wait...");
		start.setEnabled(false);
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		// Runs off the UI thread; none of these steps touch views, and the result is passed back
		// only through the handler.
		DataManager.checkSDAccessibility();
		CachedDataManager.readPrivate(getApplicationContext());
		// The empty message carries no data; handleMessage decides solely from the EULA_STATUS
		// that readPrivate just loaded.
		handler.sendEmptyMessage(0);
	}

	// Inserts thousands separators, e.g. "1234567" -> "1,234,567"
	private String formatNumber(String n) {
		// Strings of three characters or fewer, including an empty one, come back unchanged; this
		// is also where the recursion stops.
		if (n.length() < 4)
			return n;
		// Each call peels off the last three characters and recurses on the rest; for "12345",
		// formatNumber("12") returns "12", giving "12,345".
		return formatNumber(n.substring(0, n.length() - 3))
				+ ","
				+ n.substring(n.length() - 3, n.length());
	}
}
