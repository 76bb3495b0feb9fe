/*
 * Lets the player pick saved Levels, in the order they check them, and bundle two to four of them
 * into a named Level Package. Loading the saved Levels and saving the package both run on a worker
 * thread through execute() and run(). The static mode field tells run() and the Handler which job
 * is running, so it must be set before execute() is called. When the worker finishes, it posts r
 * to rebuild the list adapter and then messages the Handler, which dismisses the progress dialog
 * and shows the follow-up dialogs or toasts.
 */
package com.selrovia.fingerrunner2lite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tapfortap.AdView;

import java.util.ArrayList;

public class CreatePackages extends ListActivity implements Runnable{
	/**
	 * Values for the static mode field; execute(), run() and the Handler each branch on them.
	 */
	private static final int MODE_GATHER = 1, MODE_CREATE = 2;
	/**
	 * data holds every saved Level shown in the list, while selectedItems holds the checked Levels
	 * in the order they were checked, which becomes the order inside the package.
	 */
	private ArrayList<FileItem> data, selectedItems;
	private EditText namePackage;
	private MLItemAdapter adapter;
	private static Context appContext;
	private AlertDialog.Builder duplicateNameMsg, startMsg, createMsg, namePackageBuilder, limitedPackageMsg;
	private AlertDialog namePackageMsg;
	private LayoutInflater namePackageInflater;
	private ProgressDialog gathering, creating;
	private static int mode;
	/**
	 * Written by savePackage() on the worker thread and read by the Handler in MODE_CREATE to
	 * choose the success or failure toast.
	 */
	private boolean savedOk = false;
	@Override
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		setContentView(R.layout.exemod_tab);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		data = new ArrayList<FileItem>();
		appContext = getApplicationContext();
		
