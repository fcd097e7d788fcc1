/*
 * Keeps the one Typeface passed to setFontFace, replacing any earlier one; the activity given to
 * the constructor is not kept.
 */
package com.norterel.android.jgxcore;

import android.app.Activity;
import android.graphics.Typeface;

/** Handed to the engine by getGraphUtils; holds the font face initApp loads from FontName. */
public class JNIGraphUtils {
	private Typeface mFontFace = null;

	public JNIGraphUtils(Activity activity) {
	}

	public void setFontFace(Typeface typeface) {
		mFontFace = typeface;
	}
}
