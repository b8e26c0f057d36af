/*
 * Checks the encryption-machine client in three ways: TesterForCtrl's output captured from
 * System.out, failover when connecting to one machine fails, and that the offline-counter result
 * depends on its inputs.
 */
package com.tl.easb.crtl.safeCtrl.enc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The encryption machine through its stand-in library; the build sets ENCMACHINE_DOWN so that
 * machine ip1 of encryption_ip_address.properties does not answer.
 */
public class EncryptionMachineTest {

	@Test
	public void testerForCtrlPrintsEachAnswer() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// autoflush makes each println reach buf at once, and the finally restores System.out even
		// if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			TesterForCtrl.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String out = buf.toString();
		// (?s) lets .* span newlines, so each pattern may match anywhere in the output.
		assertTrue(out, out.matches("(?s).*CONN_SOCK==\\d+.*"));
		assertTrue(out, out.matches("(?s).*Sjj_SignData===[0-9A-F]{8}\n.*"));
		// The tester's all-zero signatures do not verify.
		assertTrue(out, out.contains("Sjj_VerifyMac===NO_RTN_VAL"));
		assertTrue(out, out.matches("(?s).*Sjj_GenInitControl===[0-9A-F]{64}\n.*"));
		assertTrue(out, out.contains("CLOSE_CONNECTION_RESULT==0"));
	}

	@Test
	public void failsOverToTheNextMachine() throws Exception {
		// Nothing answers on port 19100, so ConnectServer returns null; getInitSession still
		// returns three elements.
		assertNull(EncryptionMachine.getInstance().ConnectServer("127.0.0.1", 19100, 1000));
		assertEquals(3, GetEncryptionMachine.getInstance().getInitSession("1234", "5", "01").size());
	}

	@Test
	public void offlineCounterIsCipheredFromTheCounter() {
		EncryptionMachine em = EncryptionMachine.getInstance();
		// The same inputs give the same first element, and changing only the last argument from 5
		// to 6 changes it.
		Object five = em.Terminal_Formal_SetOfflineCounter("1", "E1", "TEK", "TCK", "SIV", "R3", "5").get(0);
		assertEquals(five, em.Terminal_Formal_SetOfflineCounter("1", "E1", "TEK", "TCK", "SIV", "R3", "5").get(0));
		assertNotEquals(five, em.Terminal_Formal_SetOfflineCounter("1", "E1", "TEK", "TCK", "SIV", "R3", "6").get(0));
	}
}
