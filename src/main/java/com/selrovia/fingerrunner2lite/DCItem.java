/*
 * Holds one Download Center entry: its name, designer, date, download count, id, type and optional
 * data. The raw description string packs the level fields and the description text together.
 * Static helpers reorder lists of entries by downloads or by a "month.day.year" date string, add
 * thousands separators to numbers, and turn a date into a short readable form.
 */
package com.selrovia.fingerrunner2lite;

import java.util.ArrayList;

public class DCItem {
	private String name, designer, description, levelfields, date, data;
	private int downloads, id, type;
	public static final int TYPE_SINGLE=1, TYPE_PACKAGE=2;
	/**
	 * This constructor leaves data null, so getData() returns null for entries built with it.
	 */
	public DCItem(String n, String d, String des, String dat, int down, int i, int t){
		name = n;
		designer = d;
		description = extractDescription(des);
		levelfields = extractLevelFields(des); // loop through des until you hit '~'
		date = dat;
		downloads = down;
		id = i;
		type = t;
	}
	public DCItem(String n, String d, String des, String dat, int down, int i, String itemData, int t){
		name = n;
		designer = d;
		description = extractDescription(des);
		levelfields = extractLevelFields(des);
		data = itemData;
		date = dat;
		downloads = down;
		id = i;
		type = t;
	}
	public String getName ()			{ return name; }
	public String getData ()			{ return data; }
	public String getDesigner ()		{ return designer; }
	public String getDescription ()		{ return description; }
	public String getLevelFields ()		{ return levelfields; }
	public String getDate ()			{ return date; }
	public int getDownloads ()			{ return downloads; }
	public int getId ()					{ return id; }
	public int getType ()				{ return type; }
	/**
	 * Returns null, not the list, when there are fewer than two items. Otherwise it reorders the
	 * given list in place: item i is moved to index j whenever its count is greater than or equal
	 * to item j's, so ties move ahead.
	 */
	public static ArrayList<DCItem> sortByDownloads(ArrayList<DCItem> array){ // implementation of insertion sort
		if (array.size() < 2) { return null; }
		for (int i=1;i<array.size();i++){
			for (int j=0;j<i;j++){
				if (array.get(i).getDownloads()>=array.get(j).getDownloads()){
					array.add(j, array.remove(i));
				}
			}
		}
		return array;
	}
	/**
	 * Reorders the same way using isLater(); items of -1 returns the whole list, and any other
	 * value returns a new list of at most that many leading entries.
	 */
	public static ArrayList<DCItem> sortByDate(ArrayList<DCItem> array,int items){ // implementation of insertion sort
		if (array.size() < 2) { return null; }
		for (int i=1;i<array.size();i++){
			for (int j=0;j<i;j++){
				if (DCItem.isLater(array.get(i).getDate(),array.get(j).getDate())){
					array.add(j, array.remove(i));
				}
			}
		}
		if (items!=-1){
			ArrayList<DCItem> list = new ArrayList<DCItem>();
			for (int i=0; i<items && i<array.size(); i++){ list.add(array.get(i)); }
			return list;
		}
		return array;
	}
	public static String formatNumber(String str){
		// Recursively inserts a comma before each group of three digits from the right, e.g.
		// "1234567" becomes formatNumber("1234") + ",567", which is "1,234,567".
		if (str.length()>=4){ return formatNumber(str.substring(0,str.length()-3)) + "," + str.substring(str.length()-3,str.length()); }
		return str;
	}
	/**
	 * Skips the first character, the level fields and the '~' after them; e.g. "Xabc~Hello" gives
	 * lf "abc", and copying starts at index 5, giving "Hello".
	 */
	private String extractDescription(String s){
		String d = "";
		String lf = extractLevelFields(s);
		for (int i=lf.length()+2;i<s.length();i++){
			d += s.charAt(i);
		}
		return d;
	}
	/**
	 * Starts at index 1, so the first character is never included; with no '~' the result runs to
	 * the end of the string.
	 */
	private String extractLevelFields(String s){
		String lf = "";
		if (s.length() < 1) { return lf; }
		for (int i=1;i<s.length();i++){
			if (s.charAt(i) == '~'){ break; }
			lf += s.charAt(i);
		}
		return lf;
	}
	/**
	 * Each date must have exactly two '.' separators around whole numbers; otherwise parseInt or
	 * the two-slot delimiter array throws. It compares year, then month, then day, and equal dates
	 * return false.
	 */
	public static boolean isLater(String date1, String date2){
		int tempcounter=0;
		int[] delimiter = new int[2];
		for (int i=0;i<date1.length();i++){
			if (date1.charAt(i)=='.'){
				delimiter[tempcounter] = i;
				tempcounter++;
			}
		}
		int date1M = Integer.parseInt(date1.substring(0,delimiter[0]));
		int date1D = Integer.parseInt(date1.substring(delimiter[0]+1,delimiter[1]));
		int date1Y = Integer.parseInt(date1.substring(delimiter[1]+1,date1.length()));
		tempcounter = 0; // reset
		delimiter = new int[2];
		for (int i=0;i<date2.length();i++){
			if (date2.charAt(i)=='.'){
				delimiter[tempcounter] = i;
				tempcounter++;
			}
		}
		int date2M = Integer.parseInt(date2.substring(0,delimiter[0]));
		int date2D = Integer.parseInt(date2.substring(delimiter[0]+1,delimiter[1]));
		int date2Y = Integer.parseInt(date2.substring(delimiter[1]+1,date2.length()));
		boolean date1Later = (date1Y > date2Y);
		if (date1Y==date2Y & date1M>date2M) {date1Later = true;}
		if (date1Y==date2Y & date1M==date2M & date1D>date2D) {date1Later = true;}
		return date1Later;
	}
	public static String dateToString(String date){
		int tempcounter=0;
		int[] delimiter = new int[2];
		for (int i=0;i<date.length();i++){
			if (date.charAt(i)=='.'){
				delimiter[tempcounter] = i;
				tempcounter++;
			}
		}
		int month = Integer.parseInt(date.substring(0,delimiter[0]));
		int day = Integer.parseInt(date.substring(delimiter[0]+1,delimiter[1]));
		int year = Integer.parseInt(date.substring(delimiter[1]+1,date.length()));
		String build = "";
		// A month outside 1 to 12 leaves build empty, so only "day, year" is returned.
		switch (month){
			case 1:
				build = "Jan. ";
				break;
			case 2:
				build = "Feb. ";
				break;
			case 3:
				build = "Mar. ";
				break;
			case 4:
				build = "Apr. ";
				break;
			case 5:
				build = "May ";
				break;
			case 6:
				build = "Jun. ";
				break;
			case 7:
				build = "Jul. ";
				break;
			case 8:
				build = "Aug. ";
				break;
			case 9:
				build = "Sept. ";
				break;
			case 10:
				build = "Oct. ";
				break;
			case 11:
				build = "Nov. ";
				break;
			case 12:
				build = "Dec. ";
				break;
				
		}
		build += day + ", " + year;
		return build;
	}
	
}
