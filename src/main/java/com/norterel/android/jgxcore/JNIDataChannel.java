/*
 * Wraps one int tag that is fixed at construction.
 */
package com.norterel.android.jgxcore;

/** Handed to the engine by createDataChannel; keeps the engine's tag. */
public class JNIDataChannel {
	private int mTag;

	public JNIDataChannel(int tag) {
		mTag = tag;
	}
}
