// Stand-in for Firebase Instance ID (not available here): a per-install token made once and kept.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId	sInstance	= new FirebaseInstanceId();
	private String							iToken;

	public static FirebaseInstanceId getInstance() {
		return sInstance;
	}

	public synchronized String getToken() {
		if (iToken == null) {
			iToken = UUID.randomUUID().toString().replace("-", "");
		}
		return iToken;
	}
}
