/*
 * Prepares the shared Robolectric application before MainActivity is built. It fixes the package
 * signature, grants the network permissions, puts analytics in dry run and registers two cameras.
 * AppTest calls it before each test, and Launcher calls it before building the activity.
 */
package com.bravevia.catface;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.Signature;
import android.hardware.Camera;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** The host's part that a device does for an installed app, and no more. */
final class Host {
	static void install() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("catface release key".getBytes())};
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		GoogleAnalytics.getInstance(app).setDryRun(true); // hits stay on this machine
		// Two cameras, so the app can switch between them. MainActivityTest clears these to check
		// the single-camera case.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id; // 0 back, 1 front
			ShadowCamera.addCameraInfo(id, info);
		}
	}
}
