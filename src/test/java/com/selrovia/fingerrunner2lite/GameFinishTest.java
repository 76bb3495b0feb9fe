/*
 * Robolectric tests of the end-of-run screen: its score text and credit reward, and its Level
 * Designer button. The finish helper sets GameFinish's static score and reward flag, builds the
 * screen, reads the message and presses Exit. The reward test then reloads CachedDataManager from
 * private storage to see what was kept.
 */
package com.selrovia.fingerrunner2lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameFinishTest {
	@Test
	public void rewardShowsScoreHighScoreAndAddsCredits() {
		// A stored high score of 50,000 and 5 credits form the baseline for both finishes.
		CachedDataManager.HIGH_SCORE = 50000;
		CachedDataManager.DOWNLOAD_CREDITS = 5;
		CachedDataManager.savePrivate(RuntimeEnvironment.getApplication());
		// 60,000 beats 50,000, so the text flags a new high score and a toast announces it. Each
		// finish adds 2 credits.
		assertEquals("Final Score: 60,000 (New high score!)\nBonus Download Credits Earned: +2", finish(60000));
		assertEquals("You made a new high score of 60,000 points!", ShadowToast.getTextOfLatestToast());
		// The same score again no longer beats the stored high score but still earns credits.
		assertEquals("Final Score: 60,000 \nBonus Download Credits Earned: +2", finish(60000));
		// The fields are zeroed before readPrivate, so the expected values can only come from
		// storage: a high score of 60,000, and 5 + 2 + 2 = 9 credits.
		CachedDataManager.HIGH_SCORE = 0;
		CachedDataManager.DOWNLOAD_CREDITS = 0;
		CachedDataManager.readPrivate(RuntimeEnvironment.getApplication());
		assertEquals(60000, CachedDataManager.HIGH_SCORE);
		assertEquals(9, CachedDataManager.DOWNLOAD_CREDITS);
	}

	@Test
	public void levelDesignerButtonStartsAFreshProjectAfterAnOpenedOne() {
		// As Open Project in the designer leaves them earlier in the run.
		LevelDesignerInterface.setIntention(LevelDesignerInterface.INTENT_LOAD);
		LevelDesignerInterface.setLoadingPackage(DataManager.extractLevelPackage(
				RuntimeEnvironment.getApplication().getString(R.string.Level_1), Field.MODE_LEVEL_INTERFACE));
		Activity screen = Robolectric.buildActivity(GameFinish.class).setup().get();
		// The button's intent must start a fresh project, which shows as the designer's start
		// dialog being open after setup.
		screen.findViewById(R.id.finishLevelDesigner).performClick();
		Robolectric.buildActivity(LevelDesignerInterface.class, shadowOf(screen).getNextStartedActivity()).setup();
		assertTrue(LevelDesignerInterface.designerStartMsg.isShowing());
	}

	private static String finish(int score) {
		// Both statics must be set before the activity is built, because the message is already on
		// screen once setup returns.
		GameFinish.rewardDownloadCredits = true;
		GameFinish.score = score;
		Activity screen = Robolectric.buildActivity(GameFinish.class).setup().get();
		String shown = ((TextView) screen.findViewById(R.id.finishSubMsg)).getText().toString();
		// Exit ends this screen before the next call builds another one.
		screen.findViewById(R.id.finishExit).performClick();
		return shown;
	}
}
