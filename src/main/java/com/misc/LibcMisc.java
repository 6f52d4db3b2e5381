package com.misc;

import com.dorvivel.utils.CamUtils;

import java.util.Arrays;

/**
 * C-style byte buffer helpers for the camera protocol. Multi-byte fields are little-endian,
 * as the camera sends them.
 */
public class LibcMisc {

	public static void memset(byte[] buf, int value, int len) {
		Arrays.fill(buf, 0, len, (byte) value);
	}

	public static void memcpy(byte[] dst, int dstOff, byte[] src, int srcOff, int len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}

	/** Writes the low len bytes of value at dst[dstOff], little-endian. */
	public static void memcpy(byte[] dst, int dstOff, int value, int len) {
		CamUtils.memcpy(dst, dstOff, value, len);
	}

	/** Writes the low len bytes of value at dst[0], little-endian. */
	public static void memcpy(byte[] dst, int value, int len) {
		CamUtils.memcpy(dst, 0, value, len);
	}

	/** Compares len bytes as unsigned values; 0 when equal. */
	public static int memcmp(byte[] a, int aOff, byte[] b, int bOff, int len) {
		for (int i = 0; i < len; i++) {
			int diff = (a[aOff + i] & 0xff) - (b[bOff + i] & 0xff);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	public static int get_int(byte[] buf, int off) {
		return (buf[off] & 0xff) | (buf[off + 1] & 0xff) << 8 | (buf[off + 2] & 0xff) << 16
				| (buf[off + 3] & 0xff) << 24;
	}

	public static short get_short(byte[] buf, int off) {
		return (short) ((buf[off] & 0xff) | (buf[off + 1] & 0xff) << 8);
	}

	public static short[] get_short_array(byte[] buf, int off) {
		return CamUtils.get_short_array(buf, off);
	}

	/** The 4 bytes at off as a dotted "a.b.c.d" string, each byte unsigned. */
	public static String get_string(byte[] buf, int off) {
		return (buf[off] & 0xff) + "." + (buf[off + 1] & 0xff) + "." + (buf[off + 2] & 0xff) + "."
				+ (buf[off + 3] & 0xff);
	}
}
