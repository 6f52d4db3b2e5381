package com.misc.objc;

import java.util.Arrays;

/**
 * A growable byte buffer. mutableBytes() is the live backing array: its first length() bytes
 * are the data, and it is replaced when the buffer grows or is released.
 */
public class NSMutableData {
	private byte[] bytes = new byte[0];
	private int length;

	public void appendBytes(byte[] src, int len) {
		ensureCapacity(length + len);
		System.arraycopy(src, 0, bytes, length, len);
		length += len;
	}

	public byte[] mutableBytes() {
		return bytes;
	}

	public int length() {
		return length;
	}

	/** Replaces the bytes in range with the first replacementLength bytes of replacement (null when 0). */
	public void replaceBytesInRange(NSRange range, byte[] replacement, int replacementLength) {
		int end = range.location + range.length;
		if (range.location < 0 || range.length < 0 || end > length) {
			throw new IndexOutOfBoundsException("range " + range.location + "+" + range.length + " of " + length);
		}
		int newLength = length - range.length + replacementLength;
		ensureCapacity(newLength);
		System.arraycopy(bytes, end, bytes, range.location + replacementLength, length - end);
		if (replacementLength > 0) {
			System.arraycopy(replacement, 0, bytes, range.location, replacementLength);
		}
		length = newLength;
	}

	/** Empties the data and frees the buffer. */
	public void release() {
		bytes = new byte[0];
		length = 0;
	}

	private void ensureCapacity(int capacity) {
		if (capacity > bytes.length) {
			bytes = Arrays.copyOf(bytes, Math.max(capacity, bytes.length * 2));
		}
	}
}
