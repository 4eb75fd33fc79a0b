package com.selrilor.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises a "latitude,longitude" pair, as a message holding a position or the q parameter of
 * a maps link gives it.
 */
public class Coordinates {

	private static final Pattern PAIR = Pattern
			.compile("\\s*([-+]?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*([-+]?\\d{1,3}(?:\\.\\d+)?)\\s*");

	/**
	 * True when the whole text is a decimal latitude in -90..90 and longitude in -180..180,
	 * separated by a comma.
	 */
	public boolean parse(String text) {
		if (text == null) return false;
		Matcher matcher = PAIR.matcher(text);
		if (!matcher.matches()) return false;
		double lat = Double.parseDouble(matcher.group(1));
		double lng = Double.parseDouble(matcher.group(2));
		return Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
	}
}
