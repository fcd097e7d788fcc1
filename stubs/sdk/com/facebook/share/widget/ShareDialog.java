/*
 * Stand-in for the Facebook SDK, which this project does not have and which no registry serves
 * in the form the code uses. It holds only what FacebookPlatform calls: sign-in happens at once on
 * this device, the dialogs are plain dialogs showing what they were given, and nothing reaches
 * Facebook.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.PlainDialog;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	public static void show(Activity activity, ShareLinkContent content) {
		// Shows the content in a local dialog instead of the SDK's share flow.
		PlainDialog.show(activity, "Share", null, content.contentTitle, content.contentDescription,
				content.contentUrl == null ? null : content.contentUrl.toString(),
				content.imageUrl == null ? null : content.imageUrl.toString());
	}
}
