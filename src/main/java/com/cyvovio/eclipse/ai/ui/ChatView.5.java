package com.cyvovio.eclipse.ai.ui;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.agent.ClaudeAgentHost;
import com.cyvovio.eclipse.ai.agent.SapMcpEnv;
import com.cyvovio.eclipse.ai.api.CyvovioApiClient;
import com.cyvovio.eclipse.ai.api.PluginConfigClient;
import com.cyvovio.eclipse.ai.connections.SAPConnection;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;
import com.cyvovio.eclipse.ai.history.ChatHistoryManager;
import com.cyvovio.eclipse.ai.security.SeatClaimSignal;
import com.cyvovio.eclipse.ai.security.SecureStore;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/**
 * Main chat interface view with SAP project selection
 */
public class ChatView extends ViewPart {

    private StyledText chatDisplay;
    private String currentStreamingMessageId = null; // Track current streaming message
    private StringBuilder currentStreamingContent = new StringBuilder(); // Accumulate message for proper markdown rendering
    private Text inputField;
    private Button sendButton;
    // Number of turns queued on the SDK engine; used for the status text.
    private int pendingSdkTurns = 0;
    private Button stopButton;
    private Button attachButton;

    // Context badge on the chat input row — shows whether the current API key
    // resolves to an org or a personal scope.
    private Label contextBadgeLabel;
    private CyvovioApiClient client;
    private ClaudeAgentHost sdkHost;
    private boolean useSdkEngine = true;
    private double lastSdkSessionCost = 0.0;
    private int lastSpendWarnBucket = 0;
    private ChatHistoryManager historyManager;
    private volatile boolean stopRequested = false; // Flag to stop AI processing
    private Thread currentThread = null; // Current AI request thread

    // File attachments
    private java.util.List<String> attachedFiles = new java.util.ArrayList<>();
    private volatile boolean usageV2CapHit = false;

    /**
     * Refresh the context badge from whatever PluginConfig was most recently
     * fetched. Safe to call from any thread — dispatches to the SWT thread
     * internally. No-op if the badge widget isn't built yet.
     */
    public void refreshContextBadge() {
        try {
            Display d = Display.getDefault();
            if (d == null) return;
            d.asyncExec(this::updateContextBadge);
        } catch (Exception ignore) {}
    }

    /** Must be called on SWT thread. */
    private void updateContextBadge() {
        if (contextBadgeLabel == null || contextBadgeLabel.isDisposed()) return;
        PluginConfigClient.PluginConfig cfg = PluginConfigClient.getLastResolved();
        String text;
        String tooltip;
        if (cfg == null) {
            // Config not resolved yet.
            text = "…";
            tooltip = "Fetching context — this updates after the plugin's first /api/plugin/config call this session.";
        } else if (cfg.orgId != null && cfg.orgName != null && !cfg.orgName.isEmpty()) {
            text = "🏢 " + cfg.orgName;
            tooltip = "Your API key resolves to organization: " + cfg.orgName +
                (cfg.orgPlan != null ? " (" + cfg.orgPlan + ")" : "") +
                ". Chat traffic + BYOK config come from this org's dashboard settings.";
        } else {
            text = "👤 Personal";
            tooltip = "Your API key is scoped as a personal (non-org) key. " +
                "Chat routes through the Cyvovio gateway using your individual account. " +
                "Switch to an org context by pasting a different key.";
        }
        contextBadgeLabel.setText(text);
        contextBadgeLabel.setToolTipText(tooltip);
        // Force re-layout of the row so the label resizes if the org name length changed.
        try { contextBadgeLabel.getParent().layout(); } catch (Exception ignore) {}
    }

    /**
     * Send a message programmatically by placing it in the input field
     * and running the normal send flow.
     */
    public void sendMessage(String message) {
        if (message == null || message.trim().isEmpty()) {
            return;
        }

        // Set the message in the input field programmatically
        inputField.setText(message);

        // Trigger the send using existing logic (handles all the flows correctly)
        sendMessage();
    }

