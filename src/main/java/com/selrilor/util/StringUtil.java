package com.selrilor.util;

public class StringUtil {

	/** Cuts text longer than max characters and marks the cut with "..."; null stays null. */
	public static String truncate(String text, int max) {
		if (text == null || text.length() <= max) return text;
		return text.substring(0, max) + "...";
	}
}
