package com.cyvovio.eclipse.ai.ui;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.api.CyvovioApiClient;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.part.ViewPart;

/**
 * Eclipse view hosting the chat page. Per-chat SDK state (session id, compaction summary and
 * recent-turns JSON) is kept in the plugin preference store under keys ending in the chat id.
 */
public class ChatView extends ViewPart {

    // Context occupancy gauge, updated with the latest turn's token counts.
    private Label contextGaugeLabel;

    // Replace label with icon image when available; fall back to text
    private void setButtonIcon(Button button, String iconPath, String fallbackText) {
        // A missing or disposed button is left untouched, and no text is set either.
        if (button == null || button.isDisposed()) return;
        // Any failure while loading the icon, including Errors, falls through to the text label
        // instead of reaching the caller.
        try {
            ImageDescriptor desc = Activator.getImageDescriptor(iconPath);
            if (desc != null) {
                // createImage allocates an OS resource that is not freed with the descriptor. The
                // dispose listener below ties its lifetime to the button.
                Image img = desc.createImage();
                if (img != null) {
                    button.setImage(img);
                    // Dispose the image together with the button
                    button.addDisposeListener(e -> {
                        // The check avoids disposing an image a second time if it was already
                        // disposed, and any error during teardown is dropped.
                        try { if (!img.isDisposed()) img.dispose(); } catch (Exception _ignored) {}
                    });
                    // Once an image is set, the fallback text is skipped, so the button shows only
                    // the icon.
                    return;
                }
            }
        } catch (Throwable ignored) {}
        // fallback to text
        button.setText(fallbackText);
    }

