package com.cyvovio.eclipse.ai.ui;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.eclipse.swt.browser.Browser;
import org.eclipse.ui.part.ViewPart;

/**
 * Eclipse view that shows the chat as one HTML page in an SWT Browser. The page is kept as text in
 * chatHtmlContent and sent whole with setText. Each setText reloads the page and resets every
 * script variable; only what the script keeps in localStorage survives a reload. The page script
 * calls back through window functions: logToJava, copyCodeCallback, acceptProposalCallback,
 * rejectProposalCallback and pillSelectionCallback. These have to be installed on the browser, or
 * the script function calling a missing one throws at that point.
 */
public class ChatView extends ViewPart {

	/**
	 * Shared by all instances; messages from this class go under the CHATVIEW category.
	 */
	private static final CyvovioLogger logger = CyvovioLogger.getInstance();

	/**
	 * Null until the browser exists and unusable once disposed; initializeChatHtml checks both
	 * before using it.
	 */
	private Browser chatBrowser;

	// HTML content buffer
	private StringBuilder chatHtmlContent = new StringBuilder();
	/**
	 * A block's position in this list is the index the page passes to copyCode and uses in the
	 * element id copy-btn-<index>. The list and the page must be reset together, as
	 * initializeChatHtml does. Otherwise index 0 on a fresh page would copy a block from the
	 * previous chat.
	 */
	private List<String> codeBlocks = new ArrayList<>(); // Store code blocks for copy functionality

	// Store pending proposals by ID for retrieval when user accepts
	Map<String, PendingProposal> pendingProposals = new ConcurrentHashMap<>();

