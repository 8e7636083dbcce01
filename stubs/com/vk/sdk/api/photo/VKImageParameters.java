/*
 * Stand-in for the old 1.x VK SDK's image parameters (see com.vk.sdk.VKSdk): the upload format.
 */
package com.vk.sdk.api.photo;

public class VKImageParameters {
	public static VKImageParameters pngImage() {
		return new VKImageParameters();
	}
}
