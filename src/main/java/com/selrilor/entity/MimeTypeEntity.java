/*
 * Plain holder for a media item's url, file path, mime type and size, with width and height
 * starting at 0.
 */
package com.selrilor.entity;

public class MimeTypeEntity {



	public String url;
	public int width = 0;
	public int height = 0;
	public String mimeType;
	public String path;
}
