package com.norterel.android.jgxcore;

public class JNIAudio {
	public JNIAudio() {}
	public void reset(int rate, int size, int channel) {}
	public void startDevice() {}
	public void stopDevice() {}
	public void onPause() {}
	public void onResume() {}
	private native int nativeFillBuffer(byte[] buffer);
}
