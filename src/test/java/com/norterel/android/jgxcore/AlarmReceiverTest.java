/*
 * Schedules, cancels and fires local notifications through JNIApp under Robolectric's alarm and
 * notification shadows. The first test runs the same schedule, cancel and fire sequence with
 * window focus on and then off. It checks that a notification appears only when the game lacks
 * focus and that its tap opens MainActivity with the userdata. The second test checks that
 * cancelAllLocal leaves nothing for a new LocalPushNotification to load.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norterel.android.citypooltw.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	@Test
	public void firedAlarmShowsItsNotificationUnlessTheGameRuns() throws Exception {
		ActivityController<MainActivity> c = Host.launch();
		MainActivity a = c.get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager shown = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
		// Scheduled once, before the loop, so only the first cancelLocal finds it.
		a.mMainApp.scheduleLocalByDate(200, 0, 1, 10, 0, 0, "gone", "x", "x", "");
		for (boolean running : new boolean[] {true, false}) {
			a.mMainApp.scheduleLocalByInterval(60, "key", "Come back", "Pool", "{}");
			a.mMainApp.cancelLocal("gone");
			// Exactly one alarm must remain each round. That needs the date alarm gone, and
			// scheduling "key" again in the second round must not leave two.
			assertEquals(1, alarms.getScheduledAlarms().size());
			c.windowFocusChanged(running);
			alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
			shadowOf(Looper.getMainLooper()).idle();
			// Focus true counts as running, so nothing is shown. After the false round the total
			// is 1, because the running round added none.
			assertEquals(running ? 0 : 1, shown.size());
		}
		Notification n = shown.getAllNotifications().get(0);
		assertEquals("Pool", shadowOf(n).getContentTitle());
		assertEquals("Come back", shadowOf(n).getContentText());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("{}", tap.getStringExtra("userdata"));
	}

	@Test
	public void cancelAllStaysCancelledAtTheNextStart() throws Exception {
		MainActivity a = Host.launch().get();
		a.mMainApp.scheduleLocalByInterval(60, "a", "x", "x", "");
		a.mMainApp.scheduleLocalByDate(200, 0, 1, 10, 0, 0, "b", "x", "x", "");
		a.mMainApp.cancelAllLocal();
		// onDestroy runs before the reload, so the empty list is what must be kept for the next
		// start.
		a.mMainApp.onDestroy();
		assertTrue(new LocalPushNotification(a).mNotifications.isEmpty());
	}
}
