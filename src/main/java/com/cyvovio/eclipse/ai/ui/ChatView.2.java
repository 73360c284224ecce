package com.cyvovio.eclipse.ai.ui;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.agent.ClaudeAgentHost;
import com.cyvovio.eclipse.ai.api.CyvovioApiClient;
import com.cyvovio.eclipse.ai.api.PluginConfigClient;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;
import com.cyvovio.eclipse.ai.history.ChatHistoryManager;
import com.cyvovio.eclipse.ai.history.ChatHistoryService;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import com.cyvovio.eclipse.ai.security.SeatClaimSignal;
import com.cyvovio.eclipse.ai.security.SecureStore;
import com.cyvovio.eclipse.ai.support.BugReportDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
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
import org.eclipse.ui.part.ViewPart;

/**
 * Chat View for AI assistant interaction
 */
public class ChatView extends ViewPart {

	private static final CyvovioLogger logger = CyvovioLogger.getInstance();
	/**
	 * Static, so agent numbers count across every ChatView in the workbench and are never reused.
	 * The primary tab takes a number too, so the first extra tab can be "Agent 2".
	 */
	private static final AtomicInteger agentCounter = new AtomicInteger(0);
	private int agentId;
	private boolean isSecondaryTab = false;

	private Browser chatBrowser;
	private Composite chatContainerRef;
	private Composite seatClaimBanner;
	private Label seatClaimText;
	private Button seatClaimButton;
	private Runnable seatClaimListener;
	private StyledText chatDisplay;
	private Text inputField;
	private Button sendButton;
	private Label contextGaugeLabel; // context fill percentage
	private Button compactButton; // manual "compact now" — sends /compact through the same sendMessage path
	private Button stopButton;
	private Button attachButton;
	private Label statusLabel;
	private Label thinkingLabel;
	private Combo modelCombo;
	private Combo sapProjectCombo;
	// Live indicator next to modelCombo showing where the model list came from.
	private Label modelSourceLabel;

	// Live indicator showing the org (or personal context) the user's Cyvovio
	// key resolved to.
	private Label contextBadgeLabel;

	/** Listener registered on {@link SAPConnectionManager} so the project
	 *  dropdown refreshes when connections change. Removed on dispose so we
	 *  don't leak references and don't attempt to write to a disposed Combo. */
	private SAPConnectionManager.ConnectionsChangedListener connectionsListener;
	private CyvovioApiClient client;
	private ClaudeAgentHost sdkHost; // Claude Agent SDK host for completions
	private ChatHistoryManager historyManager; // Manages chat history
	private ChatHistoryService chatHistoryService; // Chat history service
	private Color brandOrange;
	private Font logoFont;
	private Font boldFont;

	// Models fetched from API
	// Each entry is [modelId, displayName].
	private final List<String[]> models = new ArrayList<>();

