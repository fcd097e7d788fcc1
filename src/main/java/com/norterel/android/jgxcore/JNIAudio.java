/*
 * Streams engine-made PCM to an AudioTrack from its own thread. mLock guards the track and the
 * pause flag. It is held around each nativeFillBuffer call, so onPause, onResume and stopDevice
 * wait for any fill in progress; the track write happens outside the lock. mThread, which is not
 * guarded, marks a running device for startDevice, stopDevice and reset.
 */
package com.norterel.android.jgxcore;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The engine's PCM sound device. While it runs, a thread asks the engine for sound
 * (nativeFillBuffer) and writes it to an AudioTrack; when the engine has nothing, the thread waits
 * 10 ms and asks again. While the window has no focus the track is paused and the engine is not
 * asked.
 */
public class JNIAudio {
	/**
	 * Defaults used until reset gives a format: 44100 Hz, 16-bit, stereo.
	 */
	private int mRate = 44100;
	private int mSize = 16;
	private int mChannel = 2;

	private AudioTrack mTrack = null;
	private Thread mThread = null;
	private volatile boolean mRunning = false;
	/**
	 * Kept across stop and start, so a device started while paused stays silent until onResume.
	 */
	private boolean mPaused = false;
	private final Object mLock = new Object();

	public JNIAudio() {
	}

	/**
	 * Sets the format: rate in Hz, size in bits a sample (8 or 16), channel count (1 or 2). A
	 * running device is restarted with it.
	 */
	public void reset(int rate, int size, int channel) {
		boolean running = mThread != null;
		if (running)
			stopDevice();
		mRate = rate;
		mSize = size;
		mChannel = channel;
		if (running)
			startDevice();
	}

	public void startDevice() {
		if (mThread != null)
			return;
		int config = (2 == mChannel) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int encoding = (8 == mSize) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		// Minimum buffer for this format. A value of 0 or less means the format cannot be played,
		// and nothing starts.
		int size = AudioTrack.getMinBufferSize(mRate, config, encoding);
		if (size <= 0)
			return;
		// The track holds twice the minimum while each fill is one minimum. With a minimum of
		// 14144 bytes, the track holds 28288 bytes, which is two fills.
		final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, mRate, config, encoding, size * 2,
				AudioTrack.MODE_STREAM);
		if (track.getState() != AudioTrack.STATE_INITIALIZED) {
			track.release();
			return;
		}
		final byte[] buffer = new byte[size];
		synchronized (mLock) {
			mTrack = track;
			if (!mPaused)
				track.play();
		}
		mRunning = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (mRunning) {
					int n;
					synchronized (mLock) {
						if (mPaused) {
							try {
								// A timed wait: it wakes on notifyAll from onResume or stopDevice,
								// or every 100 ms, and then rechecks mRunning.
								mLock.wait(100);
							} catch (InterruptedException e) {
								return;
							}
							continue;
						}
						// Called under the lock, so a pause cannot fall between the paused check
						// and the fill.
						n = nativeFillBuffer(buffer);
					}
					if (n > 0) {
						// In stream mode, write blocks while the track is full, which paces the
						// loop to playback.
						track.write(buffer, 0, n);
					} else {
						try {
							// The engine had no sound, so the thread waits 10 ms instead of
							// spinning.
							Thread.sleep(10);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		}, "JNIAudio");
		mThread.start();
	}

	public void stopDevice() {
		if (mThread == null)
			return;
		mRunning = false;
		synchronized (mLock) {
			// Stopping the track also ends a write that waits on it.
			mTrack.stop();
			mLock.notifyAll();
		}
		try {
			mThread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the device is still torn down below.
			Thread.currentThread().interrupt();
		}
		// Cleared only after the join, so the track is never released while the thread may still
		// write to it.
		mThread = null;
		synchronized (mLock) {
			mTrack.release();
			mTrack = null;
		}
	}

	public void onPause() {
		synchronized (mLock) {
			mPaused = true;
			if (mTrack != null)
				mTrack.pause();
		}
	}

	public void onResume() {
		synchronized (mLock) {
			mPaused = false;
			if (mTrack != null)
				mTrack.play();
			mLock.notifyAll();
		}
	}

	private native int nativeFillBuffer(byte[] buffer);
}
