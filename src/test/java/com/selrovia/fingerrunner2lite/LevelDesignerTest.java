/*
 * Robolectric tests of the level designer opened from MainMenu: designing, play-testing, saving
 * and reopening projects, the time and field tools, and the checks on names and executable saves.
 * Helpers turn screen steps into calls. touch maps a field cell to pixels, drag and tap build
 * gestures from it, popup and choose pick rows in popups and list dialogs, and save and
 * openFromFolder drive the save dialog and the folder picker. After acting, each helper runs
 * pending main-looper work, and waitFor polls for results that arrive later.
 */
package com.selrovia.fingerrunner2lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LevelDesignerTest {
	@Before
	public void emptyDataFile() {
		new File(DataManager.DIRECTORY).mkdirs();
		// Deleting the data file and clearing savedProjects before ensureArraysAvailable gives
		// each test empty lists, so the saved counts and ids checked below start from zero.
		new File(DataManager.DIRECTORY, "fr2litedata.aero").delete();
		DataManager.savedProjects = null;
		DataManager.ensureArraysAvailable();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 250 times, 20 ms apart, running main-looper work between polls, then asserts the
	 * condition one last time.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 250 && !done.call(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.call());
	}

	/** MainMenu's Start, then its Level Designer button; closes the Limited Fields notice. */
	static LevelDesignerInterface openDesigner() throws Exception {
		CachedDataManager.EULA_STATUS = CachedDataManager.EULA_AGREED;
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		Button start = (Button) menu.findViewById(R.id.mainStart);
		// Start is not enabled right after setup, so the helper waits for it before tapping.
		waitFor(start::isEnabled);
		start.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.mainDesigner).performClick();
		LevelDesignerInterface designer = Robolectric.buildActivity(LevelDesignerInterface.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		// Closes the Limited Fields notice that the designer shows first.
		button(AlertDialog.BUTTON_POSITIVE);
		return designer;
	}

	static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/**
	 * Taps New on the designer's static start dialog, then names the project and confirms.
	 */
	static void newProject(String name) {
		LevelDesignerInterface.designerStartMsg.findViewById(R.id.designerNew).performClick();
		create(name);
	}

	static void create(String name) {
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.newProjectName)).setText(name);
		button(AlertDialog.BUTTON_POSITIVE);
	}

	static View fieldView(Activity activity) {
		// The content view's first child is a layout whose child 0 is the field and whose child 1
		// is the text that info reads.
		return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	static String info(Activity activity) {
		return ((TextView) ((ViewGroup) fieldView(activity).getParent()).getChildAt(1)).getText().toString();
	}

	/** Sends one touch at the centre of cell (r, c) of the field box. */
	static void touch(View field, int action, int r, int c) {
		// The field box is computed for the designer's screen size and split into 6 columns and 9
		// rows. For a 600 by 900 box, each cell is 100 by 100, so cell (2, 3) is touched at
		// offsetX + 350, offsetY + 250.
		GraphicsManager g = new GraphicsManager(LevelDesignerInterface.dm.widthPixels,
				LevelDesignerInterface.dm.heightPixels);
		int w = g.getFieldBoxWidth() / 6, h = g.getFieldBoxHeight() / 9;
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, LevelDesignerInterface.offsetX + w * c + w / 2,
				LevelDesignerInterface.offsetY + h * r + h / 2, 0);
		field.dispatchTouchEvent(e);
		// Events taken from obtain are recycled once they have been dispatched.
		e.recycle();
		idle();
	}

	/** Puts the finger down on the first row of column 0, slides down to the last and lifts. */
	static void drag(View field, int fromRow, int toRow) {
		touch(field, MotionEvent.ACTION_DOWN, fromRow, 0);
		// The finger moves one row at a time, so every cell between the two rows is visited.
		for (int r = fromRow + 1; r <= toRow; r++)
			touch(field, MotionEvent.ACTION_MOVE, r, 0);
		touch(field, MotionEvent.ACTION_UP, toRow, 0);
	}

	static void choose(String item) {
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Finds the item by its shown text, so callers name items rather than positions.
		shadowOf(list).clickOnItem(Arrays.asList(shadowOf(list).getItems()).indexOf(item));
		idle();
	}

	/** Taps the row with this title in the popup of the Tools (1) or Level (2) button. */
	static void popup(Activity designer, int button, String title) {
		designer.findViewById(button).performClick();
		// The popup's rows sit under tracks, and every row whose title matches is clicked.
		ViewGroup tracks = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getChildCount(); i++)
			if (((TextView) tracks.getChildAt(i).findViewById(R.id.title)).getText().equals(title))
				tracks.getChildAt(i).performClick();
		idle();
	}

	/**
	 * Down and up on the same cell of column 0, with no move in between.
	 */
	static void tap(View field, int r) {
		touch(field, MotionEvent.ACTION_DOWN, r, 0);
		touch(field, MotionEvent.ACTION_UP, r, 0);
	}

	/**
	 * Taps a cell, then picks the named item from the dialog the tap opens, as the Object Tool
	 * does.
	 */
	static void object(View field, int r, String item) {
		tap(field, r);
		choose(item);
	}

	static void menu(Activity activity, int item) {
		shadowOf(activity).clickMenuItem(item);
		idle();
	}

	/**
	 * The toast record is reset first, so an identical toast from an earlier save cannot end the
	 * wait. Menu item 2 opens the save dialog, and the button id chooses Modifiable or Executable.
	 */
	static void save(Activity designer, int button, String toast) throws Exception {
		ShadowToast.reset();
		menu(designer, 2);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps the newest project's Open icon in the folder the designer started for its result. */
	static void openFromFolder(LevelDesignerInterface designer) throws Exception {
		// Builds ModifiableLevelsTab from the request the designer started and taps row 0's Open
		// icon. Robolectric does not deliver the tab's result, so the helper hands its result code
		// and intent back to the designer.
		IntentForResult open = shadowOf(designer).getNextStartedActivityForResult();
		ModifiableLevelsTab tab = Robolectric.buildActivity(ModifiableLevelsTab.class, open.intent).setup().get();
		waitFor(() -> tab.getListAdapter() != null && !ModifiableLevelsTab.gathering.isShowing());
		tab.getListAdapter().getView(0, null, tab.getListView()).findViewById(R.id.rowicon).performClick();
		assertTrue(tab.isFinishing());
		shadowOf(designer).receiveResult(open.intent, shadowOf(tab).getResultCode(), shadowOf(tab).getResultIntent());
		idle();
	}

	@Test
	public void designsPlaysSavesAndReopensLevel() throws Exception {
		LevelDesignerInterface designer = openDesigner();
		newProject("Maze");
		View field = fieldView(designer);
		// Lays a path on rows 0 to 4 of column 0 in Field 1.
		drag(field, 0, 4);
		popup(designer, 1, "Object Tool");
		object(field, 0, "Start Location");
		object(field, 1, "Key Object");
		// Confirms the dialog the Key Object placement opens, before row 3 is tapped.
		button(AlertDialog.BUTTON_POSITIVE);
		tap(field, 3);
		object(field, 2, "Time Extension Object");
		// timeAdd raises the extension once before OK; the demo later reports an extension of 2
		// seconds.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.timeAdd).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		// A second field is added, and Field 1 is selected again so the teleport on row 4 can
		// point to Field 2.
		popup(designer, 2, "New Field");
		popup(designer, 2, "Go to Field...");
		choose("Field 1");
		object(field, 4, "Teleport Object");
		choose("Field 2");
		// In Field 2 the path continues from row 4 to row 6, and the Finish goes on row 6.
		popup(designer, 2, "Go to Field...");
		choose("Field 2");
		popup(designer, 1, "Design Tool");
		drag(field, 4, 6);
		popup(designer, 1, "Object Tool");
		object(field, 6, "Finish Location");
		// Menu item 6 checks the project for errors; menu item 5 below starts a play-test.
		menu(designer, 6);
		assertEquals("No errors were found in this project.", ShadowToast.getTextOfLatestToast());

		menu(designer, 5);
		LevelInterface play = Robolectric.buildActivity(LevelInterface.class,
				shadowOf(designer).getNextStartedActivity()).setup().get();
		assertEquals(LevelInterface.MODE_LEVEL_DESIGNER_DEMO, LevelInterface.mode);
		button(AlertDialog.BUTTON_POSITIVE);
		// A single drag down column 0 from row 0 to row 6 passes the key, the time extension and
		// the teleport, and completes the level.
		drag(fieldView(play), 0, 6);
		assertEquals("Time extended by 2 seconds.", ShadowToast.getTextOfLatestToast());
		assertEquals("Level Completed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Saved once as Modifiable and once as Executable; reloading the file finds one of each.
		save(designer, R.id.saveProject, "Modifiable Level successfully saved as Maze.");
		save(designer, R.id.saveLevel, "Executable Level successfully saved as Maze.");
		DataManager.savedProjects = null;
		assertTrue(DataManager.loadData());
		assertEquals(1, DataManager.savedProjects.size());
		assertEquals(1, DataManager.savedLevels.size());

		// Menu item 1 starts a new project, Blank. Menu item 3 then reopens Maze from the folder
		// on Field 1 of 2, and it still checks clean.
		menu(designer, 1);
		create("Blank");
		menu(designer, 3);
		openFromFolder(designer);
		assertEquals("Maze - Field 1/2", info(designer));
		menu(designer, 6);
		assertEquals("No errors were found in this project.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savesReplaceOnlyTheProjectsOwnEntries() throws Exception {
		LevelDesignerInterface designer = openDesigner();
		newProject("Crossing");
		startAndFinish(designer);
		// Cancel on the save dialog that Back's Save Changes opened keeps the next save in place.
		designer.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		button(AlertDialog.BUTTON_POSITIVE);
		ShadowDialog.getLatestDialog().findViewById(R.id.saveCancel).performClick();
		save(designer, R.id.saveProject, "Modifiable Level successfully saved as Crossing.");
		assertFalse(designer.isFinishing());
		// Saved once, the project is the saved one: no Duplicate Name Warning, no second entry.
		save(designer, R.id.saveProject, "Modifiable Level successfully saved as Crossing.");
		// A second project, Spiral Trail, is saved only as an Executable and takes executable id
		// 0.
		menu(designer, 1);
		create("Spiral Trail");
		startAndFinish(designer);
		save(designer, R.id.saveLevel, "Executable Level successfully saved as Spiral Trail.");

		// The Modifiable Crossing and the Executable Spiral Trail share id 0, but no Executable
		// level is named Crossing, so nothing is to be overwritten.
		menu(designer, 3);
		openFromFolder(designer);
		// The reopened Crossing saves as an Executable without a prompt and takes id 1. Saving it
		// again finds the Executable named Crossing and asks to overwrite it.
		save(designer, R.id.saveLevel, "Executable Level successfully saved as Crossing.");
		menu(designer, 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.saveLevel).performClick();
		assertEquals("Overwrite Project", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowToast.reset();
		button(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "Executable Level successfully saved as Crossing.".equals(ShadowToast.getTextOfLatestToast()));

		DataManager.savedProjects = null;
		assertTrue(DataManager.loadData());
		assertEquals(1, DataManager.savedProjects.size());
		// One Modifiable and two Executables, in save order with their ids, show the overwrite
		// replaced Crossing~1. No third entry was added and Spiral Trail is untouched.
		assertEquals("[Spiral Trail~0, Crossing~1]", DataManager.savedLevels.stream()
				.map(s -> DataManager.extractFileItem(s).getName() + "~" + DataManager.findIdFromString(s))
				.collect(Collectors.toList()).toString());
	}

	@Test
	public void timeBoxAndFieldDeletionLeaveAWorkingProject() throws Exception {
		LevelDesignerInterface designer = openDesigner();
		newProject("Dial");
		// A cleared time box is refused by -, + and OK alike.
		popup(designer, 2, "Set Time Limit");
		AlertDialog setTime = ShadowAlertDialog.getLatestAlertDialog();
		EditText time = (EditText) setTime.findViewById(R.id.time);
		// The box is cleared before the minus press and again before OK, so each of them sees it
		// empty.
		time.setText("");
		setTime.findViewById(R.id.timeMinus).performClick();
		time.setText("");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Invalid time limit, must be 1-999 seconds, please try again.", ShadowToast.getTextOfLatestToast());
		popup(designer, 2, "Set Time Limit");
		// The EditText from the first opening is reused, which works only because Set Time Limit
		// shows the same dialog again, as the check of 20 below confirms.
		time.setText("20");
		button(AlertDialog.BUTTON_POSITIVE);
		// Cancelling a Time Extension leaves the level's time limit as it was.
		View field = fieldView(designer);
		drag(field, 0, 2);
		popup(designer, 1, "Object Tool");
		object(field, 1, "Time Extension Object");
		button(AlertDialog.BUTTON_NEGATIVE);
		popup(designer, 2, "Set Time Limit");
		assertEquals("20", time.getText().toString());
		button(AlertDialog.BUTTON_NEGATIVE);
		// Deleting Field 1 of two leaves the other one in focus.
		popup(designer, 2, "New Field");
		popup(designer, 2, "Go to Field...");
		choose("Field 1");
		popup(designer, 2, "Delete This Field");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Dial - Field 1/1", info(designer));
	}

	/** Draws a three-cell path in column 0 with a Start at its top and a Finish at its bottom. */
	static void startAndFinish(Activity designer) {
		View field = fieldView(designer);
		drag(field, 0, 2);
		popup(designer, 1, "Object Tool");
		object(field, 0, "Start Location");
		object(field, 2, "Finish Location");
	}

	@Test
	public void refusesLongNameAndExecutableSaveWithoutStartOrFinish() throws Exception {
		LevelDesignerInterface designer = openDesigner();
		// 21 letters are refused and 20 accepted, so 20 is the longest name allowed.
		newProject("abcdefghijklmnopqrstu");
		assertEquals("Invalid project name, please try again.", ShadowToast.getTextOfLatestToast());
		assertTrue(LevelDesignerInterface.designerStartMsg.isShowing());
		newProject("abcdefghijklmnopqrst");
		assertFalse(LevelDesignerInterface.designerStartMsg.isShowing());
		View field = fieldView(designer);
		drag(field, 0, 2);
		// The error check lists both missing locations. The save dialog then disables Executable
		// and says why, while Modifiable still saves.
		menu(designer, 6);
		String errors = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(errors, errors.contains("1) No Start Location was found on this level\n"
				+ "2) No Finish Location was found on this level\n"));
		menu(designer, 2);
		Dialog save = ShadowDialog.getLatestDialog();
		assertFalse(save.findViewById(R.id.saveLevel).isEnabled());
		assertTrue(((TextView) save.findViewById(R.id.saveMsg)).getText().toString()
				.contains("cannot be saved as Executable"));
		save.findViewById(R.id.saveProject).performClick();
		waitFor(() -> "Modifiable Level successfully saved as abcdefghijklmnopqrst.".equals(ShadowToast.getTextOfLatestToast()));
		// Opened over a project with a Start, the saved one still offers its missing Start.
		popup(designer, 1, "Object Tool");
		object(field, 0, "Start Location");
		// Menu item 3 first shows a dialog, whose neutral button leads on to the folder.
		menu(designer, 3);
		button(AlertDialog.BUTTON_NEUTRAL);
		openFromFolder(designer);
		// Tapping a path cell of the reopened project still offers Start Location, because the
		// saved copy has no Start even though the project on screen had one.
		tap(field, 1);
		assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("Start Location"));
	}
}
