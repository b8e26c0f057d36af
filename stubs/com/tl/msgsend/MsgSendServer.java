package com.tl.msgsend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the message-send HTTP service that EventPush and InfoPushThead call. It appends
 * every request it receives to a record file, one JSON object a line ({"path":..,"params":{..}}),
 * and answers with the number of messages in the EventPushParams array.
 * Arguments: port and record file, e.g. "1940 target/msgsend.log".
 */
public class MsgSendServer {

	public static HttpServer start(int port, final File record) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = new LinkedHashMap<String, String>();
				String query = exchange.getRequestURI().getRawQuery();
				if (query != null) {
					for (String pair : query.split("&")) {
						int eq = pair.indexOf('=');
						params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
								eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
				Map<String, Object> line = new LinkedHashMap<String, Object>();
				line.put("path", exchange.getRequestURI().getPath());
				line.put("params", params);
				synchronized (record) {
					try (OutputStream out = new FileOutputStream(record, true)) {
						out.write((new Gson().toJson(line) + "\n").getBytes("UTF-8"));
					}
				}
				String messages = params.get("EventPushParams");
				int status = messages == null ? 400 : 200;
				byte[] body = (status == 400 ? "{\"success\":false}" : "{\"success\":true,\"count\":"
						+ new Gson().fromJson(messages, List.class).size() + "}").getBytes("UTF-8");
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}
}
