package com.misc.objc;

import java.util.HashMap;

/**
 * A string-keyed map, the userInfo of a notification.
 */
public class NSDictionary extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public NSDictionary() {
	}

	public NSDictionary(String key, Object value) {
		put(key, value);
	}
}
