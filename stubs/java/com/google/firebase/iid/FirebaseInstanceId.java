// Stand-in for Firebase instance id (com.google.firebase.iid.FirebaseInstanceId), which no registry
// serves at a version that loads here. No push service can be reached from this host, so the id is
// issued here: getToken() gives a random token on its first call and the same one after.
package com.google.firebase.iid;

import java.math.BigInteger;
import java.security.SecureRandom;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;
	private String token;

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) instance = new FirebaseInstanceId();
		return instance;
	}

	public synchronized String getToken() {
		if (token == null) token = new BigInteger(128, new SecureRandom()).toString(16);
		return token;
	}
}
