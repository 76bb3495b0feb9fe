/*
 * Lists level packages from a remote download center and lets the user download, preview, search
 * and inspect each one. Every remote or list action follows one path: a caller sets mode (plus
 * downloadId, searchingKeyword or cachedItems as needed) and calls retrieveData. That method shows
 * the progress dialog for the mode and starts a worker thread on run. run fills requestedItems,
 * posts listUpdater where the visible list changes, and then messages handler, which dismisses the
 * dialog and acts on the result on the UI thread. Before a download, preview or search replaces
 * requestedItems, callers snapshot it into cachedItems so the handler can restore the full list.
 */
package com.selrovia.fingerrunner2lite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tapfortap.AdView;

import java.util.ArrayList;

/**
 * The activity is also the Runnable for its worker threads, so each retrieveData call starts a new
 * Thread that reads and writes this same object's fields.
 */
public class DownloadPackagesTab extends ListActivity implements Runnable {
	
	/**
	 * Usually the list on screen, but the worker temporarily replaces it with a single download or
	 * preview result at index 0, or with search results, until the handler restores it.
	 */
	private ArrayList<DCItem> requestedItems;
	/**
	 * Snapshot of the full list taken before a request replaces requestedItems; the handler, a
	 * cancel, or Exit Search copies it back.
	 */
	private ArrayList<DCItem> cachedItems;
	private DCItemAdapter adapter;
	/**
	 * Set in onCreate and read by listUpdater to build each new adapter.
	 */
	private static Context appContext;
	/**
	 * Id sent to the server for a download or preview, set by the row's download icon or name tap.
	 */
	private int downloadId;
	private boolean downloadCancelled = false; // Set when a progress dialog is cancelled, so the pending result is ignored
	private boolean inSearch = false;
	private EditText searchKeyword;
	private AlertDialog searchMsg;
	/**
	 * Copy of the search text taken before retrieveData clears the input field, used by the
	 * search, the progress message and the no-results toast.
	 */
	private String searchingKeyword;
	/**
	 * Shows the remaining download credits and turns red at zero or below.
	 */
	private TextView dcc;
	
	// Values of mode, checked by the handler
	private static final int HANDLER_BROWSE = 1;
	private static final int HANDLER_DOWNLOAD = 2;
	private static final int HANDLER_PREVIEW = 3;
	private static final int HANDLER_SEARCH = 4;
	private static final int HANDLER_REPOPULATION = 5;
	
	/**
	 * One builder shared by the no-credits and the confirm dialogs; each icon tap resets its icon,
	 * title, message and both buttons.
	 */
	private AlertDialog.Builder downloadMsg;
	private AlertDialog.Builder overwriteMsg;
	private AlertDialog.Builder dcItemInfoMsg;
	private AlertDialog.Builder helpMsg;
	
	/**
	 * Chooses the branch in retrieveData, run and handler, so it must be set before retrieveData
	 * and stays unchanged until the handler has run.
	 */
	private int mode;
	/**
	 * -1 makes the handler append a new downloaded entry; any other value (the item's id, set on
	 * the icon tap) makes it replace the existing entry found by pendingId.
	 */
	private int overwrite;
	private int pendingId;
	
	private ArrayList<Integer> justDownloaded;
	/**
	 * Row views of the item being downloaded, captured at confirmation so the handler can mark
	 * that row once the save succeeds.
	 */
	private TextView tappedBottomText;
	private ImageView tappedIcon;
	/**
	 * The position in the whole list of the item that the handler marks as "Just downloaded".
	 */
	private int justDownloadedPosition;
	
