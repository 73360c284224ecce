package com.cyvovio.eclipse.ai.ui;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.connections.SAPConnection;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import com.cyvovio.eclipse.ai.mcp.McpAbapClient;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Cyvovio AI Chat View
 * Uses SWT Browser widget for full HTML/CSS control
 */
public class ChatView extends ViewPart {

	private Browser chatBrowser;
	private StringBuilder chatHtmlContent = new StringBuilder();
	private List<String> codeBlocks = new ArrayList<>();

	private Text inputField;
	private Combo sapProjectCombo;

	/** Pending deployment proposals: proposalId → proposal data */
	Map<String, ChatView.PendingProposal> pendingProposals = new ConcurrentHashMap<>();

	/**
	 * Internal data class for pending object deployment proposals.
	 */
	static class PendingProposal {
		/**
		 * Fields are package-private and mutable; method proposals overwrite some of them after
		 * construction.
		 */
		String objectType;
		String objectName;
		String sourceCode;
		String packageName;
		String transport;
		String description;
		// Chunked session fields
		String sessionId;
		boolean isChunked;
		// Method modification fields
		String methodKey; // Format: "CLASS.METHOD" to prevent duplicates

		PendingProposal(String objectType, String objectName, String sourceCode, String packageName, String transport,
				String description) {
			this.objectType = objectType;
			this.objectName = objectName;
			this.sourceCode = sourceCode;
			this.packageName = packageName;
			this.transport = transport;
			this.description = description;
			this.isChunked = false;
			this.sessionId = null;
			this.methodKey = null;
		}

		// Constructor for chunked sessions
		PendingProposal(String objectType, String objectName, String sessionId, String packageName, String transport,
				String description, boolean isChunked) {
			this.objectType = objectType;
			this.objectName = objectName;
			this.sourceCode = null;
			this.packageName = packageName;
			this.transport = transport;
			this.description = description;
			this.sessionId = sessionId;
			this.isChunked = isChunked;
		}
	}

	private IPartListener2 activeEditorPartListener;

	/**
	 * Append a deployment proposal box with Accept/Reject buttons to the chat.
	 */
	public void appendProposalBox(String proposalId, String objectType, String objectName, String sourceCode,
			String packageName, String transport, String description) {
		// Remove duplicate proposals for same object type+name
		String proposalKey = objectType + "_" + objectName;
		// The iterator of a ConcurrentHashMap allows it.remove() during the loop. At most one
		// pending proposal per type+name survives, and the new one is stored only after older ones
		// are gone.
		Iterator<Map.Entry<String, PendingProposal>> it = pendingProposals.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, PendingProposal> entry = it.next();
			PendingProposal existing = entry.getValue();
			if (existing.objectType.equals(objectType) && existing.objectName.equals(objectName)) {
				// Remove old proposal UI
				String oldId = entry.getKey();
				// The map entry is dropped even when the browser is gone; only the on-page box
				// removal is skipped.
				if (chatBrowser != null && !chatBrowser.isDisposed()) {
					chatBrowser.execute("var old = document.getElementById('proposal-" + escapeJs(oldId)
							+ "'); if(old) old.remove();");
				}
				it.remove();
			}
		}

		// Store the proposal
		pendingProposals.put(proposalId, new PendingProposal(objectType, objectName, sourceCode, packageName, transport,
				description));

		// Build styled proposal box HTML
		StringBuilder html = new StringBuilder();
		// Only HTML escaping here, since this is a plain attribute value. The removal scripts look
		// the box up again as 'proposal-' + id.
		html.append("<div id='proposal-").append(escapeHtml(proposalId)).append("' class='proposal-box'>");
		html.append("<div class='proposal-header'>📦 DEPLOYMENT PROPOSAL</div>");
		html.append("<div class='proposal-info'>");
		html.append("<strong>Object:</strong> ").append(escapeHtml(objectType)).append(" ")
				.append(escapeHtml(objectName)).append("<br>");
		// "$TMP" is shown only in the box; the stored proposal keeps packageName as given,
		// including null.
		html.append("<strong>Package:</strong> ").append(escapeHtml(packageName != null ? packageName : "$TMP"))
				.append("<br>");
		if (transport != null && !transport.isEmpty()) {
			html.append("<strong>Transport:</strong> ").append(escapeHtml(transport)).append("<br>");
		}
		html.append("<strong>Description:</strong> ")
				.append(escapeHtml(description != null ? description : "No description")).append("<br>");
		html.append("</div>");

