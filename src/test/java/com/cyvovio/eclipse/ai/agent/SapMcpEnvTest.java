/*
 * Saves a SAP connection, makes it the session's project, and checks the environment that
 * SapMcpEnv.build derives from it for the MCP server.
 */
package com.cyvovio.eclipse.ai.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.cyvovio.eclipse.ai.TestPrefs;
import com.cyvovio.eclipse.ai.connections.SAPConnection;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;

class SapMcpEnvTest {

	@Test
	void theSessionsConnectionGivesTheServersSapLogin() {
		TestPrefs.install();
		SAPConnection c = new SAPConnection("abc_200_JDOE_EN");
		c.setSapUrl("http://127.0.0.1:8001");
		c.setSapClient("200");
		c.setSapUsername("JDOE");
		c.setSapPassword("pw");
		SAPConnectionManager mgr = SAPConnectionManager.getInstance();
		mgr.saveConnection(c);
		mgr.setSessionProject("abc_200_JDOE_EN");
		try {
			Map<String, String> env = SapMcpEnv.build();
			assertEquals("http://127.0.0.1:8001", env.get("SAP_URL"));
			assertEquals("200", env.get("SAP_CLIENT"));
			assertEquals("JDOE", env.get("SAP_USER"));
			assertEquals("pw", env.get("SAP_PASSWORD"));
			// The system ID is expected upper-cased from the connection name's first segment,
			// "abc" to "ABC", and the system number as "01", which none of the setters gave.
			assertEquals("ABC", env.get("SAP_SYSTEM_ID"));
			assertEquals("01", env.get("SAP_SYSNR"));
		} finally {
			// Clears the session project, because SAPConnectionManager is a singleton shared with
			// other tests.
			mgr.setSessionProject(null);
		}
	}
}
