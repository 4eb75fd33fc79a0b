/*
 * Holds a mutable pair of int values, one for landscape and one for portrait orientation.
 */
package com.selrilor.adapter.message;

public class Wallpaper {

	/**
	 * Four constant codes, 100 to 103; this class itself never reads them.
	 */
	public static final int WALLPAPER_CLASSIC = 100;
	public static final int WALLPAPER_2 = 101;
	public static final int WALLPAPER_3 = 102;
	public static final int WALLPAPER_4 = 103;

	private int landscape;
	private int portrait;

	public Wallpaper(int landscape, int portrait) {
		this.landscape = landscape;
		this.portrait = portrait;
	}

	public int getLandscape() {
		return landscape;
	}

	public void setLandscape(int landscape) {
		this.landscape = landscape;
	}

	public int getPortrait() {
		return portrait;
	}

	public void setPortrait(int portrait) {
		this.portrait = portrait;
	}
}
