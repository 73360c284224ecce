package com.cyvovio.eclipse.ai.ui;

import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

public class ChatView extends ViewPart {
	private Label statusLabel;
	/** Cumulative session cost tracked for delta computation against the SDK's cumulative total. */
	private double lastSdkSessionCost = 0.0;
	/** Last bucket (each $10) that has already emitted a spend warning for this session. */
	private int lastSpendWarnBucket = 0;

	/**
	 * Record usage reported by the SDK. The SDK reports the cost as a cumulative session
	 * total — we diff it against the last-seen value to attribute delta cost to this turn,
	 * then push token usage + cost into the UsageTracker. Also surfaces a session spend
	 * warning at every $10 bucket crossing (no hard cap, just a heads-up).
	 */
	private void recordSdkUsage(String sessionId, long inTok, long outTok, long cacheRead, long cacheWrite, double cumulativeCost) {
		// The SDK reports a running session total, so this turn's cost is the difference from the
		// last total seen. For example, a previous total of 1.20 and a new total of 1.50 give a
		// delta of 0.30.
		double delta = cumulativeCost - lastSdkSessionCost;
		if (delta < 0) {
			// Cumulative total went down: a new session started. Attribute the full
			// cumulative cost to this turn.
			delta = cumulativeCost;
		}
		// The baseline advances before any reporting, so a failure in the reports below does not
		// count the same cost again on the next call.
		lastSdkSessionCost = cumulativeCost;

		// Each report sits in its own try block that discards errors. A failure in one report does
		// not skip the others, the status line or the spend warning.
		try {
			// Record into local UsageTracker with pre-computed delta cost.
			com.cyvovio.eclipse.ai.api.AnthropicClient.getInstance().getUsageTracker()
				.trackUsageWithCost(getSelectedModelId(), (int) inTok, (int) outTok, (int) cacheRead, (int) cacheWrite, delta);
		} catch (Exception ignored) {}

		// BYOK usage report (Enterprise only).
		try {
			com.cyvovio.eclipse.ai.Activator activator = com.cyvovio.eclipse.ai.Activator.getDefault();
			org.eclipse.jface.preference.IPreferenceStore s = activator.getPreferenceStore();
			// The BYOK report is sent only when the preference is on and the enterprise
			// entitlement check passes. An exception from either check is discarded with the rest
			// of this block.
			if (s.getBoolean("cyvovio.byok.enabled")
					&& com.cyvovio.eclipse.ai.security.Entitlement.isEnterprise()) {
				reportByokUsage(getSelectedModelId(), inTok, outTok, cacheRead, cacheWrite);
			}
		} catch (Exception ignored) {}

		// v2 usage ledger — fire-and-forget POST to /api/usage/report, for both gateway
		// and BYOK modes.
		try {
			org.eclipse.jface.preference.IPreferenceStore ps2 =
				com.cyvovio.eclipse.ai.Activator.getDefault().getPreferenceStore();
			// The provider is the configured BYOK provider name when BYOK is on, and "gateway"
			// otherwise. The preference is read again here, independent of the block above.
			String v2Provider = ps2.getBoolean("cyvovio.byok.enabled")
				? ps2.getString("cyvovio.byok.provider")
				: "gateway";
			// The ledger receives the cumulative session total, not the per-turn delta recorded in
			// the tracker above.
			reportUsageV2(sessionId, getSelectedModelId(), v2Provider, inTok, outTok, cacheRead, cacheWrite, cumulativeCost);
		} catch (Exception ignored) {}

		// Live status-line update.
		if (statusLabel != null && !statusLabel.isDisposed()) {
			// A disposed SWT widget throws on setText, so the label is updated only while it is
			// alive.
			statusLabel.setText(String.format("$ %.4f  ·  out %d · cache %d",
				cumulativeCost, outTok, cacheRead));
		}

		// Threshold warnings at every $10 bucket. One warning per bucket per session.
		int currentBucket = (int) Math.floor(cumulativeCost / 10.0);
		// The bucket is floor(total / 10). A total of 23.50 is bucket 2, with a threshold of
		// $20.00. A turn that crosses several buckets at once produces one warning for the highest
		// bucket. A total that stays in the same bucket produces no repeat warning.
		if (currentBucket > lastSpendWarnBucket) {
			double threshold = currentBucket * 10.0;
			appendSystemMessage(String.format(
				"ℹ Session spend crossed $%.2f (current: $%.4f). No cap enforced — " +
				"this is a heads-up. Start a New Conversation whenever you want to reset the running total.",
				threshold, cumulativeCost));
			lastSpendWarnBucket = currentBucket;
		}
	}

