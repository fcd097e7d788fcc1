package com.norterel.android.jgxcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	public static boolean mAppRunning = false;
	@Override
	public void onReceive(Context context, Intent intent) {}
}
