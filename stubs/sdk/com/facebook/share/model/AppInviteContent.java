/*
 * Stand-in for the Facebook SDK, which this project does not have and which no registry serves
 * in the form the code uses. It holds only what FacebookPlatform calls: sign-in happens at once on
 * this device, the dialogs are plain dialogs showing what they were given, and nothing reaches
 * Facebook.
 */
package com.facebook.share.model;

public final class AppInviteContent {
	/**
	 * Public fields take the place of the SDK's getApplinkUrl and getPreviewImageUrl getters.
	 */
	public final String applinkUrl;
	public final String previewImageUrl;

	private AppInviteContent(Builder b) {
		applinkUrl = b.mApplinkUrl;
		previewImageUrl = b.mPreviewImageUrl;
	}

	public static class Builder {
		private String mApplinkUrl;
		private String mPreviewImageUrl;

		public Builder setApplinkUrl(String url) {
			mApplinkUrl = url;
			return this;
		}

		public Builder setPreviewImageUrl(String url) {
			mPreviewImageUrl = url;
			return this;
		}

		public AppInviteContent build() {
			return new AppInviteContent(this);
		}
	}
}
