/*
 * Sends chat turns through AnthropicClient to one stub backend, which serves both the direct route
 * (cyvovio.byok.baseUrl) and the backend chat (cyvovio.backendUrl). An sk- key takes the direct
 * route, an ori_ key the backend chat; the tests check the streamed text, tool calls run by the
 * plug-in, usage counting, and SAP tools against a stub SAP server. The backend and preferences
 * are set up once for the class.
 */
package com.cyvovio.eclipse.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cyvovio.eclipse.ai.StubBackend;
import com.cyvovio.eclipse.ai.StubSap;
import com.cyvovio.eclipse.ai.TestPrefs;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;
import com.cyvovio.eclipse.ai.mcp.McpAbapClient;

/** Chat turns against the backend stand-in: direct mode (cyvovio.byok.baseUrl), tool use, ori_ mode, usage. */
class AnthropicClientTest {

	static final String DIRECT_KEY = "sk-local-direct-7d1e4a09b2c35f68";
	static StubBackend backend;
	static PreferenceStore prefs;

	@BeforeAll
	static void start() throws Exception {
		backend = new StubBackend();
		prefs = TestPrefs.install();
		// Both routes point at the same stub, so the key alone decides which path a turn takes.
		prefs.setValue("cyvovio.byok.baseUrl", backend.url);
		prefs.setValue("cyvovio.backendUrl", backend.url);
	}

	@AfterAll
	static void stop() throws Exception {
		backend.close();
	}

	static AnthropicClient client(String key) {
		// A fresh client per call, so no conversation history carries over between turns.
		AnthropicClient c = AnthropicClient.createNewInstance();
		c.setApiKey(key);
		return c;
	}

	@Test
	void directTurnStreamsTheAnswerText() throws Exception {
		StringBuilder streamed = new StringBuilder();
		String answer = client(DIRECT_KEY).sendMessage("Open C:\\new \"dir\"", null, streamed::append);

		// "Open C:\new "dir"" is 17 characters and 3 words, so the backslash and quotes reached
		// the backend unchanged.
		assertEquals("You asked: \"Open C:\\new \"dir\"\" (3 words, 17 characters).", answer);
		assertTrue(streamed.toString().endsWith(answer), streamed.toString());
	}

	@Test
	void toolCallRunsAndItsResultGoesIntoTheAnswer(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("my note.txt"), "hello from the workspace");
		// The file name has a space and is quoted inside the JSON command, so the tool must run it
		// through a shell and cwd must reach the temporary directory.
		String call = "/tool run_terminal_command {\"command\":\"cat \\\"my note.txt\\\"\",\"cwd\":\"" + dir + "\"}";

		String answer = client(DIRECT_KEY).sendMessage(call, null, null);

		assertTrue(answer.startsWith("Tool run_terminal_command returned:"), answer);
		assertTrue(answer.contains("hello from the workspace"), answer);

		answer = client(DIRECT_KEY).sendMessage("/tool get_abap_template {\"template_type\":\"class\",\"object_name\":\"ZCL_DEMO\","
				+ "\"description\":\"Demo\"}", null, null);
		assertTrue(answer.startsWith("Tool get_abap_template returned:") && answer.contains("CLASS ZCL_DEMO DEFINITION"), answer);
	}

	@Test
	void oriKeyTurnGoesThroughTheBackendChat() throws Exception {
		StringBuilder streamed = new StringBuilder();
		String answer = client("ori_5a7c0d2e9b4f4c1a8e3d6b0f2a9c7e15").sendMessage("hello gateway", null, streamed::append);

		assertEquals("You asked: \"hello gateway\" (2 words, 13 characters).", answer);
		// Only the backend chat route streams a credits line, so its presence shows the ori_ key
		// took that route.
		assertTrue(streamed.toString().contains("Credits: "), streamed.toString());
	}

	@Test
	void usageTrackerCountsTheTurnsTokens() throws Exception {
		// Read from the shared instance while the turn runs on a new one, so the tracker must be
		// shared across clients.
		AnthropicClient.UsageTracker usage = AnthropicClient.getInstance().getUsageTracker();
		int in = usage.getTotalInputTokens(), out = usage.getTotalOutputTokens(), requests = usage.getRequestsThisSession();

		String answer = client(DIRECT_KEY).sendMessage("count me", null, null);

		assertEquals(requests + 1, usage.getRequestsThisSession());
		// Output tokens grow by the answer length divided by four, rounded up: a 41-character
		// answer adds (41 + 3) / 4 = 11.
		assertEquals(out + (answer.length() + 3) / 4, usage.getTotalOutputTokens());
		assertTrue(usage.getTotalInputTokens() > in);
	}

	@Test
	void largeDeployIsChunkedThroughTheRouterAndAConfirmedDeleteRuns() throws Exception {
		try (StubSap sap = new StubSap()) {
			prefs.setValue("cyvovio.mcpServerPath", StubSap.MCP_SERVER);
			prefs.setValue("cyvovio.sapUrl", sap.url);
			prefs.setValue("cyvovio.sapUser", StubSap.USER);
			prefs.setValue("cyvovio.sapPassword", StubSap.PASSWORD);
			// Enables SAP create, update and delete tools, which the deploy and delete below use.
			SAPConnectionManager.getInstance().setMcpCrudEnabled(true);
			// 21 + 150 × 36 + 15 = 5,436 characters, which the answer must report as deployed in 2
			// chunks.
			String source = "REPORT zbig_chunked.\n" + "WRITE / 'a line of the big report'.\n".repeat(150) + "WRITE / 'last'.";
			String deploy = "/tool mcp_propose_and_deploy {\"object_type\":\"program\",\"object_name\":\"ZBIG_CHUNKED\",\"source_code\":\""
					+ source.replace("\n", "\\n") + "\",\"package\":\"$TMP\",\"description\":\"Big\"}";

			String answer = client(DIRECT_KEY).sendMessage(deploy, null, null);

			assertTrue(answer.contains("automatically chunked and deployed (" + source.length() + " chars in 2 chunks)"), answer);
			// Reads the program back from SAP to prove that the joined chunks equal the source.
			assertEquals(source, McpAbapClient.getInstance().getProgram("ZBIG_CHUNKED").trim());
			answer = client(DIRECT_KEY).sendMessage("/tool mcp_delete_object {\"object_uri\":\"/sap/bc/adt/programs/programs/zbig_chunked\","
					+ "\"confirm\":true}", null, null);
			assertTrue(answer.contains("returned: Deleted /sap/bc/adt/programs/programs/zbig_chunked"), answer);

			// a number input is read as a number, wherever it stands
			answer = client(DIRECT_KEY).sendMessage("/tool mcp_get_table_contents {\"max_rows\":1,\"table_name\":\"ZDEMO_FLIGHT\"}", null, null);
			assertTrue(answer.contains("ZDEMO_FLIGHT: 1 of"), answer);

			// a chunk the SAP system refuses (here: the logon) fails the deployment
			McpAbapClient.getInstance().disconnect();
			prefs.setValue("cyvovio.sapPassword", "wrong");
			answer = client(DIRECT_KEY).sendMessage(deploy, null, null);
			assertTrue(answer.contains("Auto-chunking failed at chunk"), answer);
		} finally {
			// Always disconnects, so no other test reuses a connection to this SAP server after it
			// is closed.
			McpAbapClient.getInstance().disconnect();
		}
	}
}
