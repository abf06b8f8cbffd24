/*
 * Runs the launcher activity under Robolectric and, when a screen number is given, clicks the row
 * holding that number and brings up the activity the click started, with the real AudioService
 * bound. It then lays the window out at a fixed size, prints its visible texts and writes the
 * drawing to a PNG. main runs this one test through JUnitCore, so the start can be launched as a
 * plain program.
 */
package com.garbevik.acdc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start under Robolectric as the host: opens the launcher (and, with -Dstart.screen=NNNNNN, the screen
 * it opens for that row), prints the texts on screen and saves a PNG of it (-Dstart.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	/**
	 * The exit status is 0 when the test passed and 1 otherwise, after the stack trace of each
	 * failure has been printed.
	 */
	public static void main(String[] args) {
		Result result = new JUnitCore().run(AppStart.class);
		for (org.junit.runner.notification.Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// setup() takes the launcher through create, start and resume and makes it visible, so its
		// list exists when it is looked up below.
		Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		String screen = System.getProperty("start.screen", "");
		if (!screen.isEmpty()) {
			// the host's part: the screen binds the real playback service, and the services it starts run
			Application app = RuntimeEnvironment.getApplication();
			AudioService service = Robolectric.buildService(AudioService.class).create().get();
			// Robolectric hands this binder to any bindService call for AudioService, so the
			// screen gets the service built here.
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, AudioService.class), service.onBind(null));
			ListView list = activity.findViewById(android.R.id.list);
			// binarySearch needs SCREENS sorted ascending; a number missing from it gives a
			// negative index, and parseInt throws on a value that is not a number. The index is
			// passed as both position and id.
			int row = Arrays.binarySearch(HomeActivity.SCREENS, Integer.parseInt(screen));
			list.performItemClick(null, row, row);
			// getNextStartedActivity returns null when the click started no activity, and
			// getComponent would then throw.
			Intent started = shadowOf(activity).getNextStartedActivity();
			// The started intent is handed to the new controller, so the screen gets the extras
			// the launcher put in it.
			activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
					.asSubclass(Activity.class), started).setup().get();
			ScreenTest.pump(app, service);
		}
		View root = activity.getWindow().getDecorView();
		// 720x1280 pixels equals the 360x640 dp of the Config qualifiers at xhdpi, where one dp is
		// two pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		System.out.println("screen: " + activity.getClass().getSimpleName());
		print(root, "  ");
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		// The view must be measured and laid out before it is drawn; NATIVE graphics mode makes
		// the canvas hold real pixels.
		root.draw(new Canvas(bitmap));
		String png = System.getProperty("start.png", "target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + png);
	}

	/**
	 * An INVISIBLE or GONE view is skipped together with its whole subtree. Every TextView
	 * subclass with text is printed, buttons included, depth first and all with the same indent.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
