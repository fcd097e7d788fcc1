/*
 * Checks JNIApp's ad calls: where the banner is placed and how large it is, and in what order
 * rewarded-video and interstitial events reach Engine. initAd runs before each test. Each ad call
 * is followed by idling the main looper so that work posted there runs before the checks. Engine
 * callbacks that may come from other threads are awaited.
 */
package com.norterel.android.jgxcore;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.stream.Collectors;

import standin.Engine;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class JNIAdSystemTest {
	JNIApp app;

	@Before
	public void init() throws Exception {
		app = Host.launch().get().mMainApp;
		app.initAd();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bannerAtTheBottomWithItsSize() {
		app.showAd(1, 10);
		idle();
		// The banner is taken to be the last child added to mMainLayout.
		View b = app.mMainLayout.getChildAt(app.mMainLayout.getChildCount() - 1);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) b.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, p.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(10, p.bottomMargin);
		int[] wh = new int[2];
		app.getAdSize(wh);
		float d = b.getResources().getDisplayMetrics().density;
		// The size is 320x50 dp scaled by the display density and rounded; getAdSize and the
		// view's laid-out size must agree with it.
		assertEquals(asList(Math.round(320 * d), Math.round(50 * d), wh[0], wh[1]),
				asList(wh[0], wh[1], b.getWidth(), b.getHeight()));
		app.hideAd();
		assertEquals(View.GONE, b.getVisibility());
	}

	@Test
	public void rewardedVideoEventsAndReward() throws Exception {
		// No video is ready until the looper has run, so the first check gives 0 and the second
		// gives 1.
		assertEquals(0, app.hasRewardedVideo());
		idle();
		assertEquals(1, app.hasRewardedVideo());
		app.showRewardedVideo();
		idle();
		Engine.await("nativeOnAdVideoAdEvent(2)");
		// Interstitial calls are filtered out, so the rewarded-video calls must come as events 0
		// and 1, the reward 1.0, then event 2; only the first four are compared.
		assertEquals(asList("nativeOnAdVideoAdEvent(0)", "nativeOnAdVideoAdEvent(1)", "nativeOnAdRewarded(1.0)",
				"nativeOnAdVideoAdEvent(2)"), Engine.find("nativeOnAd").stream().filter(c -> !c.contains("Inter"))
				.collect(Collectors.toList()).subList(0, 4));
	}

	@Test
	public void interstitialEvents() throws Exception {
		idle();
		app.popupAd();
		idle();
		Engine.await("nativeOnAdInterstitialAdEvent(2)");
		assertEquals(asList("nativeOnAdInterstitialAdEvent(0)", "nativeOnAdInterstitialAdEvent(1)",
				"nativeOnAdInterstitialAdEvent(2)"), Engine.find("nativeOnAdInterstitialAdEvent").subList(0, 3));
	}
}