    /**
     * May be null. Every preference helper checks it before reading the current chat id, and does
     * nothing when it is null.
     */
    private CyvovioApiClient client;
    /**
     * Browser-side script for the chat page. It calls window.logToJava, copyCodeCallback,
     * acceptProposalCallback, rejectProposalCallback and pillSelectionCallback, so those functions
     * must exist on the page before any button is used. Answered proposal and pill ids are kept in
     * localStorage under 'cyvovio_answered_proposals' and 'cyvovio_answered_pills', so they stay
     * blocked after the page text is replaced. Rejecting also sets the in-session deploying flag,
     * and clearDeployingFlag removes only that flag, never the stored id, so an answered proposal
     * cannot be accepted or rejected again. The restore functions run 100 ms after the script is
     * evaluated, which gives the page time to build the elements they look up by id. A custom pill
     * answer is shown through textContent, so its characters appear as literal text rather than
     * markup.
     */
    private static final String CHAT_JS = "<script>\n" +
        "  function copyCode(index) {\n" +
        "    window.copyCodeCallback(index);\n" +
        "    var btn = document.getElementById('copy-btn-' + index);\n" +
        "    if (btn) { btn.textContent = '✓ Copied!'; btn.classList.add('copied'); setTimeout(function() { btn.textContent = '📋 Copy'; btn.classList.remove('copied'); }, 2000); }\n" +
        "  }\n" +
        "  // Persistent proposal state using localStorage\n" +
        "  function getAnsweredProposals() {\n" +
        "    try {\n" +
        "      var stored = localStorage.getItem('cyvovio_answered_proposals');\n" +
        "      return stored ? JSON.parse(stored) : [];\n" +
        "    } catch(e) { return []; }\n" +
        "  }\n" +
        "  function addAnsweredProposal(proposalId) {\n" +
        "    try {\n" +
        "      var proposals = getAnsweredProposals();\n" +
        "      if (!proposals.includes(proposalId)) {\n" +
        "        proposals.push(proposalId);\n" +
        "        localStorage.setItem('cyvovio_answered_proposals', JSON.stringify(proposals));\n" +
        "      }\n" +
        "    } catch(e) {}\n" +
        "  }\n" +
        "  function isAnsweredProposal(proposalId) {\n" +
        "    return getAnsweredProposals().includes(proposalId);\n" +
        "  }\n" +
        "  var _deployingProposals = {};\n" +
        "  function acceptProposal(id) {\n" +
        "    window.logToJava('[CYVOVIO-JS] ========== acceptProposal ==========');\n" +
        "    window.logToJava('[CYVOVIO-JS] Proposal ID: ' + id);\n" +
        "    \n" +
        "    // GUARD 1: Check localStorage persistence\n" +
        "    if (isAnsweredProposal(id)) {\n" +
        "      window.logToJava('[CYVOVIO-JS] BLOCKED: Proposal already answered (persisted in localStorage): ' + id);\n" +
        "      return;\n" +
        "    }\n" +
        "    \n" +
        "    // GUARD 2: Check session memory (for same-session double clicks)\n" +
        "    if (_deployingProposals[id]) {\n" +
        "      window.logToJava('[CYVOVIO-JS] BLOCKED: Already deploying proposal ' + id);\n" +
        "      return;\n" +
        "    }\n" +
        "    \n" +
        "    // Mark as answered in both localStorage and session memory\n" +
        "    addAnsweredProposal(id);\n" +
        "    _deployingProposals[id] = true;\n" +
        "    window.logToJava('[CYVOVIO-JS] Set deploying flag for ' + id);\n" +
        "    \n" +
        "    var wrapper = document.getElementById('proposal-' + id);\n" +
        "    window.logToJava('[CYVOVIO-JS] getElementById result: ' + (wrapper ? 'FOUND' : 'NOT FOUND'));\n" +
        "    \n" +
        "    if (wrapper) {\n" +
        "      var btns = wrapper.querySelector('.proposal-buttons');\n" +
        "      if (btns) {\n" +
        "        // IMMEDIATELY replace with non-clickable deploying state\n" +
        "        btns.innerHTML = '<span class=\"accept-btn\" style=\"cursor:wait;pointer-events:none;opacity:0.7;\">⏳ Deploying...</span>';\n" +
        "        window.logToJava('[CYVOVIO-JS] Replaced buttons with deploying span');\n" +
        "      }\n" +
        "    } else {\n" +
        "      window.logToJava('[CYVOVIO-JS] ERROR: Could not find proposal wrapper!');\n" +
        "    }\n" +
        "    \n" +
        "    window.logToJava('[CYVOVIO-JS] Calling window.acceptProposalCallback');\n" +
        "    window.acceptProposalCallback(id);\n" +
        "  }\n" +
        "  function clearDeployingFlag(id) {\n" +
        "    delete _deployingProposals[id];\n" +
        "    window.logToJava('[CYVOVIO-JS] Cleared deploying flag for ' + id);\n" +
        "  }\n" +
        "  function rejectProposal(id) {\n" +
        "    window.logToJava('[CYVOVIO-JS] ========== rejectProposal ==========');\n" +
        "    window.logToJava('[CYVOVIO-JS] Proposal ID: ' + id);\n" +
        "    \n" +
        "    // GUARD 1: Check localStorage persistence\n" +
        "    if (isAnsweredProposal(id)) {\n" +
        "      window.logToJava('[CYVOVIO-JS] BLOCKED: Proposal already answered (persisted in localStorage): ' + id);\n" +
        "      return;\n" +
        "    }\n" +
        "    \n" +
        "    // GUARD 2: Check session memory (for same-session double clicks)\n" +
        "    if (_deployingProposals[id]) {\n" +
        "      window.logToJava('[CYVOVIO-JS] BLOCKED: Cannot reject while deploying');\n" +
        "      return;\n" +
        "    }\n" +
        "    \n" +
        "    // Mark as answered in both localStorage and session memory\n" +
        "    addAnsweredProposal(id);\n" +
        "    _deployingProposals[id] = true;\n" +
        "    \n" +
        "    var wrapper = document.getElementById('proposal-' + id);\n" +
        "    if (wrapper) {\n" +
        "      var btns = wrapper.querySelector('.proposal-buttons');\n" +
        "      if (btns) {\n" +
        "        btns.innerHTML = '<span class=\"reject-btn\" style=\"cursor:default;pointer-events:none;\">❌ Rejecting...</span>';\n" +
        "      }\n" +
        "    }\n" +
        "    window.rejectProposalCallback(id);\n" +
        "  }\n" +
        "  // Restore proposal states from localStorage\n" +
        "  function restoreProposalStates() {\n" +
        "    var answeredProposals = getAnsweredProposals();\n" +
        "    window.logToJava('[CYVOVIO-JS] Restoring proposal states for ' + answeredProposals.length + ' answered proposals');\n" +
        "    answeredProposals.forEach(function(proposalId) {\n" +
        "      var wrapper = document.getElementById('proposal-' + proposalId);\n" +
        "      if (wrapper) {\n" +
        "        var btns = wrapper.querySelector('.proposal-buttons');\n" +
        "        if (btns) {\n" +
        "          btns.querySelectorAll('button').forEach(function(btn) {\n" +
        "            btn.disabled = true;\n" +
        "            btn.style.pointerEvents = 'none';\n" +
        "            btn.style.opacity = '0.6';\n" +
        "            btn.style.cursor = 'not-allowed';\n" +
        "          });\n" +
        "        }\n" +
        "        window.logToJava('[CYVOVIO-JS] Restored disabled state for proposal: ' + proposalId);\n" +
        "      }\n" +
        "    });\n" +
        "  }\n" +
        "  setTimeout(restoreProposalStates, 100);\n" +
        "  function scrollToBottom() {\n" +
        "    requestAnimationFrame(function() {\n" +
        "      setTimeout(function() {\n" +
        "        window.scrollTo({\n" +
        "          top: document.body.scrollHeight,\n" +
        "          behavior: 'smooth'\n" +
        "        });\n" +
        "      }, 50);\n" +
        "    });\n" +
        "  }\n" +
        "  // Auto-scroll to bottom on every page load/setText()\n" +
        "  window.addEventListener('load', function() { setTimeout(scrollToBottom, 100); });\n" +
        "  document.addEventListener('DOMContentLoaded', function() { setTimeout(scrollToBottom, 100); });\n" +
        "  function selectPillOption(pillId, value, label) {\n" +
        "    window.logToJava('[CYVOVIO-JS] ========== selectPillOption ==========');\n" +
        "    window.logToJava('[CYVOVIO-JS] pillId: ' + pillId + ', value: ' + value + ', label: ' + label);\n" +
        "    if (isAnsweredPill(pillId)) {\n" +
        "      window.logToJava('[CYVOVIO-JS] Pill already answered (persisted in localStorage): ' + pillId);\n" +
        "      return;\n" +
        "    }\n" +
        "    var container = document.getElementById(pillId);\n" +
        "    if (!container || container.classList.contains('answered')) {\n" +
        "      window.logToJava('[CYVOVIO-JS] Container not found or already answered');\n" +
        "      return;\n" +
        "    }\n" +
        "    addAnsweredPill(pillId);\n" +
        "    container.classList.add('answered');\n" +
        "    var buttons = container.querySelectorAll('.pill-button');\n" +
        "    buttons.forEach(function(btn) {\n" +
        "      if (btn.getAttribute('data-value') === value) {\n" +
        "        btn.classList.add('selected');\n" +
        "        btn.style.opacity = '1';\n" +
        "      } else {\n" +
        "        btn.style.opacity = '0.6';\n" +
        "      }\n" +
        "      btn.disabled = true;\n" +
        "      btn.style.pointerEvents = 'none';\n" +
        "      btn.style.cursor = 'not-allowed';\n" +
        "    });\n" +
        "    var customInput = container.querySelector('.pill-custom-input');\n" +
        "    if (customInput) {\n" +
        "      customInput.style.display = 'none';\n" +
        "      var inputField = customInput.querySelector('input');\n" +
        "      var submitBtn = customInput.querySelector('.pill-custom-submit');\n" +
        "      if (inputField) { inputField.disabled = true; inputField.style.pointerEvents = 'none'; }\n" +
        "      if (submitBtn) { submitBtn.disabled = true; submitBtn.style.pointerEvents = 'none'; }\n" +
        "    }\n" +
        "    var header = container.getAttribute('data-header') || '';\n" +
        "    window.logToJava('[CYVOVIO-JS] Calling pillSelectionCallback');\n" +
        "    window.pillSelectionCallback(pillId, value, label, header, false);\n" +
        "  }\n" +
        "  function submitCustomPillResponse(pillId) {\n" +
        "    window.logToJava('[CYVOVIO-JS] ========== submitCustomPillResponse ==========');\n" +
        "    if (isAnsweredPill(pillId)) {\n" +
        "      window.logToJava('[CYVOVIO-JS] Pill already answered (persisted in localStorage): ' + pillId);\n" +
        "      return;\n" +
        "    }\n" +
        "    var container = document.getElementById(pillId);\n" +
        "    if (!container || container.classList.contains('answered')) return;\n" +
        "    var input = container.querySelector('.pill-custom-input input');\n" +
        "    if (!input || !input.value.trim()) return;\n" +
        "    addAnsweredPill(pillId);\n" +
        "    var customValue = input.value.trim();\n" +
        "    window.logToJava('[CYVOVIO-JS] Custom value: ' + customValue);\n" +
        "    container.classList.add('answered');\n" +
        "    var buttons = container.querySelectorAll('.pill-button');\n" +
        "    buttons.forEach(function(btn) {\n" +
        "      btn.disabled = true;\n" +
        "      btn.style.pointerEvents = 'none';\n" +
        "      btn.style.opacity = '0.6';\n" +
        "      btn.style.cursor = 'not-allowed';\n" +
        "    });\n" +
        "    var customDiv = container.querySelector('.pill-custom-input');\n" +
        "    if (customDiv) {\n" +
        "      var inputField = customDiv.querySelector('input');\n" +
        "      var submitBtn = customDiv.querySelector('.pill-custom-submit');\n" +
        "      if (inputField) { inputField.disabled = true; inputField.style.pointerEvents = 'none'; }\n" +
        "      if (submitBtn) { submitBtn.disabled = true; submitBtn.style.pointerEvents = 'none'; submitBtn.style.opacity = '0.6'; }\n" +
        "      customDiv.innerHTML = '<span style=\"color:#4caf50;font-weight:600;\"></span>';\n" +
        "      customDiv.firstChild.textContent = '✓ Custom: ' + customValue;\n" +
        "    }\n" +
        "    var header = container.getAttribute('data-header') || '';\n" +
        "    window.pillSelectionCallback(pillId, customValue, customValue, header, true);\n" +
        "  }\n" +
        "  var _thinkingTexts = ['Thinking', 'Thinking.', 'Thinking..', 'Thinking...'];\n" +
        "  var _thinkingIntervals = {};\n" +
        "  // Persistent pill state using localStorage\n" +
        "  function getAnsweredPills() {\n" +
        "    try {\n" +
        "      var stored = localStorage.getItem('cyvovio_answered_pills');\n" +
        "      return stored ? JSON.parse(stored) : [];\n" +
        "    } catch(e) { return []; }\n" +
        "  }\n" +
        "  function addAnsweredPill(pillId) {\n" +
        "    try {\n" +
        "      var pills = getAnsweredPills();\n" +
        "      if (!pills.includes(pillId)) {\n" +
        "        pills.push(pillId);\n" +
        "        localStorage.setItem('cyvovio_answered_pills', JSON.stringify(pills));\n" +
        "      }\n" +
        "    } catch(e) {}\n" +
        "  }\n" +
        "  function isAnsweredPill(pillId) {\n" +
        "    return getAnsweredPills().includes(pillId);\n" +
        "  }\n" +
        "  function startThinkingAnimation(elementId) {\n" +
        "    window.logToJava('[CYVOVIO-JS] startThinkingAnimation called for: ' + elementId);\n" +
        "    stopThinkingAnimation(elementId);\n" +
        "    var frame = 0;\n" +
        "    _thinkingIntervals[elementId] = setInterval(function() {\n" +
        "      frame = (frame + 1) % _thinkingTexts.length;\n" +
        "      var el = document.getElementById(elementId);\n" +
        "      if (el) {\n" +
        "        var dots = el.querySelector('.thinking-dots');\n" +
        "        if (dots) { dots.textContent = _thinkingTexts[frame]; }\n" +
        "      }\n" +
        "    }, 400);\n" +
        "    scrollToBottom();\n" +
        "  }\n" +
        "  function stopThinkingAnimation(elementId) {\n" +
        "    window.logToJava('[CYVOVIO-JS] stopThinkingAnimation called for: ' + elementId);\n" +
        "    if (_thinkingIntervals[elementId]) {\n" +
        "      clearInterval(_thinkingIntervals[elementId]);\n" +
        "      delete _thinkingIntervals[elementId];\n" +
        "    }\n" +
        "  }\n" +
        "  function showInlineThinking() {\n" +
        "    window.logToJava('[CYVOVIO-JS] showInlineThinking (legacy) called');\n" +
        "  }\n" +
        "  function hideInlineThinking() {\n" +
        "    window.logToJava('[CYVOVIO-JS] hideInlineThinking (legacy) called');\n" +
        "  }\n" +
        "  function restorePillStates() {\n" +
        "    var answeredPills = getAnsweredPills();\n" +
        "    window.logToJava('[CYVOVIO-JS] Restoring pill states for ' + answeredPills.length + ' answered pills');\n" +
        "    answeredPills.forEach(function(pillId) {\n" +
        "      var container = document.getElementById(pillId);\n" +
        "      if (container && !container.classList.contains('answered')) {\n" +
        "        container.classList.add('answered');\n" +
        "        var buttons = container.querySelectorAll('.pill-button');\n" +
        "        buttons.forEach(function(btn) {\n" +
        "          btn.disabled = true;\n" +
        "          btn.style.pointerEvents = 'none';\n" +
        "          btn.style.opacity = '0.6';\n" +
        "          btn.style.cursor = 'not-allowed';\n" +
        "        });\n" +
        "        var customInput = container.querySelector('.pill-custom-input');\n" +
        "        if (customInput) {\n" +
        "          customInput.style.display = 'none';\n" +
        "          var inputField = customInput.querySelector('input');\n" +
        "          var submitBtn = customInput.querySelector('.pill-custom-submit');\n" +
        "          if (inputField) { inputField.disabled = true; inputField.style.pointerEvents = 'none'; }\n" +
        "          if (submitBtn) { submitBtn.disabled = true; submitBtn.style.pointerEvents = 'none'; }\n" +
        "        }\n" +
        "        window.logToJava('[CYVOVIO-JS] Restored disabled state for pill: ' + pillId);\n" +
        "      }\n" +
        "    });\n" +
        "  }\n" +
        "  setTimeout(restorePillStates, 100);\n" +
        "</script>\n";
    private static final String PILL_MARKER_PREFIX = "««PILL";
    private static final String PILL_MARKER_SUFFIX = "PILL»»";
    private IPartListener2 activeEditorPartListener;

