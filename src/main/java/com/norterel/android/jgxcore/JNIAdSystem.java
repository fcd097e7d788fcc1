package com.norterel.android.jgxcore;

public class JNIAdSystem {
	public JNIAdSystem(JNIApp app) {}
	public void initAd() {}
	public void freeAd() {}
	public void showAd(int align, int offset) {}
	public void hideAd() {}
	public void getAdSize(int[] wh) {}
	public void popupAd() {}
	public void showRewardedVideo() {}
	public int hasRewardedVideo() { return 0; }
	public void onResume() {}
	public void onPause() {}
}
