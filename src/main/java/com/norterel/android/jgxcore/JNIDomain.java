package com.norterel.android.jgxcore;

import java.io.File;

public class JNIDomain {
	public JNIDomain(File file) {}
	public void setCookie(String key, String value, int flags, boolean secure) {}
	public String getCookie(String key) { return null; }
}
