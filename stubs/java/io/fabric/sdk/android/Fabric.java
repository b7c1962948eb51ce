// Stand-in for Fabric's kit loader (io.fabric.sdk.android.Fabric), which no registry serves.
// It only notes the kits it is given on this host; nothing leaves the machine.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
	private static Fabric instance;

	/** Starts once per process; later calls return the first instance. */
	public static synchronized Fabric with(Context context, Object... kits) {
		if (instance == null) {
			instance = new Fabric();
			Log.d("Fabric", "started with " + kits.length + " kit(s)");
		}
		return instance;
	}
}
