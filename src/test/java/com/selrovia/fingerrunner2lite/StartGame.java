/*
 * Resolves the launcher activity through the package manager and builds it with that explicit
 * intent. It then polls briefly for a dialog before dumping visible text and PNG screenshots.
 * show() and print() walk the view tree depth-first, so lines print in child order.
 */
package com.selrovia.fingerrunner2lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the game as Android would, under Robolectric: `mvn test -Dtest=StartGame`. It launches the
 * manifest's launcher activity, prints what the screen and the dialog on top of it say, and writes
 * a screenshot of each to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// found.get(0) takes the first match; with no launcher activity the list is empty and it
		// throws.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launcher)
				.setup().get();
		// At most 100 rounds of 20 ms, about 2 s of sleep. Each round idles the looper so posted
		// work can open a dialog, and the loop stops as soon as one exists.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// FileOutputStream does not create parent folders.
		new File("target").mkdirs();
		System.out.println("== Screen: " + activity.getClass().getSimpleName());
		show(activity.getWindow().getDecorView(), "target/screen.png");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may be absent or already dismissed; only a showing one is dumped.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog");
			show(dialog.getWindow().getDecorView(), "target/dialog.png");
		}
	}

	private static void show(View root, String png) throws Exception {
		print(root);
		// Sized from the laid-out root; createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(screenshot: " + png + ")");
	}

	private static void print(View view) {
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty text is left out, and disabled views are marked.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
