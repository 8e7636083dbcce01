/*
 * A Robolectric shadow, installed by AppTest's @Config, that takes over YuvImage.compressToJpeg.
 * It reads only the Y bytes that fall inside rect, makes each one an opaque grey ARGB pixel, and
 * has Bitmap encode the result as JPEG at the requested quality.
 */
package com.bravevia.catface;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The device's YUV-to-JPEG encoder, which Robolectric's graphics lack (compressToJpeg writes
 * nothing there). A plain stand-in: the frame's luminance, as a grey JPEG.
 */
@Implements(YuvImage.class)
public class DeviceYuvImage {
	@RealObject
	private YuvImage real;

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		byte[] nv21 = real.getYuvData();
		int[] pixels = new int[rect.width() * rect.height()];
		for (int i = 0; i < pixels.length; i++) {
			// The row is rect.top + i / rect.width() and the column is rect.left + i %
			// rect.width(), with a stride of the full image width. For a rect at 10, 5, i = 0
			// reads byte 5 × width + 10.
			int y = nv21[(rect.top + i / rect.width()) * real.getWidth() + rect.left + i % rect.width()] & 0xff;
			pixels[i] = 0xff000000 | y << 16 | y << 8 | y;
		}
		return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}
}
