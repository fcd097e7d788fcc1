/*
 * Checks values that must outlast one JNIApp. Secure values must read back through a fresh JNIApp
 * on the same activity. The engine must receive the same OpenUDID on two launches. The battery
 * level is taken from sticky battery broadcasts.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.norterel.android.citypooltw.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Engine;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {
	@Test
	public void secureStoreKeepsEveryKeyForANewApp() throws Exception {
		MainActivity activity = Host.launch().get();
		activity.mMainApp.setSecurity("a", "1");
		activity.mMainApp.setSecurity("b", "2");
		// The new JNIApp has only mMainActivity set, so finding both keys shows they come from
		// storage, not from the first app's memory.
		JNIApp next = new JNIApp();
		next.mMainActivity = activity;
		assertEquals("1", next.getSecurity("a"));
		assertEquals("2", next.getSecurity("b"));
		assertNull(next.getSecurity("never"));
	}

	private String udid() throws Exception {
		Host.frames(Host.launch().get(), 0);
		// find returns the matching calls as a list, so its text reads like
		// [nativeAddProperty(OpenUDID, ...)].
		return Engine.find("nativeAddProperty(OpenUDID").toString();
	}

	@Test
	public void engineGetsTheSameOpenUDIDOnASecondStart() throws Exception {
		String first = udid();
		// 36 characters of hex digits and dashes is the length of a UUID string.
		assertTrue(first, first.matches("\\[nativeAddProperty\\(OpenUDID, [-0-9a-f]{36}\\)]"));
		assertEquals(first, udid());
	}

	private static Intent battery(int level, int scale) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale);
	}

	@Test
	public void batteryLevelFollowsTheSystem() throws Exception {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery(40, 100));
		MainActivity activity = Host.launch().get();
		// Level 40 of scale 100 gives 0.4. The later 30 of 50 gives 0.6, so the value is level
		// over scale and follows new broadcasts, not just the one present at launch.
		assertEquals(0.4f, activity.mMainApp.getBatteryLevel(), 1e-6);
		activity.sendStickyBroadcast(battery(30, 50));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.6f, activity.mMainApp.getBatteryLevel(), 1e-6);
	}
}
