/*
 * Checks JNIApp's music, movie and audio-device paths against Robolectric's media shadows. The
 * music test follows the shadow MediaPlayer's state through focus changes and pauses requested by
 * the engine. The movie test checks the VideoView's layout and its touch and completion callbacks.
 * The audio test checks the PCM handed to the audio track. Focus is always gained before it is
 * lost, because the tests rely on a loss after a gain to pause playback.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.media.AudioFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;

import standin.Engine;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	ShadowMediaPlayer mp;
	AudioFormat fmt;

	@Test
	public void musicPlaysARangeFollowsFocusAndStops() throws Exception {
		JNIApp app = Host.launch().get().mMainApp;
		// An empty temp file is enough: DataSource maps its descriptor and offset 100 to the key
		// music@100, and addMediaInfo gives that key a 9000 ms duration.
		File f = File.createTempFile("music", ".dat");
		DataSource.setFileDescriptorTransform((fd, offset) -> "music@" + offset);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("music@100"), new ShadowMediaPlayer.MediaInfo(9000, 0));
		// The listener keeps the shadow of the player that JNIApp creates, so the test can inspect
		// its state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mp = shadow);
		// A missing file gives 0; an existing file gives 1 and is played from offset 100.
		assertEquals(0, app.playMusic(f.getPath() + "x", 100, 50));
		assertEquals(1, app.playMusic(f.getPath(), 100, 50));
		assertEquals(DataSource.toDataSource("music@100"), mp.getDataSource());
		app.onWindowFocusChanged(true);
		app.onWindowFocusChanged(false);
		assertEquals(PAUSED, mp.getState());
		app.onWindowFocusChanged(true);
		assertEquals(STARTED, mp.getState());
		// Paused by the engine, it stays paused when the focus comes back.
		app.pauseMusic();
		app.onWindowFocusChanged(false);
		app.onWindowFocusChanged(true);
		assertEquals(PAUSED, mp.getState());
		app.resumeMusic();
		assertEquals(STARTED, mp.getState());
		app.stopMusic();
		// stopMusic must release the player, which leaves it in END.
		assertEquals(END, mp.getState());
		// A piece that has ended is released by the end check.
		app.playMusic(f.getPath(), 100, 50);
		mp.invokeCompletionListener();
		app.mMusicPlayer.checkDone();
		assertEquals(END, mp.getState());
	}

	@Test
	public void movieShowsAtItsRectangleAndReportsTouchAndEnd() throws Exception {
		JNIApp app = Host.launch().get().mMainApp;
		app.playMovie("/sdcard/a.mp4", 0, 10, 20, 300, 200);
		// Child 0 is the existing content and the movie view is expected as child 1.
		VideoView v = (VideoView) app.mGameFrame.getChildAt(1);
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
		// The rectangle arguments become the margins and the size: x 10, y 20, width 300, height
		// 200.
		assertArrayEquals(new int[] {10, 20, 300, 200}, new int[] {p.leftMargin, p.topMargin, p.width, p.height});
		assertEquals("/sdcard/a.mp4", shadowOf(v).getVideoPath());
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Touch and completion are awaited because they may reach Engine after the dispatch
		// returns.
		assertNotNull(Engine.await("nativeOnMovieTouched()"));
		shadowOf(v).getOnCompletionListener().onCompletion(null);
		assertNotNull(Engine.await("nativeOnMoviePlayDone()"));
		// On completion the movie view is removed again, leaving one child; stopMovie must do the
		// same for a movie that is still playing.
		assertEquals(1, app.mGameFrame.getChildCount());
		app.playMovie("/sdcard/a.mp4", 0, 0, 0, 9, 9);
		app.stopMovie();
		assertEquals(1, app.mGameFrame.getChildCount());
	}

	@Test
	public void audioDeviceWritesTheEngineSoundExceptWithoutFocus() throws Exception {
		JNIApp app = Host.launch().get().mMainApp;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (out) {
				out.write(data, 0, data.length);
				fmt = format;
			}
		});
		// 8000 Hz, 16 bits and one channel; the track's format is checked against these at the
		// end.
		app.resetAudioDevice(8000, 16, 1);
		app.startAudioDevice();
		app.onWindowFocusChanged(true);
		app.onWindowFocusChanged(false);
		// Sound queued while the app has no focus must not be written: 200 ms later nothing has
		// arrived.
		Engine.sound("PCM!".getBytes());
		Thread.sleep(200);
		assertEquals(0, out.size());
		app.onWindowFocusChanged(true);
		// Waits up to about five seconds for the four bytes once focus is back.
		for (int i = 0; i < 500 && out.size() < 4; i++)
			Thread.sleep(10);
		app.stopAudioDevice();
		assertEquals("PCM!", out.toString());
		assertEquals(8000, fmt.getSampleRate());
		assertEquals(1, fmt.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, fmt.getEncoding());
	}
}
