/*
 * Exercises local chat history through ChatHistoryManager, the merged local and backend history
 * through ChatHistoryService against a StubBackend, and the search and new-chat behaviour of
 * ChatHistoryDialog. restart() clears the singleton so the next getInstance re-reads history from
 * disk. useBackend installs test preferences holding the backend URL and key, then makes the
 * service reload the key. Backend chats are seeded by posting prompts to the stub's /api/chat.
 * Local history outlives runs, so tests tag their chats with RUN and look only for their own rows.
 */
package com.cyvovio.eclipse.ai.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cyvovio.eclipse.ai.StubBackend;
import com.cyvovio.eclipse.ai.TestPrefs;
import com.cyvovio.eclipse.ai.Ui;

class ChatHistoryTest {

	/**
	 * One key, used both in the preference store and in the X-API-Key header of seeded chats.
	 */
	static final String KEY = "ori_5a7c0d2e9b4f4c1a8e3d6b0f2a9c7e15";
	/** Local history stays in target/home between runs: this run's chats carry their own mark. */
	static final String RUN = Long.toString(System.nanoTime(), 36);

	/** A fresh manager, as after a restart of the workbench. */
	static ChatHistoryManager restart() throws Exception {
		Field f = ChatHistoryManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		// Nulling the static field makes getInstance build a new manager.
		f.set(null, null);
		return ChatHistoryManager.getInstance();
	}

	/** Points the plug-in at the backend stand-in with a key it knows. */
	static ChatHistoryService useBackend(String url) {
		PreferenceStore prefs = TestPrefs.install();
		prefs.setValue("cyvovio.backendUrl", url);
		prefs.setValue("cyvovio.apiKey", KEY);
		// The service is told to reload so it uses the key just stored.
		ChatHistoryService.getInstance().refreshApiKey();
		return ChatHistoryService.getInstance();
	}

