/* Stand-in for the Facebook Android SDK's Settings (sign-in service, not rebuilt). */
package com.facebook;

public class Settings {
	/** Whether login goes through the Facebook app; the stand-in records it only. */
	public static boolean KATANA_PROTOCOL = true;
}
