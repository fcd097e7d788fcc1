/*
 * Stand-in for the Facebook SDK, which this project does not have and which no registry serves
 * in the form the code uses. It holds only what FacebookPlatform calls: sign-in happens at once on
 * this device, the dialogs are plain dialogs showing what they were given, and nothing reaches
 * Facebook.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
	/**
	 * Public fields take the place of the SDK's getters, such as getContentTitle and
	 * getContentUrl.
	 */
	public final String contentTitle;
	public final String contentDescription;
	public final Uri contentUrl;
	public final Uri imageUrl;

	private ShareLinkContent(Builder b) {
		contentTitle = b.mTitle;
		contentDescription = b.mDescription;
		contentUrl = b.mContentUrl;
		imageUrl = b.mImageUrl;
	}

	public static class Builder {
		private String mTitle;
		private String mDescription;
		private Uri mContentUrl;
		private Uri mImageUrl;

		public Builder setContentTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setContentDescription(String description) {
			mDescription = description;
			return this;
		}

		public Builder setContentUrl(Uri url) {
			mContentUrl = url;
			return this;
		}

		public Builder setImageUrl(Uri url) {
			mImageUrl = url;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
