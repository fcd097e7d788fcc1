package com.norterel.android.jgxcore;

import android.content.Context;

public class OpenUDID {
	public static void syncContext(Context context) {}
	public static String getOpenUDIDInContext() { return null; }
	public static String generateOpenUDID() { return java.util.UUID.randomUUID().toString(); }
}
