/*
 * Lists, reads, renames, deletes and searches chats on a REST backend, and merges the results with
 * chats that ChatHistoryManager keeps locally and with copies saved in ChatHistoryCache. Every
 * request goes through doGet, doDelete or doPut, which send the key held in apiKey as an X-API-Key
 * header to a base URL taken from preferences. Responses are parsed by hand: each parse method
 * finds a named array, walks its objects with findMatchingBrace, and reads fields with
 * extractJsonString or extractJsonNumber. For UI use, a cached call (listRecentChatsCached,
 * getChatCached) returns at once, and its Async partner fetches fresh data on a new thread, saves
 * it to the cache and passes it to a callback.
 */
package com.cyvovio.eclipse.ai.history;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ChatHistoryService {

    /**
     * Reads the backend base from the "cyvovio.backendUrl" preference and falls back to a fixed
     * default host when it is null or empty, or when reading preferences throws. The preference is
     * used as written, so a base of B becomes B/api/chats and a trailing slash is not removed.
     */
    private static String getCyvovioChatsUrl() {
        try {
            org.eclipse.jface.preference.IPreferenceStore prefs = 
                com.cyvovio.eclipse.ai.Activator.getDefault().getPreferenceStore();
            String backendUrl = prefs.getString("cyvovio.backendUrl");
            if (backendUrl == null || backendUrl.isEmpty()) {
                backendUrl = "https://api.backend-service.example";
            }
            return backendUrl + "/api/chats";
        } catch (Exception e) {
            return "https://api.backend-service.example/api/chats";
        }
    }

    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static ChatHistoryService instance;
    /**
     * Sent as the X-API-Key header on every request. It is null until a load succeeds, and a
     * failed reload keeps whatever value it had.
     */
    private String apiKey;

    public static ChatHistoryService getInstance() {
        if (instance == null) {
            instance = new ChatHistoryService();
        }
        return instance;
    }

    private ChatHistoryService() {
        loadApiKey();
    }

    /**
     * Reads the key from SecureStore. On any exception it logs under the "HISTORY" tag and leaves
     * apiKey unchanged instead of throwing, so construction never fails here.
     */
    private void loadApiKey() {
        try {
            com.cyvovio.eclipse.ai.Activator.getDefault().getPreferenceStore();
            apiKey = com.cyvovio.eclipse.ai.security.SecureStore.get("cyvovio.apiKey");
        } catch (Exception e) {
            com.cyvovio.eclipse.ai.logging.CyvovioLogger.getInstance().error("HISTORY", "Failed to load API key: " + e.getMessage());
        }
    }

    /**
     * Call this after the stored key changes; requests already under way keep the header they were
     * built with.
     */
    public void refreshApiKey() {
        loadApiKey();
    }

    /**
     * One row of the chat list, filled from backend JSON by parseChatsResponse or from a local
     * ChatInfo. Local rows carry model "local", which listRecentChatsAsync uses to keep them out
     * of the cache.
     */
    public static class ChatSummary {
        public String id;
        public String title;
        public String projectName;
        public String model;
        public String createdAt;
        public String updatedAt;
        public int messageCount;
        public String firstMessage;

        @Override
        public String toString() {
            // A null title shows as "New Chat".
            return title != null ? title : "New Chat";
        }
    }

    /**
     * The backend detail parser fills id, role, content and createdAt, the context parser fills
     * only role and content, and local messages get no id.
     */
    public static class ChatMessage {
        public String id;
        public String role;
        public String content;
        public String createdAt;
        public Object metadata;
    }

    public static class ChatDetail {
        public String id;
        public String title;
        public String projectName;
        public String model;
        public String createdAt;
        public String updatedAt;
        /**
         * Starts as an empty list, so callers can iterate it even when no messages were parsed.
         */
        public List<ChatMessage> messages = new ArrayList<>();
    }

    /**
     * One chat that matched a search, with the messages in it that matched.
     */
    public static class SearchResult {
        public String chatId;
        public String chatTitle;
        public String projectName;
        public List<MatchedMessage> matches = new ArrayList<>();
    }

    public static class MatchedMessage {
        public String messageId;
        public String role;
        public String content;
        public String createdAt;
    }

    public List<ChatSummary> listChats(int limit, int offset) throws Exception {
        // For example, limit 20 and offset 0 give "?limit=20&offset=0" after the chats URL.
        String url = getCyvovioChatsUrl() + "?limit=" + limit + "&offset=" + offset;
        String response = doGet(url);
        return parseChatsResponse(response);
    }

    /**
     * Instant — returns cached + local histories without touching the backend.
     * Pair with {@link #listRecentChatsAsync} for background refresh + UI update.
     */
    public List<ChatSummary> listRecentChatsCached() {
        // Local rows come first, then the server rows last saved to the cache. A failure in either
        // source is swallowed, so the result can be empty but is never null.
        List<ChatSummary> combined = new ArrayList<>();
        try {
            for (com.cyvovio.eclipse.ai.history.ChatHistoryManager.ChatInfo info :
                    com.cyvovio.eclipse.ai.history.ChatHistoryManager.getInstance().listChats()) {
                ChatSummary s = new ChatSummary();
                s.id = info.id; s.title = info.title; s.createdAt = info.displayDate;
                s.updatedAt = info.displayDate; s.model = "local";
                combined.add(s);
            }
        } catch (Exception ignored) {}
        try {
            // The only save in this class, in listRecentChatsAsync, stores rows whose model is not
            // "local", so this source does not repeat the local rows added above.
            combined.addAll(com.cyvovio.eclipse.ai.history.ChatHistoryCache.getInstance().loadChatList());
        } catch (Exception ignored) {}
        return combined;
    }

    /**
     * Background refresh — hits the backend on a background thread, then calls
     * back on whatever thread completed. Caller is responsible for
     * bouncing the callback onto the SWT thread.
     */
    public void listRecentChatsAsync(java.util.function.Consumer<List<ChatSummary>> onFresh) {
        // Each call starts a new thread with no handle for cancelling it. The callback gets the
        // full combined list, while the cache gets only the server rows.
        new Thread(() -> {
            try {
                List<ChatSummary> fresh = listRecentChats();
                // Persist the server-side rows only; local rows are already on disk.
                List<ChatSummary> serverRows = new ArrayList<>();
                // A server row whose model is null is kept, since "local".equals(null) is false.
                for (ChatSummary s : fresh) if (!"local".equals(s.model)) serverRows.add(s);
                com.cyvovio.eclipse.ai.history.ChatHistoryCache.getInstance().saveChatList(serverRows);
                // The callback runs only if the fetch and the cache save both succeed; an
                // exception from the callback itself is also swallowed.
                if (onFresh != null) onFresh.accept(fresh);
            } catch (Exception ignored) {
                // Silent — the UI already has the cached version.
            }
        }, "cyvovio-history-refresh").start();
    }

    /**
     * List recent chats — combines local history with backend API. Blocking;
     * may freeze on backend timeout. Prefer {@link #listRecentChatsCached()}
     * + {@link #listRecentChatsAsync} in UI code.
     */
    public List<ChatSummary> listRecentChats() throws Exception {
        // Local rows first, then the first backend page. Both steps catch their own exceptions, so
        // a backend outage still yields the local rows.
        List<ChatSummary> combined = new ArrayList<>();

        // 1. Local chats from ChatHistoryManager
        try {
            for (com.cyvovio.eclipse.ai.history.ChatHistoryManager.ChatInfo info : 
                    com.cyvovio.eclipse.ai.history.ChatHistoryManager.getInstance().listChats()) {
                ChatSummary s = new ChatSummary();
                s.id = info.id;
                s.title = info.title;
                s.createdAt = info.displayDate;
                s.updatedAt = info.displayDate;
                s.model = "local";
                combined.add(s);
            }
        } catch (Exception e) {
            // Local history failed — continue with backend
        }

        // 2. Backend chats
        try {
            // A fixed page of at most 20 rows from offset 0; use listChats directly to page
            // further.
            List<ChatSummary> backend = listChats(20, 0);
            combined.addAll(backend);
        } catch (Exception e) {
            // Backend failed — return local only
        }

        return combined;
    }

    /**
     * Cache-first lookup. Returns the previously-saved detail (may be null if
     * never opened).
     */
    public ChatDetail getChatCached(String chatId) {
        // A read error and a cache miss both return null, so a caller cannot tell them apart.
        try {
            return com.cyvovio.eclipse.ai.history.ChatHistoryCache.getInstance().loadChatDetail(chatId);
        } catch (Exception e) { return null; }
    }

    /**
     * Background refresh for {@link #getChat}. Saves to cache on success,
     * delivers the fresh payload to the callback.
     */
    public void getChatAsync(String chatId, java.util.function.Consumer<ChatDetail> onFresh) {
        // A null or empty id returns at once: no thread starts and the callback never runs.
        if (chatId == null || chatId.isEmpty()) return;
        new Thread(() -> {
            try {
                ChatDetail fresh = getChat(chatId);
                // A null result is neither cached nor delivered. A detail built from local
                // messages by getChat is cached like a backend one.
                if (fresh != null) {
                    com.cyvovio.eclipse.ai.history.ChatHistoryCache.getInstance().saveChatDetail(fresh);
                    if (onFresh != null) onFresh.accept(fresh);
                }
            } catch (Exception ignored) {}
        }, "cyvovio-chat-refresh").start();
    }

    /**
     * Get chat detail — checks local first, then backend
     */
    public ChatDetail getChat(String chatId) throws Exception {
        // 1. Try local first
        try {
            // A non-empty local history wins and the backend is not contacted. A null or empty
            // list, or an exception, falls through to the backend request.
            java.util.List<com.cyvovio.eclipse.ai.history.ChatHistoryManager.ChatMessage> localMsgs =
                com.cyvovio.eclipse.ai.history.ChatHistoryManager.getInstance().loadChat(chatId);
            if (localMsgs != null && !localMsgs.isEmpty()) {
                ChatDetail d = new ChatDetail();
                d.id = chatId;
                // The local messages carry no title here, so the id stands in for one.
                d.title = chatId;
                d.model = "local";
                for (com.cyvovio.eclipse.ai.history.ChatHistoryManager.ChatMessage m : localMsgs) {
                    ChatMessage cm = new ChatMessage();
                    cm.role = m.role;
                    cm.content = m.content;
                    // A missing timestamp becomes "" rather than null; the message id stays null.
                    cm.createdAt = m.timestamp != null ? m.timestamp : "";
                    d.messages.add(cm);
                }
                return d;
            }
        } catch (Exception e) {
            // Local failed — try backend
        }

        // 2. Backend
        String url = getCyvovioChatsUrl() + "/" + chatId;
        // The id is appended to the path without URL encoding, and doGet throws on any status
        // other than 200.
        String response = doGet(url);
        return parseChatDetailResponse(response);
    }

    public boolean deleteChat(String chatId) throws Exception {
        String url = getCyvovioChatsUrl() + "/" + chatId;
        // Returns false rather than throwing when the status is neither 200 nor 204; connection
        // failures still throw.
        return doDelete(url);
    }

    public boolean updateChatTitle(String chatId, String newTitle) throws Exception {
        String url = getCyvovioChatsUrl() + "/" + chatId;
        // escapeJson turns a null title into "", so the body then is {"title":""}.
        String body = "{\"title\":\"" + escapeJson(newTitle) + "\"}";
        return doPut(url, body);
    }

    public List<SearchResult> searchChats(String query) throws Exception {
        // The query is URL-encoded as UTF-8, so "a b" is sent as "a+b".
        String url = getCyvovioChatsUrl() + "/search/messages?q=" + URLEncoder.encode(query, "UTF-8");
        String response = doGet(url);
        return parseSearchResponse(response);
    }

    public List<ChatMessage> getChatContext(String chatId, int maxMessages) throws Exception {
        // maxMessages is passed to the backend as the max parameter.
        String url = getCyvovioChatsUrl() + "/" + chatId + "/context?max=" + maxMessages;
        String response = doGet(url);
        return parseContextResponse(response);
    }

    /**
     * Waits up to 10 seconds to connect and 30 seconds per read. Any status other than 200 throws
     * with the code and reason phrase before the body is read.
     */
    private String doGet(String urlString) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("X-API-Key", apiKey);
        conn.setRequestProperty("Accept", "application/json");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);

        int responseCode = conn.getResponseCode();
        if (responseCode != 200) {
            throw new Exception("HTTP " + responseCode + ": " + conn.getResponseMessage());
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder response = new StringBuilder();
        String line;
        // readLine drops line breaks and the lines are joined without them; JSON whitespace
        // between tokens can be dropped without changing the parsed values.
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        return response.toString();
    }

    /**
     * Only the status code is read; any response body is ignored.
     */
    private boolean doDelete(String urlString) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("DELETE");
        conn.setRequestProperty("X-API-Key", apiKey);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);

        int responseCode = conn.getResponseCode();
        return responseCode == 200 || responseCode == 204;
    }

    /**
     * The body is written as UTF-8 and the stream closed before the status is read. Only 200
     * counts as success here, unlike doDelete, which also accepts 204.
     */
    private boolean doPut(String urlString, String body) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("X-API-Key", apiKey);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);

        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes("UTF-8"));
        }

        int responseCode = conn.getResponseCode();
        return responseCode == 200;
    }

    // Simple JSON parsing using string manipulation (no external library needed)
    // Expected format: {"chats":[{"id":"...","title":"...","project_name":"...","model":"...","created_at":"...","updated_at":"...","message_count":N,"first_message":"..."}]}

    private List<ChatSummary> parseChatsResponse(String json) {
        // Finds the "chats" key and the first "[" after it, then reads one object at a time. For
        // {"chats":[{"id":"a"},{"id":"b"}],"n":{}} the gap before the second object is "," and
        // passes, while the gap "]," before the {} of "n" is not empty once commas are removed, so
        // the loop stops with two rows.
        List<ChatSummary> chats = new ArrayList<>();
        int arrayStart = json.indexOf("\"chats\":");
        if (arrayStart < 0) return chats;
        int bracketStart = json.indexOf("[", arrayStart);
        if (bracketStart < 0) return chats;

        int pos = bracketStart + 1;
        while (true) {
            int objStart = json.indexOf("{", pos);
            // Only a "{" that directly follows the "[" or the previous object's comma belongs to the
            // array, so a "]" inside a title does not end the list early.
            if (objStart < 0 || !json.substring(pos, objStart).replace(",", "").trim().isEmpty()) break;
            int objEnd = findMatchingBrace(json, objStart);
            if (objEnd < 0) break;
            String chatJson = json.substring(objStart, objEnd + 1);
            ChatSummary chat = new ChatSummary();
            chat.id = extractJsonString(chatJson, "\"id\":");
            chat.title = extractJsonString(chatJson, "\"title\":");
            chat.projectName = extractJsonString(chatJson, "\"project_name\":");
            chat.model = extractJsonString(chatJson, "\"model\":");
            chat.createdAt = extractJsonString(chatJson, "\"created_at\":");
            chat.updatedAt = extractJsonString(chatJson, "\"updated_at\":");
            chat.firstMessage = extractJsonString(chatJson, "\"first_message\":");
            // A missing count leaves messageCount at 0, and a value Integer.parseInt rejects, such
            // as "1.5", also gives 0.
            String countStr = extractJsonNumber(chatJson, "\"message_count\":");
            if (countStr != null) {
                try { chat.messageCount = Integer.parseInt(countStr); } catch (NumberFormatException e) { chat.messageCount = 0; }
            }
            // If no title, use first message as fallback
            if (chat.title == null || chat.title.isEmpty()) {
                if (chat.firstMessage != null && !chat.firstMessage.isEmpty()) {
                    // A first message over 50 characters is cut to 47 plus "...", so a
                    // 60-character message gives a 50-character title; one of 50 or fewer is used
                    // whole.
                    chat.title = chat.firstMessage.length() > 50 ? chat.firstMessage.substring(0, 47) + "..." : chat.firstMessage;
                } else {
                    chat.title = "New Chat";
                }
            }
            chats.add(chat);
            pos = objEnd + 1;
        }
        return chats;
    }

    /**
     * Without a "chat" key followed by "{" the result is an empty detail with no id and no
     * messages.
     */
    private ChatDetail parseChatDetailResponse(String json) {
        ChatDetail chat = new ChatDetail();
        // Extract chat object
        int chatStart = json.indexOf("\"chat\":");
        if (chatStart < 0) return chat;
        int objStart = json.indexOf("{", chatStart);
        if (objStart < 0) return chat;
        
        // These four fields come from the first occurrence of each key anywhere in the response,
        // not from a slice of the chat object.
        chat.id = extractJsonString(json, "\"id\":");
        chat.title = extractJsonString(json, "\"title\":");
        chat.projectName = extractJsonString(json, "\"project_name\":");
        chat.model = extractJsonString(json, "\"model\":");
        
        // Extract messages
        int messagesStart = json.indexOf("\"messages\":");
        // A response with no messages array still returns the header fields with an empty message
        // list.
        if (messagesStart < 0) return chat;
        int bracketStart = json.indexOf("[", messagesStart);
        if (bracketStart < 0) return chat;
        int pos = bracketStart + 1;
        while (true) {
            int msgStart = json.indexOf("{", pos);
            // As in the chat list: a "]" inside a message does not end the array.
            if (msgStart < 0 || !json.substring(pos, msgStart).replace(",", "").trim().isEmpty()) break;
            int msgEnd = findMatchingBrace(json, msgStart);
            if (msgEnd < 0) break;
            String msgJson = json.substring(msgStart, msgEnd + 1);
            ChatMessage msg = new ChatMessage();
            msg.id = extractJsonString(msgJson, "\"id\":");
            msg.role = extractJsonString(msgJson, "\"role\":");
            msg.content = extractJsonString(msgJson, "\"content\":");
            msg.createdAt = extractJsonString(msgJson, "\"created_at\":");
            chat.messages.add(msg);
            pos = msgEnd + 1;
        }
        return chat;
    }

    /**
     * Each result object is read whole, and its matches are then read from within that object's
     * own text. The loop stops when no further "{" follows or an object has no matching brace.
     */
    private List<SearchResult> parseSearchResponse(String json) {
        List<SearchResult> results = new ArrayList<>();
        int arrayStart = json.indexOf("\"results\":");
        if (arrayStart < 0) return results;
        int bracketStart = json.indexOf("[", arrayStart);
        if (bracketStart < 0) return results;
        int pos = bracketStart + 1;
        while (true) {
            int objStart = json.indexOf("{", pos);
            if (objStart < 0) break;
            int objEnd = findMatchingBrace(json, objStart);
            if (objEnd < 0) break;
            String resultJson = json.substring(objStart, objEnd + 1);
            SearchResult result = new SearchResult();
            result.chatId = extractJsonString(resultJson, "\"chat_id\":");
            result.chatTitle = extractJsonString(resultJson, "\"chat_title\":");
            result.projectName = extractJsonString(resultJson, "\"project_name\":");
            // resultJson starts with "{", so a found key is never at index 0 and "> 0" works as a
            // found check.
            int matchesStart = resultJson.indexOf("\"matches\":");
            if (matchesStart > 0) {
                int matchBracket = resultJson.indexOf("[", matchesStart);
                if (matchBracket > 0) {
                    int matchPos = matchBracket + 1;
                    while (true) {
                        // These indexes are into resultJson, not into the full response.
                        int matchObjStart = resultJson.indexOf("{", matchPos);
                        if (matchObjStart < 0) break;
                        int matchObjEnd = findMatchingBrace(resultJson, matchObjStart);
                        if (matchObjEnd < 0) break;
                        String matchJson = resultJson.substring(matchObjStart, matchObjEnd + 1);
                        MatchedMessage match = new MatchedMessage();
                        match.messageId = extractJsonString(matchJson, "\"message_id\":");
                        match.role = extractJsonString(matchJson, "\"role\":");
                        match.content = extractJsonString(matchJson, "\"content\":");
                        match.createdAt = extractJsonString(matchJson, "\"created_at\":");
                        result.matches.add(match);
                        matchPos = matchObjEnd + 1;
                    }
                }
            }
            results.add(result);
            pos = objEnd + 1;
        }
        return results;
    }

    /**
     * Only role and content are read; id and createdAt stay null.
     */
    private List<ChatMessage> parseContextResponse(String json) {
        List<ChatMessage> messages = new ArrayList<>();
        int messagesStart = json.indexOf("\"messages\":");
        if (messagesStart < 0) return messages;
        int bracketStart = json.indexOf("[", messagesStart);
        if (bracketStart < 0) return messages;
        int pos = bracketStart + 1;
        while (true) {
            int msgStart = json.indexOf("{", pos);
            if (msgStart < 0) break;
            int msgEnd = findMatchingBrace(json, msgStart);
            if (msgEnd < 0) break;
            String msgJson = json.substring(msgStart, msgEnd + 1);
            ChatMessage msg = new ChatMessage();
            msg.role = extractJsonString(msgJson, "\"role\":");
            msg.content = extractJsonString(msgJson, "\"content\":");
            messages.add(msg);
            pos = msgEnd + 1;
        }
        return messages;
    }

    /**
     * Returns the string value after the first occurrence of the key, or null when the key is
     * missing or the string is unterminated. For {"id": "x\"y"} the scan skips the space, steps
     * over the escaped quote, stops at the closing quote, and unescapeJson turns x\"y into x"y.
     */
    private String extractJsonString(String json, String key) {
        int keyIndex = json.indexOf(key);
        if (keyIndex < 0) return null;
        int valueStart = keyIndex + key.length();
        while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) valueStart++;
        // A value that is not a string (such as null) gives null, as a missing key does.
        if (valueStart >= json.length() || json.charAt(valueStart) != '"') return null;
        int valueEnd = valueStart + 1;
        while (valueEnd < json.length()) {
            char c = json.charAt(valueEnd);
            // A backslash escapes the character after it, so an escaped quote is part of the value,
            // not its end, and an escaped backslash does not escape the quote after it.
            if (c == '"') break;
            if (c == '\\') valueEnd++;
            valueEnd++;
        }
        // The scan ran past the end without finding a closing quote.
        if (valueEnd >= json.length()) return null;
        String value = json.substring(valueStart + 1, valueEnd);
        return unescapeJson(value);
    }

    /**
     * Skips every character that is not a digit or '-', then takes a run of digits, '-' and '.'.
     * For "message_count": 12, it returns "12".
     */
    private String extractJsonNumber(String json, String key) {
        int keyIndex = json.indexOf(key);
        if (keyIndex < 0) return null;
        int valueStart = keyIndex + key.length();
        while (valueStart < json.length() && !Character.isDigit(json.charAt(valueStart)) && json.charAt(valueStart) != '-') valueStart++;
        int valueEnd = valueStart;
        while (valueEnd < json.length() && (Character.isDigit(json.charAt(valueEnd)) || json.charAt(valueEnd) == '-' || json.charAt(valueEnd) == '.')) valueEnd++;
        // No digit or sign was found after the key.
        if (valueEnd <= valueStart) return null;
        return json.substring(valueStart, valueEnd);
    }

    /**
     * Returns the index of the "}" that closes the object starting at start, or -1 when start is
     * not "{" or the braces never balance. For {"a":{"b":"}"}} the inner "{" raises the depth to
     * 2, the "}" inside the string is skipped, and the last index is returned.
     */
    private int findMatchingBrace(String json, int start) {
        if (start >= json.length() || json.charAt(start) != '{') return -1;
        int depth = 1;
        int pos = start + 1;
        boolean inString = false;
        while (pos < json.length() && depth > 0) {
            char c = json.charAt(pos);
            // Inside a string a backslash escapes the character after it, so an escaped quote does
            // not toggle inString, and braces inside string values do not change the depth.
            if (inString && c == '\\') {
                // Skips the escaped character as well, since the loop's own increment follows.
                pos++;
            } else if (c == '"') {
                inString = !inString;
            } else if (!inString) {
                if (c == '{') depth++;
                else if (c == '}') depth--;
            }
            pos++;
        }
        // pos has already moved past the closing brace, so the brace itself is at pos - 1.
        return depth == 0 ? pos - 1 : -1;
    }

    /**
     * Backslashes are doubled first, so the backslashes added for quotes and control characters
     * are not doubled again. For example, a"b becomes a\"b and a line break becomes \n; other
     * characters pass through unchanged.
     */
    private String escapeJson(String text) {
        if (text == null) return "";
        return text.replace("\\", "\\\\")
                   .replace("\"", "\\\"")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r")
                   .replace("\t", "\\t");
    }

    private String unescapeJson(String text) {
        if (text == null) return "";
        // One pass from left to right, so an escaped backslash followed by n, r or t stays a
        // backslash and a letter. Other escapes are kept as they are.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int k = c == '\\' && i + 1 < text.length() ? "nrt\"\\".indexOf(text.charAt(i + 1)) : -1;
            if (k < 0) {
                out.append(c);
            } else {
                out.append("\n\r\t\"\\".charAt(k));
                // Skips the character that was just decoded.
                i++;
            }
        }
        return out.toString();
    }
}
