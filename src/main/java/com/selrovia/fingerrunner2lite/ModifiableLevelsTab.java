/*
 * Lists the projects saved from the Level Designer and lets the user open, rename or delete them,
 * or delete them all. Every operation sets mode and calls executeChanges, which shows a progress
 * dialog and starts a worker thread on run(). run() saves or removes through DataManager according
 * to mode, reloads data with loadList, posts r to rebuild the adapter on the UI thread and signals
 * handler to close the dialog. Tapping a row's icon opens that project, and tapping its name
 * offers delete or rename. The static intention decides, at the moment of the tap, whether opening
 * returns to a running designer or starts a new one.
 */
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
import android.widget.TextView;
import android.widget.Toast;

import com.tapfortap.AdView;

import java.util.ArrayList;

/**
 * Lists all Modifiable Levels that have been saved by the user from the Level Designer.
 * This list of Modifiable Levels has rename and delete options to organize the folder.
 * Also, any folder changes will be performed here.
 * 
 * @see LevelDesignerInterface
 */

@SuppressWarnings("deprecation")
public class ModifiableLevelsTab extends ListActivity implements Runnable {
	/** Identifies the Modifiable Levels List on main view. */
	public static final int INTENT_BROWSE = 1;
	/** Identifies the Modifiable Levels List for Editor View modification use. */
	public static final int INTENT_OPEN = 2;
	
	/** Current use intention (INTENT_BROWSE or INTENT_OPEN). */
	public static int intention = INTENT_BROWSE;
	
	/** Context necessary to provide adapter. */
	private static Context appContext;
	
	/** Array to store all IDs/sources. */
	private ArrayList<FileItem> data;
	
	/** Adapter for rendering list data. */
	private MLItemAdapter adapter;
	
	/** Gathering Modifiable Levels message. */
	public static ProgressDialog gathering;
	/**
	 * Created on the UI thread, so handleMessage runs there. run() queues r before sending this
	 * message, so the new adapter is set before the dialog closes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// gathering is static and replaced on every executeChanges call, so this closes
			// whichever progress dialog was shown last.
			gathering.dismiss();
			
		}
	};
	
	/** Used to update list output. */
	final Runnable r = new Runnable() {
		public void run() {
			// A new adapter is built on each reload instead of notifying the old one, so its
			// cached names, field counts and times start empty for the new data.
			adapter = new MLItemAdapter(appContext, R.layout.generic_row, data);
			setListAdapter(adapter);
		}
	};
	
	/** Messages for viewing (modifying) level. */
	private AlertDialog.Builder modifyMsg;
	/** Window for deleting item. */
	private AlertDialog.Builder deleteMsg;
	/** Window for menu. */
	private AlertDialog.Builder menuMsg;
	/** Window for deleting all items. */
	private AlertDialog.Builder confirmDeleteMsg;
	/** Optional information for this box. */
	private AlertDialog.Builder infoMsg;
	/** Window for asking project name. */
	private AlertDialog.Builder renameProjectBuilder;
	/** Inflater for the rename project layout. */
	private LayoutInflater renameProjectInflater;
	/** Default EditText for entering project name. */
	private EditText renameProject;
	/** Setname dialog (shows renameProject EditText). */
	private AlertDialog renameProjectMsg;

	/**
	 * mode picks both the progress message in executeChanges and the work in run(). It is set on
	 * the UI thread before the worker starts. MODE_GATHERING only reloads the list.
	 */
	private static final int MODE_GATHERING = 1;
	private static final int MODE_RENAMING = 2;
	private static final int MODE_DELETING = 3;
	private static final int MODE_DELETING_ALL = 4;
	private int mode;
	
	/**
	 * Index 0 (Delete) and index 1 (Rename) are the values checked by the row menu's click
	 * listener.
	 */
	private final CharSequence[] menuItems = { "Delete", "Rename" };
	private AlertDialog.Builder helpMsg;
	
