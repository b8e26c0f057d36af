package com.tl.dpp.datarate.facade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tl.dpp.datarate.model.JobExecuteResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for the data-processing platform's REST job server, which runs Hadoop jobs on a
 * cluster; it runs none. Each request's className, classPath and args are appended as one line
 * (tab-separated, args joined by commas) to the record file, and the answer is a CommonResponse
 * whose result is that submission's JobExecuteResult, state SUCCEEDED.
 * Start: RestJobServer port recordFile (the port of restLink in dpp.properties).
 */
public class RestJobServer {

	public static HttpServer start(int port, final String recordFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				long startTime = System.currentTimeMillis();
				String className = null;
				String classPath = null;
				List<String> args = new ArrayList<String>();
				String query = exchange.getRequestURI().getRawQuery();
				for (String pair : query == null ? new String[0] : query.split("&")) {
					String name = pair.substring(0, Math.max(pair.indexOf('='), 0));
					String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
					if ("className".equals(name)) {
						className = value;
					} else if ("classPath".equals(name)) {
						classPath = value;
					} else if ("args".equals(name)) {
						args.add(value);
					}
				}
				String joined = String.join(",", args);
				Files.write(Paths.get(recordFile), (className + "\t" + classPath + "\t" + joined + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);

				JobExecuteResult result = new JobExecuteResult();
				result.setJobName(className);
				result.setArgs(joined);
				result.setState("SUCCEEDED");
				result.setStartTime(startTime);
				result.setEndTime(System.currentTimeMillis());
				ObjectMapper mapper = new ObjectMapper();
				CommonResponse response = new CommonResponse();
				response.setLogName(className + "_" + startTime);
				response.setResult(mapper.writeValueAsString(result));
				byte[] body = mapper.writeValueAsBytes(response);
				exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
	}
}
