package com.selrovia.fingerrunner2lite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tapfortap.AdView;

import java.util.ArrayList;

/**
 * Lists the Levels saved as Executable from the Level Designer and the Packages made in the
 * Package Creator. From here they are played, renamed, deleted and uploaded, or one is chosen for
 * the Upload form.
 * 
 * @see Upload
 */

@SuppressWarnings("deprecation")
public class ExecutablesTab extends ListActivity implements Runnable {
	/** Identifies the Executables List on main view. */
	public static final int INTENT_BROWSE = 1;
	/** Identifies the Executables List for choosing the Upload form's file. */
	public static final int INTENT_UPLOAD = 2;
	
	/** Current use intention (INTENT_BROWSE or INTENT_UPLOAD). */
	public static int intention = INTENT_BROWSE;
	
	/** Context necessary to provide adapter. */
	private static Context appContext;
	
	/** Array to store all IDs/sources. */
	private ArrayList<FileItem> data;
	
	/** Adapter for rendering list data. */
	private MLItemAdapter adapter;
	
	/** Gathering Executables message. */
	public static ProgressDialog gathering;
	/** Created with the activity on the UI thread, so the dismiss runs there. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			gathering.dismiss();
			
		}
	};
	
	/** Used to update list output. */
	final Runnable r = new Runnable() {
		public void run() {
			adapter = new MLItemAdapter(appContext, R.layout.generic_row, data);
			setListAdapter(adapter);
		}
	};
	
	/** Window for deleting item. */
	private AlertDialog.Builder deleteMsg;
	/** Window for menu. */
	private AlertDialog.Builder menuMsg;
	/** Window for deleting all items. */
	private AlertDialog.Builder confirmDeleteMsg;
	/** Window for asking item name. */
	private AlertDialog.Builder renameProjectBuilder;
	/** Inflater for the rename project layout. */
	private LayoutInflater renameProjectInflater;
	/** Default EditText for entering item name. */
	private EditText renameProject;
	/** Setname dialog (shows renameProject EditText). */
	private AlertDialog renameProjectMsg;

	private static final int MODE_GATHERING = 1;
	private static final int MODE_RENAMING = 2;
	private static final int MODE_DELETING = 3;
	private static final int MODE_DELETING_ALL = 4;
	private int mode;
	
	private final CharSequence[] menuItems = { "Delete", "Rename", "Upload" };
	private AlertDialog.Builder helpMsg;
	
	/** Creates default settings for menu. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exemod_tab);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		data = new ArrayList<FileItem>();
		appContext = getApplicationContext();
		
		//Create menu and pre-set options.
		menuMsg = new AlertDialog.Builder(this);
		deleteMsg = new AlertDialog.Builder(this);
		deleteMsg.setTitle("Delete");
		deleteMsg.setIcon(R.drawable.trash);
		deleteMsg.setMessage("Are you sure you want to delete this item?");
		deleteMsg.setNegativeButton("No", null);
		confirmDeleteMsg = new AlertDialog.Builder(this);
		confirmDeleteMsg.setTitle("Delete All");
		confirmDeleteMsg.setIcon(R.drawable.trash);
		confirmDeleteMsg.setMessage("Are you sure you want to delete ALL the items in your " +
				"Executable's folder?");
		confirmDeleteMsg.setNegativeButton("No", null);
		renameProjectInflater = LayoutInflater.from(this);
		
		helpMsg = new AlertDialog.Builder(this);
		helpMsg.setTitle("Executables Help");
		helpMsg.setIcon(R.drawable.help);
		helpMsg.setMessage("Your Executable's Folder contains the Levels you have saved as " +
				"Executable from the Level Designer and the Packages you have made in the " +
				"Package Creator.\n\n" +
				"PLAYING\nTo play a Level or Package, tap on the green Play icon.\n\n" +
				"UPLOADING\nTo upload a Level or Package to the Download Center, tap on the " +
				"item's name and select \"Upload\".\n\n" +
				"DELETING AND RENAMING\nTo delete or rename an item, tap on the item's name " +
				"and choose an option.");
		helpMsg.setPositiveButton("Close", null);
		
		AdView adView = (AdView) findViewById(R.id.emadview);
		adView.loadAds();
		
		//Initialize and render list.
		mode = MODE_GATHERING;
		executeChanges();
	}
	
	/** Gets the saved Levels, then the saved Packages, into the list data, newest first. */
	private void loadList() {
		DataManager.prepareArrays();
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		for(int i=0; i<DataManager.savedLevels.size(); i++)
			items.add(DataManager.extractFileItem(DataManager.savedLevels.get(i)));
		for(int i=0; i<DataManager.savedPackages.size(); i++)
			items.add(DataManager.extractFileItem(DataManager.savedPackages.get(i)));
		
		//Reverse the order of the list, so the newest Packages come first, then the newest Levels.
		data = FileItem.reverseArrayOrder(items);
	}
	
