/*
 * Stand-in for Firebase messaging: the served Firebase clients need AndroidX and Google Play
 * services, a host that does not run here, and the support-library-era client is not served. It
 * holds only what FCMService uses: a service that is handed messages, and a message carrying its
 * data; nothing reaches Firebase.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing calls onMessageReceived here, unlike Firebase's service, which hands each incoming
 * message to it.
 */
public class FirebaseMessagingService extends Service {
	/** Called with each message that reaches the app. */
	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
