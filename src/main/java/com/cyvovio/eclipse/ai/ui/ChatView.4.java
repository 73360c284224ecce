package com.cyvovio.eclipse.ai.ui;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.agent.ClaudeAgentHost;
import com.cyvovio.eclipse.ai.agent.ModelCatalog;
import com.cyvovio.eclipse.ai.api.AnthropicClient;
import com.cyvovio.eclipse.ai.api.CyvovioApiClient;
import com.cyvovio.eclipse.ai.history.ChatHistoryManager;
import com.cyvovio.eclipse.ai.history.ChatHistoryService;
import com.cyvovio.eclipse.ai.security.Entitlement;
import com.cyvovio.eclipse.ai.security.SecureStore;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;

public class ChatView extends ViewPart {

    private StyledText chatDisplay;
    private Text inputField;
    private Label contextGaugeLabel;
    private Combo modelCombo;
    // Badge showing where the model list came from (Cyvovio gateway, Anthropic, Bedrock or LiteLLM).
    private Label modelSourceLabel;
    private CyvovioApiClient client;
    // Host of the Claude Agent SDK subprocess; may be null.
    private ClaudeAgentHost sdkHost;
    // Cumulative cost of the active SDK session. Reset to 0 on a new or resumed conversation.
    private double lastSdkSessionCost = 0.0;
    // Highest spend threshold already warned about for this session. Reset with the session.
    private int lastSpendWarnBucket = 0;
    private ChatHistoryManager historyManager;
    private ChatHistoryService chatHistoryService;
    private final List<String[]> models = new ArrayList<>(); // [id, displayName]

    private void openNewAgentTab() {
        // showView must run on the UI thread, so this is posted with asyncExec; any failure is
        // reported into this view's chat instead of being thrown.
        Display.getDefault().asyncExec(() -> {
            try {
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                // A time-based secondary id makes each call open a separate view instance; two
                // calls in the same millisecond get the same id and so reuse one view.
                String secondaryId = "agent_" + System.currentTimeMillis();
                
                page.showView("com.cyvovio.eclipse.ai.ui.ChatView", secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
            } catch (Exception e) {
                appendSystemMessage("Error opening new tab: " + e.getMessage());
            }
        });
    }

    private void startNewConversation() {
        client.clearHistory();
        client.startNewConversation();
        historyManager.startNewChat();
        chatDisplay.setText(getWelcomeMessage());
        clearChatHtml();
        inputField.setText("");
        inputField.setFocus();
        // Tear down the SDK subprocess so the next turn starts a fresh conversation,
        // and reset cost tracking for the new conversation.
        if (sdkHost != null && sdkHost.isRunning()) {
            sdkHost.shutdown();
        }
        lastSdkSessionCost = 0.0;
        lastSpendWarnBucket = 0;
        // Reset the context gauge immediately.
        if (contextGaugeLabel != null && !contextGaugeLabel.isDisposed()) {
            contextGaugeLabel.setText("0%");
        }
        appendSystemMessage("✨ Started new conversation.");
    }

    private void resumeConversation(String chatId, ChatHistoryService.ChatSummary chatSummary) {
        // Switch the client to the resumed conversation first
        client.resumeConversation(chatId);

        // Shut down the running SDK subprocess so it doesn't continue the previous conversation.
        if (sdkHost != null && sdkHost.isRunning()) {
            sdkHost.shutdown();
        }
        // Reset cost tracking for the resumed conversation.
        lastSdkSessionCost = 0.0;
        lastSpendWarnBucket = 0;

        // Falls back to a generic title when either the summary or its title is null.
        final String title = chatSummary != null && chatSummary.title != null ? chatSummary.title : "conversation";
        chatDisplay.setText("🚀 Cyvovio AI Assistant\n\n");
        clearChatHtml();
        appendSystemMessage("⏳ Loading: " + title + "...");
        setStatus("Loading...", true);
        
        // Instant Load from Cache
        ChatHistoryService.ChatDetail cachedChat = chatHistoryService.getChatCached(chatId);
        boolean hadCache = false;
        if (cachedChat != null && cachedChat.messages != null && !cachedChat.messages.isEmpty()) {
            paintChatDetail(cachedChat);
            setStatus("Refreshing…", true);
            hadCache = true;
        }

        // Background refresh from API
        chatHistoryService.getChatAsync(chatId, fresh -> {
            // Always repaint with fresh data (in case new messages arrived)
            Display.getDefault().asyncExec(() -> {
                // paintChatDetail ignores null, so a failed refresh leaves the cached paint in
                // place. The status still goes to "Ready".
                paintChatDetail(fresh);
                setStatus("Ready", false);
            });
        });

        // Without a cache, both the async refresh above and this job fetch the chat. Each paint
        // clears the display first, so the two do not stack.
        if (!hadCache) {
            // No cache — load the chat in a job
            Job loadJob = new Job("Loading chat history") {
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    try {
                        ChatHistoryService.ChatDetail chatDetail = chatHistoryService.getChat(chatId);
                        // A failed cache write is swallowed so that it cannot turn a successful
                        // load into the error path below.
                        try { com.cyvovio.eclipse.ai.history.ChatHistoryCache.getInstance().saveChatDetail(chatDetail); } catch (Exception e) {}
                        Display.getDefault().asyncExec(() -> {
                            paintChatDetail(chatDetail);
                            setStatus("Ready", false);
                            inputField.setFocus();
                        });
                        return Status.OK_STATUS;
                    } catch (Exception e) {
                        Display.getDefault().asyncExec(() -> {
                            appendSystemMessage("❌ Error loading chat: " + e.getMessage());
                            appendSystemMessage("Falling back to new conversation.");
                            setStatus("Error", false);
                            // Only the client is switched to a new conversation here. The history
                            // manager and the SDK state are left unchanged.
                            client.startNewConversation();
                        });
                        // CANCEL_STATUS keeps the job framework from reporting this as an error.
                        // The failure is already shown in the chat.
                        return Status.CANCEL_STATUS;
                    }
                }
            };
            loadJob.schedule();
        }
    }

