package com.cyvovio.eclipse.ai.api;

import com.cyvovio.eclipse.ai.agent.ClaudeAgentHost;

/**
 * One entry of the conversation AnthropicClient keeps, written out in the Messages API form:
 * a plain text turn, an assistant turn that called a tool, or the tool's result sent back as a user turn.
 */
public class ChatMessage {

	private final String role;
	private final String content;
	private final String toolUseId;
	private final String toolName;
	private final boolean toolResult;

	public ChatMessage(String role, String content) {
		this(role, content, null, null, false);
	}

	/** The assistant turn that called a tool: content is the raw streamed body the call came in. */
	public ChatMessage(String role, String rawBody, String toolUseId, String toolName) {
		this(role, rawBody, toolUseId, toolName, false);
	}

	/** A tool's result, answering the call with the same id. */
	public ChatMessage(String role, String content, String toolUseId, boolean isToolResult) {
		this(role, content, toolUseId, null, isToolResult);
	}

	private ChatMessage(String role, String content, String toolUseId, String toolName, boolean toolResult) {
		this.role = role;
		this.content = content != null ? content : "";
		this.toolUseId = toolUseId;
		this.toolName = toolName;
		this.toolResult = toolResult;
	}

	public String getContent() {
		return content;
	}

	/**
	 * The message as a Messages API object. A plain turn is {@code {"role":"user","content":"..."}}
	 * (the ori_ path reads the last user prompt back in that form); with cacheControl its text becomes
	 * one block marked for the prompt cache.
	 */
	public String toJson(boolean cacheControl) {
		StringBuilder sb = new StringBuilder("{\"role\":\"").append(role).append("\",\"content\":");
		if (toolResult) {
			sb.append("[{\"type\":\"tool_result\",\"tool_use_id\":\"").append(escape(toolUseId))
					.append("\",\"content\":\"").append(escape(content)).append("\"}]");
		} else if (toolName != null) {
			sb.append('[');
			String text = textOf(content);
			if (!text.isEmpty()) {
				sb.append("{\"type\":\"text\",\"text\":\"").append(escape(text)).append("\"},");
			}
			sb.append("{\"type\":\"tool_use\",\"id\":\"").append(escape(toolUseId)).append("\",\"name\":\"")
					.append(escape(toolName)).append("\",\"input\":").append(inputOf(content)).append("}]");
		} else if (cacheControl) {
			sb.append("[{\"type\":\"text\",\"text\":\"").append(escape(content))
					.append("\",\"cache_control\":{\"type\":\"ephemeral\"}}]");
		} else {
			sb.append('"').append(escape(content)).append('"');
		}
		return sb.append('}').toString();
	}

	/** The tool input: the first object of the streamed input AnthropicClient appends after __TOOL_INPUT__, else of the block's "input". */
	private static String inputOf(String body) {
		int mark = body.indexOf("__TOOL_INPUT__");
		if (mark < 0) {
			int use = body.indexOf("\"tool_use\"");
			mark = use < 0 ? -1 : body.indexOf("\"input\":", use);
		}
		int start = mark < 0 ? -1 : body.indexOf('{', mark);
		int depth = 0;
		boolean inString = false;
		for (int i = Math.max(start, 0); start >= 0 && i < body.length(); i++) {
			char c = body.charAt(i);
			if (inString) {
				if (c == '\\') i++;
				else if (c == '"') inString = false;
			} else if (c == '"') {
				inString = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return body.substring(start, i + 1);
			}
		}
		return "{}";
	}

	/** The text the turn streamed before its tool call (the text_delta pieces of the body). */
	private static String textOf(String body) {
		StringBuilder text = new StringBuilder();
		int end = body.indexOf("__TOOL_INPUT__");
		String events = end >= 0 ? body.substring(0, end) : body;
		int pos = 0;
		while ((pos = events.indexOf("\"text_delta\",\"text\":\"", pos)) >= 0) {
			pos += 21;
			StringBuilder piece = new StringBuilder();
			while (pos < events.length() && events.charAt(pos) != '"') {
				char c = events.charAt(pos++);
				if (c == '\\' && pos < events.length()) {
					char e = events.charAt(pos++);
					switch (e) {
						case 'n': piece.append('\n'); break;
						case 'r': piece.append('\r'); break;
						case 't': piece.append('\t'); break;
						case 'u':
							piece.append((char) Integer.parseInt(events.substring(pos, pos + 4), 16));
							pos += 4;
							break;
						default: piece.append(e);
					}
				} else {
					piece.append(c);
				}
			}
			text.append(piece);
		}
		return text.toString().trim();
	}

	private static String escape(String s) {
		return ClaudeAgentHost.jsonEscape(s);
	}
}
