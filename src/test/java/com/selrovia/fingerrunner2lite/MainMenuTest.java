/*
 * Tests the start menu. It checks that MainMenu is the launcher activity, and that the licence
 * prompt appears and agreeing enables Start even with a cut-short data file. It also checks that
 * pressing back leaves the Start and Play dialogs open.
 */
package com.selrovia.fingerrunner2lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Test
	public void firstLaunchShowsEulaAndAgreeEnablesStart() throws Exception {
		// A launcher intent limited to this package; the first activity resolving it must be
		// MainMenu.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		assertEquals(MainMenu.class.getName(), entry.activityInfo.name);
		// Disagreed status makes the menu show the licence again on launch.
		CachedDataManager.EULA_STATUS = CachedDataManager.EULA_DISAGREED;
		// A data file cut short after its first line, as by an interrupted save.
		new File(DataManager.DIRECTORY).mkdirs();
		// Only the encoded title line is written, with nothing after it.
		Files.write(new File(DataManager.DIRECTORY, "fr2litedata.aero").toPath(),
				(DataManager.encode("Finger Runner 2 Lite") + "\n").getBytes());
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, launcher).setup().get();
		Button start = (Button) menu.findViewById(R.id.mainStart);
		assertFalse(start.isEnabled());
		// Polls up to 250 times at 20 ms, about 5 seconds, for the licence dialog, running posted
		// work each time.
		for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("End User License Agreement", shadowOf(eula).getTitle().toString());
		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(start.isEnabled());
		assertEquals(CachedDataManager.EULA_AGREED, CachedDataManager.EULA_STATUS);
		// Loading succeeds afterward despite the cut-short file written above.
		assertTrue(DataManager.loadData());
	}

	@Test
	public void backLeavesThePlayMenuShowingAsItDoesTheStartMenu() throws Exception {
		CachedDataManager.EULA_STATUS = CachedDataManager.EULA_AGREED;
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		Button startButton = (Button) menu.findViewById(R.id.mainStart);
		// Start is not enabled at once, so the test waits for it before clicking.
		LevelDesignerTest.waitFor(startButton::isEnabled);
		startButton.performClick();
		Dialog start = ShadowDialog.getLatestDialog();
		start.onBackPressed();
		// Back must not dismiss the Start dialog, and the same holds for Play below.
		assertTrue(start.isShowing());
		start.findViewById(R.id.mainPlay).performClick();
		Dialog play = ShadowDialog.getLatestDialog();
		play.onBackPressed();
		assertTrue(play.isShowing());
	}
}
