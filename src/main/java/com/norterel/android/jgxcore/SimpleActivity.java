/*
 * Hosts the app in one AppCompatActivity that keeps the screen on and hands each lifecycle,
 * activity-result, permission and key callback to a single JNIApp instance. The native jgxcore
 * library is loaded when the class is initialized, before any activity exists. JNIApp runs before
 * super in onResume, onPause and onDestroy, and after super in the other callbacks.
 */
package com.norterel.android.jgxcore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

public class SimpleActivity extends AppCompatActivity {

	// Used to load the 'jgxcore' library on application startup.
	static {
		// If the library cannot be found this throws UnsatisfiedLinkError, and the class fails to
		// initialize.
		System.loadLibrary("jgxcore");
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mMainApp.onCreate(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mMainApp.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mMainApp.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mMainApp.onStart();
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		mMainApp.onStop();
    }

	@Override
	protected void onResume() {
		mMainApp.onResume();
		super.onResume();
    }

	@Override
	protected void onPause() {
		mMainApp.onPause();
		super.onPause();
	}
	
	/**
	 * Called when the window focus changes.
	 * This indicates whether this window is the top most window of the screen.
	*/
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mMainApp.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onDestroy() {
		mMainApp.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is not called for key events, so the activity's own key handling is skipped and
		// the return value comes only from JNIApp.
		return mMainApp.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mMainApp.onKeyUp(keyCode, event);
	}
		
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return mMainApp.onKeyLongPress(keyCode, event);
	}

	/**
	 * Created along with the activity object, so it exists before onCreate passes it this
	 * activity.
	 */
	public JNIApp mMainApp = new JNIApp();
}
