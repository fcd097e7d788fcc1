/*
 * Hosts the engine on a GLSurfaceView and acts as its renderer, so JNIApp's init, update and draw
 * all run on the GL thread. The UI thread only sets volatile flags (hold, orientation change,
 * update speed), which onDrawFrame reads at the start of each frame. Surface creation records
 * whether a context already existed: a later context calls onEGLResume, and a pause queues
 * onEGLPause to the GL thread. onSurfaceChanged clears the orientation hold and passes the new
 * size to initApp.
 */
package com.norterel.android.jgxcore;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game view. It is its own renderer, so the engine is set up, updated and drawn on the GL
 * thread.
 */
public class GLView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private JNIApp mMainApp;
	private volatile boolean mHeld = false;
	private volatile boolean mOrientationChanged = false;
	private volatile int mUpdateSpeed = 0;
	/**
	 * Set on the first surface and never cleared. onPause reads it on the UI thread, hence
	 * volatile.
	 */
	private volatile boolean mHasContext = false;
	/**
	 * Read and written only on the GL thread, so it needs no volatile.
	 */
	private long mLastFrame = 0;

	public GLView(JNIApp app) {
		super(app.mMainActivity);
		mMainApp = app;
		setRenderer(this);
	}

	/**
	 * A context after the first one is a new context: the engine is told, so that it rebuilds
	 * what it had in GL.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (mHasContext)
			mMainApp.onEGLResume();
		mHasContext = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mOrientationChanged = false;
		// Runs on every size change, the first one included, so initApp must cope with being
		// called again.
		mMainApp.initApp(width, height);
	}

	/**
	 * One update and draw, unless frames are held. With an update speed set, frames come at most
	 * that many times a second.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		if (mHeld || mOrientationChanged)
			return;
		int speed = mUpdateSpeed;
		if (speed > 0) {
			// The interval is 1000 / speed in integer ms. At speed 30 it is 33 ms, so with the
			// last frame at 1000 and now at 1020 the thread sleeps 13 ms. A speed above 1000 gives
			// a 0 ms interval and never sleeps.
			long wait = mLastFrame + 1000 / speed - SystemClock.uptimeMillis();
			if (wait > 0)
				SystemClock.sleep(wait);
			// Taken after the sleep, so the next interval counts from the start of this frame's
			// work.
			mLastFrame = SystemClock.uptimeMillis();
		}
		mMainApp.update();
		mMainApp.draw();
	}

	/** The GL context goes with the pause, so the engine hears of it on the GL thread. */
	@Override
	public void onPause() {
		if (mHasContext) {
			// Queued before super.onPause, so the event reaches the GL thread before that thread
			// is paused.
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mMainApp.onEGLPause();
				}
			});
		}
		super.onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mMainApp.onTouchEvent(event);
	}

	/** Holds the frames (true) or lets them run again (false); called on the UI thread. */
	public void pauseOnMainThread(boolean pause) {
		mHeld = pause;
	}

	/** Frames a second; 0 or less runs as fast as the display. */
	public void setUpdateSpeed(int speed) {
		mUpdateSpeed = speed;
	}

	/**
	 * The other orientation was asked for: no frame is drawn until the surface comes with its new
	 * size.
	 */
	public void onOrientationChanged() {
		mOrientationChanged = true;
	}
}