    /**
     * Rebuilds both the plain-text and HTML views from scratch. The client history is cleared and
     * is not refilled from these messages. Roles other than user and assistant are skipped.
     */
    private void paintChatDetail(ChatHistoryService.ChatDetail chatDetail) {
        if (chatDetail == null) return;
        client.clearHistory();
        clearChatHtml();
        
        StringBuilder display = new StringBuilder();
        display.append("🚀 Cyvovio AI Assistant\n\n");
        display.append("📂 Resumed: ").append(chatDetail.title != null ? chatDetail.title : "Untitled");
        display.append(" (").append(chatDetail.messages.size()).append(" messages)\n");
        display.append("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n\n");
        appendSystemMessage("📂 Resumed: " + (chatDetail.title != null ? chatDetail.title : "Untitled") + " (" + chatDetail.messages.size() + " messages)");
        
        for (ChatHistoryService.ChatMessage msg : chatDetail.messages) {
            if ("user".equals(msg.role)) {
                display.append("👤 You:\n").append(msg.content).append("\n\n");
                appendUserMessageHtml(msg.content);
            } else if ("assistant".equals(msg.role)) {
                display.append("🤖 Cyvovio AI: ").append(msg.content).append("\n\n");
                appendAssistantMessageHtml(msg.content);
            }
        }
        chatDisplay.setText(display.toString());
        // Scrolls to the last line so the newest message is visible.
        chatDisplay.setTopIndex(chatDisplay.getLineCount() - 1);
    }
    
    private void clearChat() {
        client.clearHistory();
        historyManager.clearCurrentChat();
        chatDisplay.setText("🚀 Cyvovio AI Assistant\n\nChat cleared. Start a new conversation.\n\n");
        clearChatHtml();
        appendSystemMessage("Chat cleared. Start a new conversation.");
    }
    
