/*
 * Stand-in for the native game engine (libjgxcore and libfacebook), which is not part of this
 * project and is not rebuilt. Robolectric (the host) routes every `native` method of the project's
 * classes to the shadows below: each call is recorded with its arguments and printed, so that a run
 * shows what reached the engine. The engine's sound is what a test hands to sound().
 */
package standin;

import android.content.res.AssetManager;

import com.norterel.android.facebook.FacebookPlatform;
import com.norterel.android.jgxcore.JNIApp;
import com.norterel.android.jgxcore.JNIAudio;
import com.norterel.android.jgxcore.JNIHttpHub;
import com.norterel.android.jgxcore.JNIStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Engine {
	/** Every call that reached the engine, oldest first, as "name(arg, arg)". */
	public static final List<String> calls = new ArrayList<String>();
	private static final ByteArrayOutputStream sound = new ByteArrayOutputStream();

	static void record(String name, Object... args) {
		StringBuilder b = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				b.append(", ");
			b.append(args[i] instanceof byte[] ? new String((byte[]) args[i], StandardCharsets.UTF_8) : args[i]);
		}
		String call = b.append(')').toString();
		System.out.println("[engine] " + call);
		synchronized (calls) {
			calls.add(call);
			calls.notifyAll();
		}
	}

	/** The calls recorded so far whose text starts with prefix. */
	public static List<String> find(String prefix) {
		List<String> found = new ArrayList<String>();
		synchronized (calls) {
			for (String call : calls)
				if (call.startsWith(prefix))
					found.add(call);
		}
		return found;
	}

	/** Waits up to five seconds for a call starting with prefix, which may come from another thread. */
	public static String await(String prefix) throws InterruptedException {
		long end = System.nanoTime() + 5000000000L;
		synchronized (calls) {
			while (find(prefix).isEmpty() && System.nanoTime() < end)
				calls.wait(50);
		}
		List<String> found = find(prefix);
		return found.isEmpty() ? null : found.get(0);
	}

	public static void clear() {
		synchronized (calls) {
			calls.clear();
		}
		synchronized (sound) {
			sound.reset();
		}
	}

	/** PCM bytes that the engine will give the audio device. */
	public static void sound(byte[] pcm) {
		synchronized (sound) {
			sound.write(pcm, 0, pcm.length);
		}
	}

	@Implements(JNIApp.class)
	public static class App {
		@Implementation protected void nativeInit(int width, int height, int orientation, String cacheDir, int dpi, int cpuspeed) { record("nativeInit", width, height, orientation, cacheDir, dpi, cpuspeed); }
		@Implementation protected void nativeFree() { record("nativeFree"); }
		@Implementation protected void nativeUpdate() { record("nativeUpdate"); }
		@Implementation protected void nativeDraw() { record("nativeDraw"); }
		@Implementation protected void nativeKeyEvent(int action, int keycode) { record("nativeKeyEvent", action, keycode); }
		@Implementation protected void nativePenEvent(int type, int count, int x, int y, int z) { record("nativePenEvent", type, count, x, y, z); }
		@Implementation protected void nativeAccEvent(double x, double y, double z) { record("nativeAccEvent", x, y, z); }
		@Implementation protected void nativeOnResume() { record("nativeOnResume"); }
		@Implementation protected void nativeOnPause() { record("nativeOnPause"); }
		@Implementation protected void nativeOnLineInput(int code, String text) { record("nativeOnLineInput", code, text); }
		@Implementation protected void nativeOnHoverEditEvent(int event, String text, int cursor) { record("nativeOnHoverEditEvent", event, text, cursor); }
		@Implementation protected void nativeOnKeyBoardShowUp(int height, int count) { record("nativeOnKeyBoardShowUp", height, count); }
		@Implementation protected void nativeOnKeyBoardSize(int height, int count) { record("nativeOnKeyBoardSize", height, count); }
		@Implementation protected void nativeOnKeyBoardHideDown(int count) { record("nativeOnKeyBoardHideDown", count); }
		@Implementation protected void nativeOnEditBoxSize(int width, int height) { record("nativeOnEditBoxSize", width, height); }
		@Implementation protected void nativeLocationOnEvent(int status) { record("nativeLocationOnEvent", status); }
		@Implementation protected void nativeOnFileOpened(String path, int size) { record("nativeOnFileOpened", path, size); }
		@Implementation protected void nativeOnRecordDone(int status, String path) { record("nativeOnRecordDone", status, path); }
		@Implementation protected void nativeOnMoviePlayDone() { record("nativeOnMoviePlayDone"); }
		@Implementation protected void nativeOnMovieTouched() { record("nativeOnMovieTouched"); }
		@Implementation protected void nativeOnAdRewarded(float rewarded) { record("nativeOnAdRewarded", rewarded); }
		@Implementation protected void nativeOnAdInterstitialAdEvent(int event) { record("nativeOnAdInterstitialAdEvent", event); }
		@Implementation protected void nativeOnAdVideoAdEvent(int event) { record("nativeOnAdVideoAdEvent", event); }
		@Implementation protected void nativeAddProperty(String name, String value) { record("nativeAddProperty", name, value); }
	}

	@Implements(JNIStream.class)
	public static class Stream {
		@Implementation protected static void nativeSetAssetManager(AssetManager assets) { record("nativeSetAssetManager"); }
	}

	@Implements(JNIHttpHub.class)
	public static class HttpHub {
		@Implementation protected void nativeOnRequestDone(int cobj, int status, byte[] data) { record("nativeOnRequestDone", cobj, status, data); }
	}

	@Implements(JNIAudio.class)
	public static class Audio {
		/** Gives the audio device what the engine has to play, at most buffer.length bytes. */
		@Implementation protected int nativeFillBuffer(byte[] buffer) {
			int n;
			synchronized (sound) {
				byte[] all = sound.toByteArray();
				n = Math.min(all.length, buffer.length);
				System.arraycopy(all, 0, buffer, 0, n);
				sound.reset();
				sound.write(all, n, all.length - n);
			}
			if (n > 0)
				record("nativeFillBuffer", n);
			return n;
		}
	}

	@Implements(FacebookPlatform.class)
	public static class Facebook {
		@Implementation protected void setJavaObject() { record("setJavaObject"); }
		@Implementation protected void nativeOnLoginDone(int type) { record("nativeOnLoginDone", type); }
		@Implementation protected void nativeReturnFriends(String friendsjs) { record("nativeReturnFriends", friendsjs); }
		@Implementation protected void nativeOnRequestProfileDone(String profilejs) { record("nativeOnRequestProfileDone", profilejs); }
		@Implementation protected void nativeReturnInvitableFriends(String friendsjs) { record("nativeReturnInvitableFriends", friendsjs); }
	}
}
