package com.selrilor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The app's process-wide singleton outlives a Robolectric test; each test starts from a new one
 * on its own application context.
 */
public class TestApp {

	public static SimpleChatApplication fresh() {
		try {
			Field field = SimpleChatApplication.class.getDeclaredField("application");
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return SimpleChatApplication.getInstance(context());
	}

	public static SimpleChatApplication app() {
		return SimpleChatApplication.getInstance(context());
	}

	public static SharedPreferences pref() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
