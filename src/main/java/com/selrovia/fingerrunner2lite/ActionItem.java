package com.selrovia.fingerrunner2lite;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One row of a QuickAction popup: its icon, its title and what a tap on it runs.
 */
public class ActionItem {

	private String title;
	private Drawable icon;
	private View.OnClickListener listener;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public View.OnClickListener getListener() {
		return listener;
	}
}
