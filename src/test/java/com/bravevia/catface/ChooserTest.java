/*
 * Tests the face chooser and the overlay view psv. They check which tiles start unlocked, that a
 * tap selects one tile and puts its face on the overlay, that dragging and pinching move and scale
 * the face only in step two, that an ad unlocks a locked tile for good, and that an action reaches
 * the analytics log. Positions are measured from pixels: the overlay is drawn into a bitmap and
 * its fully opaque pixels are bounded. Touches are built MotionEvents dispatched straight to the
 * view, with coordinates in the view's own space.
 */
package com.bravevia.catface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.loopme.LoopMeInterstitial;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class ChooserTest extends AppTest {

	@Test
	public void tappingAnUnlockedTileShowsItsFaceAndShadowsItAlone() {
		start();
		RelativeLayout chooser = (RelativeLayout) view(R.id.catchooser);
		assertEquals(23, chooser.getChildCount());
		// Of the 23 tiles, indexes 0..17 start unlocked and 18..22 start locked.
		for (int i = 0; i < 23; i++)
			assertEquals(i < 18, tile(i).isUnLocked());
		tile(2).performClick();
		tile(5).performClick();
		// After taps on tiles 2 and 5, only the last tile tapped is selected.
		for (int i = 0; i < 23; i++)
			assertEquals(i == 5, tile(i).isSelected());
		Bitmap face = BitmapFactory.decodeResource(activity.getResources(), R.drawable.cat_face_06); // bgs_big[5]
		Bitmap overlay = draw(view(R.id.psv));
		assertEquals(face.getPixel(face.getWidth() / 2, face.getHeight() / 2),
				overlay.getPixel(overlay.getWidth() / 2, overlay.getHeight() / 2));
	}

	@Test
	public void theFaceMovesAndScalesByTouchInStepTwoOnly() {
		start();
		shoot();
		tile(0).performClick();
		View psv = view(R.id.psv);
		Rect face = bounds(psv);
		// A drag of 30, 20 must shift the opaque bounds by exactly that amount.
		drag(psv, 30, 20);
		Rect moved = bounds(psv);
		assertEquals(face.left + 30, moved.left);
		assertEquals(face.top + 20, moved.top);

		touch(psv, MotionEvent.ACTION_DOWN, 100, 200);
		// The second finger goes down at x 200, giving a 100 px spread. POINTER_DOWN carries
		// pointer index 1, packed into the action word by ACTION_POINTER_INDEX_SHIFT.
		touch(psv, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200, 200, 200);
		touch(psv, MotionEvent.ACTION_MOVE, 125, 200, 175, 200); // the fingers half as far apart
		touch(psv, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 125, 200, 175, 200);
		touch(psv, MotionEvent.ACTION_UP, 125, 200);
		// The spread went from 100 px to 50 px, so the face must end up half as wide, within 2 px
		// for rounding.
		assertEquals(moved.width() / 2, bounds(psv).width(), 2);

		// After Done (step three), the same drag must leave the face where it was.
		click(R.id.ok);
		Rect done = bounds(psv);
		drag(psv, 30, 20);
		assertEquals(done, bounds(psv));
	}

	@Test
	public void aLockedTileUnlocksOnlyAfterItsAdAndStaysUnlocked() {
		start();
		// Tile 22 is locked, so a tap asks first, in a dialog whose image is cat_face_22_but.
		tile(22).performClick();
		AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		assertSame(activity.getDrawable(R.drawable.cat_face_22_but).getConstantState(),
				((ImageView) unlock.findViewById(R.id.alert_image)).getDrawable().getConstantState());
		// Yes with no ad ready: the stub's load fails unless serveOneAd ran, so the dontloaded
		// message shows and the tile stays locked.
		unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(activity.getString(R.string.dontloaded), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(tile(22).isUnLocked());

		// Arms the stub's next load(). The new activity's load takes that ad, so Yes plays it and
		// unlocks the tile.
		LoopMeInterstitial.serveOneAd();
		start();
		tile(22).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(tile(22).isUnLocked());
		assertEquals("1", activity.getSharedPreferences("var_" + activity.getPackageName(), Context.MODE_PRIVATE)
				.getString("unlocked5", ""));
		// A fresh activity reads the stored flag back: tile 22 stays unlocked, while tile 21,
		// never paid for, is still locked.
		start();
		assertTrue(tile(22).isUnLocked());
		assertFalse(tile(21).isUnLocked());
	}

	@Test
	public void anActionSendsItsEventThroughTheAppTracker() throws InterruptedException {
		startAtStepThree();
		click(R.id.save);
		// With dry run set by Host, hits appear in the GAv4 log. The test looks for a Save action
		// in the Progress category with label 1.
		BooleanSupplier recorded = () -> ShadowLog.getLogsForTag("GAv4").stream()
				.anyMatch(log -> log.msg.contains("ea=Save, ec=Progress, el=1"));
		// The hit is logged only after background work, so the looper is run until the entry
		// appears.
		await(recorded);
		assertTrue(recorded.getAsBoolean());
	}

	private ShadowImageView tile(int i) {
		return (ShadowImageView) ((RelativeLayout) view(R.id.catchooser)).getChildAt(i);
	}

	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Where the overlay draws: the bounds of its opaque pixels. */
	private static Rect bounds(View view) {
		Bitmap bitmap = draw(view);
		// Starts inverted (left at the width, right at 0) so the first union sets every edge. If
		// no pixel has alpha 255, the rect stays inverted. Antialiased edges with lower alpha are
		// left out.
		Rect r = new Rect(bitmap.getWidth(), bitmap.getHeight(), 0, 0);
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) >>> 24 == 0xff)
					r.union(x, y);
		return r;
	}

	private static void drag(View view, float dx, float dy) {
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
		touch(view, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
	}

	/** One touch event with a finger at each x, y pair. */
	private static void touch(View view, int action, float... xy) {
		// Pointer ids run 0, 1, … in order, so each pointer's index equals its id.
		int fingers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// downTime and eventTime are 0, with no meta state or buttons, precision 1, and device,
		// edge flags, source and flags all 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
