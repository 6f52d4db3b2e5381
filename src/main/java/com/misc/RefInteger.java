package com.misc;

/**
 * A mutable int passed by reference (the ADPCM coder's sample and index state).
 */
public class RefInteger {
	private int value;

	public RefInteger(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
