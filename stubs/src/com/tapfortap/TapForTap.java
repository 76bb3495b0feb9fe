/*
 * Stand-in for the TapForTap ad SDK, which no package registry serves. It keeps only what the game
 * calls: the app id and the check-in at start. It serves no ads and talks to no network.
 */
package com.tapfortap;

import android.content.Context;

public class TapForTap {
	private static String defaultAppId;

	public static void setDefaultAppId(String appId) {
		defaultAppId = appId;
	}

	/** The stand-in has no ad server to check in with. */
	public static void checkIn(Context context) {
	}
}
