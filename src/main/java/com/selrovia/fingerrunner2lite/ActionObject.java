/*
 * Pairs a fixed action code with two editable integer parameters. The constructor derives a
 * display color from the code once, and toString builds a short label from the code and
 * parameters.
 */
package com.selrovia.fingerrunner2lite;

import android.graphics.Color;

public class ActionObject {

	public static final int ACTION_START = 1;
	public static final int ACTION_FINISH = 2;
	public static final int ACTION_KEY = 3;
	public static final int ACTION_TELEPORT = 4;
	public static final int ACTION_TIME_EXTENDER = 5;
	
	/**
	 * Set only by the constructor, so the color chosen there always matches it; the setters change
	 * only the parameters.
	 */
	private int action;
	private int actionParameter1;
	private int actionParameter2;
	private int objectColor=0;
	
	public ActionObject (int act, int actParam1, int actParam2) {
		action = act;
		actionParameter1 = actParam1;
		actionParameter2 = actParam2;
		
		// Any other action code gets white here and "Unknown Obj." from toString.
		switch (action) {
		case ACTION_START:
			objectColor = Color.BLUE;
			break;
		case ACTION_FINISH:
			objectColor = Color.GREEN;
			break;
		case ACTION_KEY:
			objectColor = Color.YELLOW;
			break;
		case ACTION_TELEPORT:
			objectColor = Color.rgb(255, 0, 255);
			break;
		case ACTION_TIME_EXTENDER:
			objectColor = Color.RED;
			break;
		default:
			objectColor = Color.WHITE;
			break;
		}
	}

	public int getAction() {
		return action;
	}
	
	public int getActionParameter1() {
		return actionParameter1;
	}

	public int getActionParameter2() {
		return actionParameter2;
	}
	
	public void setActionParameter1(int param1) {
		this.actionParameter1 = param1;
	}
	
	public void setActionParameter2(int param2) {
		this.actionParameter2 = param2;
	}

	public int getObjectColor() {
		return objectColor;
	}
	
	@Override
	public String toString () {
		String desc = "";
		
		switch (action) {
		case ACTION_START:
			desc = "Start";
			break;
		case ACTION_FINISH:
			desc = "Finish";
			break;
		case ACTION_KEY:
			// Both parameters are shown as a pair, e.g. 3 and 5 give "Key for (3,5)".
			desc = "Key for ("+actionParameter1+","+actionParameter2+")";
			break;
		case ACTION_TELEPORT:
			// The parameter is shown one higher than stored, so a value of 0 reads "Teleport to
			// Field 1".
			desc = "Teleport to Field "+(actionParameter1+1);
			break;
		case ACTION_TIME_EXTENDER:
			// e.g. a first parameter of 30 gives "Time Ext. for 30 sec."; the second parameter is
			// not shown.
			desc = "Time Ext. for "+actionParameter1+" sec.";
			break;
		default:
			desc = "Unknown Obj.";
			break;	
		}
		
		return desc; 
	}
}
