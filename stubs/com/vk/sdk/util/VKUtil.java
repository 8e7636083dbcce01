/*
 * Stand-in for the old 1.x VK SDK's utilities (see com.vk.sdk.VKSdk).
 */
package com.vk.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.math.BigInteger;
import java.security.MessageDigest;

public class VKUtil {
	/** The SHA-1 hex of each signing certificate of the package, or null if it can't be read. */
	public static String[] getCertificateFingerprint(Context context, String packageName) {
		try {
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
			String[] result = new String[signatures.length];
			for (int i = 0; i < signatures.length; i++) {
				byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[i].toByteArray());
				result[i] = String.format("%040x", new BigInteger(1, digest));
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}
}