    // ── SDK session and context persistence ────────────────────────────────

    /** Best-effort persistence of the SDK's sessionId for the current chat. */
    private void persistSdkSessionId(String sessionId) {
        // This is best-effort: any exception from the client or the preference store is swallowed,
        // and the id is simply not saved.
        try {
            String chatId = (client == null ? null : client.getCurrentChatId());
            // Session ids are stored per chat under "sdk.session.<chatId>". Without a chat id
            // there is no key, so nothing is saved.
            if (chatId == null || chatId.isEmpty()) return;
            // A null or empty id returns early, so an existing stored id is never overwritten with
            // an empty one.
            if (sessionId == null || sessionId.isEmpty()) return;
            IPreferenceStore store = Activator.getDefault().getPreferenceStore();
            store.setValue("sdk.session." + chatId, sessionId);
        } catch (Exception _ignored) {}
    }

    /** Shows the latest turn's context occupancy against a 2M-token ceiling. */
    private void updateContextGauge(long inputTokens, long outputTokens,
                                     long cacheReadTokens, long cacheWriteTokens) {
        // The label may be missing or already disposed, and SWT throws on calls to a disposed
        // widget, so the gauge update is skipped in that case.
        if (contextGaugeLabel == null || contextGaugeLabel.isDisposed()) return;
        // Fresh input plus cached reads and writes approximates context occupancy.
        long effectiveInput = inputTokens + cacheReadTokens + cacheWriteTokens;
        // Multiplying by 100.0 makes the division floating-point. For example, 1,500,000 tokens
        // gives 75.0, and 2,100,000 gives 105.0, which also gets the warning prefix below.
        double pct = effectiveInput * 100.0 / 2000000;
        // Integer division truncates, so 1,234,567 tokens show as 1234K.
        long inK = effectiveInput / 1000;
        // This 2000K cap, the 2000000 divisor above and the 2000000L in the tooltip describe the
        // same ceiling and have to change together.
        long capK = 2000L;
        String prefix = pct >= 100.0 ? "⚠ " : "";
        contextGaugeLabel.setText(String.format("%s%d%% · %dK/%dK",
                prefix, (int) Math.round(pct), inK, capK));
        // Color ramp: green below 50%, red from 90%.
        int colorId;
        // Values from 50 up to, but not including, 90 fall through to black.
        if (pct < 50) colorId = org.eclipse.swt.SWT.COLOR_DARK_GREEN;
        else if (pct < 90) colorId = org.eclipse.swt.SWT.COLOR_BLACK;
        else colorId = org.eclipse.swt.SWT.COLOR_RED;
        // System colours belong to the Display and must not be disposed, so no dispose listener is
        // needed here.
        contextGaugeLabel.setForeground(contextGaugeLabel.getDisplay().getSystemColor(colorId));
        // %% prints a literal percent sign and %,d adds grouping separators, so 1234567 shows as
        // 1,234,567 in the default locale. Output tokens appear only here and are not part of
        // effectiveInput.
        contextGaugeLabel.setToolTipText(String.format(
                "Context occupancy: %,d / %,d tokens (%.1f%%)\n\n"
                + "Last turn breakdown:\n"
                + "  new input:     %,d tokens (fresh, not from cache)\n"
                + "  cache reads:   %,d tokens (10x cheaper to bill, still counts against ceiling)\n"
                + "  cache writes:  %,d tokens (1.25x baseline)\n"
                + "  output:        %,d tokens\n\n"
                + "Auto-compact triggers at 75%%. Click 🗜 to compact now.",
                effectiveInput, 2000000L, pct,
                inputTokens, cacheReadTokens, cacheWriteTokens, outputTokens));
        // The label text changes width between turns, so the parent is laid out again to resize
        // it. If layout fails, the old layout stays and the text and colour updates above still
        // apply.
        try {
            contextGaugeLabel.getParent().layout();
        } catch (Exception _ignored) {}
    }

