/*
 * Sets up the game activity. It stores ad unit ids, loading-screen messages and a splash flag as
 * app properties, then builds the Facebook bridge and registers itself with the push service. Its
 * lifecycle callbacks pass resume, pause and activity results to the bridge. They also keep the
 * push service's background flag in step with whether the app is visible and focused.
 */
package com.norterel.android.citypooltw;

import android.content.Intent;
import android.os.Bundle;

import com.norterel.android.facebook.FacebookPlatform;
import com.norterel.android.jgxcore.SimpleActivity;
import com.norterel.android.push.fcm.FCMService;
import com.norterel.android.push.fcm.RemotePushService;

public class MainActivity extends SimpleActivity {

	FacebookPlatform mFacebookPlatform = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Ad unit ids
		mMainApp.setProperty("AdMobAppId", "ca-app-pub-0000000000000000~0000000000");
		mMainApp.setProperty("AdMobBannerId", "ca-app-pub-0000000000000000/0000000001");
		mMainApp.setProperty("AdMobInterstitialAdId", "ca-app-pub-0000000000000000/0000000002");
		mMainApp.setProperty("AdMobRewardedVideoAdId", "ca-app-pub-0000000000000000/0000000003");

		// Like the ad ids, these messages are stored before super.onCreate, so they already exist
		// when the base class runs its own setup.
		mMainApp.setProperty("Preparing", "正在準備遊戲數據……");
		mMainApp.setProperty("Extracting", "正在展開遊戲數據……");
		mMainApp.setProperty("ExtractError", "展開遊戲數據錯誤,請重試。");

		mMainApp.setProperty("AutoHideSplashScreen", "false");

		super.onCreate(savedInstanceState);

		// The bridge is created after super.onCreate. onResume and onPause dereference it, and the
		// platform calls them only after onCreate has returned.
		mFacebookPlatform = new FacebookPlatform(this);

        RemotePushService.setMainActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the whole process once the activity is destroyed, so no part of the app keeps
		// running.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
	@Override
	public void onResume() {
		super.onResume();
		mFacebookPlatform.onResume();

		FCMService.setAppBackground(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mFacebookPlatform.onPause();

		FCMService.setAppBackground(true);
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing window focus marks the app as backgrounded even while the activity is still
		// resumed.
		FCMService.setAppBackground(!hasFocus);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passing results on lets a login started through the bridge reach its callback manager.
		mFacebookPlatform.handleActivityResult(requestCode, resultCode, data);
	}
}
