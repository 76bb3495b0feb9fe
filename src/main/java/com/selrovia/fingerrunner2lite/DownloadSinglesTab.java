/*
 * Shows the remote catalogue of single levels, lets the user search it, preview an entry or
 * download it into the local downloads list, with each download spending one credit. Every user
 * action sets `mode` and calls retrieveData, which opens that mode's progress dialog and starts a
 * new thread running run(). run() fetches or filters into requestedItems and, for browse, search
 * and repopulation, posts `r` to rebuild the list adapter. It then messages `handler`, which on
 * the UI thread closes the dialog and finishes the action: saving and charging, launching a
 * preview, or flagging search. cachedItems must be snapshotted before a download, preview or
 * search starts, because the handler and Exit Search restore requestedItems from it.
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
 * The activity is its own worker Runnable: each retrieveData call starts a fresh Thread(this), and
 * `mode`, requestedItems and cachedItems are read on both that thread and the UI thread.
 */
public class DownloadSinglesTab extends ListActivity implements Runnable{
	/**
	 * requestedItems is the list rows index into; download and preview replace it with the fetched
	 * single-item result until the handler puts cachedItems back.
	 */
	private ArrayList<DCItem> requestedItems, cachedItems;
	private ArrayList<Integer> justDownloaded;
	private DCItemAdapter adapter;
	private TextView dcc;
	/**
	 * Row views captured when a download is confirmed, so the handler can relabel that row after
	 * the save succeeds.
	 */
	private ImageView tappedIcon;
	private TextView tappedBottomText;
	/**
	 * Static so the Runnable `r` can build adapters with the application context.
	 */
	private static Context appContext;
	
	private AlertDialog.Builder dcItemInfoMsg, overwriteMsg, downloadMsg, helpMsg;
	private AlertDialog searchMsg;
	private EditText searchKeyword;
	
	/**
	 * justDownloadedPosition is the index of the confirmed item in requestedItems; downloadId is
	 * the id sent with download and preview requests.
	 */
	private int justDownloadedPosition, downloadId;
	
	/**
	 * The handler dismisses whichever of these matches the current mode.
	 */
	public static ProgressDialog connecting, repopulating, downloading, previewing, searching;
	
	/**
	 * overwrite of -1 makes the handler append a new downloads entry; any other value makes it
	 * replace the existing entry found for pendingId.
	 */
	private int overwrite, pendingId;
	/**
	 * downloadCancelled is set by the cancel listeners of the download, preview and search
	 * dialogs; inSearch enables the Exit Search menu item.
	 */
	private boolean downloadCancelled = false, inSearch = false;
	
	private int mode;
	/**
	 * These values pick the branch taken in retrieveData, run and the handler.
	 */
	private static final int HANDLER_BROWSE = 1, HANDLER_DOWNLOAD = 2, HANDLER_PREVIEW = 3, HANDLER_SEARCH = 4, HANDLER_REPOPULATION = 5;
	
