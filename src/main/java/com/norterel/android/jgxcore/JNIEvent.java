/*
 * Turns key, touch and accelerometer callbacks into Runnables added to one locked list.
 * DispatchEvent later runs the whole batch in arrival order against JNIApp's onKeyEvent,
 * onPenEvent and onAccEvent. Each Runnable captures its values as finals when the callback fires,
 * so later input cannot change what an earlier event reports. The list is the only shared state,
 * and only post and DispatchEvent touch it, always under its lock.
 */
package com.norterel.android.jgxcore;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Queues the input that arrives on the UI thread; DispatchEvent hands it to the engine, in order,
 * on the update thread.
 */
public class JNIEvent implements SensorEventListener {
	/**
	 * Type codes passed as the first argument of onKeyEvent.
	 */
	public static final int KEY_DOWN = 0;
	public static final int KEY_UP = 1;
	public static final int KEY_LONG_PRESS = 2;

	private JNIApp mMainApp;
	private ArrayList<Runnable> mEvents = new ArrayList<Runnable>();
	private SensorManager mSensorManager = null;

	public JNIEvent(JNIApp app) {
		mMainApp = app;
	}

	private void post(Runnable event) {
		synchronized (mEvents) {
			mEvents.add(event);
		}
	}

	public void DispatchEvent() {
		Runnable[] events;
		synchronized (mEvents) {
			// The batch is copied and cleared under the lock, then run outside it. That way
			// handlers never block the callbacks that post, and events posted while a batch runs
			// wait for the next DispatchEvent.
			events = mEvents.toArray(new Runnable[mEvents.size()]);
			mEvents.clear();
		}
		for (Runnable event : events)
			event.run();
	}

	/** The volume keys are left to the system; every other key is the engine's. */
	private boolean onKey(final int type, final int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return false;
		post(new Runnable() {
			@Override
			public void run() {
				mMainApp.onKeyEvent(type, keyCode);
			}
		});
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean taken = onKey(KEY_DOWN, keyCode);
		// Tracking the key is what brings its long press.
		if (taken)
			event.startTracking();
		return taken;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return onKey(KEY_UP, keyCode);
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return onKey(KEY_LONG_PRESS, keyCode);
	}

	/**
	 * Each pointer goes to the engine as (type, pointer count, x, y, pointer id). The pointer that
	 * goes down or up is reported as down or up, the others as moved.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// -1 means every pointer takes the action itself, as for a plain ACTION_DOWN, ACTION_MOVE
		// or ACTION_UP.
		int actionIndex = -1;
		// Example: a second finger going down gives ACTION_POINTER_DOWN with actionIndex 1. It is
		// sent as ACTION_DOWN for pointer index 1 and ACTION_MOVE for index 0, with count 2 on
		// both.
		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			actionIndex = event.getActionIndex();
			action = action == MotionEvent.ACTION_POINTER_DOWN ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
		}
		final int count = event.getPointerCount();
		for (int i = 0; i < count; i++) {
			final int type = (actionIndex == -1 || actionIndex == i) ? action : MotionEvent.ACTION_MOVE;
			// The cast truncates the float coordinates toward zero to whole pixels.
			final int x = (int) event.getX(i);
			final int y = (int) event.getY(i);
			final int id = event.getPointerId(i);
			post(new Runnable() {
				@Override
				public void run() {
					mMainApp.onPenEvent(type, count, x, y, id);
				}
			});
		}
		return true;
	}

	public void startAcc() {
		// The manager is looked up once and reused by later startAcc and stopAcc calls.
		if (mSensorManager == null)
			mSensorManager = (SensorManager) mMainApp.mMainActivity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// On a device without an accelerometer nothing is registered, so onAccEvent is never
		// called.
		if (sensor != null)
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stopAcc() {
		// stopAcc before any startAcc does nothing, since the manager is still null.
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The three values are the acceleration along x, y and z, widened to double for
		// onAccEvent.
		final double x = event.values[0];
		final double y = event.values[1];
		final double z = event.values[2];
		post(new Runnable() {
			@Override
			public void run() {
				mMainApp.onAccEvent(x, y, z);
			}
		});
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
