/*
 * Stand-in for the Facebook SDK, which this project does not have and which no registry serves
 * in the form the code uses. It holds only what FacebookPlatform calls: sign-in happens at once on
 * this device, the dialogs are plain dialogs showing what they were given, and nothing reaches
 * Facebook.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	/** Every event this logger was given, as "name value params", oldest first. */
	public final List<String> events = new ArrayList<String>();

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	/**
	 * Only logs here; the SDK's activateApp reports an app activation to Facebook.
	 */
	public static void activateApp(Context context) {
		Log.i(TAG, "activateApp");
	}

	public static void deactivateApp(Context context) {
		Log.i(TAG, "deactivateApp");
	}

	private void keep(String name, Object value, Bundle params) {
		String event = name + (value == null ? "" : " " + value) + (params == null ? "" : " " + params);
		events.add(event);
		Log.i(TAG, event);
	}

	public void logEvent(String name) {
		keep(name, null, null);
	}

	public void logEvent(String name, double value) {
		keep(name, value, null);
	}

	public void logEvent(String name, Bundle params) {
		keep(name, null, params);
	}

	public void logEvent(String name, double value, Bundle params) {
		keep(name, value, params);
	}

	public void logPurchase(BigDecimal amount, Currency currency) {
		keep("purchase", amount + " " + currency.getCurrencyCode(), null);
	}

	public void logPurchase(BigDecimal amount, Currency currency, Bundle params) {
		keep("purchase", amount + " " + currency.getCurrencyCode(), params);
	}

	/**
	 * Only logs the count and keeps the list, where the SDK's flush sends the pending events.
	 */
	public void flush() {
		Log.i(TAG, "flush " + events.size() + " events");
	}
}
