// Stand-in for Firebase instance id (com.google.firebase.iid.FirebaseInstanceId), which no registry
// serves at a version that loads here. No push service can be reached from this host, so there is
// no token: getToken() gives null, as before a token has been issued.
package com.google.firebase.iid;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) instance = new FirebaseInstanceId();
		return instance;
	}

	public String getToken() {
		return null;
	}
}
