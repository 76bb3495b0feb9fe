/*
 * Shows a combined, date-sorted list of uploaded single levels and level packages fetched from a
 * remote database, and lets the user download, preview or launch each one. Each request sets mode,
 * then calls retrieveData, which shows a cancelable progress dialog and starts a thread on run();
 * run fetches into requestedItems and posts to handler, which finishes the work on the UI thread.
 * Download and preview replace requestedItems with the fetched item, so the browse list must first
 * be cloned into cachedItems, and handler puts it back afterwards. Download credits are read on
 * create, checked before each download and decremented only after a successful save.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tapfortap.AdView;

import java.util.ArrayList;

public class DownloadJustInTab extends ListActivity implements Runnable
{	
	/**
	 * In browse mode this is the list shown by the adapter; in download or preview mode run
	 * replaces it with the fetched result, whose first element is used, until handler restores it
	 * from cachedItems.
	 */
	private ArrayList<DCItem> requestedItems;
	/**
	 * Chooses both the request run makes and the branch handler takes, so it must be set before
	 * every retrieveData call.
	 */
	private int mode;
	private DCItemAdapter adapter;
	/**
	 * Static so that the populateList runnable can build the adapter with it; set in onCreate
	 * before the first retrieveData.
	 */
	private static Context appContext;
	/**
	 * Maximum item count handed to sortByDate; the default of 50 matches the third filter entry.
	 */
	private int showMostRecent = 50;
	
	/**
	 * Id of the item to download or preview; run looks it up with findDCItem in the current list
	 * to choose a single or package request.
	 */
	private int downloadId;
	/**
	 * Id used by handler to find the already saved entry that an overwrite replaces.
	 */
	private int pendingId;
	
	private TextView dcc;
	private TextView tappedBottomText;
	private ImageView tappedIcon;
	private ArrayList<DCItem> cachedItems;
	private ArrayList<Integer> justDownloaded; //stores download positions and prevents dowloading an already downloaded item in the current viewing
	/**
	 * Row index that handler marks as 1 in justDownloaded once a download is saved.
	 */
	private int justDownloadedPosition;
	
	/**
	 * Values for mode; any other value would make run fetch nothing and handler take no branch.
	 */
	private final static int HANDLER_BROWSE = 1, HANDLER_DOWNLOAD = 2, HANDLER_PREVIEW = 3;
	
	private AlertDialog.Builder filterBuilder, overwriteMsg, downloadMsg, dcItemInfoMsg, helpMsg;
	private AlertDialog filterMsg;
	/**
	 * -1 means append the download as a new saved entry; any other value, which is the item id set
	 * when the icon is tapped, makes handler replace the saved entry found through pendingId.
	 */
	private int overwrite; //hold if internally saved dowloads need to be overwritten
	/**
	 * Indexes 0 to 4 map to the counts 15, 25, 50, 75 and 100 in the filter listener.
	 */
	private final CharSequence[] filterItems= {"15 most recent items", "25 most recent items",
		    							 "50 most recent items", "75 most recent items", "100 most recent items"};
	
	/**
	 * Static, so the dialog of the latest request of each kind is the one handler dismisses.
	 */
	public static ProgressDialog connecting, downloading, previewing, searching, repopulating;
	/**
	 * Set only by the cancel listeners of the download and preview dialogs; handler reads it to
	 * drop a result that arrives after cancelling.
	 */
	private boolean downloadCancelled = false;
	
	/** Called when the activity is first created. */	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_download_tab);
        // Must be set before retrieveData, because populateList builds the adapter with
        // appContext.
        appContext = getApplicationContext();
        // Browse mode makes the first retrieveData show the connecting dialog and fetch the index
        // lists.
        mode = HANDLER_BROWSE;
           
        //prepare arrays for existance checking
       	DataManager.prepareArrays();
       	
        //retrieve information from the database
       	retrieveData();
       	
        //messages
        dcItemInfoMsg = new AlertDialog.Builder(this);
        dcItemInfoMsg.setIcon(R.drawable.executablelevel);
        dcItemInfoMsg.setPositiveButton("Close", null);
        
        // Shown from the download confirmation when the item is already saved; the three buttons
        // decide how handler stores the download.
        overwriteMsg = new AlertDialog.Builder(this);
        overwriteMsg.setIcon(R.drawable.warning);
        overwriteMsg.setTitle("Overwrite File");
        overwriteMsg.setMessage("There is an item in your downloads folder that contains this name. "
        					  + "Do you want to overwrite this item or ignore and make seperate copy?");
        // "Yes" leaves overwrite at the item id, so handler replaces the existing saved entry.
        overwriteMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				mode = HANDLER_DOWNLOAD;
				retrieveData();
			}
		});
        overwriteMsg.setNeutralButton("Ignore", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// "Ignore" switches to append, so a second copy is saved next to the existing one.
				overwrite = -1;
				mode = HANDLER_DOWNLOAD;
				retrieveData();
			}
		});
        overwriteMsg.setNegativeButton("No", null);
        
        // Only created here; icon, title, message and buttons are set on each tap in the adapter
        // because they depend on the item and on the credits left.
        downloadMsg = new AlertDialog.Builder(this);
        
        filterBuilder = new AlertDialog.Builder(this);
        filterBuilder.setTitle("Show...");
        // The -1 leaves no entry checked; choosing one sets the count, refreshes the list in
        // browse mode and closes the dialog.
        filterBuilder.setSingleChoiceItems(filterItems, -1, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int item) 
		    {  
		        switch(item)
	        	{
		        case 0: showMostRecent = 15;
		        		break;
		        		
		        case 1: showMostRecent = 25;
		        		break;
		        		
		        case 2: showMostRecent = 50;
		        		break;
		        		
		        case 3: showMostRecent = 75;
		        		break;
		        		
		        case 4: showMostRecent = 100;
		        		break;
	        	}
		        
		        mode = HANDLER_BROWSE;
				retrieveData();
				
		        // filterMsg is assigned just below, before any entry can be tapped.
		        filterMsg.dismiss();
		    }
		});
        filterMsg = filterBuilder.create();
        
        helpMsg = new AlertDialog.Builder(this);
        helpMsg.setTitle("Download Center Help");
        helpMsg.setIcon(R.drawable.help);
        helpMsg.setMessage("The Download Center allows you to download Levels and/or Packages that other users have uploaded.\n\n"
        			     + "DOWNLOADING\n"
        			     + "To download a level, tap on the Download icon then \"Yes\". "
        			     + "The item will be saved to your Downloads Folder, which can "
        			     + "be accessed by pressing MENU then \"Downloads\".\n\n"
        			     + "PREVIEWING\n"
        			     + "To preview a Level or Package, tap on its name. "
        			     + "Previewing a Level will show you the first field of that level. "
        			     + "Previewing a Package will show you the first field of the first Level.\n\n"
        			     + "DETAILS\n"
        			     + "To see more information about an item, including description and "
        			     + "the date it was added, tap on the item's subtitle.\n\n"
        			     + "REPORTING\n"
        			     + "If you encounter a problem with the Download/Upload Center tap on MENU, "
        			     + "then \"Report\" and fill out the report form. You can also tap on an item's "
        			     + "subtitle and then \"Report\" to report a particular item.\n\n"
        			     + "DOWNLOAD CREDITS\n"
        			     + "As a Finger Runner 2 Lite user, you are given 5 Download Credits to start out with. "
        			     + "Each downloaded item will cost you one Download Credit. Once these credits have "
        			     + "been used, you can either play the Finger Runner 2 Main Game or upgrade to the full "
        			     + "version of Finger Runner 2.");
        helpMsg.setPositiveButton("Close", null);
        
        //SD Inaccessible
        DataManager.inaccessibleMsg = new AlertDialog.Builder(this);
        // The builder must exist before createInaccessibleMessage is called on it.
        DataManager.createInaccessibleMessage(getApplicationContext());
        
      //display ad
        AdView adView = (AdView)findViewById(R.id.dcadview);
        adView.loadAds();
        
        //display download credit counter
 	    dcc = (TextView)findViewById(R.id.dcc);
 	    // Credits are loaded before they are shown; zero or fewer turns the counter red.
 	    CachedDataManager.readPrivate(getApplicationContext());
 	    dcc.setText("   Download Credits left: " + CachedDataManager.DOWNLOAD_CREDITS);
 	    if(CachedDataManager.DOWNLOAD_CREDITS <= 0)
 	    	dcc.setTextColor(Color.RED);
    }
    
    public void run()
	{	
		// Runs on the background thread started by retrieveData; all network requests happen here
		// and UI work is passed on.
		if(mode == HANDLER_BROWSE)
		{
			// Singles are added before packages, then the combined list is sorted and cut to
			// showMostRecent.
			requestedItems = new ArrayList<DCItem>();
			ArrayList<DCItem> indexSingles = DownloadCenter.requestSQLData(DownloadCenter.REQUEST_INDEX_INDIVIDUALS, -1, DCItem.TYPE_SINGLE);
			ArrayList<DCItem> indexPackages = DownloadCenter.requestSQLData(DownloadCenter.REQUEST_INDEX_PACKAGES, -1, DCItem.TYPE_PACKAGE);
			
			//add singles
			int i;
			for(i = 0; i < indexSingles.size(); i++)
				requestedItems.add(indexSingles.get(i));
			
			//add packages
			for(i = 0; i < indexPackages.size(); i++)
				requestedItems.add(indexPackages.get(i));
			
			// Singles come before packages in the combined list; sortByDate receives the selected
			// filter count, and returns null for fewer than two items, which are then kept as they
			// are.
			ArrayList<DCItem> sorted = DCItem.sortByDate(requestedItems, showMostRecent);
			if(sorted != null)
				requestedItems = sorted;
			
			if(requestedItems != null)
			{
				// One 0 per row, recreated on every browse, so marks from an earlier listing are
				// cleared.
				justDownloaded = new ArrayList<Integer>();
				for(i = 0; i < requestedItems.size(); i++)
					justDownloaded.add(0);
			}
			
			// The adapter must be set on the UI thread; handler is still messaged below to dismiss
			// the connecting dialog.
			runOnUiThread(populateList);	
		}
		else if(mode == HANDLER_DOWNLOAD)
		{
			// At this point requestedItems is still the browse list, so the lookup finds the
			// tapped item; the fetched result then replaces that list.
			if(findDCItem(downloadId).getType() == DCItem.TYPE_SINGLE)
				requestedItems = DownloadCenter.requestSQLData(DownloadCenter.REQUEST_DOWNLOAD, downloadId, DCItem.TYPE_SINGLE);
			else
				requestedItems = DownloadCenter.requestSQLData(DownloadCenter.REQUEST_DOWNLOAD, downloadId, DCItem.TYPE_PACKAGE);
		}
		else if(mode == HANDLER_PREVIEW)
		{
			if(findDCItem(downloadId).getType() == DCItem.TYPE_SINGLE)
				requestedItems = DownloadCenter.requestSQLData(DownloadCenter.REQUEST_PREVIEW, downloadId, DCItem.TYPE_SINGLE);
			else
				requestedItems = DownloadCenter.requestSQLData(DownloadCenter.REQUEST_PREVIEW, downloadId, DCItem.TYPE_PACKAGE);
		}

		// Every mode ends here, so handler always gets a chance to dismiss the dialog and restore
		// the list.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Builds a new adapter over requestedItems on each browse; a null list leaves the previous
	 * adapter in place.
	 */
	final Runnable populateList = new Runnable()
	{
	     public void run()
	     {
	         if(requestedItems != null)
	         {
	        	 adapter = new DCItemAdapter(appContext,  R.layout.generic_row, requestedItems);
	         	 setListAdapter(adapter);
	         }
	     }
	};
	
	/**
	 * Created on the activity's main thread, so handleMessage runs on the UI thread and may touch
	 * views and dialogs.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			//a download or preview that fetched nothing failed: the list is put back, and nothing is saved or charged
			if((mode == HANDLER_DOWNLOAD || mode == HANDLER_PREVIEW) && !downloadCancelled && requestedItems.size() == 0)
			{
				(mode == HANDLER_DOWNLOAD ? downloading : previewing).dismiss();
				Toast.makeText(getApplicationContext(), (mode == HANDLER_DOWNLOAD ? "Download" : "Preview") + " failed, unable to reach the Download Center. Please try again later.", Toast.LENGTH_LONG).show();
				requestedItems = cachedItems;
			}
			else if(mode == HANDLER_BROWSE)
				connecting.dismiss();
			else if(mode == HANDLER_DOWNLOAD && !downloadCancelled)
			{
				//downloading will only dismiss in download mode
				downloading.dismiss();
				
				//refresh arrays
				DataManager.prepareArrays();
				
				//add the downloaded item's data, id and designer
				if(overwrite == -1)
				{
					// Saved entries have the form data~id~designer, so an item with data "X", id
					// 12 and designer "Ann" is stored as "X~12~Ann".
					if(requestedItems.get(0).getType() == DCItem.TYPE_SINGLE) //single level
						DataManager.downloadedLevels.add(requestedItems.get(0).getData()
										+ "~" + requestedItems.get(0).getId()
										+ "~" + requestedItems.get(0).getDesigner());
					else //package level
						DataManager.downloadedPackages.add(requestedItems.get(0).getData()
										+ "~" + requestedItems.get(0).getId()
										+ "~" + requestedItems.get(0).getDesigner());
				}
				else
				{
					// Replaces the entry at the index alreadyContains returns for pendingId,
					// keeping the list size unchanged.
					if(requestedItems.get(0).getType() == DCItem.TYPE_SINGLE) //single level
						DataManager.downloadedLevels.set(DataManager.alreadyContains(pendingId, DataManager.REFERENCE_DOWNLOADED_LEVELS, true),
										requestedItems.get(0).getData() + "~" + requestedItems.get(0).getId()
										+ "~" + requestedItems.get(0).getDesigner());
					else //package level
						DataManager.downloadedPackages.set(DataManager.alreadyContains(pendingId, DataManager.REFERENCE_DOWNLOADED_PACKAGES, true),
									requestedItems.get(0).getData() + "~" + requestedItems.get(0).getId()
									+ "~" + requestedItems.get(0).getDesigner());
				}
				
				//only display download message is download successfully saved
				if(DataManager.executeSave())
				{
					// The tapped row's views are updated directly, and the justDownloaded mark
					// makes the next icon tap launch the item instead of downloading it again.
					tappedBottomText.setText("Just downloaded");
					tappedIcon.setImageResource(R.drawable.play_justin);
					
					justDownloaded.set(justDownloadedPosition, 1);
					//decrement download credits
					CachedDataManager.decrementDownloadCredits(getApplicationContext());
					
					Toast.makeText(getApplicationContext(), "Download finished, you can view all your downloads in the Download's Folder.", Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Download failed, unable to access SD card. Please unmount or install the SD card.", Toast.LENGTH_LONG).show();
				}
				
				//update download credits
				dcc.setText("   Download Credits left: " + CachedDataManager.DOWNLOAD_CREDITS);
			    if(CachedDataManager.DOWNLOAD_CREDITS <= 0)
			    	dcc.setTextColor(Color.RED);
				
				//set list back to browse mode
				requestedItems = cachedItems;
			}
			else if(mode == HANDLER_PREVIEW && !downloadCancelled)
			{	
				previewing.dismiss();
				
				LevelPackage preview;
					
				// A single level's data is passed on as is, while package data is first turned into a
				// LevelPackage.
				if(requestedItems.get(0).getType() == DCItem.TYPE_SINGLE)
				{
					LevelInterface.setMode(LevelInterface.MODE_PREVIEW_LEVEL);
					LevelInterface.setLoadablePackage(requestedItems.get(0).getData());
				}
				else
				{
					// -1 is passed as the mode argument, unlike the Field.MODE_LEVEL_INTERFACE
					// used in launch.
					preview = DataManager.extractPackageWithSource(requestedItems.get(0).getData(), -1);
					
					LevelInterface.setMode(LevelInterface.MODE_PREVIEW_PACKAGE);
					LevelInterface.setLoadablePackage(preview);
				}
				
				//set list back to browse mode
				requestedItems = cachedItems;
				
				//launch
				Intent interfaceIntent = new Intent(DownloadJustInTab.this, LevelInterface.class);
				startActivity(interfaceIntent);
			}
			
			// Cancelling the dialog does not stop the thread; the flag only makes the branches
			// above drop the result, and the list is put back here. It is cleared once that result
			// has been handled, so the next request runs normally.
			if(downloadCancelled)
			{
				downloadCancelled = false;
				requestedItems = cachedItems;
			}
		}
	};
	
	/**
	 * The caller must set mode first; the dialog is indeterminate and can be cancelled with BACK,
	 * after which the thread still runs to the end.
	 */
	public void retrieveData()
	{
		//set up screen dim and dialog according to mode
		if(mode == HANDLER_BROWSE)
		{
			connecting =  ProgressDialog.show(this, "Please wait...", "Accessing and retrieving database packages...\n\nPress BACK to cancel retrieval.", true, true, new DialogInterface.OnCancelListener()
			{				
				public void onCancel(DialogInterface dialog)
				{
					// Browse cancellation does not set downloadCancelled, so a list that still
					// arrives is shown by populateList.
					Toast.makeText(getApplicationContext(), "List refresh cancelled, press MENU for manual refresh.", Toast.LENGTH_SHORT).show();
				}
			});
		}
		else if(mode == HANDLER_DOWNLOAD)
		{
			downloading =  ProgressDialog.show(this, "Please wait...", "Downloading requested item from database...\n\nPress BACK to cancel download.", true, true, new DialogInterface.OnCancelListener()
			{				
				public void onCancel(DialogInterface dialog)
				{
					downloadCancelled = true;
				}
			});
		}
		else if(mode == HANDLER_PREVIEW)
		{	
			previewing =  ProgressDialog.show(this, "Please wait...", "Retrieving item preview from database...\n\nPress BACK to cancel preview.", true, true, new DialogInterface.OnCancelListener()
			{				
				public void onCancel(DialogInterface dialog)
				{
					downloadCancelled = true;
				}
			});
		}
		
		// A new thread per request; nothing stops two requests from running at the same time.
		Thread thread = new Thread(this);
        thread.start();
	}
	
	public boolean onSearchRequested()
	{
	    Toast.makeText(getApplicationContext(),
	            		"Go to a catagory (Singles or Packages) to perform a search.",
	            		Toast.LENGTH_SHORT).show();
	  
	    // Returning true marks the search key as handled after the hint is shown.
	    return true;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Item ids 1 to 5 are the values matched in onOptionsItemSelected.
        menu.add(0, 1, 0, "Refresh").setIcon(R.drawable.mrefresh);
        menu.add(0, 2, 0, "Downloads").setIcon(R.drawable.mfolder);
        menu.add(0, 3, 0, "Report").setIcon(R.drawable.mreportproblem);
        menu.add(0, 4, 0, "Show...").setIcon(R.drawable.mfilter);
        menu.add(0, 5, 0, "Help").setIcon(R.drawable.mhelp);
        
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {    
        //refresh
        if (item.getItemId() == 1)
        {
        	mode = HANDLER_BROWSE;
        	retrieveData();
        }
        //my downloads
        else if(item.getItemId() == 2)
    	{	
    		Intent launchIntent = new Intent(this, DownloadsTab.class);
			// A negative request code means no result is delivered back, so this behaves like
			// startActivity.
			startActivityForResult(launchIntent, -1);
    	}
        //report problem
        else if (item.getItemId() == 3)
    	{
        	// An empty subject gives a general report, unlike the per-item subject set from the
        	// details dialog.
        	ReportProblem.setPresetSubject("");
        	Intent launchIntent = new Intent(this, ReportProblem.class);
			startActivity(launchIntent);
    	}
        //filter
        else if(item.getItemId() == 4)
        {
        	//select filter
        	filterMsg.show();
        }
        //help
        else if(item.getItemId() == 5)
        {
        	helpMsg.show();
        }
         
        // True for every item, including unknown ids.
        return true;
    }
	
	/**
	 * Linear search by id over the current requestedItems; returns null when no item has that id.
	 */
	private DCItem findDCItem(int id)
	{
		int i;
		for(i = 0; i < requestedItems.size(); i++)
			if(requestedItems.get(i).getId() == id)
				return requestedItems.get(i);
		
		//not found
		return null;
	}
	
	private void launch(DCItem dc)
	{
		// A single is looked up among the downloaded singles and a package among the packages; -1
		// means the saved file is gone.
		int containment = DataManager.alreadyContains(dc.getId(), DataManager.REFERENCE_DOWNLOADED_LEVELS, true);
		
		if(dc.getType() != DCItem.TYPE_SINGLE)
			containment = DataManager.alreadyContains(dc.getId(), DataManager.REFERENCE_DOWNLOADED_PACKAGES, true);
			
		// containment indexes downloadedLevels for a single or downloadedPackages for a package; a
		// single's saved source is passed as is, while a package's source is first extracted.
		if(containment != -1)
		{
			if(dc.getType() == DCItem.TYPE_SINGLE) //single level
			{
				LevelInterface.setMode(LevelInterface.MODE_LOAD_SINGLE_SOURCE);
				LevelInterface.setLoadablePackage(DataManager.extractFileItem(DataManager.downloadedLevels.get(containment)).getSource());
			}
			else //package
			{
				LevelInterface.setMode(LevelInterface.MODE_LOAD_PACKAGE_SOURCE);
				LevelInterface.setLoadablePackage(DataManager.extractPackageWithSource(
												DataManager.extractFileItem(DataManager.downloadedPackages.get(containment)).getSource(), Field.MODE_LEVEL_INTERFACE));
			}
			
			Intent interfaceIntent = new Intent(DownloadJustInTab.this, LevelInterface.class);
			startActivity(interfaceIntent);
		}
		else
		{
			Toast.makeText(getApplicationContext(), "This item no longer exists on your SD Card, press MENU then \"Refresh\" to update this list.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Binds each row: the icon downloads or launches, the name previews and the subtitle opens
	 * details.
	 */
	private class DCItemAdapter extends ArrayAdapter<DCItem>
	{
		private ArrayList<DCItem> items;
		
		public DCItemAdapter(Context context, int textViewResourceId, ArrayList<DCItem> items) 
		{
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			// A recycled row is reused, so every view in it is reset below.
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.generic_row, null);
			}
			
			final DCItem dc = items.get(position);
			if(dc != null)
			{
				//check if item is already saved in the downloads folder, a single among the singles and a package among the packages
				int contains = DataManager.alreadyContains(dc.getId(), DataManager.REFERENCE_DOWNLOADED_LEVELS, true);
				if(dc.getType() != DCItem.TYPE_SINGLE)
					contains = DataManager.alreadyContains(dc.getId(), DataManager.REFERENCE_DOWNLOADED_PACKAGES, true);
				// Copied to a final local so the listeners see the saved state at bind time.
				final int containment = contains;
				
				final ImageView im = (ImageView) v.findViewById(R.id.rowicon);
		        TextView tt = (TextView) v.findViewById(R.id.toptext);
		        final TextView bt = (TextView) v.findViewById(R.id.bottomtext);
		        
		        // Reset to the download icon on every bind, because a recycled row may still show
		        // the play icon set for an already saved item.
		        if (im != null)
		        	im.setImageResource(R.drawable.download);
		        
		        if (im != null)
		        {
		            im.setOnClickListener(new View.OnClickListener()
		            {
		                public void onClick(View v)
		                {
		                	//download
		                	if(CachedDataManager.DOWNLOAD_CREDITS <= 0)
		                	{
		                		downloadMsg.setIcon(R.drawable.download_locked);
		                		downloadMsg.setTitle("No Download Credits");
		                		downloadMsg.setMessage("Sorry, you currently do not have any Download Credits to download any items in the "
		                							 + "Download Center. You can get more by playing the Main Game or get unlimited Download Credits by upgrading to "
		                							 + "Finger Runner 2.");
		                		downloadMsg.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() 
		                    	{
		            				public void onClick(DialogInterface dialog, int which) 
		            				{
		            					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selrovia.fingerrunner2"));
		            					startActivity(marketIntent);
		            				}
		            			});
		                		downloadMsg.setNegativeButton("Cancel", null);
		                		
		                		downloadMsg.show();
		                	}
		                	else
		                	{
		                		//first check if this item has not already been downloaded
		                		if(justDownloaded.get(position) != 1 && containment == -1)
		                		{
		                			pendingId = dc.getId();
			                		// The id makes the "Yes" overwrite path replace the saved
			                		// entry; the append paths set it to -1 later.
			                		overwrite = dc.getId();
			                	
			                		//set up messages accouding to level type
			                		downloadMsg.setIcon(R.drawable.download);
			                		downloadMsg.setTitle("Download " + dc.getName());
			                		//Single
			                		if(dc.getType() == DCItem.TYPE_SINGLE)
			                			downloadMsg.setMessage("Single Level\n\n"
			                							 + "Designer: " + dc.getDesigner()
			                							 + "\nAdded: " + DCItem.dateToString(dc.getDate())
			                							 + "\n\nDownload Credits left: " + CachedDataManager.DOWNLOAD_CREDITS
			                							 + "\nAre you sure you would like to download this Level?");
			                		else if(dc.getType() == DCItem.TYPE_PACKAGE)
			                			downloadMsg.setMessage("Level Package\n\n"
			                							 + "Designer: " + dc.getDesigner()
			                							 + "\nAdded: " + DCItem.dateToString(dc.getDate())
			                							 + "\n\nDownload Credits left: " + CachedDataManager.DOWNLOAD_CREDITS
			                							 + "\nAre you sure you would like to download this Package?");
			                		downloadMsg.setNegativeButton("No", null);
			                		downloadMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
			                    	{
			            				public void onClick(DialogInterface dialog, int which) 
			            				{	
			            					// Nothing is fetched when the SD card cannot be
			            					// reached.
			            					if(!DataManager.SD_ACCESSIBLE)
			            					{
			            						DataManager.inaccessibleMsg.show();
			            					}
			            					else
			            					{
				            					//refresh
				            					DataManager.prepareArrays();
				            					
				            					//store privately view items to be manipulated
				            					tappedBottomText = bt;
				            					tappedIcon = im;
				            					justDownloadedPosition = position;
				            					// Views and position are kept so handler can update
				            					// this row after the thread finishes.
				            					cachedItems = DataManager.cloneArray(requestedItems); //before the download thread replaces the list
				            					
			            						//see if the item id was already saved, as a single or as a package
			                					if(DataManager.alreadyContains(pendingId, dc.getType() == DCItem.TYPE_SINGLE ? DataManager.REFERENCE_DOWNLOADED_LEVELS : DataManager.REFERENCE_DOWNLOADED_PACKAGES, true) != -1)
			                					{
			                						
			                						overwriteMsg.show();
			                					}
			                					else
			                					{
					            					//start download process
							        				overwrite = -1;
					            					mode = HANDLER_DOWNLOAD;
							        				
							        				retrieveData();
			                					}
			            					}
			            				}
			            			});
			                		
			                		//store item's id for later downloading
			                		downloadId = dc.getId();
			                		
			                		//show message
			                		downloadMsg.show();
		                		}
		                		else //user hit download a second time or trying to download an already saved level
		                		{
		                			launch(dc); //launch the level
		                		}
		                	}
		                }
		            });
		        }
		        
		        if(tt != null)
	    		{
		        	tt.setText(dc.getName());
		        	tt.setOnClickListener(new View.OnClickListener()
		        	{
		                public void onClick(View v)
		                {
		                	// Cloned before preview mode starts, because run replaces
		                	// requestedItems with the preview data.
		                	cachedItems = DataManager.cloneArray(requestedItems);
		                	downloadId = dc.getId();
	            			mode = HANDLER_PREVIEW;
	            			retrieveData();
		                }
		        	});
	    		}
		        
		        if(bt != null)
		        {
		        	if(containment == -1)
		        		bt.setText(dc.getDesigner() + ", " + DCItem.formatNumber(dc.getDownloads() + "") + " download(s)");
		        	else
		        	{
		        		bt.setText("Already downloaded");
		        		// A saved item shows the play icon; tapping it then goes through the
		        		// launch path.
		        		im.setImageResource(R.drawable.play);
		        	}
		        	
		        	bt.setOnClickListener(new View.OnClickListener()
		        	{
		                public void onClick(View v)
		                {
		                	// The shared details builder is refilled on each tap, so it always
		                	// shows the tapped item.
		                	dcItemInfoMsg.setTitle(dc.getName());
		                	dcItemInfoMsg.setMessage("Details\n\n"
		                						   + "Name: " + dc.getName()
		                						   + "\nDesigner: " + dc.getDesigner()
		                						   + "\nDescription: " + dc.getDescription()
		                						   + "\n" + dc.getLevelFields()
		                						   + "\n\nDownloads: " + DCItem.formatNumber(dc.getDownloads() + "")
		                						   + "\nAdded: " + DCItem.dateToString(dc.getDate()));
		                	dcItemInfoMsg.setNegativeButton("Report", new DialogInterface.OnClickListener() 
		                	{
		        				public void onClick(DialogInterface dialog, int which) 
		        				{
		        					// Presets the report subject with the item name before opening
		        					// the report form.
		        					ReportProblem.setPresetSubject("Report " + dc.getName());
		        					Intent launchIntent = new Intent(DownloadJustInTab.this, ReportProblem.class);
		        					startActivity(launchIntent);
		        				}
		        			});
		                	dcItemInfoMsg.show();
		                }
		        	});
		        }
		     }
			
			return v;
		}
	}
	
}
