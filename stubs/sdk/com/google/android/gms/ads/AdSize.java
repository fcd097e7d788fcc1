/*
 * Stand-in for the Google Mobile Ads SDK (its support-library-era API), which this project does
 * not have. It holds only what JNIAdSystem calls: ads load at once without a network, the banner is
 * a plain box with the word "Ad", and showing an interstitial or a rewarded video reports it opened
 * and closed (a rewarded video its reward first). Nothing reaches an ad service.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** A size in dp. */
public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int mWidth;
	private final int mHeight;

	public AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidthInPixels(Context context) {
		// Plain dp times density; the SDK also reads -1 as full width and -2 as auto height.
		return Math.round(mWidth * context.getResources().getDisplayMetrics().density);
	}

	public int getHeightInPixels(Context context) {
		return Math.round(mHeight * context.getResources().getDisplayMetrics().density);
	}
}