	/** Creates default settings for menu. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The gathering thread starts before the dialog builders below exist. It touches only
		// data, DataManager, r and handler, so it does not depend on them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exemod_tab);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		data = new ArrayList<FileItem>();
		appContext = getApplicationContext();
		
		//Initialize and render list.
		mode = MODE_GATHERING;
		executeChanges();
		
		infoMsg = new AlertDialog.Builder(this);
    	infoMsg.setIcon(R.drawable.box);
    	infoMsg.setPositiveButton("Close", null);
    	
    	modifyMsg = new AlertDialog.Builder(this);
    	modifyMsg.setIcon(R.drawable.modifiablelevel);
    	modifyMsg.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int m) {}
        });
    	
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
				"Modifiable Level's folder?");
		confirmDeleteMsg.setNegativeButton("No", null);
    	renameProjectBuilder = new AlertDialog.Builder(this);
    	renameProjectInflater = LayoutInflater.from(this);
    	
    	helpMsg = new AlertDialog.Builder(this);
		helpMsg.setTitle("Modifiable Levels Help");
		helpMsg.setIcon(R.drawable.help);
		helpMsg.setMessage("Your Modifiable Level's Folder contains all the projects you " +
				"have saved from the Level Designer. These items cannot be uploaded " +
				"and/or packaged.\n\n" +
				"OPENING\nTo open a project, tap on the Open icon.\n\n" +
				"DELETING AND RENAMING\nTo delete or rename a project, tap on the project's name " +
				"and choose an option.");
		helpMsg.setPositiveButton("Close", null);
		
		AdView adView = (AdView) findViewById(R.id.emadview);
		adView.loadAds();
	}
	
	/** Gets the saved items from DataManager into the list data. */
	@SuppressWarnings("unchecked")
	private void loadList() {
		// prepareArrays runs before savedProjects is read. Each saved string becomes a FileItem,
		// and the result is reversed, so savedProjects ["a","b","c"] is shown as c, b, a.
		DataManager.prepareArrays();
		data = new ArrayList<FileItem>();
		ArrayList<String> modifiablesArray = DataManager.savedProjects;
		
		data = new ArrayList<FileItem>();
		for(int i=0; i<modifiablesArray.size(); i++) data.add(DataManager.extractFileItem(modifiablesArray.get(i)));
		
		//Reverse the order of the list.
		data = FileItem.reverseArrayOrder(data);
	}
	
