package com.norterel.android.push.fcm;

import android.app.Activity;

public class RemotePushService {
	public static void setMainActivity(Activity activity) {}
}