		// initialize startup message
		startMsg = new AlertDialog.Builder(this);
		startMsg.setIcon(R.drawable.createpackage);
		startMsg.setTitle("Package Creator");
		startMsg.setMessage(	"Level Packages are a bundle of Levels for continuous play; they can also be " +
								"uploaded to the Download Center. To create a package:\n\n" +
								"1) Select Levels your desired order.\n" +
								"2) Press MENU, \"Create Package\", and provide a name.\n" +
								"3) Press \"OK\" to save to your Level Packages folder.\n\n" +
								"Select \"Stop\" if you don't want this message to show up again.");	
		startMsg.setPositiveButton("OK", null);
		// Stores the "don't show" preference so the Handler skips startMsg on later visits.
		startMsg.setNeutralButton("Stop", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
				CachedDataManager.PREF_DONT_SHOW_PACK_CREATOR = CachedDataManager.TRUE;
				CachedDataManager.savePrivate(getApplicationContext());
			}
		});
		startMsg.setNegativeButton("Exit", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});
		
		// initialize create message
		createMsg = new AlertDialog.Builder(this);
		createMsg.setIcon(R.drawable.newproject);
		createMsg.setTitle("Create Package");
		createMsg.setNegativeButton("Cancel",null);
		
		// initialize Package name builder
		namePackageBuilder = new AlertDialog.Builder(this);
		namePackageInflater = LayoutInflater.from(this);
			
		this.duplicateNameMsg = new AlertDialog.Builder(this);
		this.duplicateNameMsg.setIcon(R.drawable.warning);
		this.duplicateNameMsg.setTitle("Duplicate Name Warning");
		this.duplicateNameMsg.setMessage("There is another Modifiable Level with the same name. Although you can still save this Modifiable Level with this name, it is advised that you change its name for your convenience.");
		// This button saves straight away, on the UI thread, without the progress dialog or the
		// Handler's result toast.
		this.duplicateNameMsg.setPositiveButton("Continue Anyway",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
				CreatePackages.this.savePackage();
			}
		});
		
		duplicateNameMsg.setNegativeButton("Cancel", null);
		
		// initialize help message
		helpMsg = new AlertDialog.Builder(this);
		helpMsg.setTitle("Package Creator Help");
		helpMsg.setIcon(R.drawable.help);
		helpMsg.setMessage(	"The Package Creator allows you to compile Levels you've created into Packages for consecutive game-play.\n\n" +
							"CREATING PACKAGE\n" +
							"1. Check the boxes next to each Level in the order you would like them to appear in the Package.\n" +
							"2. Press MENU, \"OK\", and provide a name.\n" +
							"3. Press \"Create Package\" and the Package will be created and saved to your Executables folder.");
		helpMsg.setPositiveButton("Close", null);	
		
		// Shown by the Handler after every gather, and again whenever more than 4 Levels are
		// checked.
		limitedPackageMsg = new AlertDialog.Builder(this);
		limitedPackageMsg.setIcon(R.drawable.tip);
		limitedPackageMsg.setTitle("Limited Package Size");
		limitedPackageMsg.setMessage("You are currently using Finger Runner 2 Lite. This Package Creator is limited to only 4 Levels per Package. To remove this limited, please upgrade to Finger Runner 2");
		limitedPackageMsg.setPositiveButton("OK",null);
		limitedPackageMsg.setNegativeButton("Upgrade Now", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent upgrade = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selrovia.fingerrunner2"));
				startActivity(upgrade);				
			}
		});
		
		// The builder must exist before createInaccessibleMessage fills it; the Create button
		// shows it when DataManager.SD_ACCESSIBLE is false.
		DataManager.inaccessibleMsg = new AlertDialog.Builder(this);
		DataManager.createInaccessibleMessage(getApplicationContext());
		AdView adView = (AdView) this.findViewById(R.id.emadview);
		adView.loadAds();
		// The cached preferences have to be loaded before the Handler checks
		// PREF_DONT_SHOW_PACK_CREATOR.
		CachedDataManager.readPrivate(appContext);
		selectedItems = new ArrayList<FileItem>();
		adapter = new MLItemAdapter(appContext,R.layout.selectable_row,data);
		setListAdapter(adapter);
		// Loading happens on a worker thread, started once the adapter above is built over the
		// still-empty data list. r replaces the adapter once run() finishes.
		mode = MODE_GATHER;
		execute();
	}
	/**
	 * Runs on the worker thread and assigns a new list to data instead of filling the old one, so
	 * the adapter built in onCreate keeps the empty list until r builds a fresh adapter over the
	 * new one.
	 */
	private void loadList(){
		DataManager.prepareArrays();
		data = new ArrayList<FileItem>();
		ArrayList<String> executablesArray = DataManager.savedLevels;
		for (int i=0;i<executablesArray.size();i++){
			data.add(DataManager.extractFileItem(executablesArray.get(i)));
		}
		data = FileItem.reverseArrayOrder(data); // order on list
	}
	/**
	 * Matching is by getId(), so checking a Level that is already present overwrites it in place
	 * rather than adding a copy; a new Level goes to the end, e.g. check A, B, C gives [A,B,C].
	 */
	private void addItem(FileItem add){
		// if it exists, replace it
		for (int i=0;i<selectedItems.size();i++){
			if (selectedItems.get(i).getId()==add.getId()){
				selectedItems.set(i, add);
				return;
			}
		}
		selectedItems.add(add);
	}
	/**
	 * Called when a box is unchecked; e.g. unchecking B from [A,B,C] and checking it again gives
	 * [A,C,B], moving B last in the package.
	 */
	private void removeItem(FileItem remove){
		// find the item and delete it from the array
		for (int i=0;i<selectedItems.size();i++){
			if (selectedItems.get(i).getId() == remove.getId()){
				selectedItems.remove(i);
			}
		}
		return;
	}
	/**
	 * Lets getView() set each checkbox from selectedItems, since recycled row views still carry
	 * the checked state of whatever row they showed before.
	 */
	private boolean itemExists(FileItem item){ // see if it EXISTS in the current array
		for (int i=0;i < selectedItems.size();i++){
			if (selectedItems.get(i).getId() == item.getId()){
				return true;
			}
		}
		return false;
	}
	/**
	 * Draws one checkable row per saved Level. Name, field count and time are looked up from
	 * DataManager once per position and kept in three lists that run parallel to items.
	 */
	private class MLItemAdapter extends ArrayAdapter<FileItem>{
		private ArrayList<FileItem> items;
		private ArrayList<String> names;
		private ArrayList<Integer> fieldSizes;;
		private ArrayList<Integer> times;
		
		/**
		 * The caches start at "" or -1 for each position to mark values not yet looked up; they
		 * are sized once here, so a changed data list needs a new adapter.
		 */
		public MLItemAdapter(Context context,int textViewResourceId,ArrayList<FileItem> items) {// defines rows
			super(context, textViewResourceId, items);
			this.items = items;
			this.names = new ArrayList<String>();
			this.fieldSizes = new ArrayList<Integer>();
			this.times = new ArrayList<Integer>();
			for (int i=0;i<items.size();i++){
				this.names.add("");
				this.fieldSizes.add(-1);
				this.times.add(-1);
			}
		}
			
		public View getView(int position,View convertView,ViewGroup parent){
			View v = convertView;				
			int fieldSize, time;
			String name;
			
			if (v==null){
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); // use this line of code if called programatically
				v = vi.inflate(R.layout.selectable_row, null); // load the view (a row)
			}
			
			final FileItem fi = items.get(position);
    		if (fi != null){ // as long as there's an item to show for that index...
    			// Each DataManager lookup happens only on the first display of a position; later
    			// scrolls reuse the cached value.
    			if (names.get(position).length()==0){
    				name = DataManager.findName(fi.getSource());
    				names.set(position,name);
    			}
    			else{
    				name = names.get(position);
    			}
    			if (fieldSizes.get(position)==-1){
    				fieldSize = DataManager.numberOfFields(fi.getSource());
    				fieldSizes.set(position,fieldSize);
    			}
    			else{
    				fieldSize = fieldSizes.get(position);
    			}
    			if (times.get(position)==-1){
    				time = DataManager.findTime(fi.getSource());
	    			times.set(position, time);
    			}
    			else{
    				time = times.get(position);
    			}
    			
        		// pull out the appropriate attributes of that item        		
    			ImageView im = (ImageView)v.findViewById(R.id.selectablerowicon);
        		TextView tt = (TextView)v.findViewById(R.id.selectabletoptext);
        		TextView bt = (TextView)v.findViewById(R.id.selectablebottomtext);
        		final CheckBox cb = (CheckBox)v.findViewById(R.id.selectablecheckbox);
				
        		if (im != null){
        			im.setImageResource(R.drawable.preview);
        			im.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							LevelInterface.setMode(LevelInterface.MODE_PREVIEW_LEVEL);
							LevelInterface.setLoadablePackage(fi.getSource());
							Intent interfaceIntent = new Intent(CreatePackages.this, LevelInterface.class);
							startActivity(interfaceIntent);						
						}
					});
        		}
        		if (tt != null){
        			tt.setText(name);
        		}
        		if (bt != null){
        			// findTime's result is multiplied by 1000 before formatTime; e.g. a time of 5
        			// is passed as 5000.
        			bt.setText(fieldSize + " field(s), " + LevelInterface.formatTime(time * 1000) + " sec.");
        		}
        		if (cb != null){
        			// A new listener is set on every bind, so a recycled checkbox always updates
        			// selection for the FileItem currently in its row.
        			cb.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (cb.isChecked()){
								addItem(fi);
							}
							else{
								removeItem(fi);
							}
						}
					});
        		}
        		
        		// Both branches are needed, because a recycled view may arrive checked for another
        		// Level.
        		if (itemExists(fi)){
        			cb.setChecked(true);
        		}
        		else{
        			cb.setChecked(false);
        		}
    		}
			return v;
		}		
	}
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(0,1,0,"Create Package").setIcon(R.drawable.mcreatepackage); // groupId,itemId,orderId,title
		menu.add(0,2,0,"Uncheck All").setIcon(R.drawable.mclearlist);
		menu.add(0,3,0,"Close").setIcon(R.drawable.mclose);
		menu.add(0,4,0,"Help").setIcon(R.drawable.mhelp);
		return true;			
	}	
	public boolean onOptionsItemSelected(MenuItem itemPressed){
		if (itemPressed.getItemId()==1){ // create package
			// Only 2 to 4 Levels get through: 1 gives the toast and 5 gives the limited-size
			// dialog.
			if (selectedItems.size() < 2){
				Toast.makeText(getApplicationContext(),"You must select at least 2 Levels in order to create a Level Package.",Toast.LENGTH_LONG).show();
			}
			else if (selectedItems.size() > 4){
				CreatePackages.this.limitedPackageMsg.show();
			}
			else{
				String message = "You have selected the following levels:\n\n";
				for (int i=0;i<selectedItems.size();i++){
					message+=((i+1) + ") " + selectedItems.get(i).getName() + "\n");
				}
				message+="\nPlease note that the Level Package will be created in the order listed above.\n\n" +
						 "Would you like to create a Level Package with these levels?";
				// The positive button is set again on each press, so the dialog always uses the
				// current selection, which the message lists with 1-based numbers.
				createMsg.setPositiveButton("Create",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!DataManager.SD_ACCESSIBLE){
							DataManager.inaccessibleMsg.show();
						}
						else{
						// Builds a new builder with a freshly inflated EditText, so the
						// namePackage field points at the box in the dialog about to be shown.
						refreshNamePackageBuilder();
						namePackageBuilder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// A name must have 1 to 15 characters; e.g. 16 characters
									// gives the toast and nothing is saved.
									if (namePackage.getText().length()==0 || namePackage.getText().length() > 15){
										Toast.makeText(getApplicationContext(),"Invalid project name, please try again.",Toast.LENGTH_SHORT).show();
									}
									else{ // all prechecks passed, save package
										// mode has to be set first, because execute() picks its
										// dialog from it and run() picks its work from it.
										mode = MODE_CREATE;
										execute();
									}
								}
							});
						namePackageMsg = namePackageBuilder.create();
						namePackageMsg.show();
						}
					}
				});
				createMsg.setMessage(message);
				createMsg.show();
			}
		}
		else if (itemPressed.getItemId()==2){ // clears checklist
			// A new adapter over the same data plus an empty selectedItems makes every row bind
			// unchecked.
			adapter = new MLItemAdapter(appContext,R.layout.selectable_row,data);
			setListAdapter(adapter);
			selectedItems = new ArrayList<FileItem>();
		}
		else if (itemPressed.getItemId()==3){ // close
			finish();
		}
		else if (itemPressed.getItemId()==4){ // help
			helpMsg.show();
		}
		return true;
	}
	/**
	 * Appends the package string, then "~" and the next free id, to savedPackages, and records
	 * whether executeSave succeeded.
	 */
	private void savePackage(){
		DataManager.savedPackages.add(DataManager.compileToPackage(namePackage.getText() + "",selectedItems) + "~" + 
				                      DataManager.getNextAvailableId(DataManager.REFERENCE_SAVED_PACKAGES));
		savedOk = DataManager.executeSave();
		namePackage.setText("");
		selectedItems = new ArrayList<FileItem>();
	}
	private AlertDialog.Builder helpMsg;
	/**
	 * Created as the activity is built, so messages from the worker thread are handled on the main
	 * thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){ // runs once the worker thread is done
			// BACK during gathering has finished the activity, which can show no more dialogs.
			if (mode == MODE_GATHER && !isFinishing()){
				CreatePackages.this.gathering.dismiss();
				CreatePackages.this.limitedPackageMsg.show();
				if (CachedDataManager.PREF_DONT_SHOW_PACK_CREATOR==CachedDataManager.FALSE){
					CreatePackages.this.startMsg.show();
				}
			}
			else if (mode == MODE_CREATE){
				CreatePackages.this.creating.dismiss();
				if (savedOk){
					Toast.makeText(getApplicationContext(), "Level Package successfully created and saved on the Executables folder.",Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(getApplicationContext(), "Unable to create Level Package, please check you SD card.",Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * Uses the data list that loadList() most recently assigned; it is posted with runOnUiThread
	 * because list views can only be changed on the UI thread.
	 */
	final Runnable r = new Runnable(){ // upon completion
		public void run(){
			adapter = new MLItemAdapter(appContext,R.layout.generic_row,data);
			setListAdapter(adapter);
		}
	};
	@Override
	public void run() { // runnable for both modes
		// MODE_CREATE reloads the list after saving, so the rebuilt adapter starts with nothing
		// checked, matching the cleared selectedItems.
		if (mode == MODE_GATHER){
			loadList();
		}
		else if (mode == MODE_CREATE){
			savePackage();
			loadList();
		}
		// r is queued before the Handler message, so the list is rebuilt before the progress
		// dialog closes.
		runOnUiThread(r);
		handler.sendEmptyMessage(0);
	}
	/**
	 * Shows a cancelable progress dialog for the current mode, then starts this object's run() on
	 * a new thread; cancelling it finishes the activity.
	 */
	public void execute() {
		if (mode == MODE_GATHER){
			gathering = ProgressDialog.show(this, "Please wait...", "Gathering saved Executables from SD Card...\n\nPressing BACK will cancel this operation.", true, true,new DialogInterface.OnCancelListener(){
    			public void onCancel(DialogInterface arg0) {
    				CreatePackages.this.finish();
    			}
			});
		}
		else if (mode == MODE_CREATE){
			creating = ProgressDialog.show(this, "Please wait...", "Creating and saving Package " + namePackage.getText() + " with " + selectedItems.size() + " Levels...", true, true,new DialogInterface.OnCancelListener(){
    			public void onCancel(DialogInterface arg0) {
    				CreatePackages.this.finish();
    			}
			});
		}
	    Thread thread = new Thread(this);
	    thread.start();
	}	
	/**
	 * Creates a new builder each time so the dialog gets a fresh view; the Cancel button clears
	 * the entered name.
	 */
	private void refreshNamePackageBuilder(){
		namePackageBuilder = new AlertDialog.Builder(this);
		View namePackageLayout = namePackageInflater.inflate(R.layout.rename_project, null);
		namePackage = (EditText) namePackageLayout.findViewById(R.id.renameProjectName);
		namePackage.setSingleLine(true);
		namePackageBuilder.setView(namePackageLayout);
		namePackageBuilder.setTitle("Package Name");
		namePackageBuilder.setIcon(R.drawable.setname);
		namePackageBuilder.setMessage("Please enter a name for your package:\n(15 characters maximum)");
		namePackageBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				namePackage.setText("");
			}
		});		
	}
}
