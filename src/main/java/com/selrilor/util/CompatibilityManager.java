/*
 * Static device checks: the SDK level against the Honeycomb and Gingerbread thresholds, and
 * whether Build.MODEL equals "Kindle Fire" exactly.
 */
package com.selrilor.util;

import android.os.Build;

public class CompatibilityManager {
	public static final String KINDLE_FIRE_MODEL = "Kindle Fire";

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean isHoneycomb() {
		return getSdkVersion() >=  Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static boolean isCompatiblePlayStoreAdmob(){
		return getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD;
	}
	
	public static boolean isKindleFire(){
		return Build.MODEL.equals(KINDLE_FIRE_MODEL);
	}

}
