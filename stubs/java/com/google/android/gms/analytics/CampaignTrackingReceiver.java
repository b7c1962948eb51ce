// Stand-in for Play services analytics' install-referrer receiver
// (com.google.android.gms.analytics.CampaignTrackingReceiver), which no registry serves.
// The app hands it the INSTALL_REFERRER broadcast; the campaign goes to the log.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent == null ? null : intent.getStringExtra("referrer");
		Log.d("Analytics", "campaign " + referrer);
	}
}
