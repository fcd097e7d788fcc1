/*
 * Launches MainActivity under Robolectric and checks the view tree it builds, two properties read
 * back from JNIApp, and that the engine received setJavaObject.
 */
package com.norterel.android.citypooltw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.norterel.android.jgxcore.JNIApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launchShowsTheGameFrameUnderTheSplash() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		JNIApp app = activity.mMainApp;
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Expected tree: content holds mMainLayout, whose first child is mGameFrame, which holds
		// mGLView.
		assertSame(app.mMainLayout, content.getChildAt(0));
		assertSame(app.mGameFrame, app.mMainLayout.getChildAt(0));
		assertSame(app.mGLView, app.mGameFrame.getChildAt(0));
		// The splash is the last child, so it is drawn over the game.
		assertSame(app.mBackGround, app.mMainLayout.getChildAt(1));
		// The splash must have an image to show.
		assertNotNull(((ImageView) app.mBackGround).getDrawable());
		assertEquals("ca-app-pub-0000000000000000/0000000001", app.getProperty("AdMobBannerId"));
		assertEquals("false", app.getProperty("AutoHideSplashScreen"));
		// Engine.calls records native calls as text, so the check is a string match on the call
		// with its arguments.
		assertTrue(Engine.calls.contains("setJavaObject()"));
	}
}
