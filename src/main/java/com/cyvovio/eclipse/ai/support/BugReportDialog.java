/*
 * A modal JFace dialog that collects a bug description, contact email, optional name, priority and
 * two include toggles, then POSTs a JSON bundle built by BugReportBundle to the backend support
 * endpoint. createDialogArea builds the form and wires a preview that refreshes on edits.
 * buttonPressed validates input and hands off to submit, which disables the send button and runs
 * the HTTP call on a daemon thread. The outcome is queued back to the UI thread with asyncExec,
 * which updates the status line and relabels the button. The submitting and submitted flags turn
 * repeat OK presses into no-ops while sending and into a close after success.
 */
package com.cyvovio.eclipse.ai.support;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.security.MachineIdManager;
import com.cyvovio.eclipse.ai.security.SecureStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Form for pushing a bug report to {@code POST /api/support/bug-report}.
 *
 * <p>The dialog shows a live preview of what the report will contain.
 *
 * <p>SWT/JFace contract: controls are accessed only from the UI
 * thread; the async POST runs on a daemon thread; results marshal back
 * via {@link Display#asyncExec}.</p>
 */
public class BugReportDialog extends Dialog {

	/**
	 * Passed unchanged to both BugReportBundle.buildPreview and BugReportBundle.buildJson.
	 */
	private final String chatId;

	private Text descriptionText;
	private Text emailText;
	private Text nameText;
	private Combo priorityCombo;
	private Button includeLogsCheck;
	private Button includeChatCheck;
	private Label previewLabel;
	private Label statusLabel;
	private Button sendButton;

	/**
	 * In the shown code both flags are written only on the UI thread, in submit and inside the
	 * asyncExec callback.
	 */
	private volatile boolean submitting = false;
	private volatile boolean submitted = false;

	public BugReportDialog(Shell parentShell, String chatId) {
		super(parentShell);
		this.chatId = chatId;
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Report a bug — Cyvovio AI");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(640, 720);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 16;
		layout.marginHeight = 16;
		layout.verticalSpacing = 8;
		container.setLayout(layout);

		Label header = new Label(container, SWT.NONE);
		header.setText("Send a bug report to Cyvovio support. Reference the case code in follow-ups.");
		header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label descLabel = new Label(container, SWT.NONE);
		descLabel.setText("What went wrong? (min 5 chars, max 8000)");
		descriptionText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		GridData descData = new GridData(SWT.FILL, SWT.FILL, true, true);
		descData.heightHint = 140;
		descriptionText.setLayoutData(descData);
		descriptionText.setMessage("Steps to reproduce, expected vs actual, anything you tried…");

		// Contact row.
		Composite contact = new Composite(container, SWT.NONE);
		contact.setLayout(new GridLayout(2, false));
		contact.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label emailLabel = new Label(contact, SWT.NONE);
		emailLabel.setText("Your email:");
		emailText = new Text(contact, SWT.BORDER);
		emailText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		emailText.setMessage("john.doe@example.com");
		// readDefaultEmail returns an empty string, so the field opens empty and shows the
		// placeholder hint.
		emailText.setText(readDefaultEmail());

		Label nameLabel = new Label(contact, SWT.NONE);
		nameLabel.setText("Your name (optional):");
		nameText = new Text(contact, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label priorityLabel = new Label(contact, SWT.NONE);
		priorityLabel.setText("Priority:");
		priorityCombo = new Combo(contact, SWT.DROP_DOWN | SWT.READ_ONLY);
		priorityCombo.setItems(new String[] {
			"Low — non-urgent, whenever you can",
			"Medium — impacts my work but I have a workaround (default)",
			"High — blocks my daily work",
			"Critical — production down / severe blocker"
		});
		// Index 1 is the Medium entry, which matches the "medium" fallback in selectedPriority.
		priorityCombo.select(1);
		priorityCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Attachment toggles.
		Label incLabel = new Label(container, SWT.NONE);
		incLabel.setText("What to include in the report:");
		includeLogsCheck = new Button(container, SWT.CHECK);
		includeLogsCheck.setText("Include MCP + plugin log tails (last 1000 lines each, secrets stripped)");
		includeLogsCheck.setSelection(true);
		includeChatCheck = new Button(container, SWT.CHECK);
		includeChatCheck.setText("Include recent chat history (last 20 turns, secrets stripped)");
		includeChatCheck.setSelection(true);

		// Preview.
		Label previewHeader = new Label(container, SWT.NONE);
		previewHeader.setText("What we'll send:");
		previewLabel = new Label(container, SWT.BORDER | SWT.WRAP);
		GridData previewData = new GridData(SWT.FILL, SWT.FILL, true, true);
		previewData.heightHint = 180;
		previewLabel.setLayoutData(previewData);
		previewLabel.setBackground(previewLabel.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		// Called once before the listeners are attached so the preview is filled when the dialog
		// opens. It reads both check boxes, so they must already exist at this point.
		refreshPreview();

		includeLogsCheck.addListener(SWT.Selection, e -> refreshPreview());
		includeChatCheck.addListener(SWT.Selection, e -> refreshPreview());
		// Only these three controls drive the preview because buildPreview takes just the email
		// and the two toggles. Edits to the description, name or priority do not change it.
		emailText.addListener(SWT.Modify, e -> refreshPreview());

		// Status line.
		statusLabel = new Label(container, SWT.WRAP);
		GridData statusData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		statusData.heightHint = 40;
		statusLabel.setLayoutData(statusData);

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Marked as the default button so Enter triggers it. The reference is kept so submit and
		// the callback can relabel and disable it.
		sendButton = createButton(parent, IDialogConstants.OK_ID, "Send report", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// After a successful send the same OK button reads "Close", so pressing it again
			// closes the dialog instead of resending.
			if (submitted) { close(); return; }
			if (submitting) return;
			String desc = descriptionText.getText().trim();
			String email = emailText.getText().trim();
			// Length is counted after trimming, so "  bug  " becomes "bug" (3 chars) and is
			// rejected.
			if (desc.length() < 5) {
				setStatus("⚠ Description too short — say what went wrong (min 5 chars).", true);
				return;
			}
			if (!email.contains("@") || !email.contains(".")) {
				setStatus("⚠ Enter a valid email so we can confirm the case with you.", true);
				return;
			}
			submit(desc, email, nameText.getText().trim(), selectedPriority(),
				includeLogsCheck.getSelection(), includeChatCheck.getSelection());
			return;
		}
		super.buttonPressed(buttonId);
	}

	private void refreshPreview() {
		// Guards against use before the label is built or after the dialog is disposed. A missing
		// email field yields an empty email.
		if (previewLabel == null || previewLabel.isDisposed()) return;
		String email = emailText == null ? "" : emailText.getText().trim();
		String preview = BugReportBundle.buildPreview(chatId, email,
			includeLogsCheck.getSelection(), includeChatCheck.getSelection());
		previewLabel.setText(preview);
	}

	private void setStatus(String msg, boolean isError) {
		if (statusLabel == null || statusLabel.isDisposed()) return;
		statusLabel.setText(msg);
		statusLabel.setForeground(statusLabel.getDisplay().getSystemColor(
			isError ? SWT.COLOR_RED : SWT.COLOR_DARK_GREEN));
	}

	private String selectedPriority() {
		// Also covers getSelectionIndex returning -1 when nothing is selected, through the default
		// branch.
		if (priorityCombo == null || priorityCombo.isDisposed()) return "medium";
		switch (priorityCombo.getSelectionIndex()) {
			case 0: return "low";
			case 1: return "medium";
			case 2: return "high";
			case 3: return "critical";
			default: return "medium";
		}
	}

	private void submit(String description, String email, String userName,
						String priority, boolean includeLogs, boolean includeChat) {
		// Set before the worker starts so a second OK press returns early in buttonPressed.
		submitting = true;
		if (sendButton != null && !sendButton.isDisposed()) {
			sendButton.setEnabled(false);
			sendButton.setText("Sending…");
		}
		setStatus("Submitting report…", false);

		// The network call runs off the UI thread so the dialog stays responsive. No widget is
		// touched here, only the captured parameters.
		Thread t = new Thread(() -> {
			String resultCode = null;
			String resultMsg = null;
			String errText = null;
			try {
				String json = BugReportBundle.buildJson(description, chatId, email, userName,
					priority, includeLogs, includeChat);
				String[] resp = postBugReport(json);
				// The status code arrives as a string, so any 2xx code such as "201" counts as
				// success.
				if (resp[0].startsWith("2")) {
					resultCode = extractJsonString(resp[1], "case_code");
					resultMsg = extractJsonString(resp[1], "message");
				} else {
					errText = "HTTP " + resp[0] + ": " + resp[1];
				}
			} catch (Throwable ex) {
				errText = ex.getClass().getSimpleName() + ": " + ex.getMessage();
			}
			final String fCode = resultCode;
			final String fMsg = resultMsg;
			final String fErr = errText;
			// Widgets may be disposed by the time this runs. setStatus and the isDisposed checks
			// make the update a no-op in that case.
			Display.getDefault().asyncExec(() -> {
				submitting = false;
				if (fErr != null) {
					setStatus("❌ Failed: " + fErr, true);
					if (sendButton != null && !sendButton.isDisposed()) {
						sendButton.setEnabled(true);
						sendButton.setText("Send report");
					}
				} else {
					submitted = true;
					// The server message is preferred. If both fields are missing, the text reads
					// "Bug report submitted as null.".
					String msg = fMsg != null ? fMsg
						: "Bug report submitted as " + fCode + ".";
					setStatus("✅ " + msg, false);
					if (sendButton != null && !sendButton.isDisposed()) {
						sendButton.setEnabled(true);
						sendButton.setText("Close");
					}
				}
			});
		}, "cyvovio-bug-report");
		// A daemon thread does not keep the JVM alive while a request is still pending.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * POST the JSON bundle to the support endpoint. Returns a 2-element
	 * array: [statusCode, body].
	 */
	private String[] postBugReport(String jsonBody) throws Exception {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		String backend = store.getString("cyvovio.backendUrl");
		if (backend == null || backend.isEmpty()) {
			// Used whenever the preference is unset or empty.
			backend = "https://api.backend.example";
		}
		// The API key header is sent only when a non-empty key is stored.
		String apiKey = SecureStore.get("cyvovio.apiKey");

		URL url = new URL(backend + "/api/support/bug-report");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// The timeouts cap the connect phase at 15 s and each read at 30 s, which bounds how long
		// the dialog shows "Sending…".
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		conn.setRequestProperty("Accept", "application/json");
		if (apiKey != null && !apiKey.isEmpty()) {
			conn.setRequestProperty("X-API-Key", apiKey);
		}
		// Machine headers are best-effort; failures are ignored.
		try {
			conn.setRequestProperty("X-Machine-Id", MachineIdManager.getMachineId());
			conn.setRequestProperty("X-Station-Hostname", MachineIdManager.getHostname());
		} catch (Throwable ignored) {}

		byte[] payload = jsonBody.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count, not the character count. "é" is one char but two
		// bytes, and the writer below uses the same charset, so the two agree.
		conn.setRequestProperty("Content-Length", String.valueOf(payload.length));
		try (OutputStreamWriter w = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
			w.write(jsonBody);
		}
		int status = conn.getResponseCode();
		StringBuilder body = new StringBuilder();
		// Non-2xx bodies are read from the error stream. Read failures are swallowed, so the
		// status is still returned with whatever body was collected. Lines are joined without
		// separators.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
			status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream(),
			StandardCharsets.UTF_8))) {
			String line;
			while ((line = br.readLine()) != null) body.append(line);
		} catch (Exception ignored) {}
		return new String[] { String.valueOf(status), body.toString() };
	}

	private String readDefaultEmail() {
		// Empty default; the user types the email.
		return "";
	}

	/** Tiny JSON string-value extractor. */
	private static String extractJsonString(String json, String key) {
		// Finds the first occurrence of the quoted key anywhere in the text, then returns the
		// string that starts at the first quote after the following colon. For
		// {"case_code":"BR-7"} with key case_code, the needle is found at 1, the colon at 12 and
		// the opening quote at 13, so the result is "BR-7". A backslash copies the next character
		// literally, so \n yields "n". An unterminated value returns the rest of the text.
		if (json == null) return null;
		String needle = "\"" + key + "\"";
		int i = json.indexOf(needle);
		if (i < 0) return null;
		int colon = json.indexOf(':', i);
		if (colon < 0) return null;
		int start = json.indexOf('"', colon + 1);
		if (start < 0) return null;
		int end = start + 1;
		StringBuilder sb = new StringBuilder();
		while (end < json.length()) {
			char c = json.charAt(end);
			if (c == '\\' && end + 1 < json.length()) {
				sb.append(json.charAt(end + 1));
				end += 2;
				continue;
			}
			// An unescaped quote ends the value. Escaped quotes are consumed by the branch above
			// and never reach this check.
			if (c == '"') break;
			sb.append(c);
			end++;
		}
		return sb.toString();
	}
}
