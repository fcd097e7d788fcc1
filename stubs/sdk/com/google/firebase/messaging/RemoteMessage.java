/*
 * Stand-in for Firebase messaging: the served Firebase clients need AndroidX and Google Play
 * services, a host that does not run here, and the support-library-era client is not served. It
 * holds only what FCMService uses: a service that is handed messages, and a message carrying its
 * data; nothing reaches Firebase.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Firebase, getData here keeps every bundle key, including Firebase's reserved keys.
 */
public class RemoteMessage {
	private final Map<String, String> mData = new HashMap<String, String>();

	/** A message whose data are the bundle's strings. */
	public RemoteMessage(Bundle bundle) {
		for (String key : bundle.keySet())
			mData.put(key, bundle.getString(key));
	}

	public Map<String, String> getData() {
		return mData;
	}
}
