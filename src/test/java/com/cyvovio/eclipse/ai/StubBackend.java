package com.cyvovio.eclipse.ai;

/** Test helper: runs stubs/backend/server.js on a free loopback port. */
public final class StubBackend extends StandIn {

	public StubBackend() throws Exception {
		super("backend", "node", "stubs/backend/server.js", "--port", "0");
	}
}