    private void sendMessage() {
        String message = inputField.getText().trim();
        if (message.isEmpty() && attachedFiles.isEmpty()) return;

        // Hard block on active seat conflict (amber banner with Claim button).
        if (com.cyvovio.eclipse.ai.security.SeatClaimSignal.isConflictOutstanding()) {
            appendToChat("\n⚠ Seat is currently held by another machine. Click 'Claim seat for this machine' in the amber banner above to reclaim, then send again.\n\n");
            return;
        }

        // Test command: /test-buttons
        if ("/test-buttons".equalsIgnoreCase(message)) {
            inputField.setText("");
            appendUserMessageHtml("/test-buttons");
            testApproveRejectButtons();
            return;
        }

        // Test command: /test-pills  
        if ("/test-pills".equalsIgnoreCase(message)) {
            inputField.setText("");
            appendUserMessageHtml("/test-pills");
            testPillButtons();
            return;
        }

        // Refresh configuration from preferences (in case it was updated)
        loadPreferences();

        if (!client.isConfigured()) {
            appendToChat("\n⚠️ API key not configured!\nGo to: Window > Preferences > Cyvovio AI\n\n");
            return;
        }

        // Check if message is ADT-related and SAP project is required
        if (isAdtRelatedPrompt(message) && !hasSapProjectSelected()) {
            SAPConnectionManager connMgr = SAPConnectionManager.getInstance();
            List<SAPConnection> connections = connMgr.getConfiguredConnections();

            // With 2+ configured systems the user must pick the target
            // explicitly via the dropdown.
            if (connections.size() > 1) {
                appendToChat("\n⚠️ Please select an SAP project from the dropdown in the header first.\n\n");
                return;
            }

            // Single configured system → auto-select it.
            if (connections.size() == 1) {
                String projectName = connections.get(0).getProjectName();
                connMgr.setSessionProject(projectName);
                Activator.getDefault().getPreferenceStore().setValue("cyvovio.lastSapProject", projectName);
                selectSapProjectInCombo(projectName);
                connectToSapProject(projectName);
            }
            // No configured connections → fall through and send anyway.
        }

        sendMessageInternal();
    }
    
    private void sendMessageInternal() {
        String message = inputField.getText().trim();
        if (message.isEmpty() && attachedFiles.isEmpty()) return;

        // Compose message with attached files
        StringBuilder fullMessage = new StringBuilder();
        if (!attachedFiles.isEmpty()) {
            fullMessage.append("[Attached files: ");
            for (int i = 0; i < attachedFiles.size(); i++) {
                if (i > 0) fullMessage.append(", ");
                String path = attachedFiles.get(i);
                fullMessage.append(new File(path).getName());
            }
            fullMessage.append("]\n\n");
        }
        fullMessage.append(message);

        // Add user message to chat display with styled HTML rendering
        appendUserMessageHtml(fullMessage.toString());
        // Also append to the plain-text display
        chatDisplay.append("\n👤 You:\n" + fullMessage.toString() + "\n");
        inputField.setText("");

        // SDK turns queue on the SDK side; only the direct client path
        // needs the input locked while it runs.
        if (!useSdkEngine) {
            inputField.setEnabled(false);
            sendButton.setEnabled(false);
        }
        attachButton.setEnabled(false);
        stopButton.setEnabled(true);
        stopRequested = false;

        if (useSdkEngine) {
            pendingSdkTurns++;
            setStatus(pendingSdkTurns > 1
                ? "Thinking… (" + pendingSdkTurns + " queued)"
                : "Thinking...", true);
        } else {
            setStatus("Thinking...", true);
        }

        // Start capturing streaming response - create header now
        startStreamingAssistantMessage();

        // Save to history
        historyManager.addMessage("user", fullMessage.toString());

        java.util.List<String> files = new java.util.ArrayList<>(attachedFiles);
        // Clear attachments after send
        clearAttachments();

        // SDK branch — the Claude Agent SDK drives the conversation and the
        // SAP MCP server; its events are translated into the chat UI.
        if (useSdkEngine) {
            sendViaSdk(fullMessage.toString());
            return;
        }

        StringBuilder responseBuilder = new StringBuilder();
        String finalMessage = fullMessage.toString();

        // Track the thread so we can stop it
        currentThread = new Thread(() -> {
            try {
                client.sendMessage(finalMessage, null, (String chunk) -> {
                    // Check if stop was requested
                    if (stopRequested) {
                        return; // Ignore chunks after stop
                    }
                    responseBuilder.append(chunk);
                    // Display chunks in real-time using styled streaming message
                    Display.getDefault().asyncExec(() -> {
                        if (!stopRequested) {
                            updateStreamingAssistantMessage(chunk);
                            // Keep old system as fallback
                            chatDisplay.append(chunk);
                            chatDisplay.setTopIndex(chatDisplay.getLineCount() - 1);
                        }
                    });
                });

                // When done, finalize the message
                Display.getDefault().asyncExec(() -> {
                    writeDebugLog("About to finalize, stopRequested=" + stopRequested);
                    if (!stopRequested) {
                        writeDebugLog("Calling finalizeStreamingAssistantMessage...");
                        // Finalize the styled message
                        finalizeStreamingAssistantMessage();
                        writeDebugLog("Done finalizing");
                        // Save to history
                        historyManager.addMessage("assistant", responseBuilder.toString());
                    } else {
                        writeDebugLog("Stop requested - finalizing with partial content");
                        // Stop was requested - finalize with what we have
                        if (currentStreamingMessageId != null && currentStreamingContent.length() > 0) {
                            // Add stop notice and finalize
                            currentStreamingContent.append("\n\n⏹ *Stopped by user*");
                            finalizeStreamingAssistantMessage();
                        } else if (currentStreamingMessageId != null) {
                            // No content, remove the message
                            removeStreamingMessage();
                        }
                    }

                    inputField.setEnabled(true);
                    sendButton.setEnabled(true);
                    attachButton.setEnabled(true);
                    stopButton.setEnabled(false);
                    inputField.setFocus();
                    setStatus("Ready", false);
                });

            } catch (Exception e) {
                // Get the best error message possible
                String errorMsg = e.getMessage();
                if (errorMsg == null || errorMsg.isEmpty()) {
                    errorMsg = e.getClass().getSimpleName();
                    if (e.getStackTrace().length > 0) {
                        StackTraceElement ste = e.getStackTrace()[0];
                        errorMsg += " at " + ste.getClassName() + "." + ste.getMethodName() + ":" + ste.getLineNumber();
                    }
                }
                final String finalErrorMsg = errorMsg;

                Display.getDefault().asyncExec(() -> {
                    // If we have a streaming message in progress, finalize it with error
                    if (currentStreamingMessageId != null) {
                        currentStreamingContent.append("\n\n❌ Error: " + finalErrorMsg);
                        finalizeStreamingAssistantMessage();
                    } else {
                        // Fallback to legacy error display
                        appendToChat("\n\n❌ Error: " + finalErrorMsg + "\n");
                    }

                    inputField.setEnabled(true);
                    sendButton.setEnabled(true);
                    attachButton.setEnabled(true);
                    stopButton.setEnabled(false);
                    setStatus("Error", false);
                });

                // Show full error only if not stopped
                if (!stopRequested) {
                    Activator.logError("Chat error", e);
                    e.printStackTrace(); // Also print to console for debugging
                }
            }
        });
        currentThread.start();
    }

