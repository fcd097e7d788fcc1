/*
 * Keeps string pairs in a java.util.Properties table that the constructor loads once. Every
 * setCookie writes the whole table back to the same file. getCookie reads only the in-memory table
 * and never touches the file.
 */
package com.norterel.android.jgxcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** A small key/value store kept in one file, so that values outlive the app. */
public class JNIDomain {
	private File mFile;
	private Properties mValues = new Properties();

	/** Reads what the file holds; a missing file is an empty store. */
	public JNIDomain(File file) throws IOException {
		mFile = file;
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				mValues.load(in);
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Sets key to value and writes the store to its file. The callers pass flags 0 and secure
	 * false; neither changes how the value is kept.
	 */
	public void setCookie(String key, String value, int flags, boolean secure) throws IOException {
		mValues.setProperty(key, value);
		// The whole table is rewritten, not just the changed key. An IOException from opening or
		// storing reaches the caller after the in-memory value has already changed.
		OutputStream out = new FileOutputStream(mFile);
		try {
			mValues.store(out, null);
		} finally {
			out.close();
		}
	}

	/** null for a key never set. */
	public String getCookie(String key) {
		return mValues.getProperty(key);
	}
}
