/*
 * Stand-in for the old 1.x VK SDK (no registry serves that API, and a sign-in service is not
 * rebuilt): the sign-in is plain. authorize() opens a session and hands the listener its new
 * token on the main thread; wakeUpSession() is true from then on.
 */
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class VKSdk {
	private static VKSdkListener sListener;
	private static VKAccessToken sToken;

	public static void initialize(VKSdkListener listener, String appId) {
		sListener = listener;
	}

	public static boolean wakeUpSession() {
		return sToken != null;
	}

	/**
	 * The scope is ignored and no sign-in screen opens, unlike the real SDK, which asks the user
	 * to log in.
	 */
	public static void authorize(String... scope) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				sToken = new VKAccessToken(UUID.randomUUID().toString());
				if (sListener != null)
					sListener.onReceiveNewToken(sToken);
			}
		});
	}
}
