/*
 * Replacement for the multitouch PhotoSortrView that the app's layout names (no registry serves
 * it): an overlay that shows one image, which one finger drags and two fingers scale while
 * moving is allowed. Only what MainActivity calls.
 */
package org.metalev.multitouch.photosortr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PhotoSortrView extends View {
	private Drawable image;
	private boolean canMove;
	private float centerX = Float.NaN, centerY, scale = 1;
	private float lastX, lastY, lastSpan;

	public PhotoSortrView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the drawable resId in place of the image before, centred at its own size. */
	public void setImages(Context context, int resId) {
		image = context.getResources().getDrawable(resId);
		centerX = Float.NaN;
		scale = 1;
		invalidate();
	}

	public void setCanMove(boolean canMove) {
		this.canMove = canMove;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!canMove || image == null)
			return false;
		boolean up = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
		int finger = up && event.getActionIndex() == 0 ? 1 : 0; // the finger that stays down
		float x = event.getX(finger), y = event.getY(finger);
		float span = event.getPointerCount() > 1 && !up
				? (float) Math.hypot(event.getX(1) - x, event.getY(1) - y) : 0;
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			if (span > 0 && lastSpan > 0)
				scale *= span / lastSpan;
			else if (span == 0 && lastSpan == 0) {
				centerX += x - lastX;
				centerY += y - lastY;
			}
			invalidate();
		}
		lastX = x;
		lastY = y;
		lastSpan = span;
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (image == null)
			return;
		if (Float.isNaN(centerX)) {
			centerX = getWidth() / 2f;
			centerY = getHeight() / 2f;
		}
		float halfW = image.getIntrinsicWidth() * scale / 2, halfH = image.getIntrinsicHeight() * scale / 2;
		image.setBounds((int) (centerX - halfW), (int) (centerY - halfH), (int) (centerX + halfW), (int) (centerY + halfH));
		image.draw(canvas);
	}
}
