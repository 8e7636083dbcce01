/*
 * Stand-in for the old 1.x VK SDK's image to upload (see com.vk.sdk.VKSdk).
 */
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {
	public final Bitmap imageData;

	public VKUploadImage(Bitmap imageData, VKImageParameters parameters) {
		// Unlike the SDK, the parameters argument is not kept.
		this.imageData = imageData;
	}
}
