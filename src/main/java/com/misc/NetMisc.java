package com.misc;

/**
 * Network byte order helpers.
 */
public class NetMisc {

	/** Swaps the two bytes of a 16-bit value (network to host order). */
	public static short ntohs(short value) {
		return (short) ((value & 0xff) << 8 | (value >> 8) & 0xff);
	}
}
