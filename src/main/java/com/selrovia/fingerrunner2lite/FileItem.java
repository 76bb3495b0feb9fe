/*
 * Parses one text record of a file listing into a source string, a name and a package flag, and
 * stores a designer, an id and a selection flag given by the caller. The record must be at least
 * 12 characters long, because the constructor always reads its first 12 characters to choose
 * between the package format and the other format.
 */
package com.selrovia.fingerrunner2lite;

import java.util.ArrayList;

/*****************************************************************************
 * CLASS NAME: FileItem
 * 
 *****************************************************************************/

public class FileItem 
{
	//FIELDS
	private String source;
	private String designer;
	private boolean isPackage;
	private String name;
	private int id;
	private boolean selected;
	
	/*****************************************************************************
	 * CONSTRUCTOR - FileItem(String, String, int)
	 * 
	 *****************************************************************************/
	public FileItem(String text, String des, int id)
	{
		String tempS = "";
		// source becomes the text before the first '~', or the whole record when there is none;
		// for example, "abc~def" gives "abc".
		for(int i=0; i < text.length() && text.charAt(i) != '~'; i++) tempS += text.charAt(i);
		source = tempS;
		
		designer = des;
		
		this.id = id;
		
		// The check ignores case, so a lowercase prefix also marks a package; a record shorter
		// than 12 characters throws StringIndexOutOfBoundsException here.
		if(text.substring(0, 12).equalsIgnoreCase("PACKAGENAME`"))
		{
			isPackage = true;
			String tempName = "";
			// The name starts right after the 12-character prefix and stops at the next '`':
			// "PACKAGENAME`Pack1`x" gives "Pack1".
			for(int i=12; i < text.length() && text.charAt(i) != '`'; i++) tempName += text.charAt(i);
			name = tempName;
		}
		else
		{
			isPackage = false;
			String tempName = "";
			// For other records the first 8 characters are skipped, and the name runs to the next
			// '^' or to the end of the text.
			for(int i=8; i < text.length() && text.charAt(i) != '^'; i++) tempName += text.charAt(i);
			name = tempName;
		}
	}
	
	/*****************************************************************************
	 * Method: getSource()
	 * 
	 *****************************************************************************/
	public String getSource()
	{
		return source;
	}
	
	/*****************************************************************************
	 * Method: getDesigner()
	 * 
	 *****************************************************************************/
	public String getDesigner()
	{
		return designer;
	}
	
	/*****************************************************************************
	 * Method: isPackage()
	 * 
	 *****************************************************************************/
	public boolean isPackage()
	{
		return isPackage;
	}

	/*****************************************************************************
	 * Method: getName()
	 * 
	 *****************************************************************************/
	public String getName()
	{
		return name;
	}
	
	/*****************************************************************************
	 * Method: getId()
	 * 
	 *****************************************************************************/
	public int getId()
	{
		return id;
	}
	
	/*****************************************************************************
	 * Method: setSelected(boolean)
	 * 
	 *****************************************************************************/
	public void setSelected(boolean selection)
	{
		selected = selection;
	}
	
	/*****************************************************************************
	 * Method: getSelected()
	 * 
	 *****************************************************************************/
	public boolean getSelected()
	{
		return selected;
	}
	
	/*****************************************************************************
	 * Method: reverseArrayOrder(ArrayList<FileItem>)
	 * 
	 *****************************************************************************/
	public static ArrayList<FileItem> reverseArrayOrder(ArrayList<FileItem> input)
	{
		ArrayList<FileItem> reverse = new ArrayList<FileItem>();
		// Builds a new list holding the same FileItem objects in reverse order; the input is left
		// unchanged, and an empty input gives an empty result.
		for(int i=input.size()-1; i >= 0; i--) reverse.add(input.get(i));
		return reverse;
	}
}
