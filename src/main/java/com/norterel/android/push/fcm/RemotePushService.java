/*
 * setMainActivity stores the activity's class in a static field. getMainIntent builds an explicit
 * intent to that class, or otherwise returns the launch intent the package manager gives for this
 * package.
 */
package com.norterel.android.push.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps which activity opens the game, for the push notifications. Only its class is kept, so the
 * activity itself is not held.
 */
public class RemotePushService {
	private static Class<? extends Activity> sMainActivity = null;

	public static void setMainActivity(Activity activity) {
		sMainActivity = activity.getClass();
	}

	/**
	 * The intent that opens the game: the kept activity, or the package's launcher activity when
	 * a message started the process before any activity.
	 */
	static Intent getMainIntent(Context context) {
		if (sMainActivity != null)
			return new Intent(context, sMainActivity);
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}
}
