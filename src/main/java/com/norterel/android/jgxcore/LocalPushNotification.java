package com.norterel.android.jgxcore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class LocalPushNotification {
	/**
	 * One scheduled entry; mInterval is never written to the file, so entries restored by load()
	 * keep 0 there.
	 */
	class Notification {
		public int mInterval = 0;
		public String mTodoKey = "";
		public String mMessage = "";
		public String mDesc = "";
		public String mUserData = "";
	}
	
	public LocalPushNotification(Activity act) {
		mMainActivity = act;
		mAlarmManager = (AlarmManager) mMainActivity.getSystemService(Context.ALARM_SERVICE);
		load();
	}
	
	public void free() {
		save();
	}
	
	//时间字段
	public void scheduleLocal(int year, int month, int day, int hour, int minute, int second, String todokey, String message, String desc, String userdata) {
		// Starts from the current time, and each argument of -1 leaves that field at its current
		// value. year is counted from 1900, so 124 gives 2024. month goes straight into
		// Calendar.MONTH, where 0 is January. Fields not given, milliseconds included, keep the
		// current time's value.
		Calendar cal = Calendar.getInstance();
		
		if(-1 != year) {
			cal.set(Calendar.YEAR, year + 1900);
		}
		if(-1 != month) {
			cal.set(Calendar.MONTH, month);
		}
		if(-1 != day) {
			cal.set(Calendar.DATE, day);
		}
		if(-1 != hour) {			
			cal.set(Calendar.HOUR_OF_DAY, hour);
		}
		if(-1 != minute) {
			cal.set(Calendar.MINUTE, minute);
		}
		if(-1 != second) {
			cal.set(Calendar.SECOND, second);
		}
		
		// Whole seconds from now to the target, truncated; a target in the past gives a negative
		// count, which the other overload raises to 0. Example: a target 90.7 s ahead gives 90.
		int interval = (int)((cal.getTimeInMillis() - System.currentTimeMillis()) / 1000);
		
		scheduleLocal(interval, todokey, message, desc, userdata);
	}
	
	/*
	 * 发送本地推送
	 * 
	 * @param interval 间隔（秒数，>=0）
	 * @param todokey 消息唯一标识（建议英文字符串）
	 * @param message 消息文本内容（建议中文字符串）
	 * @param desc 消息标题
	 * @param userdata 自定义数据（建议使用json字符串）
	 */
	public void scheduleLocal(int interval, String todokey, String message, String desc, String userdata) {
		// A negative interval fires at once instead of at a past time.
		interval = Math.max(0, interval);
		
		Notification item = new Notification();
		item.mInterval = interval;
		item.mTodoKey = todokey;
		item.mMessage = message;
		item.mDesc = desc;
		item.mUserData = userdata;
		
		try {
			Bundle data = new Bundle();
			data.putString("todokey", item.mTodoKey);
			data.putString("message", item.mMessage);
			data.putString("desc", item.mDesc);
			data.putString("userdata", item.mUserData);
			data.putString("entry", mMainActivity.getClass().getName());
			data.putString("package", mMainActivity.getPackageName());
			
			Intent i = new Intent(mMainActivity.getApplicationContext(), AlarmReceiver.class);
			i.putExtras(data);
			
			// Extras take no part in intent matching but categories do. The key as a category
			// therefore gives each key its own PendingIntent, even though the request code is
			// always 0. Scheduling the same key again updates the extras and replaces its earlier
			// alarm.
			i.addCategory(item.mTodoKey);
			
			PendingIntent sender = PendingIntent.getBroadcast(mMainActivity.getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// The long literal keeps the milliseconds in 64 bits; 3,000,000 s times an int 1000
			// would overflow an int.
			long when = System.currentTimeMillis() + item.mInterval * 1000L;
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, when, sender);
			
			// A later call with the same key replaces the stored entry, and nothing is stored if
			// any step above threw.
			mNotifications.put(item.mTodoKey, item);
			
			save(); //自动保存
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 删除通知
	 * 
	 * @param todokey 消息唯一标识（建议英文字符串）
	 */
	public void cancelLocal(String todokey) {
		// Only keys in the table are cancelled; an unknown key leaves the alarms and the file
		// untouched.
		Notification item = mNotifications.get(todokey);
		
		if(null != item) {
			cancelNotification(todokey);
			
			mNotifications.remove(todokey);
			save(); //自动保存
		}
	}
	
	/*
	 * 删除所有通知
	 */
	public void cancelAllLocal() {
		Enumeration<Notification> e = mNotifications.elements();
		if(null != e) {
			while(e.hasMoreElements()) {
				Notification item = e.nextElement();
				cancelNotification(item.mTodoKey);
			}
		}
		
		mNotifications.clear();
		save(); //自动保存
	}
	
	/**
	 * Rebuilds an intent with the same receiver class and category as scheduleLocal, which is
	 * enough for getBroadcast to return the matching PendingIntent for AlarmManager.cancel.
	 * Failures are ignored.
	 */
	private void cancelNotification(String todokey) {
		try {
			Intent i = new Intent(mMainActivity.getApplicationContext(), AlarmReceiver.class);
			i.addCategory(todokey);
			PendingIntent sender = PendingIntent.getBroadcast(mMainActivity.getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			
			mAlarmManager.cancel(sender);
		} catch(Exception e) {
		}
	}
	
	/**
	 * Reads the layout written by save(): an int count, then key, message, desc and user data as
	 * UTF strings for each entry. A missing or short file ends the read silently and keeps the
	 * entries read before the failure.
	 */
	private void load() {
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(mMainActivity.getFilesDir(), kFileName)))) {
			
			int counter = in.readInt();
			
			for(int i=0;i<counter;++i) {
				Notification item = new Notification();
				
				item.mTodoKey = in.readUTF();
				item.mMessage = in.readUTF();
				item.mDesc = in.readUTF();
				item.mUserData = in.readUTF();
				
				mNotifications.put(item.mTodoKey, item);
			}
		} catch(Exception e) {
		}
	}
	
	private void save() {
		// Written to a side file first, which replaces the saved file only once it is whole.
		File part = new File(mMainActivity.getFilesDir(), kFileName + ".part");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(part))) {
			// writeUTF throws on strings longer than 65535 encoded bytes; the exception is
			// swallowed, and the saved file stays as it was.
			out.writeInt(mNotifications.size());
			
			Enumeration<Notification> e = mNotifications.elements();
			if(null != e) {
				while(e.hasMoreElements()) {
					Notification item = e.nextElement();
					
					out.writeUTF(item.mTodoKey);
					out.writeUTF(item.mMessage);
					out.writeUTF(item.mDesc);
					out.writeUTF(item.mUserData);
				}
			}
			
			out.flush();
			// Closed here, before the rename, so that all bytes are written when the file takes
			// the saved name; the later close by try-with-resources has nothing left to do.
			out.close();
			part.renameTo(new File(mMainActivity.getFilesDir(), kFileName));
		} catch(Exception e) {
		}
	}
	
	private final String kFileName = "localpushnotification.dat";
	private AlarmManager mAlarmManager = null;
	private Activity mMainActivity = null;
	Hashtable<String, Notification> mNotifications = new Hashtable<String, Notification>();
}
