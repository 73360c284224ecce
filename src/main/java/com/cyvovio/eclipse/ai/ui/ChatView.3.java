package com.cyvovio.eclipse.ai.ui;

import com.cyvovio.eclipse.ai.agent.ClaudeAgentHost;
import com.cyvovio.eclipse.ai.history.ChatHistoryDialog;
import com.cyvovio.eclipse.ai.history.ChatHistoryService;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import com.cyvovio.eclipse.ai.security.SeatClaimSignal;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

/**
 * Eclipse view that holds the chat input, the send, stop and attach controls, a status label and
 * the list of files to attach to the next message.
 */
public class ChatView extends ViewPart {
	private Text inputField;
	private Button sendButton;
	/**
	 * Count of SDK turns still expected; stopProcessing resets it to zero.
	 */
	private int pendingSdkTurns = 0;
	private Button stopButton;
	private Button attachButton;
	private Label statusLabel;
	private ClaudeAgentHost sdkHost;
	/**
	 * Volatile so a stop set on the UI thread is seen by any other thread that reads the flag.
	 */
	private volatile boolean stopRequested = false;
	private Thread currentThread = null;

	// Whether the loading status is currently shown
	private boolean isAnimating = false;
	private static final CyvovioLogger logger = CyvovioLogger.getInstance();

	// Attached files list
	private List<String> attachedFiles = new ArrayList<>();

	/**
	 * Creates a quick action button with standard styling
	 */
	private void createQuickActionButton(Composite parent, String text, String tooltip,
			Runnable action) {
		Button btn = new Button(parent, SWT.PUSH);
		btn.setText(text);
		btn.setToolTipText(tooltip);
		// The fixed width hint of 90 keeps quick action buttons the same size whatever their
		// label.
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.widthHint = 90;
		btn.setLayoutData(gd);
		btn.addListener(SWT.Selection, e -> action.run());
	}

	/**
	 * Creates a template dropdown button with a menu of options
	 */
	private void createTemplateDropdown(Composite parent, String buttonText,
			String[][] options) {
		Button btn = new Button(parent, SWT.PUSH);
		// Only the label gets the arrow; the plain buttonText is what reaches
		// handleTemplateSelection as the category.
		btn.setText(buttonText + " ▼");
		btn.setToolTipText("Click to see " + buttonText + " templates");
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.widthHint = 110;
		btn.setLayoutData(gd);

		btn.addListener(SWT.Selection, e -> {
			// A new menu is built on every click, so each row of options must have at least two
			// entries, name then description.
			Menu menu = new Menu(btn);

			for (String[] option : options) {
				String name = option[0];
				String description = option[1];

				MenuItem item = new MenuItem(menu, SWT.PUSH);
				item.setText(name);
				item.addListener(SWT.Selection, event -> {
					handleTemplateSelection(buttonText, name, description);
				});
			}

			// Show menu below button
			Point loc = btn.toDisplay(0, btn.getSize().y);
			menu.setLocation(loc);
			menu.setVisible(true);
		});
	}

	/**
	 * Handle template selection from dropdown
	 */
	private void handleTemplateSelection(String category, String templateName, String description) {
		// Separator rows start with "──" or have an empty description; returning here means
		// choosing one sends nothing.
		if (templateName.startsWith("──") || description.isEmpty()) {
			return; // Skip separators
		}

		// Build a detailed prompt based on the template
		String prompt = buildDetailedTemplatePrompt(category, templateName, description);

		// Set the prompt in input field and auto-send
		inputField.setText(prompt);

		// Auto-send the message
		sendMessage();
	}

