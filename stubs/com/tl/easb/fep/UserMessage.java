package com.tl.easb.fep;

/**
 * Stand-in for one user-data message of a terminal's answer, carried by the front-end processor.
 */
public class UserMessage {
	private final byte[] data;

	public UserMessage(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