		// Show code preview in collapsible details with scrollable <pre>
		if (sourceCode != null && !sourceCode.isEmpty()) {
			// Show first 1000 chars in preview
			String codePreview = sourceCode.length() > 1000 ? sourceCode.substring(0, 1000) + "\n... (truncated)"
					: sourceCode;
			html.append("<details open><summary style='cursor:pointer;color:#ff6b35;font-weight:bold;'>");
			html.append("📄 View Code Preview (click to collapse)</summary>");
			html.append("<pre class='code-block' style='max-height:300px;overflow:auto;white-space:pre-wrap;'>");
			html.append(escapeHtml(codePreview)).append("</pre>");
			html.append("</details>");
		} else {
			html.append("<div style='color:#888;font-style:italic;'>No source code provided</div>");
		}

		html.append("<div class='proposal-buttons'>");
		// JS-escape first for the double-quoted string literal, then HTML-escape because it sits
		// inside a single-quoted onclick attribute. The browser decodes entities before running
		// the handler, so for id a'b the attribute holds a\&#39;b, the script sees a\'b and gets
		// a'b back. Swapping the order would break this.
		html.append("<button class='accept-btn' onclick='acceptProposal(\"").append(escapeHtml(escapeJs(proposalId)))
				.append("\")'>✅ Accept & Deploy</button>");
		html.append("<button class='reject-btn' onclick='rejectProposal(\"").append(escapeHtml(escapeJs(proposalId)))
				.append("\")'>❌ Reject</button>");
		html.append("</div>");
		html.append("</div>");

