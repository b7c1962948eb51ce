// Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics), which no registry serves.
// The user fields the app sets go to the log; no crash report is sent.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	public static void setUserIdentifier(String identifier) {
		Log.d("Crashlytics", "user id " + identifier);
	}

	public static void setUserEmail(String email) {
		Log.d("Crashlytics", "user email " + email);
	}

	public static void setUserName(String name) {
		Log.d("Crashlytics", "user name " + name);
	}
}
