package com.cyvovio.eclipse.ai.history;

import com.cyvovio.eclipse.ai.CyvovioConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The local chat history: every message of the current chat is appended to its own file under
 * {@code <data dir>/history} as it happens, so past chats survive a restart. Shared by all chat tabs.
 *
 * <p>One line per message: {@code role TAB timestamp TAB Base64(content)}. Local ids start with
 * {@code local_} so they never collide with backend chat ids.
 */
public class ChatHistoryManager {

    private static ChatHistoryManager instance;

    private final File dir;
    private String currentChatId;

    public static synchronized ChatHistoryManager getInstance() {
        if (instance == null) {
            instance = new ChatHistoryManager();
        }
        return instance;
    }

    private ChatHistoryManager() {
        dir = new File(CyvovioConstants.getDataDir(), "history");
        dir.mkdirs();
    }

    public static class ChatInfo {
        public String id;
        public String title;
        public String displayDate;
    }

    public static class ChatMessage {
        public String role;
        public String content;
        public String timestamp;
    }

    /** The next message opens a new chat; the current one stays in the history. */
    public synchronized void startNewChat() {
        currentChatId = null;
    }

    /** Drops the current chat's recorded messages; the next message opens a new chat. */
    public synchronized void clearCurrentChat() {
        if (currentChatId != null) {
            fileOf(currentChatId).delete();
        }
        currentChatId = null;
    }

    /** The next messages go on in this local chat; any other id opens a new chat with the next message. */
    public synchronized void resumeChat(String chatId) {
        currentChatId = chatId != null && chatId.startsWith("local_") ? chatId : null;
    }

    /** The chat the messages are recorded to; null until the first message of a new chat. */
    public synchronized String getCurrentChatId() {
        return currentChatId;
    }

    public synchronized void addMessage(String role, String content) {
        if (content == null || content.isEmpty()) return;
        if (currentChatId == null) {
            currentChatId = "local_" + System.currentTimeMillis() + "_"
                    + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0x10000));
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(fileOf(currentChatId), true), StandardCharsets.UTF_8)) {
            w.write(role + "\t" + Instant.now() + "\t"
                    + Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)) + "\n");
        } catch (Exception e) {
            com.cyvovio.eclipse.ai.logging.CyvovioLogger.getInstance().error("HISTORY", "Failed to record message: " + e.getMessage());
        }
    }

    /** Local chats, newest first; the title is the first line of the first user message. */
    public synchronized List<ChatInfo> listChats() {
        List<ChatInfo> out = new ArrayList<>();
        File[] files = dir.listFiles((d, name) -> name.startsWith("local_") && name.endsWith(".txt"));
        if (files == null) return out;
        java.util.Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File f : files) {
            String id = f.getName().substring(0, f.getName().length() - 4);
            List<ChatMessage> msgs = loadChat(id);
            if (msgs.isEmpty()) continue;
            ChatInfo info = new ChatInfo();
            info.id = id;
            info.title = "New Chat";
            for (ChatMessage m : msgs) {
                if ("user".equals(m.role)) {
                    String line = m.content.trim().split("\n", 2)[0];
                    info.title = line.length() > 50 ? line.substring(0, 47) + "..." : line;
                    break;
                }
            }
            info.displayDate = msgs.get(msgs.size() - 1).timestamp;
            out.add(info);
        }
        return out;
    }

    /** The chat's messages in order; empty when no local chat has this id. */
    public synchronized List<ChatMessage> loadChat(String chatId) {
        List<ChatMessage> out = new ArrayList<>();
        if (chatId == null || !chatId.startsWith("local_")) return out;
        File f = fileOf(chatId);
        if (!f.exists()) return out;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] parts = line.split("\t", 3);
                if (parts.length < 3) continue;
                ChatMessage m = new ChatMessage();
                m.role = parts[0];
                m.timestamp = parts[1];
                m.content = new String(Base64.getDecoder().decode(parts[2]), StandardCharsets.UTF_8);
                out.add(m);
            }
        } catch (Exception e) {
            // A damaged line ends the read; the messages before it are kept.
        }
        return out;
    }

    private File fileOf(String chatId) {
        return new File(dir, chatId.replaceAll("[^A-Za-z0-9._-]", "_") + ".txt");
    }
}