	// Initialize HTML with welcome screen
	private void initializeChatHtml() {
		// A new buffer is started, so every call drops all earlier messages, code blocks and
		// proposals from the page.
		chatHtmlContent = new StringBuilder();

		// The charset declaration is needed because the page carries non-ASCII text: the check
		// mark and emoji in the script and the symbols on the welcome screen.
		chatHtmlContent.append("<!DOCTYPE html><html><head><meta charset='UTF-8'>");

		// Styles
		chatHtmlContent.append("<style>\n"
				+ "  * { box-sizing: border-box; }\n"
				+ "  body { font-family: 'Segoe UI', -apple-system, BlinkMacSystemFont, Arial, sans-serif; font-size: 14px; margin: 0; padding: 12px; background: linear-gradient(135deg, #fafbfc 0%, #f5f7fa 100%); color: #2d3748; line-height: 1.6; }\n"
				+ "  .welcome { text-align: center; padding: 30px 20px; color: #555; background: white; border-radius: 16px; box-shadow: 0 4px 20px rgba(255,107,53,0.1); margin-bottom: 20px; }\n"
				+ "  .welcome h1 { color: #ff6b35; margin: 10px 0; font-size: 20px; font-weight: 700; letter-spacing: 2px; }\n"
				+ "  .welcome .logo { font-size: 40px; color: #ff6b35; text-shadow: 0 4px 12px rgba(255,107,53,0.3); }\n"
				+ "  .message { margin: 12px 0; padding: 16px; border-radius: 12px; box-shadow: 0 2px 8px rgba(0,0,0,0.06); transition: transform 0.2s, box-shadow 0.2s; }\n"
				+ "  .message:hover { transform: translateY(-1px); box-shadow: 0 4px 12px rgba(0,0,0,0.1); }\n"
				+ "  .user-message { background: linear-gradient(135deg, #e3f2fd 0%, #bbdefb 100%); border-left: 4px solid #2196f3; }\n"
				+ "  .assistant-message { background: linear-gradient(135deg, #ffffff 0%, #fff8f5 100%); border-left: 4px solid #ff6b35; }\n"
				+ "  .system-message { background: linear-gradient(135deg, #fff3e0 0%, #ffe0b2 100%); border-left: 4px solid #ff9800; font-size: 13px; }\n"
				+ "  .sender { font-weight: 600; margin-bottom: 8px; font-size: 13px; text-transform: uppercase; letter-spacing: 0.5px; }\n"
				+ "  .sender.user { color: #1565c0; }\n"
				+ "  .sender.assistant { color: #ff6b35; }\n"
				+ "  .content { line-height: 1.7; }\n"
				+ "  .code-block, code.inline, .code-header { direction: ltr; text-align: left; unicode-bidi: isolate; }\n"
				+ "  .code-block { position: relative; background: linear-gradient(180deg, #1e1e1e 0%, #252526 100%); color: #d4d4d4; padding: 16px; border-radius: 0 0 8px 8px; margin: 0 0 12px 0; font-family: 'Cascadia Code', 'Fira Code', 'Consolas', 'Monaco', monospace; font-size: 13px; overflow-x: auto; white-space: pre-wrap; word-wrap: break-word; box-shadow: 0 4px 12px rgba(0,0,0,0.15); }\n"
				+ "  .code-header { display: flex; justify-content: space-between; align-items: center; background: linear-gradient(90deg, #2d2d2d 0%, #3c3c3c 100%); padding: 8px 14px; border-radius: 8px 8px 0 0; margin: 12px 0 0 0; border-bottom: 1px solid #404040; }\n"
				+ "  .code-lang { color: #9cdcfe; font-size: 11px; text-transform: uppercase; font-weight: 600; letter-spacing: 0.5px; }\n"
				+ "  .copy-btn { background: linear-gradient(135deg, #ff6b35 0%, #f7931e 100%); color: white; border: none; padding: 6px 14px; border-radius: 6px; cursor: pointer; font-size: 11px; font-weight: 600; transition: all 0.2s; box-shadow: 0 2px 6px rgba(255,107,53,0.3); }\n"
				+ "  .copy-btn:hover { background: linear-gradient(135deg, #e55a2b 0%, #e8820d 100%); transform: translateY(-1px); box-shadow: 0 4px 10px rgba(255,107,53,0.4); }\n"
				+ "  .copy-btn.copied { background: linear-gradient(135deg, #4caf50 0%, #66bb6a 100%); box-shadow: 0 2px 6px rgba(76,175,80,0.3); }\n"
				+ "  .proposal-box { background: linear-gradient(135deg, #fafafa 0%, #f0f0f0 100%); border: 2px solid #ff6b35; border-radius: 12px; padding: 18px; margin: 14px 0; box-shadow: 0 4px 16px rgba(255,107,53,0.15); }\n"
				+ "  .proposal-header { font-weight: 700; color: #ff6b35; margin-bottom: 12px; font-size: 15px; display: flex; align-items: center; gap: 8px; }\n"
				+ "  .proposal-info { background: white; padding: 14px; border-radius: 8px; margin-bottom: 12px; font-size: 13px; border: 1px solid #e0e0e0; }\n"
				+ "  .proposal-buttons { display: flex; gap: 12px; margin-top: 14px; }\n"
				+ "  .accept-btn { background: linear-gradient(135deg, #4caf50 0%, #66bb6a 100%); color: white; border: none; padding: 10px 24px; border-radius: 8px; cursor: pointer; font-weight: 700; font-size: 13px; transition: all 0.2s; box-shadow: 0 3px 10px rgba(76,175,80,0.3); }\n"
				+ "  .accept-btn:hover { background: linear-gradient(135deg, #43a047 0%, #5cb85c 100%); transform: translateY(-2px); box-shadow: 0 5px 15px rgba(76,175,80,0.4); }\n"
				+ "  .accept-btn:disabled { background: #9e9e9e; cursor: not-allowed; opacity: 0.6; transform: none; box-shadow: none; }\n"
				+ "  .reject-btn { background: linear-gradient(135deg, #f44336 0%, #e57373 100%); color: white; border: none; padding: 10px 24px; border-radius: 8px; cursor: pointer; font-weight: 700; font-size: 13px; transition: all 0.2s; box-shadow: 0 3px 10px rgba(244,67,54,0.3); }\n"
				+ "  .reject-btn:hover { background: linear-gradient(135deg, #e53935 0%, #ef5350 100%); transform: translateY(-2px); box-shadow: 0 5px 15px rgba(244,67,54,0.4); }\n"
				+ "  .reject-btn:disabled { background: #9e9e9e; cursor: not-allowed; opacity: 0.6; transform: none; box-shadow: none; }\n"
				+ "  .tool-use { background: linear-gradient(135deg, #e8f5e9 0%, #c8e6c9 100%); border-left: 4px solid #4caf50; padding: 10px 14px; margin: 8px 0; border-radius: 8px; font-size: 13px; display: flex; align-items: center; gap: 8px; }\n"
				+ "  .tool-result { background: linear-gradient(135deg, #e3f2fd 0%, #bbdefb 100%); border-left: 4px solid #2196f3; padding: 10px 14px; margin: 8px 0; border-radius: 8px; font-size: 13px; }\n"
				+ "  .status { padding: 8px 14px; background: linear-gradient(135deg, #fff3e0 0%, #ffe0b2 100%); border-radius: 8px; margin: 8px 0; font-size: 13px; border-left: 4px solid #ff9800; }\n"
				+ "  .credits { color: #888; font-size: 11px; margin-top: 8px; }\n"
				+ "  pre { margin: 0; }\n"
				+ "  h1.md { color: #ff6b35; font-size: 1.8em; font-weight: 700; margin: 20px 0 12px 0; padding-bottom: 8px; border-bottom: 3px solid #ff6b35; }\n"
				+ "  h2.md { color: #ff6b35; font-size: 1.5em; font-weight: 700; margin: 18px 0 10px 0; padding-bottom: 6px; border-bottom: 2px solid #ffb088; }\n"
				+ "  h3.md { color: #e55a2b; font-size: 1.25em; font-weight: 600; margin: 16px 0 8px 0; }\n"
				+ "  h4.md { color: #666; font-size: 1.1em; font-weight: 600; margin: 14px 0 6px 0; }\n"
				+ "  strong { color: #1a1a2e; }\n"
				+ "  em { color: #555; font-style: italic; }\n"
				+ "  code.inline { background: linear-gradient(135deg, #f0f4f8 0%, #e8ecf0 100%); color: #e53935; padding: 3px 8px; border-radius: 5px; font-family: 'Cascadia Code', 'Fira Code', 'Consolas', monospace; font-size: 0.9em; border: 1px solid #ddd; }\n"
				+ "  blockquote { border-left: 4px solid #ff6b35; background: linear-gradient(135deg, #fff8f5 0%, #fff0eb 100%); padding: 12px 16px; margin: 12px 0; border-radius: 0 8px 8px 0; font-style: italic; color: #555; }\n"
				+ "  blockquote p { margin: 0; }\n"
				+ "  hr.md { border: none; height: 2px; background: linear-gradient(90deg, #ff6b35, #f7931e, #ff6b35); margin: 20px 0; border-radius: 2px; }\n"
				+ "  ul.md, ol.md { margin: 10px 0; padding-left: 24px; }\n"
				+ "  ul.md li, ol.md li { margin: 6px 0; padding-left: 6px; }\n"
				+ "  ul.md li::marker { color: #ff6b35; }\n"
				+ "  ol.md li::marker { color: #ff6b35; font-weight: 600; }\n"
				+ "  a { color: #1976d2; text-decoration: none; border-bottom: 1px dotted #1976d2; transition: all 0.2s; }\n"
				+ "  a:hover { color: #ff6b35; border-bottom-color: #ff6b35; }\n"
				+ "  table.md { border-collapse: collapse; width: 100%; margin: 12px 0; border-radius: 8px; overflow: hidden; box-shadow: 0 2px 8px rgba(0,0,0,0.1); }\n"
				+ "  table.md th { background: linear-gradient(135deg, #ff6b35 0%, #f7931e 100%); color: white; padding: 12px 16px; text-align: left; font-weight: 600; }\n"
				+ "  table.md td { padding: 10px 16px; border-bottom: 1px solid #e0e0e0; background: white; }\n"
				+ "  table.md tr:hover td { background: #fff8f5; }\n"
				+ "  .emoji { font-size: 1.1em; }\n"
				+ "  .checkmark { color: #4caf50; }\n"
				+ "  .crossmark { color: #f44336; }\n"
				+ "  .warning { color: #ff9800; }\n"
				// Inline thinking panel
				+ "  .thinking-inline { background: linear-gradient(135deg, #fff8f5 0%, #fff0eb 100%); border-left: 3px solid #ff6b35; padding: 12px 16px; margin: 12px 0; border-radius: 0 8px 8px 0; font-size: 13px; color: #666; font-style: italic; }\n"
				+ "  .thinking-inline .thinking-label { font-weight: 600; color: #ff6b35; font-style: normal; font-size: 12px; text-transform: uppercase; letter-spacing: 0.5px; margin-bottom: 4px; display: block; }\n"
				+ "  .thinking-inline .thinking-content { line-height: 1.5; }\n"
				// Thinking message - shows "Thinking." -> "Thinking.." -> "Thinking..." animation
				+ "  .thinking-message { padding: 12px 16px; margin: 12px 0; background: linear-gradient(135deg, #fff8f5 0%, #fff0eb 100%); border-left: 3px solid #ff6b35; border-radius: 0 8px 8px 0; }\n"
				+ "  .thinking-message .thinking-dots { color: #ff6b35; font-weight: 600; animation: thinkingPulse 1.5s ease-in-out infinite; }\n"
				+ "  @keyframes thinkingPulse { 0%, 100% { opacity: 0.5; } 50% { opacity: 1; } }\n"
				+ "  .pill-buttons-container { margin: 16px 0; padding: 16px; background: linear-gradient(135deg, #f8f9fa 0%, #e9ecef 100%); border-radius: 12px; border: 1px solid #dee2e6; }\n"
				+ "  .pill-buttons-container.answered { opacity: 0.7; }\n"
				+ "  .pill-buttons-header { font-weight: 600; color: #495057; margin-bottom: 12px; font-size: 14px; }\n"
				+ "  .pill-buttons-command { background: #2d2d2d; color: #9cdcfe; padding: 8px 12px; border-radius: 6px; font-family: 'Cascadia Code', 'Fira Code', monospace; font-size: 12px; margin-bottom: 12px; overflow-x: auto; }\n"
				+ "  .pill-buttons-options { display: flex; flex-wrap: wrap; gap: 8px; }\n"
				+ "  .pill-button { display: inline-flex; align-items: center; gap: 6px; padding: 10px 16px; border-radius: 20px; border: 2px solid #ff6b35; background: white; color: #ff6b35; font-weight: 600; font-size: 13px; cursor: pointer; transition: all 0.2s ease; }\n"
				+ "  .pill-button:hover { background: linear-gradient(135deg, #ff6b35 0%, #f7931e 100%); color: white; transform: translateY(-2px); box-shadow: 0 4px 12px rgba(255,107,53,0.3); }\n"
				+ "  .pill-button.selected { background: linear-gradient(135deg, #4caf50 0%, #66bb6a 100%); border-color: #4caf50; color: white; }\n"
				+ "  .pill-button:disabled { opacity: 0.5; cursor: not-allowed; transform: none; }\n"
				+ "  .pill-button-number { display: inline-flex; align-items: center; justify-content: center; width: 20px; height: 20px; background: rgba(255,107,53,0.15); border-radius: 50%; font-size: 11px; font-weight: 700; }\n"
				+ "  .pill-button:hover .pill-button-number { background: rgba(255,255,255,0.25); }\n"
				+ "  .pill-button.selected .pill-button-number { background: rgba(255,255,255,0.25); }\n"
				+ "  .pill-button-description { font-size: 11px; color: #6c757d; margin-top: 4px; }\n"
				// Answered state - non-selected pills
				+ "  .pill-buttons-container.answered .pill-button:not(.selected) { opacity: 0.4; }\n"
				// Custom input
				+ "  .pill-custom-input { display: flex; gap: 8px; margin-top: 12px; padding-top: 12px; border-top: 1px solid #dee2e6; }\n"
				+ "  .pill-custom-input input { flex: 1; padding: 8px 12px; border: 1px solid #ced4da; border-radius: 8px; font-size: 13px; }\n"
				+ "  .pill-custom-input input:focus { outline: none; border-color: #ff6b35; box-shadow: 0 0 0 3px rgba(255,107,53,0.15); }\n"
				+ "  .pill-custom-submit { padding: 8px 16px; background: linear-gradient(135deg, #ff6b35 0%, #f7931e 100%); color: white; border: none; border-radius: 8px; font-weight: 600; cursor: pointer; transition: all 0.2s; }\n"
				+ "  .pill-custom-submit:hover { transform: translateY(-1px); box-shadow: 0 4px 12px rgba(255,107,53,0.3); }\n"
				+ "</style>\n");

		// JavaScript - communicates via Java bridge
		chatHtmlContent.append("<script>\n"
				+ "  function copyCode(index) {\n"
				+ "    window.copyCodeCallback(index);\n"
				+ "    var btn = document.getElementById('copy-btn-' + index);\n"
				+ "    if (btn) { btn.textContent = '\u2713 Copied!'; btn.classList.add('copied'); setTimeout(function() { btn.textContent = '\ud83d\udccb Copy'; btn.classList.remove('copied'); }, 2000); }\n"
				+ "  }\n"
				+ "  // Persistent proposal state using localStorage\n"
				+ "  function getAnsweredProposals() {\n"
				+ "    try {\n"
				+ "      var stored = localStorage.getItem('cyvovio_answered_proposals');\n"
				+ "      return stored ? JSON.parse(stored) : [];\n"
				+ "    } catch(e) { return []; }\n"
				+ "  }\n"
				+ "  function addAnsweredProposal(proposalId) {\n"
				+ "    try {\n"
				+ "      var proposals = getAnsweredProposals();\n"
				+ "      if (!proposals.includes(proposalId)) {\n"
				+ "        proposals.push(proposalId);\n"
				+ "        localStorage.setItem('cyvovio_answered_proposals', JSON.stringify(proposals));\n"
				+ "      }\n"
				+ "    } catch(e) {}\n"
				+ "  }\n"
				+ "  function isAnsweredProposal(proposalId) {\n"
				+ "    return getAnsweredProposals().includes(proposalId);\n"
				+ "  }\n"
				// Proposal functions with Java SWT bridge
				+ "  var _deployingProposals = {};\n"
				+ "  function acceptProposal(id) {\n"
				+ "    window.logToJava('[CYVOVIO-JS] ========== acceptProposal ==========');\n"
				+ "    window.logToJava('[CYVOVIO-JS] Proposal ID: ' + id);\n"
				+ "    \n"
				+ "    // GUARD 1: Check localStorage persistence\n"
				+ "    if (isAnsweredProposal(id)) {\n"
				+ "      window.logToJava('[CYVOVIO-JS] BLOCKED: Proposal already answered (persisted in localStorage): ' + id);\n"
				+ "      return;\n"
				+ "    }\n"
				+ "    \n"
				+ "    // GUARD 2: Check session memory (for same-session double clicks)\n"
				+ "    if (_deployingProposals[id]) {\n"
				+ "      window.logToJava('[CYVOVIO-JS] BLOCKED: Already deploying proposal ' + id);\n"
				+ "      return;\n"
				+ "    }\n"
				+ "    \n"
				+ "    // Mark as answered in both localStorage and session memory\n"
				+ "    addAnsweredProposal(id);\n"
				+ "    _deployingProposals[id] = true;\n"
				+ "    window.logToJava('[CYVOVIO-JS] Set deploying flag for ' + id);\n"
				+ "    \n"
				+ "    var wrapper = document.getElementById('proposal-' + id);\n"
				+ "    window.logToJava('[CYVOVIO-JS] getElementById result: ' + (wrapper ? 'FOUND' : 'NOT FOUND'));\n"
				+ "    \n"
				+ "    if (wrapper) {\n"
				+ "      var btns = wrapper.querySelector('.proposal-buttons');\n"
				+ "      if (btns) {\n"
				+ "        // IMMEDIATELY replace with non-clickable deploying state\n"
				+ "        btns.innerHTML = '<span class=\"accept-btn\" style=\"cursor:wait;pointer-events:none;opacity:0.7;\">\u23f3 Deploying...</span>';\n"
				+ "        window.logToJava('[CYVOVIO-JS] Replaced buttons with deploying span');\n"
				+ "      }\n"
				+ "    } else {\n"
				+ "      window.logToJava('[CYVOVIO-JS] ERROR: Could not find proposal wrapper!');\n"
				+ "    }\n"
				+ "    \n"
				+ "    window.logToJava('[CYVOVIO-JS] Calling window.acceptProposalCallback');\n"
				+ "    window.acceptProposalCallback(id);\n"
				+ "  }\n"
				+ "  function clearDeployingFlag(id) {\n"
				+ "    delete _deployingProposals[id];\n"
				+ "    window.logToJava('[CYVOVIO-JS] Cleared deploying flag for ' + id);\n"
				+ "  }\n"
				+ "  function rejectProposal(id) {\n"
				+ "    window.logToJava('[CYVOVIO-JS] ========== rejectProposal ==========');\n"
				+ "    window.logToJava('[CYVOVIO-JS] Proposal ID: ' + id);\n"
				+ "    \n"
				+ "    // GUARD 1: Check localStorage persistence\n"
				+ "    if (isAnsweredProposal(id)) {\n"
				+ "      window.logToJava('[CYVOVIO-JS] BLOCKED: Proposal already answered (persisted in localStorage): ' + id);\n"
				+ "      return;\n"
				+ "    }\n"
				+ "    \n"
				+ "    // GUARD 2: Check session memory (for same-session double clicks)\n"
				+ "    if (_deployingProposals[id]) {\n"
				+ "      window.logToJava('[CYVOVIO-JS] BLOCKED: Cannot reject while deploying');\n"
				+ "      return;\n"
				+ "    }\n"
				+ "    \n"
				+ "    // Mark as answered in both localStorage and session memory\n"
				+ "    addAnsweredProposal(id);\n"
				+ "    _deployingProposals[id] = true;\n"
				+ "    \n"
				+ "    var wrapper = document.getElementById('proposal-' + id);\n"
				+ "    if (wrapper) {\n"
				+ "      var btns = wrapper.querySelector('.proposal-buttons');\n"
				+ "      if (btns) {\n"
				+ "        btns.innerHTML = '<span class=\"reject-btn\" style=\"cursor:default;pointer-events:none;\">\u274c Rejecting...</span>';\n"
				+ "      }\n"
				+ "    }\n"
				+ "    window.rejectProposalCallback(id);\n"
				+ "  }\n"
				+ "  // Restore proposal states from localStorage\n"
				+ "  function restoreProposalStates() {\n"
				+ "    var answeredProposals = getAnsweredProposals();\n"
				+ "    window.logToJava('[CYVOVIO-JS] Restoring proposal states for ' + answeredProposals.length + ' answered proposals');\n"
				+ "    answeredProposals.forEach(function(proposalId) {\n"
				+ "      var wrapper = document.getElementById('proposal-' + proposalId);\n"
				+ "      if (wrapper) {\n"
				+ "        var btns = wrapper.querySelector('.proposal-buttons');\n"
				+ "        if (btns) {\n"
				+ "          btns.querySelectorAll('button').forEach(function(btn) {\n"
				+ "            btn.disabled = true;\n"
				+ "            btn.style.pointerEvents = 'none';\n"
				+ "            btn.style.opacity = '0.6';\n"
				+ "            btn.style.cursor = 'not-allowed';\n"
				+ "          });\n"
				+ "        }\n"
				+ "        window.logToJava('[CYVOVIO-JS] Restored disabled state for proposal: ' + proposalId);\n"
				+ "      }\n"
				+ "    });\n"
				+ "  }\n"
				+ "  setTimeout(restoreProposalStates, 100);\n"
				// Simple smooth scroll to bottom using scrollTo API
				+ "  function scrollToBottom() {\n"
				+ "    requestAnimationFrame(function() {\n"
				+ "      setTimeout(function() {\n"
				+ "        window.scrollTo({\n"
				+ "          top: document.body.scrollHeight,\n"
				+ "          behavior: 'smooth'\n"
				+ "        });\n"
				+ "      }, 50);\n"
				+ "    });\n"
				+ "  }\n"
				+ "  // Auto-scroll to bottom on every page load/setText()\n"
				+ "  window.addEventListener('load', function() { setTimeout(scrollToBottom, 100); });\n"
				+ "  document.addEventListener('DOMContentLoaded', function() { setTimeout(scrollToBottom, 100); });\n"
				// Pill button functions with Java SWT bridge
				+ "  function selectPillOption(pillId, value, label) {\n"
				+ "    window.logToJava('[CYVOVIO-JS] ========== selectPillOption ==========');\n"
				+ "    window.logToJava('[CYVOVIO-JS] pillId: ' + pillId + ', value: ' + value + ', label: ' + label);\n"
				+ "    if (isAnsweredPill(pillId)) {\n"
				+ "      window.logToJava('[CYVOVIO-JS] Pill already answered (persisted in localStorage): ' + pillId);\n"
				+ "      return;\n"
				+ "    }\n"
				+ "    var container = document.getElementById(pillId);\n"
				+ "    if (!container || container.classList.contains('answered')) {\n"
				+ "      window.logToJava('[CYVOVIO-JS] Container not found or already answered');\n"
				+ "      return;\n"
				+ "    }\n"
				+ "    addAnsweredPill(pillId);\n"
				+ "    container.classList.add('answered');\n"
				+ "    var buttons = container.querySelectorAll('.pill-button');\n"
				+ "    buttons.forEach(function(btn) {\n"
				+ "      if (btn.getAttribute('data-value') === value) {\n"
				+ "        btn.classList.add('selected');\n"
				+ "        btn.style.opacity = '1';\n"
				+ "      } else {\n"
				+ "        btn.style.opacity = '0.6';\n"
				+ "      }\n"
				+ "      btn.disabled = true;\n"
				+ "      btn.style.pointerEvents = 'none';\n"
				+ "      btn.style.cursor = 'not-allowed';\n"
				+ "    });\n"
				+ "    var customInput = container.querySelector('.pill-custom-input');\n"
				+ "    if (customInput) {\n"
				+ "      customInput.style.display = 'none';\n"
				+ "      var inputField = customInput.querySelector('input');\n"
				+ "      var submitBtn = customInput.querySelector('.pill-custom-submit');\n"
				+ "      if (inputField) { inputField.disabled = true; inputField.style.pointerEvents = 'none'; }\n"
				+ "      if (submitBtn) { submitBtn.disabled = true; submitBtn.style.pointerEvents = 'none'; }\n"
				+ "    }\n"
				+ "    var header = container.getAttribute('data-header') || '';\n"
				+ "    window.logToJava('[CYVOVIO-JS] Calling pillSelectionCallback');\n"
				+ "    window.pillSelectionCallback(pillId, value, label, header, false);\n"
				+ "  }\n"
				+ "  function submitCustomPillResponse(pillId) {\n"
				+ "    window.logToJava('[CYVOVIO-JS] ========== submitCustomPillResponse ==========');\n"
				+ "    if (isAnsweredPill(pillId)) {\n"
				+ "      window.logToJava('[CYVOVIO-JS] Pill already answered (persisted in localStorage): ' + pillId);\n"
				+ "      return;\n"
				+ "    }\n"
				+ "    var container = document.getElementById(pillId);\n"
				+ "    if (!container || container.classList.contains('answered')) return;\n"
				+ "    addAnsweredPill(pillId);\n"
				+ "    var input = container.querySelector('.pill-custom-input input');\n"
				+ "    if (!input || !input.value.trim()) return;\n"
				+ "    var customValue = input.value.trim();\n"
				+ "    window.logToJava('[CYVOVIO-JS] Custom value: ' + customValue);\n"
				+ "    container.classList.add('answered');\n"
				+ "    var buttons = container.querySelectorAll('.pill-button');\n"
				+ "    buttons.forEach(function(btn) {\n"
				+ "      btn.disabled = true;\n"
				+ "      btn.style.pointerEvents = 'none';\n"
				+ "      btn.style.opacity = '0.6';\n"
				+ "      btn.style.cursor = 'not-allowed';\n"
				+ "    });\n"
				+ "    var customDiv = container.querySelector('.pill-custom-input');\n"
				+ "    if (customDiv) {\n"
				+ "      var inputField = customDiv.querySelector('input');\n"
				+ "      var submitBtn = customDiv.querySelector('.pill-custom-submit');\n"
				+ "      if (inputField) { inputField.disabled = true; inputField.style.pointerEvents = 'none'; }\n"
				+ "      if (submitBtn) { submitBtn.disabled = true; submitBtn.style.pointerEvents = 'none'; submitBtn.style.opacity = '0.6'; }\n"
				+ "      customDiv.innerHTML = '<span style=\"color:#4caf50;font-weight:600;\">\u2713 Custom: ' + customValue + '</span>';\n"
				+ "    }\n"
				+ "    var header = container.getAttribute('data-header') || '';\n"
				+ "    window.pillSelectionCallback(pillId, customValue, customValue, header, true);\n"
				+ "  }\n"
				// Thinking message animation - cycles through 4 states
				+ "  var _thinkingTexts = ['Thinking', 'Thinking.', 'Thinking..', 'Thinking...'];\n"
				+ "  var _thinkingIntervals = {};\n"
				+ "  // Persistent pill state using localStorage\n"
				+ "  function getAnsweredPills() {\n"
				+ "    try {\n"
				+ "      var stored = localStorage.getItem('cyvovio_answered_pills');\n"
				+ "      return stored ? JSON.parse(stored) : [];\n"
				+ "    } catch(e) { return []; }\n"
				+ "  }\n"
				+ "  function addAnsweredPill(pillId) {\n"
				+ "    try {\n"
				+ "      var pills = getAnsweredPills();\n"
				+ "      if (!pills.includes(pillId)) {\n"
				+ "        pills.push(pillId);\n"
				+ "        localStorage.setItem('cyvovio_answered_pills', JSON.stringify(pills));\n"
				+ "      }\n"
				+ "    } catch(e) {}\n"
				+ "  }\n"
				+ "  function isAnsweredPill(pillId) {\n"
				+ "    return getAnsweredPills().includes(pillId);\n"
				+ "  }\n"
				+ "  function startThinkingAnimation(elementId) {\n"
				+ "    window.logToJava('[CYVOVIO-JS] startThinkingAnimation called for: ' + elementId);\n"
				+ "    stopThinkingAnimation(elementId);\n"  // Clear any existing
				+ "    var frame = 0;\n"
				+ "    _thinkingIntervals[elementId] = setInterval(function() {\n"
				+ "      frame = (frame + 1) % _thinkingTexts.length;\n"
				+ "      var el = document.getElementById(elementId);\n"
				+ "      if (el) {\n"
				+ "        var dots = el.querySelector('.thinking-dots');\n"
				+ "        if (dots) { dots.textContent = _thinkingTexts[frame]; }\n"
				+ "      }\n"
				+ "    }, 400);\n"  // Change every 400ms
				+ "    scrollToBottom();\n"
				+ "  }\n"
				+ "  function stopThinkingAnimation(elementId) {\n"
				+ "    window.logToJava('[CYVOVIO-JS] stopThinkingAnimation called for: ' + elementId);\n"
				+ "    if (_thinkingIntervals[elementId]) {\n"
				+ "      clearInterval(_thinkingIntervals[elementId]);\n"
				+ "      delete _thinkingIntervals[elementId];\n"
				+ "    }\n"
				+ "  }\n"
				// Legacy compatibility
				+ "  function showInlineThinking() {\n"
				+ "    window.logToJava('[CYVOVIO-JS] showInlineThinking (legacy) called');\n"
				+ "  }\n"
				+ "  function hideInlineThinking() {\n"
				+ "    window.logToJava('[CYVOVIO-JS] hideInlineThinking (legacy) called');\n"
				+ "  }\n"
				// Restore pill states from localStorage
				+ "  function restorePillStates() {\n"
				+ "    var answeredPills = getAnsweredPills();\n"
				+ "    window.logToJava('[CYVOVIO-JS] Restoring pill states for ' + answeredPills.length + ' answered pills');\n"
				+ "    answeredPills.forEach(function(pillId) {\n"
				+ "      var container = document.getElementById(pillId);\n"
				+ "      if (container && !container.classList.contains('answered')) {\n"
				+ "        container.classList.add('answered');\n"
				+ "        var buttons = container.querySelectorAll('.pill-button');\n"
				+ "        buttons.forEach(function(btn) {\n"
				+ "          btn.disabled = true;\n"
				+ "          btn.style.pointerEvents = 'none';\n"
				+ "          btn.style.opacity = '0.6';\n"
				+ "          btn.style.cursor = 'not-allowed';\n"
				+ "        });\n"
				+ "        var customInput = container.querySelector('.pill-custom-input');\n"
				+ "        if (customInput) {\n"
				+ "          customInput.style.display = 'none';\n"
				+ "          var inputField = customInput.querySelector('input');\n"
				+ "          var submitBtn = customInput.querySelector('.pill-custom-submit');\n"
				+ "          if (inputField) { inputField.disabled = true; inputField.style.pointerEvents = 'none'; }\n"
				+ "          if (submitBtn) { submitBtn.disabled = true; submitBtn.style.pointerEvents = 'none'; }\n"
				+ "        }\n"
				+ "        window.logToJava('[CYVOVIO-JS] Restored disabled state for pill: ' + pillId);\n"
				+ "      }\n"
				+ "    });\n"
				+ "  }\n"
				+ "  setTimeout(restorePillStates, 100);\n"
				+ "</script>\n");
		// The head closes after the style and the script, so every top-level script function is
		// already a global before the body is parsed. Calls from Java such as
		// execute("scrollToBottom();") depend on those names. Script timing: the copy button label
		// reverts after 2000 ms. The thinking text moves on every 400 ms through four frames, one
		// full cycle every 1600 ms. Scrolling waits one animation frame plus 50 ms, and on load or
		// DOMContentLoaded another 100 ms before that. Answered proposal and pill IDs are kept
		// under the localStorage keys cyvovio_answered_proposals and cyvovio_answered_pills. They
		// are restored 100 ms after the script runs, so their buttons stay disabled across setText
		// reloads. Accepting or rejecting records the ID as answered before the Java callback is
		// made, so a later click on the same ID is ignored whatever the callback does. The
		// in-memory deploying flag is removed only by clearDeployingFlag.
		chatHtmlContent.append("</head><body>");

		// Welcome screen
		chatHtmlContent.append("<div class='welcome'>");
		// A single non-ASCII character, drawn at the 40 px size set by the .logo rule.
		chatHtmlContent.append("<div class='logo'>\u2b21</div>");
		// The spaced letters are literal text. HTML collapses the run of three spaces before "A I"
		// into one, so the gap between the two words looks like the gaps between letters. The h1
		// rule adds 2 px letter spacing on top.
		chatHtmlContent.append("<h1>O R I C O D E   A I</h1>");
		chatHtmlContent.append("<p>SAP Development Made Smarter</p>");
		chatHtmlContent.append("<hr style='border: 1px solid #ff6b35; width: 200px;'>");
		chatHtmlContent.append("<p>Welcome! I'm your AI coding assistant for SAP ABAP development.</p>");
		// Each emoji above U+FFFF is written as a surrogate pair, two Java chars forming one
		// character. Splitting a pair leaves an invalid character.
		chatHtmlContent.append("<p style='font-size:12px; color:#666;'>\ud83d\udcd6 Explain | \ud83d\udd27 Improve | \ud83d\udc1b Find Bugs | "
				+ "\ud83d\udcdd Document | \u26a1 Optimize | \ud83e\uddea Test</p>");
		chatHtmlContent.append("</div>");

		// The buffer ends with the closing body and html tags, so text appended to it directly
		// after this point lands outside the body.
		chatHtmlContent.append("</body></html>");

		// Cleared along with the new page so copy indices start again at 0.
		codeBlocks.clear();
		// Cleared with the page, so the map holds no entry for a proposal ID from the old page.
		// The page's localStorage list of answered IDs is not cleared here, so an ID answered
		// before still has its buttons blocked after a new chat.
		pendingProposals.clear(); // Clear proposals when starting new chat

		// The buffer and both collections are already reset at this point. With no usable browser
		// the state is new but nothing on screen changes.
		if (chatBrowser != null && !chatBrowser.isDisposed()) {
			String html = chatHtmlContent.toString();
			// The length counts UTF-16 chars, not bytes; each surrogate-pair emoji counts as 2.
			logger.debug("CHATVIEW", "[Cyvovio] Setting HTML content, length: " + html.length());
			boolean success = chatBrowser.setText(html);
			// setText reports false when the content could not be set. The result is only logged,
			// and the scroll request below still runs.
			logger.debug("CHATVIEW", "[Cyvovio] Browser.setText returned: " + success);
			// Scroll to bottom after content loads
			chatBrowser.execute("scrollToBottom();");
		} else {
			// Only logged; no exception reaches the caller.
			logger.error("CHATVIEW", "[Cyvovio] chatBrowser is null or disposed!");
		}
	}
}
