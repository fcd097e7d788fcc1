/*
 * Stand-in for the Google Mobile Ads SDK (its support-library-era API), which this project does
 * not have. It holds only what JNIAdSystem calls: ads load at once without a network, the banner is
 * a plain box with the word "Ad", and showing an interstitial or a rewarded video reports it opened
 * and closed (a rewarded video its reward first). Nothing reaches an ad service.
 */
package com.google.android.gms.ads;

/**
 * Lacks the SDK's onAdClicked, onAdImpression and onAdLeftApplication.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	/** A load that failed; this stand-in's loads do not fail. */
	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}
}
