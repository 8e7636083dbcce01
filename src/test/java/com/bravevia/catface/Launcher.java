/*
 * Runs as a JUnit test only so that Robolectric can host the app, and leaves a screenshot behind.
 * The promo server listens at the app's R.string.web address, Host.install supplies the device
 * state, and the activity class is looked up by name from the package's launch intent rather than
 * named in code. Six seconds of looper time let posted and delayed work run before the decor view
 * is drawn into a bitmap and saved as PNG.
 */
package com.bravevia.catface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import promo.PromoServer;

/**
 * Starts the app as a device would, with Robolectric as its host (not a test: `mvn test -Dtest=Launcher`):
 * the promo server, the host's part, MainActivity from the manifest's launcher entry, the first
 * 6 seconds of its main looper; then it writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Started before the activity is built so the app's promo fetch after launch finds it. It
		// is stopped only once the screenshot has been written.
		HttpServer server = PromoServer.start(app.getString(R.string.web));
		Host.install();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent is passed along, so the activity sees the same intent a home-screen
		// launch would give it.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().windowFocusChanged(true).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// A relative path resolves against the working directory, which under Maven is the project
		// root.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.stop(0);
		System.out.println("Screen: " + file.getAbsolutePath());
	}
}
