/*
 * Hands the AssetManager to native code through its one static native method.
 */
package com.norterel.android.jgxcore;

import android.content.res.AssetManager;

/**
 * The engine reads the game's assets through the AssetManager that initApp hands it here.
 */
public class JNIStream {
	public static native void nativeSetAssetManager(AssetManager assetManager);
}
