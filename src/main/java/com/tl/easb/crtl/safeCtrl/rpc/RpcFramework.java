package com.tl.easb.crtl.safeCtrl.rpc;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Serves an object's public methods to remote callers over a plain socket. A call is one
 * connection: the caller writes the method name (UTF), the parameter types (Class[]) and the
 * arguments (Object[]) with Java serialization, and reads back the result, or the Throwable the
 * method threw.
 */
public class RpcFramework {
	static final Logger log = Logger.getLogger(RpcFramework.class);

	/**
	 * Listens on the port and answers each call on its own thread; never returns.
	 */
	public static void export(final Object service, int port) throws Exception {
		ServerSocket server = new ServerSocket(port);
		log.info("Export service " + service.getClass().getName() + " on port " + port);
		while (true) {
			final Socket socket = server.accept();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try (Socket s = socket;
							ObjectInputStream in = new ObjectInputStream(s.getInputStream());
							ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream())) {
						String methodName = in.readUTF();
						Class<?>[] parameterTypes = (Class<?>[]) in.readObject();
						Object[] arguments = (Object[]) in.readObject();
						Object result;
						try {
							Method method = service.getClass().getMethod(methodName, parameterTypes);
							result = method.invoke(service, arguments);
						} catch (InvocationTargetException e) {
							result = e.getTargetException();
						} catch (Exception e) {
							result = e;
						}
						out.writeObject(result);
					} catch (Exception e) {
						log.error("RPC call failed", e);
					}
				}
			}).start();
		}
	}
}
