/*
 * Stand-in for the Facebook SDK, which this project does not have and which no registry serves
 * in the form the code uses. It holds only what FacebookPlatform calls: sign-in happens at once on
 * this device, the dialogs are plain dialogs showing what they were given, and nothing reaches
 * Facebook.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.PlainDialog;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
	public static void show(Activity activity, AppInviteContent content) {
		// Shows the URLs in a local dialog instead of the SDK's invite flow.
		PlainDialog.show(activity, "Invite", null, content.applinkUrl, content.previewImageUrl);
	}
}
