/*
 * Stand-in for the Google Mobile Ads SDK (its support-library-era API), which this project does
 * not have. It holds only what JNIAdSystem calls: ads load at once without a network, the banner is
 * a plain box with the word "Ad", and showing an interstitial or a rewarded video reports it opened
 * and closed (a rewarded video its reward first). Nothing reaches an ad service.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** An ad that loads at once; shown, it reports opened then closed, and must be loaded again. */
public final class InterstitialAd {
	private AdListener mListener;
	private boolean mLoaded = false;

	public InterstitialAd(Context context) {
	}

	/**
	 * Ignored; the SDK throws on loadAd when no unit id was set.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		MobileAds.post(new Runnable() {
			@Override
			public void run() {
				mLoaded = true;
				if (mListener != null)
					mListener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
		if (!mLoaded)
			return;
		mLoaded = false;
		MobileAds.post(new Runnable() {
			@Override
			public void run() {
				if (mListener == null)
					return;
				mListener.onAdOpened();
				mListener.onAdClosed();
			}
		});
	}
}
