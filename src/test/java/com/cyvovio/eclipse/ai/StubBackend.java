package com.cyvovio.eclipse.ai;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: runs stubs/backend/server.js on a free loopback port and keeps what it logs. */
public final class StubBackend implements AutoCloseable {

	public final String url;
	public final List<String> log = new CopyOnWriteArrayList<>();
	private final Process process;

	public StubBackend() throws Exception {
		process = new ProcessBuilder("node", "stubs/backend/server.js", "--port", "0").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String first = out.readLine();
		if (first == null || !first.startsWith("listening ")) throw new IllegalStateException("backend stand-in: " + first);
		url = "http://" + first.substring("listening ".length());
		Thread t = new Thread(() -> out.lines().forEach(log::add));
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void close() throws InterruptedException {
		// forcibly: on SIGTERM the stand-in would still answer on kept-alive connections
		process.destroyForcibly().waitFor();
	}
}
