/*
 * Lets the user submit a level or package for review by mailing its source together with designer,
 * email and description. A file comes either from presetItem at creation or from the picker
 * launched with request code 2, whose result is rebuilt from the static preparedSource. Upload
 * checks the inputs through findFlags and, if there are no problems, shows the agreement dialog.
 * Agreeing caches designer and email, composes the mail and calls sendMail, which starts a worker
 * thread on this Runnable. run records the outcome and posts to handler; on success handler clears
 * the selection and description but keeps the activity open.
 */
package com.selrovia.fingerrunner2lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Upload extends Activity implements Runnable {
	
	/**
	 * Shared slot for a picked file's source. This class only resets it to empty, so
	 * onActivityResult depends on other code storing the source before the picker returns.
	 */
	public static String preparedSource = "";
	/**
	 * Read once in onCreate to show or hide Cancel; INVISIBLE still keeps the button's space in
	 * the layout.
	 */
	public static boolean showCancel = true;
	
	/**
	 * When non-null at creation, this item is selected without going through the picker.
	 */
	public static FileItem presetItem = null;
	
	private EditText designer, email, description;
	private TextView fileInfo, designerInfo, emailInfo, descriptionInfo;
	private Button chooseFile, upload, cancel;
	private String designerInput, emailInput, descriptionInput;
	private AlertDialog.Builder uploadMsg, flagMsg, helpMsg;
	/**
	 * Null until a file is chosen. findFlags rejects the form while it is null, and the agreement,
	 * sendMail and handler paths all dereference it.
	 */
	private FileItem selectedItem;
	private Mail mail;
	private ProgressDialog sending;
	
	/**
	 * Written by run on the worker thread and read by handler after the posted message arrives.
	 */
	private boolean mailSent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		
		// Make fullscreen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Mail object assignment.
		mail = new Mail("sender@mail.example", "YOUR_MAIL_PASSWORD"); 
		
		// Widget initializations.
		chooseFile  = (Button)findViewById(R.id.uploadChooseFile);
		upload      = (Button)findViewById(R.id.uploadSubmit);
		cancel      = (Button)findViewById(R.id.uploadCancel);
		designer    = (EditText)findViewById(R.id.uploadDesigner);
		email       = (EditText)findViewById(R.id.uploadEmail);
		description = (EditText)findViewById(R.id.uploadDescription);
		fileInfo        = (TextView)findViewById(R.id.uploadFileInfo);
		designerInfo    = (TextView)findViewById(R.id.uploadDesignerInfo);
		emailInfo       = (TextView)findViewById(R.id.uploadEmailInfo);
		descriptionInfo = (TextView)findViewById(R.id.uploadDescriptionInfo);
		
		// Listeners.
		chooseFile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Launch new intent.
				ExecutablesTab.setIntention(ExecutablesTab.INTENT_UPLOAD);
				Intent launchIntent = new Intent(Upload.this, ExecutablesTab.class);
				// ExecutablesTab's mode is set statically before launch; request code 2 is the
				// code onActivityResult checks.
				startActivityForResult(launchIntent, 2);
			}
			
		});
		upload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set fields
				descriptionInput = new StringBuilder().append(description.getText()).toString();
				emailInput       = new StringBuilder().append(email.getText()).toString();
				designerInput    = new StringBuilder().append(designer.getText()).toString();
				// Perform flag checking then message output
				clearFlags();
				String flags = findFlags();
				// A non-empty result means at least one problem. The agreement dialog is reached
				// only when the result is empty, which also requires a selected item.
				if(!flags.equalsIgnoreCase("")) {
					flagMsg.setMessage("There are some problem(s) with your form:\n\n" + flags + "\nPlease correct them before uploading.");
					flagMsg.show();
				}
				else {
					// Show message
					uploadMsg.show();
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		if(showCancel) { cancel.setVisibility(View.VISIBLE); }
		else { cancel.setVisibility(View.INVISIBLE); }
		
		// AlertDialog assignments.
		uploadMsg = new AlertDialog.Builder(this);
		uploadMsg.setIcon(R.drawable.agreement);
		uploadMsg.setTitle("Upload Agreement");
		uploadMsg.setMessage("Please read the following agreement for terms concerning the upload of your Level/Package:\n\nSkylark Apps reserves the right to remove, amend, or modify any parts of your uploaded content at any time without prior notice. This may include, but not limited to, Level/Package data, designer name, description, and item name. Skylark Apps may also remove or suspend any inapproriate and/or questionable material uploaded to the Download Center at any time without notice. All items uploaded are subject to an approval process before it may become available in the Download Center.");
		uploadMsg.setPositiveButton("Agree", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cache designer and email info.
				CachedDataManager.CACHED_DESIGNER_NAME = new StringBuilder().append(designer.getText()).toString();
				CachedDataManager.CACHED_EMAIL = new StringBuilder().append(email.getText()).toString();
				// Designer and email are persisted before sending, so they survive a failed
				// upload.
				CachedDataManager.savePrivate(Upload.this.getApplicationContext());
				// Perform sending operation.
				String[] recipients = {"contact@studio.example"};
				mail.setTo(recipients);
				mail.setFrom(emailInput);
				// selectedItem is non-null here, because uploadMsg is shown only after findFlags
				// passes.
				if(selectedItem.isPackage()) {
					mail.setSubject("Finger Runner 2 - Package Upload from " + designerInput);
				}
				else {
					mail.setSubject("Finger Runner 2 - Level Upload from " + designerInput);
				}
				String levelsfields = "";
				// The description is prefixed with a count: levels for a package, fields for a
				// level. For example, a package of 5 levels with description "Hard" gives
				// "~Levels: 5~Hard".
				if(selectedItem.isPackage()) {
					levelsfields = "~Levels: " + DataManager.extractPackage(selectedItem.getSource(), -1).getSize() + "~";
				}
				else {
					levelsfields = "~Fields: " + DataManager.extractLevelPackage(selectedItem.getSource(), -1).getFieldSize() + "~";
				}
				// The Source section carries the full item data; the license line is the device
				// string from getUniqueString followed by ", FREE".
				mail.setBody("UPLOAD\n\nName:\n" + selectedItem.getName() + "\n\nDescription:\n" + levelsfields + descriptionInput + "\n\nDesigner:\n" + designerInput + "\n\nSource:\n" + selectedItem.getSource() + "\n\nEmail Address:\n" + emailInput + "\n\nLicense Number:\n" + getUniqueString() + ", FREE");
				sendMail();
			}
			
		});
		// Disagreeing just closes the dialog and leaves the form as it is.
		uploadMsg.setNegativeButton("Disagree", null);
		
		flagMsg = new AlertDialog.Builder(this);
		flagMsg.setTitle("Invalid Form");
		flagMsg.setIcon(R.drawable.warning);
		flagMsg.setPositiveButton("OK", null);
		
		helpMsg = new AlertDialog.Builder(this);
		helpMsg.setTitle("Upload Center Help");
		helpMsg.setIcon(R.drawable.help);
		helpMsg.setMessage("The Upload Center allows you to upload Levels and/or Packages that you've created on from the Level Designer or Package Creator to the Download Center.\n\nUPLOAD\n1. Choose the file you want to upload (Level or Package) by tapping on \"Choose File\".\n2. Provide your designer name, Email address, and a brief description.\n3. Tap on \"Upload\" and agree to the terms.\n4. Wait 48-72 hours for your item to be approved and uploaded. You may be contacted via Email if we encounter any issues.\n\nREMOVAL\nIf you wish to have one or all of your Levels or Packages removed from the Download Center, press MENU, \"Request Removal\", and fill out the form. Please note that your request may not necessarily be approved.");
		helpMsg.setPositiveButton("Close", null);
		
		// Preset data from cache.
		preparedSource = "";
		// Each launch starts with no selection and an empty shared source, so a value from an
		// earlier visit is not reused; presetItem below may then set the selection.
		selectedItem = null;
		CachedDataManager.readPrivate(getApplicationContext());
		// Designer and email are prefilled from the cache written on an earlier agreement.
		designer.setText( CachedDataManager.CACHED_DESIGNER_NAME );
		email.setText( CachedDataManager.CACHED_EMAIL );
		
		// If the global value is set then select that specific item.
		if(presetItem != null) {
			// The button shows the name with ".pack" or ".level" by type, the same as after
			// picking a file.
			selectedItem = presetItem;
			if(selectedItem.isPackage()) {
				chooseFile.setText(new StringBuilder().append(selectedItem.getName()).append(".pack").toString());
			}
			else {
				chooseFile.setText(new StringBuilder().append(selectedItem.getName()).append(".level").toString());
			}
		}
	}
	
	// Helper functions for Upload.
	
	/*
	 * Determines what input was missing and returns a list of flags this message might produce.
	 */
	private String findFlags() {
		// Four checks in order: item, designer, email, description. Unlike email, the designer and
		// description checks are independent, so one field can add several numbered lines.
		String output = "";
		int count = 1;
		for(int i = 0; i < 4; i++) {
			if(i == 0) {
				if(selectedItem == null) {
					output = output + count + ") No item was selected" + '\n';
					count++;
					fileInfo.setTextColor(Color.RED);
				}
				// The name filter runs only when an item exists, so a missing item yields just one
				// line.
				if(selectedItem != null) {
					if(containsInappropriateWords(selectedItem.getName())) {
						output = output + count + ") Inappropriate item name" + '\n';
						count++;
						fileInfo.setTextColor(Color.RED);
					}
				}
			}
			else if(i == 1) {
				if(designerInput.length() == 0) {
					output = output + count + ") No designer name" + '\n';
					count++;
					designerInfo.setTextColor(Color.RED);
				}
				// For example, a 25-character designer name containing no listed word adds only
				// "Designer name too long".
				if(designerInput.length() > 20) {
					output = output + count + ") Designer name too long" + '\n';
					count++;
					designerInfo.setTextColor(Color.RED);
				}
				if(containsInappropriateWords(designerInput)) {
					output = output + count + ") Inappropriate designer name" + '\n';
					count++;
					designerInfo.setTextColor(Color.RED);
				}
			}
			else if(i == 2) {
				if(emailInput.length() == 0) {
					output = output + count + ") No email address" + '\n';
					count++;
					emailInfo.setTextColor(Color.RED);
				}
				else if(!isEmail(emailInput)) {
					output = output + count + ") Invalid email address" + '\n';
					count++;
					emailInfo.setTextColor(Color.RED);
				}
			}
			else if(i == 3) {
				if(descriptionInput.length() == 0) {
					output = output + count + ") No description provided" + '\n';
					count++;
					descriptionInfo.setTextColor(Color.RED);
				}
				// The limit is 100 characters; a 101-character description adds "Description
				// provided is too long".
				if(descriptionInput.length() > 100) {
					output = output + count + ") Description provided is too long" + '\n';
					count++;
					descriptionInfo.setTextColor(Color.RED);
				}
				if(containsInappropriateWords(descriptionInput)) {
					output = output + count + ") Description contains inappropriate language" + '\n';
					count++;
					descriptionInfo.setTextColor(Color.RED);
				}
			}
		}
		return output;
	}
	
	/*
	 * Clears flag text colors and resets to default color of white.
	 */
	private void clearFlags() {
		fileInfo.setTextColor(Color.WHITE);
		designerInfo.setTextColor(Color.WHITE);
		emailInfo.setTextColor(Color.WHITE);
		descriptionInfo.setTextColor(Color.WHITE);
	}
	
	/*
	 * Checks whether or not any word inputted is a blacklisted keyword.
	 */
	private boolean containsInappropriateWords(String input) {
		// Case-insensitive substring search. Every window the length of a listed word is compared,
		// so a match inside a longer word also counts.
		String[] badWords = { "fuck", "shit", "bitch", "asshole", "cunt", "bastard", "penis", "pussy", "cock", "motherfucker", "nigger", "fag", "tits", "whore", "vagina", "tard", "slut", "douche", "dildo", "dick" };
		for(int i = 0; i < badWords.length; i++) {
			// The number of windows is input length minus word length plus one. For "Scrap"
			// against a 4-letter entry that gives offsets 0 and 1; an input shorter than the word
			// gives zero iterations.
			for(int w = 0; w < (input.length()-badWords[i].length()+1); w++) {
				String word = input.substring(w, w+badWords[i].length());
				if(word.equalsIgnoreCase(badWords[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/*
	 * Detects whether or not the string provided is an Email address based on a formatted set.
	 */
	private boolean isEmail(String input) {
		// Same test as in RequestRemoval: the last '@' and last '.' must exist and be neither
		// first nor last.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu.FIRST and Menu.FIRST+1 are the ids checked in onOptionsItemSelected.
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "Request Removal").setIcon(R.drawable.mrequestremoval);
		menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE, "Help").setIcon(R.drawable.mhelp);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == Menu.FIRST) {
			// Launch new intent.
			Intent launchIntent = new Intent(Upload.this, RequestRemoval.class);
			// Opens the removal form on top of this screen; that activity finishes itself after
			// sending.
			startActivity(launchIntent);
		}
		else if(item.getItemId() == Menu.FIRST+1) {
			helpMsg.show();
		}
		return true;
	}

	@Override
	public void run() {
		try {
			// Blocking send on the worker thread; a false return and any exception both count as
			// failure.
			if(mail.send()) { mailSent = true; }
			else            { mailSent = false; }
		} catch(Exception e) {
			mailSent = false;
		}
		// The empty message moves control to handler on the main thread, where the dialog and
		// views may be touched.
		handler.sendEmptyMessage(0);
	}
	/*
	 * Once this function is called, the selected item is mailed to the development team for approval.
	 * If the mail is successfully sent, the form fields are reset.
	 */
	public void sendMail() {
		// The message names the file with its type extension; selectedItem is still set here
		// because handler clears it only after the send.
		if(selectedItem.isPackage()) {
			sending = ProgressDialog.show(Upload.this, "Please wait...", "Uploading " + selectedItem.getName() + ".pack to the Download Center database...\n\nThis may take a few moments, do not cancel this operation.", true, true);
		}
		else {
			sending = ProgressDialog.show(Upload.this, "Please wait...", "Uploading " + selectedItem.getName() + ".level to the Download Center database...\n\nThis may take a few moments, do not cancel this operation.", true, true);
		}
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			sending.dismiss();
			if(mailSent) {
				if(selectedItem.isPackage()) {
					Toast.makeText(Upload.this, "The uploaded file (" + selectedItem.getName() + ".pack) has been successfully uploaded to the Download Center database. The Package is currently pending approval, you may receive and Email within 48-72 hours.", Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(Upload.this, "The uploaded file (" + selectedItem.getName() + ".level) has been successfully uploaded to the Download Center database. The Level is currently pending approval, you may receive and Email within 48-72 hours.", Toast.LENGTH_LONG).show();
				}
				// Reset all fields.
				preparedSource = "";
				// Success clears the selection, restores designer and email from the cache just
				// saved, and empties only the description, leaving the activity open for another
				// upload.
				selectedItem = null;
				CachedDataManager.readPrivate(getApplicationContext());
				chooseFile.setText("Choose File...");
				designer.setText(CachedDataManager.CACHED_DESIGNER_NAME);
				email.setText(CachedDataManager.CACHED_EMAIL);
				description.setText("");
			}
			else {
				// On failure every input stays as it was, so the user can retry at once.
				Toast.makeText(Upload.this, "Failed to upload file, please try again later or check your network connectivity.", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 2) {
			// Only the picker's request code is handled; a cancelled result keeps any earlier
			// selection.
			if(resultCode != RESULT_CANCELED) {
				// Rebuilt from preparedSource; isPackage then chooses the extension shown on the
				// button.
				selectedItem = new FileItem(preparedSource, "", 0);
				if(selectedItem.isPackage()) {
					chooseFile.setText(new StringBuilder().append(selectedItem.getName()).append(".pack").toString());
				}
				else {
					chooseFile.setText(new StringBuilder().append(selectedItem.getName()).append(".level").toString());
				}
			}
		}
	}
	/*
	 * Returns a device-specific string built from its Android ID.
	 */
	private String getUniqueString() {
		// Append the character codes of the second half of the Android ID.
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String uid = android_id;
		// Starts from the full ID and appends the decimal character code of each char from index
		// length/2 to the end, then upper-cases the result. For example, "ab12" starts at index 2,
		// appends 49 and 50, and gives "AB124950"; for length 5 the loop covers indices 2 to 4.
		for(int i = android_id.length()/2; i < android_id.length(); i++) {
			uid = uid + (int) android_id.charAt(i);
		}
		return uid.toUpperCase();
	}
}
