package com.cyvovio.eclipse.ai.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

import com.cyvovio.eclipse.ai.CyvovioConstants;
import com.cyvovio.eclipse.ai.StubBackend;
import com.cyvovio.eclipse.ai.TestPrefs;
import com.cyvovio.eclipse.ai.history.ChatHistoryManager;
import com.cyvovio.eclipse.ai.history.ChatHistoryService;

class BugReportTest {

	static final String KEY = "ori_5a7c0d2e9b4f4c1a8e3d6b0f2a9c7e15";

	/** The dialog's own POST (no widgets involved): [status, body]. */
	static String[] post(String json) throws Exception {
		Method m = BugReportDialog.class.getDeclaredMethod("postBugReport", String.class);
		m.setAccessible(true);
		return (String[]) m.invoke(new BugReportDialog(null, null), json);
	}

	@Test
	void reportIsPreviewedSentAndAnsweredWithACaseCode() throws Exception {
		try (StubBackend backend = new StubBackend()) {
			PreferenceStore prefs = TestPrefs.install();
			prefs.setValue("cyvovio.backendUrl", backend.url);
			prefs.setValue("cyvovio.apiKey", KEY);
			ChatHistoryService.getInstance().refreshApiKey();
			Files.writeString(new File(CyvovioConstants.getLogDir(), "cyvovio.log").toPath(), "INFO CHAT sent a turn\n");
			ChatHistoryManager history = ChatHistoryManager.getInstance();
			history.startNewChat();
			history.addMessage("user", "Activate ZCL_BUG please");
			String chatId = history.listChats().get(0).id;

			String preview = BugReportBundle.buildPreview(null, "dev@example.test", true, true);
			assertTrue(preview.contains("dev@example.test") && preview.contains("cyvovio.log"), preview);
			assertTrue(preview.contains(chatId + " (last 1 of 1 messages)"), preview);

			String json = BugReportBundle.buildJson("Deploy hangs forever", null, "dev@example.test", "Dev", "high", true, true);
			assertTrue(json.contains("\"tail\":\"INFO CHAT sent a turn\""), json);
			assertTrue(json.contains("\"content\":\"Activate ZCL_BUG please\""), json);
			String[] answer = post(json);
			assertEquals("201", answer[0], answer[1]);
			assertTrue(answer[1].contains("\"case_code\":\"BR-0001\""), answer[1]);

			prefs.setValue("cyvovio.apiKey", "ori_00000000000000000000000000000000");
			assertArrayEquals(new String[] { "401", "{\"error\":\"Invalid API key\"}" }, post(json));
		}
	}

	@Test
	void jsonIsEscapedAndCarriesNoStoredSecret() throws Exception {
		PreferenceStore prefs = TestPrefs.install();
		prefs.setValue("cyvovio.apiKey", KEY);
		prefs.setValue("cyvovio.sapPassword", "S3cret!pw");
		Files.writeString(new File(CyvovioConstants.getLogDir(), "cyvovio.log").toPath(), "DEBUG AUTH key=" + KEY + "\n");

		String json = BugReportBundle.buildJson("He said \"hi\" at C:\\tmp\n\tbell\u0007 pw S3cret!pw",
				null, "dev@example.test", null, "low", true, false);
		assertTrue(json.startsWith("{\"description\":\"He said \\\"hi\\\" at C:\\\\tmp\\n\\tbell\\u0007 pw [REDACTED]\","), json);
		assertTrue(json.contains("\"tail\":\"DEBUG AUTH key=[REDACTED]\""), json);
		assertTrue(json.contains("\"user_name\":null"), json);
		assertFalse(json.contains(KEY) || json.contains("S3cret!pw") || json.contains("\"chat\""), json);
	}
}