	static String seedBackendChat(StubBackend backend, String prompt) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(backend.url + "/api/chat").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("X-API-Key", KEY);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream o = c.getOutputStream()) {
			o.write(("{\"prompt\":\"" + prompt + "\"}").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		return prompt;
	}

	static List<String> titles(List<ChatHistoryService.ChatSummary> rows) {
		// Each row becomes "model:title"; local rows carry the model "local".
		return rows.stream().map(s -> s.model + ":" + s.title).collect(Collectors.toList());
	}

	@Test
	void chatsAreRecordedLocallyAsTheyHappenAndSurviveARestart() throws Exception {
		TestPrefs.install();
		ChatHistoryManager m = restart();
		m.startNewChat();
		// Only the first line of the first user message becomes the title, "Explain class
		// ZCL_RESTART".
		m.addMessage("user", "Explain class ZCL_RESTART\nin detail");
		m.addMessage("assistant", "It is a class.\nLine two");

		ChatHistoryManager.ChatInfo info = restart().listChats().stream()
				.filter(c -> c.title.equals("Explain class ZCL_RESTART")).findFirst().orElseThrow();
		// A "T" shows the date is a date-time, not a date alone.
		assertTrue(info.displayDate.contains("T"), info.displayDate);
		List<ChatHistoryManager.ChatMessage> msgs = ChatHistoryManager.getInstance().loadChat(info.id);
		assertEquals(2, msgs.size());
		assertEquals("assistant", msgs.get(1).role);
		assertEquals("It is a class.\nLine two", msgs.get(1).content);
	}

	@Test
	void historyListsSearchesResumesAndDeletesLocalAndBackendChats() throws Exception {
		try (StubBackend backend = new StubBackend()) {
			ChatHistoryService service = useBackend(backend.url);
			restart().addMessage("user", "Local question about ZCL_LOCAL");
			seedBackendChat(backend, "Where is ZCL_ORDER used?");
			// The short pause makes the second seeded chat the newer one.
			Thread.sleep(5);
			// a literal backslash before n, and one at the end of the title
			String question = "Why does [ZCL_ORDER] fail at \\n in C:\\temp\\";
			// Each backslash is doubled for the JSON body, so C:\temp\ is sent as C:\\temp\\.
			seedBackendChat(backend, question.replace("\\", "\\\\"));

			List<ChatHistoryService.ChatSummary> all = service.listRecentChats();
			List<String> t = titles(all);
			assertTrue(t.contains("local:Local question about ZCL_LOCAL"), t.toString());
			// a "]" in the newest title must not cut off the chats after it
			assertTrue(t.stream().anyMatch(s -> s.endsWith(question)), t.toString());
			assertTrue(t.stream().anyMatch(s -> s.endsWith("Where is ZCL_ORDER used?")), t.toString());

			// Lower case with brackets still finds exactly one chat: the search ignores case and
			// takes the brackets literally.
			List<ChatHistoryService.SearchResult> hits = service.searchChats("[zcl_order]");
			assertEquals(1, hits.size());
			String id = hits.get(0).chatId;

			ChatHistoryService.ChatDetail resumed = service.getChat(id);
			assertEquals(2, resumed.messages.size());
			assertEquals(question, resumed.messages.get(0).content);
			assertEquals("assistant", resumed.messages.get(1).role);

			assertTrue(service.deleteChat(id));
			assertFalse(titles(service.listRecentChats()).stream().anyMatch(s -> s.contains("[ZCL_ORDER]")));
		}
	}

	@Test
	void cachedListingShowsEachLocalChatOnceBeforeTheBackendRowsAndLocalOnlyWhenTheBackendIsDown() throws Exception {
		ChatHistoryService service = ChatHistoryService.getInstance();
		try (StubBackend backend = new StubBackend()) {
			useBackend(backend.url);
			restart().startNewChat();
			ChatHistoryManager.getInstance().addMessage("user", "Merge rule local chat " + RUN);
			seedBackendChat(backend, "Merge rule backend chat");
			CompletableFuture<List<ChatHistoryService.ChatSummary>> fresh = new CompletableFuture<>();
			service.listRecentChatsAsync(fresh::complete);
			// Waits for the async refresh so the cache holds the backend rows before it is read.
			fresh.get(20, TimeUnit.SECONDS);

			List<String> cached = titles(service.listRecentChatsCached());
			assertEquals(1, cached.stream().filter(s -> s.equals("local:Merge rule local chat " + RUN)).count(), cached.toString());
			// The backend row carries the model name the stub reports; it must come after the
			// local row.
			int backendRow = cached.indexOf("claude-sonnet-4-5-20250929:Merge rule backend chat");
			assertTrue(backendRow > cached.indexOf("local:Merge rule local chat " + RUN), cached.toString());
		}
		// The stub is closed here, so the listing falls back to local rows only.
		List<String> offline = titles(service.listRecentChats());
		assertTrue(offline.contains("local:Merge rule local chat " + RUN), offline.toString());
		assertTrue(offline.stream().allMatch(s -> s.startsWith("local:")), offline.toString());
	}

	@Test
	void dialogSearchesOnEnterAndItsNewChatIgnoresTheSelectedRow() throws Exception {
		try (StubBackend backend = new StubBackend()) {
			useBackend(backend.url);
			seedBackendChat(backend, "Dialog search ZCL_DIALOG");
			restart().addMessage("user", "Dialog row " + RUN);
			Shell shell = new Shell(Display.getDefault());
			try {
				ChatHistoryDialog dialog = new ChatHistoryDialog(shell);
				dialog.setBlockOnOpen(false);
				dialog.open();
				Text search = (Text) Ui.field(dialog, "searchText");
				Label status = (Label) Ui.field(dialog, "statusLabel");
				search.setText("zcl_dialog");
				// A false result means Enter in the search field does not reach a default button.
				assertFalse(search.traverse(SWT.TRAVERSE_RETURN), "Enter does not press Resume Chat");
				// Enter in a Text fires DefaultSelection; sending it by hand starts the search.
				search.notifyListeners(SWT.DefaultSelection, null);
				Ui.waitFor("the search", () -> status.getText().equals("1 result(s) for 'zcl_dialog'"));
				assertFalse(dialog.getShell().isDisposed());

				((Table) Ui.field(dialog, "chatTable")).setSelection(0);
				Ui.button(dialog.getShell(), "New Chat").notifyListeners(SWT.Selection, null);
				assertEquals(Window.OK, dialog.getReturnCode());
				// New Chat closes with OK but reports no chat, even though a row is selected.
				assertNull(dialog.getSelectedChatId());
			} finally {
				shell.dispose();
			}
		}
	}

	@Test
	void aChatWhoseTitleIsNullIsListedUnderItsFirstMessage() throws Exception {
		Method parse = ChatHistoryService.class.getDeclaredMethod("parseChatsResponse", String.class);
		parse.setAccessible(true);
		// Nulls in JSON must not come back as the text "null": the title falls back to
		// first_message and the project name stays null.
		List<?> rows = (List<?>) parse.invoke(useBackend("http://127.0.0.1:1"), "{\"chats\":[{\"id\":\"c1\",\"title\":null,"
				+ "\"project_name\":null,\"model\":\"m\",\"message_count\":1,\"first_message\":\"Explain ZCL_NULL\"}]}");
		ChatHistoryService.ChatSummary row = (ChatHistoryService.ChatSummary) rows.get(0);
		assertEquals("Explain ZCL_NULL", row.title);
		assertNull(row.projectName);
	}

	@Test
	void dialogClosedWhileItsSearchRunsDropsTheResults() throws Exception {
		// Accepts the search's connection but does not answer until told to, which keeps the
		// search in flight.
		try (ServerSocket server = new ServerSocket(0)) {
			// Nothing answers on port 1, so the initial listing finishes quickly.
			useBackend("http://127.0.0.1:1");
			Shell shell = new Shell(Display.getDefault());
			try {
				ChatHistoryDialog dialog = new ChatHistoryDialog(shell);
				dialog.setBlockOnOpen(false);
				dialog.open();
				Label status = (Label) Ui.field(dialog, "statusLabel");
				Ui.waitFor("the list", () -> status.getText().endsWith("conversation(s)"));
				useBackend("http://127.0.0.1:" + server.getLocalPort());
				((Text) Ui.field(dialog, "searchText")).setText("zcl_closed");
				Ui.button(dialog.getShell(), "Search").notifyListeners(SWT.Selection, null);
				CompletableFuture<Throwable> crash = new CompletableFuture<>();
				try (Socket search = server.accept()) {
					// Finds the thread running performSearch by its stack and records any
					// exception it does not catch.
					Thread t = Thread.getAllStackTraces().keySet().stream().filter(th -> Arrays.stream(th.getStackTrace())
							.anyMatch(f -> f.getMethodName().contains("performSearch"))).findFirst().orElseThrow();
					t.setUncaughtExceptionHandler((th, e) -> crash.complete(e));
					dialog.close();
					// The dialog is closed first, so the reply arrives after disposal; 14 is the
					// byte length of {"results":[]}.
					search.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 14\r\n\r\n{\"results\":[]}").getBytes(StandardCharsets.UTF_8));
					t.join(20000);
				}
				// Drains queued UI runnables so anything the search posted back runs before the
				// check.
				while (Display.getDefault().readAndDispatch()) {
				}
				assertFalse(crash.isDone(), () -> crash.join().toString());
			} finally {
				shell.dispose();
			}
		}
	}
}
