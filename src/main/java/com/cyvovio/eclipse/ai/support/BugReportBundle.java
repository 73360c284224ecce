/*
 * Assembles the bug report in two forms. buildPreview gives the dialog a quick bulleted summary
 * built only from local facts. buildJson writes the full request body by hand and is the only
 * place that reads log contents or may ask the backend for a chat. Both use the same helpers to
 * pick log files, choose a chat and describe the environment. Every string value in the body goes
 * through str, which swaps the stored secrets, read once per build, for a marker before escaping.
 */
package com.cyvovio.eclipse.ai.support;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.CyvovioConstants;
import com.cyvovio.eclipse.ai.agent.ClaudeAgentHost;
import com.cyvovio.eclipse.ai.history.ChatHistoryManager;
import com.cyvovio.eclipse.ai.history.ChatHistoryService;
import com.cyvovio.eclipse.ai.security.MachineIdManager;
import com.cyvovio.eclipse.ai.security.SecureStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

/**
 * What {@link BugReportDialog} sends to {@code POST /api/support/bug-report}: the description and
 * contact, machine and version facts, and when ticked the tails of the plug-in's logs and the recent
 * chat turns. Every stored secret is replaced by {@code [REDACTED]} before anything leaves.
 */
final class BugReportBundle {

	/**
	 * The most lines kept from the end of each log file. This is also the size limit of the deque
	 * in tail.
	 */
	private static final int LOG_LINES = 1000;
	/**
	 * The most messages taken from the end of a chat. The preview reports the same limit.
	 */
	private static final int CHAT_TURNS = 20;
	/** The SecureStore entries whose values must never be sent. */
	private static final String[] SECRET_KEYS = { "cyvovio.apiKey", "cyvovio.sapPassword",
		"cyvovio.byok.anthropicKey", "cyvovio.byok.bedrock.apiKey", "cyvovio.byok.bedrock.secretKey",
		"cyvovio.byok.litellm.apiKey" };

	/**
	 * Only static helpers, so no instances are made.
	 */
	private BugReportBundle() {
	}

	/** Readable summary for the dialog; cheap (no network, no reading of the logs). */
	static String buildPreview(String chatId, String email, boolean includeLogs, boolean includeChat) {
		StringBuilder sb = new StringBuilder();
		sb.append("• Your description, priority and name\n");
		// A null or empty email shows a prompt, so the dialog signals that a contact address is
		// still missing.
		sb.append("• Contact: ").append(email == null || email.isEmpty() ? "(enter your email)" : email).append('\n');
		sb.append("• Environment: ").append(environmentLine()).append('\n');
		if (includeLogs) {
			File[] logs = logFiles();
			sb.append("• Log tails (last ").append(LOG_LINES).append(" lines each): ");
			// With no files the loop below adds nothing, so only this placeholder appears.
			if (logs.length == 0) sb.append("no log files yet");
			for (int i = 0; i < logs.length; i++) {
				sb.append(i > 0 ? ", " : "").append(logs[i].getName())
					.append(" (").append((logs[i].length() + 1023) / 1024).append(" KB)");
			}
			sb.append('\n');
		} else {
			sb.append("• Logs: not included\n");
		}
		if (includeChat) {
			String id = chatIdOrLatest(chatId);
			// The count uses local history and cache only, so the preview never waits on the
			// network.
			int n = id == null ? 0 : knownMessages(id);
			// Example: with 35 known messages this reads "last 20 of 35", and with 7 it reads
			// "last 7 of 7". When nothing is known locally it falls back to "last 20".
			sb.append("• Chat: ").append(id == null ? "no chat yet" : id + " (last "
				+ (n > 0 ? Math.min(CHAT_TURNS, n) + " of " + n : String.valueOf(CHAT_TURNS)) + " messages)").append('\n');
		} else {
			sb.append("• Chat: not included\n");
		}
		sb.append("Stored secrets (API key, SAP password, provider keys) are replaced with [REDACTED].");
		return sb.toString();
	}