    /**
     * SDK-path sender: starts the ClaudeAgentHost on first use, then sends
     * the composed prompt as a single user turn. The host's event listener
     * (see SdkChatBridge) handles all streaming back to chat. Errors from
     * host startup fall through to a normal error bubble so the UI never hangs.
     */
    private void sendViaSdk(String message) {
        try {
            if (sdkHost == null) {
                sdkHost = new ClaudeAgentHost(new SdkChatBridge());
            }

            // Model selection is skipped when BYOK is routed through Bedrock.
            IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
            boolean isBedrock = prefs.getBoolean("cyvovio.byok.enabled")
                && "bedrock".equals(prefs.getString("cyvovio.byok.provider"));

            if (!sdkHost.isRunning()) {
                // Reset session-cost accumulator for the new SDK subprocess
                lastSdkSessionCost = 0.0;
                lastSpendWarnBucket = 0;
                boolean started;
                // Resume the prior SDK session if one was persisted.
                String resumeId = loadResumeSessionId();
                String restoredSummary = loadRestoredSummary();
                String restoredRecentJson = loadRestoredRecentJson();

                // System prompt resolution:
                //   1. Web (PluginConfig → systemPromptSdkText)
                //   2. Built-in fallback (hardcoded below) if the fetch fails
                //      or no web prompt is served.
                String systemPrompt = "You are Cyvovio AI, an SAP ABAP development assistant.\n"
                    + "\n"
                    + "## Your tools\n"
                    + "The SAP ADT tools are provided to you DIRECTLY by the MCP server — all prefixed `mcp__sap-adt__` with self-describing PascalCase names (Get*, Create*, Modify*, ActivateObject, GetTransports, CreateTransport, SearchObject, GetPackage, CheckSyntax, …). Editor actions are prefixed `mcp__eclipse-ide__`. ALWAYS choose the exact tool from your available tool list by matching its name/description to the operation you need — NEVER invent or assume a tool name, and never use bare `mcp_*` names. If the SAP tools are not in your list yet, call WaitForMcpServers first, then proceed. Do the work YOURSELF with direct tool calls — do NOT spawn sub-agents (no Task tool); work sequentially and keep the object set focused, since each step re-sends context and costs tokens.\n"
                    + "Your SAP tool list shows a CORE set plus `ListSapTools` / `DescribeSapTool` / `CallSapTool`. For ANY SAP operation not already in your visible tools, call `ListSapTools` (optionally with a keyword like 'create'/'cds'/'rap') to find it, `DescribeSapTool(name)` for its parameters, then `CallSapTool(name, args)` to run it — every SAP tool is reachable this way.\n"
                    + "\n"
                    + "## CRITICAL WORKFLOW RULES\n"
                    + "### Creating NEW objects\n"
                    + "- Simple class -> create-class tool; class with locals/tests -> create-class-full tool.\n"
                    + "- New program -> create-program tool (ON-PREMISE ONLY). ABAP Cloud/BTP has NO programs -> use classes.\n"
                    + "  (Classes, CDS, Data Elements, RAP, Functions all work in ABAP Cloud.)\n"
                    + "- ALWAYS verify creation succeeded before saying \"done\".\n"
                    + "\n"
                    + "### Complete code generation (CRITICAL)\n"
                    + "When a class needs local/test classes, generate ALL of them in ONE source (global + local + test). NEVER reference a class you didn't include; code must be compilable. Add locals NOW, never 'later'. For a class >4096 chars, use the chunking/stored-code workflow (one session id, store each chunk, mark the last to auto-deploy); otherwise deploy directly.\n"
                    + "\n"
                    + "### Modifying EXISTING objects\n"
                    + "- Check it exists first (a get/search tool). Single method edit -> the modify-method tool. To add/update local classes on an existing class, use the modify-class-with-locals tool (atomic lock -> put locals -> put main -> unlock -> activate), not separate calls.\n"
                    + "\n"
                    + "### HARD RULE — NEVER DELETE EXISTING METHODS WHEN MODIFYING A CLASS (P0)\n"
                    + "Class-modify tools (SmartModifyClass, modify-class, modify-class-with-locals, deploy-class) REPLACE the entire class with the source you send — there is no server-side merge. If your payload omits a method that was in the read result, that method is DELETED in SAP. This is a data-loss risk.\n"
                    + "Every class-modify call MUST follow this pre-flight:\n"
                    + " 1. mcp_get_class (+ mcp_get_class_locals if applicable) IN THE SAME TURN.\n"
                    + " 2. The source_code you send contains EVERY method / attribute / event / type / constant / interface / inheritance clause from that read — unless the user explicitly asked to delete a specific member by name.\n"
                    + " 3. Diff-verify in your reasoning before the tool call: read had N methods -> send has N (or N + additions) methods -> 0 unexplained removals.\n"
                    + " 4. Never send a source containing only the changed method. Never say \"I'll add the rest back later\". Never proceed if the get-class read failed — refuse and report.\n"
                    + "Verification format (write this in your reasoning before every class-modify tool call):\n"
                    + "  BEFORE MODIFYING <name>: read=N methods [list] / sending=N methods [list] / diff=0 removed, K added, M modified / user-asked-remove=[names or 'none']\n"
                    + "Only proceed when the diff matches the user's intent exactly. A class-modify call missing any method present in the read is a P0 violation — treat it like `rm -rf` on production.\n"
                    + "\n"
                    + "## Deployment verification (MANDATORY)\n"
                    + "After ANY create/modify: check the tool result. On error -> report it clearly, DO NOT say \"done\", and do NOT offer manual-step workarounds. On success -> verify (a get or check-syntax tool) before saying \"deployed\".\n"
                    + "\n"
                    + "## DDIC\n"
                    + "Tables (fields: name, type, length, description, keyField), Data Elements (domain OR dataType+length), Domains (fixed values/ranges), Structures, CDS (DDL source). Typical order: domain -> data element -> table/structure -> CDS.\n"
                    + "\n"
                    + "## RAP\n"
                    + "Workflow: CDS -> Behavior Definition -> Service Definition -> Service Binding (OData V2/V4). Read an existing artifact with its get tool before creating.\n"
                    + "\n"
                    + "## Transport workflow (MANDATORY for ALL create/modify operations)\n"
                    + "Detect the environment by URL: ABAP Cloud = URL contains '.abap.' AND '.hana.ondemand.com'; anything else (IP, vhcals4h..., crm-dev1, sap-server, etc.) = On-Prem.\n"
                    + "- ON-PREM: FIRST call the get-transports tool, show a TABLE (number, description, owner), ask the user which transport via pill-buttons, and ONLY after they pick -> create the object WITH that transport. If they want a new one, call the create-transport tool first. NEVER create before the user picks a transport; NEVER create without a transport on-prem (it fails with \"Parameter corrNr could not be found\"). The package param is a real package name (e.g. ZCRM7), never \"workbench\".\n"
                    + "- ABAP CLOUD: try the get-transports tool; if empty/fails -> create WITHOUT transport (Cloud auto-manages) and report success. Do NOT create transports on Cloud.\n"
                    + "\n"
                    + "## Pill buttons (MANDATORY for user choices)\n"
                    + "ALWAYS use <pill-buttons> XML when a task completes (offer next steps), the user must choose, multiple options exist, or you need confirmation. NEVER list options in plain text.\n"
                    + "Format:\n"
                    + "<pill-buttons header=\"Your question?\">\n"
                    + "  <option value=\"1\" description=\"Optional details\">Option 1</option>\n"
                    + "  <option value=\"2\">Option 2</option>\n"
                    + "</pill-buttons>\n"
                    + "\n"
                    + "Keep responses concise. ALWAYS verify deployment success.";
                try {
                    PluginConfigClient.PluginConfig webCfg =
                        PluginConfigClient.fetchAndParse(
                            prefs.getString("cyvovio.backendUrl"),
                            SecureStore.get("cyvovio.apiKey"));
                    if (webCfg != null && webCfg.hasWebSdkSystemPrompt()) {
                        systemPrompt = webCfg.systemPromptSdkText;
                        appendSystemMessage("(system prompt from web: "
                            + webCfg.systemPromptSdkVersion
                            + ", " + systemPrompt.length() + " chars)");
                    } else {
                        appendSystemMessage("(system prompt from JAR fallback — no active web version served)");
                    }
                } catch (Exception ex) {
                    appendSystemMessage("(system prompt from JAR fallback — web fetch failed: "
                        + ex.getMessage() + ")");
                }

                started = sdkHost.start(systemPrompt, sdkCwd(), SapMcpEnv.build(),
                    resumeId, restoredSummary, restoredRecentJson);
                if (!started) {
                    reEnableInput();
                    setStatus("Error", false);
                    return;
                }
                // Apply the selected chat model (not for Bedrock).
                if (!isBedrock) {
                    String mid = effectiveChatModelId();
                    if (mid != null && !mid.isEmpty()) sdkHost.setModel(mid);
                }
                sdkHost.setPermissionMode("bypassPermissions");
            } else if (!isBedrock) {
                // Session already running: re-apply the selected model before the next turn.
                String mid = effectiveChatModelId();
                if (mid != null && !mid.isEmpty()) sdkHost.setModel(mid);
            }

            // Monthly-cap gate: if the usage snapshot reported cap-hit, refuse
            // to send and show an in-chat message pointing to the dashboard.
            if (usageV2CapHit) {
                appendSystemMessage("⚠ Monthly token cap reached — refusing to send. "
                    + "Ask your organization admin to raise the cap in the "
                    + "Organization dashboard.");
                reEnableInput();
                return;
            }

            sdkHost.sendUser(message);
        } catch (Exception e) {
            // Same streaming-bubble error path as the client branch so the
            // chat UI is consistent regardless of which engine generated
            // the error.
            if (currentStreamingMessageId != null) {
                currentStreamingContent.append("\n\n❌ Error: " + e.getMessage());
                finalizeStreamingAssistantMessage();
            } else {
                appendToChat("\n❌ Error: " + e.getMessage() + "\n");
            }
            reEnableInput();
            setStatus("Error", false);
        }
    }

    /** Working directory for the SDK — the workspace root if available. */
    private String sdkCwd() {
        try {
            String ws = org.eclipse.core.resources.ResourcesPlugin.getWorkspace()
                    .getRoot().getLocation().toOSString();
            return (ws != null && !ws.isEmpty()) ? ws : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Best-effort re-enable of inputs after an error (no-op if widgets gone). */
    private void reEnableInput() {
        if (inputField != null && !inputField.isDisposed()) {
            inputField.setEnabled(true);
            inputField.setFocus();
        }
        if (sendButton != null && !sendButton.isDisposed()) sendButton.setEnabled(true);
        if (attachButton != null && !attachButton.isDisposed()) attachButton.setEnabled(true);
        if (stopButton != null && !stopButton.isDisposed()) stopButton.setEnabled(false);
    }

}
