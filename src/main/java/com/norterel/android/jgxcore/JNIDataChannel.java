package com.norterel.android.jgxcore;

public class JNIDataChannel {
	public JNIDataChannel(int tag) {}
}