	/** Refreshes the Rename dialog window. */
	@SuppressLint("InflateParams")
	private void refreshRenameProjectBuilder() {
		renameProjectBuilder = new AlertDialog.Builder(this);
		View renameProjectLayout = renameProjectInflater.inflate(R.layout.rename_project,
				null);
		renameProject = (EditText) renameProjectLayout.findViewById(R.id.renameProjectName);
		renameProject.setSingleLine(true);
		renameProjectBuilder.setView(renameProjectLayout);
		renameProjectBuilder.setTitle("Rename");
		renameProjectBuilder.setIcon(R.drawable.setname);
		renameProjectBuilder.setNegativeButton("Cancel", null);
	}
	
	/** Changes the mode for choosing an Upload file or regular use.
	 * @param i integer (static) specifying use intention
	 * @static
	 **/
	public static void setIntention(int i) { intention = i; }
	
	/** Reference of the DataManager list an item is kept in. */
	private static int referenceOf(FileItem fi) {
		return fi.isPackage() ? DataManager.REFERENCE_SAVED_PACKAGES : DataManager.REFERENCE_SAVED_LEVELS;
	}
	
	public void run() {
		// A single delete or rename has already changed the list on the UI thread, so here it
		// only needs saving.
		if(mode == MODE_RENAMING || mode == MODE_DELETING) DataManager.executeSave();
		else if(mode == MODE_DELETING_ALL) {
			// Levels and Packages count their ids separately, so each item is removed from its own
			// list.
			for(int i=0; i<data.size(); i++)
				DataManager.removeItem(data.get(i).getId(), referenceOf(data.get(i)));
			DataManager.executeSave();
		}
		
		loadList();
		runOnUiThread(r);
		handler.sendEmptyMessage(0);
	}
	
