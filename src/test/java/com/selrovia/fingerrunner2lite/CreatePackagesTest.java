/*
 * Drives the Level Package creator and the Executables list through Robolectric, and seeds five
 * single-field levels before each test. The helpers wait by polling while they idle the main
 * looper, because worker threads fill the lists and post back to the UI thread. press, next and
 * row reach buttons in menu dialogs, newly started activities and list rows. One test builds a
 * two-level package from the designer and plays it from the Executables list. The other two cover
 * cancelling the gathering dialog and the limits on package size.
 */
package com.selrovia.fingerrunner2lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreatePackagesTest {
	/** A level as compileToSource writes it: one field, Start at (0,0), Finish at (0,1). */
	static String source(String name) {
		return "LVLNAME^" + name + "^TIME^30^FIELD^LOCBUILD*0.0,0.1,*AOBUILD*S0.0,F0.1,*LOCKEDLOCS**^";
	}

	/**
	 * Polls up to 250 times, sleeping 20 ms and then idling the main looper each time, so
	 * runOnUiThread and Handler posts from worker threads get run. After about 5 seconds the final
	 * assert fails if done is still false.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 250 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/** Clicks the button with this id on whichever showing dialog holds it. */
	static void press(int id) {
		// Only dialogs that are still showing are searched, and the first one holding the id wins;
		// if none holds it, the test fails with an AssertionError.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(id) != null) {
				d.findViewById(id).performClick();
				return;
			}
		throw new AssertionError("no showing dialog holds the button");
	}

	/** Launches the game with the agreement accepted and presses Start once it is enabled. */
	static MainMenu startMenu() throws Exception {
		// Set before MainMenu is built, so the menu starts with the agreement already accepted.
		CachedDataManager.EULA_STATUS = CachedDataManager.EULA_AGREED;
		final MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return menu.findViewById(R.id.mainStart).isEnabled();
			}
		});
		menu.findViewById(R.id.mainStart).performClick();
		return menu;
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each call takes the next
		// activity started from from; setup runs create, start and resume.
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** Waits until the list shows this many rows and no progress dialog is left. */
	static <T extends ListActivity> T listed(final T a, final int rows) throws Exception {
		// Both checks are needed: ExecutablesTab sets its adapter through runOnUiThread and
		// dismisses its ProgressDialog through a Handler, so the rows can be counted before the
		// dialog is gone.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog d : ShadowDialog.getShownDialogs())
					if (d instanceof ProgressDialog && d.isShowing())
						return false;
				return a.getListAdapter() != null && a.getListAdapter().getCount() == rows;
			}
		});
		return a;
	}

	static View row(ListActivity a, int i) {
		ListView list = a.getListView();
		// Without measure and layout the ListView has no children; the list is not scrolled, so
		// getChildAt(i) is the row at position i.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(i);
	}

	static void touch(View field, int action, int row, int col) {
		GraphicsManager g = new GraphicsManager(LevelInterface.dm.widthPixels, LevelInterface.dm.heightPixels);
		// The field box is split into 6 columns and 9 rows, and the touch lands in the middle of
		// cell (row, col); with a box 480 pixels wide, w is 80 and column 1 gives x = offsetX + 80
		// + 40 = offsetX + 120.
		int w = g.getFieldBoxWidth() / 6, h = g.getFieldBoxHeight() / 9;
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
				LevelInterface.offsetX + w * col + w / 2, LevelInterface.offsetY + h * row + h / 2, 0));
	}

	/** Clicks Start on the level's dialog and runs from Start (0,0) to Finish (0,1). */
	static AlertDialog play(LevelInterface game, String name) {
		// The latest alert dialog is the level's start dialog, titled with the level name; after
		// Start, a press on (0,0) and a move to (0,1) go from Start to Finish as source lays them
		// out.
		AlertDialog start = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(name, shadowOf(start).getTitle().toString());
		start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		touch((View) game.field, MotionEvent.ACTION_DOWN, 0, 0);
		touch((View) game.field, MotionEvent.ACTION_MOVE, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Level Completed!", shadowOf(done).getTitle().toString());
		return done;
	}

	@Before
	public void seed() {
		// savedProjects is nulled before ensureArraysAvailable, then Lvl0 to Lvl4 with suffixes ~0
		// to ~4 are added and written by executeSave, so every test starts from the same five
		// levels.
		new File(DataManager.DIRECTORY).mkdirs();
		DataManager.savedProjects = null;
		DataManager.ensureArraysAvailable();
		for (int i = 0; i < 5; i++)
			DataManager.savedLevels.add(source("Lvl" + i) + "~" + i); // as the designer saves it
		DataManager.executeSave();
		DataManager.SD_ACCESSIBLE = true;
	}

	@Test
	public void designerStartCreatesPackageThatPlaysBothLevelsInOrder() throws Exception {
		MainMenu menu = startMenu();
		LevelDesignerInterface.intention = LevelDesignerInterface.INTENT_DESIGN;
		press(R.id.mainDesigner);
		LevelDesignerInterface designer = next(menu, LevelDesignerInterface.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		press(R.id.designerDC);
		CreatePackages creator = listed(next(designer, CreatePackages.class), 5);
		// The list shows the newest first: Lvl4 ... Lvl0. Ticking Lvl1 then Lvl3 sets the order.
		row(creator, 3).findViewById(R.id.selectablecheckbox).performClick();
		row(creator, 1).findViewById(R.id.selectablecheckbox).performClick();
		// Ticking rows 3 and 1 picks Lvl1 and then Lvl3, and menu item 1 shows a confirmation that
		// numbers them in tick order.
		shadowOf(creator).clickMenuItem(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("1) Lvl1\n2) Lvl3\n"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the pending work so that the name prompt becomes the latest alert dialog.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) name.findViewById(R.id.renameProjectName)).setText("Duo");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("Level Package successfully created and saved on the Executables folder.");
			}
		});
		// After the success toast, exactly one package must be saved.
		assertEquals(1, DataManager.savedPackages.size());

		press(R.id.mainPlay);
		press(R.id.mainplayExecutables);
		// Six rows: the five levels plus Duo. loadList adds levels before packages and then
		// reverses the list, so Duo is row 0.
		ExecutablesTab folder = listed(next(menu, ExecutablesTab.class), 6);
		View pack = row(folder, 0);
		assertEquals("Duo", ((TextView) pack.findViewById(R.id.toptext)).getText().toString());
		// On a package row the play icon sets MODE_LOAD_PACKAGE_SOURCE and hands LevelInterface
		// the package rebuilt from its source.
		pack.findViewById(R.id.rowicon).performClick();
		LevelInterface game = next(folder, LevelInterface.class);
		assertEquals(LevelInterface.MODE_LOAD_PACKAGE_SOURCE, LevelInterface.mode);
		// Lvl1 was ticked first, so it plays first; Next Level after it and Finish after Lvl3 show
		// the package holds exactly those two levels in that order.
		AlertDialog done = play(game, "Lvl1");
		assertEquals("Next Level", done.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		done = play(game, "Lvl3");
		assertEquals("Finish", done.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void backWhileGatheringClosesTheCreatorWithNoMoreDialogs() throws Exception {
		final CreatePackages creator = listed(Robolectric.buildActivity(CreatePackages.class).setup().get(), 5);
		// Gathers again, and BACK cancels the progress dialog before the worker reports back.
		creator.execute();
		Dialog gathering = ShadowDialog.getLatestDialog();
		shadowOf(gathering).getOnCancelListener().onCancel(gathering);
		assertTrue(creator.isFinishing());
		// The 200 ms sleep lets the worker finish and post back, and idling runs that post; the
		// latest dialog must still be the cancelled one, so no new dialog was shown.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(gathering, ShadowDialog.getLatestDialog());
	}

	@Test
	public void oneLevelIsTooFewAndFiveExceedTheLiteLimit() throws Exception {
		CreatePackages creator = listed(Robolectric.buildActivity(CreatePackages.class).setup().get(), 5);
		// With a single level ticked, menu item 1 gives only the at-least-2 toast.
		row(creator, 0).findViewById(R.id.selectablecheckbox).performClick();
		shadowOf(creator).clickMenuItem(1);
		assertEquals("You must select at least 2 Levels in order to create a Level Package.",
				ShadowToast.getTextOfLatestToast());
		// Ticking rows 1 to 4 as well selects all five levels.
		for (int i = 1; i < 5; i++)
			row(creator, i).findViewById(R.id.selectablecheckbox).performClick();
		// Reset so that getLatestAlertDialog can only return a dialog shown by the second menu
		// click.
		ShadowAlertDialog.reset();
		shadowOf(creator).clickMenuItem(1);
		assertEquals("Limited Package Size", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Neither attempt saved a package.
		assertEquals(0, DataManager.savedPackages.size());
	}
}
