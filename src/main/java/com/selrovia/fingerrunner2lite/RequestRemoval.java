/*
 * Collects a removal request (item names, email, reason), checks it, and mails it from a
 * background thread. The submit listener copies the three fields into the Input strings, resets
 * the label colours and runs findFlags. An empty result opens the confirmation dialog; otherwise
 * the numbered problem list is shown. Confirming caches the email through CachedDataManager, fills
 * the Mail object and calls sendMail, which shows a progress dialog and starts a thread on this
 * Runnable. run stores the outcome in mailSent and posts to handler, whose main-thread callback
 * dismisses the dialog, shows a toast and finishes the activity in both cases.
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

public class RequestRemoval extends Activity implements Runnable {
	
	private EditText names,  email, reason;
	private TextView namesInfo, emailInfo, reasonInfo;
	private Button submit, cancel;
	/**
	 * Snapshots taken on each submit click; the confirm handler builds the mail from these, while
	 * the cached email re-reads the live field.
	 */
	private String namesInput, emailInput, reasonInput;
	private AlertDialog.Builder confirmMsg, flagMsg;
	private Mail mail;
	private ProgressDialog sending;
	
	/**
	 * Written by run on the worker thread and read by handler only after the posted message
	 * arrives; it decides which toast is shown.
	 */
	private boolean mailSent = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.request_removal);

		// Make fullscreen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Mail object assignment.
		mail = new Mail("sender@mail.example", "YOUR_MAIL_PASSWORD"); 
		
		// Widget initialization.
		submit = (Button)findViewById(R.id.requestremovalSubmit);
		cancel = (Button)findViewById(R.id.requestremovalCancel);
		names  = (EditText)findViewById(R.id.requestremovalNames);
		email  = (EditText)findViewById(R.id.requestremovalEmail);
		reason = (EditText)findViewById(R.id.requestremovalReason);
		namesInfo  = (TextView)findViewById(R.id.requestremovalNamesInfo);
		emailInfo  = (TextView)findViewById(R.id.requestremovalEmailInfo);
		reasonInfo  = (TextView)findViewById(R.id.requestremovalReasonInfo);
		
		// Listeners.
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Colours are reset first so that labels flagged on an earlier attempt turn white
				// again, because findFlags only ever sets red.
				clearFlags();
				// Appending the Editable to a StringBuilder yields a plain String snapshot; an
				// empty field gives "" rather than null.
				namesInput  = new StringBuilder().append(names.getText()).toString();
				emailInput  = new StringBuilder().append(email.getText()).toString();
				reasonInput = new StringBuilder().append(reason.getText()).toString();
				// Do some flag checking then message output.
				String flags = findFlags();
				// An empty flag string means every check passed. confirmMsg is assigned later in
				// onCreate, which works because this listener can only run after onCreate returns.
				if(flags.equalsIgnoreCase("")) {
					confirmMsg.show();
				}
				else {
					// With names and email both empty, the message lists "1) No names were listed"
					// and then "2) No Email was provided".
					flagMsg.setMessage("There are problem(s) with this form:\n\n" + flags + "\nPlease correct them before sending.");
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
		
		// AlertDialog assignments.
		confirmMsg = new AlertDialog.Builder(this);
		confirmMsg.setIcon(R.drawable.send);
		confirmMsg.setTitle("Send Removal Request");
		confirmMsg.setMessage("Are you sure would like to send this request?\n\nPlease check to make sure all the information is correct before sending.");
		confirmMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cache Email.
				CachedDataManager.CACHED_EMAIL = new StringBuilder().append(email.getText()).toString();
				// The field is re-read and persisted before sending, so it is stored even if the
				// send later fails.
				CachedDataManager.savePrivate(getApplicationContext());
				// Perform sending operation; the activity finishes once sending completes.
				String[] recipients = {"contact@studio.example"};
				mail.setTo(recipients);
				// emailInput is the snapshot from the last submit click, which findFlags has
				// already accepted.
				mail.setFrom(emailInput);
				mail.setSubject("Finger Runner 2 - Removal Request from " + emailInput);
				mail.setBody("REMOVAL REQUEST\n\nItems Requested: " + namesInput + "\n\nEmail Address: " + emailInput + "\n\nReason: " + reasonInput);
				// Returns at once; the network work runs on the worker thread started there.
				sendMail();
			}
			
		});
		// A null listener simply dismisses the dialog and leaves the form unchanged.
		confirmMsg.setNegativeButton("No", null);
		
		flagMsg = new AlertDialog.Builder(this);
		flagMsg.setTitle("Invalid Form");
		flagMsg.setIcon(R.drawable.warning);
		// The builder is kept and shown again on every failed submit, with its message replaced
		// each time.
		flagMsg.setPositiveButton("OK", null);
		
		// Preset data from saved files.
		CachedDataManager.readPrivate(getApplicationContext());
		// Prefills the email with the value cached by an earlier confirmation.
		email.setText( CachedDataManager.CACHED_EMAIL );
	}
	
	// Helper functions for RequestRemoval.
	
	/*
	 * Determines what input was missing and returns a list of flags this message might produce.
	 */
	private String findFlags() {
		// Each loop index matches one branch, so the loop acts as three checks in order: names,
		// email, reason. count numbers only the problems actually found, and each problem also
		// turns its label red.
		String output = "";
		int count = 1;
		for(int i = 0; i < 3; i++) {
			if(i == 0) {
				if(namesInput.length() == 0) {
					output = output + count + ") No names were listed" + '\n';
					count++;
					namesInfo.setTextColor(Color.RED);
				}
			}
			else if(i == 1) {
				// Empty and malformed email are exclusive, so the email adds at most one line.
				if(emailInput.length() == 0) {
					output = output + count + ") No Email was provided" + '\n';
					count++;
					emailInfo.setTextColor(Color.RED);
				}
				else if(!isEmail(emailInput)) {
					output = output + count + ") Invalid Email Address was provided" + '\n';
					count++;
					emailInfo.setTextColor(Color.RED);
				}
			}
			else if(i == 2) {
				// These checks read the reason widget's length directly. Empty and over 150
				// characters cannot both hold, so at most one line is added.
				if(reason.length() == 0) {
					output = output + count + ") No reasons were provided" + '\n';
					count++;
					reasonInfo.setTextColor(Color.RED);
				}
				if(reason.length() > 150) {
					output = output + count + ") Reasons provided are too long" + '\n';
					count++;
					reasonInfo.setTextColor(Color.RED);
				}
			}
		}
		return output;
	}
	/*
	 * Clears flag text colors and resets to default color of white.
	 */
	private void clearFlags() {
		namesInfo.setTextColor(Color.WHITE);
		emailInfo.setTextColor(Color.WHITE);
		reasonInfo.setTextColor(Color.WHITE);
	}
	/*
	 * Detects whether or not the string provided is an Email address based on a formatted set.
	 */
	private boolean isEmail(String input) {
		// Holds the last index of each character. A value of 0 means both "not found" and "first
		// character", so both cases are rejected the same way.
		int atLocation = 0;
		int dotLocation = 0;
		// Scan the input string and set appropriated locations.
		for(int i = 0; i < input.length(); i++) {
			if(input.charAt(i) == '@') {
				atLocation = i;
			}
			if(input.charAt(i) == '.') {
				dotLocation = i;
			}
		}
		// Check for validity.
		if(atLocation == 0 || dotLocation == 0 || atLocation == (input.length()-1) || dotLocation == (input.length()-1)) {
			return false;
		}
		else {
			return true;
		}
	}

	@Override
	public void run() {
		try {
			// mail.send() blocks this worker thread; a false return and any exception are both
			// treated as failure.
			if(mail.send()) { mailSent = true; }
			else            { mailSent = false; }
		} catch(Exception e) {
			mailSent = false;
		}
		// The UI must not be touched from this thread; the empty message hands control to handler
		// on the main thread.
		handler.sendEmptyMessage(0);
	}
	/*
	 * Once this function is called, mail is sent to the development team in our attempt to service the request.
	 * When sending completes, this activity is finished.
	 */
	public void sendMail() {
		// Indeterminate, cancelable progress dialog, kept in sending so that handler can dismiss
		// it.
		sending = ProgressDialog.show(RequestRemoval.this, "Please wait...", "Sending Removal Request to Skylark Apps...\n\nDo not cancel this operation.", true, true);
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Created during construction of the activity on the main thread, so handleMessage runs there
	 * and may update the UI.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			sending.dismiss();
			// Report the result, then finish this activity.
			if(mailSent) {
				Toast.makeText(RequestRemoval.this, "The Removal Request was successfully sent to Skylark Apps. Please check the Email you provided within 48-72 hours.", Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(RequestRemoval.this, "Unable to send Removal Request to Skylark Apps, please try again later.", Toast.LENGTH_SHORT).show();
			}
			// The activity closes after success and after failure alike, so a retry means opening
			// the form again.
			finish();
		}
	};
	
	// Pre-defined functions for Menu uses.
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the one matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, "Exit").setIcon(R.drawable.mclose);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 1) {
			finish();
		}
		// Returning true marks every selection as handled, including unknown ids.
		return true;
	}
	
}
