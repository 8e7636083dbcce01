/*
 * Base for the activity tests. Host.install prepares the Robolectric application before each test,
 * and the helpers then build MainActivity, press its views and advance the main looper's clock so
 * that posted work runs. Tests walk the app in order: start, then shoot (Start, Shot and one fake
 * preview frame), then Done. Each helper idles after acting, so the next assertion sees the
 * result. The fields hold the latest start(), and calling it again replaces them.
 */
package com.bravevia.catface;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity as Robolectric creates it, after the host's part; helpers to drive it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceYuvImage.class)
public abstract class AppTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void installHost() {
		Host.install();
	}

	MainActivity start() {
		// setup() runs create, start, resume and visible, and the focus change then gives the
		// window focus as well.
		controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
		activity = controller.get();
		idle(0);
		return activity;
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) {
		view(id).performClick();
		idle(0);
	}

	void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	Camera camera() {
		// Read by reflection from MainActivity's private mCam, so it gives whatever camera the
		// activity holds now, which can be none.
		return ReflectionHelpers.getField(activity, "mCam");
	}

	/** A new MainActivity, through a shot to Done: step 3 with the captured picture. */
	void startAtStepThree() {
		start();
		shoot();
		click(R.id.ok);
	}

	/** Start, Shot and the next preview frame: step 2 with the photo. */
	void shoot() {
		click(R.id.start_btn);
		click(R.id.shot);
		frame();
	}

	/** The camera's next preview frame (NV21): a white top-left quarter on black. */
	void frame() {
		Camera.Size size = camera().getParameters().getPreviewSize();
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// NV21 holds width×height luma bytes followed by half as many chroma bytes. The chroma is
		// 128 (neutral), so the frame is grey. Luma is 235 where the column is below width/2 and
		// the row is below height/2, and 16 elsewhere. A 640×480 preview gives 460800 bytes.
		for (int i = 0; i < nv21.length; i++)
			nv21[i] = (byte) (i >= size.width * size.height ? 128
					: i % size.width < size.width / 2 && i / size.width < size.height / 2 ? 235 : 16);
		shadowOf(camera()).invokePreviewCallback(nv21);
		idle(0);
	}

	/** Runs the main looper while background work goes on, until the condition holds (10 s at most). */
	void await(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 20 ms give the 10 s cap. Running out of time returns quietly rather than
		// failing, so callers check the condition again afterwards.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle(0);
		}
	}
}