	/**
	 * Build detailed prompt from template selection
	 */
	private String buildDetailedTemplatePrompt(String category, String templateName, String description) {
		StringBuilder prompt = new StringBuilder();

		// Handle specific templates with detailed prompts
		if (templateName.equals(".env")) {
			prompt.append("Create a .env file for a Vue/React project that connects to SAP OData services.\n\n");
			prompt.append("Include these variables:\n");
			prompt.append("- SAP_HOST (SAP server hostname)\n");
			prompt.append("- SAP_USERNAME (SAP user for basic auth)\n");
			prompt.append("- SAP_PASSWORD (SAP password)\n");
			prompt.append("- SAP_CLIENT (SAP client number, default 100)\n\n");
			prompt.append("Add comments explaining each variable and security best practices.");
			return prompt.toString();
		}

		if (templateName.equals(".env.example")) {
			prompt.append("Create a .env.example file (safe to commit to git) for a Vue/React project.\n\n");
			prompt.append("Include placeholder values for:\n");
			prompt.append("- SAP_HOST=your-sap-server.example.com\n");
			prompt.append("- SAP_USERNAME=your_username\n");
			prompt.append("- SAP_PASSWORD=your_password\n");
			prompt.append("- SAP_CLIENT=100\n\n");
			prompt.append("Add comments explaining each variable and how to set them up.");
			return prompt.toString();
		}

		if (templateName.equals("vite.config.ts")) {
			prompt.append("Create a vite.config.ts file with SAP OData proxy configuration.\n\n");
			prompt.append("Requirements:\n");
			prompt.append("1. Use dotenv to load .env file at config time (import dotenv from 'dotenv')\n");
			prompt.append("2. Configure proxy for /sap path to forward to SAP_HOST from .env\n");
			prompt.append("3. Add Basic Auth header using SAP_USERNAME and SAP_PASSWORD from .env\n");
			prompt.append("4. Add sap-client header from .env\n");
			prompt.append("5. Handle CORS with changeOrigin: true\n");
			prompt.append("6. Add proxyRes logging for debugging\n\n");
			prompt.append("Make sure the config works with both Vue and React projects.");
			return prompt.toString();
		}

		if (templateName.equals("ui5.yaml")) {
			prompt.append("Create a ui5.yaml configuration file for UI5 tooling.\n\n");
			prompt.append("Include:\n");
			prompt.append("1. Framework configuration (SAPUI5 or OpenUI5)\n");
			prompt.append("2. Server configuration with proxy middleware\n");
			prompt.append("3. Proxy configuration for SAP backend OData services\n");
			prompt.append("4. Custom middleware for authentication if needed\n");
			prompt.append("5. Build configuration for production\n\n");
			prompt.append("The proxy should handle /sap paths to the SAP backend.");
			return prompt.toString();
		}

		if (templateName.equals("ui5-local.yaml")) {
			prompt.append("Create a ui5-local.yaml configuration for local development.\n\n");
			prompt.append("Include:\n");
			prompt.append("1. Mock server configuration for offline development\n");
			prompt.append("2. Proxy to SAP backend for online testing\n");
			prompt.append("3. Live reload configuration\n");
			prompt.append("4. Debug settings\n\n");
			prompt.append("This file should extend ui5.yaml for local development scenarios.");
			return prompt.toString();
		}

		// Build prompt based on category for scaffolding templates
		if (templateName.contains("Vue") && templateName.contains("SAP")) {
			prompt.append("Create a complete ").append(templateName).append(" project scaffold.\n\n");
			prompt.append("Include ALL these files:\n");
			prompt.append("1. package.json with Vue 3, Vite, and UI library dependencies\n");
			prompt.append("2. vite.config.ts with SAP OData proxy configuration:\n");
			prompt.append("   - Load SAP_HOST, SAP_USERNAME, SAP_PASSWORD from .env\n");
			prompt.append("   - Configure proxy for /sap/* paths\n");
			prompt.append("   - Add Basic Auth and sap-client headers\n");
			prompt.append("3. .env.example file with SAP connection variables\n");
			prompt.append("4. src/main.ts with Vue setup\n");
			prompt.append("5. src/App.vue with router-view\n");
			prompt.append("6. src/composables/useOData.ts - composable for OData fetching\n");
			prompt.append("7. src/views/HomeView.vue with OData data display\n");
			prompt.append("8. tsconfig.json\n\n");
			prompt.append("Make sure the proxy correctly forwards requests to SAP with authentication.");
		} else if (templateName.contains("React") && templateName.contains("SAP")) {
			prompt.append("Create a complete ").append(templateName).append(" project scaffold.\n\n");
			prompt.append("Include ALL these files:\n");
			prompt.append("1. package.json with React 18, Vite, and UI library dependencies\n");
			prompt.append("2. vite.config.ts with SAP OData proxy configuration:\n");
			prompt.append("   - Load SAP_HOST, SAP_USERNAME, SAP_PASSWORD from .env\n");
			prompt.append("   - Configure proxy for /sap/* paths\n");
			prompt.append("   - Add Basic Auth and sap-client headers\n");
			prompt.append("3. .env.example file with SAP connection variables\n");
			prompt.append("4. src/main.tsx with React setup\n");
			prompt.append("5. src/App.tsx with routing\n");
			prompt.append("6. src/hooks/useOData.ts - hook for OData fetching\n");
			prompt.append("7. src/pages/Home.tsx with OData data display\n");
			prompt.append("8. tsconfig.json\n\n");
			prompt.append("Make sure the proxy correctly forwards requests to SAP with authentication.");
		} else if (templateName.contains("OData Table")) {
			prompt.append("Create a complete OData Table component for ").append(category).append(".\n\n");
			prompt.append("Include:\n");
			prompt.append("1. Component with AG-Grid or TanStack Table\n");
			prompt.append("2. OData service integration with $filter, $orderby, $top, $skip\n");
			prompt.append("3. Server-side pagination\n");
			prompt.append("4. Column sorting and filtering\n");
			prompt.append("5. Loading and error states\n");
			prompt.append("6. TypeScript interfaces for entity types\n\n");
			prompt.append("Also include vite.config.ts with proxy and .env.example for SAP connection.");
		} else if (templateName.contains("OData Form")) {
			prompt.append("Create a complete OData Form component for ").append(category).append(".\n\n");
			prompt.append("Include:\n");
			prompt.append("1. Form component with CRUD operations\n");
			prompt.append("2. Create (POST), Read (GET), Update (PATCH), Delete (DELETE)\n");
			prompt.append("3. Form validation\n");
			prompt.append("4. Loading and error handling\n");
			prompt.append("5. Optimistic updates\n");
			prompt.append("6. ETag handling for concurrency\n\n");
			prompt.append("Also include vite.config.ts with proxy and .env.example for SAP connection.");
		} else if (category.contains("Fiori") && templateName.contains("List Report")) {
			prompt.append("Create a complete Fiori Elements List Report application.\n\n");
			prompt.append("Include ALL these files:\n");
			prompt.append("1. webapp/manifest.json with OData model and routing\n");
			prompt.append("2. webapp/Component.js\n");
			prompt.append("3. webapp/index.html\n");
			prompt.append("4. webapp/annotations/annotation.xml with UI annotations\n");
			prompt.append("5. ui5.yaml with proxy configuration for SAP backend\n");
			prompt.append("6. package.json\n\n");
			prompt.append("The List Report should have:\n");
			prompt.append("- Smart filter bar with search\n");
			prompt.append("- Smart table with columns\n");
			prompt.append("- Navigation to Object Page\n");
			prompt.append("- Variant management");
		} else {
			// Generic prompt for other templates
			prompt.append("Create a ").append(templateName).append(" (").append(description).append(").\n\n");
			prompt.append("Please generate all necessary files with complete, working code.\n");
			prompt.append("Include proper error handling, TypeScript types, and comments.\n\n");
			prompt.append("Ask me for any specific details you need (entity names, service URLs, etc.).");
		}

		return prompt.toString();
	}

