package com.cyvovio.eclipse.ai.mcp;

import static com.cyvovio.eclipse.ai.StubSap.MCP_SERVER;
import static com.cyvovio.eclipse.ai.StubSap.PASSWORD;
import static com.cyvovio.eclipse.ai.StubSap.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cyvovio.eclipse.ai.CyvovioConstants;
import com.cyvovio.eclipse.ai.StubSap;
import com.cyvovio.eclipse.ai.TestPrefs;
import com.cyvovio.eclipse.ai.connections.SAPConnection;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;

class McpAbapClientTest {

	private static StubSap sap;
	private final McpAbapClient mcp = new McpAbapClient();

	@BeforeAll
	static void start() throws Exception {
		sap = new StubSap();
	}

	@AfterAll
	static void stop() {
		sap.close();
	}

	@BeforeEach
	void prefs() {
		TestPrefs.install();
	}

	@Test
	void connectsListsToolsAndReadsCreatesAndDeploysObjects() {
		try {
			assertTrue(mcp.connectWithCredentials(MCP_SERVER, sap.url, "100", USER, PASSWORD).contains("Connected"));
			assertTrue(mcp.getAvailableTools().stream().anyMatch(t -> "ProposeAndDeploy".equals(t.name)));
			assertTrue(mcp.getClass("ZCL_DEMO_GREETER").toUpperCase().contains("CLASS ZCL_DEMO_GREETER DEFINITION"));

			String created = mcp.createProgram("ZCY_HELLO", "Hello", "$TMP", null);
			assertFalse(created.startsWith("Error"), created);
			String deployed = mcp.proposeAndDeploy("program", "ZCY_HELLO", "REPORT zcy_hello.\nWRITE / 'deployed'.\n", "$TMP",
					null, "Hello", true);
			assertFalse(deployed.startsWith("Error"), deployed);
			assertTrue(mcp.getProgram("ZCY_HELLO").contains("'deployed'"));

			McpToolResponse cls = mcp.createObject("ZCL_CY_NEW", "oo/classes", "New", "$TMP",
					"CLASS zcl_cy_new DEFINITION PUBLIC.\n  PUBLIC SECTION.\nENDCLASS.\nCLASS zcl_cy_new IMPLEMENTATION.\nENDCLASS.\n", null);
			assertTrue(cls.isSuccess(), String.valueOf(cls.getResult()));
		} finally {
			mcp.disconnect();
		}
	}

	@Test
	void wrongPasswordGivesAnErrorText() {
		String result = mcp.connectWithCredentials(MCP_SERVER, sap.url, "100", USER, "wrong");
		assertTrue(result.startsWith("Error") && result.contains("401"), result);
		assertFalse(mcp.isConnected());
	}

	@Test
	void wireIsTracedWhenThePreferenceIsSet() throws Exception {
		TestPrefs.install().setValue("cyvovio.mcp.wireTrace.enabled", true);
		File log = new File(CyvovioConstants.getLogDir(), "cyvovio.log");
		long before = log.length();
		mcp.connectWithCredentials(MCP_SERVER, sap.url, "100", USER, "wrong");
		String added = Files.readString(log.toPath()).substring((int) before);
		assertTrue(added.contains("WIRE: >> {\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\"")
				&& added.contains("WIRE: << "), added);
	}

	@Test
	void browserLoginConnectsWithItsTicketAndNoPassword() throws Exception {
		// the redirect the browser follows after logging on
		HttpURLConnection h = (HttpURLConnection) URI.create(sap.url + "/sap/bc/adt/core/http/reentranceticket?sap-client=100&redirect-url="
				+ URLEncoder.encode("http://localhost:1/adt/redirect", StandardCharsets.UTF_8)).toURL().openConnection();
		h.setInstanceFollowRedirects(false);
		h.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes()));
		String location = h.getHeaderField("Location");
		String ticket = URLDecoder.decode(location.substring(location.indexOf("reentrance-ticket=") + 18), StandardCharsets.UTF_8);

		SAPConnection c = new SAPConnection("DEV_100_DEVELOPER_EN");
		c.setAuthType("browser");
		c.setSapUrl(sap.url);
		c.setSapClient("100");
		c.setSapUsername(USER);
		c.setUseGlobalMcpPath(false);
		c.setMcpServerPath(MCP_SERVER);
		c.setBrowserAuthCookies("[\"sap-reentrance-ticket=" + ticket + "\"]");
		SAPConnectionManager.getInstance().saveConnection(c);
		try {
			String result = mcp.reconnectForProject("DEV_100_DEVELOPER_EN");
			assertTrue(result.contains("Connected"), result);
			assertEquals("DEV_100_DEVELOPER_EN", mcp.getConnectedProject());
		} finally {
			mcp.disconnect();
		}
	}
}
