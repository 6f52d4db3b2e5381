package com.dorvivel.log;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; p prints any object under this class's tag.
 */
public class MyLog {
	private static final String TAG = "MyLog";

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void p(Object obj) {
		Log.i(TAG, String.valueOf(obj));
	}
}
