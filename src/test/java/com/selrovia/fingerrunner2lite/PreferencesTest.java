/*
 * Tests the Preferences activity. Each checkbox is stored, read back through
 * CachedDataManager.readPrivate, and changes what the game and designer do. Invalid designer names
 * and email addresses are refused, restoring defaults clears them, and each erase entry empties
 * its lists in the data file. The preference statics use 1 for checked and 2 for unchecked, as the
 * assertions show, and are set before the activity is built. Rows are found by title, so a title
 * shared by two rows, such as Display Crosshair, is clicked in both.
 */
package com.selrovia.fingerrunner2lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics make view drawing write real pixels, which crosshairAt reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private Preferences prefs;

	@Before
	public void openDefaults() {
		// The in-game crosshair starts unchecked and every other box starts checked.
		CachedDataManager.PREF_INGAME_CROSSHAIR = 2;
		CachedDataManager.PREF_INGAME_VIBRATION = CachedDataManager.PREF_INGAME_SHOW_TIPS = 1;
		CachedDataManager.PREF_INGAME_AUTO_SAVE = CachedDataManager.PREF_LEVELDESIGNER_CROSSHAIR = 1;
		CachedDataManager.CACHED_DESIGNER_NAME = CachedDataManager.CACHED_EMAIL = "";
		CachedDataManager.SAVED_LEVEL = 0;
		prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		idle();
	}

	@Test
	public void eachCheckboxPersistsAndTheGameFollowsIt() {
		// Both "Display Crosshair" boxes are clicked: the in-game one turns on, the designer one off.
		for (String title : new String[] { "Display Crosshair", "Vibration", "Show Tips", "Automatic Saving" })
			click(title);
		// Zeroing the statics before readPrivate proves the values below come from storage, not
		// memory.
		CachedDataManager.PREF_INGAME_CROSSHAIR = CachedDataManager.PREF_INGAME_VIBRATION = CachedDataManager.PREF_INGAME_SHOW_TIPS = 0;
		CachedDataManager.PREF_INGAME_AUTO_SAVE = CachedDataManager.PREF_LEVELDESIGNER_CROSSHAIR = 0;
		CachedDataManager.readPrivate(app);
		// The order is in-game crosshair, vibration, tips, auto save, designer crosshair; only the
		// in-game crosshair ends checked.
		assertEquals(Arrays.asList(1, 2, 2, 2, 2), Arrays.asList(CachedDataManager.PREF_INGAME_CROSSHAIR,
				CachedDataManager.PREF_INGAME_VIBRATION, CachedDataManager.PREF_INGAME_SHOW_TIPS,
				CachedDataManager.PREF_INGAME_AUTO_SAVE, CachedDataManager.PREF_LEVELDESIGNER_CROSSHAIR));

		LevelInterface.setMode(LevelInterface.MODE_GAME);
		LevelInterface game = Robolectric.buildActivity(LevelInterface.class).setup().get();
		// Level 1 starts at row 8, column 2; two lifted fingers earn a tip on the next Start.
		GraphicsManager g = new GraphicsManager(LevelInterface.dm.widthPixels, LevelInterface.dm.heightPixels);
		int w = g.getFieldBoxWidth() / Level.GRID_COLUMNS, h = g.getFieldBoxHeight() / Level.GRID_ROWS;
		// Pixel centre of that cell, with the cell size taken as the field box divided by the
		// grid.
		int x = LevelInterface.offsetX + w * 2 + w / 2, y = LevelInterface.offsetY + h * 8 + h / 2;
		// Each pass presses the dialog's positive button and puts a finger on the Start; the third
		// finger stays down.
		for (int i = 0; i < 3; i++) {
			clickButton(DialogInterface.BUTTON_POSITIVE);
			touch(game.field, MotionEvent.ACTION_DOWN, x, y);
			if (i < 2)
				touch(game.field, MotionEvent.ACTION_UP, x, y);
		}
		// With tips, auto save and vibration off, no toast shows, no progress is saved and the
		// vibrator never runs.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(0, CachedDataManager.SAVED_LEVEL);
		assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// The in-game crosshair is drawn through the finger's height.
		assertTrue(crosshairAt(game.field, y));

		LevelDesignerInterface.intention = LevelDesignerInterface.INTENT_DESIGN;
		Activity designer = Robolectric.buildActivity(LevelDesignerInterface.class).setup().get();
		clickButton(DialogInterface.BUTTON_POSITIVE); // OK on the 3-field limit notice
		LevelDesignerInterface.designerStartMsg.findViewById(R.id.designerNew).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.newProjectName)).setText("Crosshair");
		clickButton(DialogInterface.BUTTON_POSITIVE);
		// The designer's field is the first child of the layout's root view.
		View designerField = ((ViewGroup) ((ViewGroup) designer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		touch(designerField, MotionEvent.ACTION_DOWN, 10, 10);
		// The designer crosshair is off, so nothing is drawn in the margin at the touched height.
		assertFalse(crosshairAt(designerField, 10));
	}

	@Test
	public void longDesignerNameAndInvalidEmailAreRefusedAndRestoreClearsAll() {
		// Valid entries show no toast, so both calls return empty strings.
		assertEquals("", edit("Designer Name", "Ann") + edit("Email Address", "ann@example.org"));
		// A 21-character name is refused.
		assertEquals("The designer name you entered is too long, please try again.", edit("Designer Name", "abcdefghijklmnopqrstu"));
		// An address whose domain has no dot is refused.
		assertEquals("The Email address you entered is not valid, please try again.", edit("Email Address", "ann@example"));
		click("Vibration");
		CachedDataManager.CACHED_DESIGNER_NAME = CachedDataManager.CACHED_EMAIL = null;
		CachedDataManager.readPrivate(app);
		// Only the accepted values were stored, the refused ones left them unchanged, and
		// Vibration was unchecked to 2.
		assertEquals("Ann ann@example.org 2", CachedDataManager.CACHED_DESIGNER_NAME + " "
				+ CachedDataManager.CACHED_EMAIL + " " + CachedDataManager.PREF_INGAME_VIBRATION);

		click("Restore Default Preferences");
		clickButton(DialogInterface.BUTTON_POSITIVE);
		CachedDataManager.PREF_INGAME_VIBRATION = 0;
		CachedDataManager.readPrivate(app);
		// Defaults leave name and email empty and Vibration checked.
		assertEquals(" 1", CachedDataManager.CACHED_DESIGNER_NAME + CachedDataManager.CACHED_EMAIL + " "
				+ CachedDataManager.PREF_INGAME_VIBRATION);
		assertTrue(((CheckBoxPreference) find("Vibration")).isChecked());
		assertEquals("Current designer name:\n(None)", find("Designer Name").getSummary());
	}

	@Test
	public void eachEraseEmptiesItsListsInTheDataFile() {
		fill();
		erase("Erase All Downloads");
		// Lists print as projects, levels, packages, downloaded levels, downloaded packages;
		// Downloads empties the last two.
		assertEquals("[m] [l] [p] [] []", lists());
		erase("Erase All Executables");
		// Executables empties the saved levels and packages.
		assertEquals("[m] [] [] [] []", lists());
		erase("Erase All Modifiables");
		// Modifiables empties the saved projects.
		assertEquals("[] [] [] [] []", lists());
		fill();
		erase("Erase Everything");
		assertEquals("[] [] [] [] []", lists());
	}

	private static void fill() {
		// Puts one entry in each of the five lists and writes them to the data file.
		DataManager.savedProjects = new ArrayList<String>(Arrays.asList("m"));
		DataManager.savedLevels = new ArrayList<String>(Arrays.asList("l"));
		DataManager.savedPackages = new ArrayList<String>(Arrays.asList("p"));
		DataManager.downloadedLevels = new ArrayList<String>(Arrays.asList("dl"));
		DataManager.downloadedPackages = new ArrayList<String>(Arrays.asList("dp"));
		assertTrue(DataManager.executeSave());
	}

	private void erase(String title) {
		click(title);
		clickButton(DialogInterface.BUTTON_POSITIVE);
	}

	private static String lists() {
		// Clearing savedProjects first means the lists printed are the ones loaded from the file.
		DataManager.savedProjects = null;
		assertTrue(DataManager.loadData());
		return DataManager.savedProjects + " " + DataManager.savedLevels + " " + DataManager.savedPackages + " "
				+ DataManager.downloadedLevels + " " + DataManager.downloadedPackages;
	}

	/** Types into the preference's dialog, presses OK, and returns the toast shown (or ""). */
	private String edit(String title, String text) {
		// Resets so the count below reflects only this edit's toast.
		ShadowToast.reset();
		click(title);
		((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText(text);
		clickButton(DialogInterface.BUTTON_POSITIVE);
		return ShadowToast.shownToastCount() == 0 ? "" : ShadowToast.getTextOfLatestToast();
	}

	/** Taps every row of the preference list with this title. */
	private void click(String title) {
		for (int row : rows(title))
			prefs.getListView().performItemClick(null, row, row);
		idle();
	}

	private Preference find(String title) {
		return (Preference) prefs.getListView().getAdapter().getItem(rows(title).get(0));
	}

	private ArrayList<Integer> rows(String title) {
		ArrayList<Integer> rows = new ArrayList<Integer>();
		for (int i = 0; i < prefs.getListView().getAdapter().getCount(); i++)
			if (title.equals(((Preference) prefs.getListView().getAdapter().getItem(i)).getTitle()))
				rows.add(i);
		return rows;
	}

	private static void clickButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	private static void touch(View view, int action, int x, int y) {
		// Event time and down time are 0, and no meta state is set.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle();
	}

	/** Whether a crosshair line crosses the left margin, outside the field box, at height y. */
	private static boolean crosshairAt(View view, int y) {
		Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// An untouched transparent pixel reads 0, so any drawing there gives a non-zero value.
		return bitmap.getPixel(2, y) != 0;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
