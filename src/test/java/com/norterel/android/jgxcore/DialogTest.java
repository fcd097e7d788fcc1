/*
 * Drives JNIApp's blocking dialogs under Robolectric. call runs an engine-style call on a new
 * thread and pumps the main looper until its dialog shows; press then clicks a button and collects
 * the call's return value. The tests cover the return values of confirm, menu, login, prompt and
 * date dialogs and the handler that shows extraction progress. They also cover how line input and
 * the hover edit box pass text to the engine, seen through Engine's recorded calls.
 */
package com.norterel.android.jgxcore;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Engine;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
	/**
	 * Set afresh for each test by launch.
	 */
	JNIApp app;

	@Before
	public void launch() throws Exception {
		app = Host.launch().get().mMainApp;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog shown() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The engine's call from another thread; returns once a new dialog shows or the call is done. */
	static FutureTask<Object> call(Callable<Object> c) throws Exception {
		// Remembers the dialog showing before the call, so that a new one can be told apart.
		Dialog before = ShadowDialog.getLatestDialog();
		FutureTask<Object> t = new FutureTask<Object>(c);
		new Thread(t).start();
		// Up to 500 rounds of 10 ms. The main looper must be idled each round, because the dialog
		// is built on the UI thread while the call's thread waits.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == before && !t.isDone(); i++) {
			Thread.sleep(10);
			idle();
		}
		// One more idle lets a dialog posted in the last round finish showing.
		idle();
		return t;
	}

	static Object press(FutureTask<Object> t, int button) throws Exception {
		shown().getButton(button).performClick();
		idle();
		// The answer arrives only after the click is handled on the main looper; five seconds
		// bounds the wait.
		return t.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void answersComeBackToTheCallingThread() throws Exception {
		FutureTask<Object> t = call(() -> app.showConfirmDialog("Quit?", "Yes", "No"));
		assertEquals("No", shown().getButton(BUTTON_NEGATIVE).getText().toString());
		// On the confirm dialog the negative button, labelled "No", gives 1.
		assertEquals(1, press(t, BUTTON_NEGATIVE));
		t = call(() -> app.showMenu("Pick", new Object[] { "a", "b" }, "Back"));
		// Clicking the item at position 1 returns its index, 1.
		shown().getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals(1, t.get(5, TimeUnit.SECONDS));
		Object[] data = { "ann", "old" };
		t = call(() -> app.login("Login", "Password", "User", data, "OK", "No"));
		((EditText) shadowOf(shown()).getView().findFocus()).setText("bob");
		assertEquals(0, press(t, BUTTON_POSITIVE));
		assertArrayEquals(new Object[] { "bob", "old" }, data);
		// The array holds year, month counted from 1, and day. Month 5 shows as 4 in the
		// DatePicker, which counts from 0, and picking 2021, 0, 2 writes back 2021, 1, 2.
		int[] date = { 2020, 5, 17 };
		t = call(() -> app.pickDate("Day", date, 2030, 12, 31, 2000, 1, 1));
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(4, d.getDatePicker().getMonth());
		d.updateDate(2021, 0, 2);
		d.getButton(BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, t.get(5, TimeUnit.SECONDS));
		assertEquals("[2021, 1, 2]", Arrays.toString(date));
	}

	@Test
	public void cancelsGiveTheirValues() throws Exception {
		FutureTask<Object> t = call(() -> app.showPromptDialog("Name", "Your name", "OK", "Cancel"));
		// For the prompt, cancel gives null, while OK on an empty field gives an empty string, not
		// null.
		assertNull(press(t, BUTTON_NEGATIVE));
		t = call(() -> app.showPromptDialog("Name", "Your name", "OK", "Cancel"));
		assertEquals("", press(t, BUTTON_POSITIVE));
		t = call(() -> app.showMenu("Pick", new Object[] { "a" }, "Back"));
		// For the menu, both the Back button and a cancelled dialog give -1.
		assertEquals(-1, press(t, BUTTON_NEGATIVE));
		t = call(() -> app.showMenu("Pick", new Object[] { "a" }, "Back"));
		shown().cancel();
		idle();
		assertEquals(-1, t.get(5, TimeUnit.SECONDS));
		// On the UI thread the call cannot wait: the dialog shows, the cancel value comes back.
		assertEquals(-1, app.showMenu("Pick", new Object[] { "a" }, "Back"));
		assertTrue(shown().isShowing());
	}

	@Test
	public void extractionDrivesTheProgressDialog() throws Exception {
		// mExtractHandler is private, so it is read by reflection; messages are then sent straight
		// to it to drive the dialogs.
		Field f = JNIApp.class.getDeclaredField("mExtractHandler");
		f.setAccessible(true);
		Handler extract = (Handler) f.get(app);
		extract.sendEmptyMessage(0);
		idle();
		ProgressDialog preparing = (ProgressDialog) ShadowDialog.getLatestDialog();
		// After message 0, an indeterminate progress dialog must be showing.
		assertTrue(preparing.isShowing() && preparing.isIndeterminate());
		extract.sendEmptyMessage(3);
		extract.obtainMessage(1, 5, 0).sendToTarget();
		extract.obtainMessage(2, 3, 0).sendToTarget();
		idle();
		// After 3, then 1 with arg1 5, then 2 with arg1 3, the first dialog is gone and a new one
		// shows maximum 5 and progress 3.
		ProgressDialog counting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertFalse(preparing.isShowing());
		assertEquals(5, counting.getMax());
		assertEquals(3, counting.getProgress());
		extract.sendEmptyMessage(3);
		extract.sendEmptyMessage(5);
		idle();
		// After 3 and then 5 the counting dialog is gone and the latest dialog is an alert
		// carrying the extraction error text.
		assertFalse(counting.isShowing());
		assertEquals("展開遊戲數據錯誤,請重試。", shadowOf(shown()).getMessage().toString());
	}

	@Test
	public void lineInputReachesTheEngine() throws Exception {
		call(() -> { app.startLineInput(6, "Done", "abc", "Cancel"); return null; });
		EditText edit = (EditText) shadowOf(shown()).getView();
		// The first argument of startLineInput, 6, reaches the EditText as its IME options, and
		// the same value is then used as the editor action.
		assertEquals(6, edit.getImeOptions());
		edit.setText("hello");
		// While the GL thread is busy the result waits for it, rather than coming on the UI thread.
		CountDownLatch busy = new CountDownLatch(1);
		// This task holds the GL thread until busy is counted down, so the editor action's result
		// has to wait in the GL queue.
		app.mGLView.queueEvent(() -> { try { busy.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { } });
		edit.onEditorAction(6);
		idle();
		// The GL thread is still blocked, so nothing may have reached the engine yet.
		assertTrue(Engine.find("nativeOnLineInput").isEmpty());
		busy.countDown();
		assertEquals("nativeOnLineInput(1, hello)", Engine.await("nativeOnLineInput"));
		app.startLineInput(6, "Done", "abc", "Cancel");
		// stopLineInput closes the dialog without a result, so the engine count stays at the one
		// earlier call.
		app.stopLineInput();
		idle();
		assertFalse(shown().isShowing());
		assertEquals(1, Engine.find("nativeOnLineInput").size());
	}

	@Test
	public void hoverBoxEditsReachTheEngine() throws Exception {
		// The test relies only on the text "ab", the top position 20 and the editor action 6 among
		// these arguments.
		call(() -> { app.hoverEditStart("ab", 10, 20, 300, 50, 0, 0, 2, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 1, 0, 0, 1); return null; });
		// The edit box is added as the last child of mMainLayout.
		EditText edit = (EditText) app.mMainLayout.getChildAt(app.mMainLayout.getChildCount() - 1);
		assertEquals(20, ((android.widget.RelativeLayout.LayoutParams) edit.getLayoutParams()).topMargin);
		edit.append("c");
		edit.onEditorAction(6);
		// One editor action gives two engine events for the same text and length, first with 0 and
		// then with 1 as the first argument.
		assertEquals("nativeOnHoverEditEvent(0, abc, 3)", Engine.await("nativeOnHoverEditEvent(0"));
		assertEquals("nativeOnHoverEditEvent(1, abc, 3)", Engine.await("nativeOnHoverEditEvent(1"));
		int[] content = new int[1];
		// hoverEditEnd returns the final text, writes its length, 3, into content[0], and takes
		// the box out of the layout.
		assertEquals("abc", call(() -> app.hoverEditEnd(content)).get(5, TimeUnit.SECONDS));
		assertEquals(3, content[0]);
		assertNull(edit.getParent());
	}
}
