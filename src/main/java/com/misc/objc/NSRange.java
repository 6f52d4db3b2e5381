package com.misc.objc;

/**
 * A byte range: a start location and a length.
 */
public class NSRange {
	final int location;
	final int length;

	private NSRange(int location, int length) {
		this.location = location;
		this.length = length;
	}

	public static NSRange MakeNsRange(int location, int length) {
		return new NSRange(location, length);
	}
}
