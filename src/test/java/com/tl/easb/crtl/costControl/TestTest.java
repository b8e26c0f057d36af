/*
 * Captures what costControl Test.main prints and expects exactly three lines, the second and third
 * being the same JSON, so the object survives the round trip.
 */
package com.tl.easb.crtl.costControl;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestTest {

	@Test
	public void archivesChangeRoundTripsThroughTheSelfSerializer() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			com.tl.easb.crtl.costControl.Test.main(new String[0]);
		} finally {
			// Restored in finally so that a throwing main does not leave later output going into
			// the buffer.
			System.setOut(out);
		}
		String[] lines = printed.toString("UTF-8").split("\\r?\\n");
		assertEquals(3, lines.length);
		assertEquals("{\"shard_no\":\"41401\",\"terminal_id\":\"941\"}", lines[1]);
		assertEquals(lines[1], lines[2]);
	}
}
