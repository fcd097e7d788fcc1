package com.norterel.android.jgxcore;

import android.app.Activity;
import android.graphics.Typeface;

public class JNIGraphUtils {
	public JNIGraphUtils(Activity activity) {}
	public void setFontFace(Typeface typeface) {}
}
