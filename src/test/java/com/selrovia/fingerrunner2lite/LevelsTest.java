/*
 * Robolectric tests that check the thirty built-in levels pass DataManager's error check, that
 * sliding a simulated finger along level 1's route completes it and leads on to level 2, and that
 * the field box fits inside its view in both the game and the designer. Static state such as
 * CachedDataManager.SAVED_LEVEL and the LevelInterface mode is set before each activity is built.
 * Touch positions come from a GraphicsManager built with the activity's display metrics, so the
 * cell sizes used here match the ones the view draws.
 */
package com.selrovia.fingerrunner2lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LevelsTest {
	// Level 1's path from Start to Finish, as row and column.
	private static final int[][] LEVEL_1_PATH = { { 8, 2 }, { 7, 2 }, { 6, 2 }, { 5, 2 }, { 5, 3 }, { 5, 4 }, { 6, 4 }, { 7, 4 } };

	@Test
	public void everyLevelParsesWithNoErrors() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (int n = 1; n <= 30; n++) {
			// Looks up R.string.Level_1 to Level_30 by reflection; a missing resource throws
			// NoSuchFieldException and fails the test.
			int id = R.string.class.getField("Level_" + n).getInt(null);
			LevelDataPackage pack = DataManager.extractLevelPackage(res.getString(id), Field.MODE_LEVEL_INTERFACE);
			Level level = new Level(pack.getLevelName(), pack.getLevelTime());
			// Fields are added in package order, so the check sees them in the order the level
			// text lists them.
			for (int i = 0; i < pack.getFieldSize(); i++)
				level.addField(pack.getField(i));
			assertEquals("Level " + n, level.getLevelName());
			assertEquals("Level " + n, "No Errors", DataManager.checkForErrors(level));
		}
	}

	@Test
	public void tracingLevelOneCompletesItAndNextLevelLoadsLevelTwo() {
		// Resets saved progress so the game opens on level 1, the level whose route LEVEL_1_PATH
		// holds.
		CachedDataManager.SAVED_LEVEL = 0;
		LevelInterface.setMode(LevelInterface.MODE_GAME);
		LevelInterface game = Robolectric.buildActivity(LevelInterface.class).setup().get();
		click(DialogInterface.BUTTON_POSITIVE); // Start
		View field = game.field;
		GraphicsManager g = new GraphicsManager(LevelInterface.dm.widthPixels, LevelInterface.dm.heightPixels);
		// Integer division gives one cell's size in pixels, and any remainder of the box is
		// dropped.
		int w = g.getFieldBoxWidth() / Level.GRID_COLUMNS, h = g.getFieldBoxHeight() / Level.GRID_ROWS;
		int action = MotionEvent.ACTION_DOWN;
		float x = 0, y = 0;
		for (int[] cell : LEVEL_1_PATH) {
			// This is the centre of the cell: for cell {8, 2} with w = 30, x = offsetX + 60 + 15.
			float toX = LevelInterface.offsetX + w * cell[1] + w / 2, toY = LevelInterface.offsetY + h * cell[0] + h / 2;
			// The finger slides to the next cell's centre in small steps.
			for (int s = (action == MotionEvent.ACTION_DOWN) ? 4 : 1; s <= 4; s++) {
				// For the first cell s starts at 4, so a single ACTION_DOWN lands on its centre
				// rather than sliding in from (0, 0). Every later cell gets four ACTION_MOVE
				// events at quarter steps.
				field.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + (toX - x) * s / 4, y + (toY - y) * s / 4, 0));
				// No ACTION_UP is ever sent, so the finger is still down when it reaches the
				// Finish.
				action = MotionEvent.ACTION_MOVE;
			}
			x = toX;
			y = toY;
		}
		// Runs posted work so the completion dialog exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Level Completed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		click(DialogInterface.BUTTON_POSITIVE); // Next Level
		assertEquals("Level 2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Finger Runner 2 Lite - Level 2", game.getTitle().toString());
	}

	@Test
	public void theWholeFieldShowsInItsViewInTheGameAndTheDesigner() throws Exception {
		CachedDataManager.SAVED_LEVEL = 0;
		LevelInterface.setMode(LevelInterface.MODE_GAME);
		LevelInterface game = Robolectric.buildActivity(LevelInterface.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		GraphicsManager g = new GraphicsManager(LevelInterface.dm.widthPixels, LevelInterface.dm.heightPixels);
		// The field box's bottom edge must not pass the view's bottom.
		assertTrue(LevelInterface.offsetY + g.getFieldBoxHeight() <= ((View) game.field).getHeight());

		LevelDesignerInterface designer = LevelDesignerTest.openDesigner();
		LevelDesignerTest.newProject("Edge");
		View field = LevelDesignerTest.fieldView(designer);
		g = new GraphicsManager(LevelDesignerInterface.dm.widthPixels, LevelDesignerInterface.dm.heightPixels);
		assertTrue(LevelDesignerInterface.offsetY + g.getFieldBoxHeight() <= field.getHeight());
		// A path drawn into the bottom row takes a Start there.
		LevelDesignerTest.drag(field, 7, 8);
		LevelDesignerTest.popup(designer, 1, "Object Tool");
		LevelDesignerTest.tap(field, 8);
		assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("Start Location"));
	}

	/**
	 * Presses a button of the newest dialog, then drains the main looper so whatever the button
	 * posts has run.
	 */
	private static void click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
