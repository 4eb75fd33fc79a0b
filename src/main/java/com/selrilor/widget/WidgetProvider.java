package com.selrilor.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.selrilor.SimpleChatApplication;

/**
 * The home-screen widget. FacadeAppWidget draws it; an update asks the facade to redraw the last
 * contact, or the account.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		SimpleChatApplication.getInstance(context.getApplicationContext()).getHandlerManager()
				.notifyHandler("update_user", "");
	}
}
