package com.misc.objc;

import com.dorvivel.log.MyLog;

import java.util.Map;

/**
 * The process's notification center. Nothing in the app observes notifications, so posting
 * one only logs its name.
 */
public class NSNotificationCenter {
	private static final String TAG = "NSNotificationCenter";

	private static final NSNotificationCenter center = new NSNotificationCenter();

	private NSNotificationCenter() {
	}

	public static NSNotificationCenter defaultCenter() {
		return center;
	}

	public void postNotification(String name, Object sender, Map<String, ?> userInfo) {
		MyLog.i(TAG, name);
	}

	public void postNotification(String name, Object sender) {
		postNotification(name, sender, null);
	}
}