	/**
	 * Sends a quick action prompt to Claude
	 */
	private void sendQuickAction(String prompt) {
		// Overwrites the input, then sends it at once like a template selection.
		inputField.setText(prompt);
		sendMessage();
	}

	/**
	 * Opens the SAP Service Browser view
	 */
	private void openSAPServiceBrowser() {
		try {
			// Open SAP Service Browser view
			getSite().getPage().showView("com.cyvovio.eclipse.ai.views.SAPServiceBrowserView");
		} catch (PartInitException e) {
			appendToChat("\n\u26a0\ufe0f SAP Service Browser view not available.\n");
			logger.error("CHATVIEW", "[Cyvovio] Could not open SAP Service Browser: " + e.getMessage());
		}
	}

	/**
	 * Sets the status with loading animation
	 */
	private void setStatus(String status, boolean isProcessing) {
		// Deferred to the UI thread so this can be called from any thread; the disposed check
		// covers a view closed before the runnable runs.
		Display.getDefault().asyncExec(() -> {
			if (statusLabel == null || statusLabel.isDisposed()) {
				return;
			}

			// A displaced seat takes precedence over any other status, so that
			// the "Ready" state below does not overwrite it.
			if (SeatClaimSignal.isConflictOutstanding()) {
				stopLoadingAnimation();
				statusLabel.setText("\u26a0 Reclaim seat");
				statusLabel.setForeground(new Color(Display.getDefault(), 217, 119, 6));
				return;
			}

			if (isProcessing) {
				startLoadingAnimation(status);
			} else {
				stopLoadingAnimation();
				statusLabel.setText("● " + status);
				statusLabel.setForeground(new Color(Display.getDefault(), 40, 167, 69));
			}
		});
	}