    /**
     * Reads the persisted SDK sessionId for the current chat.
     * Returns null when none has been saved.
     */
    private String loadResumeSessionId() {
        try {
            String chatId = (client == null ? null : client.getCurrentChatId());
            if (chatId == null || chatId.isEmpty()) return null;
            IPreferenceStore store = Activator.getDefault().getPreferenceStore();
            String s = store.getString("sdk.session." + chatId);
            // getString yields an empty string when the key was never set. Empty is therefore
            // mapped to null, so callers only need a null check.
            return (s == null || s.isEmpty()) ? null : s;
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns the persisted compaction summary for this chat, or null. */
    private String loadRestoredSummary() {
        try {
            String chatId = (client == null ? null : client.getCurrentChatId());
            if (chatId == null || chatId.isEmpty()) return null;
            IPreferenceStore store = Activator.getDefault().getPreferenceStore();
            String s = store.getString("sdk.summary." + chatId);
            return (s == null || s.isEmpty()) ? null : s;
        } catch (Exception e) { return null; }
    }

    /** Returns the persisted JSON of recent turns for this chat, or null. */
    private String loadRestoredRecentJson() {
        try {
            String chatId = (client == null ? null : client.getCurrentChatId());
            if (chatId == null || chatId.isEmpty()) return null;
            IPreferenceStore store = Activator.getDefault().getPreferenceStore();
            String s = store.getString("sdk.recent." + chatId);
            return (s == null || s.isEmpty()) ? null : s;
        } catch (Exception e) { return null; }
    }

    /** Persist the latest summary and recent-turns JSON for this chat. */
    private void persistContextSnapshot(String summary, String recentJson) {
        try {
            // Like the session id, the snapshot is keyed per chat, and nothing is written when
            // there is no current chat.
            String chatId = (client == null ? null : client.getCurrentChatId());
            if (chatId == null || chatId.isEmpty()) return;
            IPreferenceStore store = Activator.getDefault().getPreferenceStore();
            // Null is written as an empty string, which loadRestoredSummary and
            // loadRestoredRecentJson read back as null. Storing null therefore clears the snapshot
            // for both loaders.
            store.setValue("sdk.summary." + chatId, summary == null ? "" : summary);
            store.setValue("sdk.recent." + chatId, recentJson == null ? "" : recentJson);
        } catch (Exception _ignored) {}
    }

}
