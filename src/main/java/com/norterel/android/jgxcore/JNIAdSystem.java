/*
 * initAd builds all three ads once on the UI thread. Every other call acts only on what initAd
 * made and checks for null first, so it does nothing before initAd or after freeAd. freeAd drops
 * the ads, and a later initAd builds them anew because it only checks the banner. mVideoLoaded is
 * the one value read off the UI thread. The video listener sets it and showRewardedVideo clears
 * it. onResume and onPause run on the caller's thread and only forward to the banner.
 */
package com.norterel.android.jgxcore;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Ads with the Mobile Ads SDK: a banner, an interstitial and a rewarded video, whose unit ids are
 * the AdMob* properties. The engine calls from the GL thread, so the ads are made and shown on the
 * UI thread. The interstitial's events go to OnAdInterstitialAdEvent and the rewarded video's to
 * OnAdVideoAdEvent, with these codes: 0 loaded, 1 opened, 2 closed, 3 failed to load. A closed ad
 * is loaded again. The video's reward amount goes to OnAdRewarded before it closes.
 */
public class JNIAdSystem {
	public static final int AD_LOADED = 0;
	public static final int AD_OPENED = 1;
	public static final int AD_CLOSED = 2;
	public static final int AD_FAILED = 3;

	/** showAd's align: the banner at the top of the screen, or at the bottom. */
	public static final int ALIGN_TOP = 0;
	public static final int ALIGN_BOTTOM = 1;

	private JNIApp mMainApp;
	private AdView mBanner = null;
	private InterstitialAd mInterstitial = null;
	private RewardedVideoAd mVideo = null;
	/**
	 * Written on the UI thread and read by hasRewardedVideo from the engine's thread.
	 */
	private volatile boolean mVideoLoaded = false;

	public JNIAdSystem(JNIApp app) {
		mMainApp = app;
	}

	public void initAd() {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The banner stands for all three ads: once it exists, a second initAd does
				// nothing until freeAd clears it.
				if (mBanner != null)
					return;
				MobileAds.initialize(mMainApp.mMainActivity, mMainApp.getProperty("AdMobAppId"));

				mBanner = new AdView(mMainApp.mMainActivity);
				mBanner.setAdSize(AdSize.BANNER);
				mBanner.setAdUnitId(mMainApp.getProperty("AdMobBannerId"));
				// Loaded here but not added to the layout; showAd adds it the first time it is
				// called.
				mBanner.loadAd(new AdRequest.Builder().build());

				mInterstitial = new InterstitialAd(mMainApp.mMainActivity);
				mInterstitial.setAdUnitId(mMainApp.getProperty("AdMobInterstitialAdId"));
				mInterstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						mMainApp.OnAdInterstitialAdEvent(AD_LOADED);
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						mMainApp.OnAdInterstitialAdEvent(AD_FAILED);
					}

					@Override
					public void onAdOpened() {
						mMainApp.OnAdInterstitialAdEvent(AD_OPENED);
					}

					@Override
					public void onAdClosed() {
						mMainApp.OnAdInterstitialAdEvent(AD_CLOSED);
						// Null after freeAd, so a close that arrives afterwards does not start a
						// new load.
						if (mInterstitial != null)
							mInterstitial.loadAd(new AdRequest.Builder().build());
					}
				});
				mInterstitial.loadAd(new AdRequest.Builder().build());

				mVideo = MobileAds.getRewardedVideoAdInstance(mMainApp.mMainActivity);
				mVideo.setRewardedVideoAdListener(new RewardedVideoAdListener() {
					@Override
					public void onRewardedVideoAdLoaded() {
						mVideoLoaded = true;
						mMainApp.OnAdVideoAdEvent(AD_LOADED);
					}

					@Override
					public void onRewardedVideoAdFailedToLoad(int errorCode) {
						// No load is retried here; only a close or a new initAd asks again.
						mMainApp.OnAdVideoAdEvent(AD_FAILED);
					}

					@Override
					public void onRewardedVideoAdOpened() {
						mMainApp.OnAdVideoAdEvent(AD_OPENED);
					}

					@Override
					public void onRewarded(RewardItem reward) {
						mMainApp.OnAdRewarded(reward.getAmount());
					}

					@Override
					public void onRewardedVideoAdClosed() {
						mMainApp.OnAdVideoAdEvent(AD_CLOSED);
						// Reloads at once so that the next video can be ready. mVideoLoaded turns
						// true only when that load finishes.
						loadVideo();
					}
				});
				loadVideo();
			}
		});
	}

	/** On the UI thread. */
	private void loadVideo() {
		// Null after freeAd, so a close arriving later loads nothing.
		if (mVideo != null)
			mVideo.loadAd(mMainApp.getProperty("AdMobRewardedVideoAdId"), new AdRequest.Builder().build());
	}

	public void freeAd() {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mBanner != null) {
					// Removed from the layout before destroy; showAd may never have added it.
					mMainApp.mMainLayout.removeView(mBanner);
					mBanner.destroy();
					mBanner = null;
				}
				// The interstitial gets no destroy call. Dropping the reference is what stops its
				// close listener from reloading.
				mInterstitial = null;
				if (mVideo != null) {
					mVideo.destroy(mMainApp.mMainActivity);
					mVideo = null;
				}
				// Cleared so that hasRewardedVideo reports 0 once the video is gone.
				mVideoLoaded = false;
			}
		});
	}

	/**
	 * The banner, centred, at the top (align ALIGN_TOP) or the bottom (any other align) of the
	 * screen, moved offset pixels away from that edge.
	 */
	public void showAd(final int align, final int offset) {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mBanner == null)
					return;
				// New params on each call, so a later showAd with the other align does not keep
				// the earlier edge rule.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				// With align 0 and offset 20 the banner sits 20 px below the top edge. With align
				// 1, or any value other than 0, it sits 20 px above the bottom edge.
				if (ALIGN_TOP == align) {
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.topMargin = offset;
				} else {
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.bottomMargin = offset;
				}
				// Added on the first show; after that only its params change.
				if (mBanner.getParent() == null)
					mMainApp.mMainLayout.addView(mBanner, params);
				else
					mBanner.setLayoutParams(params);
				// Needed because hideAd leaves the banner in the layout as GONE.
				mBanner.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideAd() {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mBanner != null)
					mBanner.setVisibility(View.GONE);
			}
		});
	}

	/** The banner's width and height in pixels. */
	public void getAdSize(int[] wh) {
		// Computed from the fixed banner size for this display, not from the view, so it works
		// even before initAd.
		wh[0] = AdSize.BANNER.getWidthInPixels(mMainApp.mMainActivity);
		wh[1] = AdSize.BANNER.getHeightInPixels(mMainApp.mMainActivity);
	}

	public void popupAd() {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Does nothing when no interstitial is ready. The engine learns that one is ready
				// from the AD_LOADED event.
				if (mInterstitial != null && mInterstitial.isLoaded())
					mInterstitial.show();
			}
		});
	}

	public void showRewardedVideo() {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mVideo != null && mVideo.isLoaded()) {
					// Cleared before show, so hasRewardedVideo stops offering a video that is
					// already playing.
					mVideoLoaded = false;
					mVideo.show();
				}
			}
		});
	}

	/** 1 when a rewarded video is loaded and not yet shown, else 0. */
	public int hasRewardedVideo() {
		return mVideoLoaded ? 1 : 0;
	}

	public void onResume() {
		if (mBanner != null)
			mBanner.resume();
	}

	public void onPause() {
		if (mBanner != null)
			mBanner.pause();
	}
}
