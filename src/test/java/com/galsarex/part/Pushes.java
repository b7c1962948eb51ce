package com.galsarex.part;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Account;
import start.Start;

/** The push service's part in the push tests: it delivers a message to this phone, and the user taps what shows. */
public final class Pushes {
	private Pushes() {
	}

	/** A message the server sends to, about from: type n (CHAT, MOOD...) with the text, as the app's pushes carry it. */
	public static Bundle message(Account from, Account to, String n, String text) {
		Bundle b = new Bundle();
		b.putString("iparttitle", "You have news");
		b.putString("ipartmsg", "Someone wrote to you");
		b.putString("ps", "{\"n\":\"" + n + "\",\"o\":\"" + from.no + "\",\"p\":\"" + from.no + "\",\"relation\":\"1\",\"messages\":\"" + text
				+ "\",\"rno\":\"" + to.no + "\"}");
		return b;
	}

	/** Delivers a GCM message as the push service does (the c2dm broadcast) and runs the service it starts; the notifications then shown. */
	public static List<Notification> gcm(Bundle data) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(data));
		Start.runUntil(100, () -> false);
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null && (started.getComponent() == null
				|| !GCMIntentService.class.getName().equals(started.getComponent().getClassName())))
			;
		if (started == null)
			throw new AssertionError("GCMIntentService did not start");
		Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
		return notifications();
	}

	public static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The user taps the notification: the screen its intent opens (through a receiver, if it is a broadcast). */
	public static Intent tap(Notification n) throws Exception {
		n.contentIntent.send();
		return Start.nextStarted(5000);
	}
}