    private void showUsageDashboard() {
        AnthropicClient.UsageTracker tracker = AnthropicClient.getInstance().getUsageTracker();
        
        Dialog dialog = new Dialog(getSite().getShell()) {
            // Each Font holds a native resource, so every font made for this dialog is recorded
            // here and freed in close().
            private java.util.List<Font> fontsToDispose = new java.util.ArrayList<>();
            
            @Override
            protected Control createDialogArea(Composite parent) {
                Composite container = (Composite) super.createDialogArea(parent);
                container.setLayout(new GridLayout(1, false));
                
                Label titleLabel = new Label(container, SWT.NONE);
                titleLabel.setText("📊 Cyvovio AI Usage Dashboard");
                Font titleFont = new Font(parent.getDisplay(), "Segoe UI", 14, SWT.BOLD);
                fontsToDispose.add(titleFont);
                titleLabel.setFont(titleFont);
                titleLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
                
                Label sep = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
                sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                
                // Stats grid
                Composite statsGrid = new Composite(container, SWT.NONE);
                statsGrid.setLayout(new GridLayout(2, true));
                statsGrid.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                
                createStatCard(statsGrid, "📥 Input Tokens", 
                    String.format("%,d", tracker.getTotalInputTokens()));
                createStatCard(statsGrid, "📤 Output Tokens", 
                    String.format("%,d", tracker.getTotalOutputTokens()));
                createStatCard(statsGrid, "💾 Cache Hits", 
                    String.format("%,d tokens", tracker.getTotalCacheReadTokens()));
                // Cache reads as a share of input tokens, truncated to an int: 1,500 of 6,000
                // gives 25. Zero input gives 0% rather than dividing by zero.
                int cacheRate = tracker.getTotalInputTokens() > 0 
                    ? (int)(tracker.getTotalCacheReadTokens() * 100.0 / tracker.getTotalInputTokens()) : 0;
                createStatCard(statsGrid, "📊 Cache Rate", cacheRate + "%");
                createStatCard(statsGrid, "💰 Total Cost", 
                    String.format("$%.4f", tracker.getTotalCost()));
                createStatCard(statsGrid, "🎉 Savings", 
                    String.format("$%.4f", tracker.getTotalSavings()));
                
                return container;
            }
            
            private void createStatCard(Composite parent, String label, String value) {
                Composite card = new Composite(parent, SWT.BORDER);
                card.setLayout(new GridLayout(1, false));
                card.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                
                Label labelWidget = new Label(card, SWT.NONE);
                labelWidget.setText(label);
                labelWidget.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
                
                Label valueWidget = new Label(card, SWT.NONE);
                valueWidget.setText(value);
                Font valueFont = new Font(parent.getDisplay(), "Segoe UI", 12, SWT.BOLD);
                fontsToDispose.add(valueFont);
                valueWidget.setFont(valueFont);
                valueWidget.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
            }
            
            @Override
            protected void configureShell(Shell newShell) {
                super.configureShell(newShell);
                newShell.setText("Usage Dashboard");
                newShell.setSize(350, 400);
            }
            
            @Override
            protected void createButtonsForButtonBar(Composite parent) {
                createButton(parent, IDialogConstants.OK_ID, "Close", true);
            }
            
            @Override
            public boolean close() {
                for (Font font : fontsToDispose) {
                    if (font != null && !font.isDisposed()) {
                        font.dispose();
                    }
                }
                // Clearing the list means a second close() does not dispose the same fonts again.
                fontsToDispose.clear();
                return super.close();
            }
        };
        
        dialog.open();
    }
    
    private void openSettings() {
        PreferencesUtil.createPreferenceDialogOn(
            getSite().getShell(),
            "com.cyvovio.eclipse.ai.preferences.CyvovioPreferencePage",
            null,
            null
        ).open();
        // open() blocks until the preference dialog closes, so the client picks up whatever the
        // user saved.
        loadPreferences();
        appendToChat("\n✅ Settings updated. Current model: " + 
            Activator.getDefault().getPreferenceStore().getString("cyvovio.model") + "\n");
    }

