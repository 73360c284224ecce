package com.cyvovio.eclipse.ai;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Test helper: runs stubs/sap/server.js on a free loopback port with a fresh copy of its repository. */
public final class StubSap implements AutoCloseable {

	public static final String USER = "DEVELOPER";
	public static final String PASSWORD = "Devel0per!";
	/** The MCP server stand-in, as the MCP path preference names it. */
	public static final String MCP_SERVER = new File("stubs/mcp-server/index.js").getAbsolutePath();

	public final String url;
	private final Process process;

	public StubSap() throws Exception {
		File data = new File("target", "sap-data-" + System.nanoTime() + ".json");
		data.deleteOnExit();
		process = new ProcessBuilder("node", "stubs/sap/server.js", "--port", "0", "--data", data.getPath())
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String first = out.readLine();
		if (first == null || !first.startsWith("listening ")) throw new IllegalStateException("SAP stand-in: " + first);
		url = "http://" + first.substring("listening ".length());
		Thread t = new Thread(() -> out.lines().forEach(l -> { }));
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void close() {
		process.destroy();
	}
}
