/*
 * Every public call posts its work to the UI thread, and only code there reads or changes
 * mVideoView, so it needs no lock. play removes any movie already showing, then adds a new
 * VideoView at the given margins and starts it; stop only removes. done compares the ending view
 * with mVideoView, so a view already replaced or stopped reports nothing. Engine callbacks go
 * through the GL view's queueEvent.
 */
package com.norterel.android.jgxcore;

import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * A movie over the game, in a VideoView in the game frame. The engine calls from the GL thread, so
 * the view is made and removed on the UI thread. When the movie ends (or cannot be played) the view
 * goes and the engine hears nativeOnMoviePlayDone; a touch on it gives nativeOnMovieTouched. Both
 * reach the engine on the GL thread.
 */
public class JNIMoviePlayer {
	private JNIApp mMainApp;
	private VideoView mVideoView = null;

	public JNIMoviePlayer(JNIApp app) {
		mMainApp = app;
	}

	/** Plays the movie file at x, y (pixels of the game frame), w by h. frame is not used. */
	public void play(final String path, int frame, final int x, final int y, final int w, final int h) {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				remove();
				final VideoView view = new VideoView(mMainApp.mMainActivity);
				// With top-left gravity, leftMargin and topMargin become the view's offset in
				// pixels inside the frame.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.LEFT | Gravity.TOP);
				params.leftMargin = x;
				params.topMargin = y;
				view.setLayoutParams(params);
				// Places the video surface above the GL surface, which is what lets the movie show
				// over the game.
				view.setZOrderMediaOverlay(true);
				view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						done(view);
					}
				});
				view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						done(view);
						// Returning true marks the error as handled, so the completion listener is
						// not called for it as well.
						return true;
					}
				});
				view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							mMainApp.mGLView.queueEvent(new Runnable() {
								@Override
								public void run() {
									mMainApp.nativeOnMovieTouched();
								}
							});
						}
						// Every touch is consumed, so none reaches the game below. Only
						// ACTION_DOWN is passed on, once per touch.
						return true;
					}
				});
				mMainApp.mGameFrame.addView(view);
				// Set before start so that a completion or error from this view matches mVideoView
				// in done.
				mVideoView = view;
				view.setVideoPath(path);
				view.start();
			}
		});
	}

	public void stop() {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				remove();
			}
		});
	}

	/** On the UI thread: the movie that is showing ends; the engine hears it. */
	private void done(VideoView view) {
		if (view != mVideoView)
			return;
		remove();
		mMainApp.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				mMainApp.nativeOnMoviePlayDone();
			}
		});
	}

	private void remove() {
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			mMainApp.mGameFrame.removeView(mVideoView);
			mVideoView = null;
		}
	}
}