    private void openTemplateManager() {
        com.cyvovio.eclipse.ai.templates.TemplateManagerDialog dialog = 
            new com.cyvovio.eclipse.ai.templates.TemplateManagerDialog(getSite().getShell());
        dialog.open();
    }

    private void copyLastCodeBlock() {
        String chatText = chatDisplay.getText();
        
        // Find the last code block by searching backwards
        int lastCloseIdx = chatText.lastIndexOf("```");
        if (lastCloseIdx == -1) {
            appendToChat("\n⚠️ No code block found in chat.\n");
            return;
        }
        
        // Find the opening ``` before this closing one
        int lastOpenIdx = chatText.lastIndexOf("```", lastCloseIdx - 1);
        
        // No opening fence before it: treat it as an opening fence and look for a closing one after it.
        if (lastOpenIdx == -1 || lastOpenIdx == lastCloseIdx) {
            int nextClose = chatText.indexOf("```", lastCloseIdx + 3);
            if (nextClose != -1) {
                lastOpenIdx = lastCloseIdx;
                lastCloseIdx = nextClose;
            } else {
                appendToChat("\n⚠️ Incomplete code block found.\n");
                return;
            }
        }
        
        String codeBlock = chatText.substring(lastOpenIdx + 3, lastCloseIdx);
        
        // Remove language identifier if present (e.g. "java\n")
        int firstNewline = codeBlock.indexOf('\n');
        // The first line is dropped as a language tag only when it is under 20 characters and all
        // letters after lowercasing, so "Java" is stripped but "c++" or "objective-c" stays in the
        // copied text.
        if (firstNewline != -1 && firstNewline < 20) {
            String potentialTag = codeBlock.substring(0, firstNewline).trim().toLowerCase();
            if (potentialTag.matches("[a-z]+")) {
                codeBlock = codeBlock.substring(firstNewline + 1);
            }
        }
        
        codeBlock = codeBlock.trim();
        
        if (codeBlock.isEmpty()) {
            appendToChat("\n⚠️ Code block is empty.\n");
            return;
        }
        
        // Copy to clipboard
        org.eclipse.swt.dnd.Clipboard clipboard = 
            new org.eclipse.swt.dnd.Clipboard(Display.getDefault());
        org.eclipse.swt.dnd.TextTransfer textTransfer = 
            org.eclipse.swt.dnd.TextTransfer.getInstance();
        clipboard.setContents(new Object[]{codeBlock}, new org.eclipse.swt.dnd.Transfer[]{textTransfer});
        // A Clipboard is created per call and disposed straight after setContents, so no native
        // handle outlives this method.
        clipboard.dispose();
        
        appendToChat("\n✅ Code copied to clipboard! (" + codeBlock.length() + " characters)\n");
    }

    private void loadPreferences() {
        String apiKey = SecureStore.get("cyvovio.apiKey");
        String model = Activator.getDefault().getPreferenceStore().getString("cyvovio.model");
        
        // An empty or missing key leaves the client's current key unchanged rather than clearing
        // it.
        if (apiKey != null && !apiKey.isEmpty()) {
            client.setApiKey(apiKey);
        }
        if (model != null && !model.isEmpty()) {
            client.setModel(model);
            if (modelCombo != null && !modelCombo.isDisposed()) {
                selectModelInCombo(model);
            }
        }
    }
    
    /**
     * Combo item i is models.get(i), because the combo is always filled from models in the same
     * order. An unknown id falls back to the first entry.
     */
    private void selectModelInCombo(String modelId) {
        if (modelCombo == null || modelCombo.isDisposed()) return;
        for (int i = 0; i < models.size(); i++) {
            if (models.get(i)[0].equals(modelId)) { modelCombo.select(i); return; }
        }
        if (!models.isEmpty()) modelCombo.select(0);
    }

