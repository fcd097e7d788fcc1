/*
 * Checks that FCMService turns a message with a title and a body into a notification only while
 * MainActivity is not in the foreground. The activity from Host.launch is paused through its
 * controller between two deliveries of the same message, so the first shows nothing and the second
 * shows one. The notification's tap intent must open MainActivity.
 */
package com.norterel.android.push.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.norterel.android.citypooltw.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
	@Test
	public void messageShowsNotificationOnlyInTheBackground() throws Exception {
		ActivityController<MainActivity> c = Host.launch();
		FCMService service = Robolectric.buildService(FCMService.class).create().get();
		ShadowNotificationManager shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
		Bundle data = new Bundle();
		data.putString("title", "Pool");
		data.putString("body", "Your turn");
		service.onMessageReceived(new RemoteMessage(data));
		// The activity is still resumed, so no notification is posted.
		assertEquals(0, shown.size());
		c.pause();
		service.onMessageReceived(new RemoteMessage(data));
		assertEquals(1, shown.size());
		Notification n = shown.getAllNotifications().get(0);
		assertEquals("Pool", shadowOf(n).getContentTitle());
		assertEquals("Your turn", shadowOf(n).getContentText());
		// contentIntent is a PendingIntent; its shadow exposes the Intent saved in it.
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// A data-only message (a silent update) shows nothing.
		Bundle silent = new Bundle();
		silent.putString("sync", "inventory");
		service.onMessageReceived(new RemoteMessage(silent));
		assertEquals(1, shown.size());
	}
}
