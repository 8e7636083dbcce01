/*
 * Paints over the thumbnail after ImageView has drawn it, and the lock check comes first. A locked
 * tile gets the dark fill and amber bar even when it is selected, while an unlocked selected tile
 * gets a green outline and an unlocked unselected tile shows the bare image. The lock state is a
 * field of this view, and selection is the View's own selected flag, which setShadow sets.
 */
package com.bravevia.catface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * One tile of the face chooser. It draws its own state over its thumbnail: a locked tile is
 * greyed out with a padlock bar, the chosen tile (its "shadow" is the selected state) has a
 * coloured frame.
 */
public class ShadowImageView extends ImageView {
	/**
	 * Starts locked, so a tile keeps its overlay until unlock is called.
	 */
	private boolean unLocked = false;
	private final Paint paint = new Paint();

	public ShadowImageView(Context context) {
		super(context);
	}

	/** Unlocks a tile that is free from the start. */
	public void unlock() {
		unlock(true);
	}

	/** Sets whether the tile is unlocked, as an ad or a stored unlock says. */
	public void unlock(boolean unLocked) {
		this.unLocked = unLocked;
		invalidate();
	}

	public boolean isUnLocked() {
		return unLocked;
	}

	public void setShadow(boolean shadow) {
		setSelected(shadow);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (!unLocked) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(170, 40, 40, 40));
			canvas.drawRect(0, 0, w, h, paint);
			paint.setColor(Color.rgb(255, 193, 7));
			// The bar spans 30–70% of the width and 45–75% of the height: on a 100×100 tile that
			// is x 30..70 and y 45..75.
			canvas.drawRect(w * 0.3f, h * 0.45f, w * 0.7f, h * 0.75f, paint);
		} else if (isSelected()) {
			paint.setStyle(Paint.Style.STROKE);
			// The stroke is a twelfth of the width but at least 4 px: a 96 px tile gets 8 and a 36
			// px tile gets 4. Half of the stroke lies beyond the view's edge.
			paint.setStrokeWidth(Math.max(4, w / 12f));
			paint.setColor(Color.rgb(0, 230, 118));
			canvas.drawRect(0, 0, w, h, paint);
		}
	}
}
