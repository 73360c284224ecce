/*
 * Drives ClaudeAgentHost end to end: each test starts the sidecar script named by
 * cyvovio.agentHostPath, sends user turns, and reads the listener callbacks that Events records as
 * one string per event. The stub backend serves the model and the stub SAP server sits behind the
 * MCP server script, both started once for the class. Preferences are reinstalled before each
 * test, and the host is shut down after each one. Events.await keeps a cursor into the shared
 * event list, so tests await events in the order the host emits them.
 */
package com.cyvovio.eclipse.ai.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cyvovio.eclipse.ai.StubBackend;
import com.cyvovio.eclipse.ai.StubSap;
import com.cyvovio.eclipse.ai.TestPrefs;

/** Agent sessions through the sidecar stand-in, its model the backend stand-in, its MCP server on the SAP stand-in. */
class ClaudeAgentHostTest {

	/**
	 * ori_ key stored as cyvovio.apiKey, so the sidecar's model calls go to the stub backend.
	 */
	static final String KEY = "ori_5a7c0d2e9b4f4c1a8e3d6b0f2a9c7e15";
	/**
	 * Prefix of a /tool turn that creates a program in $TMP; each test appends a quoted program
	 * name and the closing brace.
	 */
	static final String CREATE = "/tool mcp__sap-adt__CreateProgram {\"description\":\"Agent\",\"package\":\"$TMP\",\"program_name\":";
	static StubBackend backend;
	static StubSap sap;
	PreferenceStore prefs;
	final Events events = new Events();
	/**
	 * JUnit makes a new test instance per method, so each test gets a fresh listener and host.
	 */
	final ClaudeAgentHost host = new ClaudeAgentHost(events);

	@BeforeAll
	static void startStandIns() throws Exception {
		backend = new StubBackend();
		sap = new StubSap();
	}

	@AfterAll
	static void stopStandIns() {
		backend.close();
		sap.close();
	}

	@BeforeEach
	void prefs() {
		prefs = TestPrefs.install();
		prefs.setValue("cyvovio.backendUrl", backend.url);
		prefs.setValue("cyvovio.apiKey", KEY);
		prefs.setValue("cyvovio.agentHostPath", new File("stubs/agent-host/index.js").getAbsolutePath());
		prefs.setValue("cyvovio.mcpServerPath", StubSap.MCP_SERVER);
	}

	@AfterEach
	void shutdown() {
		host.shutdown();
	}

	void start() {
		// The map is passed as the SAP login environment for the MCP server; start returning true
		// means only that the sidecar was launched.
		assertTrue(host.start(null, null, Map.of("SAP_URL", sap.url, "SAP_CLIENT", "100", "SAP_USER", StubSap.USER,
				"SAP_PASSWORD", StubSap.PASSWORD)));
	}

	/** Sends a user turn and returns the assistant text it streamed. */
	String turn(String text) throws InterruptedException {
		// Events before this index belong to earlier turns, so only text streamed after it is
		// joined.
		int from = events.seen.size();
		host.sendUser(text);
		events.await("result");
		return events.textSince(from);
	}

	@Test
	void userTurnStreamsTheAnswerAndEndsWithAResult() throws Exception {
		start();
		int from = events.seen.size();
		host.sendUser("Open C:\\new \"dir\"\nnow");
		String result = events.await("result");

		// The reply must see the exact input: "Open C:\new "dir"", a newline and "now" make 21
		// characters and 4 words, so the backslash, the quotes and the newline all survived the
		// trip to the sidecar and back.
		assertEquals("You asked: \"Open C:\\new \"dir\"\nnow\" (4 words, 21 characters).", events.textSince(from));
		assertTrue(events.seen.stream().filter(e -> e.startsWith("text ")).count() > 1, "streamed in pieces");
		// The result line is "result success <sessionId> in=N out=N cost=0.xxxxxx", with both
		// token counts above zero and a cost that is nonzero at six decimals.
		assertTrue(result.matches("result success \\S+ in=[1-9]\\d* out=[1-9]\\d* cost=0\\.\\d*[1-9]\\d*"), result);
	}

	@Test
	void ideToolCallIsAnsweredByThePlugin() throws Exception {
		start();
		String text = turn("/tool mcp__eclipse-ide__get_problems {\"project_name\":\"demo\"}");

		assertTrue(events.seen.contains("tool_use mcp__eclipse-ide__get_problems {\"project_name\":\"demo\"}"), events.seen::toString);
		// No workbench in a unit test: EclipseTools' own answer comes back as the tool's result
		assertTrue(text.startsWith("Tool mcp__eclipse-ide__get_problems returned: Error getting problems: Workspace is"), text);
	}

