/*
 * Tests the browse view of saved projects in ModifiableLevelsTab: opening a project in the
 * designer, the field limit, rename, delete, delete all and a failed save. Setup writes a data
 * file with projects A and B and opens the tab in browse mode. Every change to the folder installs
 * a new list adapter, so tests keep the old adapter and wait until it is replaced and the
 * gathering dialog has closed. assertFolder then checks both the list on screen and the data file
 * read back from disk.
 */
package com.selrovia.fingerrunner2lite;

import static com.selrovia.fingerrunner2lite.LevelDesignerTest.button;
import static com.selrovia.fingerrunner2lite.LevelDesignerTest.idle;
import static com.selrovia.fingerrunner2lite.LevelDesignerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModifiableLevelsTabTest {
	private ModifiableLevelsTab tab;

	/** Saves projects A (id 0) and B (id 1) and opens the folder as its File Management tab does. */
	@Before
	public void openFolderWithTwoProjects() throws Exception {
		// Drops any list left by an earlier test; ensureArraysAvailable must then leave
		// savedProjects non-null for the add calls below.
		DataManager.savedProjects = null;
		DataManager.ensureArraysAvailable();
		// Each project has a time of 5, one field holding a Start and a Finish, and ~ followed by
		// the next free id, 0 for A and 1 for B.
		for (String name : new String[] { "A", "B" })
			DataManager.savedProjects.add("LVLNAME^" + name + "^TIME^5^FIELD^LOCBUILD*0.0,0.1,*AOBUILD*S0.0,F0.1,"
					+ "*LOCKEDLOCS**^~" + DataManager.getNextAvailableId(DataManager.REFERENCE_SAVED_PROJECTS));
		new File(DataManager.DIRECTORY).mkdirs();
		new File(DataManager.DIRECTORY, "fr2litedata.aero").delete();
		assertTrue(DataManager.executeSave());
		// The intention is static and must be set before the tab is built.
		ModifiableLevelsTab.setIntention(ModifiableLevelsTab.INTENT_BROWSE);
		tab = Robolectric.buildActivity(ModifiableLevelsTab.class).setup().get();
		reloaded(null);
	}

	private void reloaded(ListAdapter old) throws Exception {
		// A reload replaces the adapter, so a different adapter plus a closed gathering dialog
		// marks the reload as finished; old is null on the first load.
		waitFor(() -> tab.getListAdapter() != old && !ModifiableLevelsTab.gathering.isShowing());
	}

	private View row(String name) {
		// Inflates each row afresh and matches its top text, returning null when no row has that
		// name.
		for (int i = 0; i < tab.getListAdapter().getCount(); i++) {
			View row = tab.getListAdapter().getView(i, null, tab.getListView());
			if (((TextView) row.findViewById(R.id.toptext)).getText().toString().equals(name))
				return row;
		}
		return null;
	}

	/** The names shown, newest first, and the names in the data file, oldest first. */
	private void assertFolder(String... names) {
		List<String> shown = new ArrayList<String>(), stored = new ArrayList<String>();
		for (int i = 0; i < tab.getListAdapter().getCount(); i++)
			shown.add(0, ((TextView) tab.getListAdapter().getView(i, null, tab.getListView())
					.findViewById(R.id.toptext)).getText().toString());
		// Clearing savedProjects first means the names below come from the file just read.
		DataManager.savedProjects = null;
		assertTrue(DataManager.loadData());
		for (String project : DataManager.savedProjects)
			stored.add(DataManager.findName(project));
		assertEquals(Arrays.asList(names), shown);
		assertEquals(Arrays.asList(names), stored);
	}

	private void nameMenu(String name, int item) {
		// Tapping a name opens its item menu; in these tests item 0 deletes and item 1 renames.
		row(name).findViewById(R.id.toptext).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void openStartsDesignerWithProjectAndLeavesNextDesignerStartAlone() throws Exception {
		row("A").findViewById(R.id.rowicon).performClick();
		assertEquals("Modify A", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(tab.isFinishing());
		LevelDesignerInterface designer = Robolectric.buildActivity(LevelDesignerInterface.class,
				shadowOf(tab).getNextStartedActivity()).setup().get();
		assertEquals("A - Field 1/1", LevelDesignerTest.info(designer));
		assertEquals(0, LevelDesignerInterface.overwriteId);
		// A designer opened afterward on its own still shows the start message, so the tab's
		// choice does not carry over.
		LevelDesignerTest.openDesigner();
		assertTrue(LevelDesignerInterface.designerStartMsg.isShowing());
	}

	@Test
	public void aProjectOfMoreThanThreeFieldsOpensToTheLimitNotice() throws Exception {
		String field = "FIELD^LOCBUILD*0.0,0.1,*AOBUILD**LOCKEDLOCS**^";
		// Four objectless fields, one more than the three-field limit, with id 2.
		DataManager.savedProjects.add("LVLNAME^Big^TIME^5^" + field + field + field + field + "~2");
		assertTrue(DataManager.executeSave());
		tab = Robolectric.buildActivity(ModifiableLevelsTab.class).setup().get();
		reloaded(null);
		row("Big").findViewById(R.id.rowicon).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		LevelDesignerInterface designer = Robolectric.buildActivity(LevelDesignerInterface.class,
				shadowOf(tab).getNextStartedActivity()).setup().get();
		assertEquals("Limited Fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(designer.isFinishing());
	}

	@Test
	public void renameChangesListAndDataFile() throws Exception {
		nameMenu("A", 1);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.renameProjectName)).setText("Renamed");
		ListAdapter old = tab.getListAdapter();
		button(AlertDialog.BUTTON_POSITIVE);
		reloaded(old);
		assertFolder("Renamed", "B");
	}

	@Test
	public void deleteRemovesItem() throws Exception {
		nameMenu("A", 0);
		ListAdapter old = tab.getListAdapter();
		button(AlertDialog.BUTTON_POSITIVE);
		reloaded(old);
		assertFolder("B");
	}

	@Test
	public void deleteAllEmptiesFolder() throws Exception {
		// Options menu item 2 is Delete All.
		shadowOf(tab).clickMenuItem(2);
		ListAdapter old = tab.getListAdapter();
		button(AlertDialog.BUTTON_POSITIVE);
		reloaded(old);
		assertFolder();
	}

	@Test
	public void deleteAllThatCannotBeSavedSaysSo() throws Exception {
		File data = new File(DataManager.DIRECTORY, "fr2litedata.aero");
		// A directory in place of the data file makes saving fail; both calls must succeed for the
		// setup to hold.
		assertTrue(data.delete() && data.mkdir());
		shadowOf(tab).clickMenuItem(2);
		ListAdapter old = tab.getListAdapter();
		button(AlertDialog.BUTTON_POSITIVE);
		reloaded(old);
		assertEquals("Operation cancelled, your changes may not have been properly saved.",
				ShadowToast.getTextOfLatestToast());
	}
}
