/*
 * Tests the promo dialog against PromoServer, an HTTP server on this machine listening at the
 * app's R.string.web address. After launch, the activity fetches a promo list and image and builds
 * windowDialog, and the second Done shows it. Three cases are covered. When the server answers,
 * the English promo shows and Yes opens its store page. When there is no server, the dialog is
 * built but never shows. When the image is still pending at the second Done, no dialog exists.
 * Servers stop in finally, so the port is free for the next test.
 */
package com.bravevia.catface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import promo.PromoServer;

public class PromoTest extends AppTest {

	@Test
	public void theSecondDoneShowsTheFetchedPromoAndYesOpensItsLink() throws Exception {
		HttpServer server = PromoServer.start(RuntimeEnvironment.getApplication().getString(R.string.web));
		try {
			start();
			final AlertDialog promo = fetched();
			doneTwice();
			assertTrue(promo.isShowing());
			assertNotNull(((BitmapDrawable) ((ImageView) promo.findViewById(R.id.alert_image)).getDrawable()).getBitmap());
			// English, and not this app's own entry
			assertEquals("Try Stickers: funny stickers for your photos.", ((TextView) promo.findViewById(R.id.alert_text)).getText());
			assertEquals("Get it", promo.getButton(DialogInterface.BUTTON_POSITIVE).getText());
			assertEquals("Later", promo.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
			promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(0);
			Intent open = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals("https://play.google.com/store/apps/details?id=com.example.stickers", open.getDataString());
			// The replacement dialog appears only after background work, so the looper is run
			// until windowDialog changes.
			await(() -> ReflectionHelpers.getField(activity, "windowDialog") != promo);
			assertNotSame(promo, ReflectionHelpers.getField(activity, "windowDialog"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void noPromoShowsWhenTheListCannotBeFetched() throws Exception {
		start();
		// Even with no server, the activity builds windowDialog, and it must stay hidden after the
		// second Done.
		AlertDialog promo = fetched();
		doneTwice();
		assertFalse(promo.isShowing());
	}

	@Test
	public void theSecondDoneBeforeThePromoImageArrivesShowsNothing() throws Exception {
		HttpServer server = PromoServer.start(RuntimeEnvironment.getApplication().getString(R.string.web));
		final CountDownLatch image = new CountDownLatch(1);
		// Requests for /promo.png block on the latch and then get a 404, so no image arrives while
		// the test runs.
		server.createContext("/promo.png", exchange -> {
			try {
				image.await();
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		try {
			start();
			// imageLink stops being empty once the list has been read, so the image request is
			// already pending when Done comes twice.
			await(() -> !"".equals(ReflectionHelpers.getField(activity, "imageLink")));
			doneTwice();
			assertNull(ReflectionHelpers.getField(activity, "windowDialog"));
		} finally {
			// Opened before the server stops so that the blocked handler can answer and end.
			image.countDown();
			server.stop(0);
		}
	}

	/** The dialog that the list and its image were fetched for. */
	private AlertDialog fetched() throws InterruptedException {
		// If no dialog appears within 10 s, the wait ends quietly and this returns null.
		await(() -> ReflectionHelpers.getField(activity, "windowDialog") != null);
		return ReflectionHelpers.getField(activity, "windowDialog");
	}

	private void doneTwice() {
		// The first Done comes from a fresh shot, Back returns to step 2, and the second Done
		// follows. The idle second then lets delayed work run.
		shoot();
		click(R.id.ok);
		activity.onBackPressed();
		click(R.id.ok);
		idle(1000);
	}
}
