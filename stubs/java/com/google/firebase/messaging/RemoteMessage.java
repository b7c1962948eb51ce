// Stand-in for Firebase messaging's RemoteMessage (com.google.firebase.messaging.RemoteMessage), which
// no registry serves at a version that loads here. It is one incoming message: the string extras of
// the intent that delivered it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> data = new HashMap<String, String>();

	public RemoteMessage(Bundle bundle) {
		if (bundle == null) return;
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof String) data.put(key, (String) value);
		}
	}

	public Map<String, String> getData() {
		return data;
	}
}
