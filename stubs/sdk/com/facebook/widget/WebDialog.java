/*
 * Stand-in for the Facebook SDK, which this project does not have and which no registry serves
 * in the form the code uses. It holds only what FacebookPlatform calls: sign-in happens at once on
 * this device, the dialogs are plain dialogs showing what they were given, and nothing reaches
 * Facebook.
 */
package com.facebook.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.internal.PlainDialog;

public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Context mContext;
	private final Bundle mParams;
	private final OnCompleteListener mListener;

	WebDialog(Context context, Bundle params, OnCompleteListener listener) {
		mContext = context;
		mParams = params;
		mListener = listener;
	}

	/** A plain dialog with the request's message and receiver; OK completes it, Cancel cancels it. */
	public void show() {
		// Back or a touch outside closes this dialog without telling the listener, unlike the
		// SDK's dialog, which reports a cancel.
		PlainDialog.show(mContext, "Send request", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener == null)
					return;
				if (which == DialogInterface.BUTTON_POSITIVE)
					mListener.onComplete(mParams, null);
				else
					mListener.onComplete(null, new FacebookException("cancelled"));
			}
		}, mParams.getString("message"), mParams.getString("to"));
	}

	public static class RequestsDialogBuilder {
		private final Context mContext;
		private final Bundle mParams;
		private OnCompleteListener mListener;

		public RequestsDialogBuilder(Context context, Session session, Bundle params) {
			mContext = context;
			mParams = params == null ? new Bundle() : params;
		}

		public RequestsDialogBuilder setTo(String id) {
			mParams.putString("to", id);
			return this;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mContext, mParams, mListener);
		}
	}
}
