package com.tl.easb.eventgather;

/**
 * Hex and bit-string conversions for the event gathering job.
 */
public class Helper {

	/** The bytes as upper-case hex, two characters a byte. */
	public static String byteToHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/** The first hexCount hex digits of hex as a bit string of '0' and '1', four bits a digit. */
	public static String hex2binary(String hex, int hexCount) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hexCount; i++) {
			String bits = Integer.toBinaryString(Character.digit(hex.charAt(i), 16) | 0x10);
			sb.append(bits.substring(1));
		}
		return sb.toString();
	}
}
