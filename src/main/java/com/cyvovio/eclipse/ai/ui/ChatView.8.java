package com.cyvovio.eclipse.ai.ui;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.agent.ClaudeAgentHost;
import com.cyvovio.eclipse.ai.connections.SAPConnection;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;
import com.cyvovio.eclipse.ai.history.ChatHistoryManager;
import com.cyvovio.eclipse.ai.security.SecureStore;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ViewPart;

public class ChatView extends ViewPart {

    private StyledText chatDisplay;          // Chat output area with styled text

    // Streaming assistant message state
    private String currentStreamingMessageId = null;

    private StringBuilder currentStreamingContent = new StringBuilder();

    // Count of unanswered prompts sent to the SDK host; onResult() decrements it.
    // Input stays disabled until every prompt has been answered.
    private int pendingSdkTurns = 0;
    private Button stopButton;
    private Button attachButton;

    private ClaudeAgentHost sdkHost;
    private ChatHistoryManager historyManager;

    private volatile boolean stopRequested = false;

    private long byokUsageSeq = 0L;
    private long byokUsageMonotonic = 0L;

    private long usageV2TurnSeq = 0L;
    private volatile boolean usageV2CapHit = false;

    private volatile String sdkSessionId = null;


    /**
     * Reports a BYOK usage line to the backend's /v1/usage endpoint. Fire-and-forget on a
     * background thread; failures are ignored. Uses the user's api key as Bearer.
     */
    private void reportByokUsage(final String modelId, final long inputTokens, final long outputTokens, final long cacheReadTokens, final long cacheCreationTokens) {
        final long seq = ++this.byokUsageSeq;
        this.byokUsageMonotonic += inputTokens + outputTokens + cacheReadTokens + cacheCreationTokens;
        final long monotonic = this.byokUsageMonotonic;
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                IPreferenceStore store = Activator.getDefault().getPreferenceStore();
                String apiKey = SecureStore.get("cyvovio.apiKey");
                if (apiKey == null || apiKey.isEmpty()) {
                    return;
                }
                String baseUrl = store.getString("cyvovio.backendUrl");
                if (baseUrl == null || baseUrl.isEmpty()) {
                    baseUrl = "https://api.backend.example";
                }
                String endpoint = baseUrl.replaceAll("/+$", "") + "/v1/usage";
                URL url = new URL(endpoint);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + apiKey);
                try {
                    SAPConnection cn = SAPConnectionManager.getInstance().getEffectiveConnection();
                    if (cn != null) {
                        String u = cn.getSapUsername();
                        String c = cn.getSapClient();
                        String h = null;
                        try {
                            String urlStr = cn.getSapUrl();
                            if (urlStr != null && !urlStr.isEmpty()) {
                                URI uri = new URI(urlStr);
                                h = uri.getHost();
                            }
                        } catch (Exception ignored) {
                        }
                        if (u != null && !u.isEmpty()) conn.setRequestProperty("X-Cyvovio-Sap-User", u);
                        if (h != null && !h.isEmpty()) conn.setRequestProperty("X-Cyvovio-Sap-System", h);
                        if (c != null && !c.isEmpty()) conn.setRequestProperty("X-Cyvovio-Sap-Client", c);
                        conn.setRequestProperty("X-Cyvovio-Plugin-Variant", "eclipse");
                    }
                } catch (Exception ignored) {
                }
                String provider = store.getString("cyvovio.byok.provider");
                if (provider == null || provider.isEmpty()) provider = "anthropic";
                String bedrockRegion = null;
                if ("bedrock".equals(provider)) {
                    bedrockRegion = store.getString("cyvovio.byok.bedrock.region");
                    if (bedrockRegion == null || bedrockRegion.isEmpty()) bedrockRegion = "us-east-1";
                }
                String json = String.format(Locale.ROOT, "{\"client\":\"eclipse\",\"provider\":%s,%s" + "\"model\":%s,"
                                + "\"input_tokens\":%d,\"output_tokens\":%d,"
                                + "\"cache_creation_input_tokens\":%d,\"cache_read_input_tokens\":%d,"
                                + "\"monotonic_total\":%d,\"seq\":%d}",
                        jsonString(provider),
                        bedrockRegion != null ? "\"bedrock_region\":" + jsonString(bedrockRegion) + "," : "",
                        jsonString(modelId),
                        inputTokens, outputTokens, cacheCreationTokens, cacheReadTokens,
                        monotonic, seq);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
                conn.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }, "cyvovio-byok-usage"
        ).

                start();
    }

    private static String jsonString(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void refreshWorkspaceFiles() {
        WorkspaceJob job = new WorkspaceJob("Cyvovio: refresh workspace") {
            @Override
            public IStatus runInWorkspace(IProgressMonitor m) throws CoreException {
                ResourcesPlugin.getWorkspace().getRoot().refreshLocal(
                        IResource.DEPTH_INFINITE, m);
                return Status.OK_STATUS;
            }
        };
        job.setSystem(true);
        job.schedule();
    }

    private class SdkChatBridge implements ClaudeAgentHost.AgentEventListener {
        @Override
        public void onReady() {
            ui(() -> setStatus("Session starting\u2026", true));
        }

        @Override
        public void onInit(String sessionId) {
            sdkSessionId = sessionId;
            usageV2TurnSeq = 0L;

            usageV2CapHit = false;
            persistSdkSessionId(sessionId);
            ui(() -> setStatus("Thinking...", true));
        }

        @Override
        public void onAssistantText(final String text) {
            if (text == null) return;
            ui(() -> {
                if (stopRequested) return;
                updateStreamingAssistantMessage(text);
                chatDisplay.append(text);
                chatDisplay.setTopIndex(chatDisplay.getLineCount() - 1);
            });
        }

        @Override
        public void onThinking(String text) {
            // Thinking blocks are not shown.
        }

        @Override
        public void onToolUse(final String id, final String name, String inputJson) {
            final String safeName = name == null ? "" : name.replace("_", "\\_");
            ui(() -> updateStreamingAssistantMessage(
                    "\n\n🔧 `" + safeName + "`\n"));
        }

        @Override
        public void onPermissionRequest(final String id, String name, String inputJson) {
            // Every permission request is auto-approved.
            if (sdkHost != null) sdkHost.answerPermission(id, true, null);
        }

        @Override
        public void onContextSnapshot(String summary, String recentJson) {
            persistContextSnapshot(summary, recentJson);
        }

        @Override
        public void onResult(final String subtype, final String sessionId, final long inputTokens, final long outputTokens, final long cacheReadTokens, final long cacheWriteTokens, final double costUsd) {
            ui(() -> {
                String finalText = currentStreamingContent.toString();
                finalizeStreamingAssistantMessage();
                if (!finalText.isEmpty()) {
                    historyManager.addMessage("assistant", finalText);
                } else if (outputTokens == 0 && !"compact".equals(subtype)) {
                    // The agent produced nothing; tell the user instead of going quiet,
                    // and point at the likely fix.
                    appendSystemMessage(
                            "⚠ No response from the model (0 output tokens). The Cyvovio gateway reached "
                                    + "the Anthropic API but it returned nothing — most often the gateway's "
                                    + "Anthropic credit balance is exhausted, or the selected model was "
                                    + "rejected. Fix: top up the gateway's Anthropic billing, or enable BYOK "
                                    + "(Preferences → Cyvovio AI → BYOK) with your own key.");
                }
                // Decrement the in-flight counter so the input re-enables only after
                // *every* queued prompt has answered, not the first one.
                if (!"compact".equals(subtype) && pendingSdkTurns > 0) pendingSdkTurns--;
                if (pendingSdkTurns == 0) {
                    reEnableInput();
                    setStatus("Ready", false);
                } else {
                    // Still waiting on more — keep Stop live, keep Attach disabled.
                    if (attachButton != null && !attachButton.isDisposed()) attachButton.setEnabled(false);
                    if (stopButton != null && !stopButton.isDisposed()) stopButton.setEnabled(true);
                    setStatus(pendingSdkTurns > 1
                            ? "Thinking… (" + pendingSdkTurns + " queued)"
                            : "Thinking...", true);
                }

                // Record usage.
                recordSdkUsage(sessionId, inputTokens, outputTokens, cacheReadTokens, cacheWriteTokens, costUsd);
                updateContextGauge(inputTokens, outputTokens, cacheReadTokens, cacheWriteTokens);
                persistSdkSessionId(sessionId);
            });
            // The agent may have edited files on disk — refresh the Eclipse workspace so
            // the Project Explorer reflects them without a manual refresh.
            refreshWorkspaceFiles();
        }

        @Override
        public void onError(final String message) {
            ui(() -> {
                if (currentStreamingMessageId != null) {
                    currentStreamingContent.append("\n\n❌ " + message);
                    finalizeStreamingAssistantMessage();
                } else {
                    appendToChat("\n❌ " + message + "\n");
                }
                reEnableInput();
                setStatus("Error", false);
            });
        }
    }

    private void ui(Runnable r) {

        Display d = Display.getDefault();
        if (d == null || d.isDisposed()) return;
        d.asyncExec(r);
    }

// ==================== Basic Chat Methods ====================

    private void appendToChat(String text) {
        chatDisplay.append(text);
        chatDisplay.setTopIndex(chatDisplay.getLineCount() - 1);

        // Parse the text and create the matching HTML message
        if (text.contains("👤 You:") || text.startsWith("\n👤")) {
            String msg = text.replace("👤 You:", "").replace("\n👤", "").trim();
            appendUserMessageHtml(msg);
        } else if (text.contains("🤖 Cyvovio AI:") || text.startsWith("\n🤖")) {
            String msg = text.replace("🤖 Cyvovio AI:", "").replace("\n🤖", "").trim();
            appendAssistantMessageHtml(msg);
        } else if (text.contains("🔧 Using tool:")) {
            String toolName = text.replace("🔧 Using tool:", "").replace("...", "").trim();
            appendToolUseHtml(toolName);
        } else if (text.contains("✓ Got results") || text.contains("Tool result:")) {
            appendToolResultHtml(text);
        } else if (!text.trim().isEmpty() && !text.equals("\n")) {
            appendSystemMessage(text.trim());
        }
    }

    public void appendUserMessage(String message) {
        appendToChat("\n👤 You:\n" + message + "\n");
    }

    public void appendAssistantMessage(String message) {
        appendToChat("\n🤖 Cyvovio AI: " + message + "\n");
    }

    private String getWelcomeMessage() {
        return "\n    \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n                 \u2b21  O R I C O D E   A I\n\n              SAP Development Made Smarter\n\n    \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\nWelcome! I'm your AI coding assistant for SAP ABAP development.\n\n\u2b21 QUICK ACTIONS (buttons above):\n   \ud83d\udcd6 Explain  - Understand complex code\n   \ud83d\udd27 Improve  - Get refactoring suggestions\n   \ud83d\udc1b Find Bugs - Detect potential issues\n   \ud83d\udcdd Document - Add comments and docs\n   \u26a1 Optimize - Performance improvements\n   \ud83e\uddea Test     - Generate test cases\n\n\u2b21 HOW TO USE:\n   1. Open an ABAP file in the editor\n   2. Click a quick action or type your question\n   3. Review the suggestions\n   4. Use \ud83d\udcdc History to resume past conversations\n\n\u2b21 TIPS:\n   - Conversations are saved automatically\n   - Use [Copy Code] for code blocks\n   - Use [Stop] if processing is too long\n\n";
    }
}
