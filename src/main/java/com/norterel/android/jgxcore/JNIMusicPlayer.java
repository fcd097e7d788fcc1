/*
 * One MediaPlayer at a time lives in mPlayer: play replaces it, and stop and checkDone release it.
 * The engine's pause clears mFocusPaused while focus loss in onPause sets it, so onResume restarts
 * only music that focus loss stopped. The completion listener only records the finished player in
 * mEnded, which is volatile because it is written without the lock. checkDone releases that player
 * only if it is still the current one.
 */
package com.norterel.android.jgxcore;

import android.media.MediaPlayer;

import java.io.FileInputStream;

/**
 * Background music. The engine keeps its music inside its data files, so a piece is a byte range
 * of a file. The engine calls from the GL thread and the window focus from the UI thread, so every
 * call holds the object's lock. A piece that has ended is released by checkDone, on the update
 * thread, so that its player is not released under a call of the engine.
 */
public class JNIMusicPlayer {
	private MediaPlayer mPlayer = null;
	private volatile MediaPlayer mEnded = null;
	private boolean mFocusPaused = false;
	private int mVolume = 100;

	public JNIMusicPlayer(JNIApp app) {
	}

	/** Plays count bytes of the file from offset, in place of any piece; 1 if it started, else 0. */
	public synchronized int play(String path, int offset, int count) {
		stop();
		MediaPlayer player = new MediaPlayer();
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			// The descriptor with offset and count limits playback to that byte range. The stream
			// itself is closed in finally on success and failure alike.
			player.setDataSource(in.getFD(), offset, count);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mEnded = mp;
				}
			});
			player.prepare();
			// Example: volume 100 gives 1.0f and 50 gives 0.5f, the same for both channels.
			player.setVolume(mVolume / 100.0f, mVolume / 100.0f);
			player.start();
		} catch (Exception e) {
			// On failure the new player is released and mPlayer stays null, since stop already
			// cleared it.
			e.printStackTrace();
			player.release();
			return 0;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		mPlayer = player;
		return 1;
	}

	public synchronized void pause() {
		// Clearing the flag keeps onResume from undoing a pause the engine asked for.
		mFocusPaused = false;
		if (mPlayer != null && mPlayer.isPlaying())
			mPlayer.pause();
	}

	public synchronized void resume() {
		if (mPlayer != null && !mPlayer.isPlaying())
			mPlayer.start();
	}

	public synchronized void stop() {
		mFocusPaused = false;
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	/** 0 (silent) to 100 (full); kept for the pieces that follow. */
	public synchronized void setVolume(int volume) {
		mVolume = volume;
		if (mPlayer != null)
			mPlayer.setVolume(volume / 100.0f, volume / 100.0f);
	}

	/** Releases the piece once it has ended; the next play starts afresh. */
	public synchronized void checkDone() {
		// A completion from an earlier, replaced player never matches mPlayer, so a new piece is
		// not released for an old completion.
		if (mPlayer != null && mPlayer == mEnded) {
			mEnded = null;
			mPlayer.release();
			mPlayer = null;
			mFocusPaused = false;
		}
	}

	/** Focus lost: playing music pauses until focus returns. Music the engine paused stays paused. */
	public synchronized void onPause() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			mFocusPaused = true;
		}
	}

	public synchronized void onResume() {
		if (mFocusPaused && mPlayer != null)
			mPlayer.start();
		mFocusPaused = false;
	}
}