	@Test
	void permissionAllowRunsTheToolAndDenyRefusesIt() throws Exception {
		start();
		int from = events.seen.size();
		host.sendUser(CREATE + "\"ZCY_ALLOWED\"}");
		// The permission event carries the request id, and it is answered with that id; allowing
		// it runs the create against the SAP server.
		host.answerPermission(events.permissionId("mcp__sap-adt__CreateProgram"), true, null);
		events.await("result");
		String allowed = events.textSince(from);
		assertTrue(allowed.startsWith("Tool mcp__sap-adt__CreateProgram returned:") && allowed.contains("ZCY_ALLOWED"), allowed);

		from = events.seen.size();
		host.sendUser(CREATE + "\"ZCY_DENIED\"}");
		host.answerPermission(events.permissionId("mcp__sap-adt__CreateProgram"), false, "Denied by user");
		events.await("result");
		// The deny message comes back as the tool's failure text.
		assertEquals("Tool mcp__sap-adt__CreateProgram failed: Denied by user", events.textSince(from));
	}

	@Test
	void modelAndModeChangesApplyToTheNextTurn() throws Exception {
		start();
		host.setModel("claude-haiku-4-5-20251001");
		host.setPermissionMode("bypassPermissions");
		// Both changes are made before the turn, so the turn must already use the new model and
		// run the tool without asking.
		String text = turn(CREATE + "\"ZCY_BYPASS\"}");

		assertTrue(text.startsWith("Tool mcp__sap-adt__CreateProgram returned:"), text);
		assertFalse(events.seen.stream().anyMatch(e -> e.startsWith("permission ")), events.seen::toString);
		// The stub backend logs each request's model, so this line proves the new model reached
		// the backend.
		assertTrue(backend.log.stream().anyMatch(l -> l.contains("POST /v1/messages claude-haiku-4-5-20251001")));
	}

	@Test
	void interruptEndsTheTurnWaitingForPermission() throws Exception {
		start();
		host.sendUser(CREATE + "\"ZCY_NEVER\"}");
		// Waits until the turn is blocked on permission before interrupting it.
		events.permissionId("mcp__sap-adt__CreateProgram");
		host.interrupt();

		assertTrue(events.await("result").startsWith("result interrupted "));
		// A second turn must succeed after the interrupt, so the sidecar stays usable.
		host.sendUser("Still there?");
		assertTrue(events.await("result").startsWith("result success "));
	}

	@Test
	void mcpToolReadsFromTheSapSystem() throws Exception {
		start();
		String text = turn("/tool mcp__sap-adt__GetClass {\"class_name\":\"ZCL_DEMO_GREETER\"}");

		assertTrue(text.startsWith("Tool mcp__sap-adt__GetClass returned:"), text);
		assertTrue(text.toUpperCase().contains("CLASS ZCL_DEMO_GREETER DEFINITION"), text);
	}

	@Test
	void sidecarThatIsMissingOrDiesAtStartIsReported(@TempDir Path dir) throws Exception {
		prefs.setValue("cyvovio.agentHostPath", dir.resolve("missing.js").toString());
		// A missing script is caught before launch: start returns false and an error event says
		// the host was not found.
		assertFalse(host.start(null, null, null));
		assertTrue(events.await("error").startsWith("error cyvovio-agent-host not found."));

		Path crash = Files.writeString(dir.resolve("crash.js"), "throw new Error('no agent SDK here');\n");
		prefs.setValue("cyvovio.agentHostPath", crash.toString());
		// A script that throws still launches, so start returns true; the crash arrives later as
		// an error event with the exit code and the script's first error line, and the host is no
		// longer running.
		assertTrue(host.start(null, null, null));
		assertEquals("error Agent host stopped unexpectedly (exit code 1): Error: no agent SDK here", events.await("error"));
		assertFalse(host.isRunning());
	}

	@Test
	void resumeSessionIdContinuesTheSavedConversation() throws Exception {
		start();
		turn("Remember the word pineapple");
		// "result success <sessionId> ..." split on spaces puts the session id at index 2.
		String session = events.seen.stream().filter(e -> e.startsWith("result ")).findFirst().get().split(" ")[2];
		host.shutdown();

		// The same Events instance is reused, so its cursor continues past the first session's
		// events.
		ClaudeAgentHost again = new ClaudeAgentHost(events);
		try {
			assertTrue(again.start(null, null, null, session));
			again.sendUser("Which word?");
			String snapshot = events.await("snapshot");
			// The resumed turn must report the same session id, and the snapshot must hold the
			// earlier user message.
			assertTrue(events.await("result").startsWith("result success " + session + " "));
			assertTrue(snapshot.contains("{\"role\":\"user\",\"content\":\"Remember the word pineapple\"}"), snapshot);
		} finally {
			again.shutdown();
		}
	}

