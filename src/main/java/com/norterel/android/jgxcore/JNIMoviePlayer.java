package com.norterel.android.jgxcore;

public class JNIMoviePlayer {
	public JNIMoviePlayer(JNIApp app) {}
	public void play(String path, int frame, int x, int y, int w, int h) {}
	public void stop() {}
}
