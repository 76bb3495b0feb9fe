/*
 * Robolectric tests that open the level designer, create a project named "Popups" through its
 * start dialog, then open a popup from a button and check the rows it lists before tapping one.
 * newProject() must run first in each test: it sets the designer field that pick() reads and
 * returns the content root, whose child 0 the tests touch as the field and whose child 1 they read
 * as the info line. Each step idles the main looper so posted work has run before the next check.
 */
package com.selrovia.fingerrunner2lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {
	/**
	 * Set by newProject() and read by pick(), so it holds the activity of the current test only.
	 */
	private LevelDesignerInterface designer;

	/** Opens the designer and creates a project through its start menu. */
	private ViewGroup newProject() {
		// Static, so it is set before the activity is built; setup() then runs the whole lifecycle
		// with this value in place.
		LevelDesignerInterface.intention = LevelDesignerInterface.INTENT_DESIGN;
		designer = Robolectric.buildActivity(LevelDesignerInterface.class).setup().get();
		LevelDesignerInterface.designerStartMsg.findViewById(R.id.designerNew).performClick();
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) create.findViewById(R.id.newProjectName)).setText("Popups");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the positive button before the content view is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (ViewGroup) ((ViewGroup) designer.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Taps the button, checks the popup's rows and taps the row with the given title. */
	private void pick(int button, List<String> titles, String title) {
		// The argument is a view id looked up in the designer, not a position.
		designer.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
		List<String> shown = new ArrayList<String>();
		View chosen = null;
		for (int i = 0; i < tracks.getChildCount(); i++) {
			View row = tracks.getChildAt(i);
			shown.add(((TextView) row.findViewById(R.id.title)).getText().toString());
			// If no row carries the title, chosen stays null and the click below throws; if
			// several do, the last one is kept.
			if (shown.get(i).equals(title)) {
				chosen = row;
			}
		}
		assertEquals(titles, shown);
		chosen.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing a row must also dismiss the popup.
		assertFalse(popup.isShowing());
	}

	private void touch(View field, int action) {
		long t = SystemClock.uptimeMillis();
		// Both events hit the centre at the current time, with no meta state: a 480×800 field is
		// touched at (240, 400).
		MotionEvent e = MotionEvent.obtain(t, t, action, field.getWidth() / 2, field.getHeight() / 2, 0);
		field.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void objectToolFromToolsPopupOpensObjectMenuOnPathCell() {
		View field = newProject().getChildAt(0);
		// A full tap on the field comes before the tool is switched.
		touch(field, MotionEvent.ACTION_DOWN);
		touch(field, MotionEvent.ACTION_UP);
		pick(1, Arrays.asList("Design Tool", "Viewer", "Object Tool", "Eraser Tool"), "Object Tool");
		touch(field, MotionEvent.ACTION_DOWN);
		String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
		// The title must carry a cell pair, as in "Select Object for (3,5)...".
		assertTrue(title, title.matches("Select Object for \\(\\d+,\\d+\\)\\.\\.\\."));
	}

	@Test
	public void newFieldFromLevelPopupAddsAndFocusesSecondField() {
		TextView info = (TextView) newProject().getChildAt(1);
		pick(2, Arrays.asList("Rename Project", "Set Time Limit", "Go to Field...", "New Field",
				"Delete This Field"), "New Field");
		// Expects the count to become 2 and the shown field to be the new second one.
		assertEquals("Popups - Field 2/2", info.getText().toString());
	}
}
