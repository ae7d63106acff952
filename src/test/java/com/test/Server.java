/*
 * A local HTTP server for the network tests. A handler on the server's own threads records each
 * request and answers with the current status and body. until runs frames and sleeps, so those
 * threads and the app's tasks can finish.
 */
package com.test;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A server of the test's own on 127.0.0.1: it keeps each request's path and body and gives one answer. */
public final class Server implements AutoCloseable {
	private final HttpServer http;
	/** "path body" of each request, in order */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> agents = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Volatile, so the handler thread sees changes the test makes between requests.
	 */
	public volatile int status = 200;
	public volatile String answer = "";

	public Server() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes()));
			agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] body = answer.getBytes();
			// A length of -1 sends no body, used when the answer is empty.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		http.stop(0);
	}

	/** runs frames until done, 10 seconds at most */
	public static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			if (done.getAsBoolean()) {
				return;
			}
			Engine.run(40);
			// The real sleep gives the HTTP and task threads time, while the 40 ms run advances
			// only the looper's clock.
			Thread.sleep(10);
		}
		fail("not done in time");
	}
}
