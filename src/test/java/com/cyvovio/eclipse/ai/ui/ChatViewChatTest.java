/*
 * Runs ChatView against a real SWT shell: open builds a view with dynamic proxies for IViewSite
 * and IActionBars, then each test sends messages and polls with until, which keeps the display's
 * event loop running. The tests read private fields and call private methods through get and call.
 * The preferences point either at the StubBackend shared by the class or at a StandIn started for
 * one test from an edited copy of the backend settings. Recorded turns are read from the
 * ChatHistoryManager singleton, which gets a new chat before each test; views, shell and the seat
 * signal are cleaned up after each test.
 */
package com.cyvovio.eclipse.ai.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.actions.ActionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cyvovio.eclipse.ai.StandIn;
import com.cyvovio.eclipse.ai.StubBackend;
import com.cyvovio.eclipse.ai.TestPrefs;
import com.cyvovio.eclipse.ai.api.AnthropicClient;
import com.cyvovio.eclipse.ai.api.PluginConfigClient;
import com.cyvovio.eclipse.ai.history.ChatHistoryManager;
import com.cyvovio.eclipse.ai.preferences.CyvovioPreferencePage;
import com.cyvovio.eclipse.ai.security.SeatClaimSignal;

/**
 * ChatView's chat jobs: the view is built on a shell with a stand-in site (an agent tab's secondary id), its
 * turns go through the sidecar stand-in to the backend stand-in.
 */
class ChatViewChatTest {

	/**
	 * Written as cyvovio.apiKey before each test, and sent again as X-API-Key in the seat test, so
	 * both requests carry the same key.
	 */
	static final String KEY = "ori_5a7c0d2e9b4f4c1a8e3d6b0f2a9c7e15";
	static final String OPUS = "claude-opus-4-5-20251101";
	static final String LONG_QUESTION = "Tell me everything about transports packages classes interfaces tables views and programs please";
	/**
	 * Started once for the class. A test that needs different backend settings starts its own
	 * StandIn and leaves this one unchanged.
	 */
	static StubBackend backend;
	@TempDir
	static Path dir;
	PreferenceStore prefs;
	final Display display = Display.getDefault();
	final Shell shell = new Shell(display);
	/**
	 * Filled by open, so close can dispose every view and run can find a view's toolbar.
	 */
	final List<ChatView> views = new ArrayList<>();
	final Map<ChatView, ToolBarManager> toolbars = new HashMap<>();
	/**
	 * Holds the handlers each view registered through setGlobalActionHandler, keyed by action id;
	 * the paste test looks up PASTE here.
	 */
	final Map<ChatView, Map<String, IAction>> globalActions = new HashMap<>();
	/**
	 * A singleton, so every view and every test reads and writes the same chat store.
	 */
	final ChatHistoryManager history = ChatHistoryManager.getInstance();

	@BeforeAll
	static void startBackend() throws Exception {
		backend = new StubBackend();
	}

	@AfterAll
	static void stopBackend() {
		backend.close();
	}

	@BeforeEach
	void prefs() {
		// TestPrefs.install returns a fresh store each time, so values that one test changes are
		// set again here before the next test.
		prefs = TestPrefs.install();
		prefs.setValue("cyvovio.backendUrl", backend.url);
		prefs.setValue("cyvovio.apiKey", KEY);
		// Resolved against the working directory, so the tests have to run from the project folder
		// for the agent host script to be found.
		prefs.setValue("cyvovio.agentHostPath", new File("stubs/agent-host/index.js").getAbsolutePath());
		// After this the current chat id can be null; send treats that as a chat with zero
		// messages.
		history.startNewChat();
	}

	@AfterEach
	void close() {
		// Views are disposed before the shell that holds them. SeatClaimSignal.clear resets the
		// conflict the seat test leaves outstanding.
		views.forEach(ChatView::dispose);
		shell.dispose();
		SeatClaimSignal.clear();
	}