	/** Refreshes the Rename Project Name dialog window. */
	@SuppressLint("InflateParams")
	private void refreshRenameProjectBuilder() {
		// Each rename gets a fresh builder and a newly inflated layout. renameProject is repointed
		// to the new EditText, so the OK listener reads the field of the dialog that is currently
		// open.
		renameProjectBuilder = new AlertDialog.Builder(this);
    	View renameProjectLayout = renameProjectInflater.inflate(R.layout.rename_project,
    			null);
    	renameProject = (EditText) renameProjectLayout.findViewById(R.id.renameProjectName);
    	renameProject.setSingleLine(true);
    	renameProjectBuilder.setView(renameProjectLayout);
    	renameProjectBuilder.setTitle("Rename Project");
    	renameProjectBuilder.setIcon(R.drawable.setname);
    	renameProjectBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int m) {
				renameProject.setText("");
			}
        });
	}
	
	/** Changes the mode for in-app level designer use or regular use.
	 * @param i integer (static) specifying use intention
	 * @static
	 **/
	public static void setIntention(int i) { intention = i; }
	
	/**
	 * Runs on the worker thread. For rename and delete, the DataManager change was already made on
	 * the UI thread, so only the save happens here, and its result is ignored. Delete-all also
	 * removes the items here and reports a failed save through runOnUiThread, because a Toast must
	 * be shown from the UI thread.
	 */
	public void run() {
		if(mode == MODE_RENAMING || mode == MODE_DELETING) DataManager.executeSave();
		else if(mode == MODE_DELETING_ALL) {
			// Removes by the ids of the list as last loaded, which mirrors savedProjects after the
			// previous reload.
			for(int i=0; i<data.size(); i++)
				DataManager.removeItem(data.get(i).getId(), DataManager.REFERENCE_SAVED_PROJECTS);
			if(!DataManager.executeSave()) runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(),
	    				"Operation cancelled, your changes may not have been properly saved.",
	    				Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		// The list is reloaded in every mode, so the screen shows whatever DataManager holds after
		// the save.
		loadList();
		runOnUiThread(r);
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * Called on the UI thread. Each dialog is indeterminate and cancelable. Cancelling while
	 * gathering finishes the activity. In the other modes cancelling only closes the dialog and
	 * shows a warning, and the worker thread keeps running.
	 */
	public void executeChanges() {
		if(mode == MODE_GATHERING) {
			gathering = ProgressDialog.show(this, "Please wait...",
        			"Gathering saved Modifiable Levels from SD Card...\n\n" +
    				"Pressing BACK will cancel this operation.", true, true,
    				new DialogInterface.OnCancelListener() {
    					@Override
						public void onCancel(DialogInterface d) {
							finish();
						}
    			});
		} else if(mode == MODE_RENAMING)
			gathering = ProgressDialog.show(this, "Please wait...",
        			"Renaming item and saving changes to SD Card...", true, true,
    				new DialogInterface.OnCancelListener() {
    					@Override
						public void onCancel(DialogInterface d) {
							Toast.makeText(getApplicationContext(),
									"Operation cancelled, your changes may not have been properly saved.",
									Toast.LENGTH_SHORT).show();
						}
			});
		else if(mode == MODE_DELETING)
			gathering = ProgressDialog.show(this, "Please wait...",
        			"Deleting item and saving changes to SD Card...", true, true,
    				new DialogInterface.OnCancelListener() {
    					@Override
						public void onCancel(DialogInterface d) {
							Toast.makeText(getApplicationContext(),
									"Operation cancelled, your changes may not have been properly saved.",
									Toast.LENGTH_SHORT).show();
						}
			});
		else if(mode == MODE_DELETING_ALL)
			gathering = ProgressDialog.show(this, "Please wait...",
        			"Deleting all items saving changes to SD Card...", true, true,
    				new DialogInterface.OnCancelListener() {
    					@Override
						public void onCancel(DialogInterface d) {
							Toast.makeText(getApplicationContext(),
									"Operation cancelled, your changes may not have been properly saved.",
									Toast.LENGTH_SHORT).show();
						}
			});
		// A new thread is started on each call, so nothing stops two operations from running at
		// once.
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/** Creates menu. */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1, 2 and 3 are the values tested in onOptionsItemSelected.
		menu.add(0, 1, 0, "Close").setIcon(R.drawable.mclose);
		menu.add(0, 2, 0, "Delete All").setIcon(R.drawable.mdelete);
		menu.add(0, 3, 0, "Help").setIcon(R.drawable.mhelp);
		return true;
	}

	/** Executes menu settings. */
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 1) finish();
		else if(item.getItemId() == 2) {
			// mode changes only when the user confirms. Choosing No leaves the list and the saved
			// data untouched.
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
		private ArrayList<String> names;
		private ArrayList<Integer> fieldSizes, times;
		
		public MLItemAdapter(Context context, int textViewResourceId,
				ArrayList<FileItem> items) {
				super(context, textViewResourceId, items);
				this.items = items;
				names = new ArrayList<String>();
				fieldSizes = new ArrayList<Integer>();
				times = new ArrayList<Integer>();
				// The caches are sized to the list at construction and indexed by the same
				// position as items.
				for(int i=0; i<items.size(); i++) {
					names.add("");
					fieldSizes.add(-1);
					times.add(-1);
				}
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
			
			//Gather data from arrays.
			final FileItem fi = items.get(position);
			if (fi != null) {
				String tempName;
				int tempFieldSize, tempTime;
				
				final String name;
				final int fieldSize, time;
				
				// If findName itself returns an empty string, the cache never fills and the lookup
				// repeats on every redraw.
				if(names.get(position).length() == 0) {
					tempName = DataManager.findName(fi.getSource());
					names.set(position, tempName);
				} else tempName = names.get(position);
				
				if(fieldSizes.get(position) == -1) {
					tempFieldSize = DataManager.numberOfFields(fi.getSource());
					fieldSizes.set(position, tempFieldSize);
				} else tempFieldSize = fieldSizes.get(position);
				
				if(times.get(position) == -1) {
					tempTime = DataManager.findTime(fi.getSource());
					times.set(position, tempTime);
				} else tempTime = times.get(position);
	
				name = tempName;
				fieldSize = tempFieldSize;
				time = tempTime;
				
				ImageView im = (ImageView)v.findViewById(R.id.rowicon);
				TextView tt = (TextView) v.findViewById(R.id.toptext);
	            TextView bt = (TextView) v.findViewById(R.id.bottomtext);
	            
	            if (im != null) {
	            	im.setImageResource(R.drawable.modifiablelevel);
    				im.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							// INTENT_OPEN means the list was opened from an already running
							// designer. The chosen package and id are handed over statically, the
							// result is set to OK, the designer's start dialog is dismissed and
							// this activity closes.
							if(intention == INTENT_OPEN) {
								LevelDesignerInterface.setLoadingPackage(DataManager.extractLevelPackage(fi.getSource(),
										Field.MODE_LEVEL_DESIGNER_INTERFACE));
								LevelDesignerInterface.setOverwriteId(fi.getId());
								setResult(RESULT_OK, new Intent().setAction(""));
								LevelDesignerInterface.designerStartMsg.dismiss();
								finish();
							} else {
								modifyMsg.setTitle("Modify " + name);
								// time is multiplied by 1000 before formatting, for example 90
								// becomes 90000.
								modifyMsg.setMessage("Modifiable Level:\nName: " + name +"\n" + "Field(s): " + fieldSize + "\n" + 
							    		"Time Limit: " + LevelInterface.formatTime(time * 1000) +
							    		" sec.\n\n" + "Would you like to open this Modifiable Level?");
								modifyMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface d, int m) {
										// The designer's static intention, package and overwrite
										// id are all set before the designer activity is started
										// and this one finishes.
										LevelDesignerInterface.setIntention(LevelDesignerInterface.INTENT_LOAD);
										LevelDesignerInterface.setLoadingPackage(DataManager.extractLevelPackage(fi.getSource(),
												Field.MODE_LEVEL_DESIGNER_INTERFACE));
										LevelDesignerInterface.setOverwriteId(fi.getId());
										Intent interfaceIntent = new Intent(ModifiableLevelsTab.this, LevelDesignerInterface.class);
										startActivity(interfaceIntent);
										finish();
									}
						        });
								modifyMsg.show();
							}
						}
    				});
    			}
	             
	            if (tt != null) {
	            	tt.setText(name);
	            	tt.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
				    		menuMsg.setTitle(name + "...");
							menuMsg.setItems(menuItems, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									if(item == 0) {
										// The item is removed from DataManager at once on the UI
										// thread. The MODE_DELETING thread then only saves and
										// reloads.
										deleteMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface d, int m) {
												DataManager.removeItem(fi.getId(), DataManager.REFERENCE_SAVED_PROJECTS);
												mode = MODE_DELETING;
												executeChanges();
											}
										});
										deleteMsg.show();
									} else if(item == 1) {
										refreshRenameProjectBuilder();
										renameProjectBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface d, int m) {
												// Names of 1 to 20 characters are accepted. An empty
												// or 21-character name only shows a toast. The field
												// is cleared in both cases.
												if(renameProject.getText().length() == 0 || renameProject.getText().length() > 20) {
													Toast.makeText(getApplicationContext(),
													"Invalid project name, please try again.", Toast.LENGTH_SHORT).show();
												} else {
													// Appending an empty string converts the Editable
													// text to a String before it is passed to
													// renameItem.
													DataManager.renameItem(fi.getId(), renameProject.getText() + "", DataManager.REFERENCE_SAVED_PROJECTS);
													mode = MODE_RENAMING;
													executeChanges();
												}
												renameProject.setText("");
											}
								        });
										// The dialog is created and kept in renameProjectMsg
										// before being shown, instead of being shown straight from
										// the builder.
										renameProjectMsg = renameProjectBuilder.create();
										renameProjectMsg.show();
									}
								}
							});
							menuMsg.show();
						}
	            	});
	            }
	            
	            if(bt != null) {
	            	// Uses the same cached field count and the same time × 1000 formatting as the
	            	// details dialog, for example "3 field(s), … sec.".
	            	bt.setText(fieldSize + " field(s), " + LevelInterface.formatTime(time * 1000) +
	        			" sec.");
	            }
			}
			return v;
		}
	}
}
