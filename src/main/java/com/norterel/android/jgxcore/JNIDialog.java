/*
 * Every public call posts its work to the UI thread. The calls that answer go through Ask, whose
 * latch holds the calling thread until the dialog is dismissed. The UI thread keeps three shared
 * pieces of state: one progress dialog, one line-input dialog and one hover edit box, and each new
 * one closes the one before it. A global-layout listener, set in the constructor, turns window
 * resizes into keyboard show, resize and hide events. Values written into caller arrays (login,
 * pickDate, pickTime, hoverEditEnd) are filled before the latch is released.
 */
package com.norterel.android.jgxcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

/**
 * The engine's dialogs and text input. The engine calls from the GL thread; every view is made on
 * the UI thread. A call that returns the user's answer waits for it; called on the UI thread
 * itself it cannot wait (the dialog needs that thread), so it shows the dialog and returns the
 * cancel value at once. Calls that return nothing never wait.
 *
 * Answers: confirm and login give 0 for the first button, 1 for the second (and for back); prompt
 * gives the text, null on the second button or back; menu gives the item's index, -1 on cancel;
 * pickDate and pickTime give 1 when picked, 0 when cancelled. Dates hold year, month (1-12), day;
 * times hold hour, minute. login's olddata holds user id, then password.
 *
 * Line input reports mMainApp.onLineInput(1, text) on the GL thread when done (its first button or
 * the return key) and (0, text) when cancelled; stopLineInput closes it without a report. The
 * hover box reports onHoverEditEvent(0, text, cursor) on each edit and (1, text, cursor) on the
 * return key.
 * Keyboard events carry the keyboard's height and the number of times it has come up so far.
 */
public class JNIDialog {
	private JNIApp mMainApp;
	private Activity mActivity;
	/**
	 * At most one exists at a time; showProgressDialog dismisses the old one first.
	 */
	private ProgressDialog mProgress = null;
	/**
	 * The open line-input dialog. It is null once that dialog is dismissed or closed by
	 * closeLineInput.
	 */
	private AlertDialog mLineInput = null;
	private EditText mHoverEdit = null;
	/**
	 * True only while hoverSetText replaces the text, so afterTextChanged can skip reporting it.
	 */
	private boolean mHoverSetting = false;
	/**
	 * The last height reported to the engine; 0 while the keyboard is hidden.
	 */
	private int mKeyboardHeight = 0;
	/**
	 * Counts each time the keyboard comes up, 1 for the first time, and is never reset.
	 */
	private int mKeyboardCount = 0;

