package com.norterel.android.push.fcm;

public class FCMService {
	public static void setAppBackground(boolean background) {}
}
