/*
 * Models one grid cell at a fixed row and column. It stores four side flags, an optional action
 * object, active and locked flags, and checkpoint state. GraphicsManager draws the enabled sides
 * of an unlocked cell and the disabled sides of a locked cell. Level gathers checkpoint state
 * across its fields.
 */
package com.selrovia.fingerrunner2lite;

public class Location {
	private int row;
	private int column;
	private boolean topEnabled;
	private boolean rightEnabled;
	private boolean bottomEnabled;
	private boolean leftEnabled;
	private ActionObject actionObject;
	private boolean activeLocation;
	private boolean locked;
	private boolean isCP;
	private boolean isChecked;
	
	/**
	 * All four sides start disabled, and the cell starts as neither a checkpoint nor checked. A
	 * null ao marks a cell with no object, which callers test for before use.
	 */
	public Location(int r, int c, ActionObject ao, boolean l, boolean active){
		row = r;
		column = c;
		topEnabled = false;
		rightEnabled = false;
		bottomEnabled = false;
		leftEnabled = false;
		actionObject = ao;
		activeLocation = active;
		locked = l;
		isCP = false; //default value for checkpoints
		isChecked = false; //default value for checkpoints
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean l){
		locked = l;
	}
	
	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public boolean isTopEnabled() {
		return topEnabled;
	}

	public void setTopEnabled(boolean topEnabled) {
		this.topEnabled = topEnabled;
	}

	public boolean isRightEnabled() {
		return rightEnabled;
	}

	public void setRightEnabled(boolean rightEnabled) {
		this.rightEnabled = rightEnabled;
	}

	public boolean isBottomEnabled() {
		return bottomEnabled;
	}

	public void setBottomEnabled(boolean bottomEnabled) {
		this.bottomEnabled = bottomEnabled;
	}

	public boolean isLeftEnabled() {
		return leftEnabled;
	}

	public void setLeftEnabled(boolean leftEnabled) {
		this.leftEnabled = leftEnabled;
	}
	
	public ActionObject getActionObject(){
		return actionObject;
	}

	public void setActionObject(ActionObject actionObject) {
		this.actionObject = actionObject;
	}

	public void setActiveLocation(boolean active){
		activeLocation = active;
	}	
	
	public boolean isActiveLocation(){
		return activeLocation;
	}
	
	public boolean isCheckpoint(){
		return isCP;
	}

	/**
	 * Also clears isChecked, so marking a cell again restarts its checkpoint as unchecked.
	 */
	public void setAsCheckpoint(){
		isCP = true;
		isChecked = false;
	}
	
	/**
	 * Does not require isCP. Level.getCheckpointCount only counts cells that are checkpoints and
	 * not checked, so checking any other cell leaves that count unchanged.
	 */
	public void check(){
		isChecked = true;
	}

	public void uncheck(){
		isChecked = false;
	}
	
	public boolean isChecked(){
		return isChecked;
	}
	
}
