/*
 * Stand-in for the Facebook SDK, which this project does not have and which no registry serves
 * in the form the code uses. It holds only what FacebookPlatform calls: sign-in happens at once on
 * this device, the dialogs are plain dialogs showing what they were given, and nothing reaches
 * Facebook.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
	/**
	 * The token lives only in this field, so each new process starts signed out, unlike the SDK,
	 * which restores its cached token.
	 */
	private static AccessToken sCurrent;

	private final String mToken;
	private final Set<String> mPermissions;

	public AccessToken(String token, Collection<String> permissions) {
		mToken = token;
		mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	public static synchronized void setCurrentAccessToken(AccessToken token) {
		sCurrent = token;
	}

	public String getToken() {
		return mToken;
	}

	public Set<String> getPermissions() {
		return mPermissions;
	}
}
