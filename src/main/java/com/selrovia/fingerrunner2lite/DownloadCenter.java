package com.selrovia.fingerrunner2lite;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DownloadCenter extends TabActivity {

	private AlertDialog.Builder serverMsg;
	
	public static final int REQUEST_INDEX_INDIVIDUALS = 1, REQUEST_INDEX_PACKAGES = 2, REQUEST_PREVIEW = 3, REQUEST_DOWNLOAD = 4;
	public static final String INDEX_REQUEST_URL = "http://server.lumengames.example/finger_runner_2/indexrequest.php", DATA_REQUEST_URL = "http://server.lumengames.example/finger_runner_2/datarequest.php";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//sets activity full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		TabHost tabHost = getTabHost();

		Upload.showCancel = false;
		Upload.presetItem = null;
		
		Drawable image = getResources().getDrawable(R.drawable.justin_small);
		//just in tab
		TabSpec tab1 = tabHost.newTabSpec("Just In");		
		tab1.setIndicator("Just In", image);
		Intent tab1Intent = new Intent(this, DownloadJustInTab.class);
		tab1.setContent(tab1Intent);
		
		image = getResources().getDrawable(R.drawable.singles);
		//singles tab
		TabSpec tab2 = tabHost.newTabSpec("Singles");
		tab2.setIndicator("Singles", image);
		Intent tab2Intent = new Intent(this, DownloadSinglesTab.class);
		tab2.setContent(tab2Intent);
		
		image = getResources().getDrawable(R.drawable.packages);
		//packages tab
		TabSpec tab3 = tabHost.newTabSpec("Packages");
		tab3.setIndicator("Packages", image);
		Intent tab3Intent = new Intent(this, DownloadPackagesTab.class);
		tab3.setContent(tab3Intent);
		
		image = getResources().getDrawable(R.drawable.upload_small);
		//upload tab
		TabSpec tab4 = tabHost.newTabSpec("Upload");
		tab4.setIndicator("Upload", image);
		Intent tab4Intent = new Intent(this, Upload.class);
		tab4.setContent(tab4Intent);
		
		//add all tabs
		tabHost.addTab(tab1);
		tabHost.addTab(tab2);
		tabHost.addTab(tab3);
		tabHost.addTab(tab4);
		
		//create an inaccessible msg for the sd card
		DataManager.inaccessibleMsg = new AlertDialog.Builder(this);
		DataManager.createInaccessibleMessage(this.getApplicationContext());
		DataManager.manualInaccessibleMessageText("The SD Card is inaccessible, you may experience problems downloading and/or viewing downloaded items.\n\nClick \"Retry\" to check the SD Card's accessiblity.");
		
		//display welcome msg unless the user chose not to see it again
		//Add msg to builder first
		serverMsg = new AlertDialog.Builder(this);
		serverMsg.setTitle("New Server & Database");
		serverMsg.setIcon(R.drawable.newserver);
		
		serverMsg.setMessage("Welcome to Lumen Games' Finger Runner 2 Download Center. This Download Center is currently connected to our newest servers at our headquarters. This means that the servers may be undergoing few maintenance checks and operations once in a while; if the servers are offline, please be patient and we advise you to try again after a while. Thank you and we hope you enjoy Finger Runner 2.");
		serverMsg.setPositiveButton("Don't Show Again", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//save data not to show this again
				CachedDataManager.SHOW_NEW_SERVER = CachedDataManager.FALSE;
				CachedDataManager.savePrivate(getApplicationContext());
			}
		});
		serverMsg.setNegativeButton("Close", null);
		
		CachedDataManager.readPrivate(this.getApplicationContext());
		if (CachedDataManager.SHOW_NEW_SERVER == CachedDataManager.TRUE) {
			serverMsg.show();
		}
		
		//Finally, make sure sd card is accessible
		if (!DataManager.SD_ACCESSIBLE) {
			DataManager.inaccessibleMsg.show();
		}
	}
	
	// connect to the server and return the first line of the result
	public static String getSQLData(int request, int id) {
		String result = "error";
		try {
			HttpResponse response = DownloadCenter.postData(request, id);
			InputStream is = response.getEntity().getContent(); // Get the contents of the response
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String firstLine = br.readLine();
			if (firstLine != null) {
				result = firstLine;
			} else {
				result = "error";
			}
		} catch (Exception e) {}
		return result;
	}
	
	public static HttpResponse postData(int request, int id) {
		// Create a new HttpClient and Post Header
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("");
		
		//set url to correct post target
		if (request == REQUEST_INDEX_INDIVIDUALS || request == REQUEST_INDEX_PACKAGES) {
			httppost = new HttpPost(INDEX_REQUEST_URL);
		} else if (request == REQUEST_PREVIEW || request == REQUEST_DOWNLOAD) {
			httppost = new HttpPost(DATA_REQUEST_URL);
		}
		
		HttpResponse response = null;
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			
			if (request == REQUEST_INDEX_INDIVIDUALS) { 	//singles request
				nameValuePairs.add(new BasicNameValuePair("package", "0"));
			} else if (request == REQUEST_INDEX_PACKAGES) { //packages request
				nameValuePairs.add(new BasicNameValuePair("package", "1"));
			} else if (request == REQUEST_PREVIEW) { 		//preview request
				nameValuePairs.add(new BasicNameValuePair("id", (id + "")));
				nameValuePairs.add(new BasicNameValuePair("download", "0"));
			} else if (request == REQUEST_DOWNLOAD) { 		//download request
				nameValuePairs.add(new BasicNameValuePair("id", (id + "")));
				nameValuePairs.add(new BasicNameValuePair("download", "1"));
			}
			
			// Execute HTTP Post Request
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpclient.execute(httppost);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return response;
	}
	

	//fetch an array of request data from the sql server
	public static ArrayList<DCItem> requestSQLData(int request, int id, int itemType) {
		//get requestd data
		String requestedData = DownloadCenter.getSQLData(request, id);
		//parse into arrays for each item
		ArrayList<DCItem> items = new ArrayList<DCItem>();
		ArrayList<String> seperatedItems = new ArrayList<String>();
		
		String temp = "";
		for (int i = 0; i < (requestedData.length()-4); i++) {
			if (requestedData.substring(i, i+5).equalsIgnoreCase("</br>")) {
				//end of item
				seperatedItems.add(temp);
				temp = "";
				i = i + 4;
			} else {
				temp = temp + requestedData.charAt(i);
			}
		}
		
		//parse each data into parts for a DCItem;
		for (int i = 0; i < seperatedItems.size(); i++) {
			String thisData = seperatedItems.get(i);
			
			//fields are separated by '`' in this order:
			//name, designer, id, description, date added, downloads, package flag, data
			
			//DCITEM attributes
			String itemName = "";
			String designer = "";
			String description = "";
			String dateAdded = "";
			int downloads = 0;
			int dbId = 0;
			String packageContent = "";
			int packageType = 0; //0 for regular file, otherwise package
			
			//parse data into variables for a DCItem
			ArrayList<Integer> delimiter = new ArrayList<Integer>();
			//find all delimiters
			for (int thisChar = 0; thisChar < thisData.length(); thisChar++) {
				if (thisData.charAt(thisChar) == '`') {
					delimiter.add(thisChar);
				}
			}
			//parse based on delimiter
			for (int thisDelimiterIndex = 0; thisDelimiterIndex < delimiter.size(); thisDelimiterIndex++) {
				switch (thisDelimiterIndex) {
				case 0:
					//this is name
					itemName = thisData.substring(0, delimiter.get(thisDelimiterIndex));
					break;
				case 1:
					//this is designer
					designer = thisData.substring(delimiter.get(thisDelimiterIndex-1)+1, delimiter.get(thisDelimiterIndex));
					break;
				case 2:
					//this is id
					dbId = Integer.parseInt(thisData.substring(delimiter.get(thisDelimiterIndex-1)+1, delimiter.get(thisDelimiterIndex)));
					break;
				case 3:
					//this is description
					description = thisData.substring(delimiter.get(thisDelimiterIndex-1)+1, delimiter.get(thisDelimiterIndex));
					break;
				case 4:
					//this is date added
					dateAdded = thisData.substring(delimiter.get(thisDelimiterIndex-1)+1, delimiter.get(thisDelimiterIndex));
					break;
				case 5:
					//this is number of downloads
					downloads = Integer.parseInt(thisData.substring(delimiter.get(thisDelimiterIndex-1)+1, delimiter.get(thisDelimiterIndex)));
					break;
				case 6:
					//this is package flag
					packageType = Integer.parseInt(thisData.substring(delimiter.get(thisDelimiterIndex-1)+1, delimiter.get(thisDelimiterIndex)));
					break;
				case 7:
					//this is package/script file content
					packageContent = thisData.substring(delimiter.get(thisDelimiterIndex-1)+1, thisData.length());
					break;
				}
			}
			
			//create the item according to parsing
			if (request == REQUEST_DOWNLOAD || request == REQUEST_PREVIEW) {
				//item request so add based on package type
				if (packageType == 0) {
					//regular download
					items.add(new DCItem(itemName, designer, description, dateAdded, downloads, dbId, packageContent, DCItem.TYPE_SINGLE));
				} else {
					//package
					items.add(new DCItem(itemName, designer, description, dateAdded, downloads, dbId, packageContent, DCItem.TYPE_PACKAGE));
				}
			} else {
				//index request for either just in, singles, packages, or package individuals
				items.add(new DCItem(itemName, designer, description, dateAdded, downloads, dbId, itemType));
			}
		}
		
		return items;
	}
	
	//compares a server date with the current date, returns true if the current date is later
	public static boolean expired (String date, String todayDate) {
		//date is mm/dd/yyyy format, index 0-10
		int month = Integer.parseInt(date.substring(0, 2));
		int year =  Integer.parseInt(date.substring(6, 10));
		int day = Integer.parseInt(date.substring(3, 5));
		
		//today's date
		int tMonth = Integer.parseInt(todayDate.substring(0, 2));
		int tYear =  Integer.parseInt(todayDate.substring(6, 10));
		int tDay = Integer.parseInt(todayDate.substring(3, 5));
		int expiryCount = 0;
		if (tYear > year) {
			expiryCount++;
		} else if (tYear == year && tMonth > month) {
			expiryCount++;
		} else if (tYear == year && tMonth == month && tDay > day) {
			expiryCount++;
		}
		
		if (expiryCount > 0) {
			return true;
		} else
			return false;
	}
}
