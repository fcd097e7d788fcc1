/*
 * Stand-in for the Facebook SDK, which this project does not have and which no registry serves
 * in the form the code uses. It holds only what FacebookPlatform calls: sign-in happens at once on
 * this device, the dialogs are plain dialogs showing what they were given, and nothing reaches
 * Facebook.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	/** The stand-in signs in without another activity, so no result is ever its own. */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					// Always false here, where the SDK's manager returns true for the request
					// codes of its own login and share screens.
					return false;
				}
			};
		}
	}
}