	/** The request body. Runs off the UI thread: reads the logs and may fetch the chat from the backend. */
	static String buildJson(String description, String chatId, String email, String userName,
			String priority, boolean includeLogs, boolean includeChat) {
		// Secrets are read once and then applied to every string written, including environment
		// facts, log tails and chat text.
		List<String> secrets = secrets();
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"description\":").append(str(description, secrets));
		sb.append(",\"email\":").append(str(email, secrets));
		sb.append(",\"user_name\":").append(str(userName, secrets));
		sb.append(",\"priority\":").append(str(priority, secrets));
		sb.append(",\"chat_id\":").append(str(chatId, secrets));
		sb.append(",\"environment\":{\"plugin_version\":").append(str(pluginVersion(), secrets))
			.append(",\"eclipse_version\":").append(str(bundleVersion("org.eclipse.ui.workbench"), secrets))
			.append(",\"java_version\":").append(str(System.getProperty("java.version"), secrets))
			.append(",\"os\":").append(str(os(), secrets))
			.append(",\"machine_id\":").append(str(MachineIdManager.getMachineId(), secrets))
			.append(",\"hostname\":").append(str(MachineIdManager.getHostname(), secrets)).append('}');
		if (includeLogs) {
			sb.append(",\"logs\":[");
			File[] logs = logFiles();
			for (int i = 0; i < logs.length; i++) {
				sb.append(i > 0 ? "," : "").append("{\"file\":").append(str(logs[i].getName(), secrets))
					.append(",\"tail\":").append(str(tail(logs[i]), secrets)).append('}');
			}
			sb.append(']');
		}
		if (includeChat) {
			String id = chatIdOrLatest(chatId);
			ChatHistoryService.ChatDetail chat = null;
			if (id != null) {
				// getChat may reach the backend. On any exception the cached copy is used instead.
				// If that is also null, the message list stays empty.
				try {
					chat = ChatHistoryService.getInstance().getChat(id);
				} catch (Exception e) {
					chat = ChatHistoryService.getInstance().getChatCached(id);
				}
			}
			// When includeChat is set the chat object is always written, even with no chat id,
			// which gives "id":null and an empty message list.
			sb.append(",\"chat\":{\"id\":").append(str(id, secrets)).append(",\"messages\":[");
			if (chat != null) {
				List<ChatHistoryService.ChatMessage> msgs = chat.messages;
				// Example: with 35 messages, from is 15 and entries 15 to 34 are sent. With fewer
				// than 20 messages, from is 0 and all are sent.
				int from = Math.max(0, msgs.size() - CHAT_TURNS);
				for (int i = from; i < msgs.size(); i++) {
					ChatHistoryService.ChatMessage m = msgs.get(i);
					// The comma test compares against from, not 0, because the loop does not start
					// at index 0.
					sb.append(i > from ? "," : "")
						.append("{\"role\":").append(str(m.role, secrets))
						.append(",\"content\":").append(str(m.content, secrets))
						.append(",\"created_at\":").append(str(m.createdAt, secrets)).append('}');
				}
			}
			sb.append("]}");
		}
		return sb.append('}').toString();
	}

	/** The dialog's chat, or else the chat recorded most recently on this machine. */
	private static String chatIdOrLatest(String chatId) {
		// An empty id counts as missing. The fallback takes the first entry of the local chat
		// list, or null when there are no chats.
		if (chatId != null && !chatId.isEmpty()) return chatId;
		List<ChatHistoryManager.ChatInfo> local = ChatHistoryManager.getInstance().listChats();
		return local.isEmpty() ? null : local.get(0).id;
	}

	/** Messages known on this machine (local history or cache) without asking the backend. */
	private static int knownMessages(String id) {
		// Local history is preferred. The cache is checked only when local history has no messages
		// for this id.
		int local = ChatHistoryManager.getInstance().loadChat(id).size();
		if (local > 0) return local;
		ChatHistoryService.ChatDetail cached = ChatHistoryService.getInstance().getChatCached(id);
		return cached == null ? 0 : cached.messages.size();
	}

	private static File[] logFiles() {
		// Only regular files are listed. listFiles returns null when the directory is missing or
		// cannot be read, and this becomes an empty array.
		File[] files = new File(CyvovioConstants.getLogDir()).listFiles(File::isFile);
		if (files == null) return new File[0];
		// Sorting by path gives the preview and the body the same file order.
		Arrays.sort(files);
		return files;
	}

	private static String tail(File f) {
		ArrayDeque<String> lines = new ArrayDeque<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (lines.size() == LOG_LINES) lines.removeFirst();
				lines.addLast(line);
			}
		} catch (Exception e) {
			// A read failure keeps the lines already read and adds a note, so one bad file does
			// not stop the report.
			lines.addLast("(could not read: " + e.getMessage() + ")");
		}
		return String.join("\n", lines);
	}

	private static List<String> secrets() {
		List<String> out = new java.util.ArrayList<>();
		for (String key : SECRET_KEYS) {
			String v = SecureStore.get(key);
			// Values shorter than four characters after trimming are skipped, so a very short
			// value is not replaced wherever it appears in ordinary text.
			if (v != null && v.trim().length() >= 4) out.add(v.trim());
		}
		return out;
	}

	private static String environmentLine() {
		return "plug-in " + pluginVersion() + ", Eclipse " + bundleVersion("org.eclipse.ui.workbench")
			+ ", Java " + System.getProperty("java.version") + ", " + os() + ", machine id and host name";
	}

	private static String os() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
	}

	private static String pluginVersion() {
		// Any failure, including a missing activator, gives "unknown" instead of stopping the
		// report.
		try {
			return Activator.getDefault().getBundle().getVersion().toString();
		} catch (Throwable t) {
			return "unknown";
		}
	}

	private static String bundleVersion(String symbolicName) {
		try {
			// Platform.getBundle returns null for a bundle that is not installed. The resulting
			// exception is caught and gives "unknown".
			return org.eclipse.core.runtime.Platform.getBundle(symbolicName).getVersion().toString();
		} catch (Throwable t) {
			return "unknown";
		}
	}

	/** A JSON string literal (or null) with every secret replaced. */
	private static String str(String s, List<String> secrets) {
		if (s == null) return "null";
		// Replacement happens on the raw text before escaping, so secrets are matched as they were
		// stored.
		for (String secret : secrets) s = s.replace(secret, "[REDACTED]");
		return "\"" + ClaudeAgentHost.jsonEscape(s) + "\"";
	}
}
