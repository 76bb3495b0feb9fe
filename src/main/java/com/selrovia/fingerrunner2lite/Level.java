package com.selrovia.fingerrunner2lite;

import java.util.ArrayList;

/**
 * This class is responsible for containing the basic level components: level name,
 * fields, time and checkpoints.
 */
public class Level {
	/**
	 * These counts fix the cell size in GraphicsManager and the r,c loops in assignCheckpoints.
	 */
	public final static int GRID_ROWS = 9; 	
	public final static int GRID_COLUMNS = 6;
	public final static int CHECKPOINT_INTERVALS = 3;
	
	private String levelName;
	private int focusedField;
	private ArrayList<Field> fields;
	private int time;
	
	/**
	 * Constructor. Initialize class variables.
	 * @param name - the level name
	 * @param t - the level time limit
	 */
	public Level(String name, int t){
		levelName = name;
		fields = new ArrayList<Field>();
		time = t;
		// Index 0 is set even for an empty level; focusedField() then throws until a field is
		// added.
		focusedField = 0;
	}
	
	/**
	 * Appends a field to the end of the list 
	 * @param f - the new field
	 */
	public void addField(Field f){
		fields.add(f);
	}
	
	/**
	 * Returns the field indicated by the input parameter
	 * @param f - the index of the desired field
	 * @return - the field indicated
	 */
	public Field getField(int f){
		return fields.get(f);
	}
	
	/**
	 * Removes the field located at the given index
	 * @param f - the index of the field to be removed
	 * @return - the field removed
	 */
	public Field removeField(int f){
		return fields.remove(f);
	}
	
	/**
	 * @return - the currently focused field
	 */
	public Field focusedField(){
		return fields.get(focusedField);
	}
	
	/**
	 * @return - the total number of fields currently present in this level object
	 */
	public int getFieldSize(){
		return fields.size();
	}
	
	/**
	 * @return - the index of the currently focused field
	 */
	public int getFocusedField(){
		return focusedField;
	}
	
	/**
	 * Sets the current field's focus
	 * @param i - the index indicating the field to be focused
	 */
	public void setFocusedField(int i){
		// No range check is done here; a bad index shows up only when focusedField() is called.
		focusedField = i;
	}
	
	/**
	 * Sets the level's time value
	 * @param t - integer of the new level time value
	 */
	public void setTime(int t){
		time = t;
	}
	
	/**
	 * Returns the field where the starting position is located
	 * @return - index of the start position
	 */
	public int getStartingField(){
		// Returns the first field, in list order, holding a Start object, or -1 if
		// there is none.
		for(int i = 0; i < fields.size(); i++){
			Field thisField = fields.get(i);
			for(int f = 0; f < thisField.size(); f++)
				if(thisField.getLocation(f).getActionObject() != null 
						&& thisField.getLocation(f).getActionObject().getAction() == ActionObject.ACTION_START)
					return i;
		}
		return -1;
		
	}

	/**
	 * @return - the level's time value
	 */
	public int getTime(){
		return time;
	}
	
	/**
	 * @return -  the level name
	 */
	public String getLevelName(){
		return levelName;
	}
	
	/**
	 * Set the level name
	 * @param levelName - the string of the new level name
	 */
	public void setLevelName(String levelName){
		this.levelName = levelName;
	}

	/**
	 * Returns the number of checkpoints left unchecked.
	 * @return - integer count of left unchecked checkpoints.
	 */
	public int getCheckpointCount(){
		// Only checkpoints not yet checked are counted.
		int cpc = 0;
		
		for(int i = 0; i < fields.size(); i++){
			Field thisField = fields.get(i);
			for(int f = 0; f < thisField.size(); f++)
				if(thisField.getLocation(f).isCheckpoint() && !thisField.getLocation(f).isChecked())
					cpc++;
		}
		
		return cpc;
	}
	
	/**
	 * Uniformly assigns checkpoints to all the active locations of the level. Number
	 * of checkpoints assigned is determined by Level's check interval
	 */
	public void assignCheckpoints(){
		
		// Active locations are gathered field by field, then row-major within each field. This
		// order decides which ones become checkpoints.
		ArrayList<Location> activeLocations = new ArrayList<Location>();
		
		for(int i = 0; i < fields.size(); i++)
			for(int r = 0; r < GRID_ROWS; r++)
				for(int c = 0; c < GRID_COLUMNS; c++){
					Location temp = fields.get(i).getLocation(r,c);
					if(temp.isActiveLocation())
						activeLocations.add(temp);
				}
					
		for(int j = 0; j < activeLocations.size(); j++){
			// Indices 0, 3, 6, … become checkpoints unless they hold an action object. Skipped
			// ones are not replaced, so 7 active locations yield at most 3. Re-running resets
			// isChecked on those chosen.
			if((j % CHECKPOINT_INTERVALS) == 0 && activeLocations.get(j).getActionObject() == null)
				activeLocations.get(j).setAsCheckpoint();
		}
							
	}
	
	/**
	 * Checks all the checkpoints
	 * @return - boolean indicating if all the checkpoints has been 
	 * 			 cleared.
	 */
	public boolean checkAllCheckpoints(){
		// An empty level counts as all checked.
		for(int i = 0; i < fields.size(); i++){
			if(!fields.get(i).allCheckpointsChecked()){
				return false;
			}
		}
		return true;
		
	}
	
	/**
	 * When a field gets removed, all the teleportation link references
	 * require an update. This method updates all remaining teleportation
	 * links and removes those pointing to the removed field.
	 * @param removedItem - the index of the removed field
	 */
	public void fixTeleportationLinks(int removedItem){
		// Call this after the field has been removed from the list. For example, if index 2 was
		// removed, links to 3 become 2, links to 2 lose their action object, and links to 0 or 1
		// stay as they are.
		for(int i = 0; i < fields.size(); i++){
			Field thisField = fields.get(i);
			for(int f = 0; f < thisField.size(); f++){
				Location thisLocation = thisField.getLocation(f);
				if(thisLocation.getActionObject() != null && thisLocation.getActionObject().getAction() == ActionObject.ACTION_TELEPORT){
					if(thisLocation.getActionObject().getActionParameter1() > removedItem)
						thisLocation.getActionObject().setActionParameter1(thisLocation.getActionObject().getActionParameter1() - 1);
					else if(thisLocation.getActionObject().getActionParameter1() == removedItem)
						thisLocation.setActionObject(null);
				}
			}
		}	
	}

}
