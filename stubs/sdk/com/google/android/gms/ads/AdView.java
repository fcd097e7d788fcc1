/*
 * Stand-in for the Google Mobile Ads SDK (its support-library-era API), which this project does
 * not have. It holds only what JNIAdSystem calls: ads load at once without a network, the banner is
 * a plain box with the word "Ad", and showing an interstitial or a rewarded video reports it opened
 * and closed (a rewarded video its reward first). Nothing reaches an ad service.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** The banner: empty until loaded, then a grey box of its size with the word "Ad". */
public class AdView extends TextView {
	private AdSize mSize;
	private boolean mDestroyed = false;

	/**
	 * A TextView here, where the SDK's AdView is a ViewGroup that holds the ad.
	 */
	public AdView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
	}

	public void setAdSize(AdSize size) {
		mSize = size;
		requestLayout();
	}

	/**
	 * Ignored; the SDK throws on loadAd when the unit id or size is unset.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		MobileAds.post(new Runnable() {
			@Override
			public void run() {
				if (mDestroyed)
					return;
				setText("Ad");
				setBackgroundColor(Color.DKGRAY);
			}
		});
	}

	/** Nothing refreshes here, so pause and resume have nothing to hold. */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		mDestroyed = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mSize == null)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
			setMeasuredDimension(mSize.getWidthInPixels(getContext()), mSize.getHeightInPixels(getContext()));
	}
}
