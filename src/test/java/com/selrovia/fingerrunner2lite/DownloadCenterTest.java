/*
 * Runs the Download Center tabs in Robolectric against a local server process on port 80. The
 * server is started once for the class, and tests that make requests fail stop and restart it.
 * Each test removes the data file and rebuilds the data arrays, then opens tab activities directly
 * and waits for their worker threads to set a list adapter. The helpers build row views straight
 * from the adapter, drive the download and search dialogs, and poll with waitFor while idling the
 * main looper. A drop in CachedDataManager.DOWNLOAD_CREDITS is the signal that a download has
 * finished.
 */
package com.selrovia.fingerrunner2lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Download Center's Just In, Singles and Packages tabs against the stand-in server in
 * stubs/server, which server.lumengames.example reaches through stubs/hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCenterTest {
	/**
	 * Shared by all tests; failedRequestsTakeNoCreditAndKeepTheList and
	 * backDuringADownloadKeepsTheList stop it and restart it partway through.
	 */
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server runs as a separate java process launched from its source file, with 80 as the
		// port; merging stderr into stdout lets the first line carry a startup exception.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/server/DownloadCenterServer.java", "80").redirectErrorStream(true).start();
		// The server prints one line once it listens; a failure prints its exception instead.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// The line itself is the failure message, so a failed start shows what the server printed.
		assertTrue(line, line != null && line.startsWith("Download Center stand-in"));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// waitFor makes sure the process has exited, so port 80 is free for the next startServer
		// or for the ServerSocket in backDuringADownloadKeepsTheList.
		server.destroy();
		server.waitFor();
	}

	@Before
	public void emptyDownloads() {
		new File(DataManager.DIRECTORY).mkdirs();
		// Deleting fr2litedata.aero and nulling savedProjects before ensureArraysAvailable keep
		// one test's downloads out of the next, and the sizes asserted on downloadedLevels and
		// downloadedPackages rely on that.
		new File(DataManager.DIRECTORY, "fr2litedata.aero").delete();
		DataManager.savedProjects = null;
		DataManager.ensureArraysAvailable();
		DataManager.SD_ACCESSIBLE = true;
	}

	@Test
	public void singlesListsLevelsMostDownloadedFirst() throws Exception {
		DownloadSinglesTab singles = openSingles();
		ArrayList<String> rows = new ArrayList<String>();
		// Each row's title is read through row(), in adapter order.
		for (int i = 0; i < singles.getListAdapter().getCount(); i++)
			rows.add(((TextView) row(singles, i).findViewById(R.id.toptext)).getText() + "");
		assertEquals("[Spiral, First Steps, Locked Gate, Snake Pit, Zigzag, Staircase, Lava Lane, Two Rooms, "
				+ "Corner Dash, Key Hunt, Double Jump, Long Way Round, Narrow Bridge]", rows.toString());
		// The bottom line joins the designer's name and the download count, written with a
		// thousands separator.
		assertEquals("Ravi, 12,483 download(s)",
				((TextView) row(singles, 0).findViewById(R.id.bottomtext)).getText() + "");
	}

	@Test
	public void downloadCostsOneCreditAndThenPlaysFromDownloads() throws Exception {
		CachedDataManager.DOWNLOAD_CREDITS = 5;
		DownloadSinglesTab singles = openSingles();
		View row = row(singles, 0);
		// Tap the download icon and confirm; the download is done once the credit count drops from
		// 5 to 4.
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
		// With no credits, the icon tap alone brings up the No Download Credits dialog without any
		// confirmation step, and neither downloadedLevels nor the credit count changes.
		row(singles, 0).findViewById(R.id.rowicon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No Download Credits", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + "");
		assertEquals(0, DataManager.downloadedLevels.size());
		assertEquals(0, CachedDataManager.DOWNLOAD_CREDITS);
	}

	@Test
	public void overwritePromptMarksTheTappedRowAndTakesOneCredit() throws Exception {
		CachedDataManager.DOWNLOAD_CREDITS = 5;
		DownloadSinglesTab singles = openSingles();
		View spiral = row(singles, 0);
		// Spiral is first downloaded from Just In, taking credits from 5 to 4, so the Singles row
		// built earlier then meets an Overwrite File prompt.
		download(row(open(DownloadJustInTab.class), "Spiral"));

		spiral.findViewById(R.id.rowicon).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Overwrite File", shadowOf(overwrite).getTitle() + "");
		// The neutral button takes another credit (4 to 3) and leaves two entries in
		// downloadedLevels, whereas the positive button in the package test keeps one.
		overwrite.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(() -> CachedDataManager.DOWNLOAD_CREDITS == 3);
		assertEquals("Just downloaded", ((TextView) spiral.findViewById(R.id.bottomtext)).getText() + "");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download finished"));
		assertEquals(2, DataManager.downloadedLevels.size());
	}

	@Test
	public void aDownloadedPackageIsOverwrittenInJustInAndPackages() throws Exception {
		CachedDataManager.DOWNLOAD_CREDITS = 5;
		// Both rows are shown before the package is downloaded in another Packages tab.
		View justIn = row(open(DownloadJustInTab.class), "Teleport Trials");
		View packages = row(open(DownloadPackagesTab.class), "Teleport Trials");
		download(row(open(DownloadPackagesTab.class), "Teleport Trials"));

		// Each older row prompts to overwrite; the positive button takes one credit each time, 4
		// to 3 and then 3 to 2, and marks that row, yet only one package stays downloaded.
		for (View row : new View[] { justIn, packages }) {
			download(row);
			AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Overwrite File", shadowOf(overwrite).getTitle() + "");
			int credits = CachedDataManager.DOWNLOAD_CREDITS;
			overwrite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> CachedDataManager.DOWNLOAD_CREDITS == credits - 1);
			assertEquals("Just downloaded", ((TextView) row.findViewById(R.id.bottomtext)).getText() + "");
		}
		assertEquals(1, DataManager.downloadedPackages.size());
	}

	@Test
	public void searchAfterPreviewSearchesTheWholeList() throws Exception {
		DownloadSinglesTab singles = openSingles();
		DownloadPackagesTab packages = open(DownloadPackagesTab.class);
		for (ListActivity tab : new ListActivity[] { singles, packages }) {
			// Tapping a title opens a preview; peekNextStartedActivity waits for the started
			// activity without consuming it.
			row(tab, 2).findViewById(R.id.toptext).performClick();
			waitFor(() -> shadowOf(tab).peekNextStartedActivity() != null);
		}
		// "ra" is in Spiral's name and in its designer's; each match is listed once.
		assertEquals(6, search(singles, "ra"));
		assertEquals(2, search(packages, "n"));
	}

	@Test
	public void searchResultsDownloadTheirOwnItems() throws Exception {
		CachedDataManager.DOWNLOAD_CREDITS = 10;
		DownloadSinglesTab singles = openSingles();
		// Each tab downloads the first item of its whole list; the search lists others first.
		for (ListActivity tab : new ListActivity[] { singles, open(DownloadPackagesTab.class) }) {
			// download() on row 0 of the whole list, then a search, then download() on row 0 of
			// the results.
			download(row(tab, 0));
			search(tab, tab == singles ? "Tobias" : "Jonas");
			download(row(tab, 0));
		}
		// Lava Lane, the second result, is marked, and not First Steps, the whole list's second.
		download(row(singles, 1));
		ListAdapter results = singles.getListAdapter();
		// Menu item 5 sets a new adapter; row 1 is then downloaded once more, for six downloads,
		// 10 to 4 credits, so none met an Overwrite prompt and First Steps was left unmarked by
		// Lava Lane's download.
		shadowOf(singles).clickMenuItem(5);
		waitFor(() -> singles.getListAdapter() != results);
		download(row(singles, 1));
		assertEquals(4, CachedDataManager.DOWNLOAD_CREDITS);
	}

	@Test
	public void failedRequestsTakeNoCreditAndKeepTheList() throws Exception {
		CachedDataManager.DOWNLOAD_CREDITS = 5;
		ListActivity[] tabs = { open(DownloadJustInTab.class), openSingles(), open(DownloadPackagesTab.class) };
		// With the server stopped every request fails; each tab tries one download and one
		// preview.
		stopServer();
		try {
			// Each preview looks its item up in the list that the failed download put back.
			for (ListActivity tab : tabs)
				for (String failed : new String[] { "Download", "Preview" }) {
					int toasts = ShadowToast.shownToastCount();
					if (failed.equals("Download"))
						confirmDownload(row(tab, 0));
					else
						row(tab, 0).findViewById(R.id.toptext).performClick();
					// A new toast shows that the attempt ended; its message names which kind
					// failed, and the progress dialog must no longer be showing.
					waitFor(() -> ShadowToast.shownToastCount() > toasts);
					assertEquals(failed + " failed, unable to reach the Download Center. Please try again later.",
							ShadowToast.getTextOfLatestToast());
					assertTrue(!ShadowDialog.getLatestDialog().isShowing());
				}
			// A failed refresh leaves Just In no rows whose list is gone.
			shadowOf(tabs[0]).clickMenuItem(1);
			waitFor(() -> tabs[0].getListAdapter().getCount() == 0);
		} finally {
			// Restarted in finally, so later tests have a server even when an assert fails.
			startServer();
		}
		// No credit was taken, and the Singles and Packages searches still find 3 and 2 items.
		assertEquals(5, CachedDataManager.DOWNLOAD_CREDITS);
		assertEquals(3, search(tabs[1], "Tobias"));
		assertEquals(2, search(tabs[2], "n"));
	}

	@Test
	public void backDuringADownloadKeepsTheList() throws Exception {
		CachedDataManager.DOWNLOAD_CREDITS = 5;
		DownloadJustInTab justIn = open(DownloadJustInTab.class);
		DownloadSinglesTab singles = openSingles();
		DownloadPackagesTab packages = open(DownloadPackagesTab.class);
		ListActivity[] tabs = { justIn, singles, packages };
		stopServer();
		// A server that takes the requests and answers none; closing it fails them.
		try (ServerSocket silent = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
			// The socket's backlog accepts connections while nothing reads them, so each download
			// hangs until its progress dialog is cancelled, as BACK would do.
			for (ListActivity tab : tabs) {
				confirmDownload(row(tab, 0));
				ShadowDialog.getLatestDialog().cancel(); // BACK
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// Closing the socket at the end of the try fails the pending requests, and each tab's
		// private downloadCancelled field must then go back to false.
		for (ListActivity tab : tabs)
			waitFor(() -> !ReflectionHelpers.<Boolean>getField(tab, "downloadCancelled"));
		startServer();
		// After the restart a download from Just In works, and the Singles and Packages searches
		// still cover their whole lists.
		download(row(justIn, 1));
		assertEquals(3, search(singles, "Tobias"));
		assertEquals(2, search(packages, "n"));
	}

	/**
	 * Opens the activity that the Download Center's Singles tab holds (Robolectric starts no tab
	 * content) and waits for its list.
	 */
	private static DownloadSinglesTab openSingles() throws Exception {
		return open(DownloadSinglesTab.class);
	}

	private static <T extends ListActivity> T open(Class<T> tab) throws Exception {
		T activity = Robolectric.buildActivity(tab).setup().get();
		// setup runs create, start and resume, but the list arrives later from the tab's worker,
		// so the adapter is polled for.
		waitFor(() -> activity.getListAdapter() != null);
		return activity;
	}

	private static View row(ListActivity tab, int position) {
		// getView with a null convertView builds a new row on every call, so a test can keep the
		// view and tap it later, as the overwrite tests do.
		return tab.getListAdapter().getView(position, null, tab.getListView());
	}

	private static View row(ListActivity tab, String name) {
		int position = 0;
		// Walks positions from 0 until an item's name equals name.
		while (!name.equals(((DCItem) tab.getListAdapter().getItem(position)).getName()))
			position++;
		return row(tab, position);
	}

	/** Taps the row's download icon and Yes. */
	private static void confirmDownload(View row) {
		row.findViewById(R.id.rowicon).performClick();
		// Idling lets the confirmation dialog appear before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// A row taken as downloaded plays its item instead of asking.
		assertTrue(ask.isShowing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row's download icon and Yes; waits for the download unless a prompt comes. */
	private static void download(View row) throws Exception {
		int credits = CachedDataManager.DOWNLOAD_CREDITS;
		confirmDownload(row);
		// An Overwrite File prompt leaves the credits unchanged until it is answered, so the wait
		// is skipped and the caller answers it.
		if (!"Overwrite File".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + ""))
			waitFor(() -> CachedDataManager.DOWNLOAD_CREDITS == credits - 1);
	}

	/** Searches the tab for the keyword and returns how many items it then lists. */
	private static int search(ListActivity tab, String keyword) throws Exception {
		// Menu item 4 opens the search dialog; the old adapter is kept so that the wait can spot
		// the new one the search sets.
		shadowOf(tab).clickMenuItem(4);
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) search.findViewById(R.id.searchKeyword)).setText(keyword);
		ListAdapter list = tab.getListAdapter();
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> tab.getListAdapter() != list);
		return tab.getListAdapter().getCount();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 polls of 20 ms, about 10 seconds, idling the main looper between them so that
		// posts from worker threads run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