    /**
     * Fallback order: combo selection, then the first fetched model, then the saved preference,
     * then "".
     */
    private String getSelectedModelId() {
        int idx = modelCombo.getSelectionIndex();
        if (idx >= 0 && idx < models.size()) return models.get(idx)[0];
        if (!models.isEmpty()) return models.get(0)[0];
        String saved = Activator.getDefault().getPreferenceStore().getString("cyvovio.model");
        return saved != null && !saved.isEmpty() ? saved : "";
    }

    /**
     * The model id to use for chat requests. When the web dashboard has locked the model,
     * the cached resolved config's model wins; otherwise the dropdown selection / preference
     * store is used.
     */
    private String effectiveChatModelId() {
        com.cyvovio.eclipse.ai.api.PluginConfigClient.PluginConfig cfg =
            com.cyvovio.eclipse.ai.api.PluginConfigClient.getLastResolved();
        // A locked dashboard config overrides the dropdown. Without the lock, its model has effect
        // only through what applyWebConfigToModelCombo selected.
        if (cfg != null && cfg.settingsLocked && cfg.model != null && !cfg.model.isEmpty()) {
            return cfg.model;
        }
        return getSelectedModelId();
    }

    private void selectDefaultModel() {
        if (modelCombo == null || modelCombo.isDisposed() || models.isEmpty()) return;
        // Web-dashboard model wins if present.
        if (applyWebConfigToModelCombo()) return;
        // Try the saved preference first, then the first Sonnet model, then the first model
        String saved = Activator.getDefault().getPreferenceStore().getString("cyvovio.model");
        if (saved != null && !saved.isEmpty()) {
            for (String[] m : models) {
                if (m[0].equals(saved)) {
                    selectModelInCombo(saved);
                    return;
                }
            }
        }
        // Case-insensitive match, so any id containing "Sonnet" or "sonnet" qualifies, and the
        // first one in list order wins.
        for (int i = 0; i < models.size(); i++) {
            String id = models.get(i)[0].toLowerCase();
            if (id.contains("sonnet")) {
                modelCombo.select(i);
                return;
            }
        }
        modelCombo.select(0);
    }

    /** Apply the resolved web-dashboard config to modelCombo. Returns true if a model from the
     *  web config was applied. Also enables/disables the dropdown based on settingsLocked. */
    private boolean applyWebConfigToModelCombo() {
        if (modelCombo == null || modelCombo.isDisposed()) return false;
        com.cyvovio.eclipse.ai.api.PluginConfigClient.PluginConfig cfg =
            com.cyvovio.eclipse.ai.api.PluginConfigClient.getLastResolved();
        if (cfg == null) return false;
        boolean applied = false;
        if (cfg.model != null && !cfg.model.isEmpty()) {
            // If the web-config model isn't in the fetched list, add it at the top.
            boolean inCatalog = false;
            for (int i = 0; i < models.size(); i++) {
                if (models.get(i)[0].equals(cfg.model)) { inCatalog = true; break; }
            }
            if (!inCatalog) {
                // Inserting at index 0 and rebuilding every label keeps models and the combo items
                // index-aligned, which selectModelInCombo relies on.
                models.add(0, new String[]{cfg.model, cfg.model + " (from web config)"});
                String[] labels = new String[models.size()];
                for (int i = 0; i < models.size(); i++) labels[i] = models.get(i)[1];
                modelCombo.setItems(labels);
            }
            selectModelInCombo(cfg.model);
            // Make sure gateway client + SDK host see the web-dashboard model.
            if (client != null) client.setModel(cfg.model);
            // A running SDK host is updated in place. A stopped one is left alone.
            if (sdkHost != null && sdkHost.isRunning()) sdkHost.setModel(cfg.model);
            applied = true;
        }
        // The lock state is applied even when the config carries no model, so the dropdown can be
        // locked while this method returns false.
        if (cfg.settingsLocked) {
            modelCombo.setEnabled(false);
            modelCombo.setToolTipText("Model set by your organization on the web dashboard (locked). Ask your admin to change it there.");
        } else {
            modelCombo.setEnabled(true);
            modelCombo.setToolTipText("Select AI Model (fetched from Anthropic)");
        }
        return applied;
    }

