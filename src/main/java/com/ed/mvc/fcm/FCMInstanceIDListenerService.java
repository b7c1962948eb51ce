package com.ed.mvc.fcm;

import com.galsarex.config.LogFile;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        LogFile.d("FCM", "Refreshed token: " + refreshedToken);
        // Kept where the GCM registration keeps its id, so the next login sends it as push_token.
        if (refreshedToken != null)
            getSharedPreferences("SYSTEM_STATIC_DATA", MODE_PRIVATE).edit().putString("register_id", refreshedToken)
                    .putString("token_type", "fcm").commit();
    }

}
