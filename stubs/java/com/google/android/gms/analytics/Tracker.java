// Stand-in for Play services analytics' Tracker (com.google.android.gms.analytics.Tracker), which no
// registry serves. It keeps the values set on it and adds them to every hit; a hit goes to the log,
// as no collection server can be had here.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final Map<String, String> values = new HashMap<String, String>();

	Tracker(String trackingId) {
		values.put("&tid", trackingId);
	}

	/** No crash can be reported from this host, so the setting changes nothing. */
	public void enableExceptionReporting(boolean enable) {
	}

	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	public synchronized void set(String key, String value) {
		if (value == null) values.remove(key);
		else values.put(key, value);
	}

	/** The hit's own values win over those kept on the tracker. */
	public synchronized void send(Map<String, String> hit) {
		Map<String, String> all = new HashMap<String, String>(values);
		all.putAll(hit);
		Log.d("Analytics", "hit " + all);
	}
}
