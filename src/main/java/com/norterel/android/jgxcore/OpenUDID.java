/*
 * syncContext must run before getOpenUDIDInContext. It loads the id from private preferences or,
 * on the first run, makes a random UUID string and commits it there. The id lives in a static
 * field, so later reads need no Context.
 */
package com.norterel.android.jgxcore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The app's device id: made once, then kept in the app's preferences. */
public class OpenUDID {
	private static final String PREFS = "openudid_prefs";
	private static final String KEY = "openudid";
	private static String sOpenUDID = null;

	/** Reads the id kept for this app, making and keeping a new one the first time. */
	public static void syncContext(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		sOpenUDID = prefs.getString(KEY, null);
		if (sOpenUDID == null) {
			sOpenUDID = generateOpenUDID();
			// commit writes before returning, so the id is stored when syncContext ends and a
			// later start reads the same one.
			prefs.edit().putString(KEY, sOpenUDID).commit();
		}
	}

	/** The id read by syncContext; null before it. */
	public static String getOpenUDIDInContext() {
		return sOpenUDID;
	}

	/** A new random id. */
	public static String generateOpenUDID() {
		return UUID.randomUUID().toString();
	}
}
