package com.norterel.android.citypooltw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.login.LoginManager;
import com.norterel.android.facebook.FacebookPlatform;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private static final String[] READ = {"public_profile"};

	@Test
	public void loginReachesTheEngineOnce() throws Exception {
		FacebookPlatform fb = Host.launch().get().mFacebookPlatform;
		fb.login(READ);
		fb.update();
		fb.update();
		LoginManager.getInstance().setNextOutcome(LoginManager.CANCEL);
		fb.login(READ);
		fb.update();
		assertEquals(List.of("nativeOnLoginDone(1)", "nativeOnLoginDone(0)"), Engine.find("nativeOnLoginDone"));
	}

	@Test
	public void graphTasksGiveEmptyWithoutTokenOrNetwork() throws Exception {
		FacebookPlatform fb = Host.launch().get().mFacebookPlatform;
		fb.logout();
		fb.requestProfile();
		fb.update();
		assertEquals(List.of("nativeOnRequestProfileDone()"), Engine.find("nativeOnRequestProfileDone"));
		fb.login(READ);
		fb.getFriends();
		for (int i = 0; i < 100 && Engine.find("nativeReturnFriends").isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			fb.update();
		}
		assertEquals(List.of("nativeReturnFriends()"), Engine.find("nativeReturnFriends"));
	}
}
