/*
 * Keeps a local copy of the chat list and of each opened chat on disk, in a cache folder under the
 * directory CyvovioConstants.getDataDir() returns. A single lazily created instance owns one list
 * file plus one file per chat in a chats subfolder, and both folders are created in the
 * constructor. Every record is one text line of space-separated key=value pairs whose values are
 * Base64 of UTF-8, so spaces and line breaks inside titles or message content cannot break the
 * line format. Errors are swallowed: a failed load yields an empty list or null, and a failed save
 * is dropped silently.
 */
package com.cyvovio.eclipse.ai.history;

import com.cyvovio.eclipse.ai.CyvovioConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Minimal local persistence for chat list + opened chat threads.
 *
 * <p>Stored in a plain-text format of Base64-encoded key=value fields.
 */
public class ChatHistoryCache {

    /**
     * Created once by getInstance; the synchronized accessor stops two threads from building two
     * instances.
     */
    private static ChatHistoryCache instance;

    private final File cacheDir;
    private final File listFile;
    private final File chatsDir;

    public static synchronized ChatHistoryCache getInstance() {
        if (instance == null) {
            instance = new ChatHistoryCache();
        }
        return instance;
    }

    /**
     * The mkdirs results are not checked, so a folder that cannot be created shows up later as an
     * empty load or a dropped save.
     */
    private ChatHistoryCache() {
        String base = CyvovioConstants.getDataDir() + File.separator + "cache";
        this.cacheDir = new File(base);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Despite its suffix, the list file holds plain key=value lines, one summary per chat; the
        // per-chat .json files use the same line format.
        this.listFile = new File(cacheDir, "chat_list_cache.json");
        this.chatsDir = new File(cacheDir, "chats");
        if (!chatsDir.exists()) {
            chatsDir.mkdirs();
        }
    }

