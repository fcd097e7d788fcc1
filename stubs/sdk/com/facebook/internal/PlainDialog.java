/*
 * Stand-in for the Facebook SDK, which this project does not have and which no registry serves
 * in the form the code uses. It holds only what FacebookPlatform calls: sign-in happens at once on
 * this device, the dialogs are plain dialogs showing what they were given, and nothing reaches
 * Facebook.
 */
package com.facebook.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class PlainDialog {
	/** Shows title and the non-empty lines given, with OK and Cancel; returns the dialog shown. */
	public static AlertDialog show(Context context, String title, DialogInterface.OnClickListener listener, String... lines) {
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			if (line != null && line.length() > 0)
				text.append(text.length() > 0 ? "\n" : "").append(line);
		}
		return new AlertDialog.Builder(context).setTitle(title).setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).show();
	}
}
