/*
 * Exercises JNIApp's device services from the engine's side: picking and cropping a photo,
 * recording to WAV, location, shared data kept through another package, device info, intents,
 * gallery inserts, the splash screen and orientation. Each test launches a fresh activity and
 * calls Host.frames with 0. Results that come back through activity results, permission answers or
 * the main looper are driven by hand with ShadowActivity and idle. The engine's answer is then
 * read from Engine's record.
 */
package com.norterel.android.jgxcore;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Intent;
import android.content.pm.*;
import android.graphics.*;
import android.location.*;
import android.media.AudioRecord;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.*;
import android.telephony.SmsManager;
import com.norterel.android.citypooltw.MainActivity;
import java.io.*;
import java.lang.ref.WeakReference;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import standin.*;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	MainActivity activity;
	JNIApp app;
	ShadowActivity shadowActivity;

	@Before
	public void up() throws Exception {
		activity = Host.launch().get();
		app = activity.mMainApp;
		shadowActivity = shadowOf(activity);
		Host.frames(activity, 0);
	}

	/**
	 * Writes a transparent PNG of the given size at a file URI, creating parent folders first, so
	 * the app has a real image to decode.
	 */
	static void writeImage(Uri u, int w, int h) throws IOException {
		new File(u.getPath()).getParentFile().mkdirs();
		try (OutputStream o = new FileOutputStream(u.getPath())) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so that activity starts posted to the looper have happened.
	 */
	Intent nextStartedForResult() {
		idle();
		return shadowActivity.getNextStartedActivityForResult().intent;
	}

	/**
	 * Answers the last permission request with n denials; -1 is PackageManager.PERMISSION_DENIED.
	 */
	void denyRequest(int n) {
		ShadowActivity.PermissionsRequest p = shadowActivity.getLastRequestedPermission();
		int[] r = new int[n];
		Arrays.fill(r, -1);
		activity.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, r);
	}

	@Test
	public void takePhotoSavesScaledJpegForEngine() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE);
		Uri src = Uri.fromFile(new File(activity.getCacheDir(), "g.png"));
		writeImage(src, 400, 300);
		File out = new File(app.mTempDir, "p.jpg");
		// {source, edit}: gallery cropped, gallery, camera, camera cropped
		for (int[] c : new int[][] {{0, 1}, {0, 0}, {1, 0}, {1, 1}}) {
			// Each round clears the record, so the single nativeOnFileOpened check covers only
			// that round.
			Engine.clear();
			app.takePhoto(out.getPath(), c[0], 200, 200, c[1]);
			Intent i = nextStartedForResult();
			// For the camera the app names the output file in the intent, so the test writes the
			// photo there; for the gallery the result instead carries the source URI.
			if (c[0] == 1)
				writeImage(i.getParcelableExtra("output"), 400, 300);
			// -1 is Activity.RESULT_OK.
			shadowActivity.receiveResult(i, -1, c[0] == 1 ? null : new Intent().setData(src));
			if (c[1] != 0) {
				i = nextStartedForResult();
				assertEquals("com.android.camera.action.CROP", i.getAction());
				Uri u = i.getParcelableExtra("output");
				writeImage(u, 90, 80);
				// Robolectric's MediaStore.getBitmap takes the size from hints, not the file
				ShadowBitmapFactory.provideWidthAndHeightHints(u, 90, 80);
				shadowActivity.receiveResult(i, -1, null);
			}
			Host.frames(activity, 1);
			// The second argument must be the file's length in bytes, read after the file was
			// written.
			assertEquals(List.of("nativeOnFileOpened(" + out + ", " + out.length() + ")"), Engine.find("nativeOnFileOpened"));
			BitmapFactory.Options o = new BitmapFactory.Options();
			BitmapFactory.decodeStream(new FileInputStream(out), null, o);
			// Uncropped, the 400x300 image is scaled to fit 200x200 while keeping its ratio, which
			// gives 200x150; a cropped image keeps the crop's 90x80.
			assertEquals(c[1] == 0 ? "200x150 image/jpeg" : "90x80 image/jpeg", o.outWidth + "x" + o.outHeight + " " + o.outMimeType);
		}
	}

	@Test
	public void recorderWritesWavAndDeniedMicFails() throws Exception {
		// Every read fills the buffer with 7, so the samples after the header can be told from the
		// header.
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] b, int off, int len, boolean block) {
				Arrays.fill(b, off, off + len, (byte) 7);
				return len;
			}
		});
		shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
		app.AudioRecorder_Start(8000);
		// the recorder's periodic notification, as the system posts it
		ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
				from(Object.class, new WeakReference<Object>(ReflectionHelpers.getField(app, "mAudioRecord"))),
				from(int.class, 3), from(int.class, 0), from(int.class, 0), from(Object.class, null));
		// Idling delivers the notification posted above before the recorder is stopped.
		idle();
		app.AudioRecorder_Stop();
		String done = Engine.await("nativeOnRecordDone");
		assertTrue(done.startsWith("nativeOnRecordDone(1, "));
		// The path starts after the 22 characters of "nativeOnRecordDone(1, " and ends before the
		// closing parenthesis.
		byte[] b = Files.readAllBytes(Paths.get(done.substring(22, done.length() - 1)));
		// The WAV header is 44 bytes; the rest is sample data, whose first byte must be the 7 the
		// source wrote.
		int n = b.length - 44;
		assertTrue(n > 0 && b[44] == 7);
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// Expected header for 8000 Hz mono 16-bit PCM: the RIFF size is 36 plus the data length,
		// the fmt chunk is 16 bytes, one int packs format 1 with one channel, then 8000 samples
		// and 16000 bytes a second (8000 x 2), then block align 2 packed with 16 bits, and last
		// the data length n.
		h.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putInt(0x10001)
				.putInt(8000).putInt(16000).putInt(0x100002).put("data".getBytes()).putInt(n);
		assertArrayEquals(h.array(), Arrays.copyOf(b, 44));

		Engine.clear();
		shadowOf(activity.getApplication()).denyPermissions(RECORD_AUDIO);
		app.AudioRecorder_Start(8000);
		// With the permission denied the app asks for it, and one denial must end the recording
		// with status 0 and an empty path.
		denyRequest(1);
		assertEquals("nativeOnRecordDone(0, )", Engine.await("nativeOnRecordDone"));
	}

	@Test
	public void locationFixReachesEngineAndDeniedGivesMinusOne() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
		ShadowLocationManager m = shadowOf(activity.getSystemService(LocationManager.class));
		m.setProviderEnabled("network", true);
		app.Location_Start();
		Location l = new Location("gps");
		l.setLatitude(25.5);
		l.setLongitude(121.5);
		l.setAltitude(9);
		m.simulateLocation(l);
		idle();
		// A fix reaches the engine as status 1, and its values are then read back through the
		// getters.
		assertEquals("nativeLocationOnEvent(1)", Engine.await("nativeLocationOnEvent"));
		assertEquals("25.5 121.5 9.0", app.Location_getLatitude() + " " + app.Location_getLongitude() + " " + app.Location_getAltitude());

		Engine.clear();
		shadowOf(activity.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
		app.Location_Start();
		// Both location permissions are requested, so two denials are given, and the engine must
		// then hear -1.
		denyRequest(2);
		assertEquals("nativeLocationOnEvent(-1)", Engine.await("nativeLocationOnEvent"));
	}

	@Test
	public void sharedDataNeedsTheSharedDataApp() throws Exception {
		// Without the package installed, setting fails with -1 and getting gives null.
		assertEquals(-1, app.setSharedData("g", "k", "v"));
		assertNull(app.getSharedData("g", "k"));
		PackageInfo p = new PackageInfo();
		p.packageName = "com.norterel.shareddata";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.dataDir = activity.getDir("sd", 0).getPath();
		// a target below 24, where its preferences may still be world-readable
		p.applicationInfo.targetSdkVersion = 23;
		shadowOf(activity.getPackageManager()).installPackage(p);
		assertEquals(0, app.setSharedData("g", "k", "v"));
		assertEquals("v", app.getSharedData("g", "k"));
	}

	@Test
	public void deviceInfoAndServices() throws Exception {
		// The test expects 2 while Wi-Fi is on and 1 once it is disabled.
		assertEquals(2, app.getNetworkType());
		activity.getSystemService(WifiManager.class).setWifiEnabled(false);
		assertEquals(1, app.getNetworkType());
		// The default locale gives en_US and US; the country name depends on the argument, with jp
		// giving it in Japanese and ?? in English.
		assertEquals("en_US US アメリカ合衆国 United States", app.getLanguage() + " " + app.getCountryCode() + " "
				+ app.getCountryDisplayName("jp") + " " + app.getCountryDisplayName("??"));
		app.setPasteboardValue("clip");
		assertEquals("clip", app.getPasteboardValue());
		app.vibrate(3);
		// vibrate(3) is expected to run the vibrator for 100 ms.
		assertEquals(100, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
		app.sendSMS("5550100", "hi");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5550100 hi", sms.getDestinationAddress() + " " + sms.getText());
		// A Chinese character must map to a two-byte GBK code, while ASCII passes through
		// unchanged.
		assertEquals(0xD0D6, app.unicode16ToGBK('中'));
		assertEquals('A', app.unicode16ToGBK('A'));
		String hw = null;
		// The expected CPU name is the first Hardware line of /proc/cpuinfo, and null when the
		// host has no such line.
		for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo")))
			if (hw == null && line.startsWith("Hardware"))
				hw = line.substring(line.indexOf(':') + 1).trim();
		assertEquals(hw, JNIApp.getCpuName());
	}

	@Test
	@Config(shadows = Decoder.class)
	public void deviceIntentsGalleryAndScreen() throws Exception {
		app.shellExec("https://example.com/a");
		Intent i = shadowActivity.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://example.com/a", i.getAction() + " " + i.getData());
		assertEquals(0, app.isAppInstalled("fbapp"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fbapp://")), new ResolveInfo());
		assertEquals(1, app.isAppInstalled("fbapp"));

		Uri png = Uri.fromFile(new File(activity.getCacheDir(), "s.png"));
		writeImage(png, 40, 30);
		app.saveImageToGallery(png.getPath());
		app.saveVideoToGallery("/v/m.mp4");
		List<ShadowContentResolver.InsertStatement> ins = shadowOf(activity.getContentResolver()).getInsertStatements();
		// The image must be inserted into the external images table under its file name, and the
		// video with its path and the video/mp4 MIME type.
		assertEquals("content://media/external/images/media s.png", ins.get(0).getUri() + " " + ins.get(0).getContentValues().get("_display_name"));
		assertEquals("content://media/external/video/media /v/m.mp4 video/mp4", ins.get(1).getUri() + " "
				+ ins.get(1).getContentValues().get("_data") + " " + ins.get(1).getContentValues().get("mime_type"));
		assertEquals(png, shadowActivity.getBroadcastIntents().get(0).getData());

		app.hideSplashScreen();
		// Hiding drops mBackGround and leaves one child; showing the splash again adds it back as
		// child 1.
		assertNull(app.mBackGround);
		assertEquals(1, app.mMainLayout.getChildCount());
		app.showSplashScreen();
		assertSame(app.mBackGround, app.mMainLayout.getChildAt(1));

		app.setOrientation(1);
		idle();
		// Orientation 1 is expected to become sensor portrait once the looper has run.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
	}

	/** Robolectric's legacy ImageDecoder lacks sdk 35's file entry, which MediaStore.insertImage uses. */
	@Implements(ImageDecoder.class)
	public static class Decoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long n, boolean anim, ImageDecoder.Source s) {
			// Wraps the descriptor in a stream with an 8192-byte buffer and hands it to
			// ShadowImageDecoder's stream-based nCreate.
			return nCreate(new FileInputStream(fd), new byte[8192], anim, s);
		}
	}
}