	/**
	 * Each dialog is created by retrieveData for its mode and dismissed by the handler when the
	 * worker finishes.
	 */
	public static ProgressDialog downloading;
	public static ProgressDialog previewing;
	public static ProgressDialog searching;
	public static ProgressDialog repopulating;
	public static ProgressDialog connecting;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_download_tab);
     
        // Kept statically so listUpdater can build adapters from the worker's posted runnable.
        appContext = getApplicationContext();
        
        mode = HANDLER_BROWSE;
        
        DataManager.prepareArrays();
        
        // Handler messages and runOnUiThread posts are only processed after onCreate returns, so
        // dcc and the builders set up below exist before the first browse result is handled.
        this.retrieveData(); // Start retrieving
        
        // PopUp when a DCItem's subtitle is clicked
        dcItemInfoMsg = new AlertDialog.Builder(this);
        dcItemInfoMsg.setIcon(R.drawable.executablelevel);
        dcItemInfoMsg.setPositiveButton("Close", null);
        
        // PopUp when downloading an item that already exists in the downloads folder
        overwriteMsg = new AlertDialog.Builder(this);
        overwriteMsg.setIcon(R.drawable.warning);
        overwriteMsg.setTitle("Overwrite File");
        overwriteMsg.setMessage("There is an item in your downloads folder that contains this name. Do you want to overwrite this item or ignore and make seperate copy?");
        // Yes keeps overwrite at the item's id, so the handler replaces the existing downloaded
        // entry.
        overwriteMsg.setPositiveButton("Yes",new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { mode = HANDLER_DOWNLOAD; retrieveData(); } });
        // Ignore sets overwrite to -1, so the handler appends a separate copy instead of
        // replacing.
        overwriteMsg.setNeutralButton("Ignore", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { overwrite = -1; mode = HANDLER_DOWNLOAD; retrieveData(); } });
        overwriteMsg.setNegativeButton("No", null);
        
        // PopUp when clicking on the "Download" icon for an item
        downloadMsg = new AlertDialog.Builder(this);
    
        // Search dialog setup
        AlertDialog.Builder searchBuilder = new AlertDialog.Builder(this);
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.search, null);
        
        searchKeyword = (EditText) view.findViewById(R.id.searchKeyword);
        searchKeyword.setSingleLine(true);
        
        searchBuilder.setView(view);
        searchBuilder.setTitle("Search Level Packages");
        searchBuilder.setIcon(R.drawable.preview);
       
        searchBuilder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) { 
       	     	 // An empty keyword just closes the dialog with no request.
       	     	 if (searchKeyword.getText().length() != 0) {
       	     		 // The snapshot lets the handler restore the full list and lets Exit Search
       	     		 // repopulate it later.
       	     		 cachedItems = DataManager.cloneArray(requestedItems);
       	     		 mode = HANDLER_SEARCH;
       	     		 searchingKeyword = "" + searchKeyword.getText();
       	     		 retrieveData();
       	     	 }
        } });
   
        searchBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) { searchKeyword.setText(""); } });
        
        searchMsg = searchBuilder.create();
                
        this.helpMsg = new AlertDialog.Builder(this);
        this.helpMsg.setTitle("Download Center Help");
        this.helpMsg.setIcon(R.drawable.help);
        this.helpMsg.setMessage("The Download Center allows you to download Levels and/or Packages that other users have uploaded.\n\nDOWNLOADING\nTo download a level, tap on the Download icon then \"Yes\". The item will be saved to your Downloads Folder, which can be accessed by pressing MENU then \"Downloads\".\n\nPREVIEWING\nTo preview a Level or Package, tap on its name. Previewing a Level will show you the first field of that level. Previewing a Package will show you the first field of the first Level.\n\nDETAILS\nTo see more information about an item, including description and the date it was added, tap on the item's subtitle.\n\nREPORTING\nIf you encounter a problem with the Download/Upload Center tap on MENU, then \"Report\" and fill out the report form. You can also tap on an item's subtitle and then \"Report\" to report a particular item.\n\nDOWNLOAD CREDITS\nAs a Finger Runner 2 Lite user, you are given 5 Download Credits to start out with. Each downloaded item will cost you one Download Credit. Once these credits have been used, you can either play the Finger Runner 2 Main Game or upgrade to the full version of Finger Runner 2.");
        this.helpMsg.setPositiveButton("Close", null);
        
        // The SD card warning is kept on DataManager and built with this activity so the confirm
        // tap can show it.
        DataManager.inaccessibleMsg = new AlertDialog.Builder(this);
        DataManager.createInaccessibleMessage(getApplicationContext());
        DataManager.manualInaccessibleMessageText("The SD Card is inaccessible, you may experience problems downloading and/or viewing downloaded items.\n\nClick \"Retry\" to check the SD Card's accessiblity.");
        
        AdView adView = ((AdView)findViewById(R.id.dcadview));
  	    adView.loadAds();
        
        dcc = (TextView) findViewById(R.id.dcc);
        // Read before DOWNLOAD_CREDITS is shown and checked.
        CachedDataManager.readPrivate(getApplicationContext());
        dcc.setText("   Download Credits left: " + CachedDataManager.DOWNLOAD_CREDITS);
      
        if (CachedDataManager.DOWNLOAD_CREDITS <= 0)
        	dcc.setTextColor(Color.RED);
    }
    
    /**
     * Runs on the UI thread once the worker thread finishes, and acts on whatever mode is at that
     * point. Cancelling only sets downloadCancelled, so download and preview results are dropped
     * and the list is put back. Search results are still handled.
     */
    private Handler handler = new Handler()  { 
    	public void handleMessage(Message msg)  { 
    		// Failure test for a download or preview that was not cancelled: an empty result means
    		// nothing was fetched.
    		if ((mode == HANDLER_DOWNLOAD || mode == HANDLER_PREVIEW) && !downloadCancelled && requestedItems.size() == 0) {
    			// The request failed and fetched nothing: the list is put back, and nothing is
    			// saved or charged.
    			(mode == HANDLER_DOWNLOAD ? downloading : previewing).dismiss();
    			Toast.makeText(getApplicationContext(), (mode == HANDLER_DOWNLOAD ? "Download" : "Preview") + " failed, unable to reach the Download Center. Please try again later.", Toast.LENGTH_LONG).show();
    			requestedItems = cachedItems;
    		} else if (mode == HANDLER_BROWSE)
    			connecting.dismiss();
    		else if (mode == HANDLER_DOWNLOAD) {
    			if (!downloadCancelled) {
	    			downloading.dismiss();
	    			// Called before downloadedPackages is changed, as the confirm tap also does
	    			// before checking it.
	    			DataManager.prepareArrays();
	    			if (overwrite == -1) // No item with the same id exists in the users downloads folder, or a separate copy was requested
	    				DataManager.downloadedPackages.add(requestedItems.get(0).getData() + "~" + requestedItems.get(0).getId() + "~" + requestedItems.get(0).getDesigner());
	    			else {
	    				// Replaces the existing entry found by pendingId in place, so the
	    				// downloads list keeps one entry for that id.
	    				int existingIndex = DataManager.alreadyContains(pendingId, DataManager.REFERENCE_DOWNLOADED_PACKAGES, true);
	    				DataManager.downloadedPackages.set(existingIndex, requestedItems.get(0).getData() + "~" + requestedItems.get(0).getId() + "~" + requestedItems.get(0).getDesigner());
	    			}
	    			
	    			// Credits are charged and the row marked only when the save succeeds, so a
	    			// failed SD write costs no credit.
	    			if (DataManager.executeSave()) {
	    				tappedBottomText.setText("Just downloaded");
	    				tappedIcon.setImageResource(R.drawable.play_justin);
	    				// A later tap on this row's icon then launches the package instead of
	    				// asking to download again.
	    				justDownloaded.set(justDownloadedPosition,1);
	    				
	    				CachedDataManager.decrementDownloadCredits(getApplicationContext());
	    				Toast.makeText(getApplicationContext(), "Download finished, you can view all your downloads in the Download's Folder.", Toast.LENGTH_LONG).show();
	    			}
	    			else
	    				Toast.makeText(getApplicationContext(), "Download failed, unable to access SD card. Please unmount or install the SD card.", Toast.LENGTH_LONG).show();
	    			
	        		// The label is refreshed whether or not the save succeeded.
	        		dcc.setText("   Download Credits left: " + CachedDataManager.DOWNLOAD_CREDITS);
	        		
	        		if (CachedDataManager.DOWNLOAD_CREDITS <= 0)
	    	        	dcc.setTextColor(Color.RED);
	    			
	    			requestedItems = cachedItems; // Restore the original list that was before the download request was made
    			}
    		} else if (mode == HANDLER_PREVIEW) {
    			if (!downloadCancelled) {
    				previewing.dismiss();
	    			// The single preview result is turned into a package and handed to
	    			// LevelInterface through static setters before the activity starts.
	    			LevelPackage preview = DataManager.extractPackageWithSource(requestedItems.get(0).getData(), -1);
	  	        	LevelInterface.setMode(LevelInterface.MODE_PREVIEW_PACKAGE);
	    			LevelInterface.setLoadablePackage(preview);
	    			requestedItems = cachedItems;
	  	        	final Intent interfaceIntent = new Intent(DownloadPackagesTab.this, LevelInterface.class);
	  	        	DownloadPackagesTab.this.startActivity(interfaceIntent);
    			}
    		} else if (mode == HANDLER_SEARCH) {
    			searching.dismiss();
    			// With no results listUpdater did not rebuild the adapter, so the previous list
    			// stays on screen.
    			if (requestedItems.size() == 0)
    				Toast.makeText(getApplicationContext(), "Sorry, no items were found with the keyword(s): \"" + searchingKeyword + "\". You may want to try searching in a different catagory.", Toast.LENGTH_LONG).show();
    			else // Items were found
    				inSearch = true;
    			
    			// The adapter keeps its own reference to the results, so the screen still shows
    			// them while requestedItems returns to the full list.
    			requestedItems = DataManager.cloneArray(cachedItems); // Restore the original list when the search button was pressed
    		} else if (mode == HANDLER_REPOPULATION)
    			repopulating.dismiss();
    			
    		// Reset the cancel flag, and put back the list that a cancelled request replaced
    		if (downloadCancelled) {
    			downloadCancelled = false;
    			requestedItems = cachedItems;
    		}
    	}
    };
    
    final Runnable listUpdater = new Runnable() { 
    	public void run() {		
    		// Rebuilds the adapter for every mode except a search with no results, and skips a
    		// null list such as a failed browse.
    		if (((mode == HANDLER_SEARCH && requestedItems.size() != 0) 
    				|| mode != HANDLER_SEARCH) && requestedItems != null) {
    			adapter = new DCItemAdapter(appContext, R.layout.generic_row, requestedItems);
    			setListAdapter(adapter);
    		}
    	}
    };
    
    /**
     * Runs on the worker thread started by retrieveData and does the blocking request for the
     * current mode.
     */
    public void run() {        	
    	if (mode == HANDLER_BROWSE) {
    		// -1 is passed as the id for the whole index request.
    		requestedItems = DownloadCenter.requestSQLData(DownloadCenter.REQUEST_INDEX_PACKAGES, -1, DCItem.TYPE_PACKAGE);
    		if (requestedItems != null) {
    			// Parallel to this list by position, which search results are looked up in: 0 means
    			// not downloaded, and 1 means downloaded in this session. It is rebuilt on every
    			// browse.
    			justDownloaded = new ArrayList<Integer>();
    			for (int i = 0; i < requestedItems.size(); i++)
    				justDownloaded.add(0);
    		}
	    	// Posted even when the request returned null; listUpdater then leaves the old list in
	    	// place.
	    	runOnUiThread(listUpdater);
    	} else if (mode == HANDLER_DOWNLOAD)
    		requestedItems = DownloadCenter.requestSQLData(DownloadCenter.REQUEST_DOWNLOAD, downloadId, DCItem.TYPE_PACKAGE);
    	else if (mode == HANDLER_PREVIEW)
    		requestedItems = DownloadCenter.requestSQLData(DownloadCenter.REQUEST_PREVIEW, downloadId, DCItem.TYPE_PACKAGE);
    	else if (mode == HANDLER_SEARCH) {
    		requestedItems = search(""+searchingKeyword);
    		runOnUiThread(listUpdater);
    	} else if (mode == HANDLER_REPOPULATION) {
    		// Exit Search puts the snapshot taken when the search began back on screen and clears
    		// inSearch, which disables the Exit Search menu item.
    		requestedItems = DataManager.cloneArray(cachedItems);
    		runOnUiThread(listUpdater);
    		inSearch = false;
    	}
    	
    	// Sent for every mode, so the handler dismisses whichever dialog retrieveData opened.
    	handler.sendEmptyMessage(0);
    }
    
    /**
     * Each dialog except the repopulation one is indeterminate and cancelable with BACK;
     * cancelling does not stop the worker.
     */
    public void retrieveData() {
    	if (mode == HANDLER_BROWSE) {
    		connecting = ProgressDialog.show(DownloadPackagesTab.this,"Please wait...","Accessing and retrieving database packages...\n\nPress BACK to cancel retrieval." , true,true,new DialogInterface.OnCancelListener() {
        		public void onCancel(DialogInterface dialog) {
        			// A cancelled browse still finishes and its result still replaces the list;
        			// only this toast is shown.
        			Toast.makeText(getApplicationContext(),"List refresh cancelled, press MENU for manual refresh.", Toast.LENGTH_SHORT).show();
        		} });
    	} else if (mode == HANDLER_DOWNLOAD)
    		downloading = ProgressDialog.show(DownloadPackagesTab.this,"Please wait...","Downloading requested item from database...\n\nPress BACK to cancel download." , true,true,new DialogInterface.OnCancelListener() {
        		public void onCancel(DialogInterface dialog) {
        			// The flag makes the handler drop the result and restore cachedItems.
        			downloadCancelled = true;
        		} });
    	else if (mode == HANDLER_PREVIEW)
    		previewing = ProgressDialog.show(DownloadPackagesTab.this,"Please wait...","Retrieving item preview from database...\n\nPress BACK to cancel preview." , true,true,new DialogInterface.OnCancelListener() {
        		public void onCancel(DialogInterface dialog) {
        			downloadCancelled = true;
        		} });
    	else if (mode == HANDLER_SEARCH) {
    		// Safe to clear here because searchingKeyword was already copied by the Search button.
    		searchKeyword.setText("");
    		searching = ProgressDialog.show(DownloadPackagesTab.this,"Please wait...","Searching for \"" + searchingKeyword + "\" in Level Packages..." , true,true,new DialogInterface.OnCancelListener() {
        		public void onCancel(DialogInterface dialog) {
        			downloadCancelled = true;
        		} });
    	} else if (mode == HANDLER_REPOPULATION)
    		repopulating = ProgressDialog.show(DownloadPackagesTab.this,"Please wait...","Repopulating list..." , true,false);
    	
    	// A new thread is started on every call, with no check for one still running.
    	final Thread thread = new Thread(this);
        thread.start();  
    }
    
    @Override
    public boolean onSearchRequested() {
    	// The device search key opens the same dialog as the Search menu item.
    	searchMsg.show();
    	return true;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		// Item ids 1 to 6 are matched by onOptionsItemSelected; Exit Search sits at index 4, which
		// onPrepareOptionsMenu toggles.
		menu.add(0, 1, 0, "Refresh").setIcon(R.drawable.mrefresh);     
		menu.add(0, 2, 0, "Downloads").setIcon(R.drawable.mfolder);  
		menu.add(0, 3, 0, "Report").setIcon(R.drawable.mreportproblem);  
    	menu.add(0, 4, 0, "Search").setIcon(R.drawable.msearch);  
    	menu.add(0, 5, 0, "Exit Search").setIcon(R.drawable.mreset); 
    	menu.add(0, 6, 0, "Help").setIcon(R.drawable.mhelp);   
		return true; 
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		if (item.getItemId() == 1) {
			// A refresh is a full browse, which also rebuilds justDownloaded.
			mode = HANDLER_BROWSE;
			this.retrieveData();
		} else if (item.getItemId() == 2) {
			final Intent downloadIntent = new Intent(DownloadPackagesTab.this,DownloadsTab.class);
			DownloadPackagesTab.this.startActivity(downloadIntent);
		} else if (item.getItemId() == 3) {
			// Clears any item-specific subject left by a row's Report button.
			ReportProblem.setPresetSubject("");
	    	final Intent launchIntent = new Intent(DownloadPackagesTab.this,ReportProblem.class);
	     	DownloadPackagesTab.this.startActivity(launchIntent);
		} else if (item.getItemId() == 4)
			searchMsg.show();
		else if (item.getItemId() == 5) {
			mode = HANDLER_REPOPULATION;
			this.retrieveData();
		} else if (item.getItemId() == 6)
			helpMsg.show();
		
		return true; 
	} 
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Index 4 is "Exit Search", enabled only while search results are shown.
		if (inSearch)
			menu.getItem(4).setEnabled(true);
		else
			menu.getItem(4).setEnabled(false);
		
		return true;
	}
	
	private class DCItemAdapter extends ArrayAdapter<DCItem> {  
		private ArrayList<DCItem> items;  
		
		public DCItemAdapter(Context context, int textViewResourceId, ArrayList<DCItem> items) { 
			super(context, textViewResourceId, items);
			
			// Rows are read from the list sorted by download count when sortByDownloads returns
			// one, otherwise from the list as given.
			ArrayList<DCItem> array = DCItem.sortByDownloads(items);
			if (array != null)
				this.items = array;
			else
				this.items = items;
		}  
		
		@Override  
		public View getView(final int position, View convertView, ViewGroup parent) {  
			View v = convertView;  
			
			if (v == null) {  
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				v = vi.inflate(R.layout.generic_row, null);  
			}  
			
			final DCItem dc = items.get(position);  
			
			if (dc != null) {
				// Index of this item in downloadedPackages, or -1 if it is not saved; recomputed
				// each time the row is bound.
				final int containment = DataManager.alreadyContains(dc.getId(), DataManager.REFERENCE_DOWNLOADED_PACKAGES, true);
	
				final ImageView im = (ImageView) v.findViewById(R.id.rowicon);
				final TextView tt = (TextView) v.findViewById(R.id.toptext);
				final TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				
				if (im != null) {
					im.setImageResource(R.drawable.download);
					im.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Credits are checked at tap time, so the no-credits dialog replaces the
						// confirm prompt once they reach zero.
						if (CachedDataManager.DOWNLOAD_CREDITS <= 0) {
							downloadMsg.setIcon(R.drawable.download_locked);
							downloadMsg.setTitle("No Download Credits");
							downloadMsg.setMessage("Sorry, you currently do not have any Download Credits to download any items in the Download Center. You can get more by playing the Main Game or get unlimited Download Credits by upgrading to Finger Runner 2.");
							downloadMsg.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									final Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.selrovia.fingerrunner2"));
									startActivity(marketIntent);
								} });
							downloadMsg.setNegativeButton("Cancel", null);
							downloadMsg.show();
						} else {
							// Asks to download only if the item was not downloaded this session
							// and is not in the downloads list; otherwise it opens the saved copy.
							if (justDownloaded.get(requestedItems.indexOf(dc)) != 1 && containment == -1) {
								pendingId = dc.getId();
								// A non -1 value here is what the overwrite dialog's Yes relies on
								// to replace the entry.
								overwrite = dc.getId();
								downloadMsg.setIcon(R.drawable.download);
								downloadMsg.setTitle("Download " + dc.getName());
								downloadMsg.setMessage("Level Package\n\nDesigner: " + dc.getDesigner() + "\nAdded: " + DCItem.dateToString(dc.getDate()) + "\n\nDownload Credits left: " + CachedDataManager.DOWNLOAD_CREDITS + "\nAre you sure you would like to download this Package?");
								downloadMsg.setNegativeButton("No", null);
								downloadMsg.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Without SD access the retry dialog is shown and no
										// request starts.
										if (!DataManager.SD_ACCESSIBLE)
											DataManager.inaccessibleMsg.show();
										else {
											DataManager.prepareArrays();
											tappedBottomText = bt;
											tappedIcon = im;
											// Position in the full list that the handler marks in
											// justDownloaded.
											justDownloadedPosition = requestedItems.indexOf(dc);
											// The snapshot is taken whenever the SD card is
											// accessible, before the worker thread replaces the
											// list. The direct download and the overwrite
											// dialog's later download both depend on it being
											// restored.
											cachedItems = DataManager.cloneArray(requestedItems); // Clone this array to restore it later when the download has finished
											// An existing entry with this id sends the user to the
											// overwrite dialog; otherwise the download appends
											// directly.
											if (DataManager.alreadyContains(pendingId, DataManager.REFERENCE_DOWNLOADED_PACKAGES,true) != -1) // Item with the same id found in downloads folder
												overwriteMsg.show();
											else {
												overwrite = -1;
												mode = HANDLER_DOWNLOAD;
												retrieveData();
											}
										} 
									} 
								} );
								// Set before the dialog is shown so the confirm's retrieveData
								// sends this item's id.
								downloadId = dc.getId();
								downloadMsg.show();
							} else
								launch(dc);
						}
					} } );
				}
				
				if (tt != null) {
					tt.setText(dc.getName());
					tt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Snapshot so the handler can restore the list after the single preview
						// result replaces it.
						cachedItems = DataManager.cloneArray(requestedItems);
						downloadId = dc.getId();
						mode = HANDLER_PREVIEW;
						retrieveData();
					} } );
				}
				
				if (bt != null) {
					// Unsaved items show designer and formatted download count; saved ones show
					// "Already downloaded" and a play icon.
					if (containment == -1)
						bt.setText(dc.getDesigner() + ", " + DCItem.formatNumber(dc.getDownloads()+"") + " download(s)");
					else {
						bt.setText("Already downloaded");
						im.setImageResource(R.drawable.play);
					}						
					bt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The shared details builder is refilled for each tap, including a Report
						// button that presets the report subject with the item's name.
						dcItemInfoMsg.setTitle(dc.getName());
						dcItemInfoMsg.setMessage("Details\n\nName: " + dc.getName() + "\nDesigner: " + dc.getDesigner() + "\nDescription: " + dc.getDescription() + "\n" + dc.getLevelFields() + "\n\nDownloads: " + DCItem.formatNumber(dc.getDownloads() + "") + "\nAdded: " + DCItem.dateToString(dc.getDate()));
						dcItemInfoMsg.setNegativeButton("Report",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ReportProblem.setPresetSubject("Report " + dc.getName());
		    			    	final Intent launchIntent = new Intent(DownloadPackagesTab.this,ReportProblem.class);
		    			     	DownloadPackagesTab.this.startActivity(launchIntent);
							} });
						dcItemInfoMsg.show();					
					} } );
				}
			}
			return v;  
		} 
	}
	
	/**
	 * Runs on the worker thread and matches the keyword case-insensitively as a substring of each
	 * item's name or designer, keeping list order.
	 */
	private ArrayList<DCItem> search(String keyword) {
		ArrayList<DCItem> foundItems = new ArrayList<DCItem>();
		
		for (int i = 0; i < requestedItems.size(); i++) { // Cycle through all the items in the list
			DCItem thisItem = requestedItems.get(i);
			
			// Tries every keyword-length window: name "Runner" with keyword "run" gives n from 0
			// to 3, and window 0, "Run", matches; a keyword longer than the name gives no
			// iterations.
			for (int n = 0; n < thisItem.getName().length() - keyword.length() + 1; n++) // Cycle through each letter of the DCItem's name
				if (thisItem.getName().substring(n,keyword.length() + n).equalsIgnoreCase(keyword) && !foundItems.contains(thisItem))
					foundItems.add(thisItem);
			
			// Same window scan over the designer, so an item matching only by designer is still
			// found.
			for (int d = 0; d < thisItem.getDesigner().length() - keyword.length() + 1; d++) // Cycle through each letter of the DCItem's designer
				if (thisItem.getDesigner().substring(d,keyword.length() + d).equalsIgnoreCase(keyword) && !foundItems.contains(thisItem))
					foundItems.add(thisItem);
		}
		
		return foundItems;
	}
	
	private void launch(DCItem dc) {
		// Looks the item up again, since the saved entry may have changed since the row was bound.
		final int containment = DataManager.alreadyContains(dc.getId(), DataManager.REFERENCE_DOWNLOADED_PACKAGES, true);
		
		if (containment != -1) {
  			LevelInterface.setMode(LevelInterface.MODE_LOAD_PACKAGE_SOURCE);
  			// The saved entry's source is parsed into a package and handed to LevelInterface
  			// through static setters before the activity starts.
  			LevelInterface.setLoadablePackage(DataManager.extractPackageWithSource(DataManager.extractFileItem(DataManager.downloadedPackages.get(containment)).getSource(),Field.MODE_LEVEL_INTERFACE));
       		final Intent interfaceIntent = new Intent(this,LevelInterface.class);
       		this.startActivity(interfaceIntent);
       	} else
       		Toast.makeText(getApplicationContext(), "This item no longer exists on your SD Card, press MENU then \"Refresh\" to update this list.", Toast.LENGTH_SHORT).show();
	}
}
