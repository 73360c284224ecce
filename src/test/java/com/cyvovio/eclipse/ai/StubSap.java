package com.cyvovio.eclipse.ai;

import java.io.File;

/** Test helper: runs stubs/sap/server.js on a free loopback port with a fresh copy of its repository. */
public final class StubSap extends StandIn {

	public static final String USER = "DEVELOPER";
	public static final String PASSWORD = "Devel0per!";
	/** The MCP server stand-in, as the MCP path preference names it. */
	public static final String MCP_SERVER = new File("stubs/mcp-server/index.js").getAbsolutePath();

	public StubSap() throws Exception {
		super("SAP", "node", "stubs/sap/server.js", "--port", "0", "--data", dataFile());
	}

	private static String dataFile() {
		File data = new File("target", "sap-data-" + System.nanoTime() + ".json");
		data.deleteOnExit();
		return data.getPath();
	}
}