	/**
	 * Starts the loading animation
	 */
	private void startLoadingAnimation(String baseStatus) {
		// The flag is set on the caller's thread, but the label update is queued with asyncExec
		// and runs after the current UI runnable.
		isAnimating = true;

		CyvovioLogger thinkingLogger = CyvovioLogger.getInstance();
		thinkingLogger.logThinking("START", "Starting loading animation for: " + baseStatus);

		Display.getDefault().asyncExec(() -> {
			if (statusLabel != null && !statusLabel.isDisposed()) {
				statusLabel.setText("● " + baseStatus);
				statusLabel.setForeground(new Color(Display.getDefault(), 255, 153, 0));
			}
		});
	}

	/**
	 * Stops the loading animation
	 */
	private void stopLoadingAnimation() {
		isAnimating = false;

		CyvovioLogger thinkingLogger = CyvovioLogger.getInstance();
		thinkingLogger.logThinking("STOP", "Stopping loading animation");

		Display.getDefault().asyncExec(() -> {
			if (statusLabel != null && !statusLabel.isDisposed()) {
				statusLabel.setText("● Ready");
				statusLabel.setForeground(new Color(Display.getDefault(), 76, 175, 80));
			}
		});
	}

	/**
	 * Opens file dialog to attach files
	 */
	private void attachFile() {
		// MULTI allows several files; open returns null when the dialog is cancelled.
		FileDialog dialog = new FileDialog(getSite().getShell(), SWT.OPEN | SWT.MULTI);
		dialog.setText("Attach Files");
		dialog.setFilterExtensions(
				new String[] { "*.png;*.jpg;*.jpeg;*.gif;*.bmp;*.txt;*.json;*.xml;*.java;*.abap;*.js;*.ts;*.html;*.css",
						"*.*" });
		dialog.setFilterNames(new String[] { "Images & Code Files", "All Files" });

		String result = dialog.open();
		if (result != null) {
			String[] fileNames = dialog.getFileNames();
			// getFileNames gives names only, so each is joined to the filter path to form the full
			// path.
			String filterPath = dialog.getFilterPath();

			for (String fileName : fileNames) {
				String fullPath = filterPath + File.separator + fileName;
				// There is no duplicate check; choosing the same file twice attaches it twice.
				attachedFiles.add(fullPath);
				appendToChat("\n📎 Attached: " + fileName + "\n");
			}
			updateAttachButton();
		}
	}