	private String searchingKeyword;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.generic_download_tab);
      
      appContext = getApplicationContext();
      
      // Browse must be set before the first retrieveData so the initial request fetches the full
      // index.
      mode = HANDLER_BROWSE;
      
      DataManager.prepareArrays();
      retrieveData();
      
      dcItemInfoMsg = new AlertDialog.Builder(this);
      dcItemInfoMsg.setIcon(R.drawable.executablelevel);
      dcItemInfoMsg.setPositiveButton("Close", null);
      
      overwriteMsg = new AlertDialog.Builder(this);
      overwriteMsg.setIcon(R.drawable.warning);
      overwriteMsg.setTitle("Overwrite File");
      overwriteMsg.setMessage("There is an item in your downloads folder that contains this name. Do " +
      		"you want to overwrite this item or ignore and make seperate copy?");
      overwriteMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int which)
    	  {	
    		  	// Yes leaves overwrite holding the item id, so the handler replaces the existing
    		  	// entry.
    		  	mode = HANDLER_DOWNLOAD;
    	    	retrieveData();
    	  }});
      overwriteMsg.setNeutralButton("Ignore", new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int which)
    	  {	
    		  	// Ignore switches to append mode, leaving the old entry and adding a second one.
    		  	overwrite = -1;
    		  	mode = HANDLER_DOWNLOAD;
    	    	retrieveData();
    	  }});
      overwriteMsg.setNegativeButton("No", null);
      
      downloadMsg = new AlertDialog.Builder(this);
      
      AlertDialog.Builder searchBuilder = new AlertDialog.Builder(this);
      View searchLayout = LayoutInflater.from(this).inflate(R.layout.search, null);
      searchKeyword = (EditText)searchLayout.findViewById(R.id.searchKeyword);
      searchKeyword.setSingleLine(true);
      searchBuilder.setView(searchLayout);
      searchBuilder.setTitle("Search Single Levels");
      searchBuilder.setIcon(R.drawable.preview);
      searchBuilder.setPositiveButton("Search", new DialogInterface.OnClickListener() 
         {
              public void onClick(DialogInterface dialog, int which) 
              {
               // An empty keyword just closes the dialog without searching.
               if(searchKeyword.getText().length() != 0)
               {
            	// The full list is snapshotted so Exit Search can restore it and the handler can
            	// reset requestedItems after filtering.
            	cachedItems = DataManager.cloneArray(requestedItems);
            	mode = HANDLER_SEARCH;
               	// Concatenating with "" turns the Editable into a String before the field is
               	// cleared in retrieveData.
               	searchingKeyword = "" + searchKeyword.getText();
               	retrieveData();
               }
         } });
      searchBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
      {
           public void onClick(DialogInterface dialog, int which) 
           {
        	   searchKeyword.setText("");
      } });
      searchMsg = searchBuilder.create();
      
      helpMsg = new AlertDialog.Builder(this);
      helpMsg.setTitle("Download Center Help");
      helpMsg.setIcon(R.drawable.help);
      helpMsg.setMessage("The Download Center allows you to download Levels and/or Packages that " +
      		"other users have uploaded.\n\nDOWNLOADING\nTo download a level, tap on the Download icon then \"Yes\". " +
      		"The item will be saved to your Downloads Folder, which can be accessed by pressing MENU then " +
      		"\"Downloads\".\n\nPREVIEWING\nTo preview a Level or Package, tap on its name. Previewing a Level will show you the first field of that level. " +
      		"Previewing a Package will show you the first field of the first Level.\n\nDETAILS\nTo see more information about an item, including description" +
      		" and the date it was added, tap on the item's subtitle.\n\nREPORTING\nIf you encounter a problem with the Download/Upload Center tap on" +
      		" MENU, then \"Report\" and fill out the report form. You can also tap on an item's subtitle and then " +
      		"\"Report\" to report a particular item.\n\nDOWNLOAD CREDITS\nAs a Finger Runner 2 Lite user, you are given 5 Download " +
      		"Credits to start out with. Each downloaded item will cost you one Download Credit. Once these credits have " +
      		"been used, you can either play the Finger Runner 2 Main Game or upgrade to the full version of Finger Runner 2." +
      		"");
      helpMsg.setPositiveButton("Close", null);

      // The builder must exist before a download confirmation can show the SD-inaccessible
      // message.
      DataManager.inaccessibleMsg = new AlertDialog.Builder(this);
      DataManager.createInaccessibleMessage(getApplicationContext());
      
      AdView adView = (AdView)this.findViewById(R.id.dcadview);
      adView.loadAds();
      
      dcc = (TextView)this.findViewById(R.id.dcc);
      
      // Stored credits are read before being displayed; zero or fewer turns the counter red.
      CachedDataManager.readPrivate(getApplicationContext());
      dcc.setText("   Download Credits left: " + CachedDataManager.DOWNLOAD_CREDITS);
      if(CachedDataManager.DOWNLOAD_CREDITS <= 0)
    	  dcc.setTextColor(Color.RED);
	}

	/**
	 * Runs on the worker thread. Browse, search and repopulation post `r` to redraw the list;
	 * download and preview do not, so the visible list keeps its rows while requestedItems briefly
	 * holds the fetched item.
	 */
	public void run() {
		if(mode == HANDLER_BROWSE)
		{
			requestedItems = DownloadCenter.requestSQLData(DownloadCenter.REQUEST_INDEX_INDIVIDUALS, -1, DCItem.TYPE_SINGLE);
			if(requestedItems != null)
			{
				// One flag per position in this list, which search results are looked up in: 0
				// until that item is downloaded in this session, then 1. Rebuilt only on browse, and
				// only when the request returned a list.
				justDownloaded = new ArrayList<Integer>();
				for(int i = 0;i<requestedItems.size();i++)
					justDownloaded.add(0);
			}
			runOnUiThread(r);
		}
			else
			if(mode == HANDLER_DOWNLOAD)
				requestedItems = DownloadCenter.requestSQLData(DownloadCenter.REQUEST_DOWNLOAD, downloadId, DCItem.TYPE_SINGLE);
			else
				if(mode == HANDLER_PREVIEW)
					requestedItems = DownloadCenter.requestSQLData(DownloadCenter.REQUEST_PREVIEW, downloadId, DCItem.TYPE_SINGLE);
				else
					if(mode == HANDLER_SEARCH)
					{	
						// Filters the list currently in requestedItems, which at this point
						// matches the snapshot taken in the search dialog.
						requestedItems = search("" + searchingKeyword);
						runOnUiThread(r);
					}else
						if(mode == HANDLER_REPOPULATION)
						{
							// Restores the snapshot taken when the search started; inSearch is
							// cleared from this thread after `r` is posted.
							requestedItems = DataManager.cloneArray(cachedItems);
						
							runOnUiThread(r);
							
							inSearch = false;
						}
		
		// Sent for every mode, so the handler always runs after the worker finishes, even when
		// browse returned null.
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * Created in a field initializer on the UI thread, so handleMessage runs there and can touch
	 * dialogs, views and toasts.
	 */
	private Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message message) 
		{
			// A download or preview that fetched nothing failed: its dialog is closed and the list
			// put back, and nothing is saved or charged.
			if((mode == HANDLER_DOWNLOAD || mode == HANDLER_PREVIEW) && downloadCancelled == false && requestedItems.size() == 0)
			{
				(mode == HANDLER_DOWNLOAD ? downloading : previewing).dismiss();
				Toast.makeText(getApplicationContext(), (mode == HANDLER_DOWNLOAD ? "Download" : "Preview") + 
						" failed, unable to reach the Download Center. Please try again later.", Toast.LENGTH_LONG).show();
				// Puts back the snapshot taken before the request.
				requestedItems = cachedItems;
			}
			else
			if(mode == HANDLER_BROWSE)
				connecting.dismiss();
			else
				if(mode == HANDLER_DOWNLOAD && downloadCancelled == false)
				{
					downloading.dismiss();
					// The downloads list is prepared before it is edited and saved.
					DataManager.prepareArrays();
					
					// Entries join the fetched item's data, id and designer with "~", in that
					// order; for id 42 the middle field is "42".
					if(overwrite == -1)
						DataManager.downloadedLevels.add(requestedItems.get(0).getData() + "~" + 
								requestedItems.get(0).getId() + "~" + 
								requestedItems.get(0).getDesigner());
					else
						DataManager.downloadedLevels.set(DataManager.alreadyContains(pendingId, DataManager.REFERENCE_DOWNLOADED_LEVELS, true), requestedItems.get(0).getData() + "~" + 
							requestedItems.get(0).getId() + "~" + 
							requestedItems.get(0).getDesigner());
					
					// Only a successful save relabels the row, sets its just-downloaded flag and
					// spends a credit; the counter below is refreshed either way.
					if(DataManager.executeSave())
					{
						tappedBottomText.setText("Just downloaded");
						tappedIcon.setImageResource(R.drawable.play_justin);
						// The position was taken from requestedItems when the download was
						// confirmed, so it indexes the per-browse flag list.
						justDownloaded.set(justDownloadedPosition, 1);
						
						CachedDataManager.decrementDownloadCredits(getApplicationContext());
					
						Toast.makeText(getApplicationContext(), 
								"Download finished, you can view all your downloads " +
								"in the Download's Folder.", Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(getApplicationContext(), 
							"Download failed, unable to access SD card. Please unmount or install " +
							"the SD card.", Toast.LENGTH_LONG).show();
				
					dcc.setText("   Download Credits left: " + CachedDataManager.DOWNLOAD_CREDITS);
					if(CachedDataManager.DOWNLOAD_CREDITS <= 0)
						dcc.setTextColor(Color.RED);
					
					// Restores the pre-download list without redrawing it, so the relabelled row
					// stays as it is.
					requestedItems = cachedItems;
				}
				else
					if(mode == HANDLER_PREVIEW  && downloadCancelled == false)
					{
						previewing.dismiss();
						// The preview loads the data of the single fetched item in preview mode.
						LevelInterface.setMode(LevelInterface.MODE_PREVIEW_LEVEL);
						LevelInterface.setLoadablePackage(requestedItems.get(0).getData());
						requestedItems = cachedItems;
						Intent i = new Intent(DownloadSinglesTab.this,LevelInterface.class);
			      		startActivity(i);
					}else
						if(mode == HANDLER_SEARCH)
						{
							// `r` was posted before this message, so it already drew the found
							// items; this branch only reports or flags the result.
							searching.dismiss();
							
							if(requestedItems.size() == 0)
								Toast.makeText(getApplicationContext(), 
									"Sorry, no items were found with the keyword(s): \"" + 
									searchingKeyword + "\". You may want to try searching in a different " +
									"catagory.", Toast.LENGTH_LONG).show();
							else
								inSearch = true;
							
							// The displayed adapter keeps the search results while requestedItems
							// goes back to the full list, so row clicks look items up by their
							// full-list position.
							requestedItems = DataManager.cloneArray(cachedItems);
						}
						else
							if(mode == HANDLER_REPOPULATION)
								repopulating.dismiss();
			
			// A cancelled download or preview skips its branch above. The flag is cleared here so
			// the next request is handled, and the list cloned before the request is put back.
			if(downloadCancelled)
			{
				downloadCancelled = false;
				requestedItems = cachedItems;
			}
		}
		};
        
        final Runnable r = new Runnable() {
     	   public void run() {
     		   
     			// An empty search result skips the rebuild, leaving the previous list on screen; a
     			// null list from browse is skipped too.
     			if((mode == HANDLER_SEARCH && requestedItems.size() != 0) || 
     					mode != HANDLER_SEARCH)
     				if(requestedItems != null)
     				{
     					// A new adapter is built on each redraw, which re-sorts the list and
     					// reruns getView for every visible row.
     					adapter = new DCItemAdapter(appContext, R.layout.generic_row, requestedItems);
         				setListAdapter(adapter);
     				}
     	   }
     	};

	/**
	 * Callers set `mode` first: this shows that mode's progress dialog and then starts the worker.
	 * Dialogs are cancelable except repopulation; cancelling browse only shows a toast, and the
	 * fetch and handler still run.
	 */
	public void retrieveData()
	{
		if(mode == HANDLER_BROWSE)
			connecting = ProgressDialog.show(DownloadSinglesTab.this, 
							"Please wait...", "Accessing and retrieving database packages...\n\n" +
							"Press BACK to cancel retrieval.", true, true, new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface arg0) {
									Toast.makeText(getApplicationContext(), "List refresh cancelled, press MENU for " +
											"manual refresh.", Toast.LENGTH_SHORT).show();
								}});
		else
			if(mode == HANDLER_DOWNLOAD)
				downloading = ProgressDialog.show(DownloadSinglesTab.this, 
						"Please wait...", "Downloading requested item from database...\n\n" +
						"Press BACK to cancel download.", true, true, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface arg0) {
								// The handler then skips the download branch, clears this flag and
								// restores cachedItems, so nothing is saved or charged.
								downloadCancelled = true;
							}});
			else
				if(mode == HANDLER_PREVIEW)
					previewing = ProgressDialog.show(DownloadSinglesTab.this, 
							"Please wait...", "Retrieving item preview from database...\n\n" +
							"Press BACK to cancel preview.", true, true, new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface arg0) {
									downloadCancelled = true;
								}});
				else
					if(mode == HANDLER_SEARCH)
					{
						// Cleared so the next search dialog opens empty; searchingKeyword already
						// holds the text.
						searchKeyword.setText("");
						searching = ProgressDialog.show(DownloadSinglesTab.this, 
								"Please wait...", "Searching for \"" + searchingKeyword + "\" in Single Levels...", 
								true, true, new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface arg0) {
										// Sets the shared flag; the handler's final step clears it
										// and puts cachedItems back.
										downloadCancelled = true;
									}});
					}else
						if(mode == HANDLER_REPOPULATION)
							repopulating = ProgressDialog.show(DownloadSinglesTab.this,
									"Please wait...", "Repopulating list...", true, false);

		Thread t = new Thread(this);
		t.start();
	}
	
	/**
	 * The device search key opens the same dialog as menu item 4.
	 */
	public boolean onSearchRequested() {
		searchMsg.show();
		return true;
	}
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
   	// Ids 1 to 6 match the branches in onOptionsItemSelected; Exit Search is the fifth item, index
   	// 4, which onPrepareOptionsMenu toggles.
   	menu.add(Menu.NONE, 1, Menu.NONE, "Refresh").setIcon(R.drawable.mrefresh);
   	menu.add(Menu.NONE, 2, Menu.NONE, "Downloads").setIcon(R.drawable.mfolder);
   	menu.add(Menu.NONE, 3, Menu.NONE, "Report").setIcon(R.drawable.mreportproblem);
   	menu.add(Menu.NONE, 4, Menu.NONE, "Search").setIcon(R.drawable.msearch);
   	menu.add(Menu.NONE, 5, Menu.NONE, "Exit Search").setIcon(R.drawable.mreset);
   	menu.add(Menu.NONE, 6, Menu.NONE, "Help").setIcon(R.drawable.mhelp);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		if (item.getItemId() == 1)
		{
			mode = HANDLER_BROWSE;
			retrieveData();
		}
		else
			if(item.getItemId() == 2)
			{	
	    		Intent i = new Intent(DownloadSinglesTab.this,DownloadsTab.class);
	    		// With a negative request code the platform delivers no result for this launch.
	    		startActivityForResult(i,-1);
			}else
				if(item.getItemId() == 3)
				{
					// An empty preset subject marks a general report, unlike the item-specific
					// subject set from the details dialog.
					ReportProblem.setPresetSubject("");
					Intent i = new Intent(DownloadSinglesTab.this,ReportProblem.class);
		      		startActivity(i);
				}else
					if(item.getItemId() == 4)
					{
						searchMsg.show();
					}else
						if(item.getItemId() == 5)
						{	
							mode = HANDLER_REPOPULATION;
							retrieveData();
						}else
							if(item.getItemId() == 6)
								helpMsg.show();
		
		return true;
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Exit Search is usable only after a search found at least one item.
		if(inSearch)
			menu.getItem(4).setEnabled(true);
		else
			menu.getItem(4).setEnabled(false);
		
		return true;
    }
	
	/**
	 * Matches the keyword against both name and designer of each item in requestedItems. Example:
	 * keyword "run" against name "Runner" (length 6) tries offsets 0 to 3; offset 0 gives "Run",
	 * which matches ignoring case.
	 */
	private ArrayList<DCItem> search(String keyword)
	{
		ArrayList<DCItem> foundItems = new ArrayList<DCItem>();
		
		for(int i =0;i<requestedItems.size();i++)
		{
			DCItem thisItem = requestedItems.get(i);
			
			// Case-insensitive substring scan over every start offset. If the keyword is longer
			// than the field, the loop bound is zero or less and nothing matches. An item is added
			// once, however many places match.
			for(int n =0;n<thisItem.getName().length() - keyword.length() + 1;n++)
				if(thisItem.getName().substring(n, keyword.length() + n).equalsIgnoreCase(keyword) && !foundItems.contains(thisItem))
					foundItems.add(thisItem);
			for(int d =0;d<thisItem.getDesigner().length() - keyword.length() + 1;d++)
				if(thisItem.getDesigner().substring(d, keyword.length() + d).equalsIgnoreCase(keyword) && !foundItems.contains(thisItem))
					foundItems.add(thisItem);
		}
		
		return foundItems;
	}
	
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 2 with a nonzero result redraws the list from requestedItems.
		if(requestCode == 2 && resultCode != 0)
		{
			Toast.makeText(getApplicationContext(), "Result finished, OK", Toast.LENGTH_LONG).show();
			adapter = new DCItemAdapter(appContext, R.layout.generic_row, requestedItems);
			setListAdapter(adapter);
		}
	}
	
	/**
	 * Opens a level already in the local downloads list; -1 from the lookup means its entry is
	 * gone, so the user is told to refresh.
	 */
	private void launch(DCItem dc)
	{
		int containment = DataManager.alreadyContains(dc.getId(), DataManager.REFERENCE_DOWNLOADED_LEVELS, true);
		if(containment != -1)
		{
			LevelInterface.setMode(LevelInterface.MODE_LOAD_SINGLE_SOURCE);
			// The stored "~"-joined entry is parsed back into a file item and its source handed to
			// the level screen.
			LevelInterface.setLoadablePackage(DataManager.extractFileItem(DataManager.downloadedLevels.get(containment)).getSource());
			Intent i = new Intent(DownloadSinglesTab.this,LevelInterface.class);
      		startActivity(i);
		}
		else
			Toast.makeText(getApplicationContext(), 
				"This item no longer exists on your SD Card, press MENU then " +
				"\"Refresh\" to update this list.", Toast.LENGTH_SHORT).show();
	}

    /**
     * Renders a row per item and attaches the download, preview and details click handlers.
     */
    private class DCItemAdapter extends ArrayAdapter<DCItem> {

            private ArrayList<DCItem> items;

            public DCItemAdapter(Context context, int textViewResourceId, ArrayList<DCItem> items) {
                    super(context, textViewResourceId, items);
                    // getView reads rows from this sorted list when sorting returns one; otherwise
                    // it falls back to the list passed in.
                    ArrayList<DCItem> array = DCItem.sortByDownloads(items);
                    
                    if(array != null)
                    	this.items = array;
                    else
                    	this.items = items;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                    View v = convertView;
                    // Recycled row views are reused, and their listeners and texts are set again
                    // below for the new item.
                    if (v == null) {
                        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.generic_row, null);
                    }
                    final DCItem dc = items.get(position);
                    if (dc != null) {
                    	// Computed once per bind and captured by the click listener, so a row
                    	// drawn before a download keeps -1 until redrawn; the justDownloaded flag
                    	// covers that case.
                    	final int containment = DataManager.alreadyContains(dc.getId(), DataManager.REFERENCE_DOWNLOADED_LEVELS, true);
                    	
                            final ImageView im = (ImageView) v.findViewById(R.id.rowicon);
                            TextView tt = (TextView) v.findViewById(R.id.toptext);
                            final TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                            if (im != null) {
                                    im.setImageResource(R.drawable.download);
                                    im.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											// Credits are checked before anything else; with none
											// left, only the upgrade or cancel prompt appears.
											if(CachedDataManager.DOWNLOAD_CREDITS <= 0)
											{
												downloadMsg.setIcon(R.drawable.download_locked);
												downloadMsg.setTitle("No Download Credits");
												downloadMsg.setMessage("Sorry, you currently do not have any Download Credits to download any items " +
														"in the Download Center. You can get more by playing the Main Game or get unlimited Download " +
														"Credits by upgrading to Finger Runner 2.");
												downloadMsg.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
											    	  public void onClick(DialogInterface dialog, int which)
											    	  {
											    		  Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selrovia.fingerrunner2"));
											    	      startActivity(goToMarket);
											    	    }});
												downloadMsg.setNegativeButton("Cancel", null);
												downloadMsg.show();
											}
											else
												if(justDownloaded.get(requestedItems.indexOf(dc)) != 1 && containment == -1)
												{
													// pendingId locates the entry to replace; overwrite
													// holds the id until Ignore or the no-existing-copy
													// path sets it to -1.
													pendingId = dc.getId();
													overwrite = dc.getId();
													
													downloadMsg.setIcon(R.drawable.download);
													downloadMsg.setTitle("Download " + dc.getName());
													downloadMsg.setMessage("Single Level" + 
															"\n\nDesigner: " + dc.getDesigner() + 
															"\nAdded: " + DCItem.dateToString(dc.getDate()) + 
															"\n\nDownload Credits left: " + CachedDataManager.DOWNLOAD_CREDITS + 
															"\nAre you sure you would like to download this Level?");
													downloadMsg.setNegativeButton("No", null);
													downloadMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								                    	  public void onClick(DialogInterface dialog, int which) 
								                    	  {
								                    		  // With no SD access only the inaccessible message is
								                    		  // shown and no request starts.
								                    		  if(DataManager.SD_ACCESSIBLE == false)
								                    			  DataManager.inaccessibleMsg.show();
								                    		  else
								                    		  {
								                    			  DataManager.prepareArrays();
								                    			  tappedBottomText = bt;
								                    			  tappedIcon = im;
								                    			  justDownloadedPosition = requestedItems.indexOf(dc);
								                    			  // Cloned before the worker thread replaces the list.
								                    			  cachedItems = DataManager.cloneArray(requestedItems);
								                    			  // An existing copy asks to overwrite first; its Yes
								                    			  // and Ignore buttons start the download themselves.
								                    			  if(DataManager.alreadyContains(pendingId, DataManager.REFERENCE_DOWNLOADED_LEVELS, true) != -1)
												    		    		overwriteMsg.show();
												    		    	  else
												    		    	  {
												    		    		  overwrite = -1;
												    		    		  mode = HANDLER_DOWNLOAD;
												    		    		  retrieveData();
												    		    	  }
									                 		  }
								                          }
								                    });
													// Set before the dialog shows, so Yes and the
													// overwrite buttons send this item's id.
													downloadId = dc.getId();
													downloadMsg.show();
												}else launch(dc);
										}});
                            }
                            if (tt != null) {
                            	tt.setText(dc.getName());
                            	tt.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Snapshot taken before preview, because the worker replaces
									// requestedItems with the fetched item.
									cachedItems = DataManager.cloneArray(requestedItems);
									downloadId = dc.getId();
									mode = HANDLER_PREVIEW;
									retrieveData();
								}});
                            }
                            if (bt != null) {
                            	// Stored items show "Already downloaded" and a play icon instead
                            	// of designer and download count.
                            	if(containment == -1)
                            		bt.setText(dc.getDesigner() + ", " + DCItem.formatNumber("" + dc.getDownloads()) + " download(s)");
                            	else
                            	{
                            		bt.setText("Already downloaded");
                            		im.setImageResource(R.drawable.play);
                            	}
                            	
                            	bt.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// The shared details builder is refilled on every tap, so its
									// Report button always reports the tapped item.
									dcItemInfoMsg.setTitle(dc.getName());
									dcItemInfoMsg.setMessage("Details\n\nName: " + dc.getName() + 
											"\nDesigner: " + dc.getDesigner() + 
											"\nDescription: " + dc.getDescription() + "\n" +
											dc.getLevelFields() + 
											"\n\nDownloads: " + DCItem.formatNumber("" + 
													dc.getDownloads()) + "\nAdded: " + DCItem.dateToString(dc.getDate()));
									dcItemInfoMsg.setNegativeButton("Report", new DialogInterface.OnClickListener() {

							              public void onClick(DialogInterface dialog, int which) {
							            	  		ReportProblem.setPresetSubject("Report " + dc.getName());
													Intent i = new Intent(DownloadSinglesTab.this,ReportProblem.class);
								             		startActivity(i);
							            	  }});
									dcItemInfoMsg.show();
								}});
                            }
                    }
                    return v;
            }
    }
}
