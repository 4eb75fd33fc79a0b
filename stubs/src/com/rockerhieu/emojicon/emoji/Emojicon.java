/* Replacement for the emojicon library's Emojicon: one emoji character. */
package com.rockerhieu.emojicon.emoji;

public class Emojicon {
	private final String emoji;

	public Emojicon(int codePoint) {
		this.emoji = new String(Character.toChars(codePoint));
	}

	public String getEmoji() {
		return emoji;
	}
}
