/*
 * Starts RpcProvider on a daemon thread and calls it over plain sockets. call writes a method
 * name, parameter types and arguments with Java serialization and reads one object back. The test
 * chains the session calls, feeding each one results from the call before it. It checks that the
 * data sent returns as "68AB16".
 */
package com.tl.easb.crtl.safeCtrl.rpc;

import static org.junit.Assert.assertEquals;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RpcProviderTest {

	private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		// Retries only ConnectException, every 100 ms, up to 102 attempts, about 10 s, which
		// covers a provider that is still starting. Other exceptions propagate at once, and each
		// attempt uses a fresh socket closed by try-with-resources.
		for (int i = 0;; i++) {
			try (Socket s = new Socket("127.0.0.1", 9999)) {
				ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
				// The provider must read name, types and args in this same order.
				out.writeUTF(name);
				out.writeObject(types);
				out.writeObject(args);
				out.flush();
				return new ObjectInputStream(s.getInputStream()).readObject();
			} catch (ConnectException e) {
				if (i > 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void remoteCallsReachTheMachine() throws Exception {
		Thread provider = new Thread(() -> {
			try {
				RpcProvider.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		provider.setDaemon(true);
		provider.start();
		Class<?> s = String.class;

		List<String> init = (List<String>) call("getInitSession", new Class<?>[] { s, s, s }, "1234", "5", "01");
		List<String> key = (List<String>) call("getVerifySession", new Class<?>[] { s, s, s, s }, "1234",
				init.get(0), init.get(1), init.get(2));
		List<String> data = (List<String>) call("getSessionData", new Class<?>[] { s, s, int.class, s }, "E1",
				key.get(0), 1, "68AB16");
		List<String> plain = (List<String>) call("getVerifyMeter",
				new Class<?>[] { int.class, int.class, s, s, s, s }, 1, 3, "E1", key.get(0), data.get(2), data.get(3));
		assertEquals("68AB16", plain.get(0));
		List<String> r1 = (List<String>) call("Terminal_Formal_Service", new Class<?>[] { s, List.class },
				"Terminal_Formal_GetR1", new ArrayList<Object>());
		assertEquals(32, r1.get(0).length());
	}
}
