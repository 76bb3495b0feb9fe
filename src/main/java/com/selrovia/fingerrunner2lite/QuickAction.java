package com.selrovia.fingerrunner2lite;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup window that drops down from a button, holding one row per added ActionItem. A tap on a
 * row runs that item's listener; the listener dismisses the popup itself.
 */
public class QuickAction {

	private View anchor;
	private PopupWindow window;
	private LayoutInflater inflater;
	private ViewGroup tracks;

	/**
	 * kind picks the popup's layout: 1 the designer's Tools popup, 2 its Level popup.
	 */
	public QuickAction(View anchor, int kind) {
		this.anchor = anchor;
		inflater = LayoutInflater.from(anchor.getContext());
		View root = inflater.inflate(kind == 1 ? R.layout.popup_tools
				: R.layout.popup_level, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup, or Back, dismiss it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	/**
	 * 1 grows from the left, 2 from the right, 3 from the center, 4 pumps in from the anchor.
	 */
	public void setAnimStyle(int style) {
		switch (style) {
		case 1:
			window.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
			break;
		case 2:
			window.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
			break;
		case 3:
			window.setAnimationStyle(R.style.Animations_PopDownMenu_Center);
			break;
		case 4:
			window.setAnimationStyle(R.style.Animations_PopDownMenu_Reflect);
			break;
		}
	}

	public void addActionItem(ActionItem item) {
		View row = inflater.inflate(R.layout.action_item, tracks, false);
		((ImageView) row.findViewById(R.id.icon)).setImageDrawable(item
				.getIcon());
		((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
		row.setOnClickListener(item.getListener());
		tracks.addView(row);
	}

	public void show() {
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
