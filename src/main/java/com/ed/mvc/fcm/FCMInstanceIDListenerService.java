package com.ed.mvc.fcm;

import com.galsarex.config.LogFile;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Only logs the refreshed token. Nothing in this method stores it or sends it anywhere.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        LogFile.d("FCM", "Refreshed token: " + refreshedToken);
    }

}
