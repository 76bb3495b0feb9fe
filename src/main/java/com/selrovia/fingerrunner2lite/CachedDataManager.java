/*
 * Keeps settings and progress in public static fields and persists them to one private app file as
 * a single record with backtick-terminated values. savePrivate writes the sixteen fields in a
 * fixed order, and readPrivate assigns them back by position, so both methods must list the fields
 * in the same order. Until readPrivate succeeds, fields hold their initializer defaults.
 * decrementDownloadCredits changes one field and then saves the whole record.
 */
package com.selrovia.fingerrunner2lite;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CachedDataManager {

	public static final int TRUE = 1;
	public static final int FALSE = 2;

	public static final String privateFileName = "fr2litecache.aero";

	public static final int EULA_AGREED = 1;
	public static final int EULA_DISAGREED = 2;
	public static int EULA_STATUS = EULA_DISAGREED;

	public static String CACHED_DESIGNER_NAME = "";
	public static String CACHED_EMAIL = "";

	public static int PREF_DONT_SHOW_PACK_CREATOR = FALSE;
	public static int PREF_INGAME_CROSSHAIR = FALSE;
	public static int PREF_INGAME_VIBRATION = TRUE;
	public static int PREF_INGAME_SHOW_TIPS = TRUE;
	public static int PREF_INGAME_AUTO_SAVE = TRUE;
	public static int PREF_LEVELDESIGNER_CROSSHAIR = TRUE;

	public static int SAVED_LEVEL = 0;
	public static int SAVED_SCORE = 0;
	public static int SAVED_ATTEMPTS = 1;

	public static int SHOW_DOWNLOADS_TAB_TIP = TRUE;

	public static int DOWNLOAD_CREDITS = 5;

	public static int HIGH_SCORE = 0;
	
	public static int SHOW_NEW_SERVER = TRUE;
	
	public static boolean savePrivate(Context appContext) {
		boolean result = false;

		String saveData = "";

		// Each value is followed by a backtick. A backtick inside the designer name or email adds
		// a delimiter, which shifts where readPrivate splits every later field.
		saveData += EULA_STATUS + "`";
		saveData += CACHED_DESIGNER_NAME + "`";
		saveData += CACHED_EMAIL + "`";
		saveData += PREF_DONT_SHOW_PACK_CREATOR + "`";
		saveData += PREF_INGAME_CROSSHAIR + "`";
		saveData += PREF_INGAME_VIBRATION + "`";
		saveData += PREF_INGAME_SHOW_TIPS + "`";
		saveData += PREF_INGAME_AUTO_SAVE + "`";
		saveData += PREF_LEVELDESIGNER_CROSSHAIR + "`";
		saveData += SAVED_LEVEL + "`";
		saveData += SAVED_SCORE + "`";
		saveData += SAVED_ATTEMPTS + "`";
		saveData += SHOW_DOWNLOADS_TAB_TIP + "`";
		saveData += DOWNLOAD_CREDITS + "`";
		saveData += HIGH_SCORE + "`";
		saveData += SHOW_NEW_SERVER + "`";

		FileOutputStream fos = null;

		try {
			// MODE_PRIVATE replaces any earlier contents, so each save writes the complete record.
			fos = appContext.openFileOutput(privateFileName,
					Context.MODE_PRIVATE);
			fos.write(saveData.getBytes());
			fos.close();
			result = true;
		} catch (IOException e) {
			result = false;
		}

		return result;
	}

	public static boolean readPrivate(Context appContext) {
		boolean result = false;

		try {
			// A single read fills at most 1000 bytes. Unread bytes stay zero and become NUL
			// characters, which hold no backtick and so add no fields.
			byte[] inputBuffer = new byte[1000];
			FileInputStream fis = appContext.openFileInput(privateFileName);
			fis.read(inputBuffer);
			fis.close();

			String inputString = new String(inputBuffer);
			ArrayList<Integer> delimiter = new ArrayList<Integer>();

			for (int i = 0; i < inputString.length(); i++) {
				if (inputString.charAt(i) == '`')
					delimiter.add(i);
			}

			// Field i is the text between delimiter i-1 and delimiter i. A record with fewer
			// delimiters updates only the leading fields and leaves the rest unchanged, and
			// delimiters past the sixteenth are ignored.
			for (int i = 0; i < delimiter.size(); i++) {
				switch (i) {
				case 0:
					// Non-numeric text makes parseInt throw NumberFormatException, which is not
					// caught here, so earlier fields stay updated when it propagates.
					EULA_STATUS = Integer.parseInt(inputString.substring(0,
							delimiter.get(0)));
					break;
				case 1:
					CACHED_DESIGNER_NAME = inputString.substring(
							delimiter.get(0) + 1, delimiter.get(1));
					break;
				case 2:
					CACHED_EMAIL = inputString.substring(delimiter.get(1) + 1,
							delimiter.get(2));
					break;
				case 3:
					PREF_DONT_SHOW_PACK_CREATOR = Integer.parseInt(inputString
							.substring(delimiter.get(2) + 1, delimiter.get(3)));
					break;
				case 4:
					PREF_INGAME_CROSSHAIR = Integer
							.parseInt(inputString.substring(
									delimiter.get(3) + 1, delimiter.get(4)));
					break;
				case 5:
					PREF_INGAME_VIBRATION = Integer
							.parseInt(inputString.substring(
									delimiter.get(4) + 1, delimiter.get(5)));
					break;
				case 6:
					PREF_INGAME_SHOW_TIPS = Integer
							.parseInt(inputString.substring(
									delimiter.get(5) + 1, delimiter.get(6)));
					break;
				case 7:
					PREF_INGAME_AUTO_SAVE = Integer
							.parseInt(inputString.substring(
									delimiter.get(6) + 1, delimiter.get(7)));
					break;
				case 8:
					PREF_LEVELDESIGNER_CROSSHAIR = Integer
							.parseInt(inputString.substring(
									delimiter.get(7) + 1, delimiter.get(8)));
					break;
				case 9:
					SAVED_LEVEL = Integer.parseInt(inputString.substring(
							delimiter.get(8) + 1, delimiter.get(9)));
					break;
				case 10:
					SAVED_SCORE = Integer.parseInt(inputString.substring(
							delimiter.get(9) + 1, delimiter.get(10)));
					break;
				case 11:
					SAVED_ATTEMPTS = Integer.parseInt(inputString.substring(
							delimiter.get(10) + 1, delimiter.get(11)));
					break;
				case 12:
					SHOW_DOWNLOADS_TAB_TIP = Integer.parseInt(inputString
							.substring(delimiter.get(11) + 1, delimiter.get(12)));
					break;
				case 13:
					DOWNLOAD_CREDITS = Integer.parseInt(inputString.substring(
							delimiter.get(12) + 1, delimiter.get(13)));
					break;
				case 14:
					HIGH_SCORE = Integer.parseInt(inputString.substring(
							delimiter.get(13) + 1, delimiter.get(14)));
					break;
				case 15:
					SHOW_NEW_SERVER = Integer.parseInt(inputString.substring(
							delimiter.get(14) + 1, delimiter.get(15)));
					break;
				}
			}

			result = true;
		} catch (IOException e) {
			result = false;
		}

		return result;
	}
	
	public static void decrementDownloadCredits(Context app) {
		CachedDataManager.DOWNLOAD_CREDITS--;
		// Saves every field's current value along with the new count; the save's return value is
		// not checked.
		CachedDataManager.savePrivate(app);
	}

}