		appendHtmlContent(html.toString());
	}

	/**
	 * Append a chunked deployment proposal box with Accept/Reject buttons.
	 */
	public void appendChunkedProposalBox(String proposalId, String objectType, String objectName, String sessionId,
			String packageName, String transport, String description, String codePreview, int totalChunks,
			int totalChars) {
		// Remove duplicate proposals for same object type+name
		String proposalKey = objectType + "_" + objectName;
		Iterator<Map.Entry<String, PendingProposal>> it = pendingProposals.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, PendingProposal> entry = it.next();
			PendingProposal existing = entry.getValue();
			if (existing.objectType.equals(objectType) && existing.objectName.equals(objectName)) {
				// Remove old proposal UI
				String oldId = entry.getKey();
				if (chatBrowser != null && !chatBrowser.isDisposed()) {
					chatBrowser.execute("var old = document.getElementById('proposal-" + escapeJs(oldId)
							+ "'); if(old) old.remove();");
				}
				it.remove();
			}
		}

		// Store the chunked proposal (sessionId instead of sourceCode)
		pendingProposals.put(proposalId, new PendingProposal(objectType, objectName, sessionId,
				packageName, transport, description, true)); // Mark as chunked

		StringBuilder html = new StringBuilder();
		html.append("<div id='proposal-").append(escapeHtml(proposalId)).append("' class='proposal-box'>");
		html.append("<div class='proposal-header'>📦 CHUNKED DEPLOYMENT PROPOSAL</div>");
		html.append("<div class='proposal-info'>");
		html.append("<strong>Object:</strong> ").append(escapeHtml(objectType)).append(" ")
				.append(escapeHtml(objectName)).append("<br>");
		html.append("<strong>Package:</strong> ").append(escapeHtml(packageName != null ? packageName : "$TMP"))
				.append("<br>");
		if (transport != null && !transport.isEmpty()) {
			html.append("<strong>Transport:</strong> ").append(escapeHtml(transport)).append("<br>");
		}
		html.append("<strong>Description:</strong> ")
				.append(escapeHtml(description != null ? description : "No description")).append("<br>");
		html.append("<strong>Session:</strong> ").append(escapeHtml(sessionId)).append("<br>");
		// Chunk and character counts are displayed only, not checked against the preview.
		html.append("<strong>Size:</strong> ").append(totalChunks).append(" chunks, ").append(totalChars)
				.append(" characters<br>");
		html.append("</div>");

		// Show code preview
		if (codePreview != null && !codePreview.isEmpty()) {
			String preview = codePreview.length() > 1000 ? codePreview.substring(0, 1000) + "\n... (truncated)"
					: codePreview;
			html.append("<details open><summary style='cursor:pointer;color:#ff6b35;font-weight:bold;'>");
			html.append("📄 View Code Preview (click to collapse)</summary>");
			html.append("<pre class='code-block' style='max-height:300px;overflow:auto;white-space:pre-wrap;'>");
			html.append(escapeHtml(preview)).append("</pre>");
			html.append("</details>");
		}

		html.append("<div class='proposal-buttons'>");
		html.append("<button class='accept-btn' onclick='acceptProposal(\"").append(escapeHtml(escapeJs(proposalId)))
				.append("\")'>✅ Accept & Deploy</button>");
		html.append("<button class='reject-btn' onclick='rejectProposal(\"").append(escapeHtml(escapeJs(proposalId)))
				.append("\")'>❌ Reject</button>");
		html.append("</div>");
		html.append("</div>");

		appendHtmlContent(html.toString());
	}

	/**
	 * Append a proposal box for method-level modifications.
	 */
	public void appendMethodModificationProposal(String proposalId, String className, String methodName,
			String newImplementation, String packageName, String transport, String codePreview) {
		// Remove duplicate proposals for same class+method
		String methodKey = className + "." + methodName;
		Iterator<Map.Entry<String, PendingProposal>> it = pendingProposals.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, PendingProposal> entry = it.next();
			PendingProposal existing = entry.getValue();
			// Method proposals are matched by methodKey, not by type+name. Other proposals leave
			// methodKey null, so the null check keeps them out of this match.
			if ("method".equals(existing.objectType) && existing.methodKey != null
					&& existing.methodKey.equals(methodKey)) {
				// Remove old proposal UI
				String oldId = entry.getKey();
				if (chatBrowser != null && !chatBrowser.isDisposed()) {
					chatBrowser.execute("var old = document.getElementById('proposal-" + escapeJs(oldId)
							+ "'); if(old) old.remove();");
				}
				it.remove();
				CyvovioLogger.getInstance().debug("CHATVIEW", "Removed duplicate proposal for " + methodKey);
			}
		}

		// Store the proposal in pendingProposals for tracking
		PendingProposal proposal = new PendingProposal("method", methodKey, newImplementation, packageName, transport,
				"Method modification: " + className + "." + methodName);
		proposal.objectType = "method";
		proposal.objectName = className;
		proposal.methodKey = methodKey;
		pendingProposals.put(proposalId, proposal);

		StringBuilder html = new StringBuilder();
		html.append("<div id='proposal-").append(escapeHtml(proposalId)).append("' class='proposal-box'>");
		html.append("<div class='proposal-header'>📝 METHOD MODIFICATION PROPOSAL</div>");
		html.append("<div class='proposal-info'>");
		html.append("<strong>Class:</strong> ").append(escapeHtml(className)).append("<br>");
		html.append("<strong>Method:</strong> ").append(escapeHtml(methodName)).append("<br>");
		html.append("<strong>Package:</strong> ").append(escapeHtml(packageName != null ? packageName : "$TMP"))
				.append("<br>");
		if (transport != null && !transport.isEmpty()) {
			html.append("<strong>Transport:</strong> ").append(escapeHtml(transport)).append("<br>");
		}
		// The size counts the full newImplementation, and 0 when it is null. codePreview below is
		// shown without the 1000-character cap, in a 400px scroll box.
		html.append("<strong>Code Size:</strong> ").append(newImplementation != null ? newImplementation.length() : 0)
				.append(" characters<br>");
		html.append("</div>");

		// Show code preview
		if (codePreview != null && !codePreview.isEmpty()) {
			html.append(
					"<details open><summary style='cursor:pointer;color:#ff6b35;font-weight:bold;'>📄 View Changes (click to collapse)</summary>");
			html.append(
					"<pre class='code-block' style='max-height:400px;overflow:auto;white-space:pre-wrap;font-family:monospace;'>");
			html.append(escapeHtml(codePreview)).append("</pre>");
			html.append("</details>");
		}

		html.append("<div class='proposal-buttons'>");
		html.append("<button class='accept-btn' onclick='acceptProposal(\"").append(escapeHtml(escapeJs(proposalId)))
				.append("\")'>✅ Accept & Deploy</button>");
		html.append("<button class='reject-btn' onclick='rejectProposal(\"").append(escapeHtml(escapeJs(proposalId)))
				.append("\")'>❌ Reject</button>");
		html.append("</div>");
		html.append("</div>");

		appendHtmlContent(html.toString());
	}

	/** Append HTML content and update the browser (runs on the UI thread) */
	private void appendHtmlContent(String html) {
		// setText replaces the whole page, so all script state in it is reset on every append. The
		// two execute calls after it restore pill states and the scroll position.
		Runnable updateRunnable = () -> {
			if (chatBrowser != null && !chatBrowser.isDisposed()) {
				// Insert before </body> tag (which already exists from initializeChatHtml)
				String current = chatHtmlContent.toString();
				// Splices new content before the last </body>. For "<html><body></body></html>"
				// bodyEnd is 12, the prefix is kept, html is added, and the tags are closed again.
				// A value of 0 or -1 falls through to a plain append.
				int bodyEnd = current.lastIndexOf("</body>");
				if (bodyEnd > 0) {
					chatHtmlContent = new StringBuilder(current.substring(0, bodyEnd));
					chatHtmlContent.append(html);
					chatHtmlContent.append("</body></html>");
				} else {
					// Fallback: just append (shouldn't happen if initializeChatHtml was called)
					chatHtmlContent.append(html);
				}
				chatBrowser.setText(chatHtmlContent.toString());
				chatBrowser.execute("restorePillStates();");
				chatBrowser.execute("scrollToBottom();");
			}
		};

		// Ensure we're on the UI thread
		Display display = Display.getDefault();
		// chatHtmlContent is read and replaced only inside the runnable, so it is touched only on
		// the UI thread. Off that thread the call returns before the page has changed.
		if (Thread.currentThread() == display.getThread()) {
			updateRunnable.run();
		} else {
			display.asyncExec(updateRunnable);
		}
	}

	/** Clear chat HTML and code blocks */
	private void clearChatHtml() {
		// Pending proposals are dropped along with the page. No entry then remains for a box that
		// is no longer shown.
		codeBlocks.clear();
		pendingProposals.clear();
		initializeChatHtml();
	}

	/** Escape HTML special characters */
	private String escapeHtml(String text) {
		if (text == null)
			return "";
		// "&" must be replaced first, or the entities made by later replacements would be escaped
		// again. "<" must become "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'",
				"&#39;");
	}

	/** Escape text for use inside a JavaScript string literal */
	private String escapeJs(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003C"); break;
			case '>': sb.append("\\u003E"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04X", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	@Override
	public void setFocus() {
		// Assumes the input field already exists when focus is requested.
		inputField.setFocus();
	}

	/**
	 * Install a listener on the active workbench window that watches editor focus
	 * changes and keeps the SAP project combo in sync with the open editor.
	 * Falls back gracefully if the PartService is unavailable.
	 */
	private void installActiveEditorProjectListener() {
		try {
			IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			// Without an active window or part service, no listener is installed and the combo
			// never follows the editor.
			if (win == null || win.getPartService() == null)
				return;

			activeEditorPartListener = new IPartListener2() {
				@Override
				public void partActivated(IWorkbenchPartReference ref) {
					handlePartRef(ref);
				}

				@Override
				public void partBroughtToTop(IWorkbenchPartReference ref) {
					handlePartRef(ref);
				}

				@Override
				public void partVisible(IWorkbenchPartReference ref) {
				}

				@Override
				public void partHidden(IWorkbenchPartReference ref) {
				}

				@Override
				public void partOpened(IWorkbenchPartReference ref) {
				}

				@Override
				public void partClosed(IWorkbenchPartReference ref) {
				}

				@Override
				public void partDeactivated(IWorkbenchPartReference ref) {
				}

				@Override
				public void partInputChanged(IWorkbenchPartReference ref) {
					handlePartRef(ref);
				}
			};

			win.getPartService().addPartListener(activeEditorPartListener);

			// Also clean up the listener when the browser is disposed
			if (chatBrowser != null) {
				// The part listener lives as long as the browser. Failures while removing it are
				// ignored.
				chatBrowser.addDisposeListener(e -> {
					try {
						IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						if (w != null && w.getPartService() != null && activeEditorPartListener != null) {
							w.getPartService().removePartListener(activeEditorPartListener);
						}
					} catch (Exception ex2) {
						// ignore
					}
				});
			}
		} catch (Exception e) {
			CyvovioLogger.getInstance().warn("CHATVIEW", "Failed to install active editor listener: " + e.getMessage());
		}
	}

	/**
	 * Inspect a workbench part reference. If it corresponds to an editor whose
	 * project differs from the currently-selected SAP project, update the combo
	 * automatically.
	 */
	private void handlePartRef(IWorkbenchPartReference ref) {
		if (ref == null)
			return;
		try {
			// false: the part is not restored or created. A part not yet materialized gives null
			// and fails the instanceof test.
			IWorkbenchPart part = ref.getPart(false);
			if (!(part instanceof IEditorPart))
				return;
			IEditorPart editor = (IEditorPart) part;
			IEditorInput input = editor.getEditorInput();

			// Resolve IProject from editor
			IProject project = null;
			if (input instanceof IAdaptable) {
				// Inputs that do not adapt to a workspace resource leave project null, and the
				// combo stays as it is.
				IResource res = (IResource) ((IAdaptable) input).getAdapter(IResource.class);
				if (res != null)
					project = res.getProject();
			}
			if (project == null)
				return;

			String projectName = project.getName();
			// Check if this project has a configured SAP connection
			SAPConnectionManager mgr = SAPConnectionManager.getInstance();
			SAPConnection conn = mgr.getConnection(projectName);
			if (conn == null || !conn.isConfigured())
				return;

			if (sapProjectCombo == null || sapProjectCombo.isDisposed())
				return;
			int currentIdx = sapProjectCombo.getSelectionIndex();
			String currentName = null;
			// Index 0 is the "Select SAP..." placeholder. currentName stays null there, so any
			// configured project replaces it.
			if (currentIdx > 0) {
				String displayName = sapProjectCombo.getItem(currentIdx);
				// Display text carries the status markers added in refreshSapProjectCombo and must
				// be stripped before comparing names.
				currentName = stripStatusIndicator(displayName);
			}

			if (projectName.equals(currentName))
				return; // already correct

			CyvovioLogger.getInstance()
					.info("CHATVIEW", "Active editor switched to SAP project '" + projectName + "' — auto-updating combo (was '"
							+ currentName + "')");

			final String finalProjectName = projectName;
			// Deferred to a later UI event. Firing SWT.Selection runs the combo's own selection
			// listeners, as if the user had picked the project.
			Display.getDefault().asyncExec(() -> {
				selectSapProjectInCombo(finalProjectName);
				// Fire a selection event as if the user had picked the project
				if (sapProjectCombo != null && !sapProjectCombo.isDisposed()) {
					Event evt = new Event();
					evt.widget = sapProjectCombo;
					sapProjectCombo.notifyListeners(SWT.Selection, evt);
				}
			});

		} catch (Exception e) {
			CyvovioLogger.getInstance().warn("CHATVIEW", "handlePartRef failed: " + e.getMessage());
		}
	}

	/**
	 * Restore the last selected SAP project from preferences
	 */
	private void restoreLastSapProject() {
		// An unset preference key gives the empty string, which is skipped like null.
		String lastProject = Activator.getDefault().getPreferenceStore().getString("cyvovio.lastSapProject");

		if (lastProject != null && !lastProject.isEmpty()) {
			// Check if the project is configured
			SAPConnectionManager connMgr = SAPConnectionManager.getInstance();
			SAPConnection conn = connMgr.getConnection(lastProject);

			if (conn != null && conn.isConfigured()) {
				// Select the project in the combo
				selectSapProjectInCombo(lastProject);

				// The combo selection and session project are set before connecting, so the
				// connection starts for the project already shown as selected.
				connMgr.setSessionProject(lastProject);

				// Connect automatically
				connectToSapProject(lastProject);
			}
		}
	}

	/**
	 * Refresh the SAP project combo with current configurations
	 */
	private void refreshSapProjectCombo() {
		if (sapProjectCombo == null || sapProjectCombo.isDisposed()) {
			return;
		}

		sapProjectCombo.removeAll();
		sapProjectCombo.add("🔌 Select SAP...");

		SAPConnectionManager connMgr = SAPConnectionManager.getInstance();
		McpAbapClient mcpClient = McpAbapClient.getInstance();
		String connectedProject = mcpClient.getConnectedProject();

		List<SAPConnection> allConnections = connMgr.getAllConnections();
		int selectIndex = 0;

		for (int i = 0; i < allConnections.size(); i++) {
			SAPConnection conn = allConnections.get(i);
			String projectName = conn.getProjectName();
			String displayName;

			// Marker priority is: connected, then configured and enabled, then URL and username
			// only, then not configured. The connected project wins even if it no longer counts as
			// configured.
			if (projectName.equals(connectedProject)) {
				displayName = "🟢 " + projectName;
				// With three connections and the second connected, selectIndex is 2.
				selectIndex = i + 1; // +1 for the default "Select SAP..." item
			} else if (conn.isConfigured() && conn.isEnabled()) {
				displayName = "⚪ " + projectName;
			} else if (conn.getSapUrl() != null && !conn.getSapUrl().isEmpty()
					&& conn.getSapUsername() != null && !conn.getSapUsername().isEmpty()) {
				// Has URL and username but is not fully configured - prompt for password
				displayName = "🟨 " + projectName + " (enter password)";
			} else {
				displayName = "⚠️ " + projectName + " (not configured)";
			}
			sapProjectCombo.add(displayName);
		}

		// Stays 0, the placeholder, when no listed project is connected.
		sapProjectCombo.select(selectIndex);
	}

	/**
	 * Connect to a SAP project
	 */
	private void connectToSapProject(String projectName) {
		SAPConnectionManager connMgr = SAPConnectionManager.getInstance();
		SAPConnection conn = connMgr.getConnection(projectName);

		if (conn != null && conn.isConfigured()) {
			setStatus("Connecting...", true);
			appendToChat("\n🔌 Connecting to " + projectName + "...\n");

			// Connect in background
			Job connectJob = new Job("Connecting to SAP") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						McpAbapClient mcpClient = McpAbapClient.getInstance();
						String result = mcpClient.reconnectForProject(projectName);

						// The job runs on a worker thread, so chat, combo and status updates go
						// through asyncExec.
						Display.getDefault().asyncExec(() -> {
							// A result text starting with "Error" reports failure without an
							// exception. Thrown failures take the catch path below.
							if (result.startsWith("Error")) {
								appendToChat("❌ " + result + "\n");
							} else {
								appendToChat("✅ Connected to " + projectName + "\n");
							}
							refreshSapProjectCombo();
							setStatus("Ready", false);
						});

						return Status.OK_STATUS;
					} catch (Exception e) {
						Display.getDefault().asyncExec(() -> {
							appendToChat("❌ Connection failed: " + e.getMessage() + "\n");
							setStatus("Error", false);
						});
						// A cancel status rather than an error status, so the Jobs framework does
						// not report it. The failure is already shown in the chat.
						return Status.CANCEL_STATUS;
					}
				}
			};
			connectJob.schedule();
		} else {
			// No job is scheduled here; the user only gets configuration guidance.
			appendToChat("\n⚠️ Project " + projectName + " is not fully configured.\n");
			appendToChat("   Go to Window → Preferences → Cyvovio AI → SAP Connections to configure it.\n");
			appendToChat("   Required: SAP URL, Client, Username, Password\n\n");
		}
	}

}
