/*
 * Stand-in for the Facebook SDK, which this project does not have and which no registry serves
 * in the form the code uses. It holds only what FacebookPlatform calls: sign-in happens at once on
 * this device, the dialogs are plain dialogs showing what they were given, and nothing reaches
 * Facebook.
 */
package com.facebook;

import android.content.Context;

public class Session {
	/**
	 * Empty, unlike the SDK's constructor, which restores cached tokens.
	 */
	public Session(Context context) {
	}
}
