/*
 * Shows a full-screen tab host with three tabs, each running its own activity, and opens on the
 * tab named by the static intention. Callers set intention through setIntention before starting
 * this activity. Nothing here resets it, so the value carries over to later launches.
 */
package com.selrovia.fingerrunner2lite;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TabHost;

/*****************************************************************************
 * CLASS NAME: FileManagementCenter
 * 
 *****************************************************************************/

public class FileManagementCenter extends TabActivity {
	
	//CONSTANTS	
	public static final int INTENT_OPEN_DOWNLOADS = 1;
	public static final int INTENT_OPEN_EXECUTABLES = 2;
	public static final int INTENT_OPEN_MODIFIABLES = 3;
	public static final int INTENT_OPEN_DOWNLOADS_ONLY = 4; 
	public static final int INTENT_OPEN_EXECUTABLES_ONLY = 5;
	public static final int INTENT_OPEN_MODIFIABLES_ONLY = 6;
	
	
	//FIELDS
	public static int intention = INTENT_OPEN_DOWNLOADS;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        TabHost tabHost = getTabHost();
        
        //Downloads Tab
        tabHost.addTab(tabHost.newTabSpec("Downloads")
        		.setIndicator("Downloads", getResources().getDrawable(R.drawable.download_small))
        		.setContent(new Intent(this, DownloadsTab.class)));
        
        //Executables Tab
        tabHost.addTab(tabHost.newTabSpec("Executables")
        		.setIndicator("Executables", getResources().getDrawable(R.drawable.executablelevel_small))
        		.setContent(new Intent(this, ExecutablesTab.class)));
        
        //Modifiables Tab
        tabHost.addTab(tabHost.newTabSpec("Modifiables")
        		.setIndicator("Modifiables", getResources().getDrawable(R.drawable.modifiablelevel_small))
        		.setContent(new Intent(this, ModifiableLevelsTab.class)));
        
        // Tab indexes follow the order in which the tabs were added above; any other intention
        // value, including the three _ONLY constants, leaves the tab host's own default selection.
        if(FileManagementCenter.intention == FileManagementCenter.INTENT_OPEN_DOWNLOADS) tabHost.setCurrentTab(0);
        else if(FileManagementCenter.intention == FileManagementCenter.INTENT_OPEN_EXECUTABLES) tabHost.setCurrentTab(1);
        else if(FileManagementCenter.intention == FileManagementCenter.INTENT_OPEN_MODIFIABLES) tabHost.setCurrentTab(2);
    }
    
    /**
     * Static so it can be called before this activity exists; onCreate reads the value when the
     * activity starts.
     */
    public static void setIntention(int i)
    {
    	intention = i;
    }
}
