/*
 * onMessageReceived checks the static sAppBackground flag, set through setAppBackground, before
 * showing anything. It builds a notification from the data map's title and body. A tap starts the
 * intent from RemotePushService.getMainIntent.
 */
package com.norterel.android.push.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives remote push messages. A message that arrives while the app is in the background shows a
 * notification with the message's "title" and "body" that opens the game; in the foreground, or
 * when the message has neither, it shows none.
 */
public class FCMService extends FirebaseMessagingService {
	// A process that a message starts has no activity shown yet, so it begins in the background.
	private static volatile boolean sAppBackground = true;
	/**
	 * Incremented before each notify, so ids start at 1 and no notification replaces an earlier
	 * one.
	 */
	private static int sNotificationId = 0;

	public static void setAppBackground(boolean background) {
		sAppBackground = background;
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		if (!sAppBackground)
			return;

		Map<String, String> data = message.getData();
		// Nothing is shown only when both keys are missing. A message with just one key is shown
		// with the other field unset.
		if (data.get("title") == null && data.get("body") == null)
			return;

		Intent open = RemotePushService.getMainIntent(this);
		// The intent is started from a service context, which has no task of its own, so
		// FLAG_ACTIVITY_NEW_TASK is needed.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each new notification update the same
		// PendingIntent rather than create another.
		PendingIntent tap = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.sym_def_app_icon)
				.setContentTitle(data.get("title"))
				.setContentText(data.get("body"))
				.setContentIntent(tap)
				.setAutoCancel(true)
				.build();

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(++sNotificationId, notification);
	}
}
