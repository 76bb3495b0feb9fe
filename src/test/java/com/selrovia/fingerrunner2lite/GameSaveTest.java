/*
 * Robolectric tests of a game run in LevelInterface: saving progress and continuing it later, the
 * three ways to lose, and stopping the level timer on restart or exit. The helpers keep the
 * running activity in game, tap buttons on the latest dialog, and send touches to cells of
 * game.field through CreatePackagesTest.touch. After each step they run pending main-looper work,
 * so dialogs and timers are current before assertions. Saved progress sits in CachedDataManager's
 * static fields, so tests zero those fields and reread storage to see what was written.
 */
package com.selrovia.fingerrunner2lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameSaveTest {
	// Level 1 from Start to Finish as row, column.
	private static final int[][] LEVEL_1 = { { 8, 2 }, { 7, 2 }, { 6, 2 }, { 5, 2 }, { 5, 3 }, { 5, 4 }, { 6, 4 }, { 7, 4 } };
	/**
	 * The LevelInterface being played. It is set by play or by tests that build the activity
	 * directly, and the touch helper sends events to its field.
	 */
	private LevelInterface game;

	@Test
	public void saveProgressThenNextStartContinuesThere() throws Exception {
		// The EULA is agreed, and saved level 0 means the first Play starts a new game instead of
		// offering to continue.
		CachedDataManager.EULA_STATUS = CachedDataManager.EULA_AGREED;
		CachedDataManager.SAVED_LEVEL = 0;
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		Button start = (Button) menu.findViewById(R.id.mainStart);
		// Start is not enabled right after setup, so the loop polls it up to 250 times, 20 ms
		// apart.
		for (int i = 0; i < 250 && !start.isEnabled(); i++) {
			Thread.sleep(20);
			idle();
		}
		play(menu);
		click(DialogInterface.BUTTON_POSITIVE); // Start
		// The finger goes down on the first cell and moves cell by cell along the path to the
		// Finish, completing level 1.
		for (int i = 0; i < LEVEL_1.length; i++)
			touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, LEVEL_1[i][0], LEVEL_1[i][1]);
		click(DialogInterface.BUTTON_POSITIVE); // Next Level
		click(DialogInterface.BUTTON_POSITIVE); // Start
		// Lifting the finger on level 2's Start loses that attempt before progress is saved.
		touch(MotionEvent.ACTION_DOWN, 5, 3); // Level 2's Start
		touch(MotionEvent.ACTION_UP, 5, 3); // a lost attempt
		assertTrue(shadowOf(game).clickMenuItem(1)); // Save Progress
		assertEquals("Your progress has been successfully saved.", ShadowToast.getTextOfLatestToast());
		game.finish();

		// The saved fields are zeroed here, so the continue offer below must come from what Save
		// Progress stored.
		CachedDataManager.SAVED_LEVEL = CachedDataManager.SAVED_SCORE = CachedDataManager.SAVED_ATTEMPTS = 0;
		play(menu);
		// 10 s left of level 1's 10 s plus the first attempt's 10,000 bonus.
		assertEquals("Would you like to continue the game you previously started on?\n\nLast Level: 2\nTotal Score: 20,000",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE); // Continue
		assertEquals("Level 2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Attempt: 3"));
		// The fields are zeroed again, then Save Progress and readPrivate return level 2, 20,000
		// points and 3 attempts, so continuing keeps the counts.
		CachedDataManager.SAVED_LEVEL = CachedDataManager.SAVED_SCORE = CachedDataManager.SAVED_ATTEMPTS = 0;
		shadowOf(game).clickMenuItem(1);
		CachedDataManager.readPrivate(game);
		assertEquals("2 20000 3", CachedDataManager.SAVED_LEVEL + " " + CachedDataManager.SAVED_SCORE + " " + CachedDataManager.SAVED_ATTEMPTS);
	}

	@Test
	public void eachWayToLoseShowsItsMessageAndCountsAnAttempt() {
		CachedDataManager.SAVED_LEVEL = 0;
		// The game is built directly in game mode at level 1, whose Start is cell (8, 2).
		LevelInterface.setMode(LevelInterface.MODE_GAME);
		game = Robolectric.buildActivity(LevelInterface.class).setup().get();
		click(DialogInterface.BUTTON_POSITIVE);
		touch(MotionEvent.ACTION_DOWN, 8, 2);
		touch(MotionEvent.ACTION_UP, 8, 2);
		// Each loss raises the attempt count: lifting gives 2, moving to (8, 3), which is off the
		// path, gives 3, and waiting 11 s past the 10 s limit gives 4.
		assertLost("Finger lifted, you must keep your finger on the screen.", 2);
		touch(MotionEvent.ACTION_DOWN, 8, 2);
		touch(MotionEvent.ACTION_MOVE, 8, 3);
		assertLost("Out of bounds, you must keep your finger within the white boundaries.", 3);
		touch(MotionEvent.ACTION_DOWN, 8, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertLost("Timer expired, you must complete each level within the time limit.", 4);
	}

	@Test
	public void restartingOrLeavingARunStopsItsTimer() {
		CachedDataManager.SAVED_LEVEL = 0;
		LevelInterface.setMode(LevelInterface.MODE_GAME);
		ActivityController<LevelInterface> controller = Robolectric.buildActivity(LevelInterface.class).setup();
		game = controller.get();
		click(DialogInterface.BUTTON_POSITIVE);
		touch(MotionEvent.ACTION_DOWN, 8, 2);
		// Restart is chosen while the timer is running. If the old timer kept going, a Timer
		// expired dialog would replace the restart dialog within the 11 s that follow.
		assertTrue(shadowOf(game).clickMenuItem(2)); // Restart
		AlertDialog restarted = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertSame(restarted, ShadowAlertDialog.getLatestAlertDialog());
		click(DialogInterface.BUTTON_POSITIVE);
		touch(MotionEvent.ACTION_DOWN, 8, 2);
		// Destroying the activity in the middle of a run must also stop the timer, so the latest
		// dialog stays the same.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertSame(restarted, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Checks the restart message, then presses its Start. */
	private static void assertLost(String reason, int attempt) {
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The reason must open the message, followed by a blank line. The attempt line must end in
		// a newline, so Attempt: 2 cannot match Attempt: 20.
		assertTrue(message, message.startsWith(reason + "\n\n") && message.contains("Attempt: " + attempt + "\n"));
		click(DialogInterface.BUTTON_POSITIVE);
	}

	/** Start, then Play Finger Runner 2, as a user taps them in the main menu. */
	private void play(MainMenu menu) {
		menu.findViewById(R.id.mainStart).performClick();
		// Both taps go to the latest dialog: first the Start dialog, then the play dialog it
		// opens.
		ShadowDialog.getLatestDialog().findViewById(R.id.mainPlay).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.mainplayPlay).performClick();
		// The menu only records the intent; the game activity is built from it here.
		game = Robolectric.buildActivity(LevelInterface.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		idle();
	}

	private void touch(int action, int row, int column) {
		// The field is cast to View for the shared helper, and pending main-looper work runs after
		// each touch.
		CreatePackagesTest.touch((View) game.field, action, row, column);
		idle();
	}

	private static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
