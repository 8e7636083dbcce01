/*
 * Stand-in for the old 1.x VK SDK's access token (see VKSdk): the session's token.
 */
package com.vk.sdk;

public class VKAccessToken {
	public final String accessToken;

	VKAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
