package com.norterel.android.jgxcore;

public class JNIHttpHub {
	public JNIHttpHub(JNIApp app) {}
	public void initThread(int count) {}
	public void freeThreads() {}
	public void Update() {}
	public Object request(String url, int cobj, int async, int priority, int flag) { return null; }
	private native void nativeOnRequestDone(int cobj, int status, byte[] data);
}
