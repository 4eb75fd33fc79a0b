/* Stand-in for Google Play services' AdSize (ad service, not rebuilt). */
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
