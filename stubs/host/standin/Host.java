/*
 * The host's part of a start, on Robolectric. A device's system applies the manifest's
 * screenOrientation to the activity and gives the GL thread a surface; Robolectric does neither,
 * so launch() and frames() do it, for the start runner and the tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.norterel.android.citypooltw.MainActivity;
import com.norterel.android.jgxcore.GLView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class Host {
	/** Starts MainActivity with its manifest orientation, the engine stand-in cleared. */
	public static ActivityController<MainActivity> launch() throws Exception {
		Engine.clear();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.setRequestedOrientation(activity.getPackageManager()
				.getActivityInfo(new ComponentName(activity, MainActivity.class), 0).screenOrientation);
		return controller;
	}

	/** The GL thread's part: the first surface at the display's size, then frames while the main looper idles. */
	public static void frames(MainActivity activity, int frames) {
		GLView view = activity.mMainApp.mGLView;
		if (!activity.mMainApp.bInited) {
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			// Null stands in for the GL10 and EGLConfig that a device's GL thread passes with each
			// surface call.
			view.onSurfaceCreated(null, null);
			view.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
		}
		for (int frame = 0; frame < frames; frame++) {
			// The frames run on the test thread, taking turns with the main looper, where a device
			// runs them on the GL thread at the same time as the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			view.onDrawFrame(null);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
