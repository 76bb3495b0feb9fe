package com.selrovia.fingerrunner2lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Singles tab of the Download Center against the stand-in server in stubs/server, which
 * server.lumengames.example reaches through stubs/hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCenterTest {
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/server/DownloadCenterServer.java", "80").redirectErrorStream(true).start();
		// The server prints one line once it listens; a failure prints its exception instead.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue(line, line != null && line.startsWith("Download Center stand-in"));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	@Before
	public void emptyDownloads() {
		new File(DataManager.DIRECTORY).mkdirs();
		new File(DataManager.DIRECTORY, "fr2litedata.aero").delete();
		DataManager.savedProjects = null;
		DataManager.ensureArraysAvaliable();
		DataManager.SD_ACCESSIBLE = true;
	}

	@Test
	public void singlesListsLevelsMostDownloadedFirst() throws Exception {
		DownloadSinglesTab singles = openSingles();
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < singles.getListAdapter().getCount(); i++)
			rows.add(((TextView) row(singles, i).findViewById(R.id.toptext)).getText() + "");
		assertEquals("[Spiral, First Steps, Locked Gate, Snake Pit, Zigzag, Staircase, Lava Lane, Two Rooms, "
				+ "Corner Dash, Key Hunt, Double Jump, Long Way Round, Narrow Bridge]", rows.toString());
		assertEquals("Ravi, 12,483 download(s)",
				((TextView) row(singles, 0).findViewById(R.id.bottomtext)).getText() + "");
	}

	@Test
	public void downloadCostsOneCreditAndThenPlaysFromDownloads() throws Exception {
		CachedDataManager.DOWNLOAD_CREDITS = 5;
		DownloadSinglesTab singles = openSingles();
		View row = row(singles, 0);
		row.findViewById(R.id.rowicon).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> CachedDataManager.DOWNLOAD_CREDITS == 4);
		assertEquals("   Download Credits left: 4", ((TextView) singles.findViewById(R.id.dcc)).getText() + "");
		assertEquals("Just downloaded", ((TextView) row.findViewById(R.id.bottomtext)).getText() + "");

		// A second tap plays the copy saved in the Downloads folder.
		DataManager.loadData();
		row.findViewById(R.id.rowicon).performClick();
		Intent play = shadowOf(singles).getNextStartedActivity();
		assertEquals(LevelInterface.class.getName(), play.getComponent().getClassName());
		Robolectric.buildActivity(LevelInterface.class, play).setup();
		assertEquals("Spiral", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + "");
	}

	@Test
	public void noCreditsLeftShowsDialogAndDownloadsNothing() throws Exception {
		CachedDataManager.DOWNLOAD_CREDITS = 0;
		DownloadSinglesTab singles = openSingles();
		row(singles, 0).findViewById(R.id.rowicon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No Download Credits", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + "");
		assertEquals(0, DataManager.downloadedLevels.size());
		assertEquals(0, CachedDataManager.DOWNLOAD_CREDITS);
	}

	@Test
	public void searchAfterPreviewSearchesTheWholeList() throws Exception {
		DownloadSinglesTab singles = openSingles();
		row(singles, 2).findViewById(R.id.toptext).performClick();
		waitFor(() -> shadowOf(singles).peekNextStartedActivity() != null);
		shadowOf(singles).clickMenuItem(4);
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) search.findViewById(R.id.searchKeyword)).setText("ravi");
		ListAdapter list = singles.getListAdapter();
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> singles.getListAdapter() != list);
		assertEquals(3, singles.getListAdapter().getCount());
	}

	/**
	 * Opens the activity that the Download Center's Singles tab holds (Robolectric starts no tab
	 * content) and waits for its list.
	 */
	private static DownloadSinglesTab openSingles() throws Exception {
		DownloadSinglesTab singles = Robolectric.buildActivity(DownloadSinglesTab.class).setup().get();
		waitFor(() -> singles.getListAdapter() != null);
		return singles;
	}

	private static View row(DownloadSinglesTab singles, int position) {
		return singles.getListAdapter().getView(position, null, singles.getListView());
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