    /**
     * Blank lines and lines without a usable id are skipped; an I/O error stops reading but
     * returns the summaries parsed up to that point.
     */
    public List<ChatHistoryService.ChatSummary> loadChatList() {
        List<ChatHistoryService.ChatSummary> out = new ArrayList<>();
        if (!listFile.exists()) return out;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(listFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                ChatHistoryService.ChatSummary s = parseSummaryLine(line);
                if (s != null) out.add(s);
            }
        } catch (Exception e) {
            // best-effort cache
        }
        return out;
    }

    public void saveChatList(List<ChatHistoryService.ChatSummary> chats) {
        if (chats == null) return;
        // The list goes to a .tmp file first and is only then moved over the old file, so an error
        // while writing leaves the previous list untouched.
        File tmp = new File(cacheDir, "chat_list_cache.json.tmp");
        try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8))) {
            for (ChatHistoryService.ChatSummary s : chats) {
                w.write(summaryToLine(s));
                w.newLine();
            }
        } catch (Exception e) {
            return;
        }
        // If the old list cannot be deleted, the temporary file is removed and the old list stays
        // in place; the result of renameTo is not checked.
        if (listFile.exists()) {
            if (!listFile.delete()) {
                tmp.delete();
                return;
            }
        }
        tmp.renameTo(listFile);
    }

    /**
     * Returns null for an empty id, a missing file or a read error alike; the id on the result is
     * the one passed in, not the id stored in the META line.
     */
    public ChatHistoryService.ChatDetail loadChatDetail(String chatId) {
        if (chatId == null || chatId.isEmpty()) return null;
        File f = new File(chatsDir, safeFileName(chatId) + ".json");
        if (!f.exists()) return null;
        ChatHistoryService.ChatDetail d = new ChatHistoryService.ChatDetail();
        d.id = chatId;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line = r.readLine();
            // Only a first line starting with #META is read as metadata; any other first line is
            // skipped, and message parsing starts at the second line either way.
            if (line != null && line.startsWith("#META")) {
                // #META k=v ...
                d.title = extractField(line, "title");
                d.model = extractField(line, "model");
                d.createdAt = extractField(line, "createdAt");
                d.updatedAt = extractField(line, "updatedAt");
                d.projectName = extractField(line, "projectName");
            }
            String msgLine;
            while ((msgLine = r.readLine()) != null) {
                if (msgLine.trim().isEmpty()) continue;
                ChatHistoryService.ChatMessage m = parseMessageLine(msgLine);
                if (m != null) d.messages.add(m);
            }
        } catch (Exception e) {
            return null;
        }
        return d;
    }

    /**
     * Unlike saveChatList, this writes straight over the chat's file with no temporary copy; the
     * META line comes first so loadChatDetail can read it back.
     */
    public void saveChatDetail(ChatHistoryService.ChatDetail detail) {
        if (detail == null || detail.id == null || detail.id.isEmpty()) return;
        File f = new File(chatsDir, safeFileName(detail.id) + ".json");
        try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8))) {
            // meta line
            w.write("#META "
                    + kv("id", detail.id) + " "
                    + kv("title", detail.title) + " "
                    + kv("model", detail.model) + " "
                    + kv("createdAt", detail.createdAt) + " "
                    + kv("updatedAt", detail.updatedAt) + " "
                    + kv("projectName", detail.projectName));
            w.newLine();
            if (detail.messages != null) {
                for (ChatHistoryService.ChatMessage m : detail.messages) {
                    w.write(messageToLine(m));
                    w.newLine();
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    // ------------------- Serialization helpers -------------------

    private static String summaryToLine(ChatHistoryService.ChatSummary s) {
        // Field order matters to the reader: messageCount is written raw, not Base64, and must
        // stay last on the line.
        StringBuilder sb = new StringBuilder();
        sb.append(kv("id", s.id)).append(' ')
          .append(kv("title", s.title)).append(' ')
          .append(kv("projectName", s.projectName)).append(' ')
          .append(kv("model", s.model)).append(' ')
          .append(kv("createdAt", s.createdAt)).append(' ')
          .append(kv("updatedAt", s.updatedAt)).append(' ')
          .append(kv("firstMessage", s.firstMessage)).append(' ')
          .append("messageCount=").append(s.messageCount);
        return sb.toString();
    }

    private static ChatHistoryService.ChatSummary parseSummaryLine(String line) {
        ChatHistoryService.ChatSummary s = new ChatHistoryService.ChatSummary();
        s.id = extractField(line, "id");
        s.title = extractField(line, "title");
        s.projectName = extractField(line, "projectName");
        s.model = extractField(line, "model");
        s.createdAt = extractField(line, "createdAt");
        s.updatedAt = extractField(line, "updatedAt");
        s.firstMessage = extractField(line, "firstMessage");
        try {
            // Everything after messageCount= up to the end of the line is parsed as the number; a
            // value that does not parse leaves the field as the new summary had it.
            int i = line.indexOf("messageCount=");
            if (i >= 0) {
                s.messageCount = Integer.parseInt(line.substring(i + "messageCount=".length()).trim());
            }
        } catch (Exception ignored) {
        }
        // A missing, undecodable or empty id drops the whole line, since loadChatDetail needs a
        // non-empty id.
        if (s.id == null || s.id.isEmpty()) return null;
        return s;
    }

    private static String messageToLine(ChatHistoryService.ChatMessage m) {
        return kv("id", m.id) + " "
                + kv("role", m.role) + " "
                + kv("createdAt", m.createdAt) + " "
                + kv("content", m.content);
    }

    private static ChatHistoryService.ChatMessage parseMessageLine(String line) {
        ChatHistoryService.ChatMessage m = new ChatHistoryService.ChatMessage();
        m.id = extractField(line, "id");
        m.role = extractField(line, "role");
        m.createdAt = extractField(line, "createdAt");
        m.content = extractField(line, "content");
        // A message line is kept if at least its role or its content decoded; when both are
        // missing the line is dropped.
        if (m.role == null && m.content == null) return null;
        return m;
    }

    /**
     * A null value is written as an empty token, so null comes back as an empty string after a
     * round trip. Base64 output contains no spaces, which is what lets extractField end each value
     * at the next space.
     */
    private static String kv(String key, String value) {
        String v = value == null ? "" : value;
        String enc = Base64.getEncoder().encodeToString(v.getBytes(StandardCharsets.UTF_8));
        return key + "=" + enc;
    }

    /**
     * Decodes from the first occurrence of key= to the next space or the line end; a missing key
     * or a token that is not valid Base64 yields null. For "id=YWI= role=dXNlcg==" and key role,
     * the token is dXNlcg==, which decodes to "user".
     */
    private static String extractField(String line, String key) {
        String needle = key + "=";
        int i = line.indexOf(needle);
        if (i < 0) return null;
        int start = i + needle.length();
        int end = line.indexOf(' ', start);
        if (end < 0) end = line.length();
        String token = line.substring(start, end);
        try {
            byte[] raw = Base64.getDecoder().decode(token);
            return new String(raw, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Every character other than a letter, digit, dot, underscore or hyphen becomes an underscore,
     * so ids "a/b" and "a:b" both map to the file name a_b.json.
     */
    private static String safeFileName(String chatId) {
        return chatId.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
