/*
 * Stand-in for the old 1.x VK SDK's activity hooks (see VKSdk). The plain sign-in opens no
 * activity of its own, so there is nothing to follow or to hand results to.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
	public static void onCreate(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