	@Test
	void restoredContextStartsTheNewSession() throws Exception {
		String recent = "[{\"role\":\"user\",\"content\":\"Earlier question\"},{\"role\":\"assistant\",\"content\":\"Earlier answer\"}]";
		// Starts with a summary and a JSON array of recent messages and no resume id.
		assertTrue(host.start(null, null, null, null, "We looked at ZCL_DEMO_CALC.", recent));
		host.sendUser("Go on");

		String snapshot = events.await("snapshot");
		// The snapshot is the summary, a space, and the recent array with the new user message
		// appended; replacing "]" works because only the array's closing bracket contains one.
		String expected = "We looked at ZCL_DEMO_CALC. " + recent.replace("]", ",{\"role\":\"user\",\"content\":\"Go on\"}");
		assertTrue(snapshot.startsWith("snapshot " + expected), snapshot);
	}

	@Test
	void eventFieldsAreReadFromTheFirstKeyWithTheirEscapesDecoded() {
		// "id" also occurs inside input_json, but only escaped there, so the first real key is the
		// top-level one; input_tokens has a space after its colon, and the cost is written with an
		// exponent.
		String line = "{\"type\":\"tool_use\",\"id\":\"toolu_1\",\"name\":\"x\",\"input_json\":\"{\\\"id\\\":\\\"caf\\u00e9\\\\n\\\"}\","
				+ " \"input_tokens\": 42, \"total_cost_usd\":1.5e-3}";

		assertEquals("toolu_1", ClaudeAgentHost.getString(line, "id"));
		assertEquals("{\"id\":\"café\\n\"}", ClaudeAgentHost.getString(line, "input_json"));
		assertEquals(42, ClaudeAgentHost.getLong(line, "input_tokens", 0));
		// 1.5e-3 is read as 0.0015; a key that is absent returns the given default, as the 0 for
		// output_tokens shows.
		assertEquals(0.0015, ClaudeAgentHost.getDouble(line, "total_cost_usd", 0));
		assertEquals(0, ClaudeAgentHost.getLong(line, "output_tokens", 0));
	}

	/** Records the host's events, one line each ("type fields"). */
	static final class Events implements ClaudeAgentHost.AgentEventListener {
		final List<String> seen = new CopyOnWriteArrayList<>();
		private int next;

		/** Waits for the next event of this type after the last one awaited. */
		String await(String type) throws InterruptedException {
			// Polls every 20 ms for up to 30 seconds and fails with the whole event list if the
			// type never appears.
			for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
				for (; next < seen.size(); next++) {
					// Events of other types passed on the way are consumed too, so a later await
					// cannot return an event older than this one.
					if (seen.get(next).startsWith(type + " ")) return seen.get(next++);
				}
			}
			throw new AssertionError("no " + type + " event in " + seen);
		}

		String permissionId(String tool) throws InterruptedException {
			String[] ask = await("permission").split(" ");
			// A permission event is "permission <id> <tool>", so index 2 is the tool name and
			// index 1 is the id to answer.
			assertEquals(tool, ask[2]);
			return ask[1];
		}

		String textSince(int from) {
			StringBuilder sb = new StringBuilder();
			// Drops the five-character "text " prefix and joins the streamed pieces in order.
			seen.subList(from, seen.size()).stream().filter(e -> e.startsWith("text ")).forEach(e -> sb.append(e.substring(5)));
			return sb.toString();
		}

		@Override
		public void onReady() {
			seen.add("ready ");
		}

		@Override
		public void onInit(String sessionId) {
			seen.add("init " + sessionId);
		}

		@Override
		public void onAssistantText(String text) {
			seen.add("text " + text);
		}

		@Override
		public void onThinking(String text) {
			seen.add("thinking " + text);
		}

		@Override
		public void onToolUse(String id, String name, String inputJson) {
			seen.add("tool_use " + name + " " + inputJson);
		}

		@Override
		public void onPermissionRequest(String id, String name, String inputJson) {
			seen.add("permission " + id + " " + name);
		}

		@Override
		public void onResult(String subtype, String sessionId, long in, long out, long cacheRead, long cacheWrite, double cost) {
			// Locale.ROOT keeps a decimal point whatever the default locale, which the cost regex
			// in the first test relies on.
			seen.add("result " + subtype + " " + sessionId + " in=" + in + " out=" + out + " cost=" + String.format(Locale.ROOT, "%.6f", cost));
		}

		@Override
		public void onError(String message) {
			seen.add("error " + message);
		}

		@Override
		public void onContextSnapshot(String summary, String recentJson) {
			seen.add("snapshot " + summary + " " + recentJson);
		}
	}
}