	/**
	 * Handles paste image from clipboard
	 */
	private void handlePaste() {
		// The clipboard holds a native handle, so it is disposed in finally on every path.
		Clipboard clipboard = new Clipboard(Display.getDefault());
		try {
			// Check for image data
			ImageTransfer imageTransfer = ImageTransfer.getInstance();
			ImageData imageData = (ImageData) clipboard.getContents(imageTransfer);

			if (imageData != null) {
				// Save image to temp file
				String tempDir = System.getProperty("java.io.tmpdir");
				// The name is unique per millisecond; two pastes in the same millisecond would
				// write the same file.
				String fileName = "cyvovio_paste_" + System.currentTimeMillis() + ".png";
				String fullPath = tempDir + File.separator + fileName;

				// Save image using ImageLoader
				ImageLoader loader = new ImageLoader();
				loader.data = new ImageData[] { imageData };
				// The path is added only after save returns, so a failed save attaches nothing.
				loader.save(fullPath, SWT.IMAGE_PNG);

				// Add to attached files
				attachedFiles.add(fullPath);
				appendToChat("\n📷 Pasted image: " + fileName + "\n");
				updateAttachButton();
			}
		} catch (Exception e) {
			// No image in clipboard, that's ok
		} finally {
			clipboard.dispose();
		}
	}

	/**
	 * Updates attach button to show count
	 */
	private void updateAttachButton() {
		// With nothing attached the button shows only the icon; otherwise the icon plus the count,
		// e.g. "📎 3".
		if (attachedFiles.isEmpty()) {
			attachButton.setText("📎");
			attachButton.setToolTipText("Attach file or image (Ctrl+V to paste)");
		} else {
			attachButton.setText("📎 " + attachedFiles.size());
			attachButton
					.setToolTipText("Attached: " + attachedFiles.size() + " file(s)\nClick to manage attachments");
		}
	}

	/**
	 * Shows a menu to manage attachments
	 */
	private void showAttachmentMenu() {
		// With an empty list a menu would only offer "Add", so the file dialog opens directly.
		if (attachedFiles.isEmpty()) {
			// No files attached, open file dialog directly
			attachFile();
			return;
		}

		Menu menu = new Menu(attachButton);

		// Add file option
		MenuItem addItem = new MenuItem(menu, SWT.PUSH);
		addItem.setText("➕ Add more files...");
		addItem.addListener(SWT.Selection, e -> attachFile());

		new MenuItem(menu, SWT.SEPARATOR);

		// List attached files with remove option
		for (int i = 0; i < attachedFiles.size(); i++) {
			// The index is captured when the menu is built; the menu is rebuilt on each open, so
			// it matches the list at that moment.
			final int index = i;
			String filePath = attachedFiles.get(i);
			String fileName = new File(filePath).getName();

			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText("❌ " + fileName);
			item.addListener(SWT.Selection, e -> removeAttachment(index));
		}

		new MenuItem(menu, SWT.SEPARATOR);

		// Clear all option
		MenuItem clearItem = new MenuItem(menu, SWT.PUSH);
		clearItem.setText("\ud83d\uddd1\ufe0f Clear all attachments");
		clearItem.addListener(SWT.Selection, e -> {
			clearAttachments();
			appendToChat("\n\ud83d\uddd1\ufe0f All attachments removed\n");
		});

		// Show menu
		Point loc = attachButton.toDisplay(0, attachButton.getSize().y);
		menu.setLocation(loc);
		menu.setVisible(true);
	}

	/**
	 * Removes an attachment by index
	 */
	private void removeAttachment(int index) {
		// Indexes outside the list are ignored, so an index that no longer exists removes nothing.
		if (index >= 0 && index < attachedFiles.size()) {
			String removed = attachedFiles.remove(index);
			String fileName = new File(removed).getName();
			appendToChat("\n❌ Removed: " + fileName + "\n");
			updateAttachButton();
		}
	}

