/*
 * Stand-in for the TapForTap ad SDK's banner view, which no package registry serves. It is an empty
 * view that layouts can inflate; loadAds() loads nothing, so the banner takes no room.
 */
package com.tapfortap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAds() {
		setVisibility(GONE);
	}
}
