/*
 * The BySelf methods here only delegate to the plain ones, and any stream or missing-class failure
 * surfaces as an unchecked IllegalArgumentException.
 */
package com.ls.athena.message.redis.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stand-in for the message platform's byte converter: Java serialization of an object to bytes
 * and back. A null stays null.
 */
public class BytesCoverUtil {

	public static byte[] coverToData(Object value) {
		if (value == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return bytes.toByteArray();
	}

	public static Object coverToValue(byte[] data) {
		if (data == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static byte[] converToDataBySelf(Object value) {
		return coverToData(value);
	}

	public static Object coverToValueBySelf(byte[] data) {
		return coverToValue(data);
	}
}
