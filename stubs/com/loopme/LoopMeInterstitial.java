/*
 * Stand-in for the LoopMe ad SDK's interstitial (no registry serves that SDK, and an ad network
 * is not rebuilt). It answers like a network with no ad to serve: load() reports a failed load
 * and isReady() stays false. Only a test's call to serveOneAd() gives the next load() an ad;
 * show() of a ready ad plays it: shown, the video reaches its end, hidden.
 */
package com.loopme;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class LoopMeInterstitial {

	public interface Listener {
		void onLoopMeInterstitialLoadSuccess(LoopMeInterstitial interstitial);

		void onLoopMeInterstitialLoadFail(LoopMeInterstitial interstitial, LoopMeError error);

		void onLoopMeInterstitialShow(LoopMeInterstitial interstitial);

		void onLoopMeInterstitialHide(LoopMeInterstitial interstitial);

		void onLoopMeInterstitialClicked(LoopMeInterstitial interstitial);

		void onLoopMeInterstitialLeaveApp(LoopMeInterstitial interstitial);

		void onLoopMeInterstitialExpired(LoopMeInterstitial interstitial);

		void onLoopMeInterstitialVideoDidReachEnd(LoopMeInterstitial interstitial);
	}

	private static boolean adWaiting = false;
	private final List<Listener> listeners = new ArrayList<Listener>();
	private boolean ready = false;

	public LoopMeInterstitial(Activity activity, String appKey) {
	}

	/** For tests only: the network has one ad for the next load(). */
	public static void serveOneAd() {
		adWaiting = true;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/**
	 * Listeners are called inside load() itself, before it returns, whereas the real SDK reports
	 * the result later, once its network has answered.
	 */
	public void load() {
		ready = adWaiting;
		adWaiting = false;
		for (Listener l : new ArrayList<Listener>(listeners)) {
			if (ready)
				l.onLoopMeInterstitialLoadSuccess(this);
			else
				l.onLoopMeInterstitialLoadFail(this, new LoopMeError("No ads found"));
		}
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		if (!ready)
			return;
		ready = false;
		for (Listener l : new ArrayList<Listener>(listeners)) {
			l.onLoopMeInterstitialShow(this);
			l.onLoopMeInterstitialVideoDidReachEnd(this);
			l.onLoopMeInterstitialHide(this);
		}
	}
}