	/** A backend stand-in of its own, on a copy of its settings with one text replaced. */
	static StandIn backend(String from, String to) throws Exception {
		// Each call gets a new file, so two StandIns started in one test do not share settings.
		Path settings = Files.createTempFile(dir, "settings", ".json");
		String text = Files.readString(Path.of("stubs/backend/settings.json"));
		// Fails when the text to replace is missing, so a misspelled key cannot quietly start a
		// backend with its settings unchanged.
		assertTrue(text.contains(from), from);
		Files.writeString(settings, text.replace(from, to));
		// "--port 0" lets the system pick a free port; tests reach the process through the
		// StandIn's url.
		return new StandIn("backend", "node", "stubs/backend/server.js", "--port", "0", "--settings", settings.toString()) {
		};
	}

	ChatView open() throws Exception {
		// The id comes from the number of views already open (agent_test0, then agent_test1), so
		// every view in a test has its own agent tab id.
		return open("agent_test" + views.size());
	}

	/** The view with this secondary id: an agent tab, or the main tab for null. */
	ChatView open(String secondaryId) throws Exception {
		ChatView view = new ChatView();
		ToolBarManager toolbar = new ToolBarManager();
		Map<String, IAction> global = new HashMap<>();
		// The proxy answers only the toolbar getter and the global-handler setter, and returns
		// null from every other method.
		IActionBars bars = (IActionBars) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IActionBars.class },
				(p, m, a) -> switch (m.getName()) {
				case "getToolBarManager" -> toolbar;
				// put returns the handler it replaced; setGlobalActionHandler is void, so the
				// proxy's return value is ignored.
				case "setGlobalActionHandler" -> global.put((String) a[0], (IAction) a[1]);
				default -> null;
				});
		view.init((IViewSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IViewSite.class },
				(p, m, a) -> switch (m.getName()) {
				case "getSecondaryId" -> secondaryId;
				case "getActionBars" -> bars;
				case "getShell" -> shell;
				// hashCode and equals return primitives, so answering them with the default null
				// would throw NullPointerException on unboxing; identity is used for both instead.
				case "hashCode" -> System.identityHashCode(p);
				case "equals" -> p == a[0];
				default -> null;
				}));
		Composite parent = new Composite(shell, SWT.NONE);
		// The part control is created on its own child composite, and only after that are the
		// shell and the composite sized.
		view.createPartControl(parent);
		shell.setSize(1400, 900);
		parent.setSize(1400, 900);
		views.add(view);
		toolbars.put(view, toolbar);
		globalActions.put(view, global);
		// The closing body tag in chatHtmlContent marks the page as complete, so no test sends
		// into a page that is only half built.
		until("the chat page", () -> html(view).contains("</body>"));
		return view;
	}

	/** A backend stand-in that streams slowly enough for a click during the answer. */
	static StandIn slowBackend() throws Exception {
		// The replaced text must match the settings file exactly, spacing included; at 60 ms per
		// step the answer streams long enough for a test to act on it.
		return backend("\"stream_delay_ms\": 5", "\"stream_delay_ms\": 60");
	}

	/** The view on this slowed backend, with the answer to this message streaming. */
	ChatView streaming(StandIn slow, String message) throws Exception {
		prefs.setValue("cyvovio.backendUrl", slow.url);
		ChatView view = open();
		view.sendMessage(message);
		// Returns as soon as any streamed text has arrived, so the caller acts while the answer is
		// still coming in.
		until("the first words", () -> get(view, "currentStreamingContent").toString().length() > 0);
		return view;
	}

	/**
	 * Polls for up to 30 seconds. readAndDispatch runs queued UI work, including work that
	 * background threads post to the display, and the loop sleeps 10 ms only when nothing was
	 * waiting. An interrupt is rethrown unchecked.
	 */
	void until(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	static Object get(Object o, String name) {
		try {
			// getDeclaredField looks only at ChatView's own fields, not at fields it inherits.
			Field f = ChatView.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object call(Object o, String name, Object... args) {
		try {
			// The first method with a matching name and argument count is used; parameter types
			// are not checked. call(view, "resumeConversation", id, null) therefore passes an
			// array of two arguments, and any exception the method throws arrives wrapped in an
			// IllegalStateException.
			for (Method m : ChatView.class.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	String html(ChatView view) {
		return get(view, "chatHtmlContent").toString();
	}

	List<ChatHistoryManager.ChatMessage> chat() {
		return history.loadChat(history.getCurrentChatId());
	}

	/** Sends a message as the user does and waits for the answer the history records. */
	String send(ChatView view, String message) {
		// If the chat has two messages before the send, this waits for four and returns the one at
		// index 3. Waiting for currentStreamingMessageId to clear as well makes sure the turn has
		// finished and not only been recorded.
		int before = history.getCurrentChatId() == null ? 0 : chat().size();
		view.sendMessage(message);
		until("the answer to " + message, () -> chat().size() == before + 2 && get(view, "currentStreamingMessageId") == null);
		return chat().get(before + 1).content;
	}

	void press(ChatView view, String buttonField) {
		((Button) get(view, buttonField)).notifyListeners(SWT.Selection, null);
	}

	void run(ChatView view, String actionText) {
		for (IContributionItem item : toolbars.get(view).getItems()) {
			// Finds the action by its visible text and runs the first match; if no item matches,
			// the test fails.
			if (item instanceof ActionContributionItem a && a.getAction().getText().equals(actionText)) {
				a.getAction().run();
				return;
			}
		}
		fail("no toolbar action " + actionText);
	}

	@Test
	void sendStreamsTheAnswerThroughTheSidecarAndRecordsBothTurns() throws Exception {
		ChatView view = open();
		String answer = send(view, "Explain the select loop");

		// The backend echoes the question with its word and character counts: "Explain the select
		// loop" has 4 words and 7+1+3+1+6+1+4 = 23 characters.
		assertEquals("You asked: \"Explain the select loop\" (4 words, 23 characters).", answer);
		assertEquals("Explain the select loop", chat().get(0).content);
		assertEquals("user", chat().get(0).role);
		// The page escapes quotes as &quot;, so the answer is looked for in that form.
		assertTrue(html(view).contains("You asked: &quot;Explain the select loop&quot;"), html(view));
		assertTrue(backend.log.stream().anyMatch(l -> l.contains("POST /v1/messages")), "the sidecar asked the backend");
	}

	@Test
	void aToolThatChangesSomethingRunsOnlyWhenTheUserAllowsIt() throws Exception {
		ChatView view = open();
		List<String> asked = new ArrayList<>();
		// A one-element array lets the lambda schedule itself again; it checks every 100 ms until
		// the confirmation shell with this title is open.
		Runnable[] deny = new Runnable[1];
		deny[0] = () -> {
			for (Shell s : display.getShells()) {
				if ("Cyvovio AI".equals(s.getText())) {
					collect(s, asked);
					s.close(); // the question's No
					return;
				}
			}
			display.timerExec(100, deny[0]);
		};
		// The timer has to be set before send, because send only returns after the answer; the
		// until loop inside send dispatches the timer.
		display.timerExec(100, deny[0]);
		String answer = send(view, "/tool mcp__eclipse-ide__insert_at_cursor {\"text\":\"WRITE x.\"}");

		assertTrue(asked.stream().anyMatch(t -> t.startsWith("Allow mcp__eclipse-ide__insert_at_cursor?")), asked::toString);
		assertTrue(answer.contains("Denied by user"), answer);
	}

	@Test
	void stopEndsTheTurnWithWhatHadArrived() throws Exception {
		try (StandIn slow = slowBackend()) {
			ChatView view = streaming(slow, LONG_QUESTION);
			press(view, "stopButton");
			// Two messages: the question and the answer as far as it had streamed.
			until("the end of the turn", () -> chat().size() == 2);

			String answer = chat().get(1).content;
			// The answer starts with the echo but lacks the closing "characters)." that a complete
			// answer ends with, which shows it was cut short.
			assertTrue(answer.startsWith("You") && !answer.endsWith("characters)."), answer);
			assertTrue(html(view).contains("Stopped by user"));
			assertTrue(((Button) get(view, "sendButton")).getEnabled());
			assertFalse(((Button) get(view, "stopButton")).getEnabled());
		}
	}

	@Test
	void messagesSentWhileAnAnswerStreamsEachGetTheirOwnAnswer() throws Exception {
		try (StandIn slow = slowBackend()) {
			ChatView view = streaming(slow, "Queue test one: which exceptions exist and how do I raise them?");
			// The second message is sent while the first answer is still streaming.
			view.sendMessage("Queue test two: what is a lock object?");
			// Four messages: both questions come first, at indexes 0 and 1, and the two answers
			// follow in order at 2 and 3, as the assertion below expects.
			until("both answers", () -> chat().size() == 4 && get(view, "currentStreamingMessageId") == null);

			String one = "You asked: \"Queue test one: which exceptions exist and how do I raise them?\" (12 words, 63 characters).";
			String two = "You asked: \"Queue test two: what is a lock object?\" (8 words, 38 characters).";
			assertEquals(List.of(one, two), List.of(chat().get(2).content, chat().get(3).content));
			String page = html(view).replace("&quot;", "\"");
			// The trailing "</" pins the match to the question's own element, so the question has
			// to appear on the page before its answer.
			assertTrue(page.indexOf("Queue test two: what is a lock object?</") < page.indexOf(two) && page.contains(one), page);
			until("Ready", () -> ((Label) get(view, "statusLabel")).getText().equals("● Ready"));
		}
	}

	@Test
	void newChatWhileAnAnswerStreamsLeavesTheViewReady() throws Exception {
		try (StandIn slow = slowBackend()) {
			ChatView view = streaming(slow, LONG_QUESTION);
			run(view, "New Chat");
			nextMessageIsAnsweredAndTheViewIsReady(view);
		}
	}

	@Test
	void resumeWhileAnAnswerStreamsLeavesTheViewReady() throws Exception {
		try (StandIn slow = slowBackend()) {
			ChatView view = streaming(slow, LONG_QUESTION);
			call(view, "resumeConversation", history.getCurrentChatId(), null);
			// the chat is painted by a load job and again by a refresh thread; a message sent before both is painted over
			until("the resumed chat's paints", () -> Job.getJobManager().isIdle()
					&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("cyvovio-chat-refresh")));
			// Loops until readAndDispatch finds nothing left to run, so every paint already queued
			// has been applied.
			until("the queued paints", () -> !display.readAndDispatch());
			nextMessageIsAnsweredAndTheViewIsReady(view);
		}
	}

	@Test
	void sapSystemSwitchWhileAnAnswerStreamsLeavesTheViewReady() throws Exception {
		try (StandIn slow = slowBackend()) {
			ChatView view = streaming(slow, LONG_QUESTION);
			// Waits until the echo of the question has begun, so a partial answer exists when the
			// selection changes.
			until("the answer under way", () -> get(view, "currentStreamingContent").toString().contains("Tell me"));
			Combo sap = (Combo) get(view, "sapProjectCombo");
			sap.select(0);
			// select does not fire Selection by itself, so the listener is notified as a user's
			// choice would notify it.
			sap.notifyListeners(SWT.Selection, null);
			assertTrue(html(view).contains("agent session reset"));
			assertTrue(html(view).contains("You asked: &quot;Tell me") && !html(view).contains("-thinking'>"), "the cut-off answer keeps what had arrived at once");
			// The question and an assistant turn were both recorded even though the answer was
			// interrupted.
			assertEquals(List.of(LONG_QUESTION, "assistant"), List.of(chat().get(0).content, chat().get(1).role));
			assertTrue(chat().get(1).content.startsWith("You asked: \"Tell me"), chat().get(1).content);
			nextMessageIsAnsweredAndTheViewIsReady(view);
		}
	}

	/** After the sidecar was shut down mid-answer: the next message's answer is its own, under it, and the view ends ready. */
	void nextMessageIsAnsweredAndTheViewIsReady(ChatView view) {
		String answer = send(view, "What is a lock object?");
		// "What is a lock object?" has 5 words and 4+1+2+1+1+1+4+1+7 = 22 characters.
		assertEquals("You asked: \"What is a lock object?\" (5 words, 22 characters).", answer);
		String page = html(view).replace("&quot;", "\"");
		assertTrue(page.indexOf("What is a lock object?</") < page.indexOf(answer), page);
		until("Ready", () -> ((Label) get(view, "statusLabel")).getText().equals("● Ready"));
		// An enabled attach button and a disabled stop button are the idle state of the controls.
		assertTrue(((Button) get(view, "attachButton")).getEnabled());
		assertFalse(((Button) get(view, "stopButton")).getEnabled());
	}

	@Test
	void pastedImageIsAttachedAndTheSendNamesIt() throws Exception {
		ChatView view = open();
		Clipboard clipboard = new Clipboard(display);
		// A 4 by 4 image with 24-bit direct colour, using separate red, green and blue masks.
		ImageData image = new ImageData(4, 4, 24, new PaletteData(0xff0000, 0xff00, 0xff));
		clipboard.setContents(new Object[] { image }, new Transfer[] { ImageTransfer.getInstance() });
		// Runs the PASTE handler the view registered, with the image now on the clipboard.
		globalActions.get(view).get(ActionFactory.PASTE.getId()).run();
		clipboard.dispose();

		@SuppressWarnings("unchecked")
		List<String> attached = (List<String>) get(view, "attachedFiles");
		assertEquals(1, attached.size());
		File pasted = new File(attached.get(0));
		// The file is deleted right away; the send below still works because the recorded message
		// carries only the file's name.
		assertTrue(pasted.getName().startsWith("cyvovio_paste_") && pasted.delete(), pasted.getName());
		send(view, "What is in the picture");
		assertEquals("[Attached files: " + pasted.getName() + "]\n\nWhat is in the picture", chat().get(0).content);
		assertTrue(attached.isEmpty());
	}

	@Test
	void selectedModelIsSavedAndAnswersTheNextTurn() throws Exception {
		ChatView view = open();
		Combo combo = (Combo) get(view, "modelCombo");
		// The model list is filled asynchronously from the backend, so the test waits until all
		// three entries are there.
		until("the model list", () -> combo.getItemCount() == 3);
		// The entry is chosen by its label; if the label is missing, indexOf gives -1 and the
		// selection does not change.
		combo.select(List.of(combo.getItems()).indexOf("Claude Opus 4.5"));
		combo.notifyListeners(SWT.Selection, null);
		send(view, "Which model");

		assertEquals(OPUS, prefs.getString("cyvovio.model"));
		// The backend logs each request's model id after the path, which shows the turn used the
		// model saved above.
		assertTrue(backend.log.stream().anyMatch(l -> l.contains("POST /v1/messages " + OPUS)), backend.log::toString);
	}

	@Test
	void organizationLockedModelAnswersAndStaysShown() throws Exception {
		// With settings_locked set to true, the saved model preference is overridden: the combo
		// shows the organisation's model, is disabled, and that model answers.
		try (StandIn locked = backend("\"settings_locked\": false", "\"settings_locked\": true")) {
			prefs.setValue("cyvovio.backendUrl", locked.url);
			prefs.setValue("cyvovio.model", OPUS);
			ChatView view = open();
			Combo combo = (Combo) get(view, "modelCombo");
			until("the lock", () -> !combo.getEnabled() && combo.getText().equals("Claude Sonnet 4.5"));
			send(view, "Which model");

			assertTrue(locked.log.stream().anyMatch(l -> l.contains("POST /v1/messages claude-sonnet-4-5-20250929")), locked.log::toString);
			assertEquals("Claude Sonnet 4.5", combo.getText());
			assertFalse(combo.getEnabled());
		}
	}

	@Test
	void resumedChatGoesOnWithItsMessagesAndItsAgentSession() throws Exception {
		// A null secondary id opens the main tab; the agent session id is then stored under
		// "sdk.session." plus the chat id.
		ChatView view = open(null);
		send(view, "Remember the transport K900777");
		String first = history.getCurrentChatId();
		String session = prefs.getString("sdk.session." + first);
		assertFalse(session.isEmpty(), "the agent session is kept under the chat's id");
		run(view, "New Chat");
		send(view, "Something else");

		call(view, "resumeConversation", first, null);
		send(view, "Which transport was it");
		assertEquals(first, history.getCurrentChatId());
		// The two earlier messages of the resumed chat plus this new question and answer.
		assertEquals(4, chat().size());
		assertEquals(session, get(view, "sdkSessionId"), "the resumed agent session");
	}

	@Test
	void clearDropsTheChatAndNewChatStartsAnother() throws Exception {
		ChatView view = open();
		send(view, "One");
		String first = history.getCurrentChatId();
		Object session = get(view, "sdkSessionId");
		run(view, "Clear");
		// Clear empties the stored chat itself as well as the page.
		assertTrue(history.loadChat(first).isEmpty());
		assertTrue(html(view).contains("Chat cleared."));

		send(view, "Two");
		String second = history.getCurrentChatId();
		assertNotEquals(first, second);
		assertNotEquals(session, get(view, "sdkSessionId"), "the turn after Clear starts a conversation without the cleared one");
		run(view, "New Chat");
		// After New Chat no chat id exists until the next send creates one.
		assertNull(history.getCurrentChatId());
		send(view, "Three");
		assertNotEquals(second, history.getCurrentChatId());
		// The earlier chat keeps its two messages after New Chat.
		assertEquals(2, history.loadChat(second).size());
		assertTrue(html(view).contains("Started new conversation."));
	}

	@Test
	void agentTabsKeepTheirOwnClientAndAgent() throws Exception {
		ChatView one = open();
		ChatView two = open();
		send(one, "Only in the first tab");

		assertTrue(one.getPartName().matches("Agent \\d+") && !one.getPartName().equals(two.getPartName()));
		// Each tab gets a client of its own, and neither is the shared getInstance client.
		assertNotEquals(get(one, "client"), get(two, "client"));
		assertNotEquals(AnthropicClient.getInstance(), get(one, "client"));
		assertNotNull(get(one, "sdkHost"));
		// Only the tab that has sent a message has an sdkHost at this point.
		assertNull(get(two, "sdkHost"));
		send(two, "Only in the second tab");
		assertNotEquals(get(one, "sdkSessionId"), get(two, "sdkSessionId"), "each tab talks in a conversation of its own");
	}

	@Test
	void gaugeShowsTheTurnsContextAndCompactSummarizes() throws Exception {
		ChatView view = open();
		send(view, "Fill some context");
		Label gauge = (Label) get(view, "contextGaugeLabel");
		// For one short turn the usage is under 1% of the 2000K shown, so the percentage reads 0
		// while the token count is a whole number of K.
		assertTrue(gauge.getText().matches("0% · \\d+K/2000K"), gauge.getText());
		assertTrue(gauge.getToolTipText().startsWith("Context occupancy: "), gauge.getToolTipText());

		press(view, "compactButton");
		// Compaction records a "/compact" message and a summary, bringing the chat to four
		// messages.
		until("the compaction", () -> chat().size() == 4);
		assertEquals("/compact", chat().get(2).content);
		assertEquals("Conversation compacted: 2 messages summarized.", chat().get(3).content);
	}

	@Test
	void usageDashboardShowsTheTokensOfTheTurns() throws Exception {
		ChatView view = open();
		// The tracker belongs to the shared client, yet the tab's turns still add to it, which the
		// until below waits for.
		AnthropicClient.UsageTracker tracker = AnthropicClient.getInstance().getUsageTracker();
		int before = tracker.getTotalInputTokens();
		send(view, "Count my tokens");
		until("the usage", () -> tracker.getTotalInputTokens() > before);

		List<String> shown = new ArrayList<>();
		// The timer is set before run; the test reads the collected labels only after run returns,
		// and the timer fires while the dashboard shell is open, collects its labels and closes
		// it.
		display.timerExec(300, () -> {
			for (Shell s : display.getShells()) {
				if ("Usage Dashboard".equals(s.getText())) {
					collect(s, shown);
					s.close();
				}
			}
		});
		run(view, "Usage");
		int i = shown.indexOf("📥 Input Tokens");
		assertTrue(i >= 0, shown::toString);
		// In collect's order the value label follows its caption, and it is formatted with
		// grouping separators, for example 12,345.
		assertEquals(String.format("%,d", tracker.getTotalInputTokens()), shown.get(i + 1));
	}

	/**
	 * Walks the tree depth first, adding each Label's text in child order, with a parent's labels
	 * before those of its children.
	 */
	static void collect(Control c, List<String> out) {
		if (c instanceof Label l) out.add(l.getText());
		if (c instanceof Composite p) for (Control k : p.getChildren()) collect(k, out);
	}

	@Test
	void monthlyCapRefusesTheNextSend() throws Exception {
		// With a cap of 200 the first turn goes over it. The backend logs only one POST because
		// the second send is refused before any request is made.
		try (StandIn capped = backend("\"monthly_token_cap\": 2000000", "\"monthly_token_cap\": 200")) {
			prefs.setValue("cyvovio.backendUrl", capped.url);
			ChatView view = open();
			send(view, "First question");
			until("the cap notice", () -> html(view).contains("Monthly token cap reached. Contact"));
			view.sendMessage("Second question");
			until("the refusal", () -> html(view).contains("Monthly token cap reached — refusing to send."));
			until("the queued paints", () -> !display.readAndDispatch());
			assertEquals("● Ready", ((Label) get(view, "statusLabel")).getText(), "the refused send leaves the view idle");

			assertNull(get(view, "currentStreamingMessageId"));
			assertEquals(0, get(view, "pendingSdkTurns"));
			assertEquals(1, capped.log.stream().filter(l -> l.contains("POST /v1/messages")).count());
		}
	}

	@Test
	void seatHeldElsewhereShowsTheBannerBlocksSendingAndTheClaimIsRefused() throws Exception {
		try (StandIn seat = backend("Local Test Org", "Seat Org")) {
			// Claims the seat for a different machine id and hostname before the view starts, so
			// the view finds the seat taken.
			HttpURLConnection c = (HttpURLConnection) URI.create(seat.url + "/api/plugin/config").toURL().openConnection();
			c.setRequestProperty("X-API-Key", KEY);
			c.setRequestProperty("X-Machine-Id", "another-machine");
			c.setRequestProperty("X-Station-Hostname", "dev-laptop-7");
			assertEquals(200, c.getResponseCode());
			prefs.setValue("cyvovio.backendUrl", seat.url);
			// this process's first config, as at the start of the workbench
			Field resolved = PluginConfigClient.class.getDeclaredField("lastResolved");
			resolved.setAccessible(true);
			// Sets the static lastResolved to null so the view's config request is handled as the
			// first one in this process.
			resolved.set(null, null);
			ChatView view = open();
			Label text = (Label) get(view, "seatClaimText");
			until("the banner", () -> ((Composite) get(view, "seatClaimBanner")).getVisible());
			assertEquals("Seat is active on 'dev-laptop-7'. Click to reclaim it here.", text.getText());
			// Setting the status to Ready must not replace the seat warning, as the next assertion
			// shows.
			call(view, "setStatus", "Ready", false);
			until("the queued paints", () -> !display.readAndDispatch());
			assertEquals("\u26a0 Reclaim seat", ((Label) get(view, "statusLabel")).getText(), "the seat warning stays");

			view.sendMessage("Hello");
			assertTrue(html(view).contains("Seat is currently held by another machine."));
			// After a refused send the message stays in the input field.
			assertEquals("Hello", ((Text) get(view, "inputField")).getText());
			press(view, "seatClaimButton");
			// The backend refuses the claim, so the conflict stays outstanding and the refusal
			// appears in its log.
			until("the claim's answer", () -> text.getText().startsWith("Claim failed"));
			assertTrue(SeatClaimSignal.isConflictOutstanding());
			assertTrue(seat.log.stream().anyMatch(l -> l.contains("refused licence request POST /api/plugin/claim-seat")));
		}
	}

	@Test
	void settingsSavedOnThePageAreUsedByTheNextTurn() throws Exception {
		try (StandIn other = backend("\"org_name\": \"Local Test Org\"", "\"org_name\": \"Other Org\"")) {
			CyvovioPreferencePage page = new CyvovioPreferencePage();
			page.createControl(shell);
			field(page.getControl(), "Backend URL:").setText(other.url);
			field(page.getControl(), "Model:").setText(OPUS);
			// performOk writes the page's fields into the preferences; the view opened next uses
			// the new URL and model.
			assertTrue(page.performOk());
			ChatView view = open();
			send(view, "Who answers");

			assertEquals(other.url, prefs.getString("cyvovio.backendUrl"));
			assertTrue(other.log.stream().anyMatch(l -> l.contains("POST /v1/messages " + OPUS)), other.log::toString);
		}
	}

	/** The text field after the label with this text. */
	static Text field(Control c, String label) {
		if (c instanceof Composite p) {
			Control[] k = p.getChildren();
			for (int i = 0; i < k.length; i++) {
				// Searches depth first and returns the first Text that directly follows a Label
				// with exactly this text among the same siblings; if none is found the result is
				// null.
				if (k[i] instanceof Label l && l.getText().equals(label) && i + 1 < k.length && k[i + 1] instanceof Text t) return t;
				Text t = field(k[i], label);
				if (t != null) return t;
			}
		}
		return null;
	}
}
