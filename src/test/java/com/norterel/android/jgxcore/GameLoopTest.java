/*
 * Drives the app's surface, input, exit and focus paths under Robolectric and checks, through the
 * calls recorded in Engine, what reaches the engine and in what order. Each test gets a fresh
 * MainActivity from Host.launch and keeps its JNIApp. Several tests call Host.frames with 0 and
 * then clear Engine's record, so later assertions see only the calls their own steps cause. The
 * tests expect input to be queued and handed over on the next frame, and exit and focus changes to
 * take effect at frame boundaries.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.norterel.android.citypooltw.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;

import standin.Engine;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest {
	MainActivity activity;
	JNIApp app;

	@Before
	public void start() throws Exception {
		activity = Host.launch().get();
		app = activity.mMainApp;
	}

	@Test
	public void surfaceStartsTheEngineOnce() throws Exception {
		app.mGLView.onSurfaceCreated(null, null);
		app.mGLView.onSurfaceChanged(null, 800, 480);
		app.mGLView.onSurfaceChanged(null, 480, 800);
		// The first size wins: the later 480x800 change must not start the engine a second time,
		// though mScreenWidth follows it. The prefix fixes the width, the height and the third
		// argument.
		assertEquals(1, Engine.find("nativeInit(800, 480, 2, ").size());
		assertEquals(1, Engine.find("nativeInit").size());
		assertEquals(480, app.mScreenWidth);
		// The package name must reach the engine as the Identifier property.
		assertTrue(Engine.calls.contains("nativeAddProperty(Identifier, com.norterel.android.citypooltw)"));
		// The context goes with a pause; the next one is new to the engine.
		app.onPause();
		// await is used because the pause may reach Engine from another thread; it waits up to
		// five seconds.
		assertEquals("nativeOnPause()", Engine.await("nativeOnPause"));
		app.mGLView.onSurfaceCreated(null, null);
		assertTrue(Engine.calls.contains("nativeOnResume()"));
	}

	@Test
	public void frameHandsQueuedInputToTheEngineInOrder() {
		Host.frames(activity, 0);
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(sensor);
		SensorEvent tilt = SensorEventBuilder.newBuilder(sensor, new float[] {1, 2, 9.5f}).build();
		app.startAcc();
		// Cleared after startAcc so setup calls don't count; everything between here and the next
		// frame must stay queued.
		Engine.clear();

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Back is consumed and queued; the volume key is refused, so onKeyDown returns false and
		// nothing is queued for it.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		long now = SystemClock.uptimeMillis();
		app.mGLView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		shadowSensors.sendSensorEventToListeners(tilt);
		app.stopAcc();
		// This second tilt comes after stopAcc, so only the first one may reach the engine.
		shadowSensors.sendSensorEventToListeners(tilt);
		assertTrue(Engine.calls.isEmpty());

		Host.frames(activity, 1);
		// Queued events come before update and draw, in arrival order: the key event carries
		// action 0 (down) and code 4 (KEYCODE_BACK), and the touch carries the coordinates 10 and
		// 20.
		assertEquals(Arrays.asList("nativeKeyEvent(0, 4)", "nativePenEvent(0, 1, 10, 20, 0)",
				"nativeAccEvent(1.0, 2.0, 9.5)", "nativeUpdate()", "nativeDraw()"), Engine.calls);
	}

	@Test
	public void exitFreesTheEngineOnTheNextFrame() {
		Host.frames(activity, 0);
		app.exitApp();
		// exitApp by itself must not finish the activity; the free and the finish are expected on
		// the next frame.
		assertFalse(activity.isFinishing());
		Host.frames(activity, 1);
		assertTrue(Engine.calls.contains("nativeFree()"));
		assertTrue(activity.isFinishing());
		assertFalse(app.bInited);
	}

	@Test
	public void focusHoldsTheFrames() {
		Host.frames(activity, 0);
		app.onWindowFocusChanged(true);
		assertTrue(AlarmReceiver.mAppRunning);
		app.onWindowFocusChanged(false);
		// Focus drives the static AlarmReceiver.mAppRunning flag both ways, so it also changes
		// state seen outside this JNIApp.
		assertFalse(AlarmReceiver.mAppRunning);
		Engine.clear();
		Host.frames(activity, 1);
		// Without focus, a frame reaches neither update nor draw.
		assertTrue(Engine.calls.isEmpty());
		app.onWindowFocusChanged(true);
		Host.frames(activity, 1);
		assertEquals(Arrays.asList("nativeUpdate()", "nativeDraw()"), Engine.calls);
	}
}
