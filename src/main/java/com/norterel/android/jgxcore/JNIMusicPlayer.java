package com.norterel.android.jgxcore;

public class JNIMusicPlayer {
	public JNIMusicPlayer(JNIApp app) {}
	public int play(String path, int offset, int count) { return 0; }
	public void pause() {}
	public void resume() {}
	public void stop() {}
	public void setVolume(int volume) {}
	public void checkDone() {}
	public void onPause() {}
	public void onResume() {}
}
