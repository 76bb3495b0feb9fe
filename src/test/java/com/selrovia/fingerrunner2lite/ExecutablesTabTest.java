/*
 * Robolectric tests of the list of saved executable levels and packages: showing and playing them,
 * picking one for Upload, deleting and renaming. The setup writes one level and one package to the
 * data file. Each test opens the tab through open, which waits until the list adapter exists and
 * the static gathering dialog has closed, because the list is ready only some time after setup.
 * Edits are checked after DataManager.loadData rereads the saved file.
 */
package com.selrovia.fingerrunner2lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExecutablesTabTest {
	/**
	 * A one-field level named Maze with a 45 second limit. Tests match it both by name and by this
	 * exact source string.
	 */
	static final String LEVEL = "LVLNAME^Maze^TIME^45^FIELD^LOCBUILD*0.0,0.1,*AOBUILD*S0.0,F0.1,*LOCKEDLOCS**^";

	@Before
	public void saveOneLevelAndOnePackage() {
		// Levels and packages number their ids separately, so both get id 0.
		DataManager.savedProjects = new ArrayList<String>();
		DataManager.savedLevels = new ArrayList<String>();
		DataManager.savedPackages = new ArrayList<String>();
		DataManager.downloadedLevels = new ArrayList<String>();
		DataManager.downloadedPackages = new ArrayList<String>();
		// The suffix ~0 is the id. The package below embeds the same source followed by a bar, and
		// carries its own ~0.
		DataManager.savedLevels.add(LEVEL + "~0");
		DataManager.savedPackages.add("PACKAGENAME`Pack`PACKAGE`" + LEVEL + "|`~0");
		// Setup fails at once if the file could not be written, rather than later through a
		// confusing list.
		assertTrue(DataManager.executeSave());
		ExecutablesTab.setIntention(1);
	}

	/**
	 * Polls done up to 250 times, 20 ms apart (about five seconds). Between polls it runs pending
	 * main-looper work, so results posted back to the main thread are delivered. The final assert
	 * fails the test if the condition never became true.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 250 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	static ExecutablesTab open(Intent intent) throws Exception {
		final ExecutablesTab tab = Robolectric.buildActivity(ExecutablesTab.class, intent).setup().get();
		// The tab counts as ready only once an adapter is set and the gathering dialog is no
		// longer showing.
		waitFor(() -> tab.getListAdapter() != null && !ExecutablesTab.gathering.isShowing());
		return tab;
	}

	static View row(ExecutablesTab tab, int position) {
		// Builds a fresh row view from the adapter instead of reading the list's children, so no
		// layout pass is needed.
		return tab.getListAdapter().getView(position, null, tab.getListView());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Taps the row's title to open its name menu, picks the item at that position, and runs the
	 * main-looper work the pick queues.
	 */
	static void chooseFromNameMenu(ExecutablesTab tab, int position, int item) {
		row(tab, position).findViewById(R.id.toptext).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsPackageAndLevelNewestFirstAndPlaysLevel() throws Exception {
		ExecutablesTab tab = open(null);
		// Two rows, the package first and the level second, although both were saved with id 0.
		assertEquals(2, tab.getListAdapter().getCount());
		assertEquals("Pack", text(row(tab, 0), R.id.toptext));
		assertEquals("Level Package", text(row(tab, 0), R.id.bottomtext));
		View level = row(tab, 1);
		assertEquals("Maze", text(level, R.id.toptext));
		// The expected time passes 45 s to formatTime as 45000 ms, so the expected text follows
		// whatever format that method produces.
		assertEquals("1 field(s), " + LevelInterface.formatTime(45000) + " sec.", text(level, R.id.bottomtext));

		level.findViewById(R.id.rowicon).performClick();
		// Tapping the play icon only records an intent. Building LevelInterface from that intent
		// shows the level's start dialog, titled Maze.
		Intent play = shadowOf(tab).getNextStartedActivity();
		assertEquals(LevelInterface.class.getName(), play.getComponent().getClassName());
		Robolectric.buildActivity(LevelInterface.class, play).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Maze", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void uploadChooseFileTakesTappedRow() throws Exception {
		// With presetItem cleared, Upload starts with no file chosen, so Choose File must ask the
		// tab.
		Upload.presetItem = null;
		Upload upload = Robolectric.buildActivity(Upload.class).setup().get();
		Button chooseFile = (Button) upload.findViewById(R.id.uploadChooseFile);
		chooseFile.performClick();
		// Upload's own request intent opens the tab, so the tab returns a result instead of
		// playing the level.
		Intent request = shadowOf(upload).getNextStartedActivityForResult().intent;
		ExecutablesTab tab = open(request);
		ListView list = tab.getListView();
		// Clicking row 1, Maze, finishes the tab with RESULT_OK. Robolectric does not deliver that
		// result, so the test hands it to Upload itself.
		list.performItemClick(row(tab, 1), 1, 1);
		assertTrue(tab.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tab).getResultCode());
		shadowOf(upload).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("Maze.level", chooseFile.getText().toString());
		// Upload receives the level source without the ~0 id suffix stored in the list.
		assertEquals(LEVEL, Upload.preparedSource);
	}

	@Test
	public void deletingPackageKeepsLevelWithSameId() throws Exception {
		ExecutablesTab tab = open(null);
		// Item 0 of the package row's name menu asks to delete the package; the positive button
		// then carries out the deletion.
		chooseFromNameMenu(tab, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The list must shrink to one row and settle before the file is reread.
		waitFor(() -> tab.getListAdapter().getCount() == 1 && !ExecutablesTab.gathering.isShowing());
		DataManager.loadData();
		// Both items had id 0, so these counts show the deletion matched only within the package
		// list.
		assertEquals(0, DataManager.savedPackages.size());
		assertEquals(1, DataManager.savedLevels.size());
	}

	@Test
	public void renameRejectsLongNameThenSavesNewName() throws Exception {
		ExecutablesTab tab = open(null);
		// The 21-letter name is refused with a toast and Maze stays. The second pass renames the
		// level to Cave.
		for (String name : new String[] { "ABCDEFGHIJKLMNOPQRSTU", "Cave" }) {
			chooseFromNameMenu(tab, 1, 1);
			AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) rename.findViewById(R.id.renameProjectName)).setText(name);
			rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Invalid name, please try again.", ShadowToast.getTextOfLatestToast());
		waitFor(() -> "Cave".equals(text(row(tab, 1), R.id.toptext)) && !ExecutablesTab.gathering.isShowing());
		DataManager.loadData();
		// The rename rewrites the name inside the stored source and keeps the id. The package
		// holds its own copy of the source and is still named Pack.
		assertEquals(LEVEL.replace("Maze", "Cave") + "~0", DataManager.savedLevels.get(0));
		assertEquals("Pack", DataManager.extractFileItem(DataManager.savedPackages.get(0)).getName());
	}
}
