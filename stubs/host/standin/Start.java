/*
 * The start, on Robolectric as the host. Robolectric builds and runs MainActivity, but its GL
 * thread never gets a surface, so this runner does the GL thread's part and no more (Host): it
 * creates the surface, sizes it and draws a few frames while the main looper idles, then prints the
 * view tree, the dialogs shown, the game data and what reached the engine stand-in; twice, as a
 * first and a second start on the same device. Run it with: mvn -q test -Dtest=Start
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;

import com.norterel.android.citypooltw.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		for (int start = 1; start <= 2; start++) {
			System.out.println("== Start " + start);
			MainActivity activity = Host.launch().get();
			Host.frames(activity, 3);
			System.out.println("== View tree");
			print(activity.getWindow().getDecorView(), "");
			System.out.println("== Dialogs shown");
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				String text = String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
				if (dialog instanceof ProgressDialog && !((ProgressDialog) dialog).isIndeterminate())
					text += " " + ((ProgressDialog) dialog).getProgress() + "/" + ((ProgressDialog) dialog).getMax();
				System.out.println("  " + text);
			}
			ShadowDialog.reset();
			System.out.println("== Game data");
			for (String file : activity.mMainApp.mCacheDir.list())
				System.out.println("  cache/" + file);
			System.out.println("== Calls that reached the engine: " + Engine.calls.size());
		}
	}

	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
