// Stand-in for Firebase messaging's service (com.google.firebase.messaging.FirebaseMessagingService),
// which no registry serves at a version that loads here. Each intent that starts it (action
// com.google.firebase.MESSAGING_EVENT in the manifest) is one message: it is handed to
// onMessageReceived on a worker thread, one at a time, and the service stops when the last is done.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (intent != null) onMessageReceived(new RemoteMessage(intent.getExtras()));
				} finally {
					stopSelf(startId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
