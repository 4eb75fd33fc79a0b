/*
 * Forwards page views and events to the shared Google Analytics tracker; the constructor opens a
 * session and close ends it, after which the application replaces this object with a new one.
 */
package com.selrilor;

import android.app.Activity;
import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Tracker {
	
	private GoogleAnalyticsTracker tracker;
    
    public Tracker(Context context){
    	// getInstance returns one shared tracker, so every Tracker object drives that same
    	// session.
    	tracker = GoogleAnalyticsTracker.getInstance();
    	tracker.startNewSession("UA-XXXXXXXX-X", 10,
    			context);
    }
    
    public void viewPage(String namePage) {
		tracker.trackPageView(namePage);
	}

	public void track(Activity a,	String category, String action, String label, int value) {
		tracker.trackEvent(category, action, label, value);
	}
	
	public void close(){
		tracker.stopSession();
	}

}