	/**
	 * Builds the view top to bottom: header, seat-claim banner, quick actions, templates, chat
	 * browser, input row. The one-column grid stacks children in creation order, so moving a
	 * block's creation moves it on screen.
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Generate unique agent ID
		agentId = agentCounter.incrementAndGet();

		// Check if this is a secondary tab (opened with secondary ID)
		String secondaryId = getViewSite().getSecondaryId();
		// A null or empty secondary id means the primary view. Only then is the shared client used
		// and the last SAP project restored.
		isSecondaryTab = (secondaryId != null && !secondaryId.isEmpty());

		// Get or create the API client for this tab
		// Second+ tabs get their own instance with independent chat session
		if (isSecondaryTab) {
			// New tab gets its own client instance for independent chat
			client = CyvovioApiClient.createNewInstance();
			// Rename the tab with agent number for easy identification
			setPartName("Agent " + agentId);
		} else {
			// Primary tab uses the shared singleton instance
			client = CyvovioApiClient.getInstance();
		}
		// History manager is shared across all tabs
		historyManager = ChatHistoryManager.getInstance();
		chatHistoryService = ChatHistoryService.getInstance();
				// Load saved settings from preferences
				loadPreferences();

		// Define colors
		brandOrange = new Color(parent.getDisplay(), 255, 107, 53);
		Color lightGray = new Color(parent.getDisplay(), 252, 252, 253);
		Color borderGray = new Color(parent.getDisplay(), 250, 250, 252);

		// Use a simple approach with FillLayout to maximize space
		parent.setLayout(new FillLayout());

		Composite container = new Composite(parent, SWT.NONE);
		// This is a one-column grid, so each child becomes one full-width row.
		GridLayout mainLayout = new GridLayout(1, false);
		mainLayout.marginWidth = 8;
		mainLayout.marginHeight = 8;
		mainLayout.verticalSpacing = 8;
		container.setLayout(mainLayout);
		container.setBackground(lightGray);
				// Top toolbar with logo, model selector, and SAP project selector
				Composite headerBar = new Composite(container, SWT.NONE);
				// The columns are logo, title, model combo, source label and context badge on the
				// first row. The rest wrap onto later rows.
				headerBar.setLayout(new GridLayout(7, false)); // 7 columns
				headerBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				headerBar.setBackground(borderGray);

				// Logo label, also used as thinking indicator
				thinkingLabel = new Label(headerBar, SWT.NONE);
				thinkingLabel.setText("⬡");
				thinkingLabel.setForeground(brandOrange);
				// The logo font takes the parent font's face at a fixed 18pt bold. It is kept in a
				// field, unlike the local colors.
				logoFont = new Font(parent.getDisplay(), parent.getFont().getFontData()[0].getName(), 18, SWT.BOLD);
				thinkingLabel.setFont(logoFont);
				thinkingLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
				thinkingLabel.setBackground(borderGray);

				Label titleLabel = new Label(headerBar, SWT.NONE);
				titleLabel.setText(" O R I C O D E  A I");
				// Two points larger than the parent font; for example, 9pt becomes 11pt bold.
				boldFont = new Font(parent.getDisplay(), parent.getFont().getFontData()[0].getName(),
						parent.getFont().getFontData()[0].getHeight() + 2, SWT.BOLD);
				titleLabel.setFont(boldFont);
				titleLabel.setForeground(brandOrange);
				titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
				titleLabel.setBackground(borderGray);

				// Model selector dropdown — seeded with a placeholder until the
				// real list arrives asynchronously from loadModelsAsync() below.
				modelCombo = new Combo(headerBar, SWT.DROP_DOWN | SWT.READ_ONLY);
				// The placeholder stays selected until the model list arrives. getSelectedModelId
				// returns null for it, so the listener does nothing.
				modelCombo.setItems(new String[] { "Loading models…" });
				modelCombo.select(0);
				modelCombo.setToolTipText("Select AI Model (fetched from Anthropic)");
				GridData comboData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
				comboData.widthHint = 160;
				modelCombo.setLayoutData(comboData);
				modelCombo.addListener(SWT.Selection, e -> {
					String modelId = getSelectedModelId();
					if (modelId == null) return; // still on the "Loading…" placeholder
					// Always save the selected model
					Activator.getDefault().getPreferenceStore().setValue("cyvovio.model", modelId);
					// Update the active client
					client.setModel(modelId);
					// Bedrock is determined by BYOK config
					boolean isBedrock = Activator.getDefault().getPreferenceStore()
							.getBoolean("cyvovio.byok.enabled")
							&& "bedrock".equals(
									Activator.getDefault().getPreferenceStore()
											.getString("cyvovio.byok.provider"));
					// Update the running agent host's model live too, otherwise it keeps
					// using the startup-time model. Skipped for Bedrock.
					if (!isBedrock && sdkHost != null && sdkHost.isRunning()) {
						sdkHost.setModel(modelId);
					}
				});

				// Source label — shows where the model list comes from.
				modelSourceLabel = new Label(headerBar, SWT.NONE);
				// This placeholder is shown until updateModelSourceBadge sets the real source.
				modelSourceLabel.setText("…");
				modelSourceLabel.setBackground(borderGray);
				modelSourceLabel.setForeground(brandOrange);
				GridData sourceData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
				sourceData.widthHint = 120;
				modelSourceLabel.setLayoutData(sourceData);
				modelSourceLabel.setToolTipText("Where the model list comes from");
				// Filled now from current state, before any background fetch completes.
				updateModelSourceBadge();

				// Context/org badge
				contextBadgeLabel = new Label(headerBar, SWT.NONE);
				contextBadgeLabel.setText("…");
				contextBadgeLabel.setBackground(borderGray);
				contextBadgeLabel.setForeground(brandOrange);
				GridData contextData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
				contextData.widthHint = 110;
				contextBadgeLabel.setLayoutData(contextData);
				contextBadgeLabel.setToolTipText("The org (or personal context) your Cyvovio API Key resolves to");
				// Filled now, and refreshed again after the plugin config fetch below.
				updateContextBadge();

				// Fetch the plugin config in the background, then refresh the badges
				// and model combo. Fire-and-forget — UI updates on display thread.
				new Thread(() -> {
					try {
						IPreferenceStore store = Activator.getDefault().getPreferenceStore();
						String base = store.getString("cyvovio.backendUrl");
						// This is the fallback when no backend URL is configured.
						if (base == null || base.isEmpty()) base = "https://api.backend.example";
						// API Key lives in the SecureStore
						String ak = SecureStore.get("cyvovio.apiKey");
						// Without an API key the fetch is skipped. The badges are still refreshed
						// below from whatever state is already held.
						if (ak != null && !ak.isEmpty()) {
							PluginConfigClient.fetchAndParse(base, ak);
						}
					} catch (Exception ignored) {
						// Fetch failed — the badges are still refreshed below.
					}
					// This runs on the UI thread after the fetch finishes or fails. The view may
					// be closed by then, hence the disposed checks.
					Display.getDefault().asyncExec(() -> {
						if (contextBadgeLabel != null && !contextBadgeLabel.isDisposed()) {
							updateContextBadge();
						}
						// Re-apply the web config to the live combo; only relevant when
						// the combo is already populated.
						if (modelCombo != null && !modelCombo.isDisposed() && !models.isEmpty()) {
							applyWebConfigToModelCombo();
						}
					});
				}, "cyvovio-context-fetch").start();

				// Load models from API in background.
				loadModelsAsync();

				// SAP Project selector dropdown - to choose which SAP system to connect via MCP
				sapProjectCombo = new Combo(headerBar, SWT.DROP_DOWN | SWT.READ_ONLY);
				sapProjectCombo.setToolTipText("Select SAP project for MCP connection");
				// A horizontal span of 7 cannot fit after the five widgets already on the first
				// header row, so GridLayout moves this combo to its own full-width row. The SSO
				// button, spacer and status label then form a third row.
				GridData sapComboData = new GridData(SWT.FILL, SWT.CENTER, true, false, 7, 1);
				sapProjectCombo.setLayoutData(sapComboData);

				// Populate SAP connections
				refreshSapProjectCombo();

				// Live-update the dropdown when SAPConnectionManager signals that
				// connections have changed. Fires on arbitrary threads, so marshal
				// back to UI.
				connectionsListener = () -> {
					// The listener may fire on any thread, so the combo's display is used to hop
					// back onto the UI thread.
					Display d = sapProjectCombo.getDisplay();
					if (d != null && !d.isDisposed()) {
						d.asyncExec(() -> {
							// Re-checked inside the async block because the combo can be disposed
							// between queuing and running.
							if (!sapProjectCombo.isDisposed()) {
								refreshSapProjectCombo();
							}
						});
					}
				};
				SAPConnectionManager.getInstance().addConnectionsChangedListener(connectionsListener);
				// Removal is tied to the combo's disposal, so it happens whenever the view's
				// widgets are torn down.
				sapProjectCombo.addDisposeListener(e ->
					SAPConnectionManager.getInstance().removeConnectionsChangedListener(connectionsListener));

				// Add selection listener for project changes - connect/disconnect MCP automatically
				sapProjectCombo.addListener(SWT.Selection, e -> {
					// Index 0 is the "no SAP project" entry. With no selection (-1), neither
					// branch runs, but the agent session below is still shut down.
					int idx = sapProjectCombo.getSelectionIndex();
					if (idx == 0) {
						// First entry selected: no SAP project
						Activator.getDefault().getPreferenceStore().setValue("cyvovio.lastSapProject", "");
						// Clear this tab's session override
						SAPConnectionManager.getInstance().setSessionProject(null);
					} else if (idx > 0) {
						// Item text carries a status indicator. Only the stripped name is stored
						// in the preference and passed on as the session project.
						String projectName = sapProjectCombo.getItem(idx);
						// Remove status indicator from name
						projectName = stripStatusIndicator(projectName);
						// Set this tab's session project override (independent of other tabs)
						SAPConnectionManager.getInstance().setSessionProject(projectName);
						// Save as last used globally (for new tabs)
						Activator.getDefault().getPreferenceStore().setValue(
							"cyvovio.lastSapProject", projectName);
						// Connect to this SAP system via MCP
						connectToSapProject(projectName);
					}
					// A system switch invalidates the live agent session, so shut it down.
					if (sdkHost != null && sdkHost.isRunning()) {
						// This runs after every selection event, including picking index 0 or
						// reselecting the current entry. A running agent is always restarted from
						// scratch.
						sdkHost.shutdown();
						// The notice is only shown when a running session was actually shut down.
						appendSystemMessage("🔄 SAP connection changed — agent session reset for the new system.");
					}
				});

				// SSO Passcode button (for ABAP Cloud systems)
				Button ssoBtn = new Button(headerBar, SWT.PUSH);
				ssoBtn.setText("🔑");
				ssoBtn.setToolTipText("Get SSO Passcode for ABAP Cloud");
				ssoBtn.setBackground(borderGray);
				GridData ssoBtnData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
				ssoBtnData.widthHint = 30;
				ssoBtn.setLayoutData(ssoBtnData);
				ssoBtn.addListener(SWT.Selection, e -> openSsoPasscodeDialog());

				// Spacer
				Label spacer = new Label(headerBar, SWT.NONE);
				spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				spacer.setBackground(borderGray);

				// Status indicator
				statusLabel = new Label(headerBar, SWT.NONE);
				statusLabel.setText("● Ready");
				statusLabel.setForeground(new Color(parent.getDisplay(), 40, 167, 69));
				statusLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
				statusLabel.setBackground(borderGray);
				// Seat-claim banner — hidden by default. Shown when the active
				// API key's seat is held by another machine.
				seatClaimBanner = new Composite(container, SWT.NONE);
				GridLayout seatClaimLayout = new GridLayout(2, false);
				seatClaimLayout.marginHeight = 6;
				seatClaimLayout.marginWidth = 10;
				seatClaimBanner.setLayout(seatClaimLayout);
				GridData seatClaimGrid = new GridData(SWT.FILL, SWT.CENTER, true, false);
				// Both exclude and setVisible(false) are needed. Hiding alone would still leave
				// GridLayout reserving a blank gap the height of the banner.
				seatClaimGrid.exclude = true; // start hidden
				seatClaimBanner.setLayoutData(seatClaimGrid);
				seatClaimBanner.setBackground(new Color(parent.getDisplay(), 255, 243, 205)); // soft amber
				// The banner stays hidden until refreshSeatClaimBanner decides the seat is held
				// elsewhere.
				seatClaimBanner.setVisible(false);

				seatClaimText = new Label(seatClaimBanner, SWT.WRAP);
				seatClaimText.setText("Seat is active on another machine.");
				seatClaimText.setForeground(new Color(parent.getDisplay(), 133, 77, 14)); // dark amber for readability
				seatClaimText.setBackground(seatClaimBanner.getBackground());
				seatClaimText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

				seatClaimButton = new Button(seatClaimBanner, SWT.PUSH);
				seatClaimButton.setText("Claim seat for this machine");
				seatClaimButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
				seatClaimButton.addListener(SWT.Selection, e -> onSeatClaimClicked());

				// Wire the cross-thread signal; refresh the banner on the UI
				// thread every time it fires.
				seatClaimListener = () -> {
					// Display.getDefault() is used because the signal can fire from a non-UI
					// thread.
					Display d = Display.getDefault();
					if (d == null) return;
					d.asyncExec(this::refreshSeatClaimBanner);
				};
				SeatClaimSignal.addListener(seatClaimListener);
				// Initial refresh so a seat already held elsewhere shows at once, without waiting
				// for the next signal.
				refreshSeatClaimBanner();


		// Quick Actions toolbar
		Composite quickActions = new Composite(container, SWT.NONE);
		// There are eight columns for eight buttons, so the quick actions always sit on one row.
		quickActions.setLayout(new GridLayout(8, false));
		quickActions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		quickActions.setBackground(lightGray);

		// 8 quick action buttons with emoji icons
		createQuickActionButton(quickActions, "🔍 Services", "Open SAP Service Browser", () -> {
			openSAPServiceBrowser();
		});
		createQuickActionButton(quickActions, "📖 Explain", "Explain the current code", () -> {
			sendQuickAction("Please explain the code in the current file");
		});
		createQuickActionButton(quickActions, "🔧 Improve", "Suggest improvements", () -> {
			sendQuickAction("Please suggest improvements for the code in the current file");
		});
		createQuickActionButton(quickActions, "🐛 Find Bugs", "Find potential bugs", () -> {
			sendQuickAction("Please find potential bugs in the current file");
		});
		createQuickActionButton(quickActions, "📝 Document", "Add documentation", () -> {
			sendQuickAction("Please add documentation comments to the code in the current file");
		});
		createQuickActionButton(quickActions, "⚡ Optimize", "Optimize performance", () -> {
			sendQuickAction("Please optimize the performance of the code in the current file");
		});
		createQuickActionButton(quickActions, "🧪 Test", "Generate unit tests", () -> {
			sendQuickAction("Please generate unit test suggestions for the code in the current file");
		});
		createQuickActionButton(quickActions, "🏗 RAP BO", "Generate RAP Business Object", () -> {
			sendQuickAction("Generate a complete RAP Business Object. Ask me for: 1) Entity name, 2) Description, 3) Fields needed, 4) Managed (with draft) or Unmanaged, 5) Custom actions needed. Then generate ALL required artifacts (table, CDS views, behavior definitions, implementation class, service definition, service binding).");
		});

		// Templates row
		Composite templatesBar = new Composite(container, SWT.NONE);
		// There are seven columns: the "Create:" label plus six template dropdowns, all on one
		// row.
		templatesBar.setLayout(new GridLayout(7, false));
		templatesBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		templatesBar.setBackground(lightGray);

		Label templatesLabel = new Label(templatesBar, SWT.NONE);
		templatesLabel.setText("📦 Create:");
		templatesLabel.setBackground(lightGray);

		// Fiori/UI5 Templates dropdown
		createTemplateDropdown(templatesBar, "🌐 Fiori/UI5", new String[][] {
			// Fiori Elements Apps
			{"── Fiori Elements ──", ""},
			{"List Report", "Fiori Elements List Report with smart table, filters, and ui5.yaml configuration"},
			{"Worklist", "Fiori Elements Worklist application with OData binding"},
			{"Object Page", "Fiori Elements Object Page with header and sections"},
			{"Overview Page", "Fiori Elements Overview Page with cards and KPIs"},
			// UI5 Freestyle
			{"── UI5 Freestyle ──", ""},
			{"Master-Detail", "UI5 Master-Detail split app with routing"},
			{"Dashboard", "UI5 Dashboard with tiles and charts"},
			// OData Consumer
			{"── OData Consumer ──", ""},
			{"OData Table App", "UI5 app consuming OData service with smart table"},
			{"OData CRUD App", "UI5 app with full CRUD operations on OData"}
		});

		// Vue.js Templates dropdown
		createTemplateDropdown(templatesBar, "💚 Vue.js", new String[][] {
			// Full Apps with SAP Integration
			{"── Full Apps with SAP ──", ""},
			{"Vue + Vuetify + SAP", "Vue 3 + Vuetify app with Vite proxy for SAP OData, .env configuration for SAP_HOST/USER/PASSWORD"},
			{"Vue + PrimeVue + SAP", "Vue 3 + PrimeVue app with Vite proxy for SAP OData, .env configuration"},
			// OData Consumers
			{"── OData Consumer ──", ""},
			{"Vue OData Table", "Vue component consuming SAP OData with AG-Grid, proxy config, and .env setup"},
			{"Vue OData Form", "Vue form component with OData CRUD operations and Vite proxy"},
			// Components
			{"── Components ──", ""},
			{"Data Table", "Reusable data table component with sorting, filtering, pagination"},
			{"Form Component", "Reusable form with validation and slots"}
		});

		// React Templates dropdown
		createTemplateDropdown(templatesBar, "⚛️ React", new String[][] {
			// Full Apps with SAP Integration
			{"── Full Apps with SAP ──", ""},
			{"React + MUI + SAP", "React + Material UI app with Vite proxy for SAP OData, .env configuration for SAP_HOST/USER/PASSWORD"},
			{"React + Ant Design + SAP", "React + Ant Design app with Vite proxy for SAP OData, .env configuration"},
			// OData Consumers
			{"── OData Consumer ──", ""},
			{"React OData Table", "React component consuming SAP OData with TanStack Table, proxy config, and .env setup"},
			{"React OData Form", "React form component with OData CRUD operations and Vite proxy"},
			// Components
			{"── Components ──", ""},
			{"Data Table", "Reusable data table component with hooks"},
			{"Form Component", "Reusable form with React Hook Form and validation"}
		});

		// ABAP Templates dropdown
		createTemplateDropdown(templatesBar, "💎 ABAP", new String[][] {
			// Classes
			{"── Classes ──", ""},
			{"ABAP Class", "ABAP OO class with constructor and methods"},
			{"Singleton Class", "ABAP Singleton design pattern"},
			{"Factory Class", "ABAP Factory pattern with interface"},
			// Reports
			{"── Reports ──", ""},
			{"ALV Report", "ABAP ALV Grid report with toolbar and events"},
			{"Selection Screen", "ABAP Report with selection screen parameters"},
			// CDS / RAP
			{"── RAP/CDS ──", ""},
			{"RAP Business Object", "RAP BO with CRUD, validations and determinations"},
			{"CDS View Entity", "CDS View Entity with associations and annotations"},
			{"Service Binding", "OData V4 service binding for RAP"}
		});

		// CAP/BTP Templates dropdown
		createTemplateDropdown(templatesBar, "☁️ CAP/BTP", new String[][] {
			// CAP Templates
			{"── CAP Projects ──", ""},
			{"CAP Node.js", "CAP project with Node.js runtime and sample entities"},
			{"CAP Full Stack", "CAP backend + Vue/React frontend with proxy"},
			{"CAP + SAP HANA", "CAP project with HANA database configuration"},
			// BTP
			{"── BTP Services ──", ""},
			{"MTA Project", "Multi-Target Application with xs-security"},
			{"Destination Config", "BTP destination configuration for SAP systems"}
		});

		// Files Templates dropdown
		createTemplateDropdown(templatesBar, "📄 Files", new String[][] {
			// SAP/UI5 Files
			{"── SAP/UI5 Files ──", ""},
			{"manifest.json", "UI5 manifest.json with data sources and routing"},
			{"ui5.yaml", "UI5 tooling configuration with proxy for SAP backend"},
			{"ui5-local.yaml", "UI5 local dev config with mock server"},
			{"xs-app.json", "Approuter configuration for BTP deployment"},
			// Vite Proxy Files
			{"── Vite Proxy Files ──", ""},
			{".env", "Environment file with SAP_HOST, SAP_USERNAME, SAP_PASSWORD"},
			{".env.example", "Example .env file for team sharing (no secrets)"},
			{"vite.config.ts", "Vite config with SAP OData proxy using .env variables"},
			// Node/Package
			{"── Node Files ──", ""},
			{"package.json", "Node.js package.json with scripts"},
			{"tsconfig.json", "TypeScript config for strict mode"}
		});

		// Container for the chat browser widget
		chatContainerRef = new Composite(container, SWT.BORDER);
		chatContainerRef.setLayout(new FillLayout());
		GridData chatGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// This is the only row that grabs vertical space, so resizing the view grows or shrinks
		// the chat area. It never drops below 200 pixels.
		chatGridData.minimumHeight = 200;
		chatContainerRef.setLayoutData(chatGridData);

		// Create browser widget for HTML rendering
		try {
			chatBrowser = new Browser(chatContainerRef, SWT.NONE);
			logger.info("CHATVIEW", "[Cyvovio] Browser widget created successfully");
			// Callbacks are registered before the page is loaded. initializeChatHtml is deferred
			// with asyncExec so it runs after createPartControl returns.
			registerBrowserCallbacks();
			// Initialize the chat HTML page after browser is ready
			Display.getDefault().asyncExec(() -> {
				initializeChatHtml();
				logger.info("CHATVIEW", "[Cyvovio] Chat HTML initialized");
			});
		} catch (Exception e) {
			// If the Browser constructor throws, chatBrowser stays null and the container holds
			// only the error label.
			logger.error("CHATVIEW", "[Cyvovio] Failed to create Browser widget: " + e.getMessage());
			e.printStackTrace();
			// Create a simple label as fallback
			Label errorLabel = new Label(chatContainerRef, SWT.WRAP);
			errorLabel.setText("Browser widget failed to load. Error: " + e.getMessage());
		}

		// Keep chatDisplay as StyledText internally but hidden (for text operations)
		// The browser handles HTML rendering
		Shell hiddenShell = new Shell(parent.getDisplay(), SWT.NONE);
		hiddenShell.setVisible(false);
		chatDisplay = new StyledText(hiddenShell, SWT.NONE);

		// Create input area at bottom
		Composite inputArea = new Composite(container, SWT.NONE);
		GridLayout inputLayout = new GridLayout(6, false);
		inputLayout.marginWidth = 0;
		inputLayout.horizontalSpacing = 8;
		inputArea.setLayout(inputLayout);
		inputArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		inputArea.setBackground(lightGray);

		// Attachment button - paperclip icon
		attachButton = new Button(inputArea, SWT.PUSH);
		setButtonIcon(attachButton, "icons/attach.png", "📎");
		attachButton.setToolTipText("Attach file or image (also supports Ctrl+V paste)");
		GridData attachData = new GridData(SWT.CENTER, SWT.FILL, false, false);
		attachData.heightHint = 45;
		attachData.widthHint = 45;
		attachButton.setLayoutData(attachData);
		attachButton.addListener(SWT.Selection, e -> showAttachmentMenu());

		// Input field (multi-line, wrapping)
		inputField = new Text(inputArea, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData inputData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		inputData.heightHint = 50;
		inputField.setLayoutData(inputData);
		inputField.setMessage("Ask anything about your code... (Enter to send, Shift+Enter for new line)");
		inputField.addTraverseListener(event -> {
			// Enter pressed without shift → send message
			if (event.detail == SWT.TRAVERSE_RETURN) {
				// Shift+Enter → let the Text widget insert a newline (default behavior); we
				// intentionally do NOT consume the event so the caret moves to the next line.
				if ((event.stateMask & SWT.SHIFT) != 0) {
					// Shift+Enter returns before sendMessage, so the text stays in the field.
					event.doit = true;
					return;
				}
				// Plain Enter sends instead of taking the widget's default Return handling.
				event.doit = false;
				sendMessage();
			}
		});

		// Handle keyboard shortcuts (Ctrl+V paste)
		inputField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Ctrl+V (paste) - already handled by native widget, but we enhance with image detection
				if (e.character == 'v' && (e.stateMask & SWT.CTRL) != 0) {
					// Runs alongside the native paste, which still inserts text.
					handlePaste();
				}
			}
		});

		// RTL script auto-detection: switch the input's text direction when it contains
		// Hebrew or Arabic script. We only flip when the direction changes.
		inputField.addModifyListener(e -> {
			try {
				String txt = inputField.getText();
				boolean hasRtl = false;
				// A single Hebrew or Arabic character flips the whole field. For example, "fix
				// שלום" becomes right-to-left. The scan stops at the first match.
				for (int i = 0; i < txt.length(); i++) {
					char c = txt.charAt(i);
					if ((c >= 0x0590 && c <= 0x05FF)        // Hebrew
							|| (c >= 0x0600 && c <= 0x06FF) // Arabic + Persian
							|| (c >= 0xFB50 && c <= 0xFDFF) // Arabic Presentation Forms A
							|| (c >= 0xFE70 && c <= 0xFEFF)) { // Arabic Presentation Forms B
						hasRtl = true;
						break;
					}
				}
				int desired = hasRtl ? SWT.RIGHT_TO_LEFT : SWT.LEFT_TO_RIGHT;
				// The orientation is only set on a change, not on every keystroke.
				if (inputField.getOrientation() != desired) {
					inputField.setOrientation(desired);
				}
			} catch (Exception ignored) {
				// Never break the modify-listener chain over a styling concern.
			}
		});

				// Context fill gauge — shows the share of the 200K context used as a percentage.
				contextGaugeLabel = new Label(inputArea, SWT.CENTER);
				contextGaugeLabel.setText("0%");
				// Per the tooltip, 150,000 input tokens of the 200K ceiling reads as 75%, the
				// auto-compact threshold.
				contextGaugeLabel.setToolTipText("Context used (input tokens / 200K ceiling). Auto-compact triggers at 75%.");
				contextGaugeLabel.setForeground(inputArea.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
				contextGaugeLabel.setBackground(lightGray);
				GridData gaugeData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
				gaugeData.widthHint = 90;
				gaugeData.heightHint = 45;
				contextGaugeLabel.setLayoutData(gaugeData);

				// Compact button — triggers a manual /compact via the normal sendMessage path
				// so the slash command is intercepted in one place.
				compactButton = new Button(inputArea, SWT.PUSH);
				setButtonIcon(compactButton, "icons/compress.png", "🗜");
				compactButton.setToolTipText("Compact conversation now — summarizes older turns to free context budget");
				GridData compactData = new GridData(SWT.CENTER, SWT.FILL, false, false);
				compactData.heightHint = 45;
				compactData.widthHint = 45;
				compactButton.setLayoutData(compactData);
				compactButton.addListener(SWT.Selection, e -> {
					// Synthetic "/compact" into the normal send path so the interceptor
					// in sendMessage() owns the behavior; we don't duplicate it here.
					inputField.setText("/compact");
					sendMessage();
				});

				// Bug report button — opens the support dialog for the current chat.
				// Action-row order: attach · input · gauge · compact · support · send · stop.
				Button bugReportButton = new Button(inputArea, SWT.PUSH);
				setButtonIcon(bugReportButton, "icons/support-agent.png", "🎧");
				bugReportButton.setToolTipText("Contact support — sends description + diagnostic bundle to Cyvovio support (secrets stripped)");
				GridData bugData = new GridData(SWT.CENTER, SWT.FILL, false, false);
				bugData.heightHint = 45;
				bugData.widthHint = 45;
				bugReportButton.setLayoutData(bugData);
				bugReportButton.addListener(SWT.Selection, e -> {
					try {
						// Current chat id from the client; may be null.
						String currentChatId = client == null ? null : client.getCurrentChatId();
						new BugReportDialog(
								bugReportButton.getShell(), currentChatId).open();
					} catch (Throwable t) {
						MessageDialog.openError(bugReportButton.getShell(), "Bug report",
								"Could not open the bug report dialog: " + t.getMessage());
					}
				});

		sendButton = new Button(inputArea, SWT.PUSH);
		setButtonIcon(sendButton, "icons/send.png", "📤");
		sendButton.setToolTipText("Send message (Enter)");
		GridData sendData = new GridData(SWT.CENTER, SWT.FILL, false, false);
		sendData.heightHint = 45;
		sendData.widthHint = 45;
		sendButton.setLayoutData(sendData);
		sendButton.addListener(SWT.Selection, e -> sendMessage());

		// Stop button - only enabled when processing
		stopButton = new Button(inputArea, SWT.PUSH);
		setButtonIcon(stopButton, "icons/stop-button.png", "⏹");
		stopButton.setToolTipText("Stop the current AI request");
		GridData stopData = new GridData(SWT.CENTER, SWT.FILL, false, false);
		stopData.heightHint = 45;
		stopData.widthHint = 45;
		stopButton.setLayoutData(stopData);
		// Starts disabled because no request is running yet.
		stopButton.setEnabled(false);
		stopButton.addListener(SWT.Selection, e -> stopProcessing());

		// Create actions
		createActions();

		// Only restore saved SAP connection for the primary tab.
		if (!isSecondaryTab) {
			// Secondary tabs do not restore the last project or follow the active editor. They
			// start independent and change system only through their own combo.
			restoreLastSapProject();
			installActiveEditorProjectListener();
		}

		// Log the layout structure for debugging
		logger.debug("CHATVIEW", "[Cyvovio] Layout structure:");
		// The loop below logs each row's vertical grab and exclude flags, to check that only the
		// chat container stretches.
		logger.debug("CHATVIEW", "[Cyvovio] - Container children: " + container.getChildren().length);
		for (Control child : container.getChildren()) {
			// The cast holds because every child added to container above is given GridData.
			GridData gd = (GridData) child.getLayoutData();
			String grabV = (gd != null) ? String.valueOf(gd.grabExcessVerticalSpace) : "null";
			String exclude = (gd != null) ? String.valueOf(gd.exclude) : "null";
			logger.debug("CHATVIEW", "[Cyvovio]   - " + child.getClass().getSimpleName() +
			          " grabV=" + grabV + " exclude=" + exclude);
		}

		}


}
