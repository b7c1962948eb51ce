// Stand-in for Firebase instance id's service (com.google.firebase.iid.FirebaseInstanceIdService),
// which no registry serves at a version that loads here. An intent that starts it (action
// com.google.firebase.INSTANCE_ID_EVENT in the manifest) tells of a token change: onTokenRefresh runs.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

	public void onTokenRefresh() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
