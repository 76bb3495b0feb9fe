package com.selrovia.fingerrunner2lite;

import java.util.ArrayList;

/**
 * Object container for level data: name, designer, time limit and fields.
 */
public class LevelDataPackage implements Cloneable {

	private String levelName;
	private int time;	
	private ArrayList<Field> fields;
	private String designer;
	
	/**
	 * Class constructor
	 * @param name - the levelname
	 * @param t - the level time limit
	 * @param f - the arraylist of fields
	 */
	public LevelDataPackage(String name, int t, ArrayList<Field> f){
		levelName = name;
		// Keeps the given list itself, so later changes to it show through here.
		fields = f;
		time = t;
		// Designer defaults to an empty string when none is given.
		designer = "";
	}

	public LevelDataPackage(String name, String d, int t, ArrayList<Field> f){
		levelName = name;
		fields = f;
		time = t;
		designer = d;
	}

	/**
	 * @return the level's name
	 */
	public String getLevelName(){return levelName;}

	/**
	 * @return the level designer's name
	 */
	public String getDesigner(){return designer;}
	
	/**
	 * @return the level's time limit
	 */
	public int getLevelTime(){return time;}
	
	/**
	 * Retrieves a field designated by the index value
	 * @param index - the index of the desired field
	 * @return the desired field
	 */
	public Field getField(int index){
		return fields.get(index);
	}
	
	/**
	 * Retrieves the length of fields present in this level data package.
	 * @return the total number of fields in this level data package.
	 */
	public int getFieldSize(){
		return fields.size();
	}
		
}
