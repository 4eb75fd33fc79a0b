package com.selrilor.adapter.message;

/**
 * A smiley: its drawable, the text key typed for it and the drawable's name, which
 * ImageGetterSmile resolves.
 */
public class Emoticon {

	private final int id;
	private final String key;
	private final String name;

	public Emoticon(int id, String key, String name) {
		this.id = id;
		this.key = key;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Replaces every occurrence of token in the text, taken literally, by an image tag of this
	 * smiley.
	 */
	public String replace(String text, String token) {
		return text.replace(token, "<img src=\"" + name + "\">");
	}
}