    // Fetches the model catalog on a background thread and fills the combo on the UI thread.
    private void loadModelsAsync() {
        // The catalog fetch runs off the UI thread. All changes to models and to the combo happen
        // inside asyncExec, so models is only mutated on the UI thread.
        new Thread(() -> {
            java.util.List<String[]> fetched = ModelCatalog.fetch();
            Display.getDefault().asyncExec(() -> {
                // The view may have been closed before the fetch finished.
                if (modelCombo == null || modelCombo.isDisposed()) return;
                models.clear();
                if (fetched != null && !fetched.isEmpty()) {
                    models.addAll(fetched);
                } else {
                    String saved = Activator.getDefault().getPreferenceStore().getString("cyvovio.model");
                    // With no catalog and no saved model the list stays empty, and
                    // selectDefaultModel then returns without selecting anything.
                    if (saved != null && !saved.isEmpty()) models.add(new String[]{saved, saved});
                }
                String[] labels = new String[models.size()];
                for (int i = 0; i < models.size(); i++) labels[i] = models.get(i)[1];
                modelCombo.setItems(labels);
                selectDefaultModel();
                updateModelSourceBadge();
            });
        }, "cyvovio-model-catalog").start();
    }

    /**
     * Updates the model source badge to reflect where the current model list came from:
     *  - "via Cyvovio"      when BYOK is off or the account is not enterprise
     *  - "via Anthropic"    for BYOK with any other byok.provider
     *  - "via Bedrock"      for BYOK with byok.provider==bedrock
     *  - "via LiteLLM"      for BYOK with byok.provider==litellm
     */
    private void updateModelSourceBadge() {
        if (modelSourceLabel == null || modelSourceLabel.isDisposed()) return;
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // BYOK takes effect only when the preference is on and the account is enterprise.
        // Otherwise the gateway badge is shown even if BYOK is enabled.
        boolean byok = store.getBoolean("cyvovio.byok.enabled")
                && Entitlement.isEnterprise();
        String text;
        String tooltip;
        if (!byok) {
            text = "via Cyvovio";
            tooltip = "SaaS plan — models fetched from the Cyvovio gateway (api.gateway.example/v1/models). Corporate customers with BYOK see their own provider's model list here instead.";
        } else {
            String provider = store.getString("cyvovio.byok.provider");
            if ("bedrock".equals(provider)) {
                String region = store.getString("cyvovio.byok.bedrock.region");
                text = "via Bedrock";
                tooltip = "BYOK Bedrock — models are the Claude-on-Bedrock inference-profile IDs for region " + region
                        + ". Set an override in Preferences → Cyvovio AI → BYOK_BEDROCK_MODEL if a newer profile is missing.";
            } else if ("litellm".equals(provider)) {
                String baseUrl = store.getString("cyvovio.byok.litellm.baseUrl");
                text = "via LiteLLM";
                tooltip = "BYOK LiteLLM — models fetched from your LiteLLM proxy: " + baseUrl + "/v1/models. OpenAI-shape response; IDs shown as-is.";
            } else {
                text = "via Anthropic";
                tooltip = "BYOK Anthropic — models fetched directly from your Anthropic account (api.anthropic.com/v1/models with your customer key).";
            }
        }
        modelSourceLabel.setText(text);
        modelSourceLabel.setToolTipText(tooltip);
        // Re-layout in case label sizes changed.
        try { modelSourceLabel.getParent().layout(); } catch (Exception ignore) {}
        // Refresh the context badge for the newly active model/provider.
        updateContextBadge();
    }

}
