package com.misc.objc;

import java.util.Arrays;

/**
 * An immutable copy of a range of bytes.
 */
public class NSData {
	private final byte[] bytes;

	public NSData(byte[] src, int offset, int length) {
		bytes = Arrays.copyOfRange(src, offset, offset + length);
	}

	public static NSData dataWithBytes(byte[] src, int offset, int length) {
		return new NSData(src, offset, length);
	}

	/** The data itself (its array is exactly length() long). */
	public byte[] bytes() {
		return bytes;
	}

	public int length() {
		return bytes.length;
	}
}
