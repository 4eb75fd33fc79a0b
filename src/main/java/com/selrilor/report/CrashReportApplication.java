/*
 * Starts ACRA crash reporting when the application process starts, running ACRA.init before the
 * superclass onCreate.
 */
package com.selrilor.report;

import android.app.Application;

import com.selrilor.R;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports go out by mail, carry only the fields listed here, and are announced to the user
 * with a toast.
 */
@ReportsCrashes(mailTo = "crash.reports@mail.example", customReportContent = { ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
		ReportField.CUSTOM_DATA, ReportField.STACK_TRACE }, mode = ReportingInteractionMode.TOAST, resToastText = R.string.app_name, formKey = "")
public class CrashReportApplication extends Application {

	@Override
	public void onCreate() {
        ACRA.init(this);
		super.onCreate();
	}

}