	/**
	 * Clears all attachments
	 */
	private void clearAttachments() {
		attachedFiles.clear();
		updateAttachButton();
	}

	/**
	 * Stops the current processing
	 */
	private void stopProcessing() {
		// The flag is set before the thread and SDK host are interrupted.
		stopRequested = true;
		stopLoadingAnimation();

		// Interrupt the current thread
		if (currentThread != null) {
			currentThread.interrupt();
		}

		// Interrupt the SDK host
		if (sdkHost != null && sdkHost.isRunning()) {
			sdkHost.interrupt();
		}
		pendingSdkTurns = 0;

		appendToChat("\n\n\u23f9\ufe0f Stopped by user\n");

		// Reset buttons
		sendButton.setEnabled(true);
		stopButton.setEnabled(false);
		attachButton.setEnabled(true);
		inputField.setEnabled(true);
		setStatus("Ready", false);
	}

	/**
	 * Fills the view's toolbar; items appear left to right in the order they are added, with
	 * separators between groups.
	 */
	private void createActions() {
		IToolBarManager toolbar = getViewSite().getActionBars().getToolBarManager();

		// 🆕 NEW AGENT TAB BUTTON
		Action newAgentAction = new Action("+ New Tab") {
			@Override
			public void run() {
				openNewAgentTab();
			}
		};
		newAgentAction.setToolTipText("Open a new chat tab with independent conversation");
		toolbar.add(newAgentAction);

		toolbar.add(new Separator());

		Action newChatAction = new Action("New Chat") {
			@Override
			public void run() {
				startNewConversation();
			}
		};
		newChatAction.setToolTipText("Start a new conversation");
		toolbar.add(newChatAction);

		// Chat History button
		Action historyAction = new Action("📜 History") {
			@Override
			public void run() {
				openChatHistory();
			}
		};
		historyAction.setToolTipText("Browse and resume past conversations");
		toolbar.add(historyAction);

		toolbar.add(new Separator());

		Action usageAction = new Action("Usage") {
			@Override
			public void run() {
				showUsageDashboard();
			}
		};
		usageAction.setToolTipText("View usage statistics and costs");
		toolbar.add(usageAction);

		toolbar.add(new Separator());

		Action copyCodeAction = new Action("Copy Code") {
			@Override
			public void run() {
				copyLastCodeBlock();
			}
		};
		copyCodeAction.setToolTipText("Copy the last code block from Claude's response");
		toolbar.add(copyCodeAction);

		toolbar.add(new Separator());

		Action clearAction = new Action("Clear") {
			@Override
			public void run() {
				clearChat();
			}
		};
		clearAction.setToolTipText("Clear current conversation");
		toolbar.add(clearAction);

		toolbar.add(new Separator());

		// Settings button
		Action settingsAction = new Action("⚙ Settings") {
			@Override
			public void run() {
				openSettings();
			}
		};
		settingsAction.setToolTipText("Configure API Key and Model");
		toolbar.add(settingsAction);

		// Templates button
		Action templatesAction = new Action("📋 Templates") {
			@Override
			public void run() {
				openTemplateManager();
			}
		};
		templatesAction.setToolTipText("Manage code templates");
		toolbar.add(templatesAction);
	}
	/**
	 * Opens the history dialog; a null chat id starts a new conversation, and any other id resumes
	 * that chat using its summary.
	 */
	private void openChatHistory() {
		ChatHistoryDialog dialog = new ChatHistoryDialog(getSite().getShell());

		int result = dialog.open();
		// 0 is the dialog's OK return code
		if (result == 0) {
			String selectedChatId = dialog.getSelectedChatId();

			if (selectedChatId == null) {
				// New chat selected
				startNewConversation();
			} else {
				// Existing chat selected - resume it
				ChatHistoryService.ChatSummary selectedChat = dialog.getSelectedChat();
				resumeConversation(selectedChatId, selectedChat);
			}
		}
	}

}
