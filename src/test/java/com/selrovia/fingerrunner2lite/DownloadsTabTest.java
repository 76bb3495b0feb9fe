/*
 * Robolectric tests of the downloads list. The seed method saves two downloaded levels and one
 * downloaded package. Each test then reaches the list through MainMenu or builds DownloadsTab
 * directly. It reads and taps rows through helpers shared from CreatePackagesTest, and checks
 * deletions both on screen and in DataManager's static lists. DataManager and CachedDataManager
 * hold their state in static fields, so seed resets them before every test and nothing carries
 * over from an earlier one.
 */
package com.selrovia.fingerrunner2lite;

import static com.selrovia.fingerrunner2lite.CreatePackagesTest.listed;
import static com.selrovia.fingerrunner2lite.CreatePackagesTest.next;
import static com.selrovia.fingerrunner2lite.CreatePackagesTest.press;
import static com.selrovia.fingerrunner2lite.CreatePackagesTest.row;
import static com.selrovia.fingerrunner2lite.CreatePackagesTest.source;
import static com.selrovia.fingerrunner2lite.CreatePackagesTest.startMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTabTest {
	@Before
	public void seed() {
		// The data directory must exist before executeSave writes to it; mkdirs simply returns
		// false when it is already there.
		new File(DataManager.DIRECTORY).mkdirs();
		// The static project list is cleared before ensureArraysAvailable runs, so no list from an
		// earlier test is reused.
		DataManager.savedProjects = null;
		DataManager.ensureArraysAvailable();
		// As the Download Center stores them: "source~id~designer". Level and package ids are
		// counted apart, so Gamma and Pack may both be 7.
		DataManager.downloadedLevels = new ArrayList<String>(Arrays.asList(
				source("Gamma") + "~7~bob", source("Delta") + "~8~bob"));
		// One package named Pack holding Alpha and Beta, each level source ended by a bar. With
		// the two levels this gives the three rows the tests expect.
		DataManager.downloadedPackages = new ArrayList<String>(Arrays.asList(
				"PACKAGENAME`Pack`PACKAGE`" + source("Alpha") + "|" + source("Beta") + "|`~7~ann"));
		// The seeded lists are written to the data file, so the tab finds the same items whether
		// it reads the statics or the file.
		DataManager.executeSave();
		// Storage is marked available and the Downloads tab tip is switched off, so no tip stands
		// in for the dialogs the tests read as the latest.
		DataManager.SD_ACCESSIBLE = true;
		CachedDataManager.SHOW_DOWNLOADS_TAB_TIP = CachedDataManager.FALSE;
	}

	/**
	 * Reads a row's label by id; the cast fails if the id names a view that is not a TextView.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void playsDownloadedPackageAndLevelFromMainMenu() throws Exception {
		MainMenu menu = startMenu();
		press(R.id.mainPlay);
		press(R.id.mainplayDownload);
		// Three rows are expected: Pack, then the levels Delta and Gamma.
		DownloadsTab tab = listed(next(menu, DownloadsTab.class), 3);
		// Packages come first, then the levels, newest first.
		assertEquals("Pack", text(row(tab, 0), R.id.toptext));
		assertEquals("Package by ann", text(row(tab, 0), R.id.bottomtext));
		assertEquals("Level by bob", text(row(tab, 2), R.id.bottomtext));
		// The package's play icon opens LevelInterface in package mode, and its first dialog is
		// titled with the package's first level, Alpha.
		row(tab, 0).findViewById(R.id.rowicon).performClick();
		next(tab, LevelInterface.class);
		assertEquals(LevelInterface.MODE_LOAD_PACKAGE_SOURCE, LevelInterface.mode);
		assertEquals("Alpha", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Row 2 is Gamma: levels are listed newest first, and Delta was added after Gamma.
		row(tab, 2).findViewById(R.id.rowicon).performClick();
		next(tab, LevelInterface.class);
		assertEquals(LevelInterface.MODE_LOAD_SINGLE_SOURCE, LevelInterface.mode);
		assertEquals("Gamma", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void deletesTheTappedItem() throws Exception {
		DownloadsTab tab = listed(Robolectric.buildActivity(DownloadsTab.class).setup().get(), 3);
		// Tapping the name of row 1 (Delta) opens its item menu; item 0 followed by the positive
		// button deletes it, leaving Gamma as the only level.
		row(tab, 1).findViewById(R.id.toptext).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		listed(tab, 2);
		assertEquals("Gamma", DataManager.extractFileItem(DataManager.downloadedLevels.get(0)).getName());
		assertEquals(1, DataManager.downloadedLevels.size());
		assertEquals(1, DataManager.downloadedPackages.size());
	}

	@Test
	public void deleteAllUnderLevelsFilterKeepsPackages() throws Exception {
		DownloadsTab tab = listed(Robolectric.buildActivity(DownloadsTab.class).setup().get(), 3);
		// Menu item 2 opens the filter choice, and item 1 limits the list to the two levels, Delta
		// and Gamma.
		shadowOf(tab).clickMenuItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		listed(tab, 2);
		assertEquals("Delta", text(row(tab, 0), R.id.toptext));
		assertEquals("Gamma", text(row(tab, 1), R.id.toptext));
		// Menu item 3, once confirmed, deletes every item shown. Under the levels filter that is
		// only the two levels, so Pack survives and the empty list raises the filter toast.
		shadowOf(tab).clickMenuItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		listed(tab, 0);
		assertTrue(ShadowToast.showedToast("No items were found, you may want to change filters."));
		assertEquals(0, DataManager.downloadedLevels.size());
		assertEquals(1, DataManager.downloadedPackages.size());
	}

	@Test
	public void fileManagementCenterOpensWithItsThreeTabs() {
		// The intention is set before the activity is built, so the activity opens on the
		// Downloads tab.
		FileManagementCenter.setIntention(FileManagementCenter.INTENT_OPEN_DOWNLOADS);
		TabHost tabs = Robolectric.buildActivity(FileManagementCenter.class).setup().get().getTabHost();
		assertEquals("Downloads", tabs.getCurrentTabTag());
		Class<?>[] opens = {DownloadsTab.class, ExecutablesTab.class, ModifiableLevelsTab.class};
		String[] tags = {"Downloads", "Executables", "Modifiables"};
		// Each of the three tags must carry its own label and must launch its own activity class.
		for (int i = 0; i < 3; i++) {
			ShadowTabSpec tab = shadowOf(shadowOf(tabs).getSpecByTag(tags[i]));
			assertEquals(tags[i], tab.getIndicatorLabel());
			assertEquals(opens[i].getName(), tab.getContentAsIntent().getComponent().getClassName());
		}
	}
}
