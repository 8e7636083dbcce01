/*
 * Stand-in for the old 1.x VK SDK's error (see com.vk.sdk.VKSdk); the plain sign-in raises none.
 */
package com.vk.sdk.api;

public class VKError {
}
