/*
 * Lists the levels and packages recorded as downloaded, and lets the user play, delete, report or
 * filter them; it also loads an ad banner. Every load or delete goes through executeChanges, which
 * shows a progress dialog for the current mode and starts a worker thread on run(). The worker
 * saves any deletion, rebuilds fileItems through loadList, posts r to install a fresh adapter, and
 * then messages handler to dismiss the shared gathering dialog. mode and viewMode are set on the
 * UI thread before each executeChanges call, and the worker reads them.
 */
package com.selrovia.fingerrunner2lite;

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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tapfortap.AdView;

import java.util.ArrayList;

public class DownloadsTab 
	extends ListActivity
	implements Runnable{
	
	public final static int ORIGIN_DC = 1;
	public final static int ORIGIN_OTHER = 2;
	public static int origin;
	
	/**
	 * Set in each onCreate and used as the adapter context. It is static, so all instances share
	 * the latest value.
	 */
	private static Context appContext;
	
	/**
	 * Static so that handler dismisses whichever progress dialog executeChanges showed last. Each
	 * executeChanges call reassigns it.
	 */
	public static ProgressDialog gathering;
	
	/**
	 * The indexes match the checks in the row's name-tap dialog: 0 deletes and 1 opens a report.
	 */
	private final CharSequence[] menuItems = {"Delete", "Report Problem"};
	/**
	 * The order must match the VIEW_* values, because the filter dialog stores the tapped index
	 * straight into viewMode.
	 */
	private final CharSequence[] filterItems = {"Show Levels and Packages", "Show Levels only", "Show Packages only"};
	
	/**
	 * Picks both the progress message in executeChanges and the work that run() does.
	 */
	private static final int MODE_GATHERING = 1;
	private static final int MODE_DELETING = 2;
	private static final int MODE_DELETING_ALL = 3;
	
	private static final int VIEW_LEVELS_PACKAGES = 0;
	private static final int VIEW_LEVELS_ONLY = 1;
	private static final int VIEW_PACKAGES_ONLY = 2;
	private int mode;
	private int viewMode;
	
	private ArrayList<FileItem> fileItems;
	private MLItemAdapter adapter;
	
	private AlertDialog.Builder deleteMsg;
	private AlertDialog.Builder confirmDeleteMsg;
	private AlertDialog.Builder menuMsg;
	private AlertDialog.Builder filterBuilder;
	private AlertDialog.Builder helpMsg;
	private AlertDialog.Builder infoMsg;
	private AlertDialog.Builder tipMsg;
	private AlertDialog filterMsg;
	
	/**
	 * Created on the UI thread during construction, so its messages are handled there. run() sends
	 * to it after posting r, so the list is replaced before the dialog closes.
	 */
	private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            gathering.dismiss();
        }

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.downloads_tab);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    fileItems = new ArrayList<FileItem>();
	    appContext = getApplicationContext();
	    // The initial load starts the worker before the dialogs below are built. The worker only
	    // uses fields that are already set, plus handler and r.
	    mode = MODE_GATHERING;
	    viewMode = VIEW_LEVELS_PACKAGES;
	    executeChanges();

	    infoMsg = new AlertDialog.Builder(this);
	    infoMsg.setIcon(R.drawable.box);
	    infoMsg.setPositiveButton("Close", null);
	    
	    deleteMsg = new AlertDialog.Builder(this);
	    deleteMsg.setTitle("Delete");
	    deleteMsg.setIcon(R.drawable.trash);
	    deleteMsg.setMessage("Are you sure you want to delete this item?");
	    deleteMsg.setNegativeButton("No", null);
	    
	    menuMsg = new AlertDialog.Builder(this);

	    confirmDeleteMsg = new AlertDialog.Builder(this);
	    confirmDeleteMsg.setTitle("Delete All");
	    confirmDeleteMsg.setIcon(R.drawable.trash);
	    confirmDeleteMsg.setMessage("Are you sure you want to delete ALL the items in your Downloads folder?");
	    confirmDeleteMsg.setNegativeButton("No", null);
	    
	    filterBuilder = new AlertDialog.Builder(this);
	    filterBuilder.setTitle("Filter list...");
	    // A checked index of -1 leaves no choice selected. Each tap reloads with the new filter
	    // and sets an adapter over fileItems as it stands; r installs another adapter when the
	    // worker finishes.
	    filterBuilder.setSingleChoiceItems(filterItems, -1, new DialogInterface.OnClickListener(){
	    	
	    	public void onClick(DialogInterface dialog, int item){
	    		viewMode = item;
	    		mode = MODE_GATHERING;
        		fileItems = new ArrayList<FileItem>();
        		executeChanges();
        		adapter = new MLItemAdapter(appContext, R.layout.generic_row, fileItems);
        		setListAdapter(adapter);
        		filterMsg.dismiss();
	    	}
	    	
	    });
	    // Created once so the listener can dismiss this same dialog after a choice.
	    filterMsg = filterBuilder.create();
	    
	    helpMsg = new AlertDialog.Builder(this);
	    helpMsg.setTitle("Downloads Help");
	    helpMsg.setIcon(R.drawable.help);
	    helpMsg.setMessage("Your Download's Folder contains any Levels and/or Packages you have downloaded from the Download Center.\n\n"
	    		+ "PLAYING\n"
	    		+ "To play a certain Level or Package, tap on the green Play icon and then \"Yes\".\n\n"
	    		+ "DELETING\n"
	    		+ "To delete a certain Level or Package, tap on the item's name and select \"Delete\".\n\n"
	    		+ "FILTER LIST\n"
	    		+ "If you want to filter the Download Folder's list to show a particular criteria, press MENU and select \"Filter List\".");
	    helpMsg.setPositiveButton("Close", null);
	    
	    tipMsg = new AlertDialog.Builder(this);
	    tipMsg.setTitle("Tip");
	    tipMsg.setIcon(R.drawable.tip);
	    tipMsg.setMessage("Your Download's Folder is organized with most recently downloaded Packages, followed by the most recently downloaded Levels. It may be convienient for you to use the Filter List feature (press MENU) to help you search through your folder.");
	    tipMsg.setPositiveButton("OK", null);
	    // Stores FALSE and saves it, so later onCreate calls skip the tip.
	    tipMsg.setNegativeButton("Don't Show Again", new DialogInterface.OnClickListener(){
	    	
	    	public void onClick(DialogInterface dialog, int which){
	    		CachedDataManager.SHOW_DOWNLOADS_TAB_TIP = CachedDataManager.FALSE;
	    		CachedDataManager.savePrivate(getApplicationContext());
	    	}
	    	
	    });

	    // Loads the cached flags before SHOW_DOWNLOADS_TAB_TIP is checked. The tip appears only
	    // while that flag equals TRUE.
	    CachedDataManager.readPrivate(getApplicationContext());
	    if(CachedDataManager.SHOW_DOWNLOADS_TAB_TIP == CachedDataManager.TRUE){
		    tipMsg.show();
	    }
	    
		AdView adView = (AdView)this.findViewById(R.id.dadview);
		adView.loadAds();
	}
	
	/**
	 * Runs on the worker thread. It gathers levels and then packages, keeps only the entries that
	 * pass viewMode, and replaces fileItems with what reverseArrayOrder returns.
	 */
	private void loadList(){
		DataManager.prepareArrays();
		DataManager.prepareArrays();
		ArrayList<String> downloadsArray = new ArrayList<String>();
		for(int i = 0; i < DataManager.downloadedLevels.size(); i++){
			downloadsArray.add(DataManager.downloadedLevels.get(i));
		}
		for(int i = 0; i < DataManager.downloadedPackages.size(); i++){
			downloadsArray.add(DataManager.downloadedPackages.get(i));
		}
		fileItems = new ArrayList<FileItem>();
		for(int i = 0; i < downloadsArray.size(); i++){
			FileItem tempExtraction = DataManager.extractFileItem(downloadsArray.get(i));
			// With viewMode VIEW_LEVELS_ONLY (1), a package fails all three checks and is dropped.
			// With VIEW_LEVELS_PACKAGES (0), every entry reaches the last branch and is kept.
			if(viewMode == VIEW_PACKAGES_ONLY && tempExtraction.isPackage()){
				fileItems.add(tempExtraction);
			}else if(viewMode == VIEW_LEVELS_ONLY && !tempExtraction.isPackage()){
				fileItems.add(tempExtraction);
			}else if(viewMode == VIEW_LEVELS_PACKAGES){
				fileItems.add(tempExtraction);
			}
		}
		fileItems = FileItem.reverseArrayOrder(fileItems);
	}
	
	/**
	 * Runs on the UI thread after loadList. The empty-list toast only appears under a filter; an
	 * empty unfiltered list just shows no rows.
	 */
	final Runnable r = new Runnable()
	{
	    public void run() 
	    {
	    	if((viewMode == VIEW_PACKAGES_ONLY || viewMode == VIEW_LEVELS_ONLY) && fileItems.size() == 0){
	    		Toast.makeText(getApplicationContext(), "No items were found, you may want to change filters.", 
	    				Toast.LENGTH_SHORT).show();
	    	}
	    	adapter = new MLItemAdapter(appContext, R.layout.generic_row, fileItems);
			setListAdapter(adapter);
	    }
	};
	
	/**
	 * Worker body. For MODE_DELETING the item was already removed on the UI thread, so only the
	 * save runs here. MODE_GATHERING goes straight to loading.
	 */
	public void run(){
		if(mode == MODE_DELETING){
			DataManager.executeSave();
		}else if(mode == MODE_DELETING_ALL){
			// Deletes whatever fileItems currently holds, which is the filtered list, so with a
			// filter on only the visible kind is removed. Each id is removed from its own kind's
			// list, 5 for packages and 4 for levels, as the single delete does.
			for(int i = 0; i < fileItems.size(); i++){
				DataManager.removeItem(fileItems.get(i).getId(), fileItems.get(i).isPackage() ? DataManager.REFERENCE_DOWNLOADED_PACKAGES : DataManager.REFERENCE_DOWNLOADED_LEVELS);
			}
			DataManager.executeSave();
		}
		// Reloads after any save, so the list shows the saved state.
		loadList();
		this.runOnUiThread(r);
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * mode must be set before calling, because it picks the dialog here and run() reads it. Every
	 * dialog is indeterminate and cancelable. In gathering mode, cancel finishes the activity; in
	 * the delete modes it only shows a toast, and the worker keeps running.
	 */
	public void executeChanges(){
		if(mode == MODE_GATHERING){
			gathering = ProgressDialog.show(DownloadsTab.this, 
	    			"Please wait...", 
	    			"Gathering saved Downloaded Levels/Packages from SD Card...\n\nPressing BACK will cancel this operation.", true, true,
	    			new DialogInterface.OnCancelListener(){
	    			public void onCancel(DialogInterface dialog){
	    				finish();
	    			}
	    		});
		}else if(mode == MODE_DELETING){
			gathering = ProgressDialog.show(DownloadsTab.this, 
	    			"Please wait...", 
	    			"Deleting item and saving changes to SD Card...", true, true,
	    			new DialogInterface.OnCancelListener(){
	    			public void onCancel(DialogInterface dialog){
	    				Toast.makeText(getApplicationContext(), "Operation cancelled, your changes may not have been properly saved.", Toast.LENGTH_SHORT).show();
	    			}
	    		});
		}else if(mode == MODE_DELETING_ALL){
			gathering = ProgressDialog.show(DownloadsTab.this, 
	    			"Please wait...", 
	    			"Deleting all items saving changes to SD Card...", true, true,
	    			new DialogInterface.OnCancelListener(){
	    			public void onCancel(DialogInterface dialog){
	    				Toast.makeText(getApplicationContext(), "Operation cancelled, your changes may not have been properly saved.", Toast.LENGTH_SHORT).show();
	    			}
	    		});
		}
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * The ids 1 to 4 given here are the ones onOptionsItemSelected compares against.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "Close").setIcon(R.drawable.mclose);
		menu.add(0, 2, 0, "Filter List").setIcon(R.drawable.mfilter);
		menu.add(0, 3, 0, "Delete All").setIcon(R.drawable.mdelete);
		menu.add(0, 4, 0, "Help").setIcon(R.drawable.mhelp);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 1){
			finish();
		}else if(item.getItemId() == 2){
			filterMsg.show();
		}else if(item.getItemId() == 3){
			// The positive button is rebound on each selection. Confirming sets MODE_DELETING_ALL
			// before starting the worker, so run() takes the bulk-delete branch.
			confirmDeleteMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
    			public void onClick(DialogInterface dialog, int which){
    				mode = MODE_DELETING_ALL;
    				executeChanges();
    			}
    		});
			confirmDeleteMsg.show();	
		}else if(item.getItemId() == 4){
			helpMsg.show();
		}
		return true;
	}

	/**
	 * Adapter over a single fileItems list. items keeps that same reference for getView lookups.
	 */
	private class MLItemAdapter extends ArrayAdapter<FileItem>{
		
		private ArrayList<FileItem> items;
		
		public MLItemAdapter(Context context, int textViewResourceId,
				ArrayList<FileItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when one is given. The listeners below are reattached on every
			// call, so a recycled row acts on its current item.
			if (v == null) {
			    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    v = vi.inflate(R.layout.generic_row, null);
			}
			final FileItem fi = items.get(position);
			if (fi != null) {
			        ImageView im = (ImageView) v.findViewById(R.id.rowicon);
			        TextView tt = (TextView) v.findViewById(R.id.toptext);
			        TextView bt = (TextView) v.findViewById(R.id.bottomtext);
			        
			        if (im != null) {
			        	im.setImageResource(R.drawable.play);
			        	im.setOnClickListener(new View.OnClickListener(){
			        		public void onClick(View v){
			        			// A package is extracted from its source before being handed to
			        			// LevelInterface, while a level passes its source directly. The
			        			// mode is set alongside the loadable data before the activity
			        			// starts.
			        			if(fi.isPackage()){
			        				LevelInterface.setMode(LevelInterface.MODE_LOAD_PACKAGE_SOURCE);
				        			LevelInterface.setLoadablePackage(DataManager.extractPackageWithSource(fi.getSource(), Field.MODE_LEVEL_INTERFACE));
									Intent loadIntent = new Intent(DownloadsTab.this, LevelInterface.class);
									startActivity(loadIntent);
			        			}else{
			        				LevelInterface.setMode(LevelInterface.MODE_LOAD_SINGLE_SOURCE);
				        			LevelInterface.setLoadablePackage(fi.getSource());
									Intent interfaceIntent = new Intent(DownloadsTab.this, LevelInterface.class);
                                    startActivity(interfaceIntent);
			        			}
			        		}
			        	});
			        }
			        
			        if (tt != null) {
			              tt.setText(fi.getName());
			              tt.setOnClickListener(new View.OnClickListener(){
			            	 public void onClick(View v){
			            		 DownloadsTab.this.menuMsg.setTitle(fi.getName() + "...");
			            		 // menuMsg is shared by all rows, so its title and items are reset
			            		 // on each tap to bind this row's item.
			            		 DownloadsTab.this.menuMsg.setItems(menuItems, new DialogInterface.OnClickListener(){
			            			 public void onClick(DialogInterface dialog, int item){
			            				if(item == 0){
			            					// The item is removed from its list here on the UI
			            					// thread. The worker started by executeChanges then
			            					// saves and reloads.
			            					DownloadsTab.this.deleteMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
			            		    			public void onClick(DialogInterface dialog, int which){
			            		    				if(fi.isPackage()){
			            		    					DataManager.removeItem(fi.getId(), DataManager.REFERENCE_DOWNLOADED_PACKAGES);
			            		    				}else{
			            		    					DataManager.removeItem(fi.getId(), DataManager.REFERENCE_DOWNLOADED_LEVELS);
			            		    				}
			            		            		mode = MODE_DELETING;
			            		    				executeChanges();
			            		    			}
			            		    		});
			            					DownloadsTab.this.deleteMsg.show();
			            				}else if(item == 1){
			            					ReportProblem.setPresetSubject("Report " + fi.getName());
			            					Intent launchIntent = new Intent(DownloadsTab.this, ReportProblem.class);
			            					startActivity(launchIntent);
			            				}
			            			 }
			            		 });
			            		 DownloadsTab.this.menuMsg.show();
			            	 }
			              });
			        }
			        
			        // The subtitle names the kind and the designer: a package whose designer is X
			        // reads "Package by X".
			        if(bt != null){
			        	if(fi.isPackage()){
			        		bt.setText("Package by " + fi.getDesigner());
			        	}else{
			            	bt.setText("Level by " + fi.getDesigner());
			        	}
			        }
			}
			return v;
		}	
	}
}
