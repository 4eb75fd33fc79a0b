/*
 * Abstract base for an upload component. It holds a context, a default file name and a content
 * type, and subclasses supply the background task, the intent and the callbacks for pre-send,
 * upload and saving a file.
 */
package com.selrilor.upload;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;

public abstract class ComponentUpload {
	private String fileContentType;
	private String defaultNameFile;
	protected Context context;
	private int code;

	public ComponentUpload(Context context, String defaultNameFile) {
		super();
		this.context = context;
		this.defaultNameFile = defaultNameFile;
		// The content type starts as generic binary until setFileContentType replaces it.
		this.fileContentType = "application/octet-stream";
	}
	
	public int getCode() {
		return code;
	}

	public abstract AsyncTask<Bundle, Integer, Void> getTask();

	public abstract void createOnPreSend(Bundle resource);
	
	public abstract void onFileUpload(Bundle bundle); 

	public abstract Intent buildIntent();
	
	public abstract void onSaveFile(String nameFile, File fileSave);

	public String getDefaultNameFile() {
		return defaultNameFile;
	}
	
	
	public String getFileContentType() {
		return fileContentType;
	}

	public void setFileContentType(String fileContentType) {
		this.fileContentType = fileContentType;
	}

}
