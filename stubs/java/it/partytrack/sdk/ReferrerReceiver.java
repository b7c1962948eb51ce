// Stand-in for Partytrack's install-referrer receiver (it.partytrack.sdk.ReferrerReceiver), which no
// registry serves. The app hands it the INSTALL_REFERRER broadcast; it notes the referrer in the log.
package it.partytrack.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent == null ? null : intent.getStringExtra("referrer");
		Log.d("Partytrack", "install referrer " + referrer);
	}
}
