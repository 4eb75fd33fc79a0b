package com.selrilor.preference;

import android.app.AlertDialog;
import android.content.Context;

import com.selrilor.R;

/**
 * Shows the licences of the libraries the app is built with.
 */
public class LicenseDialog {

	private final Context context;

	public LicenseDialog(Context context) {
		this.context = context;
	}

	public AlertDialog createLicenseDialog() {
		return new AlertDialog.Builder(context).setTitle(R.string.license_title)
				.setMessage(R.string.license_text).setPositiveButton(R.string.close, null).create();
	}
}
