/*
 * Stand-in for the Facebook SDK, which this project does not have and which no registry serves
 * in the form the code uses. It holds only what FacebookPlatform calls: sign-in happens at once on
 * this device, the dialogs are plain dialogs showing what they were given, and nothing reaches
 * Facebook.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
	public static final int SUCCESS = 0;
	public static final int CANCEL = 1;
	public static final int ERROR = 2;

	private static final LoginManager sInstance = new LoginManager();

	private FacebookCallback<LoginResult> mCallback;
	private int mNextOutcome = SUCCESS;

	public static LoginManager getInstance() {
		return sInstance;
	}

	/**
	 * Ignores the CallbackManager and keeps one callback, replacing any earlier one.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	/** Makes the next login end as SUCCESS, CANCEL or ERROR; the one after succeeds again. */
	public void setNextOutcome(int outcome) {
		mNextOutcome = outcome;
	}

	/** Signs in at once with a token made here, and reports the outcome to the registered callback. */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		int outcome = mNextOutcome;
		mNextOutcome = SUCCESS;
		// The callback runs before this call returns, where the SDK reports through
		// onActivityResult after its login screen closes.
		if (outcome == SUCCESS) {
			AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), permissions);
			AccessToken.setCurrentAccessToken(token);
			if (mCallback != null)
				mCallback.onSuccess(new LoginResult(token));
		} else if (mCallback != null) {
			if (outcome == CANCEL)
				mCallback.onCancel();
			else
				mCallback.onError(new FacebookException("login failed"));
		}
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