	public JNIDialog(JNIApp app) {
		mMainApp = app;
		mActivity = app.mMainActivity;
		// Fires on every layout pass of the window, which is when the keyboard changes the visible
		// frame. onKeyboardLayout ignores passes in which the height did not change.
		mMainApp.mMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				onKeyboardLayout();
			}
		});
	}

	/**
	 * Runs on the UI thread and hands the answer, preset to the cancel value, back to the caller,
	 * which waits until done() unless it is the UI thread.
	 */
	private abstract class Ask<T> implements Runnable, DialogInterface.OnDismissListener {
		/**
		 * Counted down once: by onDismiss, or by done() directly for a run that shows no dialog.
		 */
		private final CountDownLatch mDone = new CountDownLatch(1);
		/**
		 * Written on the UI thread and read by the thread waiting in get().
		 */
		protected volatile T mAnswer;

		Ask(T cancelled) {
			mAnswer = cancelled;
		}

		protected void done() {
			mDone.countDown();
		}

		/** The answer is set by then: a button's listener runs before the dialog is dismissed. */
		@Override
		public void onDismiss(DialogInterface dialog) {
			done();
		}

		protected void show(Dialog dialog) {
			// The listener is set before show, so no dismissal can come without releasing the
			// caller.
			dialog.setOnDismissListener(this);
			dialog.show();
		}

		T get() {
			// Also posted when already on the UI thread; runOnUiThread then runs it at once, so
			// the dialog is shown before get returns the preset cancel value.
			mActivity.runOnUiThread(this);
			// Only a thread other than the UI thread blocks. Waiting on the UI thread would keep
			// the dialog from ever being shown.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				try {
					mDone.await();
				} catch (InterruptedException e) {
					// If interrupted, the flag is restored and whatever mAnswer holds at that
					// moment is returned, which is usually the preset.
					Thread.currentThread().interrupt();
				}
			}
			return mAnswer;
		}
	}

	public void alert(final String message, final String title) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	public int confirm(final String title, final String text1, final String text2) {
		return new Ask<Integer>(1) {
			@Override
			public void run() {
				// A dialog closed with back sets no answer, so the preset 1 stands.
				show(new AlertDialog.Builder(mActivity).setTitle(title)
						.setPositiveButton(text1, answer(0)).setNegativeButton(text2, answer(1)).create());
			}

			DialogInterface.OnClickListener answer(final int button) {
				return new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAnswer = button;
					}
				};
			}
		}.get();
	}

	public String prompt(final String title, final String message, final String text1, final String text2) {
		return new Ask<String>(null) {
			@Override
			public void run() {
				final EditText edit = new EditText(mActivity);
				show(new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message).setView(edit)
						.setPositiveButton(text1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Read in the button's listener, which runs before the dismissal
								// that releases get().
								mAnswer = edit.getText().toString();
							}
						}).setNegativeButton(text2, null).create());
			}
		}.get();
	}

	public int menu(final String title, final Object[] items, final String cancelbtn) {
		return new Ask<Integer>(-1) {
			@Override
			public void run() {
				// Each item goes through String.valueOf, so a null item shows as the text null.
				CharSequence[] labels = new CharSequence[items.length];
				for (int i = 0; i < items.length; i++)
					labels[i] = String.valueOf(items[i]);
				show(new AlertDialog.Builder(mActivity).setTitle(title)
						.setItems(labels, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is the index of the tapped row; tapping an item also
								// dismisses the dialog.
								mAnswer = which;
							}
						}).setNegativeButton(cancelbtn, null).create());
			}
		}.get();
	}

	public int login(final String title, final String pwdlabel, final String uidlabel, final Object[] olddata,
			final String btn1, final String btn2) {
		return new Ask<Integer>(1) {
			@Override
			public void run() {
				LinearLayout layout = new LinearLayout(mActivity);
				layout.setOrientation(LinearLayout.VERTICAL);
				// olddata needs at least two entries, each a String or null; they prefill the two
				// fields.
				final EditText uid = field(layout, uidlabel, (String) olddata[0]);
				final EditText pwd = field(layout, pwdlabel, (String) olddata[1]);
				pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				show(new AlertDialog.Builder(mActivity).setTitle(title).setView(layout)
						.setPositiveButton(btn1, answer(0, uid, pwd)).setNegativeButton(btn2, answer(1, uid, pwd)).create());
			}

			EditText field(LinearLayout layout, String label, String text) {
				TextView view = new TextView(mActivity);
				view.setText(label);
				layout.addView(view);
				EditText edit = new EditText(mActivity);
				edit.setSingleLine(true);
				edit.setText(text);
				layout.addView(edit);
				return edit;
			}

			DialogInterface.OnClickListener answer(final int button, final EditText uid, final EditText pwd) {
				return new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both buttons write the fields back into olddata, so the caller gets the
						// typed values even on the second button. Back leaves olddata as it was.
						olddata[0] = uid.getText().toString();
						olddata[1] = pwd.getText().toString();
						mAnswer = button;
					}
				};
			}
		}.get();
	}

	public int pickDate(final String title, final int[] date, final int maxyear, final int maxmonth, final int maxday,
			final int minyear, final int minmonth, final int minday) {
		return new Ask<Integer>(0) {
			@Override
			public void run() {
				DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						date[0] = year;
						// The picker counts months from 0 and the engine from 1: picker month 0 is
						// stored as 1.
						date[1] = month + 1;
						date[2] = day;
						mAnswer = 1;
					}
				}, date[0], date[1] - 1, date[2]);
				Calendar day = Calendar.getInstance();
				// clear() drops the current time of day, so each bound falls at midnight of its
				// day.
				day.clear();
				day.set(minyear, minmonth - 1, minday);
				dialog.getDatePicker().setMinDate(day.getTimeInMillis());
				// Reuses the same Calendar: set overwrites year, month and day, and the time stays
				// cleared.
				day.set(maxyear, maxmonth - 1, maxday);
				dialog.getDatePicker().setMaxDate(day.getTimeInMillis());
				dialog.setTitle(title);
				show(dialog);
			}
		}.get();
	}

	public int pickTime(final String title, final int[] time) {
		return new Ask<Integer>(0) {
			@Override
			public void run() {
				TimePickerDialog dialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						time[0] = hour;
						time[1] = minute;
						mAnswer = 1;
					}
				}, time[0], time[1], DateFormat.is24HourFormat(mActivity));
				dialog.setTitle(title);
				show(dialog);
			}
		}.get();
	}

	/** max -1 shows a spinner with no count; otherwise a bar counting to max. */
	public void showProgressDialog(final String text, final int max) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgress != null)
					mProgress.dismiss();
				mProgress = new ProgressDialog(mActivity);
				mProgress.setMessage(text);
				// Not cancelable, so back does not close it; only dimissProgressDialog or a new
				// showProgressDialog does.
				mProgress.setCancelable(false);
				if (max < 0) {
					mProgress.setIndeterminate(true);
				} else {
					mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgress.setMax(max);
				}
				mProgress.show();
			}
		});
	}

	public void setProgressValue(final int value) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posts run in order, so a value sent after showProgressDialog finds its dialog.
				// With no dialog open, the value is dropped.
				if (mProgress != null)
					mProgress.setProgress(value);
			}
		});
	}

	public void dimissProgressDialog() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgress != null)
					mProgress.dismiss();
				mProgress = null;
			}
		});
	}

	public void openWebDialog(final String url) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView web = new WebView(mActivity);
				// A plain WebViewClient keeps the links loading in this view instead of handing
				// them to another app.
				web.setWebViewClient(new WebViewClient());
				web.loadUrl(url);
				Dialog dialog = new Dialog(mActivity);
				dialog.setContentView(web);
				dialog.show();
				// Sized after show, so the dialog fills the screen instead of wrapping the web
				// view.
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		});
	}

	/** An image from the gallery, scaled to fit 1024x1024, written to openfile.jpg in the temp dir. */
	public void openFile() {
		mMainApp.mPhoto.takePhoto(new File(mMainApp.mTempDir, "openfile.jpg").getAbsolutePath(), 0, 1024, 1024, 0);
	}

	/** returnkeytype is the keyboard's action (EditorInfo.IME_ACTION_*); text1 and text2 are the done and cancel buttons. */
	public void startLineInput(final int returnkeytype, final String text1, final String defval, final String text2) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An open line input is replaced without a report, because closeLineInput removes
				// its dismiss listener first.
				closeLineInput();
				// A one-element array so the listeners can set it. It stays 0 for the second
				// button, for back and for any other dismissal.
				final int[] code = { 0 };
				final EditText edit = new EditText(mActivity);
				edit.setSingleLine(true);
				edit.setImeOptions(returnkeytype);
				edit.setText(defval);
				final AlertDialog dialog = new AlertDialog.Builder(mActivity).setView(edit)
						.setPositiveButton(text1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								code[0] = 1;
							}
						}).setNegativeButton(text2, null).create();
				edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Any editor action counts as done, whatever its actionId.
						code[0] = 1;
						dialog.dismiss();
						return true;
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						// Clears the field only if it still points at this dialog.
						if (mLineInput == dialog)
							mLineInput = null;
						// The text is read on the UI thread and then handed to the GL thread, so
						// onLineInput runs where the engine's other calls run.
						final String text = edit.getText().toString();
						mMainApp.mGLView.queueEvent(new Runnable() {
							@Override
							public void run() {
								mMainApp.onLineInput(code[0], text);
							}
						});
					}
				});
				// Asks for the keyboard to come up together with the dialog.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.show();
				// Stored after show. A stopLineInput posted later still finds the dialog, since
				// posts run in order.
				mLineInput = dialog;
			}
		});
	}

	public void stopLineInput() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				closeLineInput();
			}
		});
	}

	private void closeLineInput() {
		if (mLineInput != null) {
			// The listener is removed first, so dismiss sends no onLineInput report.
			mLineInput.setOnDismissListener(null);
			mLineInput.dismiss();
			mLineInput = null;
		}
	}

	/**
	 * alignh 0/1/2 is left/centre/right, alignv 0/1/2 top/centre/bottom; returnkeytype as in
	 * startLineInput; maxlines and limit apply when above 0. px, py, minheight, buttontype and
	 * emoji are not used.
	 */
	public void hoverEditStart(final String text, final int x, final int y, final int w, final int h, int px, int py,
			final int cursor, final int fontsize, int minheight, final int password, final int alignh, final int alignv,
			final int multiline, int buttontype, final int autoresize, final int maxlines, int emoji,
			final int returnkeytype, final int limit, final int selectall, final float r, final float g, final float b,
			final float a) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only one box exists at a time: an open one is removed without a report.
				closeHoverEdit();
				final EditText edit = new EditText(mActivity);
				int type = InputType.TYPE_CLASS_TEXT;
				if (password != 0)
					type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
				if (multiline != 0)
					type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
				edit.setInputType(type);
				if (maxlines > 0)
					edit.setMaxLines(maxlines);
				if (limit > 0)
					edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
				edit.setImeOptions(returnkeytype);
				edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
				// Colour parts in 0..1 are scaled to 0..255 and cut to int: r 0.5 gives 127.
				edit.setTextColor(Color.argb((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255)));
				// alignh 2 with alignv 1 gives RIGHT | CENTER_VERTICAL. Any value other than 1 or
				// 2 falls to left or top.
				edit.setGravity((alignh == 1 ? Gravity.CENTER_HORIZONTAL : alignh == 2 ? Gravity.RIGHT : Gravity.LEFT)
						| (alignv == 1 ? Gravity.CENTER_VERTICAL : alignv == 2 ? Gravity.BOTTOM : Gravity.TOP));
				edit.setText(text);
				// The cursor is clamped into the text: with text of length 5, cursor 9 becomes 5
				// and -3 becomes 0.
				edit.setSelection(Math.max(0, Math.min(cursor, edit.length())));
				if (selectall != 0)
					edit.selectAll();
				// Added after the setText above, so the starting text is not reported to the
				// engine.
				edit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// The cursor reported is the end of the selection.
						if (!mHoverSetting)
							mMainApp.onHoverEditEvent(0, s.toString(), edit.getSelectionEnd());
					}
				});
				edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Every editor action reports 1; the box stays open until hoverEditEnd.
						mMainApp.onHoverEditEvent(1, edit.getText().toString(), edit.getSelectionEnd());
						return true;
					}
				});
				if (autoresize != 0) {
					edit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
								int oldTop, int oldRight, int oldBottom) {
							// Only real size changes reach OnEditBoxSize; a pure move is not
							// reported.
							if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
								mMainApp.OnEditBoxSize(right - left, bottom - top);
						}
					});
				}
				// With autoresize the height wraps the text and h is not used. The box is placed
				// by margins from the layout's top-left corner.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,
						autoresize != 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : h);
				params.leftMargin = x;
				params.topMargin = y;
				mMainApp.mMainLayout.addView(edit, params);
				// Focus comes first, because the keyboard attaches to the focused view.
				edit.requestFocus();
				((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
						.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
				mHoverEdit = edit;
			}
		});
	}

	/** Closes the box; content[0] receives its cursor. Null when no box is open. */
	public String hoverEditEnd(final int[] content) {
		return new Ask<String>(null) {
			@Override
			public void run() {
				// With no box open, the answer stays null and content is left untouched.
				if (mHoverEdit != null) {
					mAnswer = mHoverEdit.getText().toString();
					if (content != null && content.length > 0)
						content[0] = mHoverEdit.getSelectionEnd();
					closeHoverEdit();
				}
				// No dialog is shown here, so done() releases the waiting caller directly instead
				// of onDismiss.
				done();
			}
		}.get();
	}

	private void closeHoverEdit() {
		if (mHoverEdit != null) {
			((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(mHoverEdit.getWindowToken(), 0);
			// The keyboard is hidden above while the box still has its window token; after
			// removeView it has none.
			mMainApp.mMainLayout.removeView(mHoverEdit);
			mHoverEdit = null;
		}
	}

	public void hoverAdjustPos(final int x, final int y) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mHoverEdit != null) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mHoverEdit.getLayoutParams();
					params.leftMargin = x;
					params.topMargin = y;
					// Setting the params again makes the layout apply the new margins.
					mHoverEdit.setLayoutParams(params);
				}
			}
		});
	}

	/** The engine's own text is not reported back to it; the cursor goes to the end. next is not used. */
	public void hoverSetText(final String text, int next) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mHoverEdit != null) {
					// The watcher runs synchronously inside setText on this thread, so the flag
					// covers exactly this change.
					mHoverSetting = true;
					mHoverEdit.setText(text);
					mHoverEdit.setSelection(mHoverEdit.length());
					mHoverSetting = false;
				}
			}
		});
	}

	/**
	 * The keyboard's height is what it hides of the window; less than a fifth of the window is
	 * taken for system bars, not a keyboard.
	 */
	private void onKeyboardLayout() {
		View root = mMainApp.mMainLayout.getRootView();
		Rect frame = new Rect();
		root.getWindowVisibleDisplayFrame(frame);
		// The height is the part of the window below the visible frame: a 2000 px window whose
		// visible part ends at 1200 gives 800.
		int height = root.getHeight() - frame.bottom;
		// For a 2000 px window, anything under 400 counts as 0.
		if (height < root.getHeight() / 5)
			height = 0;
		if (height == mKeyboardHeight)
			return;
		// A change from 0 to a height is a show and counts up; from a height to 0 is a hide; from
		// one height to another is a resize that keeps the count.
		if (mKeyboardHeight == 0)
			mMainApp.OnKeyBoardShowUp(height, ++mKeyboardCount);
		else if (height == 0)
			mMainApp.OnKeyBoardHideDown(mKeyboardCount);
		else
			mMainApp.OnKeyBoardSize(height, mKeyboardCount);
		// Stored last, so the next pass compares against the height just reported.
		mKeyboardHeight = height;
	}
}