	private long byokUsageSeq = 0L;
	private long byokUsageMonotonic = 0L;
	/** v2 turn_seq counter. */
	private long usageV2TurnSeq = 0L;

	/** Set once the backend answered 402 (monthly cap reached). */
	private volatile boolean usageV2CapHit = false;
	/** POST a per-turn usage record to the backend v2 ledger. Fire-and-forget. */
	private void reportUsageV2(String sessionId, String model, String provider,
	                          long inTok, long outTok, long cacheRead, long cacheWrite, double costUsd) {
		// The sequence number is taken on the calling thread before the worker starts, so each
		// request carries its own value, starting at 1.
		final long turnSeq = ++usageV2TurnSeq;
		// A null session id is sent as "unknown" so the JSON body always has a session string.
		final String sid = sessionId != null ? sessionId : "unknown";
		Thread t = new Thread(() -> {
			java.net.HttpURLConnection conn = null;
			try {
				com.cyvovio.eclipse.ai.Activator activator = com.cyvovio.eclipse.ai.Activator.getDefault();
				org.eclipse.jface.preference.IPreferenceStore store = activator.getPreferenceStore();
				String apiKey = com.cyvovio.eclipse.ai.security.SecureStore.get("cyvovio.apiKey");
				// Without an API key nothing is sent. The finally block still runs, with conn
				// still null.
				if (apiKey == null || apiKey.isEmpty()) return; // No key — nothing to bill against.

				String base = store.getString("cyvovio.backendUrl");
				if (base == null || base.isEmpty()) base = "https://api.examplecode.example";
				base = base.replaceAll("/+$", "");

				java.net.URL url = new java.net.URL(base + "/api/usage/report");
				conn = (java.net.HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				// The connect and read timeouts bound how long this worker thread can block on an
				// unreachable or slow backend.
				conn.setConnectTimeout(4000);
				conn.setReadTimeout(4000);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("X-API-Key", apiKey);

				// Hand-rolled JSON body.
				String body = String.format(java.util.Locale.ROOT,
					"{\"session_id\":%s,\"turn_seq\":%d,\"provider\":%s,\"model\":%s," +
					"\"input_tokens\":%d,\"output_tokens\":%d,\"cache_read_tokens\":%d,\"cache_write_tokens\":%d,\"usd_cost\":%f}",
					jsonString(sid), turnSeq, jsonString(provider), jsonString(model),
					inTok, outTok, cacheRead, cacheWrite, costUsd);

				try (java.io.OutputStream os = conn.getOutputStream()) {
					os.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
				}
				// getResponseCode completes the exchange and waits for the status. Only 402 is
				// acted on, and every other status is ignored.
				int code = conn.getResponseCode();
				// HTTP 402 = monthly cap reached.
				if (code == 402) {
					// This flag is written on the worker thread and read elsewhere, which is why
					// the field is volatile.
					usageV2CapHit = true;
					// This code runs off the UI thread, so the chat message is passed to ui(...)
					// instead of touching widgets directly.
					ui(() -> appendSystemMessage(
						"⚠ Monthly token cap reached. Contact your organization admin to increase the cap. " +
						"Future turns will be blocked until the cap is expanded or the cycle rolls over."));
				}
			} catch (Exception e) {
				// Swallow — backend ledger is best-effort.
			} finally {
				// The connection is released on every path, including the early return and any
				// exception.
				if (conn != null) conn.disconnect();
			}
		}, "examplecode-usage-v2");
		// A new thread is started for each report, and the caller does not wait for it or learn
		// its outcome.
		t.start();
	}

	/** Current SDK session id. */
	private volatile String sdkSessionId = null;

	private static final String SDK_SESSION_PREF_PREFIX = "sdk.session.";
	private static final String SDK_SUMMARY_PREF_PREFIX = "sdk.summary.";
	private static final String SDK_RECENT_PREF_PREFIX = "sdk.recent.";

	/**
	 * This is one complete style element. A rule here takes effect only where the generated chat
	 * HTML uses the matching class or element names.
	 */
	private static final String CHAT_CSS = 
		"<style>\n" +
		"  * { box-sizing: border-box; }\n" +
		"  body { font-family: 'Segoe UI', -apple-system, BlinkMacSystemFont, Arial, sans-serif; font-size: 14px; margin: 0; padding: 12px; background: linear-gradient(135deg, #fafbfc 0%, #f5f7fa 100%); color: #2d3748; line-height: 1.6; }\n" +
		"  .welcome { text-align: center; padding: 30px 20px; color: #555; background: white; border-radius: 16px; box-shadow: 0 4px 20px rgba(255,107,53,0.1); margin-bottom: 20px; }\n" +
		"  .welcome h1 { color: #ff6b35; margin: 10px 0; font-size: 20px; font-weight: 700; letter-spacing: 2px; }\n" +
		"  .welcome .logo { font-size: 40px; color: #ff6b35; text-shadow: 0 4px 12px rgba(255,107,53,0.3); }\n" +
		"  .message { margin: 12px 0; padding: 16px; border-radius: 12px; box-shadow: 0 2px 8px rgba(0,0,0,0.06); transition: transform 0.2s, box-shadow 0.2s; }\n" +
		"  .message:hover { transform: translateY(-1px); box-shadow: 0 4px 12px rgba(0,0,0,0.1); }\n" +
		"  .user-message { background: linear-gradient(135deg, #e3f2fd 0%, #bbdefb 100%); border-left: 4px solid #2196f3; }\n" +
		"  .assistant-message { background: linear-gradient(135deg, #ffffff 0%, #fff8f5 100%); border-left: 4px solid #ff6b35; }\n" +
		"  .system-message { background: linear-gradient(135deg, #fff3e0 0%, #ffe0b2 100%); border-left: 4px solid #ff9800; font-size: 13px; }\n" +
		"  .sender { font-weight: 600; margin-bottom: 8px; font-size: 13px; text-transform: uppercase; letter-spacing: 0.5px; }\n" +
		"  .sender.user { color: #1565c0; }\n" +
		"  .sender.assistant { color: #ff6b35; }\n" +
		"  .content { line-height: 1.7; }\n" +
		// BiDi isolation — every code-like element is forced LTR.
		"  .code-block, code.inline, .code-header { direction: ltr; text-align: left; unicode-bidi: isolate; }\n" +
		"  .code-block { position: relative; background: linear-gradient(180deg, #1e1e1e 0%, #252526 100%); color: #d4d4d4; padding: 16px; border-radius: 0 0 8px 8px; margin: 0 0 12px 0; font-family: 'Cascadia Code', 'Fira Code', 'Consolas', 'Monaco', monospace; font-size: 13px; overflow-x: auto; white-space: pre-wrap; word-wrap: break-word; box-shadow: 0 4px 12px rgba(0,0,0,0.15); }\n" +
		"  .code-header { display: flex; justify-content: space-between; align-items: center; background: linear-gradient(90deg, #2d2d2d 0%, #3c3c3c 100%); padding: 8px 14px; border-radius: 8px 8px 0 0; margin: 12px 0 0 0; border-bottom: 1px solid #404040; }\n" +
		"  .code-lang { color: #9cdcfe; font-size: 11px; text-transform: uppercase; font-weight: 600; letter-spacing: 0.5px; }\n" +
		"  .copy-btn { background: linear-gradient(135deg, #ff6b35 0%, #f7931e 100%); color: white; border: none; padding: 6px 14px; border-radius: 6px; cursor: pointer; font-size: 11px; font-weight: 600; transition: all 0.2s; box-shadow: 0 2px 6px rgba(255,107,53,0.3); }\n" +
		"  .copy-btn:hover { background: linear-gradient(135deg, #e55a2b 0%, #e8820d 100%); transform: translateY(-1px); box-shadow: 0 4px 10px rgba(255,107,53,0.4); }\n" +
		"  .copy-btn.copied { background: linear-gradient(135deg, #4caf50 0%, #66bb6a 100%); box-shadow: 0 2px 6px rgba(76,175,80,0.3); }\n" +
		"  .proposal-box { background: linear-gradient(135deg, #fafafa 0%, #f0f0f0 100%); border: 2px solid #ff6b35; border-radius: 12px; padding: 18px; margin: 14px 0; box-shadow: 0 4px 16px rgba(255,107,53,0.15); }\n" +
		"  .proposal-header { font-weight: 700; color: #ff6b35; margin-bottom: 12px; font-size: 15px; display: flex; align-items: center; gap: 8px; }\n" +
		"  .proposal-info { background: white; padding: 14px; border-radius: 8px; margin-bottom: 12px; font-size: 13px; border: 1px solid #e0e0e0; }\n" +
		"  .proposal-buttons { display: flex; gap: 12px; margin-top: 14px; }\n" +
		"  .accept-btn { background: linear-gradient(135deg, #4caf50 0%, #66bb6a 100%); color: white; border: none; padding: 10px 24px; border-radius: 8px; cursor: pointer; font-weight: 700; font-size: 13px; transition: all 0.2s; box-shadow: 0 3px 10px rgba(76,175,80,0.3); }\n" +
		"  .accept-btn:hover { background: linear-gradient(135deg, #43a047 0%, #5cb85c 100%); transform: translateY(-2px); box-shadow: 0 5px 15px rgba(76,175,80,0.4); }\n" +
		"  .accept-btn:disabled { background: #9e9e9e; cursor: not-allowed; opacity: 0.6; transform: none; box-shadow: none; }\n" +
		"  .reject-btn { background: linear-gradient(135deg, #f44336 0%, #e57373 100%); color: white; border: none; padding: 10px 24px; border-radius: 8px; cursor: pointer; font-weight: 700; font-size: 13px; transition: all 0.2s; box-shadow: 0 3px 10px rgba(244,67,54,0.3); }\n" +
		"  .reject-btn:hover { background: linear-gradient(135deg, #e53935 0%, #ef5350 100%); transform: translateY(-2px); box-shadow: 0 5px 15px rgba(244,67,54,0.4); }\n" +
		"  .reject-btn:disabled { background: #9e9e9e; cursor: not-allowed; opacity: 0.6; transform: none; box-shadow: none; }\n" +
		"  .tool-use { background: linear-gradient(135deg, #e8f5e9 0%, #c8e6c9 100%); border-left: 4px solid #4caf50; padding: 10px 14px; margin: 8px 0; border-radius: 8px; font-size: 13px; display: flex; align-items: center; gap: 8px; }\n" +
		"  .tool-result { background: linear-gradient(135deg, #e3f2fd 0%, #bbdefb 100%); border-left: 4px solid #2196f3; padding: 10px 14px; margin: 8px 0; border-radius: 8px; font-size: 13px; }\n" +
		"  .status { padding: 8px 14px; background: linear-gradient(135deg, #fff3e0 0%, #ffe0b2 100%); border-radius: 8px; margin: 8px 0; font-size: 13px; border-left: 4px solid #ff9800; }\n" +
		"  .credits { color: #888; font-size: 11px; margin-top: 8px; }\n" +
		"  pre { margin: 0; }\n" +
		// Markdown styles
		"  h1.md { color: #ff6b35; font-size: 1.8em; font-weight: 700; margin: 20px 0 12px 0; padding-bottom: 8px; border-bottom: 3px solid #ff6b35; }\n" +
		"  h2.md { color: #ff6b35; font-size: 1.5em; font-weight: 700; margin: 18px 0 10px 0; padding-bottom: 6px; border-bottom: 2px solid #ffb088; }\n" +
		"  h3.md { color: #e55a2b; font-size: 1.25em; font-weight: 600; margin: 16px 0 8px 0; }\n" +
		"  h4.md { color: #666; font-size: 1.1em; font-weight: 600; margin: 14px 0 6px 0; }\n" +
		"  strong { color: #1a1a2e; }\n" +
		"  em { color: #555; font-style: italic; }\n" +
		"  code.inline { background: linear-gradient(135deg, #f0f4f8 0%, #e8ecf0 100%); color: #e53935; padding: 3px 8px; border-radius: 5px; font-family: 'Cascadia Code', 'Fira Code', 'Consolas', monospace; font-size: 0.9em; border: 1px solid #ddd; }\n" +
		"  blockquote { border-left: 4px solid #ff6b35; background: linear-gradient(135deg, #fff8f5 0%, #fff0eb 100%); padding: 12px 16px; margin: 12px 0; border-radius: 0 8px 8px 0; font-style: italic; color: #555; }\n" +
		"  blockquote p { margin: 0; }\n" +
		"  hr.md { border: none; height: 2px; background: linear-gradient(90deg, #ff6b35, #f7931e, #ff6b35); margin: 20px 0; border-radius: 2px; }\n" +
		"  ul.md, ol.md { margin: 10px 0; padding-left: 24px; }\n" +
		"  ul.md li, ol.md li { margin: 6px 0; padding-left: 6px; }\n" +
		"  ul.md li::marker { color: #ff6b35; }\n" +
		"  ol.md li::marker { color: #ff6b35; font-weight: 600; }\n" +
		"  a { color: #1976d2; text-decoration: none; border-bottom: 1px dotted #1976d2; transition: all 0.2s; }\n" +
		"  a:hover { color: #ff6b35; border-bottom-color: #ff6b35; }\n" +
		"  table.md { border-collapse: collapse; width: 100%; margin: 12px 0; border-radius: 8px; overflow: hidden; box-shadow: 0 2px 8px rgba(0,0,0,0.1); }\n" +
		"  table.md th { background: linear-gradient(135deg, #ff6b35 0%, #f7931e 100%); color: white; padding: 12px 16px; text-align: left; font-weight: 600; }\n" +
		"  table.md td { padding: 10px 16px; border-bottom: 1px solid #e0e0e0; background: white; }\n" +
		"  table.md tr:hover td { background: #fff8f5; }\n" +
		"  .emoji { font-size: 1.1em; }\n" +
		"  .checkmark { color: #4caf50; }\n" +
		"  .crossmark { color: #f44336; }\n" +
		"  .warning { color: #ff9800; }\n" +
		// Inline thinking style
		"  .thinking-inline { background: linear-gradient(135deg, #fff8f5 0%, #fff0eb 100%); border-left: 3px solid #ff6b35; padding: 12px 16px; margin: 12px 0; border-radius: 0 8px 8px 0; font-size: 13px; color: #666; font-style: italic; }\n" +
		"  .thinking-inline .thinking-label { font-weight: 600; color: #ff6b35; font-style: normal; font-size: 12px; text-transform: uppercase; letter-spacing: 0.5px; margin-bottom: 4px; display: block; }\n" +
		"  .thinking-inline .thinking-content { line-height: 1.5; }\n" +
		// Standalone thinking message
		"  .thinking-message { padding: 12px 16px; margin: 12px 0; background: linear-gradient(135deg, #fff8f5 0%, #fff0eb 100%); border-left: 3px solid #ff6b35; border-radius: 0 8px 8px 0; }\n" +
		"  .thinking-message .thinking-dots { color: #ff6b35; font-weight: 600; animation: thinkingPulse 1.5s ease-in-out infinite; }\n" +
		"  @keyframes thinkingPulse { 0%, 100% { opacity: 0.5; } 50% { opacity: 1; } }\n" +
		// Pill buttons style
		"  .pill-buttons-container { margin: 16px 0; padding: 16px; background: linear-gradient(135deg, #f8f9fa 0%, #e9ecef 100%); border-radius: 12px; border: 1px solid #dee2e6; }\n" +
		"  .pill-buttons-container.answered { opacity: 0.7; }\n" +
		"  .pill-buttons-header { font-weight: 600; color: #495057; margin-bottom: 12px; font-size: 14px; }\n" +
		"  .pill-buttons-command { background: #2d2d2d; color: #9cdcfe; padding: 8px 12px; border-radius: 6px; font-family: 'Cascadia Code', 'Fira Code', monospace; font-size: 12px; margin-bottom: 12px; overflow-x: auto; }\n" +
		"  .pill-buttons-options { display: flex; flex-wrap: wrap; gap: 8px; }\n" +
		"  .pill-button { display: inline-flex; align-items: center; gap: 6px; padding: 10px 16px; border-radius: 20px; border: 2px solid #ff6b35; background: white; color: #ff6b35; font-weight: 600; font-size: 13px; cursor: pointer; transition: all 0.2s ease; }\n" +
		"  .pill-button:hover { background: linear-gradient(135deg, #ff6b35 0%, #f7931e 100%); color: white; transform: translateY(-2px); box-shadow: 0 4px 12px rgba(255,107,53,0.3); }\n" +
		"  .pill-button.selected { background: linear-gradient(135deg, #4caf50 0%, #66bb6a 100%); border-color: #4caf50; color: white; }\n" +
		"  .pill-button:disabled { opacity: 0.5; cursor: not-allowed; transform: none; }\n" +
		"  .pill-button-number { display: inline-flex; align-items: center; justify-content: center; width: 20px; height: 20px; background: rgba(255,107,53,0.15); border-radius: 50%; font-size: 11px; font-weight: 700; }\n" +
		"  .pill-button:hover .pill-button-number { background: rgba(255,255,255,0.25); }\n" +
		"  .pill-button.selected .pill-button-number { background: rgba(255,255,255,0.25); }\n" +
		"  .pill-button-description { font-size: 11px; color: #6c757d; margin-top: 4px; }\n" +
		"  .pill-buttons-container.answered .pill-button:not(.selected) { opacity: 0.4; }\n" +
		"  .pill-custom-input { display: flex; gap: 8px; margin-top: 12px; padding-top: 12px; border-top: 1px solid #dee2e6; }\n" +
		"  .pill-custom-input input { flex: 1; padding: 8px 12px; border: 1px solid #ced4da; border-radius: 8px; font-size: 13px; }\n" +
		"  .pill-custom-input input:focus { outline: none; border-color: #ff6b35; box-shadow: 0 0 0 3px rgba(255,107,53,0.15); }\n" +
		"  .pill-custom-submit { padding: 8px 16px; background: linear-gradient(135deg, #ff6b35 0%, #f7931e 100%); color: white; border: none; border-radius: 8px; font-weight: 600; cursor: pointer; transition: all 0.2s; }\n" +
		"  .pill-custom-submit:hover { transform: translateY(-1px); box-shadow: 0 4px 12px rgba(255,107,53,0.3); }\n" +
		"</style>\n";
}
