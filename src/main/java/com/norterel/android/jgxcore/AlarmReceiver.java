/*
 * Turns an alarm broadcast into a status-bar notification. The broadcast's extras name the
 * activity to open and supply the notification's text. The same extras are copied onto the tap
 * intent, so the opened activity sees every value the alarm carried.
 */
package com.norterel.android.jgxcore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The target of LocalPushNotification's alarms. Unless the game is running, it shows the alarm's
 * notification: desc as the title, message as the text; a tap opens the entry activity with the
 * alarm's extras.
 */
public class AlarmReceiver extends BroadcastReceiver {
	/** Set by JNIApp while the game has the focus. */
	public static boolean mAppRunning = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Checked first, so no notification, intent or pending intent is made while the flag is
		// set.
		if (mAppRunning)
			return;

		String todokey = intent.getStringExtra("todokey");

		Intent open = new Intent();
		open.setComponent(new ComponentName(intent.getStringExtra("package"), intent.getStringExtra("entry")));
		// Copies all of the alarm's extras, package and entry included, onto the launch intent.
		open.putExtras(intent);
		// Needed because the activity is started from a receiver, which is outside any activity
		// task.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// One id per key, as request code too, so that each key keeps its own extras.
		int id = todokey.hashCode();
		// FLAG_UPDATE_CURRENT makes a later alarm with the same key replace the extras held by the
		// existing pending intent instead of keeping the old ones.
		PendingIntent tap = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.sym_def_app_icon)
				.setContentTitle(intent.getStringExtra("desc"))
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(tap)
				.setAutoCancel(true)
				.build();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Because the id is the same, a second alarm with one key replaces the notification
		// already shown instead of adding another.
		manager.notify(id, notification);
	}
}