	/** Callers must set mode first. Shows the progress dialog, then starts run() on a thread. */
	public void executeChanges() {
		if(mode == MODE_GATHERING) {
			gathering = ProgressDialog.show(this, "Please wait...",
					"Gathering saved Executable Levels and Packages from SD Card...\n\n" +
					"Pressing BACK will cancel this operation.", true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface d) {
							finish();
						}
				});
		} else {
			String message;
			if(mode == MODE_RENAMING) message = "Renaming item and saving changes to SD Card...";
			else if(mode == MODE_DELETING) message = "Deleting item and saving changes to SD Card...";
			else message = "Deleting all items saving changes to SD Card...";
			gathering = ProgressDialog.show(this, "Please wait...", message, true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface d) {
							Toast.makeText(getApplicationContext(),
									"Operation cancelled, your changes may not have been properly saved.",
									Toast.LENGTH_SHORT).show();
						}
				});
		}
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/** Hands the item to the Upload form that started this list. */
	private void chooseForUpload(FileItem fi) {
		Upload.preparedSource = fi.getSource();
		setResult(RESULT_OK);
		finish();
	}
	
	/** In INTENT_UPLOAD a tap anywhere on a row chooses its item. */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if(intention == INTENT_UPLOAD) chooseForUpload((FileItem) l.getItemAtPosition(position));
	}
	
	/** Creates menu. */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "Close").setIcon(R.drawable.mclose);
		menu.add(0, 2, 0, "Delete All").setIcon(R.drawable.mdelete);
		menu.add(0, 3, 0, "Help").setIcon(R.drawable.mhelp);
		return true;
	}

	/** Executes menu settings. */
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 1) finish();
		else if(item.getItemId() == 2) {
			confirmDeleteMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int m) {
					mode = MODE_DELETING_ALL;
					executeChanges();
				}
			});
			confirmDeleteMsg.show();
		} else if(item.getItemId() == 3) helpMsg.show();
		return true;
	}
	
	/** Helper class which assists with rendering list data. */
	private class MLItemAdapter extends ArrayAdapter<FileItem> {
		private ArrayList<FileItem> items;
		
		public MLItemAdapter(Context context, int textViewResourceId,
				ArrayList<FileItem> items) {
				super(context, textViewResourceId, items);
				this.items = items;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//Reuse view whenever possible.
			View v = convertView;
			
			//If internal view is non-existent, create one.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.generic_row, null);
			}
			
			final FileItem fi = items.get(position);
			if (fi != null) {
				ImageView im = (ImageView)v.findViewById(R.id.rowicon);
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				
				if (im != null) {
					im.setImageResource(R.drawable.play);
					im.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							// A package is rebuilt from its source first, a level passes its
							// source directly.
							if(fi.isPackage()) {
								LevelInterface.setMode(LevelInterface.MODE_LOAD_PACKAGE_SOURCE);
								LevelInterface.setLoadablePackage(DataManager.extractPackageWithSource(fi.getSource(), Field.MODE_LEVEL_INTERFACE));
							} else {
								LevelInterface.setMode(LevelInterface.MODE_LOAD_SINGLE_SOURCE);
								LevelInterface.setLoadablePackage(fi.getSource());
							}
							startActivity(new Intent(ExecutablesTab.this, LevelInterface.class));
						}
					});
				}
				
				if (tt != null) {
					tt.setText(fi.getName());
					tt.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							if(intention == INTENT_UPLOAD) {
								chooseForUpload(fi);
								return;
							}
							menuMsg.setTitle(fi.getName() + "...");
							menuMsg.setItems(menuItems, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									// Indexes follow menuItems: 0 "Delete", 1 "Rename", 2 "Upload".
									if(item == 0) {
										deleteMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface d, int m) {
												DataManager.removeItem(fi.getId(), referenceOf(fi));
												mode = MODE_DELETING;
												executeChanges();
											}
										});
										deleteMsg.show();
									} else if(item == 1) {
										refreshRenameProjectBuilder();
										renameProjectBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface d, int m) {
												// Only names of 1 to 20 characters are accepted.
												if(renameProject.getText().length() == 0 || renameProject.getText().length() > 20) {
													Toast.makeText(getApplicationContext(),
													"Invalid name, please try again.", Toast.LENGTH_SHORT).show();
												} else {
													DataManager.renameItem(fi.getId(), renameProject.getText() + "", referenceOf(fi));
													mode = MODE_RENAMING;
													executeChanges();
												}
											}
										});
										renameProjectMsg = renameProjectBuilder.create();
										renameProjectMsg.show();
									} else if(item == 2) {
										Upload.presetItem = fi;
										Upload.showCancel = true;
										startActivity(new Intent(ExecutablesTab.this, Upload.class));
									}
								}
							});
							menuMsg.show();
						}
					});
				}
				
				if(bt != null) {
					if(fi.isPackage()) bt.setText("Level Package");
					else bt.setText(DataManager.numberOfFields(fi.getSource()) + " field(s), " +
							LevelInterface.formatTime(DataManager.findTime(fi.getSource()) * 1000) + " sec.");
				}
			}
			return v;
		}
	}
}
