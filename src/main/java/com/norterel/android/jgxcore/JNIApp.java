/*
 * Connects an Android activity to a native engine through JNI. It builds the view tree, passes
 * lifecycle, input and platform callbacks to native methods, and serves the engine's calls for
 * audio, dialogs, ads, storage, location, recording and similar services. onCreate must run first
 * because it sets the activity, the helper objects and the display metrics. initApp then chooses a
 * data directory, pushes device properties to native code, extracts the bundled cache.zip once per
 * version code and calls nativeInit; after that, bInited gates update, draw and input. Most engine
 * notifications are posted through mGLView.queueEvent, and UI work goes through runOnUiThread or
 * the two Handlers.
 */
package com.norterel.android.jgxcore;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JNIApp 
{
	/**
	 * Set only by onCreate. Almost every method dereferences it, so none of them may run before
	 * onCreate.
	 */
	public Activity mMainActivity = null; 
	public JNIEvent mEvent = null; 
	public JNIAudio mAudio = null;
	public JNIMusicPlayer mMusicPlayer = null;
	public JNIMoviePlayer mMoviePlayer = null;
	public JNIDialog mDialog = null;
	public JNIGraphUtils mGraphUtils = null;
	public JNIHttpHub mHttpHub = null;
	public JNIAdSystem mAdSystem = null;
	/**
	 * Holds the size passed to the latest initApp call. Every call stores it, even after the first
	 * has initialised the engine.
	 */
	public int mScreenWidth = 0;
	public int mScreenHeight = 0;
	public LocalPushNotification mLocalPushNotification = null;
		
	private PowerManager mPowerManager = null;
	private PowerManager.WakeLock mWakeLock = null;
	
	public RelativeLayout mMainLayout = null;
	public FrameLayout mGameFrame = null;
	public ImageView mBackGround = null; 
	public GLView mGLView = null; 
	
	/**
	 * Becomes true only when initApp finishes without an extraction failure. It gates update, draw
	 * and input forwarding, and freeApp clears it so that initApp can run its setup again.
	 */
	public boolean bInited = false;
	/**
	 * Set by exitApp. The next update reads it after nativeUpdate, tears everything down and
	 * finishes the activity.
	 */
	public boolean bQuit = false;
	public int mVersionCode = 0;
	/**
	 * Stays 0 unless the hardware line from /proc/cpuinfo contains "Hisilicon Kirin", in which
	 * case it becomes 100. The value is passed unchanged to nativeInit.
	 */
	public int mCpuSpeed = 0;
	
	/**
	 * Holds the last focus state so that onWindowFocusChanged acts only when the state actually
	 * flips.
	 */
	private boolean mWindowFocused = false;
	/**
	 * When true, the splash is removed as soon as extraction ends (Handler message 4) and
	 * showSplashScreen does nothing. When false, the engine itself decides when to call
	 * showSplashScreen and hideSplashScreen.
	 */
	private boolean mAutoHideSplashScreen = true;
	private DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	/**
	 * String settings that the host fills with setProperty. Keys read here are FontName,
	 * AutoHideSplashScreen, Preparing, Extracting and ExtractError; any key that is absent reads
	 * as null.
	 */
	private Hashtable<String, String> mProperties = new Hashtable<String, String>();
	public File mCacheDir;
	public File mTempDir;
	/**
	 * The path and the flag below form a one-slot mailbox. onOpenOrTakeDone fills it, and the next
	 * update hands it to native code; a second result that arrives before that update overwrites
	 * the first.
	 */
	private String mFilePath = "";
	private boolean mReceiveFileOpened = false;
	/**
	 * A fraction from 0 to 1. It starts at 1.0 and is replaced when the battery receiver
	 * registered in onCreate first fires.
	 */
	private float mBatteryLevel = 1.0f;
	public Photo mPhoto;

	/**
	 * Returns null for a name that was never set, because Hashtable.get does so.
	 */
	public String getProperty(String name)
	{
		return mProperties.get(name);
	}
	
	public void setProperty(String name, String value)
	{
		mProperties.put(name, value);
	}
	
	/**
	 * Only the first call after construction or after freeApp does the setup work; later calls
	 * just record the new size. The outcome depends on onCreate having filled mDisplayMetrics and
	 * on the activity's requested orientation.
	 */
	public void initApp(int width, int height)
	{
		mScreenWidth = width;
		mScreenHeight = height;
		
		if(!bInited)	
		{
			File dir = null;
			File datadir = mMainActivity.getFilesDir();
			if(null == datadir || !datadir.exists())
				datadir.mkdirs();
			
			// A marker file in internal storage forces internal storage. Without it, external app
			// storage is tried first; if that returns null, the code falls back to internal
			// storage and creates the marker, so later launches go straight to internal storage
			// even when external storage comes back.
			File dirmark = new File(datadir, "usefilesdir.dat");
			if(dirmark.exists() && dirmark.canRead())
				dir = mMainActivity.getFilesDir();	
			
			if(null == dir)
			{
				try
				{
					dir = mMainActivity.getExternalFilesDir(null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			if(null == dir)
			{
				dir = mMainActivity.getFilesDir();
				try
				{
					dirmark.createNewFile();
				}
				catch (Exception e)
				{		
				}
			}
			
			if(null == dir || !dir.exists())
				dir.mkdirs();
			
			// cache receives the extracted archive plus its version marker, and temp receives
			// audio recordings. Both live under the chosen dir, whose absolute path is also passed
			// to nativeInit.
			mCacheDir = new File(dir, "cache");
			mCacheDir.mkdirs();
			
			mTempDir = new File(dir, "temp");
			mTempDir.mkdirs();
			
			// The HTTP hub must exist before update runs, because update calls mHttpHub.Update
			// whenever bInited is set.
			mHttpHub = new JNIHttpHub(this);
			mHttpHub.initThread(3);
			mGraphUtils = new JNIGraphUtils(mMainActivity);
			
			// Gives the native stream code the asset manager so that it can open packaged assets
			// directly.
			JNIStream.nativeSetAssetManager(mMainActivity.getAssets());
			
			// FontName is an asset path to a font file. If it is missing or fails to load, the
			// graph utilities keep their default font.
			String fontface = getProperty("FontName");
			if(!TextUtils.isEmpty(fontface))
			{
				try 
				{
					Typeface tf = Typeface.createFromAsset(mMainActivity.getAssets(), fontface);
					mGraphUtils.setFontFace(tf);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
						
			// The SDK level is parsed from the legacy string field. For example, "22" takes the
			// branch below, which reads hardware identifiers, and "23" or higher takes the else
			// branch.
			int osversion = Integer.parseInt(android.os.Build.VERSION.SDK);
			
			if(osversion < Build.VERSION_CODES.M)
			{
				String macaddr = null;
				WifiManager wifi = (WifiManager)mMainActivity.getSystemService(Context.WIFI_SERVICE);
				if(null != wifi && null != wifi.getConnectionInfo())
				{
					try
					{
						macaddr = wifi.getConnectionInfo().getMacAddress();
					}
					catch (Exception e)
					{
					}
				}
				
				// An empty or unavailable MAC address adds no MACADDR property at all on this
				// branch. The newer-API branch always adds it as an empty string.
				if(!TextUtils.isEmpty(macaddr))
				{
					nativeAddProperty("MACADDR", macaddr);
				}
				
				String deviceId = null;
				
				try 
				{
					TelephonyManager tm = (TelephonyManager)mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
					if(tm != null)
						deviceId = tm.getDeviceId();
				} 
				catch (Exception e) 
				{
				}
				
				// IMEI falls back to the MAC address when the telephony service returns no device
				// id. It is left out only when both are empty.
				if(!TextUtils.isEmpty(deviceId)) 
					nativeAddProperty("IMEI", deviceId);
				else if(!TextUtils.isEmpty(macaddr)) 
					nativeAddProperty("IMEI", macaddr);
					
				OpenUDID.syncContext(mMainActivity.getApplicationContext());
				String openUDID = OpenUDID.getOpenUDIDInContext();
				// Tries OpenUDID first, then the "udid" value kept by setSecurity, and only then
				// generates a new id and stores it, so the same id is reused across launches.
				if(TextUtils.isEmpty(openUDID))
					openUDID = this.getSecurity("udid");
				if(null == openUDID)
				{
					openUDID = OpenUDID.generateOpenUDID();	
					this.setSecurity("udid", openUDID);
				}
								
				nativeAddProperty("OpenUDID", openUDID);					
			}
			else
			{	
				// From API 23 on, both hardware identifiers are sent as empty strings, and the id
				// comes only from the "udid" entry in setSecurity storage.
				nativeAddProperty("IMEI", "");
				nativeAddProperty("MACADDR", "");
				
				String openUDID = this.getSecurity("udid");
				if(null == openUDID)
				{		
					openUDID = OpenUDID.generateOpenUDID();	
					this.setSecurity("udid", openUDID);
				}
				nativeAddProperty("OpenUDID", openUDID);
			}
						
			// DeviceID carries the SDK level as a decimal string, such as "28", not a device
			// identifier.
			nativeAddProperty("DeviceID", String.format("%d", osversion));
			
			String identifier = mMainActivity.getPackageName();
			nativeAddProperty("Identifier", identifier);

			try 
			{
				// If the package lookup throws, AppVersion becomes "0" so that native code always
				// receives the property.
				PackageInfo packageInfo = mMainActivity.getPackageManager().getPackageInfo(identifier, 0);
				nativeAddProperty("AppVersion", packageInfo.versionName);
			} 
			catch (Exception e) 
			{
				nativeAddProperty("AppVersion", "0");
			}
					        
	        // HasCamera is added only when a camera exists; otherwise it stays unset rather than
	        // receiving a "no" value.
	        if (Camera.getNumberOfCameras() > 0)
	        	nativeAddProperty("HasCamera", "yes");
			
	        nativeAddProperty("DeviceModel", android.os.Build.MODEL);
	        
	        try 
			{
	        	PackageInfo packageInfo = mMainActivity.getPackageManager().getPackageInfo(identifier, 0);
	        	// mVersionCode must be set before extractCacheFile runs, because the version
	        	// marker's file name is built from it.
	        	mVersionCode = packageInfo.versionCode;
				nativeAddProperty("AppVersionCode", String.valueOf(mVersionCode));
			}
	        catch (Exception e) 
	        {
	        	nativeAddProperty("AppVersionCode", "0");
	        }
	        
	        String cpuinfo = getCpuName();
	        if(!TextUtils.isEmpty(cpuinfo))
	        {
	        	nativeAddProperty("CPUInfo", cpuinfo);
	        	// Only this substring changes mCpuSpeed. Any other CPU name leaves it at 0.
	        	if(-1 != cpuinfo.indexOf("Hisilicon Kirin"))
	        		mCpuSpeed = 100;
	        }
	        
			// The method returns true only on failure. In that case bInited stays false, and
			// Handler message 5 shows an alert and calls exitApp.
			boolean extractfailed = extractCacheFile();		
						
			if(!extractfailed)
			{	
				// The portrait constants map to native orientation 1 and the landscape constants
				// to 2. Any other requested orientation calls no nativeInit but still marks the
				// app initialised.
				if(    (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mMainActivity.getRequestedOrientation())
					|| (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == mMainActivity.getRequestedOrientation())
					|| (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT == mMainActivity.getRequestedOrientation())
					)
				{
	                // The dpi value comes from metrics that onCreate captured once; the cpuspeed
	                // value is either 0 or 100.
	                nativeInit(width, height, 1, dir.getAbsolutePath(), mDisplayMetrics.densityDpi, mCpuSpeed);
				}
				else if(   (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == mMainActivity.getRequestedOrientation())
						|| (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE == mMainActivity.getRequestedOrientation())
						|| (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == mMainActivity.getRequestedOrientation())
						)
				{
	                nativeInit(width, height, 2, dir.getAbsolutePath(), mDisplayMetrics.densityDpi, mCpuSpeed);
				}

	            bInited = true; 
			}
		}
	}
	
	/**
	 * Frees native state first, then stops the HTTP threads. It clears both flags so that a later
	 * initApp call runs its full setup again.
	 */
	public void freeApp()
	{	
		nativeFree();
		mHttpHub.freeThreads();
		bQuit = false;
		bInited = false;
	}
	
	/**
	 * Order per frame: queued input events, HTTP results, music completion, then a pending file
	 * result, then the native frame. Quitting is handled last, so the frame during which exitApp
	 * was called still completes.
	 */
	public void update()
	{		
		if(bInited)
		{
			mEvent.DispatchEvent();
			mHttpHub.Update();
			mMusicPlayer.checkDone();
			
			// The flag is cleared before the native call, so a failing length lookup or native
			// call does not repeat on every frame.
			if(mReceiveFileOpened)
			{
				mReceiveFileOpened = false;
				try
				{
					File file = new File(mFilePath);
					// The file length is cast to int, so a file of 2 GiB or more arrives with a
					// wrapped size.
					nativeOnFileOpened(mFilePath, (int)file.length());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
            nativeUpdate();
            
            // freeApp clears bQuit, and finish() then closes the activity, so this branch runs
            // once per exit request.
            if(bQuit)
			{
				freeApp();
				mMainActivity.finish();
			}
		}
	}
	
	public void draw()
	{		
		if(bInited)
		{
			nativeDraw();
		}
	}
	
	/**
	 * Input that arrives before initialisation finishes is dropped, not queued.
	 */
	public void onKeyEvent(int type, int code)
	{
		if(bInited)
			nativeKeyEvent(type, code);
	}
	
	public void onPenEvent(int type, int count, int x, int y, int z)
	{
		if(bInited)
			nativePenEvent(type, count, x, y, z);
	}
	
	public void onAccEvent(double x, double y, double z)
	{
		if(bInited)
			nativeAccEvent(x, y, z);
	}
	
	/**
	 * Unlike the input handlers, this is not gated by bInited, so native resume and pause calls
	 * can arrive before nativeInit.
	 */
	public void onEGLResume()
	{
		nativeOnResume();
	}
	
	public void onEGLPause() 
	{
		nativeOnPause();
	}
	
	public void onLineInput(int code, String text)
	{
		nativeOnLineInput(code, text);
	}
	
	/**
	 * Only records the path. Native code learns about it from the next update call, on the thread
	 * that drives update.
	 */
	public void onOpenOrTakeDone(String filepath)
	{
		mReceiveFileOpened = true;
		mFilePath = filepath;
	}
	
	/**
	 * queueEvent runs the native call on the GL view's queue rather than on the caller's thread.
	 * The parameters are final so that the Runnable can capture them.
	 */
	public void onHoverEditEvent(final int event, final String text, final int cursor)
	{
		mGLView.queueEvent(new Runnable() 
		{
		    @Override
			public void run() 
		    {
		    	nativeOnHoverEditEvent(event, text, cursor);
            }
		});
	}
	
	public void OnKeyBoardShowUp(final int height, final int count)
	{
		mGLView.queueEvent(new Runnable() 
		{
		    @Override
			public void run() 
		    {
		    	nativeOnKeyBoardShowUp(height, count);
            }
		});
	}
	
	public void OnKeyBoardSize(final int height, final int count)
	{
		mGLView.queueEvent(new Runnable() 
		{
		    @Override
			public void run() 
		    {
		    	nativeOnKeyBoardSize(height, count);
            }
		});
	}
	
	/**
	 * Created on first use and shared by every hideSystemUI call. Because a Timer runs its tasks
	 * on one background thread, a burst of calls leads to several delayed reapplications, one
	 * after another.
	 */
	Timer mTimer = null;
	
	/**
	 * Reapplies the immersive full-screen flags on the UI thread after 200 ms. Called on focus
	 * gain, keyboard hide and volume key release. All calls share one Timer. Below API 19
	 * nothing changes.
	 */
	public void hideSystemUI() 
	{
		if (mTimer == null)
			mTimer = new Timer();
		mTimer.schedule(new TimerTask() 
		{
			public void run() 
			{
				mMainActivity.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
						{
							mMainLayout.setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
						}
					}
				});
			}
		}, 200);
	}
	
	/**
	 * Immersive mode is reapplied because the keyboard can bring the system bars back. The native
	 * notification is then queued as in the other keyboard callbacks.
	 */
	public void OnKeyBoardHideDown(final int count)
	{
		hideSystemUI();
		mGLView.queueEvent(new Runnable() 
		{
		    @Override
			public void run() 
		    {
		    	nativeOnKeyBoardHideDown(count);
            }
		});
	}
	
	public void OnEditBoxSize(final int width, final int height)
	{
		mGLView.queueEvent(new Runnable() 
		{
		    @Override
			public void run() 
		    {
		    	nativeOnEditBoxSize(width, height);
            }
		});
	}
	
	/**
	 * The reward amount reaches native code on the GL view's queue, as the keyboard events do.
	 */
	public void OnAdRewarded(final float reward)
	{
		mGLView.queueEvent(new Runnable() 
		{
		    @Override
			public void run() 
		    {
		    	nativeOnAdRewarded(reward);
            }
		});
	}
	
	public void OnAdInterstitialAdEvent(final int event)
	{
		mGLView.queueEvent(new Runnable() 
		{
		    @Override
			public void run() 
		    {
		    	nativeOnAdInterstitialAdEvent(event);
            }
		});
	}
	
	public void OnAdVideoAdEvent(final int event)
	{
		mGLView.queueEvent(new Runnable() 
		{
		    @Override
			public void run() 
		    {
		    	nativeOnAdVideoAdEvent(event);
            }
		});
	}
	
	/**
	 * Must be the first call: it sets mMainActivity, builds every helper and captures the display
	 * metrics that initApp relies on. AutoHideSplashScreen is read here, so setProperty must be
	 * called before this.
	 */
	public void onCreate(Activity activity)
	{
		mMainActivity = activity;
		
        // Boolean.valueOf is true only for "true" in any letter case. Any other non-empty value
        // turns auto-hide off.
        String autoHideSplashScreen = getProperty("AutoHideSplashScreen");
        if(!TextUtils.isEmpty(autoHideSplashScreen))
        	mAutoHideSplashScreen = Boolean.valueOf(autoHideSplashScreen);
		
        // The view tree is a full-screen RelativeLayout holding a FrameLayout with the GL view.
        // The splash ImageView is added to the RelativeLayout afterwards so that it draws above
        // the game.
        mMainLayout = new RelativeLayout(mMainActivity);
        mMainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
             
        mGameFrame = new FrameLayout(mMainActivity);
        mGameFrame.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        mGLView = new GLView(this);
        mGLView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mGameFrame.addView(mGLView, 0);
                
        mMainLayout.addView(mGameFrame);
              
        // Must follow the game frame's addView, so that bringToFront can place the splash over the
        // GL view.
        setupBackGround();
                
        mMainActivity.setContentView(mMainLayout);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
        {
	        mMainLayout.setSystemUiVisibility(
	            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
	            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
	            | View.SYSTEM_UI_FLAG_FULLSCREEN
	            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
                
        // Each helper receives this instance, or the activity, and is created after the view tree
        // exists.
        mEvent = new JNIEvent(this);
        mAudio = new JNIAudio();
        mMusicPlayer = new JNIMusicPlayer(this);
        mMoviePlayer = new JNIMoviePlayer(this);
        mDialog = new JNIDialog(this);
        mPhoto = new Photo(this);
        mAdSystem = new JNIAdSystem(this);
        mLocalPushNotification = new LocalPushNotification(mMainActivity);
        
        // The battery level follows the system's (a sticky broadcast, so it is known at once).
        mMainActivity.registerReceiver(new BroadcastReceiver() {
        	@Override
        	public void onReceive(Context context, Intent intent) {
        		// Divides level by scale. For example, a level of 45 on a scale of 100 gives 0.45,
        		// and a missing scale extra defaults to 100.
        		mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / (float)intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        	}
        }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
		// This fills mDisplayMetrics, and initApp later reads densityDpi from it.
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
	}

	 /**
	  * Frees only the notification helper and clears the static running flag. Native state is
	  * released through freeApp, not here.
	  */
	 public void onDestroy()
	 {
		 AlarmReceiver.mAppRunning = false;
		 mLocalPushNotification.free();
	 }
	 
     public void onStart()
     {
     }

     public void onStop()
     {
     }
     
     public void onResume()
     {
    	 if(mGLView != null)
    		 mGLView.onResume();
    	 
    	 if (mAdSystem != null)
    		 mAdSystem.onResume();
     }
     
     public void onPause()
     {
    	 if(mGLView != null)
    		 mGLView.onPause();
    	 
    	 if (mAdSystem != null)
    		 mAdSystem.onPause();
     }
     
     /**
      * Focus, not onPause, drives most pausing. Gaining focus resumes audio, music, GL updates and
      * ads and reapplies immersive mode; losing focus pauses them. The guard skips duplicate calls
      * with the same value.
      */
     public void onWindowFocusChanged(boolean hasFocus)
 	 {
 		 if (mWindowFocused != hasFocus) 
 		 {
 			if (hasFocus) 
 			{
 				if (mAudio != null)
 					mAudio.onResume();
 				if (mMusicPlayer != null)
 					mMusicPlayer.onResume();
 				// AlarmReceiver.mAppRunning tracks focus here and is also cleared by onDestroy and
 				// exitApp.
 				AlarmReceiver.mAppRunning = true;
 				if(mGLView != null)
 	    			mGLView.pauseOnMainThread(false);
 				if (mAdSystem != null)
		    		 mAdSystem.onResume();
 				hideSystemUI();
 			}
 			else 
 			{
 				if (mAudio != null)
 					mAudio.onPause();
 				if (mMusicPlayer != null)
 					mMusicPlayer.onPause();
 				AlarmReceiver.mAppRunning = false;
 				if(mGLView != null)
 	    			mGLView.pauseOnMainThread(true);
 				if (mAdSystem != null)
		    		 mAdSystem.onPause();
 			}

 			mWindowFocused = hasFocus;
 		 }
 	}
	 
     /**
      * Every activity result is delegated to the photo helper.
      */
     public void onActivityResult(int requestCode, int resultCode, Intent data) 
     {
 		mPhoto.onActivityResult(requestCode, resultCode, data);
 	}
     
     /**
      * Request codes used by this class. Photo sees every permission result first, so its own
      * request codes must not equal 3 or 4.
      */
     private final int LOCATION_PERMISSION = 3;
     private final int AUDIORECORD_PERMISSION = 4;
     
     public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
     {
 		mPhoto.onRequestPermissionsResult(requestCode, permissions, grantResults);
 	    
 		switch (requestCode) 
     	{
 		    case LOCATION_PERMISSION:   
 				// A granted location request registers providers exactly as Location_Start does. A
 				// denial, or having no usable provider, sends status -1 to native code.
 				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
 				{
 					boolean nolocationprovider = true;
 					
 					try
 					{
	 					if(null == mLocationManager)
	 						mLocationManager = (LocationManager) mMainActivity.getSystemService(Context.LOCATION_SERVICE);
 					}
 					catch (Exception e)
 					{
 					}
 					
 					try
 					{
 						// The network provider is registered before GPS, and both may end up
 						// feeding the same listener. Each attempt has its own try block, so a
 						// failure of one does not block the other.
 						if(mLocationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
 						{
 							mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
 							nolocationprovider = false;
 						}
 					}
 					catch (Exception e)
 					{
 					}
 					
 					try
 					{
	 					if(mLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
	 					{
	 						mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
	 						nolocationprovider = false;
	 					}
 					}
 					catch (Exception e)
 					{
 					}
 					
 					if(nolocationprovider)
 						Location_onEvent(-1);
 				}
 				else
                {
 					Location_onEvent(-1);
                }
 		    	break;
 		    // After a grant, recording starts at the rate that AudioRecorder_Start saved. After a
 		    // denial, one failure callback is sent unless one was already reported.
 		    case AUDIORECORD_PERMISSION:
 		    	if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
 				{
 		    		doAudioRecorderStart(mAudioRecordRate);
 		    	}
 				else
 				{
 					if(!mAudioRecordNotifyDone)
 					{
 						mAudioRecordNotifyDone = true;
 						AudioRecorder_OnRecordDone(0, "");
 					}
 				}
 				break;
 		}        
 	}
 		
     public boolean onKeyDown(int keyCode, KeyEvent event)
 	{
 		return mEvent.onKeyDown(keyCode, event);
 	}
 	
 	/**
 	 * Volume keys can reveal the system bars, so immersive mode is reapplied before the event is
 	 * passed to the event handler.
 	 */
 	public boolean onKeyUp(int keyCode, KeyEvent event)
 	{
 		if(KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode)
 			hideSystemUI();
 		return mEvent.onKeyUp(keyCode, event);
 	}
 	
 	public boolean onKeyLongPress(int keyCode, KeyEvent event)
 	{
 		return mEvent.onKeyLongPress(keyCode, event);
 	}
 	
 	public boolean onTouchEvent(MotionEvent event)
 	{
 		return mEvent.onTouchEvent(event);
 	}
 	
 	/**
 	 * Only raises the flag. Native cleanup and finish() happen in the next update, and only after
 	 * initialisation has completed.
 	 */
 	public void exitApp()
 	{	
 		AlarmReceiver.mAppRunning = false;
 		bQuit = true;
 	}
 	
 	/**
 	 * Opens the URL through an ACTION_VIEW intent. A URL that no activity can handle throws, and
 	 * the exception is printed and swallowed.
 	 */
 	public void shellExec(String url)
 	{
 		try
 		{
 			Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	        mMainActivity.startActivity(i);
 		}
 		catch (Exception e)
 		{
 			e.printStackTrace();
 		}
 	}
 	
	public void setUpdateSpeed(int speed)
	{
		if(mGLView != null)
			mGLView.setUpdateSpeed(speed);
	}
	
	/**
	 * Orientation 1 means portrait and 2 means landscape. If the requested orientation already
	 * belongs to that family, including the USER variants, nothing happens. Otherwise the Handler
	 * requests the sensor variant: asking for 1 while LANDSCAPE is requested leads to
	 * SENSOR_PORTRAIT.
	 */
	public void setOrientation(int orientation)
	{
		if(    (1 == orientation && (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mMainActivity.getRequestedOrientation()
				                 || ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == mMainActivity.getRequestedOrientation()
				                 || ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT == mMainActivity.getRequestedOrientation()
				                 || ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT == mMainActivity.getRequestedOrientation()))
			|| (2 == orientation && (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == mMainActivity.getRequestedOrientation()
				                 || ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE == mMainActivity.getRequestedOrientation()
				                 || ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == mMainActivity.getRequestedOrientation()
				                 || ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE == mMainActivity.getRequestedOrientation())))
		{
			return;
		}
		mOrientationHandler.sendEmptyMessage(orientation);
		// The GL view is told right away, while the orientation request itself waits until the
		// Handler processes its message.
		mGLView.onOrientationChanged();
	}
	
	public Object getGraphUtils()
	{
		return mGraphUtils;
	}
	
	public void startAudioDevice()
	{
		mAudio.startDevice();
	}
	
	public void stopAudioDevice()
	{
		mAudio.stopDevice();
	}
	
	public void resetAudioDevice(int rate, int size, int channel)
	{
		mAudio.reset(rate, size, channel);
	}
	
	public int playMusic(String path, int offset, int count)
	{
		return mMusicPlayer.play(path, offset, count);
	}
	
	public void pauseMusic()
	{
		mMusicPlayer.pause();
	}
	
	public void resumeMusic()
	{
		mMusicPlayer.resume();
	}
	
	public void stopMusic()
	{
		mMusicPlayer.stop();
	}
	
	public void setMusicVolume(int volume)
	{
		mMusicPlayer.setVolume(volume);
	}

	/**
	 * priority and async are passed to request in the order async, priority, which differs from
	 * this method's parameter order.
	 */
	public Object httpRequest(String url, int cobj, int priority, int async, int flag)
	{
		return mHttpHub.request(url, cobj, async, priority, flag);
	}
	
	public void setHttpProxy(String host)
	{
	}
	
	public void startAcc()
	{
		mEvent.startAcc();
	}
	
	public void stopAcc()
	{
		mEvent.stopAcc();
	}
	
	public float getBatteryLevel()
	{
		return mBatteryLevel;
	}
	
	/**
	 * Returns 2 when the Wi-Fi radio is enabled, whether or not it is connected. It returns 1
	 * otherwise, including when the Wi-Fi service is unavailable.
	 */
	public int getNetworkType()
	{
		WifiManager wifi = (WifiManager)mMainActivity.getSystemService(Context.WIFI_SERVICE);
        if(null != wifi && wifi.isWifiEnabled())
			return 2;
        else
        	return 1;
	}
	
	/**
	 * Locale.toString gives forms such as "en_US", or just "en" when the default locale has no
	 * country.
	 */
	public String getLanguage()
	{
		return Locale.getDefault().toString();
	}
	
	public String getCountryCode()
	{
		return Locale.getDefault().getCountry();
	}
	
	/**
	 * Returns the first available locale whose country code matches name, ignoring case, such as
	 * "us" matching a locale with country US. If none matches, the default locale is returned.
	 */
	private Locale getLocaleByName(String name)
	{
		for (Locale locale : Locale.getAvailableLocales()) 
		{
			if (locale.getCountry().equalsIgnoreCase(name))
			{
				return locale;
			}
		}
		
		return Locale.getDefault();
	}
	
	/**
	 * Returns the default locale's country name rendered in the language of the matched locale.
	 * For a default of en_US, a code that matches a French locale produces the United States' name
	 * in French.
	 */
	public String getCountryDisplayName(String code)
	{
		return Locale.getDefault().getDisplayCountry(getLocaleByName(code));
	}
 	
	/**
	 * Stores key and value in a JNIDomain file. From API 23 the file is always in internal
	 * storage. Below that, it goes to the external storage root when storage is mounted and
	 * READ_EXTERNAL_STORAGE is granted, and to internal storage otherwise. Every path returns 0,
	 * even when the write throws.
	 */
	public int setSecurity(String key, String value)
    {
		try 
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			{
				JNIDomain cookie = new JNIDomain(new File(mMainActivity.getFilesDir(), "com.codecodes.android.dat"));
				cookie.setCookie(key, value, 0, false);
			} 
			else
			{
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
						&& (mMainActivity.checkCallingOrSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)) 
				{
					JNIDomain cookie = new JNIDomain(new File(Environment.getExternalStorageDirectory(), "com.codecodes.android.dat"));
					cookie.setCookie(key, value, 0, false);
				} 
				else 
				{
					JNIDomain cookie = new JNIDomain(new File(mMainActivity.getFilesDir(), "com.codecodes.android.dat"));
					cookie.setCookie(key, value, 0, false);
				}
			}
			return 0;
		}
		catch (Exception e)
		{
		}
		return 0;
    }
    
	/**
	 * Uses the same location rules as setSecurity, so a value is found only while the storage
	 * state and permission match those at write time. It returns null on any exception.
	 */
	public String getSecurity(String key)
    {
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			{
				JNIDomain cookie = new JNIDomain(new File(mMainActivity.getFilesDir(), "com.codecodes.android.dat"));
				return cookie.getCookie(key);
			}
			else
			{
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
						&& (mMainActivity.checkCallingOrSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)) 
				{
					JNIDomain cookie = new JNIDomain(new File(Environment.getExternalStorageDirectory(), "com.codecodes.android.dat"));
					return cookie.getCookie(key);
				} 
				else 
				{
					JNIDomain cookie = new JNIDomain(new File(mMainActivity.getFilesDir(), "com.codecodes.android.dat"));
					return cookie.getCookie(key);
				}
			}
		}
		catch (Exception e)
		{	
		}
		
        return null;
    }
  
	/**
	 * Writes into preferences named "group.<appid>" inside another package's context. It returns 0
	 * after the commit call and -1 if any step throws, such as when that package is not installed.
	 */
	public int setSharedData(String appid, String key, String value)
    {
        try 
        {
            Context c = mMainActivity.createPackageContext("com.norterel.shareddata", Context.CONTEXT_IGNORE_SECURITY);
            SharedPreferences p = c.getSharedPreferences(String.format("group.%s",appid), Context.MODE_WORLD_READABLE);
            SharedPreferences.Editor e = p.edit();
            e.putString(key, value);
            e.commit();
            return 0;
        } 
        catch (Exception ex)
        {
        }
        
        return -1;
    }
    
	/**
	 * Returns null when the key is absent or when the other package's context cannot be created.
	 */
	public String getSharedData(String appid, String key)
    {
        try 
        {
            Context c = mMainActivity.createPackageContext("com.norterel.shareddata", Context.CONTEXT_IGNORE_SECURITY);
            SharedPreferences p = c.getSharedPreferences(String.format("group.%s",appid), Context.MODE_WORLD_READABLE);
            return p.getString(key, null);
        } 
        catch (Exception ex) 
        {
        }

        return null;
    }
	
	/**
	 * Style 0 vibrates for 200 ms, 1 for 10 ms, 2 for 50 ms and 3 for 100 ms. Other styles do
	 * nothing. Exceptions, including a missing vibrator service, are swallowed.
	 */
	public void vibrate(int style )
    {
		try 
		{
			Vibrator vibrator = (Vibrator) mMainActivity.getSystemService(Context.VIBRATOR_SERVICE);
	        switch(style)
	        {
	        case 0:
	            vibrator.vibrate(200);
	            break;
	        case 1:
	            vibrator.vibrate(10);
	            break;
	        case 2:
	            vibrator.vibrate(50);
	            break;
	        case 3:
	            vibrator.vibrate(100);
	            break;
	        }
		} 
		catch (Exception e) 
		{
		}
        
    }
	
	public int isAppInstalled(String appid)
    {
		try 
		{
	        Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(appid + "://"));
	        List<ResolveInfo> activities = mMainActivity.getPackageManager().queryIntentActivities(
	                i, PackageManager.MATCH_DEFAULT_ONLY);
	        if(activities.size()>0) 
	        	return 1;
		}
		catch (Exception e) 
		{
		}
        
        return 0;
    }
	
	public void initAd() 
	{
		mAdSystem.initAd();
	}
	
	public void freeAd() 
	{
		mAdSystem.freeAd();
	}
	
	public void showAd(int align, int offset) 
	{
		mAdSystem.showAd(align, offset);
	}
	
	public void hideAd() 
	{
		mAdSystem.hideAd();
	}
	
	public void getAdSize(int[] wh) 
	{
		mAdSystem.getAdSize(wh);
	}
	
	public void popupAd() 
	{
		mAdSystem.popupAd();
	}
	
	public void showRewardedVideo() 
	{
		mAdSystem.showRewardedVideo();
	}
	
	public int hasRewardedVideo() 
	{
		return mAdSystem.hasRewardedVideo();
	}
	
	public void startLineInput(int returnkeytype, String text1, String defval, String text2)
	{
		mDialog.startLineInput(returnkeytype, text1, defval, text2);
	}
	
	public void stopLineInput()
	{
		mDialog.stopLineInput();
	}
	
	public void showAlertDialog(String message, String title)
	{
		mDialog.alert(message, title);
	}
	
	public int showConfirmDialog(String title, String text1, String text2 )
	{ 		
 		return mDialog.confirm(title, text1, text2);
	}
	
	public String showPromptDialog(String title, String message, String text1, String text2)
	{
		return mDialog.prompt(title, message, text1, text2);
	}
	
	public int showMenu(String title, Object[] items, String cancelbtn)
	{
		return mDialog.menu(title, items, cancelbtn); 	
	}
	
	/**
	 * Always returns 0, whether or not sending succeeded.
	 */
	public int sendSMS(String phonenum, String smsbody)
	{
		try 
		{
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(phonenum, null, smsbody, null, null);

		} 
		catch (Exception e) 
		{
		}
		return 0;
	}
	
    public int pickDate(String title, int[] date, int maxyear, int maxmonth, int maxday, int minyear, int minmonth, int minday)
    {
        return mDialog.pickDate(title, date, maxyear, maxmonth, maxday, minyear, minmonth, minday);
    }
 	
    public int pickTime(String title, int[] time)
    {
        return mDialog.pickTime(title, time);
    }
    
 	public void takePhoto(String path, int bydialog, int maxwidth, int maxheight, int edit)
 	{
 		mPhoto.takePhoto(path, bydialog, maxwidth, maxheight, edit);
 	}
 	
 	public void openFile()
 	{
 		mDialog.openFile();
 	}
 	
	public int login(String title, String pwdlabel, String uidlabel, Object[] olddata, String btn1, String btn2)
	{
		return mDialog.login(title, pwdlabel, uidlabel, olddata, btn1, btn2);
	}
	
	public void openWebDialog(String url)
	{
		mDialog.openWebDialog(url);
	}
	
	/**
	 * Runs on the UI thread. It first makes sure DCIM/Camera exists, but a failure there is
	 * ignored. It then copies the image into MediaStore and asks the media scanner to index the
	 * original path.
	 */
	public void saveImageToGallery(final String path)
	{
		mMainActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				try
				{					
					try
					{
						File sdcard = Environment.getExternalStorageDirectory();
						if(null == sdcard) return;	
						File dcim = new File(sdcard, "DCIM");
						if(null == dcim) return;	
						File camera = new File(dcim, "Camera");
						if(!camera.exists())
							camera.mkdir();
					}
					catch (Exception e)
					{
					}
								
					File file = new File(path);
					MediaStore.Images.Media.insertImage(mMainActivity.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
					mMainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));      
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}		
		});
	}
	
	/**
	 * Inserts a MediaStore row that points at the existing file, using an mp4 MIME type and the
	 * current time in milliseconds for all three date columns. It then asks the media scanner to
	 * index the path.
	 */
	public void saveVideoToGallery(final String path)
	{
		mMainActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				try
				{					
					File file = new File(path);
					long createtime = 	System.currentTimeMillis();
					ContentValues values = new ContentValues();
					values.put("title", file.getName());
					values.put("_display_name", file.getName());
					values.put("mime_type", "video/mp4");
					values.put("datetaken", createtime);
					values.put("date_modified", createtime);
					values.put("date_added", createtime);
					values.put("_data", file.getAbsolutePath());
					values.put("_size", file.length());
					mMainActivity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
					
					mMainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));    
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}		
		});
	}
	
	public void hoverEditStart(String text, int x, int y, int w, int h, int px, int py, int cursor, int fontsize,
            int minheight, int password, int alignh, int alignv, int multiline, int buttontype, int autoresize,
            int maxlines, int emoji, int returnkeytype, int limit, int selectall, float textcolor_r,
            float textcolor_g, float textcolor_b, float textcolor_a)
  	{
  		mDialog.hoverEditStart(text, x, y, w, h, px, py, cursor, fontsize,
            				   minheight, password, alignh, alignv, multiline, buttontype, autoresize,
            				   maxlines, emoji, returnkeytype, limit, selectall, textcolor_r,
            				   textcolor_g, textcolor_b, textcolor_a);
  	}
 	
    public String hoverEditEnd(int[] content)
  	{
  		return mDialog.hoverEditEnd(content);
  	}
    
    public void hoverAdjustPos(final int x, final int y)
    {
    	mDialog.hoverAdjustPos(x, y);
    }
    
    public void hoverSetText(String text, int next)
    {
		mDialog.hoverSetText(text, next);
    }
	
	/**
	 * A new channel is created on every call, so the caller owns each returned object.
	 */
	public Object createDataChannel(int tag)
	{
		return new JNIDataChannel(tag);
	}
	
    /**
     * When the clipboard holds no text, getText returns null; toString then throws, the exception
     * is caught, and the method returns null.
     */
    public String getPasteboardValue()
 	{
		try
		{
			ClipboardManager clipboard = (ClipboardManager)mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			return clipboard.getText().toString();
		}
		catch (Exception e)
		{
		}
		return null;
 	}
	
	public void setPasteboardValue(String value)
	{
		try
		{
			ClipboardManager clipboard = (ClipboardManager)mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(value);
		}
		catch (Exception e)
		{
		}
	}
	
	public void scheduleLocalByDate(int year, int month, int day, int hour, int minute, int second, String todokey, String message, String caption, String data)
	{
		mLocalPushNotification.scheduleLocal(year, month, day, hour, minute, second, todokey, message, caption, data);
	}
	
	public void scheduleLocalByInterval(int interval, String todokey, String message, String caption, String data)
	{
		mLocalPushNotification.scheduleLocal(interval, todokey, message, caption, data);
	}
	
	public void cancelLocal(String todokey)
	{
		mLocalPushNotification.cancelLocal(todokey);
	}
	
	public void cancelAllLocal()
	{
		mLocalPushNotification.cancelAllLocal();
	}
	 	
 	public void playMovie(String path, int frame, int x, int y, int w, int h)
 	{
 		mMoviePlayer.play(path, frame, x, y, w, h);
 	}
 
 	public void stopMovie()
 	{
 		mMoviePlayer.stop();
 	}
 	
 	/**
 	 * Implements the extraction UI protocol. 0 shows an indeterminate progress dialog, 1 shows a
 	 * determinate one with arg1 as the maximum, 2 sets progress to arg1, 3 dismisses it, 4 removes
 	 * the splash when auto-hide is on, and 5 shows an error and exits. The handler uses the looper
 	 * of the thread that constructs this object.
 	 */
 	private Handler mExtractHandler = new Handler()
	{
        public void handleMessage(Message msg) 
        {
        	switch(msg.what)
        	{
        	// The dialog texts can be replaced through the Preparing, Extracting and ExtractError
        	// properties. When a property is missing, the English default is shown.
        	case 0:
        		{
        			String content = mProperties.get("Preparing");
        			if(content != null)
        				mDialog.showProgressDialog(content, -1);
        			else
        				mDialog.showProgressDialog("Preparing files...", -1);
        		}
        		break;
        		
        	case 1:
        		{
        			String content = mProperties.get("Extracting");
        			if(content != null)
        				mDialog.showProgressDialog(content, msg.arg1);
        			else
        				mDialog.showProgressDialog("Extracting files...", msg.arg1);
        		}
        		break;
        			
        	case 2:
        		mDialog.setProgressValue(msg.arg1);
        		break;
        		
        	case 3:
        		mDialog.dimissProgressDialog();
        		break;
        		
        	case 4:
        		{
        			if(mBackGround != null && mAutoHideSplashScreen)
        			{
        				mMainLayout.removeView(mBackGround);
        				mBackGround = null;
        			}
        		}
        		break;
        		
        	// exitApp only raises bQuit, so the app actually closes in a later update; that can
        	// happen only if the engine was initialised.
        	case 5:
        		{
        			String content = mProperties.get("ExtractError");
        			if(content != null)
        				mDialog.alert(content, null);
        			else
        				mDialog.alert("Extracting failed, please release some storage space and try again.", null);
        			exitApp();
        		}
        		break;
        	}
        }
	};
	
 	/**
 	 * Returns the character's GBK encoding packed into a char. A one-byte result is returned as
 	 * is. A two-byte result puts the first byte in the low half: bytes 0xB0 0xA1 give 0xA1B0.
 	 * Characters that cannot be mapped encode as the replacement byte, and an exception returns 0.
 	 */
 	public char unicode16ToGBK(char ch) 
 	{		
		char gbk = 0x00;
		try
		{
			byte[] input = String.valueOf(ch).getBytes("GBK");
			// Byte order is first byte low and second byte high, the reverse of the order in which
			// the encoder emits them.
			if (1 == input.length)
				gbk = (char) input[0];
			else if (2 == input.length)
				gbk = (char) (((input[1] & 0xFF) << 8) | (input[0] & 0xFF));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return gbk;
	}
 	
 	/**
 	 * Acts only when auto-hide is off and no splash is currently shown. It loads the same
 	 * Default.png asset as setupBackGround, and if the asset cannot be read, nothing is added.
 	 */
 	public void showSplashScreen()
 	{
 		if(!mAutoHideSplashScreen && mBackGround == null)
 		{
 			mMainActivity.runOnUiThread(new Runnable() 
	 		{
	 			public void run() 
				{
	 				Drawable backgroundimage = null;
	 				InputStream is = null;
	 											
	 				AssetManager am = mMainActivity.getAssets();
				
	 				try 
	 				{
	 					is = am.open("Default.png");
	 					backgroundimage = Drawable.createFromStream(is, null);
	 				} 
	 				catch (Exception e) 
	 				{
	 					e.printStackTrace();
	 				}
	 				finally
	 				{
	 					if(is != null)
	 					{
	 						try 
	 						{
	 							is.close();
	 						} 
	 						catch (Exception e) 
	 						{
	 							e.printStackTrace();
	 						}
	 					}
	 				}
								
	 				if( null != backgroundimage)
	 				{
	 					mBackGround = new ImageView(mMainActivity);
	 					mBackGround.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	 					mBackGround.setImageDrawable(backgroundimage);
	 					mBackGround.setScaleType(ImageView.ScaleType.FIT_XY);
	 					mMainLayout.addView(mBackGround);
	 					mBackGround.bringToFront();
	 				}
	 			}
	 		});
 		}
 	}
 	
 	/**
 	 * Removing the splash on the UI thread also clears mBackGround, which lets a later
 	 * showSplashScreen add it again.
 	 */
 	public void hideSplashScreen()
 	{
 		mMainActivity.runOnUiThread(new Runnable() 
 		{
 			public void run() 
			{
 				if(mBackGround != null)
 				{
 					mMainLayout.removeView(mBackGround);
	 				mBackGround = null;
 				}
 			}
	 	});
 	}
 		
 	/**
 	 * Returns the trimmed text after the colon on the first line containing "Hardware", or null
 	 * when there is no such line or the file cannot be read. For example, "Hardware\t: ABC123"
 	 * becomes "\t: ABC123", then " ABC123", then "ABC123".
 	 */
 	public static String getCpuName()
	{
		String info = null;
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo")))
		{
		    while(true)
		    {
		    	String text = reader.readLine();
		    	if(text == null)
		    		break;
		    	int index = text.indexOf("Hardware");
		    	if(-1 != index)
		    	{
		    		// Drops the first 8 characters, the length of "Hardware", which assumes the
		    		// word starts the line.
		    		info = text.substring(8);
		    		index = info.indexOf(':');
		    		if(-1 != index)
		    		{
		    			if(info.length() > 1)
						{
		    				info = info.substring(index + 1);
						}
		    		}
		    		info = info.trim();
		    		break;
		    	}
		    }
		}
		catch (Exception e)
		{
		}
		
	    return info;
	}
 	
    /**
     * Implemented in the native library. Each call passes data into the engine; the notifications
     * among them are usually posted through mGLView.queueEvent first.
     */
    public native void nativeInit(int width, int height, int orientation, String cacheDir, int dpi, int cpuspeed);
    public native void nativeFree();
    public native void nativeUpdate();   
    public native void nativeDraw();
    public native void nativeKeyEvent(int action, int keycode);
    public native void nativePenEvent(int type, int count, int x, int y, int z);
    public native void nativeAccEvent(double x, double y, double z);
    public native void nativeOnResume();
    public native void nativeOnPause();
    public native void nativeOnLineInput(int code, String text);
    public native void nativeOnHoverEditEvent(int event, String text, int cursor);
    public native void nativeOnKeyBoardShowUp(int height, int count);
    public native void nativeOnKeyBoardSize(int height, int count);
    public native void nativeOnKeyBoardHideDown(int count);
    public native void nativeOnEditBoxSize(int width, int height);
    public native void nativeLocationOnEvent(int status);
    public native void nativeOnFileOpened(String path, int size);
    public native void nativeOnRecordDone(int status, String path);
    public native void nativeOnMoviePlayDone();
    public native void nativeOnMovieTouched();
    public native void nativeOnAdRewarded(float rewarded);
    public native void nativeOnAdInterstitialAdEvent(int event);
    public native void nativeOnAdVideoAdEvent(int event);
    public native void nativeAddProperty(String name, String value);

	// Audio record
    private AudioRecord mAudioRecord = null;
    /**
     * The sample rate in Hz for the current recording. It is stored by AudioRecorder_Start and
     * reused when the permission result arrives.
     */
    private int mAudioRecordRate = 0;
	private byte[] mBuffer = null;
	/**
	 * Counts the PCM bytes written after the header. AudioRecorder_Stop uses it to patch the two
	 * WAV size fields.
	 */
	private int mPayloadSize = 0;
	private File mOutputFile = null;
	private RandomAccessFile mRandomAccessFile = null;
	/**
	 * Ensures at most one completion callback per recording. Success, read errors, setup errors
	 * and permission denial all set it before notifying.
	 */
	private boolean mAudioRecordNotifyDone = false;
	
    /**
     * Returns 0 at once; the outcome arrives later through AudioRecorder_OnRecordDone. From API
     * 23, a missing RECORD_AUDIO permission triggers a request, and the result continues in
     * onRequestPermissionsResult under code 4.
     */
    public int AudioRecorder_Start(int freq)
	{
    	mAudioRecordNotifyDone = false;
    	mAudioRecordRate = freq;
    	mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && ((ContextCompat.checkSelfPermission(mMainActivity, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED))) {

					ActivityCompat.requestPermissions( mMainActivity, new String[] { android.Manifest.permission.RECORD_AUDIO }, AUDIORECORD_PERMISSION);
				} else {

					doAudioRecorderStart(mAudioRecordRate);
				}
			}
		});
		return 0;
	}
	
    /**
     * Releases any previous recorder and closes its file first, so starting again abandons an
     * unfinished recording without notifying native code. It then writes a 16-bit mono PCM WAV
     * header and starts capturing through periodic callbacks.
     */
    private void doAudioRecorderStart(int freq)
    {
    	try {
			if (mAudioRecord != null) {
				mAudioRecord.setRecordPositionUpdateListener(null);
				mAudioRecord.stop();
				mAudioRecord.release();
			}
			if(mRandomAccessFile != null){
				mRandomAccessFile.close();
			}

		} catch (Exception e) {
		}

		try {
			// The name uses the current time in milliseconds modulo 100000. For example, a time
			// ending in 12345 gives record12345.wav, and any file with the same name is deleted
			// first.
			mOutputFile = new File(mTempDir, String.format("record%d.wav", System.currentTimeMillis() % 100000));
			if (mOutputFile.exists())
				mOutputFile.delete();
			mPayloadSize = 0;
			
			mAudioRecordNotifyDone = false;
			mRandomAccessFile = new RandomAccessFile(mOutputFile, "rw");

			// Writes a 44-byte WAV header. RandomAccessFile writes numbers big-endian, so each one
			// is byte-reversed to get the little-endian order WAV needs, and tags go out as ASCII
			// through writeBytes.
			mRandomAccessFile.setLength(0);
			mRandomAccessFile.writeBytes("RIFF");
			// The RIFF size stays 0 for now and is patched at offset 4 by AudioRecorder_Stop. Zero
			// needs no byte reversal.
			mRandomAccessFile.writeInt(0);
			mRandomAccessFile.writeBytes("WAVE");
			mRandomAccessFile.writeBytes("fmt ");
			// A PCM fmt chunk of 16 bytes, followed by format 1 (PCM) and 1 channel.
			mRandomAccessFile.writeInt(Integer.reverseBytes(16));
			mRandomAccessFile.writeShort(Short.reverseBytes((short) 1));
			mRandomAccessFile.writeShort(Short.reverseBytes((short) 1));
			mRandomAccessFile.writeInt(Integer.reverseBytes(freq));
			// Byte rate is rate times 2 bytes per mono 16-bit sample; 16000 Hz gives 32000. Block
			// align is 2 and bits per sample is 16.
			mRandomAccessFile.writeInt(Integer.reverseBytes(freq * 16 / 8));
			mRandomAccessFile.writeShort(Short.reverseBytes((short) (16 / 8)));
			mRandomAccessFile.writeShort(Short.reverseBytes((short) 16));
			mRandomAccessFile.writeBytes("data");
			// The data size stays 0 here and is patched at offset 40 when recording stops.
			mRandomAccessFile.writeInt(0);

			// The minimum buffer size is used both for the recorder's internal buffer and for the
			// read buffer.
			int bufferSize = AudioRecord.getMinBufferSize(freq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			mBuffer = new byte[bufferSize];
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, freq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			mAudioRecord.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
				public void onPeriodicNotification(AudioRecord recorder) {
					try {
						// Each notification reads up to one full buffer and appends it. A read of
						// zero bytes or fewer counts as an error and ends the recording as a
						// failure.
						int numberOfBytes = mAudioRecord.read(mBuffer, 0, mBuffer.length);
						if (numberOfBytes <= 0)
							throw new Exception("Error");
						mRandomAccessFile.write(mBuffer, 0, numberOfBytes);
						mPayloadSize += numberOfBytes;
					} catch (Exception e) {
						try {
							mRandomAccessFile.close();
						} catch (Exception e1) {
						}
						if (mOutputFile.exists())
							mOutputFile.delete();
						try {
							recorder.stop();
						} catch (Exception e1) {
						}
						
						// The error path has already closed and deleted the file, so only a
						// failure can be reported, and only once.
						if (!mAudioRecordNotifyDone) {
							mAudioRecordNotifyDone = true;
							AudioRecorder_OnRecordDone(0, "");
						}
					}
				}

				public void onMarkerReached(AudioRecord recorder) {
					// NOT USED
				}
			});
			// The period is in frames; with 2 bytes per frame, bufferSize 1280 gives 320 frames, a
			// notification every 640 bytes.
			mAudioRecord.setPositionNotificationPeriod(bufferSize / 4);
			mAudioRecord.startRecording();
			// Bytes from this first read are not written, so mPayloadSize counts only the data
			// read inside notifications.
			mAudioRecord.read(mBuffer, 0, mBuffer.length);

			
		} catch (Exception e) {
			// Any setup failure closes and deletes the partial file and reports failure at once.
			// The flag is set first, so later callbacks stay silent.
			try {
				mRandomAccessFile.close();
			} catch (Exception e1) {
			}
			if (mOutputFile.exists())
				mOutputFile.delete();
			mAudioRecordNotifyDone = true;
			AudioRecorder_OnRecordDone(0, "");
		}
	}
	
    /**
     * Returns 0 at once. On the UI thread it stops the recorder, completes the header sizes and
     * reports success with the file path, unless an error already sent a callback for this
     * recording.
     */
    public int AudioRecorder_Stop()
	{
    	mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (mAudioRecord != null) {
						mAudioRecord.setRecordPositionUpdateListener(null);
						mAudioRecord.stop();
						mAudioRecord.release();
					}

					if (mRandomAccessFile != null) {
						// RIFF size is the file length minus 8, that is 36 plus the payload. For
						// example, 32000 payload bytes give 32036.
						mRandomAccessFile.seek(4);
						mRandomAccessFile.writeInt(Integer.reverseBytes(36 + mPayloadSize));
						// Offset 40 is the data chunk's size field: 44 header bytes minus the
						// 4-byte field itself.
						mRandomAccessFile.seek(40);
						mRandomAccessFile.writeInt(Integer.reverseBytes(mPayloadSize));

						mRandomAccessFile.close();
						mRandomAccessFile = null;
					}
					
					// When a read error has already been reported, the flag is set and this
					// success callback is skipped.
					if (!mAudioRecordNotifyDone) {
						mAudioRecordNotifyDone = true;
						AudioRecorder_OnRecordDone(1, mOutputFile.getAbsolutePath());
					}
				} catch (Exception e) {
					if (!mAudioRecordNotifyDone) {
						mAudioRecordNotifyDone = true;
						AudioRecorder_OnRecordDone(0, "");
					}
				}
			}
        });
        return 0;
	}
	
	/**
	 * The status is 1 with the WAV path on success, or 0 with an empty path on any failure. It
	 * reaches native code through the GL view's queue.
	 */
	public void AudioRecorder_OnRecordDone(final int success, final String path)
	{    
    	mGLView.queueEvent(new Runnable() 
		{
		    @Override
			public void run() 
		    {	    	
		    	nativeOnRecordDone(success, path);
            }
		});
	}

	// Location
    private LocationManager mLocationManager;
	/**
	 * The most recent fix from either provider. The getters return 0 until the first fix arrives.
	 */
	private Location mLocation;
	
	/**
	 * Returns 0 at once; results arrive through Location_onEvent. From API 23, missing coarse or
	 * fine permission triggers a request, which continues under code 3 in
	 * onRequestPermissionsResult.
	 */
	public int Location_Start()
	{
		mMainActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{		
				// Both permissions are requested together when either one is missing.
				if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
						&&((ContextCompat.checkSelfPermission(mMainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED )
								|| (ContextCompat.checkSelfPermission(mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))) 
				{					
					ActivityCompat.requestPermissions(mMainActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
				}
				else
				{	
					boolean nolocationprovider = true;
					
					try
					{
						if(null == mLocationManager)
							mLocationManager = (LocationManager) mMainActivity.getSystemService(Context.LOCATION_SERVICE);
					}
					catch (Exception e)
					{
					}
					
					try
					{
						// Updates are requested with minimum time 0 and minimum distance 0, so
						// every fix the provider produces reaches the listener.
						if(mLocationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
						{
							mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
							nolocationprovider = false;
						}
					}
					catch (Exception e)
					{
					}
					
					try
					{
						if(mLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
						{
							mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
							nolocationprovider = false;
						}
					}
					catch (Exception e)
					{
					}
					
					// Status -1 means that neither provider could be registered.
					if(nolocationprovider)
						Location_onEvent(-1);
				}
			}
	 	});
		return 0;
	}
	
	/**
	 * Safe to call before Location_Start, because a null manager is skipped. Any exception from
	 * removeUpdates is swallowed.
	 */
	public int Location_Stop()
	{
		try
		{
			if (null != mLocationManager)
				mLocationManager.removeUpdates(mLocationListener);
		}
		catch (Exception e)
		{
		}
		return 0;
	}
	
	public double Location_getLatitude()
	{
		// The float literal widens to 0.0 as a double. A real position of 0 latitude cannot be
		// told apart from having no fix.
		return mLocation == null ? 0.0f : mLocation.getLatitude();
	}
	
	public double Location_getLongitude()
	{
		return mLocation == null ? 0.0f : mLocation.getLongitude();
	}
	
	public double Location_getAltitude()
	{
		return mLocation == null ? 0.0f : mLocation.getAltitude();
	}
	
	/**
	 * Status 1 means a new fix, 0 means a null location, and -1 means no provider, a denied
	 * permission or a disabled provider.
	 */
	public void Location_onEvent(final int status)
	{    
    	mGLView.queueEvent(new Runnable() 
		{
		    @Override
			public void run() 
		    {	    	
		    	nativeLocationOnEvent(status);
            }
		});
	}

	/**
	 * One listener serves both providers, so mLocation always holds whichever fix arrived last.
	 */
	LocationListener mLocationListener = new LocationListener() 
	{
        @Override
        public void onLocationChanged(Location location) 
        {
			mLocation = location;
			if (null != mLocation)
				Location_onEvent(1);
			else
				Location_onEvent(0);
        }

        // Disabling either provider reports -1, even if the other provider is still sending fixes.
        @Override
        public void onProviderDisabled(String provider) 
        {
			Location_onEvent(-1);
        }

        @Override
        public void onProviderEnabled(String provider) 
        {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) 
        {
        }
    };
	
	/**
	 * Message 1 requests SENSOR_PORTRAIT and message 2 requests SENSOR_LANDSCAPE; any other value
	 * is ignored. Like mExtractHandler, it runs on the looper of the thread that built this
	 * object.
	 */
	private Handler mOrientationHandler = new Handler()
	{	
        public void handleMessage(Message msg) 
        {
        	switch (msg.what) {
			case 1:
				mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;

			case 2:
				mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			}
        }
    };
    
    /**
     * Called once from onCreate. Default.png is stretched to fill the screen and placed above the
     * game frame; if the asset is missing or unreadable, no splash is shown.
     */
    private void setupBackGround()
    {
		Drawable backgroundimage = null;
		InputStream is = null;
		
		AssetManager am = mMainActivity.getAssets();
		
		try {
			is = am.open("Default.png");
			backgroundimage = Drawable.createFromStream(is, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if(is != null)
			{
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if(backgroundimage != null)
		{
			mBackGround = new ImageView(mMainActivity);
			mBackGround.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mBackGround.setImageDrawable(backgroundimage);
			mBackGround.setScaleType(ImageView.ScaleType.FIT_XY);
			mMainLayout.addView(mBackGround);
			mBackGround.bringToFront();
		}
    }
    
	/**
	 * Returns true only when extraction was attempted and failed. It returns false, meaning
	 * nothing is wrong, when the version marker already exists or when the app has no cache.zip
	 * asset.
	 */
	private boolean extractCacheFile()
	{
		String cachefilepath = "cache.zip";
		
		boolean extractfailed = false;
		
		// The marker name follows the version code; code 12 gives cache/v12.dat. A new version
		// code therefore triggers extraction again, over the existing files.
		File versionMarker = new File(mCacheDir, String.format("v%d.dat", mVersionCode ));
		if(versionMarker.exists())
		{			
			return false; 
		}
		
		InputStream is = null;
		
		try 
		{
			is = mMainActivity.getAssets().open(cachefilepath);
		}
		catch (Exception e)
		{
			return false; 
		}
		
		if(null != is)
		{
			try
			{	
				
				// Reads the archive twice. The first pass only counts file entries so that the
				// second pass can show a determinate progress bar.
				int totalfiles = 0;
				
				// An indeterminate progress dialog is shown while the entries are being counted.
				mExtractHandler.sendEmptyMessage(0);
				
				ZipEntry ze;
				ZipInputStream zis = new ZipInputStream(is);
				if(null != zis)
				{
					while ((ze = zis.getNextEntry()) != null) 
					{
						if(!ze.isDirectory())
							totalfiles++;
					}
					zis.close();
				}
				
				is.close();
				
				// The counting dialog is dismissed before the determinate one opens, with
				// totalfiles as its maximum.
				mExtractHandler.sendEmptyMessage(3);
				
				mExtractHandler.obtainMessage(1, totalfiles, 0).sendToTarget();
				
				is = mMainActivity.getAssets().open(cachefilepath);
				
				int fileindex = 0;
				
				if(null != is)
				{
					byte[] readContent = new byte[1024];
					zis = new ZipInputStream(is);
					if(null != zis)
					{
						while ((ze = zis.getNextEntry()) != null) 
						{
							String entryName = ze.getName();
							
							// Entry names are resolved under mCacheDir. FileOutputStream does not
							// create parent directories, so a nested file entry needs its
							// directory entry to come earlier in the archive.
							File file = new File(mCacheDir, entryName);
							
							if(ze.isDirectory()) 
							{
								if(!file.exists())
			                 		 file.mkdirs();
			             	} 
							else 
							{
								// Existing files are deleted and rewritten, so every entry is
								// replaced on each extraction.
								if (file.exists())
                                    file.delete();
								
			                    FileOutputStream fos = new FileOutputStream(file);

			                    int readlen;

			                    // Copies the entry in 1024-byte chunks until read returns -1 at
			                    // the end of that entry.
			                    while ((readlen = zis.read(readContent, 0, 1024)) > -1)
			                    	fos.write(readContent, 0, readlen );

			                    fos.close();
			                    
			                    // Pre-increment makes the first completed file report progress 1
			                    // and the last report totalfiles.
			                    mExtractHandler.obtainMessage(2, ++fileindex, 0).sendToTarget();
			             	}
						}
						
						zis.close();
					}
					
					is.close();
				}
				
				// The marker is created only after every entry has been written, so an extraction
				// that fails or is interrupted runs again on the next launch.
				versionMarker.createNewFile();
			}
			catch (Exception e) 
			{
				extractfailed = true;	
			}
			
			// The dialog is always dismissed, and the splash is hidden when auto-hide is on. Only
			// a failure adds the error alert, which also exits the app.
			mExtractHandler.sendEmptyMessage(3);
			mExtractHandler.sendEmptyMessage(4);
			if(extractfailed)
			{
				mExtractHandler.sendEmptyMessage(5);
			}
		}
		
		return extractfailed;
	}
}
