/*
 * An Android screen for a problem-report form. Submitting reads the subject, email and comments
 * fields and checks them; any problems turn their labels red and are listed in a warning dialog,
 * otherwise a confirmation dialog appears. Confirming caches the email, fills the Mail object and
 * starts a worker thread that runs run(). run() sends the mail and then messages the handler,
 * which dismisses the progress dialog, shows the result and closes the screen. The static preset
 * subject must be set before the screen is created, because it is only read in onCreate.
 */
package com.selrovia.fingerrunner2lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ReportProblem extends Activity implements Runnable {
	/**
	 * Static, so callers can set it before the activity starts, and it stays set for later
	 * openings.
	 */
	public static String presetSubject = "";
	
	private EditText subject,email,comments;
	private TextView subjectInfo,emailInfo,commentsInfo;
	private Button submit,cancel;
	private AlertDialog.Builder flagMsg,confirmMsg;
	
	private String subjectInput,emailInput,commentsInput;
	
	private Mail mail;
	/**
	 * Written by the worker thread in run() and read by the handler only after that thread has
	 * posted its message.
	 */
	private boolean mailSent = false;
	private ProgressDialog sending;
	/**
	 * Created on the main thread, so handleMessage runs there. Any message closes the screen,
	 * whether or not the mail was sent.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending.dismiss();
			if(mailSent) Toast.makeText(ReportProblem.this,"The Report was successfully sent to Nimbus Games. You may be contacted via Email within 48-72 hours.",Toast.LENGTH_LONG).show();
			else Toast.makeText(ReportProblem.this,"Unable to send Report to Nimbus Games, please try again later.",Toast.LENGTH_SHORT).show();
			finish();
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_problem);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        mail = new Mail("YOUR_MAIL_USER","YOUR_MAIL_PASSWORD");
        submit = (Button)findViewById(R.id.reportproblemSubmit);
        cancel = (Button)findViewById(R.id.reportproblemCancel);
        subject = (EditText)findViewById(R.id.reportproblemSubject);
        email = (EditText)findViewById(R.id.reportproblemEmail);
        comments = (EditText)findViewById(R.id.reportproblemComments);
        subjectInfo = (TextView)findViewById(R.id.reportproblemSubjectInfo);
        emailInfo = (TextView)findViewById(R.id.reportproblemEmailInfo);
        commentsInfo = (TextView)findViewById(R.id.reportproblemCommentsInfo);
        
        submit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Resets all labels to white first, so only the current problems stay red.
				clearFlags();
				// Concatenating with an empty string turns the Editable into a String.
				subjectInput = ""+subject.getText();
				emailInput = ""+email.getText();
				commentsInput = ""+comments.getText();
				String flags = findFlags();
				// An empty flags string means every check passed.
				if(flags.equalsIgnoreCase("")) confirmMsg.show();
				else {
					flagMsg.setMessage("There are problem(s) with this form:\n\n"+flags+"\nPlease correct them before sending.");
					flagMsg.show();
				}
			}
        });
        cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
        });
        
        subject.setText(presetSubject);
        
        confirmMsg = new AlertDialog.Builder(this);
        confirmMsg.setIcon(R.drawable.send);
        confirmMsg.setTitle("Send Report");
        confirmMsg.setMessage("Are you sure would like to send this report?\n\nPlease check to make sure all the information is correct before sending.");
        confirmMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Caches the typed address so that onCreate can prefill it next time.
				CachedDataManager.CACHED_EMAIL = ""+email.getText();
				CachedDataManager.savePrivate(getApplicationContext());
				
				String[] toArr={"support@mail.example"}; 
		        mail.setTo(toArr);
		        // Uses the address captured at submit time, not the field's current text.
		        mail.setFrom(emailInput);
		        mail.setSubject("Finger Runner 2 - Report Problem from "+emailInput);
		        mail.setBody("REPORT PROBLEM\n\nSubject: "+subjectInput+"\n\nEmail Address: "+emailInput+"\n\nComments: "+commentsInput);
		        sendMail();
			}
        });
        confirmMsg.setNegativeButton("No", null);
        
        flagMsg = new AlertDialog.Builder(this);
        flagMsg.setTitle("Invalid Form");
        flagMsg.setIcon(R.drawable.warning);
        flagMsg.setPositiveButton("OK", null);
        
        // Loads the cache before CACHED_EMAIL is read. Because this runs last, it overwrites
        // whatever the email field held.
        CachedDataManager.readPrivate(getApplicationContext());
        email.setText(CachedDataManager.CACHED_EMAIL);
	}
	
	/**
	 * Needs the three inputs captured first. Messages are numbered in order. For example, an empty
	 * subject and the email "abc" give "1) No subject were listed\n2) Invalid Email Address was
	 * provided\n".
	 */
	private String findFlags() {
		String flags = "";
		int flagCounter = 1;
		for(int i=0;i<3;i++) {
			if(i == 0) {
				if(subjectInput.length() == 0) {
					flags += flagCounter+") No subject were listed\n";
					flagCounter++;
					subjectInfo.setTextColor(Color.RED);
				}
			} else if(i == 1) {
				if(emailInput.length() == 0) {
					flags += flagCounter+") No Email was provided\n";
					flagCounter++;
					emailInfo.setTextColor(Color.RED);
				} else if(!isEmail(emailInput)) {
					flags += flagCounter+") Invalid Email Address was provided\n";
					flagCounter++;
					emailInfo.setTextColor(Color.RED);
				}
			} else if(i == 2) {
				if(comments.length() == 0) {
					flags += flagCounter+") No comments were provided\n";
					flagCounter++;
					commentsInfo.setTextColor(Color.RED);
				}
				// This check is independent of the empty check. A length of exactly 150 passes and
				// 151 fails.
				if(comments.length() > 150) {
					flags += flagCounter+") comments provided are too long\n";
					flagCounter++;
					commentsInfo.setTextColor(Color.RED);
				}
			}
		}
		return flags;
	}
	
	private void clearFlags() {
		subjectInfo.setTextColor(Color.WHITE);
		emailInfo.setTextColor(Color.WHITE);
		commentsInfo.setTextColor(Color.WHITE);
	}
	
	private boolean isEmail(String email) {
		int atLocation = 0, periodLocation = 0;
		for(int i=0;i<email.length();i++) {
			if(email.charAt(i) == '@') atLocation = i;
			if(email.charAt(i) == '.') periodLocation = i;
		}
		if(atLocation == 0 || periodLocation == 0 || (atLocation == email.length()-1) || (periodLocation == email.length()-1)) return false;
		return true;
	}
	
	@Override
	public void run() {
		try {
			if(mail.send()) mailSent = true;
			else mailSent = false;
	    } catch(Exception e) { mailSent = false; }
		handler.sendEmptyMessage(0);
	}

	public void sendMail() {
		// The dialog is cancelable, but cancelling it does not stop the thread, and the handler
		// still closes the screen when the send ends.
		sending = ProgressDialog.show(this, "Please wait...","Sending Report to Nimbus Games...\n\nDo not cancel this operation.",true,true);
		Thread thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the one onOptionsItemSelected matches.
		menu.add(0, 1, 0, "Exit").setIcon(R.drawable.mclose);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case 1:
				finish();
			break;
	    }
		return true;
	}
	
	public static void setPresetSubject(String inputPresetSubject) {
		presetSubject = inputPresetSubject;
	}
}
