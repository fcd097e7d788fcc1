/*
 * Stand-in for the Google Mobile Ads SDK (its support-library-era API), which this project does
 * not have. It holds only what JNIAdSystem calls: ads load at once without a network, the banner is
 * a plain box with the word "Ad", and showing an interstitial or a rewarded video reports it opened
 * and closed (a rewarded video its reward first). Nothing reaches an ad service.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {
	/** Nothing here needs the app id: the ads load without a service. */
	public static void initialize(Context context, String appId) {
	}

	public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		return new PlainRewardedVideoAd();
	}

	/** Ad events come on the main thread, after the call that caused them. */
	static void post(Runnable event) {
		new Handler(Looper.getMainLooper()).post(event);
	}

	/** A video that loads at once; shown, it reports opened, a reward of 1 "reward", closed. */
	private static class PlainRewardedVideoAd implements RewardedVideoAd {
		private RewardedVideoAdListener mListener;
		private boolean mLoaded = false;

		@Override
		public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
			mListener = listener;
		}

		@Override
		public void loadAd(String adUnitId, AdRequest request) {
			post(new Runnable() {
				@Override
				public void run() {
					mLoaded = true;
					if (mListener != null)
						mListener.onRewardedVideoAdLoaded();
				}
			});
		}

		@Override
		public boolean isLoaded() {
			return mLoaded;
		}

		@Override
		public void show() {
			if (!mLoaded)
				return;
			mLoaded = false;
			post(new Runnable() {
				@Override
				public void run() {
					if (mListener == null)
						return;
					mListener.onRewardedVideoAdOpened();
					// The reward comes between opened and closed with nothing in between, where
					// the SDK gives it once the video has been watched, and its item also has
					// getType.
					mListener.onRewarded(new RewardItem() {
						@Override
						public int getAmount() {
							return 1;
						}
					});
					mListener.onRewardedVideoAdClosed();
				}
			});
		}

		@Override
		public void destroy(Context context) {
			mListener = null;
			mLoaded = false;
		}
	}
}
