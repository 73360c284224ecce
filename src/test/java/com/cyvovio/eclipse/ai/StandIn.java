package com.cyvovio.eclipse.ai;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: runs a stand-in of stubs/ on a free loopback port and keeps what it prints. */
public class StandIn implements AutoCloseable {

	public final String url;
	public final List<String> log = new CopyOnWriteArrayList<>();
	private final Process process;

	protected StandIn(String name, String... command) throws Exception {
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String first = out.readLine();
		if (first == null || !first.startsWith("listening ")) throw new IllegalStateException(name + " stand-in: " + first);
		url = "http://" + first.substring("listening ".length());
		Thread t = new Thread(() -> out.lines().forEach(log::add));
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void close() {
		// forcibly: on SIGTERM a stand-in would still answer on kept-alive connections
		process.destroyForcibly();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
