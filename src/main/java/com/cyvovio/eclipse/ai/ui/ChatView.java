/*
 * Builds a chat view: a header with model and SAP-system selectors, button rows that turn clicks
 * into prompts, a Browser that renders the transcript as one HTML document, and an input row. Each
 * send passes the checks in sendMessage, then goes to sendMessageInternal. That method either
 * streams from the AnthropicClient on a worker thread or queues the turn on a ClaudeAgentHost,
 * whose events come back through SdkChatBridge. The transcript lives in chatHtmlContent and is set
 * into the browser again on every change, while a hidden StyledText keeps a plain-text copy. Work
 * from other threads reaches widgets through Display.asyncExec; usage reports, seat claims and
 * config fetches run on threads of their own.
 */
package com.cyvovio.eclipse.ai.ui;

import com.cyvovio.eclipse.ai.agent.ClaudeAgentHost;
import com.cyvovio.eclipse.ai.history.ChatHistoryManager;
import com.cyvovio.eclipse.ai.history.ChatHistoryService;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.api.PluginConfigClient;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;
import com.cyvovio.eclipse.ai.security.SeatClaimSignal;
import com.cyvovio.eclipse.ai.security.SecureStore;
import com.cyvovio.eclipse.ai.support.BugReportDialog;
import java.util.concurrent.atomic.AtomicInteger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import com.cyvovio.eclipse.ai.history.ChatHistoryDialog;
import java.io.File;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PartInitException;
import com.cyvovio.eclipse.ai.agent.ModelCatalog;
import com.cyvovio.eclipse.ai.api.AnthropicClient;
import com.cyvovio.eclipse.ai.security.Entitlement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import com.cyvovio.eclipse.ai.agent.SapMcpEnv;
import com.cyvovio.eclipse.ai.connections.SAPConnection;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IPartListener2;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.cyvovio.eclipse.ai.mcp.McpAbapClient;
import com.cyvovio.eclipse.ai.CyvovioConstants;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Iterator;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import java.awt.Desktop;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.layout.RowLayout;

/**
 * One instance per view tab. createPartControl builds every widget, and nearly all other members
 * assume that inputField, chatDisplay and the header widgets exist, so none of them may run before
 * it.
 */
public class ChatView extends ViewPart {

    /**
     * openNewAgentTab passes a literal copy of this id to showView; the two must stay equal for
     * new tabs to open this view.
     */
    public static final String ID = "com.cyvovio.eclipse.ai.ui.ChatView";
    private static final CyvovioLogger logger = CyvovioLogger.getInstance();

    // Instance tracking for multiple agents
    private static final java.util.concurrent.atomic.AtomicInteger agentCounter =
        new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Taken from the static agentCounter in createPartControl, so numbers rise across every
     * instance in the JVM and are not reused when a tab closes. The third view opened, if it is a
     * secondary tab, is titled "Agent 3".
     */
    private int agentId;

    /**
     * True when the view site has a non-empty secondary id, which openNewAgentTab gives each new
     * tab. Such a tab gets its own AnthropicClient, does not restore the last SAP project,
     * installs no editor listener, and keeps its own conversation id in sendMessageInternal.
     */
    private boolean isSecondaryTab = false;

    /**
     * Stays null when the Browser constructor throws in createPartControl. Each HTML method checks
     * for null or disposal and then skips its work.
     */
    private Browser chatBrowser;
    /**
     * Holds the browser. showProjectSelectionPills uses its parent, the main container, to place
     * the pill row, and skips this composite while reordering rows.
     */
    private Composite chatContainerRef;
    // "Claim a seat" banner widgets and its listener.
    private Composite  seatClaimBanner;
    private org.eclipse.swt.widgets.Label   seatClaimText;
    private org.eclipse.swt.widgets.Button  seatClaimButton;
    /**
     * Kept so that dispose can take it off SeatClaimSignal's listener list; all it does is queue
     * refreshSeatClaimBanner on the UI thread.
     */
    private Runnable  seatClaimListener;
    /**
     * Lives in an invisible shell created in createPartControl and mirrors the transcript as plain
     * text. copyLastCodeBlock searches this text, not the HTML, for code fences.
     */
    private StyledText chatDisplay;
    /**
     * The whole HTML page shown in the browser. Each change rebuilds this text and hands all of it
     * to Browser.setText. It must end with </body></html>, because appendHtmlContent inserts new
     * content just before the last </body>.
     */
    private StringBuilder chatHtmlContent = new StringBuilder();
    /**
     * Raw code of each rendered fenced block, in the order parseMessageWithCodeBlocks met it. The
     * copy button for block N calls copyCode(N), which looks up index N here. The list is cleared
     * whenever initializeChatHtml rebuilds the page, which also drops the old buttons.
     */
    private java.util.List<String> codeBlocks = new java.util.ArrayList<>();
    // Proposals awaiting the user's decision.
    java.util.Map<String, PendingProposal> pendingProposals = new java.util.concurrent.ConcurrentHashMap<>();

    // Streaming state tracking
    private String currentStreamingMessageId = null;
    /**
     * Text of the open streaming bubble. A non-null currentStreamingMessageId means a bubble is
     * open. finalizeStreamingAssistantMessage and removeStreamingMessage close it by nulling the
     * id and replacing this builder with an empty one.
     */
    private StringBuilder currentStreamingContent = new StringBuilder();

    private Text inputField;
    private Button sendButton;
    // Context-window usage gauge and its Compact button.
    private org.eclipse.swt.widgets.Label contextGaugeLabel;
    private org.eclipse.swt.widgets.Button compactButton;
    /**
     * Divisor for the percentage in updateContextGauge: 500,000 effective input tokens show as
     * 25%.
     */
    private static final long  CONTEXT_WINDOW_TOKENS = 2_000_000L;
    /**
     * SDK turns sent but not yet answered. The first one opens the streaming bubble. Each
     * onResult, except a compact result, takes one off, and input is re-enabled at zero. Stop, a
     * seat claim and every host shutdown set it straight to zero.
     */
    private int pendingSdkTurns = 0;
    private Button stopButton;
    private Button attachButton;
    private Label statusLabel;
    private Label thinkingLabel;
    private Combo modelCombo;
    private Combo sapProjectCombo;
    // Source tag next to the Model dropdown.
    private org.eclipse.swt.widgets.Label modelSourceLabel;
    // Context badge on the input area.
    private org.eclipse.swt.widgets.Label      contextBadgeLabel;
    // Listener callback for SAP connection changes.
    private com.cyvovio.eclipse.ai.connections.SAPConnectionManager.ConnectionsChangedListener
            connectionsListener;
    /**
     * Secondary tabs create their own instance; the primary tab uses the shared singleton.
     * showUsageDashboard and recordSdkUsage use the singleton's usage tracker whichever tab is
     * active.
     */
    private AnthropicClient client;
    // SDK engine host.
    private ClaudeAgentHost sdkHost;
    /**
     * Chooses the engine in sendMessageInternal. True sends through sdkHost and leaves the input
     * enabled so that further turns can queue. False streams from client on currentThread with the
     * input locked until the reply ends.
     */
    private boolean useSdkEngine = true;
    // Running SDK cost for the session.
    private double  lastSdkSessionCost = 0.0;
    // Spend-warning step and the last warned bucket.
    private static final double SDK_SESSION_SPEND_WARN_STEP_USD = 10.0;
    /**
     * Highest $10 spend bucket already warned about; recordSdkUsage warns only when the current
     * bucket is higher. Reset to 0 together with lastSdkSessionCost whenever a new host starts or
     * the conversation is reset or resumed.
     */
    private int lastSpendWarnBucket = 0;
    // Persistent chat history storage and session service.
    private ChatHistoryManager historyManager;
    private ChatHistoryService chatHistoryService;

    /**
     * Volatile because the worker thread's chunk callback reads it while the UI thread sets it in
     * stopProcessing. sendMessageInternal clears it at the start of every send.
     */
    private volatile boolean stopRequested = false;
    /**
     * Worker thread of the direct client path. stopProcessing and a successful seat claim
     * interrupt it; the SDK path does not use it.
     */
    private Thread currentThread = null;
    /**
     * Read by the label update that startLoadingAnimation queues. setStatus clears it first for a
     * final state, so an orange update still waiting in the queue does nothing.
     */
    private boolean isAnimating = false;
    /**
     * Absolute paths chosen in attachFile or written by handlePaste. sendMessageInternal puts only
     * their file names into the message text and then empties the list. A position here is the
     * index that removeAttachment takes.
     */
    private List<String> attachedFiles = new ArrayList<>();

    // Brand colors and fonts
    private Color brandOrange;
    /**
     * logoFont and boldFont are created in createPartControl and disposed in dispose.
     */
    private Font logoFont;
    private Font boldFont;

    /**
     * Parallel to the model combo: item i of modelCombo shows models.get(i)[1], and its id is
     * models.get(i)[0]. Every insert or clear must therefore be followed by setItems with the
     * rebuilt labels, as loadModelsAsync and applyWebConfigToModelCombo do.
     */
    private final List<String[]> models = new ArrayList<>(); // [id, displayName]

    // A proposed change to an object, either with full source or as a chunked session.
    static class PendingProposal {
        /**
         * For method proposals this is "method", and objectName then holds the class name.
         * appendProposalBox and appendChunkedProposalBox check the type and name pair to find
         * duplicates.
         */
        String objectType;
        String objectName;
        /**
         * Full source of a direct proposal; null for a chunked one, whose code is found through
         * sessionId.
         */
        String sourceCode;
        String packageName;
        String transport;
        String description;
        /**
         * Set only by the chunked constructor; appendChunkedProposalBox also shows it in the box.
         */
        String sessionId;
        boolean isChunked;
        /**
         * Class.method for method proposals, e.g. ZCL_A.RUN. It is null from both constructors and
         * set afterwards by appendMethodModificationProposal, which uses it as its duplicate key.
         */
        String methodKey;

        /**
         * Direct proposal: carries the full source, so isChunked is false and sessionId is null.
         */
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

        /**
         * Chunked proposal: the third argument is the session id, not source, so sourceCode stays
         * null; methodKey is left at its default of null.
         */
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

	/**
	 * Builds the view from top to bottom in a single-column GridLayout, so the order in which
	 * children are created is the order of rows on screen: header, seat banner, quick actions,
	 * templates, chat browser, input row. The threads that fetch the config and the model list
	 * start here. The first browser page is set by a runnable queued to run after this method
	 * returns.
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Generate unique agent ID
		agentId = agentCounter.incrementAndGet();

		// Check if this is a secondary tab (opened with secondary ID)
		String secondaryId = getViewSite().getSecondaryId();
		// Only tabs opened with a secondary id, as openNewAgentTab does, get one; the primary view
		// has none.
		isSecondaryTab = (secondaryId != null && !secondaryId.isEmpty());

		// Get or create the API client for this tab
		// Second+ tabs get their own instance with independent chat session
		if (isSecondaryTab) {
			// New tab gets its own client instance for independent chat
			client = AnthropicClient.createNewInstance();
			// Rename the tab with agent number for easy identification
			setPartName("Agent " + agentId);
		} else {
			// Primary tab uses the shared singleton instance
			client = AnthropicClient.getInstance();
		}
		// History manager is shared across all tabs
		historyManager = ChatHistoryManager.getInstance();
		// Both history singletons are shared by all tabs. The loadPreferences call below relies on
		// client having been assigned above. It runs before modelCombo exists, so here only the
		// client's key and model change.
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
		// One column, so each child Composite is a full-width row. Only the chat container grabs
		// extra vertical space, so it takes whatever height the fixed rows leave.
		GridLayout mainLayout = new GridLayout(1, false);
		mainLayout.marginWidth = 8;
		mainLayout.marginHeight = 8;
		mainLayout.verticalSpacing = 8;
		container.setLayout(mainLayout);
		container.setBackground(lightGray);
				// Top toolbar with logo, model selector, and SAP project selector
				Composite headerBar = new Composite(container, SWT.NONE);
				// Logo, title, model combo, source label and context badge fill five of the seven
				// columns. The SAP combo spans seven, so it wraps to a full row of its own, and
				// the SSO button, spacer and status label start a third row.
				headerBar.setLayout(new GridLayout(7, false)); // 7 columns
				headerBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				headerBar.setBackground(borderGray);

				// Logo label, also used as thinking indicator
				thinkingLabel = new Label(headerBar, SWT.NONE);
				thinkingLabel.setText("⬡");
				thinkingLabel.setForeground(brandOrange);
				// Same face as the parent font, at 18 pt bold; kept in a field so that dispose can
				// free it.
				logoFont = new Font(parent.getDisplay(), parent.getFont().getFontData()[0].getName(), 18, SWT.BOLD);
				thinkingLabel.setFont(logoFont);
				thinkingLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
				thinkingLabel.setBackground(borderGray);

				Label titleLabel = new Label(headerBar, SWT.NONE);
				titleLabel.setText(" O R I C O D E  A I");
				// Two points larger than the parent font, e.g. 9 pt becomes 11 pt bold; dispose
				// frees it too.
				boldFont = new Font(parent.getDisplay(), parent.getFont().getFontData()[0].getName(),
						parent.getFont().getFontData()[0].getHeight() + 2, SWT.BOLD);
				titleLabel.setFont(boldFont);
				titleLabel.setForeground(brandOrange);
				titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
				titleLabel.setBackground(borderGray);

				// Model selector dropdown — seeded with a placeholder until the
				// real list arrives asynchronously from loadModelsAsync() below.
				modelCombo = new Combo(headerBar, SWT.DROP_DOWN | SWT.READ_ONLY);
				// The placeholder is not in models. Until loadModelsAsync fills the list, the
				// selected index maps to no entry, and getSelectedModelId falls back to the saved
				// preference.
				modelCombo.setItems(new String[] { "Loading models…" });
				// Selecting index 0 makes the read-only combo show the placeholder instead of an
				// empty box.
				modelCombo.select(0);
				modelCombo.setToolTipText("Select AI Model (fetched from Anthropic)");
				GridData comboData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
				comboData.widthHint = 160;
				modelCombo.setLayoutData(comboData);
				// Runs only when the user picks an entry. Combo.select calls made from code send
				// no SWT.Selection, so selectDefaultModel and selectModelInCombo never save the
				// preference or reach the host through this listener.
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
				// Placeholder until updateModelSourceBadge runs just below. That call also calls
				// updateContextBadge, which returns at once because contextBadgeLabel is not built
				// yet.
				modelSourceLabel.setText("…");
				modelSourceLabel.setBackground(borderGray);
				modelSourceLabel.setForeground(brandOrange);
				GridData sourceData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
				sourceData.widthHint = 120;
				modelSourceLabel.setLayoutData(sourceData);
				modelSourceLabel.setToolTipText("Where the model list comes from");
				updateModelSourceBadge();

				// Context/org badge
				contextBadgeLabel = new Label(headerBar, SWT.NONE);
				// Shows "…" until PluginConfigClient has a resolved config; updateContextBadge
				// then fills it from PluginConfigClient.getLastResolved.
				contextBadgeLabel.setText("…");
				contextBadgeLabel.setBackground(borderGray);
				contextBadgeLabel.setForeground(brandOrange);
				GridData contextData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
				contextData.widthHint = 110;
				contextBadgeLabel.setLayoutData(contextData);
				contextBadgeLabel.setToolTipText("The org (or personal context) your Cyvovio API Key resolves to");
				updateContextBadge();

				// Fetch the plugin config in the background, then refresh the badges
				// and model combo. Fire-and-forget — UI updates on display thread.
				new Thread(() -> {
					try {
						// Runs off the UI thread. The return value of fetchAndParse is ignored;
						// the badge and combo refreshes queued below read
						// PluginConfigClient.getLastResolved instead.
						IPreferenceStore store = Activator.getDefault().getPreferenceStore();
						String base = store.getString("cyvovio.backendUrl");
						// An empty backendUrl preference falls back to this fixed base.
						if (base == null || base.isEmpty()) base = "https://api.backend.example";
						// API Key lives in the SecureStore
						String ak = SecureStore.get("cyvovio.apiKey");
						// Without an API key no fetch is made. The refresh below then shows
						// whatever config was resolved earlier, or "…" when none was.
						if (ak != null && !ak.isEmpty()) {
							PluginConfigClient.fetchAndParse(base, ak);
						}
					} catch (Exception ignored) {
						// Fetch failed — the badges are still refreshed below.
					}
					// Queued whether the fetch worked or failed; the disposal checks cover a view
					// closed while the request was running.
					Display.getDefault().asyncExec(() -> {
						if (contextBadgeLabel != null && !contextBadgeLabel.isDisposed()) {
							updateContextBadge();
						}
						// Re-apply the web config to the live combo; only relevant when
						// the combo is already populated.
						if (modelCombo != null && !modelCombo.isDisposed() && !models.isEmpty()) {
							// Skipped while models is empty, because loadModelsAsync ends in
							// selectDefaultModel, which applies the web config itself. Whichever
							// of the two threads finishes last, the web model ends up selected: if
							// the config comes first, the model list applies it; if the list comes
							// first, this call does.
							applyWebConfigToModelCombo();
						}
					});
				}, "cyvovio-context-fetch").start();

				// Load models from API in background.
				loadModelsAsync();

				// SAP Project selector dropdown - to choose which SAP system to connect via MCP
				sapProjectCombo = new Combo(headerBar, SWT.DROP_DOWN | SWT.READ_ONLY);
				sapProjectCombo.setToolTipText("Select SAP project for MCP connection");
				// Spans all seven header columns, so it sits on its own full-width row.
				GridData sapComboData = new GridData(SWT.FILL, SWT.CENTER, true, false, 7, 1);
				sapProjectCombo.setLayoutData(sapComboData);

				// Populate SAP connections
				refreshSapProjectCombo();

				// Live-update the dropdown when SAPConnectionManager signals that
				// connections have changed. Fires on arbitrary threads, so marshal
				// back to UI.
				connectionsListener = () -> {
					// The dispose listener registered below removes this listener when the combo
					// is disposed, so later change notifications no longer reach the getDisplay
					// call here.
					Display d = sapProjectCombo.getDisplay();
					if (d != null && !d.isDisposed()) {
						d.asyncExec(() -> {
							if (!sapProjectCombo.isDisposed()) {
								refreshSapProjectCombo();
							}
						});
					}
				};
				SAPConnectionManager.getInstance().addConnectionsChangedListener(connectionsListener);
				// SAPConnectionManager is a shared singleton; without this removal it would keep
				// calling into a closed view.
				sapProjectCombo.addDisposeListener(e ->
					SAPConnectionManager.getInstance().removeConnectionsChangedListener(connectionsListener));

				// Add selection listener for project changes - connect/disconnect MCP automatically
				sapProjectCombo.addListener(SWT.Selection, e -> {
					// Index 0 is the "Select SAP..." entry, which refreshSapProjectCombo always
					// puts first. An index of -1 (no selection) matches neither branch, but the
					// agent reset below still runs.
					int idx = sapProjectCombo.getSelectionIndex();
					if (idx == 0) {
						// First entry selected: no SAP project
						Activator.getDefault().getPreferenceStore().setValue("cyvovio.lastSapProject", "");
						// Clear this tab's session override
						SAPConnectionManager.getInstance().setSessionProject(null);
					} else if (idx > 0) {
						// Item text carries a status prefix and may carry a suffix. "🟨 PRD (enter
						// password)" comes back from stripStatusIndicator as "PRD".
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
						// Runs on any selection change, including a change back to index 0. The
						// host is shut down first. keepStreamedAnswer then closes the open bubble
						// and stores whatever had streamed, and readyAfterSidecarShutdown zeroes
						// pendingSdkTurns, since the stopped host reports no further results.
						sdkHost.shutdown();
						keepStreamedAnswer();
						readyAfterSidecarShutdown();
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
				// openSsoPasscodeDialog works on SAPConnectionManager's effective connection, not
				// on the text shown in the combo.
				ssoBtn.addListener(SWT.Selection, e -> openSsoPasscodeDialog());

				// Spacer
				Label spacer = new Label(headerBar, SWT.NONE);
				spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				// The spacer takes the free width of the third header row, which pushes the status
				// label to the right edge.
				spacer.setBackground(borderGray);

				// Status indicator
				statusLabel = new Label(headerBar, SWT.NONE);
				// setStatus, refreshSeatClaimBanner, stopLoadingAnimation and recordSdkUsage all
				// overwrite this text. While a seat conflict is outstanding, setStatus shows the
				// conflict instead of anything else.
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
				seatClaimGrid.exclude = true; // start hidden
				seatClaimBanner.setLayoutData(seatClaimGrid);
				seatClaimBanner.setBackground(new Color(parent.getDisplay(), 255, 243, 205)); // soft amber
				// Hiding needs both setVisible(false) and GridData.exclude; otherwise the
				// invisible banner still takes up its row. setBannerVisible flips the two
				// together.
				seatClaimBanner.setVisible(false);

				seatClaimText = new Label(seatClaimBanner, SWT.WRAP);
				seatClaimText.setText("Seat is active on another machine.");
				seatClaimText.setForeground(new Color(parent.getDisplay(), 133, 77, 14)); // dark amber for readability
				// The label gets the banner's amber background so that it blends into the banner.
				seatClaimText.setBackground(seatClaimBanner.getBackground());
				seatClaimText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

				seatClaimButton = new Button(seatClaimBanner, SWT.PUSH);
				seatClaimButton.setText("Claim seat for this machine");
				seatClaimButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
				// onSeatClaimClicked disables this button until the claim thread answers.
				seatClaimButton.addListener(SWT.Selection, e -> onSeatClaimClicked());

				// Wire the cross-thread signal; refresh the banner on the UI
				// thread every time it fires.
				seatClaimListener = () -> {
					Display d = Display.getDefault();
					if (d == null) return;
					// SeatClaimSignal may fire on any thread; asyncExec brings the refresh onto
					// the UI thread.
					d.asyncExec(this::refreshSeatClaimBanner);
				};
				// The listener sits on a static signal, so dispose must remove it. The
				// refreshSeatClaimBanner call right after shows a conflict that may have been
				// outstanding before this view opened.
				SeatClaimSignal.addListener(seatClaimListener);
				refreshSeatClaimBanner();


		// Quick Actions toolbar
		Composite quickActions = new Composite(container, SWT.NONE);
		// Eight columns for the eight buttons below, so they form a single row, each with the
		// 90-pixel width hint set in createQuickActionButton.
		quickActions.setLayout(new GridLayout(8, false));
		quickActions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		quickActions.setBackground(lightGray);

		// 8 quick action buttons with emoji icons
		createQuickActionButton(quickActions, "🔍 Services", "Open SAP Service Browser", () -> {
			openSAPServiceBrowser();
		});
		createQuickActionButton(quickActions, "📖 Explain", "Explain the current code", () -> {
			// Each quick action only sets the input text and calls sendMessage, so the seat,
			// configuration and SAP-project checks there apply to it just as to typed text.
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
			// This prompt contains "cds " (in "CDS views"), one of ADT_KEYWORDS. With no SAP
			// project selected and two or more configured, sendMessage therefore refuses it until
			// one is picked.
			sendQuickAction("Generate a complete RAP Business Object. Ask me for: 1) Entity name, 2) Description, 3) Fields needed, 4) Managed (with draft) or Unmanaged, 5) Custom actions needed. Then generate ALL required artifacts (table, CDS views, behavior definitions, implementation class, service definition, service binding).");
		});

		// Templates row
		Composite templatesBar = new Composite(container, SWT.NONE);
		// Seven columns: the "Create:" label plus six dropdown buttons, all on one row.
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
		// FillLayout lets the Browser, or the error label that replaces it, fill the whole
		// container.
		chatContainerRef.setLayout(new FillLayout());
		GridData chatGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Keeps at least 200 pixels for the transcript when the fixed rows would squeeze it.
		chatGridData.minimumHeight = 200;
		chatContainerRef.setLayoutData(chatGridData);

		// Create browser widget for HTML rendering
		try {
			// Callbacks are registered once, before any page is set. SWT installs each
			// BrowserFunction into every page the browser later loads, so they survive the many
			// setText calls that rebuild the transcript.
			chatBrowser = new Browser(chatContainerRef, SWT.NONE);
			logger.info("CHATVIEW", "[Cyvovio] Browser widget created successfully");
			registerBrowserCallbacks();
			// Initialize the chat HTML page after browser is ready
			Display.getDefault().asyncExec(() -> {
				// Deferred with asyncExec, so the first page is set after createPartControl has
				// built the rest of the view.
				initializeChatHtml();
				logger.info("CHATVIEW", "[Cyvovio] Chat HTML initialized");
			});
		} catch (Exception e) {
			// If the Browser constructor threw, chatBrowser is still null, every HTML method skips
			// its work, and only this label shows in the chat area.
			logger.error("CHATVIEW", "[Cyvovio] Failed to create Browser widget: " + e.getMessage());
			e.printStackTrace();
			// Create a simple label as fallback
			Label errorLabel = new Label(chatContainerRef, SWT.WRAP);
			errorLabel.setText("Browser widget failed to load. Error: " + e.getMessage());
		}

		// Keep chatDisplay as StyledText internally but hidden (for text operations)
		// The browser handles HTML rendering
		Shell hiddenShell = new Shell(parent.getDisplay(), SWT.NONE);
		// Never shown; it only gives the plain-text StyledText a parent outside the visible
		// layout.
		hiddenShell.setVisible(false);
		// Plain-text twin of the transcript. appendToChat, appendSystemMessage, paintChatDetail
		// and the streaming callbacks write to it, and copyLastCodeBlock reads it.
		chatDisplay = new StyledText(hiddenShell, SWT.NONE);

		// Create input area at bottom
		Composite inputArea = new Composite(container, SWT.NONE);
		// Seven columns, one for each control of the action row, in the order noted at the bug
		// report button.
		GridLayout inputLayout = new GridLayout(7, false);
		inputLayout.marginWidth = 0;
		inputLayout.horizontalSpacing = 8;
		inputArea.setLayout(inputLayout);
		inputArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		inputArea.setBackground(lightGray);

		// Attachment button - paperclip icon
		attachButton = new Button(inputArea, SWT.PUSH);
		// Shows the icon when the image loads, or else the paperclip text. updateAttachButton
		// later sets the text to show the attachment count.
		setButtonIcon(attachButton, "icons/attach.png", "📎");
		attachButton.setToolTipText("Attach file or image (also supports Ctrl+V paste)");
		GridData attachData = new GridData(SWT.CENTER, SWT.FILL, false, false);
		attachData.heightHint = 45;
		// The icon buttons in this row share a 45×45 size hint so they line up beside the input
		// field.
		attachData.widthHint = 45;
		attachButton.setLayoutData(attachData);
		attachButton.addListener(SWT.Selection, e -> showAttachmentMenu());

		// Input field (multi-line, wrapping)
		inputField = new Text(inputArea, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		// Fixed 50-pixel height; longer text scrolls inside the field.
		GridData inputData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		inputData.heightHint = 50;
		inputField.setLayoutData(inputData);
		inputField.setMessage("Ask anything about your code... (Enter to send, Shift+Enter for new line)");
		// Enter is a traverse event on a multi-line Text. Plain Enter is cancelled with
		// doit=false, so no newline is typed, and the message is sent.
		inputField.addTraverseListener(event -> {
			// Enter pressed without shift → send message
			if (event.detail == SWT.TRAVERSE_RETURN) {
				// Shift+Enter → let the Text widget insert a newline (default behavior); we
				// intentionally do NOT consume the event so the caret moves to the next line.
				if ((event.stateMask & SWT.SHIFT) != 0) {
					event.doit = true;
					return;
				}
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
					// handlePaste only looks for an image on the clipboard; the text itself is
					// pasted by the native widget.
					handlePaste();
				}
			}
		});
		// The workbench's Paste key binding takes Ctrl+V before the listener above sees it, so the
		// view's Paste action pastes the text and then looks for an image.
		getViewSite().getActionBars().setGlobalActionHandler(org.eclipse.ui.actions.ActionFactory.PASTE.getId(), new Action() {
			@Override
			public void run() {
				// The text is pasted only when the input has focus. The image check runs either
				// way and may attach a clipboard image.
				if (inputField.isFocusControl()) inputField.paste();
				handlePaste();
			}
		});

		// RTL script auto-detection: switch the input's text direction when it contains
		// Hebrew or Arabic script. We only flip when the direction changes.
		inputField.addModifyListener(e -> {
			// Scans the whole text on every change and stops at the first character in the listed
			// ranges. One such character anywhere switches the field to right-to-left.
			try {
				String txt = inputField.getText();
				boolean hasRtl = false;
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
				// setOrientation is called only when the direction changes, so typing more of the
				// same script does not reset the widget on every keystroke.
				if (inputField.getOrientation() != desired) {
					inputField.setOrientation(desired);
				}
			} catch (Exception ignored) {
				// Never break the modify-listener chain over a styling concern.
			}
		});

				// Context fill gauge — shows the share of the 200K context used as a percentage.
				contextGaugeLabel = new Label(inputArea, SWT.CENTER);
				// updateContextGauge updates it after each SDK result, and startNewConversation
				// resets it to 0%.
				contextGaugeLabel.setText("0%");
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
				// Puts "/compact" into the input and sends it through sendMessage, so every check
				// there applies to it as to typed text.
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
		// Enter in the input field reaches the same sendMessage through the traverse listener.
		sendButton.addListener(SWT.Selection, e -> sendMessage());

		// Stop button - only enabled when processing
		stopButton = new Button(inputArea, SWT.PUSH);
		setButtonIcon(stopButton, "icons/stop-button.png", "⏹");
		stopButton.setToolTipText("Stop the current AI request");
		GridData stopData = new GridData(SWT.CENTER, SWT.FILL, false, false);
		stopData.heightHint = 45;
		stopData.widthHint = 45;
		stopButton.setLayoutData(stopData);
		// sendMessageInternal enables it at each send; it is disabled again when the turn ends,
		// fails or is stopped.
		stopButton.setEnabled(false);
		stopButton.addListener(SWT.Selection, e -> stopProcessing());

		// Create actions
		createActions();

		// Only restore saved SAP connection for the primary tab.
		if (!isSecondaryTab) {
			// Only the primary tab restores the last project and follows the active editor. Agent
			// tabs start without a SAP system and pick their own through the combo.
			restoreLastSapProject();
			installActiveEditorProjectListener();
		}

		// Log the layout structure for debugging
		logger.debug("CHATVIEW", "[Cyvovio] Layout structure:");
		// Debug output only: lists each row's class with its vertical-grab and exclude flags.
		// Every child of the container here carries GridData, which the cast relies on.
		logger.debug("CHATVIEW", "[Cyvovio] - Container children: " + container.getChildren().length);
		for (Control child : container.getChildren()) {
			GridData gd = (GridData) child.getLayoutData();
			String grabV = (gd != null) ? String.valueOf(gd.grabExcessVerticalSpace) : "null";
			String exclude = (gd != null) ? String.valueOf(gd.exclude) : "null";
			logger.debug("CHATVIEW", "[Cyvovio]   - " + child.getClass().getSimpleName() +
			          " grabV=" + grabV + " exclude=" + exclude);
		}

		}

	/**
	 * Creates a quick action button with standard styling
	 */
	private void createQuickActionButton(Composite parent, String text, String tooltip,
			Runnable action) {
		Button btn = new Button(parent, SWT.PUSH);
		btn.setText(text);
		btn.setToolTipText(tooltip);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// Fixed 90-pixel width hint, so the eight labels line up in equal cells.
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
		btn.setText(buttonText + " ▼");
		btn.setToolTipText("Click to see " + buttonText + " templates");
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.widthHint = 110;
		btn.setLayoutData(gd);

		btn.addListener(SWT.Selection, e -> {
			// A new Menu is built on every click, with the button as parent. Each item passes its
			// row to handleTemplateSelection with this dropdown's label as the category, e.g. "💚
			// Vue.js".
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
		// Separator rows start with "──" and carry an empty description; either mark makes a click
		// do nothing.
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
		// Checks run in order and the first match wins: exact file names first, then substring
		// rules. "Vue + Vuetify + SAP" takes the Vue branch. "Vue OData Table" has no "SAP" and
		// lands on the OData Table branch with its category. The component "Data Table" matches no
		// rule and gets the generic prompt built from its description.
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
			// Reached only when the name has both "React" and "SAP", e.g. "React + MUI + SAP".
			// "React OData Table" lacks "SAP" and falls to the OData Table branch.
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
			// The category is the dropdown label, e.g. "⚛️ React" or "🌐 Fiori/UI5", and goes into
			// the prompt as is.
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
			// Only the Fiori "List Report" entry gets here; "Worklist" and the other Fiori rows
			// fall through to the generic prompt.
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
			// The generic form reads, for example, "Create a Singleton Class (ABAP Singleton
			// design pattern)." followed by these fixed instructions.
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
		// Replaces any draft in the input field with the canned prompt before sending.
		inputField.setText(prompt);
		sendMessage();
	}

	/**
	 * Opens the SAP Service Browser view
	 */
	private void openSAPServiceBrowser() {
		// showView throws PartInitException when the view cannot be found or created. The chat
		// then gets a warning line instead of an error dialog.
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
		// Callable from any thread: the whole update is queued with asyncExec and skipped if the
		// label is gone.
		Display.getDefault().asyncExec(() -> {
			if (statusLabel == null || statusLabel.isDisposed()) {
				return;
			}

			// A displaced seat takes precedence over any other status, so that
			// the "Ready" state below does not overwrite it.
			if (SeatClaimSignal.isConflictOutstanding()) {
				isAnimating = false;
				statusLabel.setText("\u26a0 Reclaim seat");
				statusLabel.setForeground(new Color(Display.getDefault(), 217, 119, 6));
				return;
			}

			// startLoadingAnimation draws processing states in orange. Final states clear
			// isAnimating first, so an orange update still in the queue changes nothing.
			if (isProcessing) {
				startLoadingAnimation(status);
			} else {
				isAnimating = false;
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
		// and runs after the current UI runnable; a status set meanwhile clears the flag and wins.
		isAnimating = true;

		// The label is set once to the base status in orange; only the logged START and STOP
		// entries mark the animation.
		logger.logThinking("START", "Starting loading animation for: " + baseStatus);

		Display.getDefault().asyncExec(() -> {
			if (isAnimating && statusLabel != null && !statusLabel.isDisposed()) {
				statusLabel.setText("● " + baseStatus);
				statusLabel.setForeground(new Color(Display.getDefault(), 255, 153, 0));
			}
		});
	}

	/**
	 * Stops the loading animation
	 */
	private void stopLoadingAnimation() {
		// Resets the label to "● Ready" in green. setStatus("Ready", false), which callers usually
		// run right after, repaints it once more.
		isAnimating = false;

		logger.logThinking("STOP", "Stopping loading animation");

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
		// SWT.MULTI lets several files be chosen at once. The first filter lists image and source
		// types, the second shows everything.
		FileDialog dialog = new FileDialog(getSite().getShell(), SWT.OPEN | SWT.MULTI);
		dialog.setText("Attach Files");
		dialog.setFilterExtensions(
				new String[] { "*.png;*.jpg;*.jpeg;*.gif;*.bmp;*.txt;*.json;*.xml;*.java;*.abap;*.js;*.ts;*.html;*.css",
						"*.*" });
		dialog.setFilterNames(new String[] { "Images & Code Files", "All Files" });

		// open returns null on cancel. Otherwise getFileNames gives names relative to
		// getFilterPath, so each path is rebuilt by joining the two, e.g. C:\tmp and a.png give
		// C:\tmp\a.png.
		String result = dialog.open();
		if (result != null) {
			String[] fileNames = dialog.getFileNames();
			String filterPath = dialog.getFilterPath();

			for (String fileName : fileNames) {
				String fullPath = filterPath + File.separator + fileName;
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
		// A Clipboard holds native resources, so the finally block disposes it whatever happens.
		Clipboard clipboard = new Clipboard(Display.getDefault());
		try {
			// Check for image data
			ImageTransfer imageTransfer = ImageTransfer.getInstance();
			// getContents returns null when the clipboard holds no image, and then nothing is
			// attached.
			ImageData imageData = (ImageData) clipboard.getContents(imageTransfer);

			if (imageData != null) {
				// Save image to temp file
				String tempDir = System.getProperty("java.io.tmpdir");
				// The timestamp in the name keeps two pastes apart unless they fall in the same
				// millisecond.
				String fileName = "cyvovio_paste_" + System.currentTimeMillis() + ".png";
				String fullPath = tempDir + File.separator + fileName;

				// Save image using ImageLoader
				ImageLoader loader = new ImageLoader();
				loader.data = new ImageData[] { imageData };
				// The image is written as PNG whatever format it came in. From then on the file
				// takes part in the next send like any other attachment.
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
		// With files attached the button shows their count, e.g. "📎 2"; at zero it goes back to
		// the plain paperclip.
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
		// With nothing attached a click goes straight to the file dialog. Otherwise a menu offers
		// to add files, remove each file, or clear all.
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
			// index is the position at the time this menu was built. The menu is rebuilt on each
			// click, so it matches the list unless the list changed while the menu was open.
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
		// Out-of-range indexes are ignored, so an outdated menu item does nothing instead of
		// throwing.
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
		// The flag is raised before the interrupts, so chunks arriving meanwhile are dropped. When
		// the direct-path worker ends normally, its final runnable closes the bubble with a stop
		// note, or removes it when nothing had arrived.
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
		// Queued SDK turns are forgotten here, and the input is re-enabled at once instead of
		// waiting for their results.
		pendingSdkTurns = 0;

		appendToChat("\n\n\u23f9\ufe0f Stopped by user\n");

		// Reset buttons
		sendButton.setEnabled(true);
		stopButton.setEnabled(false);
		attachButton.setEnabled(true);
		inputField.setEnabled(true);
		setStatus("Ready", false);
	}

	private void createActions() {
		// All actions go on the view's local toolbar in the order added, with separators between
		// groups.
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
	private void openChatHistory() {
		// Dialog.OK with a null chat id means "new chat"; closing the dialog any other way does
		// nothing.
		ChatHistoryDialog dialog = new ChatHistoryDialog(getSite().getShell());

		int result = dialog.open();
		if (result == Dialog.OK) {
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

    private void openNewAgentTab() {
        // The secondary id is the current time in milliseconds, so each click opens a new view
        // instance. That instance sees the secondary id and sets itself up as an agent tab.
        Display.getDefault().asyncExec(() -> {
            try {
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                String secondaryId = "agent_" + System.currentTimeMillis();
                
                page.showView("com.cyvovio.eclipse.ai.ui.ChatView", secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
            } catch (Exception e) {
                appendSystemMessage("Error opening new tab: " + e.getMessage());
            }
        });
    }

    private void startNewConversation() {
        // The client and the history manager forget the old chat first. Then both transcripts are
        // reset, the host is shut down so that its next start is fresh, and the cost counters go
        // back to zero.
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
        // Called even when no host was running, so the input is always re-enabled and the status
        // set to Ready.
        readyAfterSidecarShutdown();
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
        // Client and history manager both switch before anything else. When the next host starts,
        // sendViaSdk loads the stored SDK session, summary and recent turns under the client's
        // current chat id.
        historyManager.resumeChat(chatId);

        // Shut down the running SDK subprocess so it doesn't continue the previous conversation.
        if (sdkHost != null && sdkHost.isRunning()) {
            // Shut down so that the next turn starts a host for the resumed chat, which can then
            // pick up that chat's stored session.
            sdkHost.shutdown();
        }
        readyAfterSidecarShutdown();
        // Reset cost tracking for the resumed conversation.
        lastSdkSessionCost = 0.0;
        lastSpendWarnBucket = 0;

        // Falls back to "conversation" when the summary or its title is null.
        final String title = chatSummary != null && chatSummary.title != null ? chatSummary.title : "conversation";
        chatDisplay.setText("🚀 Cyvovio AI Assistant\n\n");
        clearChatHtml();
        appendSystemMessage("⏳ Loading: " + title + "...");
        setStatus("Loading...", true);
        
        // Instant Load from Cache
        ChatHistoryService.ChatDetail cachedChat = chatHistoryService.getChatCached(chatId);
        boolean hadCache = false;
        // A cached chat with at least one message is painted at once, and the status says
        // Refreshing; a cache entry with no messages counts as no cache.
        if (cachedChat != null && cachedChat.messages != null && !cachedChat.messages.isEmpty()) {
            paintChatDetail(cachedChat);
            setStatus("Refreshing…", true);
            hadCache = true;
        }

        // Background refresh from API
        chatHistoryService.getChatAsync(chatId, fresh -> {
            // Always repaint with fresh data (in case new messages arrived)
            Display.getDefault().asyncExec(() -> {
                // Repaints with whatever getChatAsync delivers, replacing the painting from the
                // cache.
                paintChatDetail(fresh);
                setStatus("Ready", false);
            });
        });

        // Without a cache, a Job also fetches the chat synchronously, stores it in
        // ChatHistoryCache and paints it. On failure the client falls back to a new conversation.
        if (!hadCache) {
            // No cache — load the chat in a job
            Job loadJob = new Job("Loading chat history") {
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    try {
                        ChatHistoryService.ChatDetail chatDetail = chatHistoryService.getChat(chatId);
                        // A failed cache write is ignored, so the chat is still painted.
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
                            client.startNewConversation();
                        });
                        return Status.CANCEL_STATUS;
                    }
                }
            };
            loadJob.schedule();
        }
    }

    private void paintChatDetail(ChatHistoryService.ChatDetail chatDetail) {
        // A null detail is ignored. A non-null one must have a non-null messages list, because its
        // size is read.
        if (chatDetail == null) return;
        // Both transcripts are rebuilt from scratch. Messages whose role is neither "user" nor
        // "assistant" are left out of both.
        client.clearHistory();
        clearChatHtml();
        
        StringBuilder display = new StringBuilder();
        display.append("🚀 Cyvovio AI Assistant\n\n");
        display.append("📂 Resumed: ").append(chatDetail.title != null ? chatDetail.title : "Untitled");
        display.append(" (").append(chatDetail.messages.size()).append(" messages)\n");
        display.append("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n\n");
        // The HTML line lands first because clearChatHtml just ran. Its plain-text copy is queued,
        // so it ends up after the setText below, at the end of the plain transcript.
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
        // Scrolls the plain transcript to its last line.
        chatDisplay.setTopIndex(chatDisplay.getLineCount() - 1);
    }
    
    private void clearChat() {
        // Clears the client's history and the current history chat, and shuts the host down, since
        // it still holds the cleared turns.
        client.clearHistory();
        historyManager.clearCurrentChat();
        // The SDK subprocess keeps the cleared turns; the next turn starts a fresh one.
        if (sdkHost != null && sdkHost.isRunning()) {
            sdkHost.shutdown();
        }
        readyAfterSidecarShutdown();
        chatDisplay.setText("🚀 Cyvovio AI Assistant\n\nChat cleared. Start a new conversation.\n\n");
        clearChatHtml();
        appendSystemMessage("Chat cleared. Start a new conversation.");
    }
    
    private void showUsageDashboard() {
        // Reads the shared singleton's tracker, which is where recordSdkUsage records SDK turns
        // from every tab.
        AnthropicClient.UsageTracker tracker = AnthropicClient.getInstance().getUsageTracker();
        
        Dialog dialog = new Dialog(getSite().getShell()) {
            // Fonts made for this dialog are collected here and disposed in close.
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
                // Whole percent of cache reads over input tokens, truncated: 2,500 reads over
                // 10,000 input tokens give 25%. Zero input tokens show 0% instead of dividing by
                // zero.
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
                // Fixed 350×400 shell size.
                newShell.setSize(350, 400);
            }
            
            @Override
            protected void createButtonsForButtonBar(Composite parent) {
                createButton(parent, IDialogConstants.OK_ID, "Close", true);
            }
            
            @Override
            public boolean close() {
                // Fonts are freed before super.close disposes the widgets. The list is then
                // cleared, so a second close does not touch them again.
                for (Font font : fontsToDispose) {
                    if (font != null && !font.isDisposed()) {
                        font.dispose();
                    }
                }
                fontsToDispose.clear();
                return super.close();
            }
        };
        
        dialog.open();
    }
    
    private void openSettings() {
        // The preference dialog opens on the plugin's page and blocks until closed.
        // loadPreferences afterwards copies any new key and model into the client.
        PreferencesUtil.createPreferenceDialogOn(
            getSite().getShell(),
            "com.cyvovio.eclipse.ai.preferences.CyvovioPreferencePage",
            null,
            null
        ).open();
        loadPreferences();
        // Reports the model saved in preferences. When the organization locks the model,
        // effectiveChatModelId uses the locked one instead.
        appendToChat("\n✅ Settings updated. Current model: " + 
            Activator.getDefault().getPreferenceStore().getString("cyvovio.model") + "\n");
    }

    private void openTemplateManager() {
        com.cyvovio.eclipse.ai.templates.TemplateManagerDialog dialog = 
            new com.cyvovio.eclipse.ai.templates.TemplateManagerDialog(getSite().getShell());
        dialog.open();
    }

    private void copyLastCodeBlock() {
        // Works on the plain-text transcript. For "```java\nint x;\n```", the last fence is the
        // closer and the one before it the opener, so the text between is "java\nint x;\n". Its
        // short, letters-only first line "java" is dropped as a language tag, and "int x;" is
        // copied.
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
        // Only a first line shorter than 20 characters and made of letters alone counts as a tag,
        // so a first line such as "c++" stays in the copied text.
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
        // Copies plain text only; the Clipboard is disposed right after its contents are set.
        clipboard.setContents(new Object[]{codeBlock}, new org.eclipse.swt.dnd.Transfer[]{textTransfer});
        clipboard.dispose();
        
        appendToChat("\n✅ Code copied to clipboard! (" + codeBlock.length() + " characters)\n");
    }

    private void loadPreferences() {
        // The key comes from SecureStore and the model from the preference store. An empty value
        // leaves the client's current setting unchanged.
        String apiKey = SecureStore.get("cyvovio.apiKey");
        String model = Activator.getDefault().getPreferenceStore().getString("cyvovio.model");
        
        if (apiKey != null && !apiKey.isEmpty()) {
            client.setApiKey(apiKey);
        }
        if (model != null && !model.isEmpty()) {
            client.setModel(model);
            // A disabled combo shows the model the organization locked, so it keeps it.
            if (modelCombo != null && !modelCombo.isDisposed() && modelCombo.isEnabled()) {
                selectModelInCombo(model);
            }
        }
    }
    
    private void selectModelInCombo(String modelId) {
        // Matches by id against models. An unknown id selects the first entry, and an empty list
        // leaves the combo as it is.
        if (modelCombo == null || modelCombo.isDisposed()) return;
        for (int i = 0; i < models.size(); i++) {
            if (models.get(i)[0].equals(modelId)) { modelCombo.select(i); return; }
        }
        if (!models.isEmpty()) modelCombo.select(0);
    }

    private String getSelectedModelId() {
        // Never returns null. It gives the id at the combo index when that index maps into models,
        // else the first model, else the saved preference, else "".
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
        // A locked organization config that names a model overrides the dropdown. An unlocked
        // config, or one without a model, does not.
        com.cyvovio.eclipse.ai.api.PluginConfigClient.PluginConfig cfg =
            com.cyvovio.eclipse.ai.api.PluginConfigClient.getLastResolved();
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
        // Reached only when applyWebConfigToModelCombo applied no model; a config that locks the
        // combo without naming a model still lands here. The saved model wins only if it is in the
        // fetched list.
        if (saved != null && !saved.isEmpty()) {
            for (String[] m : models) {
                if (m[0].equals(saved)) {
                    selectModelInCombo(saved);
                    return;
                }
            }
        }
        // Case-insensitive match on "sonnet" in the id; the first such entry wins, and index 0 is
        // the last resort.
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
        // Returns false without a resolved config and leaves the combo's enabled state untouched.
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
                // A web model missing from the catalog is put first with a marked label, e.g. id
                // "m-x" shows as "m-x (from web config)". The combo items are rebuilt so that
                // indexes still match models.
                models.add(0, new String[]{cfg.model, cfg.model + " (from web config)"});
                String[] labels = new String[models.size()];
                for (int i = 0; i < models.size(); i++) labels[i] = models.get(i)[1];
                modelCombo.setItems(labels);
            }
            selectModelInCombo(cfg.model);
            // Make sure gateway client + SDK host see the web-dashboard model.
            if (client != null) client.setModel(cfg.model);
            // The client and a running host get the web model at once, without waiting for the
            // next send.
            if (sdkHost != null && sdkHost.isRunning()) sdkHost.setModel(cfg.model);
            applied = true;
        }
        // Locking disables the combo; loadPreferences then sees isEnabled false and stops
        // reselecting the saved model.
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
        new Thread(() -> {
            // ModelCatalog.fetch runs off the UI thread; the combo is touched only inside the
            // queued runnable.
            java.util.List<String[]> fetched = ModelCatalog.fetch();
            Display.getDefault().asyncExec(() -> {
                if (modelCombo == null || modelCombo.isDisposed()) return;
                models.clear();
                if (fetched != null && !fetched.isEmpty()) {
                    models.addAll(fetched);
                } else {
                    // When the fetch yields nothing, the saved model becomes the only entry, with
                    // its id as label. With no saved model either, the list stays empty and
                    // selectDefaultModel leaves the combo alone.
                    String saved = Activator.getDefault().getPreferenceStore().getString("cyvovio.model");
                    if (saved != null && !saved.isEmpty()) models.add(new String[]{saved, saved});
                }
                String[] labels = new String[models.size()];
                for (int i = 0; i < models.size(); i++) labels[i] = models.get(i)[1];
                modelCombo.setItems(labels);
                selectDefaultModel();
                // Refreshes the source badge, which also refreshes the context badge, now that the
                // model list is in.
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
        // BYOK counts only when the preference is on and Entitlement reports an enterprise
        // account. Otherwise the gateway label shows even with BYOK switched on.
        boolean byok = store.getBoolean("cyvovio.byok.enabled")
                && Entitlement.isEnterprise();
        String text;
        String tooltip;
        if (!byok) {
            text = "via Cyvovio";
            tooltip = "SaaS plan — models fetched from the Cyvovio gateway (api.gateway.example/v1/models). Corporate customers with BYOK see their own provider's model list here instead.";
        } else {
            String provider = store.getString("cyvovio.byok.provider");
            // Provider values "bedrock" and "litellm" get their own labels. Any other value,
            // including an empty one, is shown as the direct Anthropic API.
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
    /**
     * Set by the usage-report thread on HTTP 402 and read on the UI thread by sendViaSdk, hence
     * volatile. onInit clears it when a new host session begins.
     */
    private volatile boolean usageV2CapHit = false;

    /**
     * Refresh the context badge from whatever PluginConfig was most recently
     * fetched. Safe to call from any thread — dispatches to the SWT thread
     * internally. No-op if the badge widget isn't built yet.
     */
    public void refreshContextBadge() {
        try {
            // Only queues updateContextBadge on the UI thread; a failure to reach the display is
            // swallowed.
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
        // Three cases: no resolved config yet shows "…"; an org id with a non-empty org name shows
        // that org; anything else shows Personal.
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
        // Null, empty or blank text is ignored. Otherwise the text replaces the input field's
        // draft and takes the same path as a typed message.
        if (message == null || message.trim().isEmpty()) {
            return;
        }

        // Set the message in the input field programmatically
        inputField.setText(message);

        // Trigger the send using existing logic (handles all the flows correctly)
        sendMessage();
    }

    private void sendMessage() {
        // A message made only of attachments is allowed; empty text with no attachments does
        // nothing.
        String message = inputField.getText().trim();
        if (message.isEmpty() && attachedFiles.isEmpty()) return;

        // Hard block on active seat conflict (amber banner with Claim button).
        if (com.cyvovio.eclipse.ai.security.SeatClaimSignal.isConflictOutstanding()) {
            // The turn is refused here, before the test commands and every other check, while
            // another machine holds the seat.
            appendToChat("\n⚠ Seat is currently held by another machine. Click 'Claim seat for this machine' in the amber banner above to reclaim, then send again.\n\n");
            return;
        }

        // Test command: /test-buttons
        if ("/test-buttons".equalsIgnoreCase(message)) {
            // The two test commands bypass the configuration and SAP checks and never reach the
            // model.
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

        // loadPreferences ran just before, so a key saved in preferences since the last send is
        // already in the client.
        if (!client.isConfigured()) {
            appendToChat("\n⚠️ API key not configured!\nGo to: Window > Preferences > Cyvovio AI\n\n");
            return;
        }

        // Check if message is ADT-related and SAP project is required
        if (isAdtRelatedPrompt(message) && !hasSapProjectSelected()) {
            // Runs only for prompts that match ADT_KEYWORDS while the combo is on its placeholder.
            // For "check zcl_sales", three configured systems stop the send here; with exactly
            // one, that system is selected automatically; with none, the prompt is sent as is.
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
                // Same steps as picking the project in the combo. selectSapProjectInCombo fires no
                // selection event, so the agent reset from the combo listener is repeated here.
                String projectName = connections.get(0).getProjectName();
                connMgr.setSessionProject(projectName);
                Activator.getDefault().getPreferenceStore().setValue("cyvovio.lastSapProject", projectName);
                selectSapProjectInCombo(projectName);
                connectToSapProject(projectName);
                // As when picked in the combo: a running agent session was started without this system.
                if (sdkHost != null && sdkHost.isRunning()) {
                    sdkHost.shutdown();
                    keepStreamedAnswer();
                    readyAfterSidecarShutdown();
                    appendSystemMessage("🔄 SAP connection changed — agent session reset for the new system.");
                }
            }
            // No configured connections → fall through and send anyway.
        }

        // sendMessageInternal reads the input field again, so the text goes on exactly as typed.
        sendMessageInternal();
    }
    
    private void sendMessageInternal() {
        // Takes no parameter and reads the input instead; callers must have put the text into
        // inputField.
        String message = inputField.getText().trim();
        if (message.isEmpty() && attachedFiles.isEmpty()) return;

        // Compose message with attached files
        StringBuilder fullMessage = new StringBuilder();
        // Attachments become a prefix of file names only. Two files and "hi" give "[Attached
        // files: a.png, b.txt]\n\nhi".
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
        // The field is cleared once the text is in both transcripts.
        inputField.setText("");

        // SDK turns queue on the SDK side; only the direct client path
        // needs the input locked while it runs.
        if (!useSdkEngine) {
            inputField.setEnabled(false);
            sendButton.setEnabled(false);
        }
        // Attach is disabled and Stop enabled for both engines; reEnableInput or the direct path's
        // final runnable sets them back.
        attachButton.setEnabled(false);
        stopButton.setEnabled(true);
        stopRequested = false;

        if (useSdkEngine) {
            pendingSdkTurns++;
            // The status shows the queue length, e.g. "Thinking… (3 queued)" with three turns
            // waiting.
            setStatus(pendingSdkTurns > 1
                ? "Thinking… (" + pendingSdkTurns + " queued)"
                : "Thinking...", true);
        } else {
            setStatus("Thinking...", true);
        }

        // Start capturing streaming response - create header now; a queued SDK turn's
        // bubble starts when the turn before it has its result.
        if (!useSdkEngine || pendingSdkTurns == 1) startStreamingAssistantMessage();

        // Save to history
        historyManager.addMessage("user", fullMessage.toString());
        // The main tab's SDK session and context are kept under the id of the chat the history records to;
        // an agent tab keeps its own conversation.
        String historyChatId = historyManager.getCurrentChatId();
        // For the primary tab the client follows the chat that the history manager records to, so
        // the SDK session and context stored for that chat id are the ones used. A secondary tab
        // keeps its own client chat.
        if (!isSecondaryTab && historyChatId != null && !historyChatId.equals(client.getCurrentChatId())) client.resumeConversation(historyChatId);

        // A copy is taken before clearAttachments empties the list that the attach button also
        // uses.
        java.util.List<String> files = new java.util.ArrayList<>(attachedFiles);
        // Clear attachments after send
        clearAttachments();

        // SDK branch — the Claude Agent SDK drives the conversation and the
        // SAP MCP server; its events are translated into the chat UI.
        if (useSdkEngine) {
            // The SDK branch returns here; everything below belongs to the direct client path.
            sendViaSdk(fullMessage.toString());
            return;
        }

        StringBuilder responseBuilder = new StringBuilder();
        String finalMessage = fullMessage.toString();

        // Track the thread so we can stop it
        currentThread = new Thread(() -> {
            // The reply builds up in responseBuilder on this thread, and each chunk is also drawn
            // on the UI thread; stopRequested is checked on both sides.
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
                    // Queued after every chunk runnable, and asyncExec runs runnables in order, so
                    // the bubble holds every chunk when it is finalized.
                    writeDebugLog("About to finalize, stopRequested=" + stopRequested);
                    // Only a reply that was not stopped is finalized normally and saved to
                    // history. A stopped reply keeps its partial text with a stop note, or its
                    // bubble is removed when nothing had arrived.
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
                // An empty message falls back to the class name and first stack frame, e.g.
                // "NullPointerException at pkg.X.run:42".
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
                    // Logged only when the user did not press Stop.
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
            // The host is created once per view, with an SdkChatBridge as its listener, and reused
            // until it is shut down.
            if (sdkHost == null) {
                sdkHost = new ClaudeAgentHost(new SdkChatBridge());
            }

            // Model selection is skipped when BYOK is routed through Bedrock.
            IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
            // BYOK through Bedrock is read from the preferences; in that case no model is ever set
            // on the host.
            boolean isBedrock = prefs.getBoolean("cyvovio.byok.enabled")
                && "bedrock".equals(prefs.getString("cyvovio.byok.provider"));

            // Starting a new host resets the cost counters, because the host reports cost as a
            // running total for each session.
            if (!sdkHost.isRunning()) {
                // Reset session-cost accumulator for the new SDK subprocess
                lastSdkSessionCost = 0.0;
                lastSpendWarnBucket = 0;
                boolean started;
                // Resume the prior SDK session if one was persisted.
                String resumeId = loadResumeSessionId();
                // All three values are keyed by the client's current chat id; null means there is
                // nothing to restore.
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
                // The web prompt is fetched each time a new host starts. The built-in text stays
                // when the fetch throws or serves no SDK prompt, and a system line says which
                // source was used.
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

                // The working directory is the workspace root, or null when none is available;
                // SapMcpEnv.build supplies the environment passed to the host.
                started = sdkHost.start(systemPrompt, sdkCwd(), SapMcpEnv.build(),
                    resumeId, restoredSummary, restoredRecentJson);
                if (!started) {
                    // A failed start takes this turn off the count, re-enables the input and sets
                    // the status to Error.
                    pendingSdkTurns--;
                    reEnableInput();
                    setStatus("Error", false);
                    return;
                }
                // Apply the selected chat model (not for Bedrock).
                if (!isBedrock) {
                    // Applied right after start, using the organization's locked model when there
                    // is one.
                    String mid = effectiveChatModelId();
                    if (mid != null && !mid.isEmpty()) sdkHost.setModel(mid);
                }
                // The agent asks before a tool that changes something, unless the preferences say otherwise (as the host's start).
                String mode = prefs.getString("cyvovio.agentPermissionMode");
                // An empty preference maps to "default".
                sdkHost.setPermissionMode(mode.isEmpty() ? "default" : mode);
            } else if (!isBedrock) {
                // Session already running: re-apply the selected model before the next turn.
                String mid = effectiveChatModelId();
                if (mid != null && !mid.isEmpty()) sdkHost.setModel(mid);
            }

            // Monthly-cap gate: if the usage snapshot reported cap-hit, refuse
            // to send and show an in-chat message pointing to the dashboard.
            if (usageV2CapHit) {
                // This turn never reaches the agent, so its bubble (if it has one yet) and its count go again.
                if (pendingSdkTurns == 1) removeStreamingMessage();
                // This turn is taken off the count. The bubble was removed just above only when
                // the count was 1, that is, when this turn had opened it.
                pendingSdkTurns--;
                setStatus("Ready", false);
                appendSystemMessage("⚠ Monthly token cap reached — refusing to send. "
                    + "Ask your organization admin to raise the cap in the "
                    + "Organization dashboard.");
                reEnableInput();
                return;
            }

            // Queued on the host; the reply arrives through SdkChatBridge.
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
            // The failed turn is taken off the count before the input is re-enabled.
            pendingSdkTurns--;
            reEnableInput();
            setStatus("Error", false);
        }
    }

    /** Working directory for the SDK — the workspace root if available. */
    private String sdkCwd() {
        try {
            // Any failure, including a workspace root without a location, yields null.
            String ws = org.eclipse.core.resources.ResourcesPlugin.getWorkspace()
                    .getRoot().getLocation().toOSString();
            return (ws != null && !ws.isEmpty()) ? ws : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Ends the streaming bubble with what had arrived and records that in the history (a turn's result, or a system switch that cuts it off); false when nothing had arrived. */
    private boolean keepStreamedAnswer() {
        // The text is read before finalizing, because finalizing replaces the builder. An empty
        // bubble is finalized too, but nothing goes into history.
        String text = currentStreamingContent.toString();
        finalizeStreamingAssistantMessage();
        if (text.isEmpty()) return false;
        historyManager.addMessage("assistant", text);
        return true;
    }

    /** A shut-down sidecar never reports its running turn's result: the view is ready, as after Stop. */
    private void readyAfterSidecarShutdown() {
        // Used after every host shutdown: the count drops to zero, input is re-enabled and the
        // status reads Ready.
        pendingSdkTurns = 0;
        reEnableInput();
        setStatus("Ready", false);
    }

    /** Best-effort re-enable of inputs after an error (no-op if widgets gone). */
    private void reEnableInput() {
        // Each widget is checked for null and disposal first, so this can also run after the view
        // has been torn down.
        if (inputField != null && !inputField.isDisposed()) {
            inputField.setEnabled(true);
            inputField.setFocus();
        }
        if (sendButton != null && !sendButton.isDisposed()) sendButton.setEnabled(true);
        if (attachButton != null && !attachButton.isDisposed()) attachButton.setEnabled(true);
        if (stopButton != null && !stopButton.isDisposed()) stopButton.setEnabled(false);
    }

	/**
	 * Record usage reported by the SDK. The SDK reports the cost as a cumulative session
	 * total — we diff it against the last-seen value to attribute delta cost to this turn,
	 * then push token usage + cost into the UsageTracker. Also surfaces a session spend
	 * warning at every $10 bucket crossing (no hard cap, just a heads-up).
	 */
	private void recordSdkUsage(String sessionId, long inTok, long outTok, long cacheRead, long cacheWrite, double cumulativeCost) {
		// cumulativeCost is the host's session total. Totals of 0.30 then 0.45 give a delta of
		// 0.15. A drop, e.g. 0.45 then 0.05 after a new session began, counts the whole 0.05.
		double delta = cumulativeCost - lastSdkSessionCost;
		if (delta < 0) {
			// Cumulative total went down: a new session started. Attribute the full
			// cumulative cost to this turn.
			delta = cumulativeCost;
		}
		lastSdkSessionCost = cumulativeCost;

		try {
			// Record into local UsageTracker with pre-computed delta cost.
			com.cyvovio.eclipse.ai.api.AnthropicClient.getInstance().getUsageTracker()
				.trackUsageWithCost(getSelectedModelId(), (int) inTok, (int) outTok, (int) cacheRead, (int) cacheWrite, delta);
		} catch (Exception ignored) {}

		// BYOK usage report (Enterprise only).
		try {
			// BYOK lines go to /v1/usage only for enterprise accounts with BYOK on; failures are
			// ignored.
			com.cyvovio.eclipse.ai.Activator activator = com.cyvovio.eclipse.ai.Activator.getDefault();
			org.eclipse.jface.preference.IPreferenceStore s = activator.getPreferenceStore();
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
			// "gateway" when BYOK is off, otherwise the configured provider value.
			String v2Provider = ps2.getBoolean("cyvovio.byok.enabled")
				? ps2.getString("cyvovio.byok.provider")
				: "gateway";
			reportUsageV2(sessionId, getSelectedModelId(), v2Provider, inTok, outTok, cacheRead, cacheWrite, cumulativeCost);
		} catch (Exception ignored) {}

		// Live status-line update.
		if (statusLabel != null && !statusLabel.isDisposed()) {
			// E.g. "$ 0.4500  ·  out 812 · cache 12000", built from the session total and this
			// turn's output and cache-read counts.
			statusLabel.setText(String.format("$ %.4f  ·  out %d · cache %d",
				cumulativeCost, outTok, cacheRead));
		}

		// Threshold warnings at every $10 bucket. One warning per bucket per session.
		int currentBucket = (int) Math.floor(cumulativeCost / SDK_SESSION_SPEND_WARN_STEP_USD);
		// Buckets are whole $10 steps. A total of 23.40 is bucket 2 and is warned about once, at
		// $20.00. A jump from 8 to 31 gives a single warning at $30, not one per step.
		if (currentBucket > lastSpendWarnBucket) {
			double threshold = currentBucket * SDK_SESSION_SPEND_WARN_STEP_USD;
			appendSystemMessage(String.format(
				"ℹ Session spend crossed $%.2f (current: $%.4f). No cap enforced — " +
				"this is a heads-up. Start a New Conversation whenever you want to reset the running total.",
				threshold, cumulativeCost));
			lastSpendWarnBucket = currentBucket;
		}
	}

	/**
	 * Per-view counters for reportByokUsage. seq counts the reports; byokUsageMonotonic adds up
	 * every report's four token counts, e.g. 150 after a 100+50 turn and 375 after a following
	 * 200+25 turn.
	 */
	private long byokUsageSeq = 0L;
	private long byokUsageMonotonic = 0L;
	/** v2 turn_seq counter. */
	private long usageV2TurnSeq = 0L;
	/** POST a per-turn usage record to the backend v2 ledger. Fire-and-forget. */
	private void reportUsageV2(String sessionId, String model, String provider,
	                          long inTok, long outTok, long cacheRead, long cacheWrite, double costUsd) {
		// Numbered on the calling thread before the request thread starts, so turn_seq follows
		// call order even when requests finish out of order. onInit resets the counter for each
		// new session.
		final long turnSeq = ++usageV2TurnSeq;
		// A missing session id is sent as "unknown".
		final String sid = sessionId != null ? sessionId : "unknown";
		Thread t = new Thread(() -> {
			java.net.HttpURLConnection conn = null;
			try {
				com.cyvovio.eclipse.ai.Activator activator = com.cyvovio.eclipse.ai.Activator.getDefault();
				org.eclipse.jface.preference.IPreferenceStore store = activator.getPreferenceStore();
				String apiKey = com.cyvovio.eclipse.ai.security.SecureStore.get("cyvovio.apiKey");
				if (apiKey == null || apiKey.isEmpty()) return; // No key — nothing to bill against.

				String base = store.getString("cyvovio.backendUrl");
				if (base == null || base.isEmpty()) base = "https://api.examplecode.example";
				base = base.replaceAll("/+$", "");

				java.net.URL url = new java.net.URL(base + "/api/usage/report");
				conn = (java.net.HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(4000);
				// Four-second connect and read timeouts limit how long this thread lives.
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

				// The body built above uses Locale.ROOT, so usd_cost always has '.' as its decimal
				// mark and %f prints six decimals, e.g. 0.150000. String values go through
				// jsonString.
				try (java.io.OutputStream os = conn.getOutputStream()) {
					os.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
				}
				// Reading the response code sends the request; only 402 is acted on.
				int code = conn.getResponseCode();
				// HTTP 402 = monthly cap reached.
				if (code == 402) {
					// Once set, the flag blocks sendViaSdk until onInit clears it for a new
					// session.
					usageV2CapHit = true;
					ui(() -> appendSystemMessage(
						"⚠ Monthly token cap reached. Contact your organization admin to increase the cap. " +
						"Future turns will be blocked until the cap is expanded or the cycle rolls over."));
				}
			} catch (Exception e) {
				// Swallow — backend ledger is best-effort.
			} finally {
				if (conn != null) conn.disconnect();
			}
		}, "examplecode-usage-v2");
		t.start();
	}

	/** Current SDK session id. */
	private volatile String sdkSessionId = null;

	/**
	 * Preference keys are these prefixes followed by the chat id, e.g. sdk.summary. plus the id.
	 * The load and persist methods build the same keys from string literals.
	 */
	private static final String SDK_SESSION_PREF_PREFIX = "sdk.session.";
	private static final String SDK_SUMMARY_PREF_PREFIX = "sdk.summary.";
	private static final String SDK_RECENT_PREF_PREFIX = "sdk.recent.";

	/**
	 * Class names here match the ones the Java side writes for bubbles, code headers, proposal
	 * boxes, status lines and pill buttons. Renaming one side without the other drops the styling.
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

    // Replace label with icon image when available; fall back to text
    private void setButtonIcon(Button button, String iconPath, String fallbackText) {
        // Null or disposed buttons are ignored. The image comes from the plugin's descriptor and
        // is disposed together with the button. Any failure, or a missing descriptor, falls back
        // to the text label.
        if (button == null || button.isDisposed()) return;
        try {
            ImageDescriptor desc = Activator.getImageDescriptor(iconPath);
            if (desc != null) {
                Image img = desc.createImage();
                if (img != null) {
                    button.setImage(img);
                    // Dispose the image together with the button
                    button.addDisposeListener(e -> {
                        try { if (!img.isDisposed()) img.dispose(); } catch (Exception _ignored) {}
                    });
                    return;
                }
            }
        } catch (Throwable ignored) {}
        // fallback to text
        button.setText(fallbackText);
    }
    /**
     * Browser-side script for the chat page. It calls window.logToJava, copyCodeCallback,
     * acceptProposalCallback, rejectProposalCallback and pillSelectionCallback, so those functions
     * must exist on the page before any button is used. Answered proposal and pill ids are kept in
     * localStorage under 'cyvovio_answered_proposals' and 'cyvovio_answered_pills', so they stay
     * blocked after the page text is replaced. Rejecting also sets the in-session deploying flag,
     * and clearDeployingFlag removes only that flag, never the stored id, so an answered proposal
     * cannot be accepted or rejected again; only a failed deployment takes its id back
     * (updateProposalStatus), so that its Retry button accepts it again. The restore functions run
     * 100 ms after the script is evaluated, which gives the page time to build the elements they
     * look up by id. A custom pill answer is shown through textContent, so its characters appear
     * as literal text rather than markup.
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
    /**
     * Pill placeholders have the form PREFIX + index + SUFFIX, e.g. ««PILL0PILL»» for the first
     * block in a message. Neither escapeHtml nor the markdown rules change these characters, so
     * each marker survives until it is swapped back.
     */
    private static final String PILL_MARKER_PREFIX = "««PILL";
    private static final String PILL_MARKER_SUFFIX = "PILL»»";
    /**
     * Kept so that the dispose listener in installActiveEditorProjectListener can remove it from
     * the part service.
     */
    private IPartListener2 activeEditorPartListener;

    // ── SDK session and context persistence ────────────────────────────────

    /** Best-effort persistence of the SDK's sessionId for the current chat. */
    private void persistSdkSessionId(String sessionId) {
        // Stored under sdk.session. plus the client's chat id; nothing is written when either id
        // is missing or empty.
        try {
            String chatId = (client == null ? null : client.getCurrentChatId());
            if (chatId == null || chatId.isEmpty()) return;
            if (sessionId == null || sessionId.isEmpty()) return;
            IPreferenceStore store = Activator.getDefault().getPreferenceStore();
            store.setValue("sdk.session." + chatId, sessionId);
        } catch (Exception _ignored) {}
    }

    /** Shows the latest turn's context occupancy against a 2M-token ceiling. */
    private void updateContextGauge(long inputTokens, long outputTokens,
                                     long cacheReadTokens, long cacheWriteTokens) {
        // Effective input adds fresh input, cache reads and cache writes. 20,000 + 180,000 + 0 =
        // 200,000 tokens gives 10%, shown as "10% · 200K/2000K" in dark green. From 50% the text
        // is black, from 90% red, and at 100% or more it gets a ⚠ prefix.
        if (contextGaugeLabel == null || contextGaugeLabel.isDisposed()) return;
        // Fresh input plus cached reads and writes approximates context occupancy.
        long effectiveInput = inputTokens + cacheReadTokens + cacheWriteTokens;
        double pct = effectiveInput * 100.0 / CONTEXT_WINDOW_TOKENS;
        // Integer division truncates: 199,999 tokens show as 199K.
        long inK = effectiveInput / 1000;
        // This 2000K cap and CONTEXT_WINDOW_TOKENS, the divisor above and the ceiling in the tooltip,
        // describe the same ceiling and have to change together.
        long capK = 2000L;
        String prefix = pct >= 100.0 ? "⚠ " : "";
        contextGaugeLabel.setText(String.format("%s%d%% · %dK/%dK",
                prefix, (int) Math.round(pct), inK, capK));
        // Color ramp: green below 50%, red from 90%.
        int colorId;
        if (pct < 50) colorId = org.eclipse.swt.SWT.COLOR_DARK_GREEN;
        else if (pct < 90) colorId = org.eclipse.swt.SWT.COLOR_BLACK;
        else colorId = org.eclipse.swt.SWT.COLOR_RED;
        contextGaugeLabel.setForeground(contextGaugeLabel.getDisplay().getSystemColor(colorId));
        contextGaugeLabel.setToolTipText(String.format(
                "Context occupancy: %,d / %,d tokens (%.1f%%)\n\n"
                + "Last turn breakdown:\n"
                + "  new input:     %,d tokens (fresh, not from cache)\n"
                + "  cache reads:   %,d tokens (10x cheaper to bill, still counts against ceiling)\n"
                + "  cache writes:  %,d tokens (1.25x baseline)\n"
                + "  output:        %,d tokens\n\n"
                + "Auto-compact triggers at 75%%. Click 🗜 to compact now.",
                effectiveInput, CONTEXT_WINDOW_TOKENS, pct,
                inputTokens, cacheReadTokens, cacheWriteTokens, outputTokens));
        try {
            contextGaugeLabel.getParent().layout();
        } catch (Exception _ignored) {}
    }

    /**
     * Reads the persisted SDK sessionId for the current chat.
     * Returns null when none has been saved.
     */
    private String loadResumeSessionId() {
        // Empty stored values and any exception come back as null, so callers need only a null
        // check.
        try {
            String chatId = (client == null ? null : client.getCurrentChatId());
            if (chatId == null || chatId.isEmpty()) return null;
            IPreferenceStore store = Activator.getDefault().getPreferenceStore();
            String s = store.getString("sdk.session." + chatId);
            return (s == null || s.isEmpty()) ? null : s;
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns the persisted compaction summary for this chat, or null. */
    private String loadRestoredSummary() {
        // Same key scheme, under sdk.summary.; an empty value or a failed read gives null.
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
        // Same key scheme, under sdk.recent.; an empty value or a failed read gives null.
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
            String chatId = (client == null ? null : client.getCurrentChatId());
            if (chatId == null || chatId.isEmpty()) return;
            IPreferenceStore store = Activator.getDefault().getPreferenceStore();
            // null is stored as "", which the load methods read back as null.
            store.setValue("sdk.summary." + chatId, summary == null ? "" : summary);
            store.setValue("sdk.recent." + chatId, recentJson == null ? "" : recentJson);
        } catch (Exception _ignored) {}
    }


    /**
     * Reports a BYOK usage line to the backend's /v1/usage endpoint. Fire-and-forget on a
     * background thread; failures are ignored. Uses the user's api key as Bearer.
     */
    private void reportByokUsage(final String modelId, final long inputTokens, final long outputTokens, final long cacheReadTokens, final long cacheCreationTokens) {
        // seq and the running total are taken on the calling thread, so each report carries the
        // values of its own turn.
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
                    // Same fallback base as the config fetch when the preference is empty.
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
                    // SAP user, host and client headers are added only when an effective
                    // connection exists and the value is non-empty. A failure here drops the
                    // headers but still sends the report.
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
                // An empty provider is reported as "anthropic". For "bedrock" the region is added
                // as well, "us-east-1" when none is set.
                if (provider == null || provider.isEmpty()) provider = "anthropic";
                String bedrockRegion = null;
                if ("bedrock".equals(provider)) {
                    bedrockRegion = store.getString("cyvovio.byok.bedrock.region");
                    if (bedrockRegion == null || bedrockRegion.isEmpty()) bedrockRegion = "us-east-1";
                }
                // Example body:
                // {"client":"eclipse","provider":"bedrock","bedrock_region":"us-east-1","model":"m","input_tokens":100,…,"monotonic_total":150,"seq":1}.
                // For other providers the region field and its comma are left out.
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
                // Reading the code completes the request; the answer itself is ignored.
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
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled: a"b\c becomes "a\"b\\c". null becomes the JSON literal null.
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void refreshWorkspaceFiles() {
        // Refreshes the whole workspace tree from disk as a system job, so it does not appear in
        // the progress dialog.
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

    /**
     * Receives the host's events, which may arrive off the UI thread. Every widget change goes
     * through ui(); onInit and onContextSnapshot only update fields and preferences directly.
     */
    private class SdkChatBridge implements ClaudeAgentHost.AgentEventListener {
        @Override
        public void onReady() {
            ui(() -> setStatus("Session starting\u2026", true));
        }

        @Override
        public void onInit(String sessionId) {
            // A new session id restarts turn numbering for reportUsageV2, clears the monthly-cap
            // flag, and is stored for the current chat so that a later host can resume it.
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
                // Text arriving after Stop is dropped; otherwise it extends both the bubble and
                // the plain transcript.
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
            // Underscores are escaped so that the bold rule, which looks for two adjacent
            // underscores, cannot fire inside a name such as mcp__sap-adt__GetClass when the
            // bubble is parsed at finalize.
            final String safeName = name == null ? "" : name.replace("_", "\\_");
            ui(() -> updateStreamingAssistantMessage(
                    "\n\n🔧 `" + safeName + "`\n"));
        }

        @Override
        public void onPermissionRequest(final String id, String name, String inputJson) {
            // The user allows or denies each request.
            ui(() -> {
                // A modal yes/no question on the UI thread. The answer goes back under the request
                // id, with "Denied by user" as the reason for a no.
                boolean allow = MessageDialog.openQuestion(getSite().getShell(), "Cyvovio AI", "Allow " + name + "?\n\n" + inputJson);
                if (sdkHost != null) sdkHost.answerPermission(id, allow, allow ? null : "Denied by user");
            });
        }

        @Override
        public void onContextSnapshot(String summary, String recentJson) {
            // Runs on the host's thread and writes the preference store directly.
            persistContextSnapshot(summary, recentJson);
        }

        @Override
        public void onResult(final String subtype, final String sessionId, final long inputTokens, final long outputTokens, final long cacheReadTokens, final long cacheWriteTokens, final double costUsd) {
            ui(() -> {
                // Closes the bubble first. A turn with no streamed text and 0 output tokens gets a
                // warning, unless its subtype is compact.
                if (!keepStreamedAnswer() && outputTokens == 0 && !"compact".equals(subtype)) {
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
                // With two queued turns, the first result drops the count from 2 to 1 and opens a
                // new bubble for the second. The second result brings the count to 0 and
                // re-enables the input.
                if (pendingSdkTurns == 0) {
                    reEnableInput();
                    setStatus("Ready", false);
                } else {
                    // Still waiting on more — keep Stop live, keep Attach disabled; the next turn answers in a bubble of its own.
                    startStreamingAssistantMessage();
                    if (attachButton != null && !attachButton.isDisposed()) attachButton.setEnabled(false);
                    if (stopButton != null && !stopButton.isDisposed()) stopButton.setEnabled(true);
                    setStatus(pendingSdkTurns > 1
                            ? "Thinking… (" + pendingSdkTurns + " queued)"
                            : "Thinking...", true);
                }

                // Record usage.
                recordSdkUsage(sessionId, inputTokens, outputTokens, cacheReadTokens, cacheWriteTokens, costUsd);
                // The gauge uses this turn's counts, not session totals.
                updateContextGauge(inputTokens, outputTokens, cacheReadTokens, cacheWriteTokens);
                // The session id is stored again with every result, under the current chat id.
                persistSdkSessionId(sessionId);
            });
            // The agent may have edited files on disk — refresh the Eclipse workspace so
            // the Project Explorer reflects them without a manual refresh.
            refreshWorkspaceFiles();
        }

        @Override
        public void onError(final String message) {
            ui(() -> {
                // An open bubble is closed with the error appended; pendingSdkTurns is left
                // unchanged.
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

    /**
     * Queues the work on the default display and silently drops it once the display is disposed.
     */
    private void ui(Runnable r) {

        Display d = Display.getDefault();
        if (d == null || d.isDisposed()) return;
        d.asyncExec(r);
    }

// ==================== Basic Chat Methods ====================

    private void appendToChat(String text) {
        // Appends the plain text, then picks one HTML form from markers in the text. "👤 You:"
        // makes a user bubble, "🤖 Cyvovio AI:" an assistant bubble, "🔧 Using tool:" a tool line,
        // and "✓ Got results" or "Tool result:" a result line. Any other non-blank text, e.g. "\n📎
        // Attached: a.png\n", becomes a system line.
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
        // Goes through appendToChat, whose "👤 You:" marker turns the text into a user bubble.
        appendToChat("\n👤 You:\n" + message + "\n");
    }

    public void appendAssistantMessage(String message) {
        // The "🤖 Cyvovio AI:" marker makes appendToChat render it as an assistant bubble, with
        // markdown and code blocks.
        appendToChat("\n🤖 Cyvovio AI: " + message + "\n");
    }

    private String getWelcomeMessage() {
        // Plain-text welcome for the hidden transcript; startNewConversation sets it.
        return "\n    \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n                 \u2b21  O R I C O D E   A I\n\n              SAP Development Made Smarter\n\n    \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\nWelcome! I'm your AI coding assistant for SAP ABAP development.\n\n\u2b21 QUICK ACTIONS (buttons above):\n   \ud83d\udcd6 Explain  - Understand complex code\n   \ud83d\udd27 Improve  - Get refactoring suggestions\n   \ud83d\udc1b Find Bugs - Detect potential issues\n   \ud83d\udcdd Document - Add comments and docs\n   \u26a1 Optimize - Performance improvements\n   \ud83e\uddea Test     - Generate test cases\n\n\u2b21 HOW TO USE:\n   1. Open an ABAP file in the editor\n   2. Click a quick action or type your question\n   3. Review the suggestions\n   4. Use \ud83d\udcdc History to resume past conversations\n\n\u2b21 TIPS:\n   - Conversations are saved automatically\n   - Use [Copy Code] for code blocks\n   - Use [Stop] if processing is too long\n\n";
    }

	// Initialize HTML with welcome screen
	private void initializeChatHtml() {
		// Starts a fresh document; appendHtmlContent later inserts into this page just before
		// </body>.
		chatHtmlContent = new StringBuilder();

		chatHtmlContent.append("<!DOCTYPE html><html><head><meta charset='UTF-8'>");

		// Styles
		chatHtmlContent.append(CHAT_CSS);

		// JavaScript - communicates via Java bridge
		chatHtmlContent.append(CHAT_JS);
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
		chatHtmlContent.append("<div class='logo'>\u2b21</div>");
		chatHtmlContent.append("<h1>O R I C O D E   A I</h1>");
		chatHtmlContent.append("<p>SAP Development Made Smarter</p>");
		chatHtmlContent.append("<hr style='border: 1px solid #ff6b35; width: 200px;'>");
		chatHtmlContent.append("<p>Welcome! I'm your AI coding assistant for SAP ABAP development.</p>");
		chatHtmlContent.append("<p style='font-size:12px; color:#666;'>\ud83d\udcd6 Explain | \ud83d\udd27 Improve | \ud83d\udc1b Find Bugs | "
				+ "\ud83d\udcdd Document | \u26a1 Optimize | \ud83e\uddea Test</p>");
		chatHtmlContent.append("</div>");

		chatHtmlContent.append("</body></html>");

		codeBlocks.clear();
		// Proposal boxes disappear with the old page, so their pending entries are dropped with
		// them.
		pendingProposals.clear(); // Clear proposals when starting new chat

		if (chatBrowser != null && !chatBrowser.isDisposed()) {
			String html = chatHtmlContent.toString();
			logger.debug("CHATVIEW", "[Cyvovio] Setting HTML content, length: " + html.length());
			// The page is replaced as a whole. The script's own load handlers scroll to the bottom
			// again 100 ms after the page loads.
			boolean success = chatBrowser.setText(html);
			logger.debug("CHATVIEW", "[Cyvovio] Browser.setText returned: " + success);
			// Scroll to bottom after content loads
			chatBrowser.execute("scrollToBottom();");
		} else {
			logger.error("CHATVIEW", "[Cyvovio] chatBrowser is null or disposed!");
		}
	}
    
    // ==================== CALLBACK REGISTRATION ====================
    
    /**
     * Register all Browser JavaScript callbacks
     * Centralized location for all BrowserFunction registrations
     */
    private void registerBrowserCallbacks() {
        // Nothing is registered without a live browser.
        if (chatBrowser == null || chatBrowser.isDisposed()) {
            return;
        }
        
        // 1. Copy code to clipboard callback
        new org.eclipse.swt.browser.BrowserFunction(chatBrowser, "copyCodeCallback") {
            @Override
            public Object function(Object[] args) {
                if (args.length > 0) {
                    // Numbers from the page arrive as Double, so the index is converted with
                    // intValue.
                    int index = ((Double) args[0]).intValue();
                    copyCodeBlockToClipboard(index);
                }
                return null;
            }
        };
        
        // 2. Accept proposal callback
        new org.eclipse.swt.browser.BrowserFunction(chatBrowser, "acceptProposalCallback") {
            @Override
            public Object function(Object[] args) {
                logger.debug("CHATVIEW-CALLBACK", "========== acceptProposalCallback ==========");
                logger.debug("CHATVIEW-CALLBACK", "Arguments length: " + args.length);
                if (args.length > 0) {
                    // String.valueOf turns any argument into the String key that pendingProposals
                    // uses.
                    String proposalId = String.valueOf(args[0]);
                    logger.debug("CHATVIEW-CALLBACK", "Proposal ID: " + proposalId);
                    logger.debug("CHATVIEW-CALLBACK", "Calling handleProposalAccept");
                    handleProposalAccept(proposalId);
                    logger.debug("CHATVIEW-CALLBACK", "handleProposalAccept completed");
                }
                return null;
            }
        };
        
        // 2b. JavaScript console logging to Java
        new org.eclipse.swt.browser.BrowserFunction(chatBrowser, "logToJava") {
            @Override
            public Object function(Object[] args) {
                if (args.length > 0) {
                    String message = String.valueOf(args[0]);
                    CyvovioLogger.getInstance().debug("CHATVIEW-JS", message);
                }
                return null;
            }
        };
        
        // 3. Reject proposal callback
        new org.eclipse.swt.browser.BrowserFunction(chatBrowser, "rejectProposalCallback") {
            @Override
            public Object function(Object[] args) {
                logger.debug("CHATVIEW-CALLBACK", "========== rejectProposalCallback ==========");
                logger.debug("CHATVIEW-CALLBACK", "Arguments length: " + args.length);
                if (args.length > 0) {
                    String proposalId = String.valueOf(args[0]);
                    logger.debug("CHATVIEW-CALLBACK", "Proposal ID: " + proposalId);
                    logger.debug("CHATVIEW-CALLBACK", "Calling handleProposalReject");
                    handleProposalReject(proposalId);
                    logger.debug("CHATVIEW-CALLBACK", "handleProposalReject completed");
                }
                return null;
            }
        };
        
        // 4. Pill button selection callback
        new org.eclipse.swt.browser.BrowserFunction(chatBrowser, "pillSelectionCallback") {
            @Override
            public Object function(Object[] args) {
                logger.logPillButton("SELECTION_CALLBACK", 
                    "pillSelectionCallback invoked | Arguments: " + args.length);
                    
                // All five arguments are needed; a fifth that is not a Boolean counts as not
                // custom.
                if (args.length >= 5) {
                    String pillId = String.valueOf(args[0]);
                    String value = String.valueOf(args[1]);
                    String label = String.valueOf(args[2]);
                    String header = String.valueOf(args[3]);
                    boolean isCustom = args[4] instanceof Boolean ? (Boolean) args[4] : false;
                    
                    logger.logPillButton("SELECTION_RECEIVED", 
                        "PillId: " + pillId + " | Value: " + value + " | Label: " + label + 
                        " | Header: " + header + " | IsCustom: " + isCustom,
                        CyvovioLogger.meta("pillId", pillId, "value", value, "label", label, 
                            "header", header, "isCustom", isCustom));
                    
                    handlePillSelection(pillId, value, label, header, isCustom);
                }
                return null;
            }
        };
    }
    
    // ==================== CODE COPY ====================
    
    private void copyCodeBlockToClipboard(int index) {
        // Out-of-range indexes, e.g. from a copy button left over from before the list was
        // cleared, are ignored.
        if (index >= 0 && index < codeBlocks.size()) {
            String code = codeBlocks.get(index);
            Display.getDefault().asyncExec(() -> {
                org.eclipse.swt.dnd.Clipboard clipboard = 
                    new org.eclipse.swt.dnd.Clipboard(Display.getDefault());
                org.eclipse.swt.dnd.TextTransfer textTransfer = 
                    org.eclipse.swt.dnd.TextTransfer.getInstance();
                clipboard.setContents(new Object[] { code }, new org.eclipse.swt.dnd.Transfer[] { textTransfer });
                clipboard.dispose();
                appendSystemMessage("✅ Code copied to clipboard! (" + code.length() + " characters)");
            });
        }
    }
    
    // ==================== PROPOSAL HANDLING ====================
    
    private void handleProposalAccept(String proposalId) {
        logger.debug("CHATVIEW-ACCEPT", "========== handleProposalAccept ==========");
        logger.debug("CHATVIEW-ACCEPT", "Proposal ID: " + proposalId);
        
        // The proposal stays in pendingProposals after accept, so the Retry button of a failed
        // deployment can find it again.
        PendingProposal proposal = pendingProposals.get(proposalId);
        logger.debug("CHATVIEW-ACCEPT", "Proposal found: " + (proposal != null));
        
        if (proposal == null) {
            logger.warn("CHATVIEW-ACCEPT", "Proposal not found: " + proposalId);
            appendSystemMessage("⚠️ Proposal not found: " + proposalId);
            return;
        }
        
        logger.debug("CHATVIEW-ACCEPT", "Proposal object type: " + proposal.objectType);
        logger.debug("CHATVIEW-ACCEPT", "Proposal object name: " + proposal.objectName);
        logger.debug("CHATVIEW-ACCEPT", "Calling Display.asyncExec");
        
        // The status change and chat line are queued for the UI thread; the deployment itself runs
        // in a DeployProposalJob.
        Display.getDefault().asyncExec(() -> {
            logger.debug("CHATVIEW-ACCEPT", "Inside asyncExec - updating status to deploying");
            // Update button to show "deploying" state
            updateProposalStatus(proposalId, "deploying");
            
            appendSystemMessage("✅ Deploying changes for " + proposal.objectName + "...");
            // Deploy the approved changes
            logger.debug("CHATVIEW-ACCEPT", "Starting deployment job");
            org.eclipse.core.runtime.jobs.Job deploymentJob =
                new DeployProposalJob(ChatView.this, "Deploying " + proposal.objectName, proposal, proposalId);
            // Not a user job and a system job, so no progress dialog appears and, by default, the
            // job is hidden from the progress view.
            deploymentJob.setUser(false);
            deploymentJob.setSystem(true);
            deploymentJob.schedule();
        });
    }
    
    private void handleProposalReject(String proposalId) {
        // Removed at once, so a later accept or reject of the same id reports the proposal as not
        // found.
        PendingProposal proposal = pendingProposals.remove(proposalId);
        if (proposal != null) {
            Display.getDefault().asyncExec(() -> {
                appendSystemMessage("❌ Proposal rejected for " + proposal.objectName);
                
                // Release edit lock if object was locked
                try {
                    McpAbapClient mcpClient = McpAbapClient.getInstance();
                    // Assuming object URI format for classes
                    String uri = "/sap/bc/adt/oo/classes/" + proposal.objectName.toLowerCase();
                    // The URI is always built as a class URI: ZCL_FOO gives
                    // /sap/bc/adt/oo/classes/zcl_foo. Errors from releaseLock are ignored.
                    mcpClient.releaseLock(uri);
                } catch (Exception e) {
                    // Ignored
                }
                
                // The rejected status also clears the page's deploying flag for this id.
                updateProposalStatus(proposalId, "rejected");
            });
        }
    }
    
    /**
     * Handle pill button selection and send as user response
     */
    private void handlePillSelection(String pillId, String value, String label, String header, boolean isCustom) {
        String initiator = isCustom ? "PillButton_Custom" : "PillButton_Selection";
        logger.logPillButton("HANDLING_SELECTION", 
            "Processing user selection | Initiator: " + initiator, 
            CyvovioLogger.meta("pillId", pillId, "value", value, "label", label, 
                "header", header, "isCustom", isCustom));
        
        Display.getDefault().asyncExec(() -> {
            String userResponse;
            // Custom text is sent as typed. A chosen pill with header "Which database?" and label
            // "MySQL" is sent as: For "Which database?": MySQL | Initiator: PillButton. Without a
            // header only the label and the tag are sent.
            if (isCustom) {
                // For custom answers, just send the user's text
                userResponse = value;
            } else if (header != null && !header.isEmpty()) {
                // Format: For "HEADER": LABEL | Initiator: PillButton
                userResponse = "For \"" + header + "\": " + label + " | Initiator: PillButton";
            } else {
                // Fallback: just show the label with initiator tag
                userResponse = label + " | Initiator: PillButton";
            }
            
            logger.logPillButton("SENDING_RESPONSE", "Formatted pill response: " + userResponse);
            
            // Display as user message in chat
            appendUserMessageHtml("Selected: " + label);
            
            // Set in input field and trigger send
            inputField.setText(userResponse);
            // A short "Selected:" bubble is drawn first, and sendMessage then adds the formatted
            // response as a user bubble too. The answer passes all of sendMessage's checks, so a
            // seat conflict or the SAP project check can stop it.
            sendMessage();
        });
    }
    
    // ==================== PROPOSAL BUTTON STATUS ====================
    
    /**
     * Update proposal button status (deploying, deployed, failed, rejected)
     * A failed proposal gets a button to retry the deployment
     */
    final void updateProposalStatus(String proposalId, String status) {
        // Each status name maps to a CSS class and a label; an unknown one shows "❓ UNKNOWN".
        // Deploying shows a waiting label. Failed takes the id out of the answered list and offers
        // a Retry button that calls acceptProposal. Any other status clears the deploying flag and
        // shows a fixed label.
        logger.debug("CHATVIEW-STATUS", "========== updateProposalStatus ==========");
        logger.debug("CHATVIEW-STATUS", "Proposal ID: " + proposalId);
        logger.debug("CHATVIEW-STATUS", "Status: " + status);
        
        String statusClass, statusText;
        
        switch (status) {
            case "deploying": statusClass = "accept-btn"; statusText = "⏳ DEPLOYING..."; break;
            case "deployed": statusClass = "accept-btn"; statusText = "✅ DEPLOYED"; break;
            case "failed": statusClass = "reject-btn"; statusText = "❌ FAILED (Click to Retry)"; break;
            case "rejected": statusClass = "reject-btn"; statusText = "❌ REJECTED"; break;
            default: statusClass = "reject-btn"; statusText = "❓ UNKNOWN";
        }
        
        // The id and status are written into the script text inside single-quoted JS strings.
        final String js = "window.logToJava('[CYVOVIO-STATUS-JS] Looking for proposal ID: " + proposalId + "'); " +
                    "var box = document.getElementById('proposal-" + proposalId + "'); " +
                    "window.logToJava('[CYVOVIO-STATUS-JS] Found box: ' + !!box); " +
                    "if (box) { " +
                    "  var btns = box.querySelector('.proposal-buttons'); " +
                    "  window.logToJava('[CYVOVIO-STATUS-JS] Found buttons: ' + !!btns); " +
                    "  if (btns) { " +
                    "    window.logToJava('[CYVOVIO-STATUS-JS] Updating buttons to status: " + status + "'); " +
                    "    if ('" + status + "' === 'deploying') { " +
                    "      btns.innerHTML = '<span class=\"" + statusClass + "\" style=\"cursor:wait;pointer-events:none;opacity:0.7;\">" + statusText + "</span>'; " +
                    "    } else if ('" + status + "' === 'failed') { " +
                    "      window.clearDeployingFlag('" + proposalId + "'); " +
                    "      localStorage.setItem('cyvovio_answered_proposals', JSON.stringify(getAnsweredProposals().filter(function(p) { return p !== '" + proposalId + "'; }))); " +
                    "      btns.innerHTML = '<button class=\"accept-btn\" onclick=\"acceptProposal(\\'" + proposalId + "\\')\">" + statusText + "</button>'; " +
                    "    } else { " +
                    "      window.clearDeployingFlag('" + proposalId + "'); " +
                    "      btns.innerHTML = '<span class=\"" + statusClass + "\" style=\"cursor:default;pointer-events:none;\">" + statusText + "</span>'; " +
                    "    } " +
                    "    window.logToJava('[CYVOVIO-STATUS-JS] Buttons updated to: " + status + "'); " +
                    "  } " +
                    "} else { " +
                    "  window.logToJava('[CYVOVIO-STATUS-JS] ERROR: Could not find proposal box'); " +
                    "}";
        
        logger.debug("CHATVIEW-STATUS", "Executing JavaScript to update buttons");
        if (chatBrowser != null && !chatBrowser.isDisposed()) {
            // Changes only the live page; chatHtmlContent is untouched. The next full setText
            // therefore shows the original buttons, and restoreProposalStates disables them again
            // for ids still in the answered list.
            chatBrowser.execute(js);
            logger.debug("CHATVIEW-STATUS", "JavaScript executed");
        } else {
            logger.warn("CHATVIEW-STATUS", "Cannot update status - browser is null or disposed");
        }
    }
    
    // ==================== USER AND STREAMING MESSAGES ====================
    
    private void appendUserMessageHtml(String message) {
        // Escapes the text, then turns newlines into <br>; dir='auto' lets the browser choose the
        // direction for each bubble.
        String escapedMsg = escapeHtml(message).replace("\n", "<br>");
        String html = "<div class='message user-message'>" +
                    "<div class='sender user'>👤 You</div>" +
                    "<div class='content' dir='auto'>" + escapedMsg + "</div>" +
                    "</div>";
        appendHtmlContent(html);
    }

    private void startStreamingAssistantMessage() {
        logger.debug("CHATVIEW-STREAM", "========== startStreamingAssistantMessage ==========");
        logger.debug("CHATVIEW-STREAM", "Previous streaming ID: " + currentStreamingMessageId);
        
        // An open bubble is finalized before a new one starts, so two bubbles never stream at
        // once.
        if (currentStreamingMessageId != null) {
            logger.debug("CHATVIEW-STREAM", "Finalizing previous message: " + currentStreamingMessageId);
            finalizeStreamingAssistantMessage();
        }
        // The id is the current time in milliseconds; the thinking and content divs reuse it with
        // the suffixes -thinking and -content.
        currentStreamingMessageId = "streaming-" + System.currentTimeMillis();
        currentStreamingContent = new StringBuilder();
        
        logger.debug("CHATVIEW-STREAM", "New streaming ID: " + currentStreamingMessageId);
        // Start with inline thinking message + content - HTML uses SINGLE quotes for attributes
        String html = "<div id='" + currentStreamingMessageId + "' class='message assistant-message'>" +
                    "<div class='sender assistant'>🤖 Cyvovio AI</div>" +
                    "<div class='thinking-message' id='" + currentStreamingMessageId + "-thinking'>" +
                    "<span class='thinking-dots'>Thinking...</span></div>" +
                    "<div class='content' dir='auto' id='" + currentStreamingMessageId + "-content' style='display:none;'></div>" +
                    "</div>";
        logger.debug("CHATVIEW-STREAM", "Appending HTML with inline thinking element");
        // Attribute quoting and order here must stay exactly as finalizeStreamingAssistantMessage
        // and removeStreamingMessage search for them.
        appendHtmlContent(html);
        
        // Start animated thinking dots via JavaScript
        chatBrowser.execute("startThinkingAnimation('" + currentStreamingMessageId + "-thinking');");
    }
    
    /**
     * Renders the whole accumulated text again on each chunk. HTML escaping comes first; then
     * backslashes and double quotes are escaped for the JS string, and newlines become <br>.
     */
    private void updateStreamingAssistantMessage(String chunk) {
        if (currentStreamingMessageId != null && chatBrowser != null && !chatBrowser.isDisposed()) {
            currentStreamingContent.append(chunk);
            // Escape as HTML text, then for a double-quoted JS string
            String escaped = escapeHtml(currentStreamingContent.toString())
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "<br>")
                .replace("\r", "");
            
            // Hide thinking message and show content
            String js = "var thinking = document.getElementById(\"" + currentStreamingMessageId + "-thinking\"); " +
                       "var content = document.getElementById(\"" + currentStreamingMessageId + "-content\"); " +
                       "if(thinking) { thinking.style.display = 'none'; stopThinkingAnimation('" + currentStreamingMessageId + "-thinking'); } " +
                       "if(content) { content.style.display = 'block'; content.innerHTML = \"" + escaped + "\"; } " +
                       "scrollToBottom();";
            // Touches only the live page. chatHtmlContent keeps the empty, hidden content div
            // until finalize writes the parsed text into it.
            chatBrowser.execute(js);
        }
    }
    
    /**
     * Parses the full text for markdown, code blocks and pills, writes it into chatHtmlContent in
     * place of the empty content div, hides the thinking div, and reloads the page.
     */
    private void finalizeStreamingAssistantMessage() {
        logger.debug("CHATVIEW-FINALIZE", "========== finalizeStreamingAssistantMessage ==========");
        logger.debug("CHATVIEW-FINALIZE", "StreamingMessageId: " + currentStreamingMessageId);
        
        StringBuilder debug = new StringBuilder();
        debug.append("=== finalizeStreamingAssistantMessage ===\n");
        debug.append("Timestamp: ").append(new java.util.Date()).append("\n");
        debug.append("StreamingMessageId: ").append(currentStreamingMessageId).append("\n");
        
        if (currentStreamingMessageId != null && chatBrowser != null && !chatBrowser.isDisposed()) {
            String fullContent = currentStreamingContent.toString();
            debug.append("Full content length: ").append(fullContent.length()).append("\n");
            debug.append("--- RAW CONTENT ---\n").append(fullContent).append("\n--- END RAW ---\n\n");
            boolean hasPillButtons = fullContent.contains("<pill-buttons");
            debug.append("Contains pill-buttons XML: ").append(hasPillButtons).append("\n");
            logger.logPillButton("FINALIZE_CHECK", 
                "Content has pill-buttons: " + hasPillButtons + " | ContentLength: " + fullContent.length());
            
            String renderedHtml = parseMessageWithCodeBlocks(fullContent);
            debug.append("Rendered HTML contains pill: ").append(renderedHtml.contains("pill-buttons-container")).append("\n");
            debug.append("Rendered HTML length: ").append(renderedHtml.length()).append("\n");
            debug.append("--- RENDERED HTML ---\n").append(renderedHtml).append("\n--- END HTML ---\n\n");
            
            // Escape JS string - backslash first, then quotes
            String escaped = renderedHtml
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "")
                .replace("\n", "");
            
            debug.append("Escaped length: ").append(escaped.length()).append("\n");
            
            // Replace in chatHtmlContent directly
            String current = chatHtmlContent.toString();
            debug.append("chatHtmlContent length: ").append(current.length()).append("\n");
            debug.append("chatHtmlContent contains streaming ID: ").append(current.contains(currentStreamingMessageId)).append("\n");
            
            // Hide thinking message (inject display:none into the thinking div)
            String thinkingId = currentStreamingMessageId + "-thinking";
            // Match the opening tag ending in id='...-thinking'>
            String thinkingMarker = "id='" + thinkingId + "'>";
            // The thinking div gets style display:none in the stored page, so the reloaded page no
            // longer shows the dots.
            int thinkingPos = current.indexOf(thinkingMarker);
            if (thinkingPos >= 0) {
                // Inject display:none style into the thinking opening tag
                String thinkingSearchPattern = "<div class='thinking-message' id='" + thinkingId + "'>";
                String thinkingReplacement = "<div class='thinking-message' id='" + thinkingId + "' style='display:none;'>";
                current = current.replace(thinkingSearchPattern, thinkingReplacement);
                debug.append("Thinking div hidden\n");
            }
            
            // Replace content - try several patterns to find the content div
            String contentId = currentStreamingMessageId + "-content";
            
            // Try progressively looser patterns to find the content div
            String contentSearchPattern = "<div class='content' dir='auto' id='" + contentId + "' style='display:none;'>";
            // Four forms of the opening tag are tried, from the exact one that
            // startStreamingAssistantMessage writes to looser ones.
            int contentStartPos = current.indexOf(contentSearchPattern);
            
            if (contentStartPos < 0) {
                // Try without style
                contentSearchPattern = "<div class='content' dir='auto' id='" + contentId + "'>";
                contentStartPos = current.indexOf(contentSearchPattern);
                debug.append("Tried alternate pattern without style\n");
            }
            
            if (contentStartPos < 0) {
                // Try without dir attribute
                contentSearchPattern = "<div class='content' id='" + contentId + "' style='display:none;'>";
                contentStartPos = current.indexOf(contentSearchPattern);
                debug.append("Tried legacy pattern without dir\n");
            }
            
            if (contentStartPos < 0) {
                // Last resort: no style, no dir
                contentSearchPattern = "<div class='content' id='" + contentId + "'>";
                contentStartPos = current.indexOf(contentSearchPattern);
                debug.append("Tried legacy pattern without dir + no style\n");
            }
            
            debug.append("Looking for content pattern: ").append(contentSearchPattern).append("\n");
            debug.append("Content start position: ").append(contentStartPos).append("\n");
            if (contentStartPos >= 0) {
                int afterOpenTag = contentStartPos + contentSearchPattern.length();
                // The first </div> after the opening tag closes the content div, which is still
                // empty in chatHtmlContent because updates went only to the live page.
                int endPos = current.indexOf("</div>", afterOpenTag);
                debug.append("Content end position: ").append(endPos).append("\n");
                if (endPos >= afterOpenTag) {
                    // Build new HTML: prefix + updated opening tag + content + suffix
                    StringBuilder newHtml = new StringBuilder();
                    newHtml.append(current.substring(0, contentStartPos));
                    // Write the clean opening tag (without display:none)
                    newHtml.append("<div class='content' dir='auto' id='" + contentId + "'>");
                    // Insert the parsed content
                    newHtml.append(renderedHtml);
                    // Continue from the old closing tag
                    newHtml.append(current.substring(endPos));
                    // The rebuilt page becomes the stored builder, and the bubble's content div no
                    // longer has display:none.
                    chatHtmlContent = newHtml;
                    
                    // Apply to browser and restore pill button states
                    chatBrowser.setText(chatHtmlContent.toString());
                    // setText reloads the page, so pill states are restored and the view is
                    // scrolled again.
                    chatBrowser.execute("restorePillStates();");
                    chatBrowser.execute("scrollToBottom();");
                    debug.append("HTML replaced and setText called\n");
                }
            } else {
                debug.append("Content marker not found! Full HTML length: ").append(current.length()).append("\n");
            }
            
            writeDebugLog(debug.toString());
            // Clearing the id ends the bubble; updateStreamingAssistantMessage ignores chunks
            // until a new one starts.
            currentStreamingMessageId = null;
            currentStreamingContent = new StringBuilder();
        } else {
            debug.append("Early return: id=").append(currentStreamingMessageId).append(", browser=").append(chatBrowser != null).append("\n");
            writeDebugLog(debug.toString());
        }
    }
    
    /**
     * Remove the current streaming message from the display.
     */
    private void removeStreamingMessage() {
        if (currentStreamingMessageId != null && chatBrowser != null && !chatBrowser.isDisposed()) {
            logger.debug("CHATVIEW-STREAM", "Removing streaming message: " + currentStreamingMessageId);
            
            // Find and remove the streaming message div from HTML
            String current = chatHtmlContent.toString();
            // The marker is the bubble's opening tag, written with single quotes as in
            // startStreamingAssistantMessage.
            String messageStartMarker = "<div id='" + currentStreamingMessageId + "'";
            
            // Find the start of the message div
            int startPos = current.indexOf(messageStartMarker);
            if (startPos >= 0) {
                // Find the matching closing div by counting nested divs
                int searchPos = startPos + messageStartMarker.length();
                // Counts nested divs to find the bubble's own closing tag. For a bubble holding a
                // thinking div and an empty content div, depth goes 1, 2, 1, 2, 1, 0, and endPos
                // lands just after the </div> that brings it to 0.
                int divDepth = 1; // We're inside the streaming message div
                int endPos = -1;
                
                while (searchPos < current.length() && divDepth > 0) {
                    int nextOpen = current.indexOf("<div", searchPos);
                    int nextClose = current.indexOf("</div>", searchPos);
                    
                    if (nextClose == -1) break;
                    
                    if (nextOpen != -1 && nextOpen < nextClose) {
                        divDepth++;
                        searchPos = nextOpen + 4;
                    } else {
                        divDepth--;
                        if (divDepth == 0) {
                            // Found the matching closing div; include the closing tag
                            endPos = nextClose + 6;
                        }
                        searchPos = nextClose + 6;
                    }
                }
                
                // The bubble is cut out only when its closing tag was found; either way the bubble
                // state is cleared below.
                if (endPos > startPos) {
                    // Remove from startPos to endPos
                    StringBuilder newHtml = new StringBuilder();
                    newHtml.append(current.substring(0, startPos));
                    newHtml.append(current.substring(endPos));
                    chatHtmlContent = newHtml;
                    chatBrowser.setText(chatHtmlContent.toString());
                    chatBrowser.execute("restorePillStates();");
                    chatBrowser.execute("scrollToBottom();");
                }
            }
            currentStreamingMessageId = null;
            currentStreamingContent = new StringBuilder();
        }
    }
    
    /**
     * Write debug log to file
     */
    private void writeDebugLog(String content) {
        try {
            // Appends to cyvovio_debug.txt in the log directory, with a separator after each
            // entry; a failed write is only logged.
            FileWriter fw = new FileWriter(CyvovioConstants.getLogDir() + File.separator + "cyvovio_debug.txt", true);
            fw.write(content);
            fw.write("\n\n========================================\n\n");
            fw.close();
        } catch (Exception e) {
            logger.error("CHATVIEW", "Failed to write debug log: " + e.getMessage());
        }
    }
    
    private void appendAssistantMessageHtml(String message) {
        StringBuilder html = new StringBuilder();
        html.append("<div class='message assistant-message'>");
        html.append("<div class='sender assistant'>🤖 Cyvovio AI</div>");
        html.append("<div class='content' dir='auto'>");
        // Uses the same code-block, markdown and pill parsing as a finalized streaming bubble.
        html.append(parseMessageWithCodeBlocks(message));
        html.append("</div></div>");
        
        appendHtmlContent(html.toString());
    }
    
    /**
     * Parse message with support for code blocks and pill buttons.
     */
    private String parseMessageWithCodeBlocks(String message) {
        // message must not be null. Pill blocks are swapped for markers first, then fenced code is
        // split out. "Hi ```abap\nWRITE x.\n``` ok" gives markdown for "Hi ", a header "abap" with
        // a copy button, an escaped pre block "WRITE x.\n", and then markdown for " ok".
        StringBuilder result = new StringBuilder();
        List<String> pillHtmlBlocks = new ArrayList<>();
        
        // First, extract and protect pill-buttons XML blocks
        String remaining = extractAndProtectPillButtons(message, pillHtmlBlocks);
        
        // Then handle code blocks with markdown formatting
        while (remaining.contains("```")) {
            int start = remaining.indexOf("```");
            if (start > 0) {
                result.append(convertMarkdownToHtml(remaining.substring(0, start)));
            }
            
            remaining = remaining.substring(start + 3);
            
            // Extract language
            String lang = "";
            int newlineIdx = remaining.indexOf('\n');
            // A first line made only of letters, digits, _ or - becomes the language. Anything
            // else stays part of the code, and the header says "code".
            if (newlineIdx > 0) {
                String firstLine = remaining.substring(0, newlineIdx).trim();
                if (firstLine.matches("^[a-zA-Z0-9_-]+$")) {
                    lang = firstLine;
                    remaining = remaining.substring(newlineIdx + 1);
                }
            }
            
            // Find end
            int end = remaining.indexOf("```");
            String code;
            // A fence with no closer takes the rest of the message as code.
            if (end >= 0) {
                code = remaining.substring(0, end);
                remaining = remaining.substring(end + 3);
            } else {
                code = remaining;
                remaining = "";
            }
            
            // Store code block
            int codeIndex = codeBlocks.size();
            // The index in codeBlocks, which is also used in the copy button's id and in its
            // copyCode call.
            codeBlocks.add(code);
            
            // Generate HTML
            result.append("<div class='code-header'>");
            result.append("<span class='code-lang'>").append(lang.isEmpty() ? "code" : lang).append("</span>");
            result.append("<button class='copy-btn' id='copy-btn-").append(codeIndex).append("' onclick='copyCode(").append(codeIndex).append(")'>📋 Copy</button>");
            result.append("</div>");
            result.append("<pre class='code-block'>").append(escapeHtml(code)).append("</pre>");
        }
        
        if (!remaining.isEmpty()) {
            result.append(convertMarkdownToHtml(remaining));
        }
        
        String finalResult = result.toString();
        
        // Now replace pill button placeholders with actual HTML
        for (int i = 0; i < pillHtmlBlocks.size(); i++) {
            // Markers are replaced only after markdown has run, so the pill HTML is never escaped.
            String marker = "««PILL" + i + "PILL»»";
            finalResult = finalResult.replace(marker, pillHtmlBlocks.get(i));
        }
        
        return finalResult;
    }
    
    /**
     * Extract pill-buttons XML blocks and replace with placeholders to protect from HTML escaping.
     * Supports format:
     * <pill-buttons header="Which connector to use?" command="get_se16n">
     *   <option value="option1">Option 1 Label</option>
     *   <option value="option2">Option 2 Label</option>
     * </pill-buttons>
     */
    private String extractAndProtectPillButtons(String message, List<String> pillHtmlBlocks) {
        // A message without "<pill-buttons" comes back unchanged, null included.
        if (message == null || !message.contains("<pill-buttons")) {
            return message;
        }
        
        // Log detection of pill buttons
        logger.logPillButton("PARSING_START", 
            "Detected pill-buttons XML in message | Length: " + message.length());
        
        StringBuilder result = new StringBuilder();
        String remaining = message;
        int pillCounter = 0;
        
        // A block without its closing tag ends the scan; that text, tag included, stays in the
        // message and is later escaped as plain text.
        while (remaining.contains("<pill-buttons")) {
            int startTag = remaining.indexOf("<pill-buttons");
            int endTag = remaining.indexOf("</pill-buttons>");
            
            if (endTag < 0) {
                // No closing tag, stop parsing
                break;
            }
            
            // Keep text before the pill-buttons
            if (startTag > 0) {
                result.append(remaining.substring(0, startTag));
            }
            
            // Extract the pill-buttons block
            int tagEnd = remaining.indexOf(">", startTag);
            String openingTag = remaining.substring(startTag, tagEnd + 1);
            String innerContent = remaining.substring(tagEnd + 1, endTag);
            
            // Parse attributes
            String header = extractAttribute(openingTag, "header");
            String command = extractAttribute(openingTag, "command");
            
            // Parse options and generate HTML
            String pillId = "pill-" + System.currentTimeMillis() + "-" + pillCounter;
            StringBuilder pillHtml = new StringBuilder();
            // The id is the time in milliseconds plus the block's counter, so two blocks in one
            // message get distinct ids, e.g. pill-<ms>-0 and pill-<ms>-1.
            pillHtml.append("<div id='").append(pillId).append("' class='pill-buttons-container' data-header='")
                    .append(escapeHtml(header != null ? header : "")).append("'>");
            
            // Add header if present
            if (header != null && !header.isEmpty()) {
                pillHtml.append("<div class='pill-buttons-header'>").append(escapeHtml(header)).append("</div>");
            }
            
            // Add command display if present
            if (command != null && !command.isEmpty()) {
                pillHtml.append("<div class='pill-buttons-command'>").append(escapeHtml(command)).append("</div>");
            }
            
            // Add options
            pillHtml.append("<div class='pill-buttons-options'>");
            int optionNum = 1;
            // An option needs value first and an optional description second, both double-quoted,
            // and a label without '<'. Options in any other form are skipped.
            Pattern optionPattern = Pattern.compile(
                "<option\\s+value=\"([^\"]*)\"(?:\\s+description=\"([^\"]*)\")?\\s*>([^<]*)</option>",
                Pattern.CASE_INSENSITIVE
            );
            Matcher matcher = optionPattern.matcher(innerContent);
            while (matcher.find()) {
                String value = matcher.group(1);
                String description = matcher.group(2);
                String label = matcher.group(3);
                
                // value and label are JS-escaped for the double-quoted call arguments, then
                // HTML-escaped because the call sits inside a single-quoted onclick attribute.
                pillHtml.append("<button class='pill-button' data-value='").append(escapeHtml(value)).append("' ");
                pillHtml.append("onclick='selectPillOption(\"").append(pillId).append("\", \"")
                        .append(escapeHtml(escapeJs(value))).append("\", \"")
                        .append(escapeHtml(escapeJs(label))).append("\")'>");
                pillHtml.append("<span class='pill-button-number'>").append(optionNum++).append("</span>");
                pillHtml.append("<span>").append(escapeHtml(label)).append("</span>");
                if (description != null && !description.isEmpty()) {
                    pillHtml.append("<div class='pill-button-description'>").append(escapeHtml(description)).append("</div>");
                }
                pillHtml.append("</button>");
            }
            pillHtml.append("</div>");
            
            // Add custom response input
            pillHtml.append("<div class='pill-custom-input'>");
            pillHtml.append("<input type='text' placeholder='Or type a custom response...' ");
            // Enter in the text box submits the custom answer, like the Send button.
            pillHtml.append("onkeypress='if(event.key===\"Enter\")submitCustomPillResponse(\"").append(pillId).append("\")'/>");
            pillHtml.append("<button class='pill-custom-submit' onclick='submitCustomPillResponse(\"").append(pillId).append("\")'>Send</button>");
            pillHtml.append("</div>");
            
            pillHtml.append("</div>");
            
            // Store the HTML and add placeholder
            pillHtmlBlocks.add(pillHtml.toString());
            // The marker takes the block's place; its number matches the block's index in
            // pillHtmlBlocks.
            result.append("««PILL").append(pillCounter).append("PILL»»");
            
            // Log the pill button rendering
            logger.logPillButton("PILL_RENDERED", 
                "Generated pill button | PillId: " + pillId + " | Header: " + header + " | Options: " + (optionNum - 1),
                CyvovioLogger.meta(
                    "pillId", pillId,
                    "header", header,
                    "optionCount", optionNum - 1,
                    "hasCommand", command != null
                ));
            
            pillCounter++;
            remaining = remaining.substring(endTag + "</pill-buttons>".length());
        }
        
        // Add any remaining content
        result.append(remaining);
        
        // Log parsing complete
        logger.logPillButton("PARSING_COMPLETE", 
            "Pill button parsing complete | PillsFound: " + pillCounter);
        
        return result.toString();
    }
    
    private String extractAttribute(String tag, String attrName) {
        // Only double-quoted values are read; the first match in the tag wins, and a missing
        // attribute gives null.
        String pattern = attrName + "=\"([^\"]*)\"";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(tag);
        if (m.find()) {
            return m.group(1);
        }
        return null;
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
    
    /**
     * Convert common markdown elements to HTML.
     */
    private String convertMarkdownToHtml(String markdown) {
        // The rules run in a fixed order on text that is HTML-escaped first, which is why
        // blockquotes match "&gt; " rather than "> ". Bold runs before italic, so "**x**" is not
        // read as two italics.
        if (markdown == null || markdown.isEmpty()) return "";
        
        // Escape HTML special characters
        String html = escapeHtml(markdown);
        
        // Convert horizontal rules (--- or *** or ___)
        html = html.replaceAll("(?m)^([-*_]){3,}\\s*$", "<hr class='md'>");
        
        // Convert headers with proper line handling
        html = html.replaceAll("(?m)^#### (.+)$", "<h4 class='md'>$1</h4>");
        html = html.replaceAll("(?m)^### (.+)$", "<h3 class='md'>$1</h3>");
        html = html.replaceAll("(?m)^## (.+)$", "<h2 class='md'>$1</h2>");
        html = html.replaceAll("(?m)^# (.+)$", "<h1 class='md'>$1</h1>");
        
        // Convert blockquotes
        html = html.replaceAll("(?m)^&gt; (.+)$", "<blockquote><p>$1</p></blockquote>");
        // Merge consecutive blockquotes
        html = html.replaceAll("</blockquote>\\s*<blockquote>", "");
        
        // Convert bold (**text** or __text__) - must be before italic
        html = html.replaceAll("\\*\\*(.+?)\\*\\*", "<strong>$1</strong>");
        html = html.replaceAll("__(.+?)__", "<strong>$1</strong>");
        
        // Convert italic (*text*) - careful not to match inside bold
        html = html.replaceAll("(?<!\\*)\\*(?!\\*)(.+?)(?<!\\*)\\*(?!\\*)", "<em>$1</em>");
        
        // Convert strikethrough
        html = html.replaceAll("~~(.+?)~~", "<del style='color:#888;'>$1</del>");
        
        // Convert inline code
        html = html.replaceAll("`([^`]+)`", "<code class='inline'>$1</code>");
        
        // Convert links [text](url)
        html = convertLinks(html);
        
        // Convert checkboxes (- [ ] or - [x])
        html = html.replaceAll("(?m)^- \\[ \\] (.+)$", 
            "<li class='task'><input type='checkbox' disabled> $1</li>");
        html = html.replaceAll("(?m)^- \\[x\\] (.+)$", 
            "<li class='task'><input type='checkbox' checked disabled> $1</li>");
        html = html.replaceAll("(?m)^- \\[X\\] (.+)$", 
            "<li class='task'><input type='checkbox' checked disabled> $1</li>");
        
        // Convert unordered lists
        html = html.replaceAll("(?m)^- (.+)$", "<li>$1</li>");
        html = html.replaceAll("(?m)^\\* (.+)$", "<li>$1</li>");
        
        // Convert numbered lists
        html = html.replaceAll("(?m)^(\\d+)\\. (.+)$", "<li><span style='color:#ff6b35;font-weight:600;'>$1.</span> $2</li>");
        
        // Wrap consecutive li elements in ul
        html = wrapListItems(html);
        
        // Convert tables (basic support)
        html = convertTables(html);
        
        // Add emoji checkmarks and other common emojis
        html = html.replaceAll("✅", "<span class='checkmark'>✅</span>");
        html = html.replaceAll("❌", "<span class='crossmark'>❌</span>");
        html = html.replaceAll("⚠️", "<span class='warning'>⚠️</span>");
        html = html.replaceAll("🔧", "<span class='emoji'>🔧</span>");
        html = html.replaceAll("📦", "<span class='emoji'>📦</span>");
        html = html.replaceAll("🚀", "<span class='emoji'>🚀</span>");
        
        // Convert line breaks
        html = html.replaceAll("\n\n", "</p><p>");
        // Blank lines become paragraph breaks and single newlines become <br>.
        html = html.replace("\n", "<br>");
        
        // Wrap paragraphs if needed (simple approach)
        if (!html.startsWith("<h") && !html.startsWith("<ul") && !html.startsWith("<ol") && 
            !html.startsWith("<blockquote") && !html.startsWith("<table") && !html.startsWith("<hr")) {
            // Text that does not start with a block element is wrapped in a paragraph. "a\n\nb"
            // ends up as "<p>a</p><p>b<br></p>", the last <br> coming from the newline that the
            // list and table passes append.
            html = "<p>" + html + "</p>";
        }
        
        // Clean up empty paragraphs
        html = html.replaceAll("<p>\\s*</p>", "");
        // Empty paragraphs are dropped, and the following line shrinks runs of three or more <br>
        // to two.
        html = html.replaceAll("<p><br></p>", "");
        // Remove excessive breaks
        html = html.replaceAll("(<br>){3,}", "<br><br>");
        
        return html;
    }
    
    private String convertLinks(String html) {
        Matcher m = Pattern.compile("\\[([^\\]]+)\\]\\(([^)]+)\\)").matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String text = m.group(1);
            String url = m.group(2);
            String replacement = isAllowedLinkUrl(url)
                ? "<a href='" + url.replace("'", "&#39;") + "' target='_blank'>" + text + "</a>"
                : text;
            // quoteReplacement keeps $ and \ in the replacement from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
    
    private boolean isAllowedLinkUrl(String url) {
        String normalized = url.replaceAll("[\\s\\p{Cntrl}]", "").toLowerCase(Locale.ROOT);
        int colon = normalized.indexOf(':');
        // No colon, or a '/', '?' or '#' before the first colon, means a relative link, which is
        // allowed; "docs/a:b" passes.
        if (colon < 0) {
            return true;
        }
        for (int i = 0; i < colon; i++) {
            char c = normalized.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                return true;
            }
        }
        // Any other URL passes only with the http, https or mailto scheme.
        return normalized.startsWith("http:") || normalized.startsWith("https:")
            || normalized.startsWith("mailto:");
    }
    
    /**
     * Wrap consecutive li elements in ul tags.
     */
    private String wrapListItems(String html) {
        // Adds <ul class='md'> before the first of consecutive <li> lines and </ul> after the
        // last. Every line, list item or not, gets its trailing newline back.
        StringBuilder result = new StringBuilder();
        String[] lines = html.split("\n");
        boolean inList = false;
        
        for (String line : lines) {
            if (line.trim().startsWith("<li>") || line.trim().startsWith("<li class=")) {
                if (!inList) {
                    result.append("<ul class='md'>\n");
                    inList = true;
                }
                result.append(line).append("\n");
            } else {
                if (inList) {
                    result.append("</ul>\n");
                    inList = false;
                }
                result.append(line).append("\n");
            }
        }
        
        if (inList) {
            result.append("</ul>\n");
        }
        
        return result.toString();
    }
    
    /**
     * Convert markdown tables to HTML tables.
     */
    private String convertTables(String html) {
        // Simple table detection: lines starting and ending with |
        String[] lines = html.split("\n");
        StringBuilder result = new StringBuilder();
        boolean inTable = false;
        boolean headerDone = false;
        
        for (String line : lines) {
            String trimmed = line.trim();
            // A row must start and end with '|' after trimming. Rows like "|---|:--:|" are
            // separators and are skipped.
            if (trimmed.startsWith("|") && trimmed.endsWith("|") && trimmed.contains("|")) {
                // Check if it's a separator row
                if (trimmed.matches("\\|[-:\\s|]+\\|")) {
                    continue; // Skip separator row
                }
                
                if (!inTable) {
                    result.append("<table class='md'>\n");
                    inTable = true;
                    headerDone = false;
                }
                
                String[] cells = trimmed.split("\\|");
                // The first row of each table becomes header cells. Empty cells are dropped, so "|
                // a |  | c |" gives two cells, not three.
                if (!headerDone) {
                    result.append("<tr>");
                    for (String cell : cells) {
                        cell = cell.trim();
                        if (!cell.isEmpty()) {
                            result.append("<th>").append(cell).append("</th>");
                        }
                    }
                    result.append("</tr>\n");
                    headerDone = true;
                } else {
                    result.append("<tr>");
                    for (String cell : cells) {
                        cell = cell.trim();
                        if (!cell.isEmpty()) {
                            result.append("<td>").append(cell).append("</td>");
                        }
                    }
                    result.append("</tr>\n");
                }
            } else {
                if (inTable) {
                    result.append("</table>\n");
                    inTable = false;
                }
                result.append(trimmed).append("\n");
            }
        }
        
        if (inTable) {
            result.append("</table>\n");
        }
        
        return result.toString();
    }
    
    /**
     * Public and callable from any thread: the HTML goes through appendHtmlContent, and the
     * plain-text copy is queued to the UI thread.
     */
    public void appendSystemMessage(String message) {
        String html = "<div class='status'>" + escapeHtml(message) + "</div>";
        appendHtmlContent(html);
        
        Display.getDefault().asyncExec(() -> {
            if (chatDisplay != null && !chatDisplay.isDisposed()) {
                chatDisplay.append("\n" + message + "\n");
            }
        });
    }
    
    private void appendToolUseHtml(String toolName) {
        // The tool name is escaped; the wording matches the marker that appendToChat uses to
        // choose this form.
        String html = "<div class='tool-use'>🔧 Using tool: <strong>" + escapeHtml(toolName) + "</strong>...</div>";
        appendHtmlContent(html);
    }
    
    private void appendToolResultHtml(String result) {
        String html = "<div class='tool-result'>✓ Got results</div>";
        appendHtmlContent(html);
    }
    
    /**
     * TEST METHOD: Test approve/reject button functionality.
     */
    public void testApproveRejectButtons() {
        // Reached through the /test-buttons command. It renders a sample class proposal in $TMP
        // with a time-based id; accepting it goes through the real handleProposalAccept.
        logger.info("CHATVIEW-TEST", "========== TEST: Approve/Reject Buttons ==========");
        
        // Create a test proposal
        String testProposalId = "test_" + System.currentTimeMillis();
        
        // First show a message explaining what's happening
        appendAssistantMessageHtml("🧪 **Testing Approve/Reject Buttons**\n\n" +
            "This is a test to verify button rendering and callbacks work correctly.\n\n" +
            "A proposal box with Accept/Reject buttons should appear below:");
        
        // Create the proposal box
        appendProposalBox(
            testProposalId,
            "class",
            "ZCL_TEST_PROPOSAL",
            "CLASS zcl_test_proposal DEFINITION PUBLIC FINAL CREATE PUBLIC.\n" +
            "  PUBLIC SECTION.\n" +
            "    METHODS: test_method RETURNING VALUE(rv_result) TYPE string.\n" +
            "ENDCLASS.\n\n" +
            "CLASS zcl_test_proposal IMPLEMENTATION.\n" +
            "  METHOD test_method.\n" +
            "    rv_result = 'Hello from test proposal!'.\n" +
            "  ENDMETHOD.\n" +
            "ENDCLASS.",
            "$TMP",
            null,
            "Test proposal to verify approve/reject buttons work"
        );
        
        logger.info("CHATVIEW-TEST", "Test proposal created with ID: " + testProposalId);
        logger.info("CHATVIEW-TEST", "Click Accept or Reject to test the callbacks");
    }
    
    /**
     * TEST METHOD: Test pill button functionality.
     */
    public void testPillButtons() {
        // Reached through /test-pills: two pill blocks, one with a command line and descriptions
        // and one without, rendered through the normal parser.
        logger.info("CHATVIEW-TEST", "========== TEST: Pill Buttons ==========");
        
        String testMessage = "🧪 **Testing Pill Buttons**\n\n" +
            "This tests the interactive choice buttons. Click any option or type a custom response:\n\n" +
            "<pill-buttons header=\"How would you like to proceed?\" command=\"npm start\">\n" +
            "  <option value=\"1\" description=\"Recommended for development\">Start dev server</option>\n" +
            "  <option value=\"2\" description=\"Build optimized bundle\">Build for production</option>\n" +
            "  <option value=\"3\">Run tests</option>\n" +
            "</pill-buttons>\n\n" +
            "Here's another example without a command:\n\n" +
            "<pill-buttons header=\"Which database should we use?\">\n" +
            "  <option value=\"postgres\">PostgreSQL</option>\n" +
            "  <option value=\"mysql\">MySQL</option>\n" +
            "  <option value=\"mongodb\" description=\"NoSQL option\">MongoDB</option>\n" +
            "</pill-buttons>";
        
        appendAssistantMessageHtml(testMessage);
        
        logger.info("CHATVIEW-TEST", "Pill buttons test rendered");
        logger.info("CHATVIEW-TEST", "Click any button or type custom response to test callbacks");
    }

	/**
	 * Append a deployment proposal box with Accept/Reject buttons to the chat.
	 */
	public void appendProposalBox(String proposalId, String objectType, String objectName, String sourceCode,
			String packageName, String transport, String description) {
		// Remove duplicate proposals for same object type+name
		// The iterator of a ConcurrentHashMap allows it.remove() during the loop. At most one
		// pending proposal per type+name survives, and the new one is stored only after older ones
		// are gone.
		Iterator<Map.Entry<String, PendingProposal>> it = pendingProposals.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, PendingProposal> entry = it.next();
			PendingProposal existing = entry.getValue();
			// Stored proposals need a non-null type and name for these equals calls. Method
			// proposals have the type "method", so a class proposal never replaces them.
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

		// Store the proposal
		pendingProposals.put(proposalId, new PendingProposal(objectType, objectName, sourceCode, packageName, transport,
				description));

		// Build styled proposal box HTML
		StringBuilder html = new StringBuilder();
		// The box id is "proposal-" plus the id, the form that acceptProposal and
		// updateProposalStatus look up.
		html.append("<div id='proposal-").append(escapeHtml(proposalId)).append("' class='proposal-box'>");
		html.append("<div class='proposal-header'>📦 DEPLOYMENT PROPOSAL</div>");
		html.append("<div class='proposal-info'>");
		html.append("<strong>Object:</strong> ").append(escapeHtml(objectType)).append(" ")
				.append(escapeHtml(objectName)).append("<br>");
		// $TMP is only the default shown in the box; the stored proposal keeps a null package.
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
			// The preview shows at most the first 1000 characters; a 2,500-character source shows
			// 1000 of them and a truncation note.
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
		Iterator<Map.Entry<String, PendingProposal>> it = pendingProposals.entrySet().iterator();
		// Same duplicate rule as appendProposalBox: a new box for the same type and name replaces
		// the old box and its pending entry.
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
		// E.g. "3 chunks, 9500 characters"; both numbers come from the caller.
		html.append("<strong>Size:</strong> ").append(totalChunks).append(" chunks, ").append(totalChars)
				.append(" characters<br>");
		html.append("</div>");

		// Show code preview
		if (codePreview != null && !codePreview.isEmpty()) {
			// Same 1000-character cut as the direct box; without a preview no code section is
			// shown.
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
		// Only method proposals with the same Class.method key are replaced; class-level proposals
		// for the same class stay.
		Iterator<Map.Entry<String, PendingProposal>> it = pendingProposals.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, PendingProposal> entry = it.next();
			PendingProposal existing = entry.getValue();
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
		// The name passed to the constructor is overwritten, so the stored objectName is the class
		// name, methodKey holds Class.method, and sourceCode holds the new method body.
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
		// Size is the length of the new implementation, or 0 when it is null.
		html.append("<strong>Code Size:</strong> ").append(newImplementation != null ? newImplementation.length() : 0)
				.append(" characters<br>");
		html.append("</div>");

		// Show code preview
		if (codePreview != null && !codePreview.isEmpty()) {
			// Method previews get a taller 400-pixel box and are not truncated here.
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
		// Rebuilds the page with the new HTML just before the last </body>, then reloads it and
		// runs the pill restore and scroll again, since setText discards the page's live state.
		Runnable updateRunnable = () -> {
			if (chatBrowser != null && !chatBrowser.isDisposed()) {
				// Insert before </body> tag (which already exists from initializeChatHtml)
				String current = chatHtmlContent.toString();
				int bodyEnd = current.lastIndexOf("</body>");
				// bodyEnd is above 0 for any page built by initializeChatHtml, since that page
				// starts with the doctype.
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
		// On the UI thread the update runs inline, so a caller there sees chatHtmlContent updated
		// on return; other threads queue it.
		if (Thread.currentThread() == display.getThread()) {
			updateRunnable.run();
		} else {
			display.asyncExec(updateRunnable);
		}
	}

	/** Clear chat HTML and code blocks */
	private void clearChatHtml() {
		// codeBlocks and pendingProposals are cleared here and again by initializeChatHtml.
		codeBlocks.clear();
		pendingProposals.clear();
		initializeChatHtml();
	}

	/** Escape HTML special characters */
	private String escapeHtml(String text) {
		// null gives "". <a href="x"> becomes &lt;a href=&quot;x&quot;&gt;.
		if (text == null)
			return "";
		// "&" must be replaced first, or the entities made by later replacements would be escaped
		// again. "<" must become "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'",
				"&#39;");
	}

	@Override
	public void setFocus() {
		// Activating the view puts focus in the input field.
		inputField.setFocus();
	}

	/**
	 * Install a listener on the active workbench window that watches editor focus
	 * changes and keeps the SAP project combo in sync with the open editor.
	 * Falls back gracefully if the PartService is unavailable.
	 */
	private void installActiveEditorProjectListener() {
		try {
			// Uses the window that is active when the view is built; the listener is installed
			// only if that window has a part service.
			IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (win == null || win.getPartService() == null)
				return;

			activeEditorPartListener = new IPartListener2() {
				@Override
				public void partActivated(IWorkbenchPartReference ref) {
					// Activation, bring-to-top and input change all go to handlePartRef; the other
					// part events are ignored.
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
				// The listener is removed when the browser is disposed, using the part service of
				// the window active at that time.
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
			// getPart(false) does not create a part that is not yet instantiated; such parts, and
			// any part that is not an editor, are skipped.
			IWorkbenchPart part = ref.getPart(false);
			if (!(part instanceof IEditorPart))
				return;
			IEditorPart editor = (IEditorPart) part;
			IEditorInput input = editor.getEditorInput();

			// Resolve IProject from editor
			IProject project = null;
			// The editor input must adapt to IResource; inputs that do not are ignored.
			if (input instanceof IAdaptable) {
				IResource res = ((IAdaptable) input).getAdapter(IResource.class);
				if (res != null)
					project = res.getProject();
			}
			if (project == null)
				return;

			String projectName = project.getName();
			// Check if this project has a configured SAP connection
			SAPConnectionManager mgr = SAPConnectionManager.getInstance();
			SAPConnection conn = mgr.getConnection(projectName);
			// Only projects that have a configured SAP connection of the same name switch the
			// combo.
			if (conn == null || !conn.isConfigured())
				return;

			if (sapProjectCombo == null || sapProjectCombo.isDisposed())
				return;
			int currentIdx = sapProjectCombo.getSelectionIndex();
			String currentName = null;
			// currentName stays null while the placeholder is selected, so any configured project
			// counts as different and gets selected.
			if (currentIdx > 0) {
				String displayName = sapProjectCombo.getItem(currentIdx);
				currentName = stripStatusIndicator(displayName);
			}

			// Activating an editor of project DEV while the combo shows "⚪ QAS" passes this check
			// and switches the combo to DEV.
			if (projectName.equals(currentName))
				return; // already correct

			CyvovioLogger.getInstance()
					.info("CHATVIEW", "Active editor switched to SAP project '" + projectName + "' — auto-updating combo (was '"
							+ currentName + "')");

			Display.getDefault().asyncExec(() -> {
				// Activation and bring-to-top both queue this for one editor: the second finds it switched.
				if (sapProjectCombo != null && !sapProjectCombo.isDisposed() && sapProjectCombo.getSelectionIndex() > 0
						&& projectName.equals(stripStatusIndicator(sapProjectCombo.getText()))) return;
				// selectSapProjectInCombo sends no selection event, so the event is sent by hand
				// to run the combo listener: session project, preference, connection and agent
				// reset.
				selectSapProjectInCombo(projectName);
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
		// Restores only when the stored project still has a configured connection. The combo,
		// session project and connection are then set as on a manual pick, with no agent reset,
		// because no host exists yet.
		String lastProject = Activator.getDefault().getPreferenceStore().getString("cyvovio.lastSapProject");

		if (lastProject != null && !lastProject.isEmpty()) {
			// Check if the project is configured
			SAPConnectionManager connMgr = SAPConnectionManager.getInstance();
			SAPConnection conn = connMgr.getConnection(lastProject);

			if (conn != null && conn.isConfigured()) {
				// Select the project in the combo
				selectSapProjectInCombo(lastProject);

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
		// Rebuilds every item. With DEV connected, QAS configured and enabled, and PRD having a
		// URL and user only, the items are "🔌 Select SAP...", "🟢 DEV", "⚪ QAS" and "🟨 PRD (enter
		// password)", with DEV selected. Without a connected project the placeholder is selected.
		if (sapProjectCombo == null || sapProjectCombo.isDisposed()) {
			return;
		}

		sapProjectCombo.removeAll();
		sapProjectCombo.add("🔌 Select SAP...");

		SAPConnectionManager connMgr = SAPConnectionManager.getInstance();
		McpAbapClient mcpClient = McpAbapClient.getInstance();
		// The connected project comes from McpAbapClient, so only that one gets the green mark,
		// whatever this tab's session project is.
		String connectedProject = mcpClient.getConnectedProject();

		List<SAPConnection> allConnections = connMgr.getAllConnections();
		int selectIndex = 0;

		for (int i = 0; i < allConnections.size(); i++) {
			SAPConnection conn = allConnections.get(i);
			String projectName = conn.getProjectName();
			String displayName;

			if (projectName.equals(connectedProject)) {
				displayName = "🟢 " + projectName;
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

		sapProjectCombo.select(selectIndex);
	}

	/**
	 * Connect to a SAP project
	 */
	private void connectToSapProject(String projectName) {
		// An unconfigured project gets setup hints in the chat instead of a connection attempt.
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
						// A result starting with "Error" is shown as a failure. Either way the
						// combo is rebuilt to show the current connected mark.
						String result = mcpClient.reconnectForProject(projectName);

						Display.getDefault().asyncExec(() -> {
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
						return Status.CANCEL_STATUS;
					}
				}
			};
			connectJob.schedule();
		} else {
			appendToChat("\n⚠️ Project " + projectName + " is not fully configured.\n");
			appendToChat("   Go to Window → Preferences → Cyvovio AI → SAP Connections to configure it.\n");
			appendToChat("   Required: SAP URL, Client, Username, Password\n\n");
		}
	}

    // -----------------------------------------------------------------------
    // SSO Passcode Dialog
    // -----------------------------------------------------------------------

    private void openSsoPasscodeDialog() {
        // Works on the effective connection. Without one it warns. An on-premise connection gets a
        // note that only ABAP Cloud needs this. A browser-auth connection simply reconnects, and
        // any other goes through the passcode flow.
        SAPConnectionManager connMgr = SAPConnectionManager.getInstance();
        SAPConnection conn = connMgr.getEffectiveConnection();

        if (conn == null) {
            MessageDialog.openWarning(getSite().getShell(), "Authentication",
                "Please select a SAP project first.");
            return;
        }

        if (!conn.isAbapCloud()) {
            MessageDialog.openInformation(getSite().getShell(), "Authentication",
                "This connection uses Basic authentication (on-premise).\n" +
                "Manual authentication is only needed for ABAP Cloud / BTP connections.");
            return;
        }

        // Browser-based auth: reconnect the project
        if (conn.isBrowserAuth()) {
            appendToChat("\n\uD83D\uDD11 Starting browser authentication...\n");
            String projectName = conn.getProjectName();
            if (projectName != null) {
                connectToSapProject(projectName);
            }
            return;
        }

        // SSO passcode flow
        String tokenUrl = conn.getTokenUrl();
        if (tokenUrl != null && !tokenUrl.isEmpty()) {
            // The passcode page comes from the token URL: ".../oauth/token" becomes
            // ".../passcode".
            String ssoUrl = tokenUrl.replace("/oauth/token", "/passcode");

            // Open browser automatically so user can copy the passcode
            try {
                // The browser is opened through AWT Desktop; if that fails, the URL is shown and
                // the dialog still follows.
                Desktop.getDesktop().browse(new URI(ssoUrl));
            } catch (Exception e) {
                MessageDialog.openError(getSite().getShell(), "Browser Error",
                    "Could not open browser. Please manually navigate to:\n\n" + ssoUrl);
                // Continue to show dialog anyway so user can paste passcode when opened
            }

            InputDialog dialog = new InputDialog(
                getSite().getShell(),
                "Enter SSO Passcode",
                "1. The browser should have opened to get your passcode.\n" +
                "2. Log in if needed, then copy the passcode.\n" +
                "3. Paste it below:\n\n" +
                "SSO URL: " + ssoUrl,
                "",
                null
            );

            if (dialog.open() == InputDialog.OK) {
                // A blank passcode is ignored; otherwise it is saved on the connection and the
                // project reconnects.
                String passcode = dialog.getValue().trim();
                if (!passcode.isEmpty()) {
                    conn.setSsoPasscode(passcode);
                    connMgr.saveConnection(conn);
                    appendToChat("\n\uD83D\uDD11 SSO passcode saved. Reconnecting...\n");
                    String projectName = conn.getProjectName();
                    if (projectName != null) {
                        connectToSapProject(projectName);
                    }
                }
            }
        } else {
            MessageDialog.openWarning(getSite().getShell(), "SSO Passcode",
                "Token URL is not configured for this connection.\n" +
                "Please configure the connection in Preferences \u2192 Cyvovio AI \u2192 SAP Connections.");
        }
    }

    // -----------------------------------------------------------------------
    // Project selection
    // -----------------------------------------------------------------------

    private boolean hasSapProjectSelected() {
        // Index 0 is the placeholder, so only a real project counts; a missing or disposed combo
        // counts as none.
        if (sapProjectCombo == null || sapProjectCombo.isDisposed()) return false;
        int idx = sapProjectCombo.getSelectionIndex();
        return idx > 0;
    }

    /**
     * Lowercase substrings, matched anywhere in the lowercased prompt. A trailing space keeps some
     * from matching longer words: "class " matches "class zcl_a" but not "classic".
     */
    private static final String[] ADT_KEYWORDS = {
        "abap", "class ", "zcl_", "zif_", "z_report", "program ", "function module",
        "fm ", "bapi", "table ", "cds ", "sap ", "s/4", "hana", "transport", "package ",
        "activate", "syntax check", "se80", "se24", "se38", "create class", "modify class",
        "get class", "search ", "mcp_", "adt ", "fiori", "ui5", "odata"
    };

    private boolean isAdtRelatedPrompt(String message) {
        // null is not ADT-related; the first keyword found decides.
        if (message == null) return false;
        String lower = message.toLowerCase();
        for (String kw : ADT_KEYWORDS) {
            if (lower.contains(kw)) return true;
        }
        return false;
    }


    /**
     * State for the SWT pill row: the container itself, and the callback and message kept until a
     * pill is chosen.
     */
    private Composite projectPillContainer = null; // Container for project selection pills
    private Runnable pendingProjectCallback = null; // Callback to retry after project selection
    private String pendingMessage = null;           // Message to retry after project selection

    private void showProjectSelectionPills(String userMessage, Runnable onProjectSelected) {
        SAPConnectionManager connMgr = SAPConnectionManager.getInstance();
        List<SAPConnection> connections = connMgr.getConfiguredConnections();

        // With no configured connections only a hint is shown, and no callback is stored.
        if (connections.isEmpty()) {
            appendToChat("\n⚠️ No SAP projects configured.\n" +
                "Go to: Preferences → Cyvovio AI → SAP Connections\n\n");
            return;
        }

        // Store callback for after user selects a project
        pendingProjectCallback = onProjectSelected;
        pendingMessage = userMessage;

        // Add the message to chat
        appendToChat("\n🔌 Select an SAP project to continue:\n\n");

        // Dispose old pills container if it exists
        if (projectPillContainer != null && !projectPillContainer.isDisposed()) {
            // An older pill row is disposed first, so only one row exists at a time.
            projectPillContainer.dispose();
            projectPillContainer = null;
        }

        Composite mainContainer = chatContainerRef.getParent();
        projectPillContainer = new Composite(mainContainer, SWT.BORDER);

        RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
        rowLayout.marginTop = 10;
        rowLayout.marginBottom = 10;
        rowLayout.marginLeft = 15;
        rowLayout.marginRight = 15;
        rowLayout.spacing = 15;
        rowLayout.wrap = true;
        rowLayout.center = true;
        rowLayout.pack = false;
        projectPillContainer.setLayout(rowLayout);

        GridData pillGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        pillGridData.heightHint = 50;
        projectPillContainer.setLayoutData(pillGridData);
        projectPillContainer.setBackground(new Color(projectPillContainer.getDisplay(), 255, 250, 240));

        // Create a pill for each connection
        for (SAPConnection conn : connections) {
            Button pill = new Button(projectPillContainer, SWT.PUSH);
            String projectName = conn.getProjectName();
            pill.setText("📦 " + projectName);
            pill.setToolTipText("Connect to " + projectName + " and continue");

            pill.addListener(SWT.Selection, e -> {
                onProjectPillSelected(projectName);
            });
        }

        // Move pills container to visible position
        projectPillContainer.moveAbove(null);
        // The moveAbove(null) just before makes the row the first child of the main container.
        // This loop then moves it just above the first child composite, other than itself and the
        // chat container, whose GridLayout has four columns.
        for (Control child : mainContainer.getChildren()) {
            if (child instanceof Composite && child != projectPillContainer && child != chatContainerRef) {
                Composite comp = (Composite) child;
                if (comp.getLayout() instanceof GridLayout) {
                    GridLayout gl = (GridLayout) comp.getLayout();
                    if (gl.numColumns == 4) { // first 4-column row
                        projectPillContainer.moveAbove(child);
                        break;
                    }
                }
            }
        }

        // Lays out the main container and all its descendants, so the new row gets its space.
        mainContainer.layout(true, true);
    }

    private void onProjectPillSelected(String projectName) {
        SAPConnectionManager connMgr = SAPConnectionManager.getInstance();
        // The session project is set and persisted under "cyvovio.lastSapProject" before the
        // dropdown is synced and the connection starts.
        connMgr.setSessionProject(projectName);
        // Persist to Eclipse preference store
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        store.setValue("cyvovio.lastSapProject", projectName);

        // Update the dropdown to match
        selectSapProjectInCombo(projectName);

        // Hide the pills container
        Composite mainContainer = null;
        if (projectPillContainer != null && !projectPillContainer.isDisposed()) {
            mainContainer = projectPillContainer.getParent();
            // The row is disposed here; the container is laid out again after connecting starts.
            projectPillContainer.dispose();
            projectPillContainer = null;
        }

        // Add confirmation message
        appendToChat("✅ Selected: " + projectName + "\n");

        // Connect to the project
        connectToSapProject(projectName);

        // Re-layout
        if (mainContainer != null && !mainContainer.isDisposed()) {
            mainContainer.layout(true, true);
        }

        // Retry the pending callback after a 2-second delay
        if (pendingProjectCallback != null && pendingMessage != null) {
            final Runnable callback = pendingProjectCallback;
            pendingProjectCallback = null;
            pendingMessage = null;

            Display.getDefault().timerExec(2000, callback);
        }
    }

    private void selectSapProjectInCombo(String projectName) {
        if (sapProjectCombo == null || sapProjectCombo.isDisposed()) return;

        // Find the project in the combo (checking displayed names with status indicators)
        for (int i = 0; i < sapProjectCombo.getItemCount(); i++) {
            String item = sapProjectCombo.getItem(i);
            // The project name is the displayed name (possibly without status indicator)
            String cleanItem = stripStatusIndicator(item);
            if (cleanItem.equals(projectName)) {
                sapProjectCombo.select(i);
                break;
            }
        }
    }

    /**
     * Treats a first space at index 1 to 4 as the end of a short status prefix, then drops the
     * prefix and a trailing " (not configured)" or " (enter password)". So "● DEV (not configured)" becomes "DEV". A name
     * with no space in that range comes back unchanged, and null becomes "".
     */
    private String stripStatusIndicator(String displayName) {
        if (displayName == null) return "";
        // Remove a short status indicator prefix and "(not configured)" / "(enter password)" suffix
        int spaceIdx = displayName.indexOf(' ');
        if (spaceIdx > 0 && spaceIdx <= 4) {
            // Has status indicator prefix, remove it and any status suffix
            String result = displayName.substring(spaceIdx + 1);
            // Remove "(not configured)" or "(enter password)" if present
            int parenIdx = result.indexOf(" (not configured)");
            if (parenIdx < 0) parenIdx = result.indexOf(" (enter password)");
            if (parenIdx > 0) {
                result = result.substring(0, parenIdx);
            }
            return result;
        }
        return displayName;
    }

    @Override
    public void dispose() {
        if (seatClaimListener != null) {
            SeatClaimSignal.removeListener(seatClaimListener);
            seatClaimListener = null;
        }
        if (logoFont != null && !logoFont.isDisposed()) logoFont.dispose();
        if (boldFont != null && !boldFont.isDisposed()) boldFont.dispose();
        if (brandOrange != null && !brandOrange.isDisposed()) brandOrange.dispose();
        if (sdkHost != null) sdkHost.shutdown();
        super.dispose();
    }

    /**
     * Refresh the banner from the latest {@link SeatClaimSignal} state.
     * The banner stays hidden unless the org billing mode is BYOK or unknown.
     */
    private void refreshSeatClaimBanner() {
        if (seatClaimBanner == null || seatClaimBanner.isDisposed()) return;

        PluginConfigClient.PluginConfig cfg = PluginConfigClient.getLastResolved();
        boolean isCorpByok = cfg == null
                || cfg.orgBillingMode == null
                || "byok".equalsIgnoreCase(cfg.orgBillingMode);
        if (!isCorpByok) {
            setBannerVisible(false);
            return;
        }

        boolean conflict = SeatClaimSignal.isConflictOutstanding();
        String  json     = SeatClaimSignal.getLastConflictJson();
        String  otherHost = parseHostFromConflictJson(json);

        if (conflict) {
            String msg = "Seat is active on '"
                    + (otherHost != null && !otherHost.isEmpty() ? otherHost : "another machine")
                    + "'. Click to reclaim it here.";
            if (seatClaimText != null && !seatClaimText.isDisposed()) {
                seatClaimText.setText(msg);
            }
            setBannerVisible(true);
            if (statusLabel != null && !statusLabel.isDisposed()) {
                statusLabel.setText("\u26A0 Reclaim seat");
                statusLabel.setForeground(new Color(statusLabel.getDisplay(), 217, 119, 6));
            }
        } else {
            setBannerVisible(false);
            if (statusLabel != null && !statusLabel.isDisposed()) {
                statusLabel.setText("\u25CF Ready");
                statusLabel.setForeground(new Color(statusLabel.getDisplay(), 40, 167, 69));
            }
        }
    }

    private void setBannerVisible(boolean visible) {
        if (seatClaimBanner == null || seatClaimBanner.isDisposed()) return;
        // The banner is excluded from the layout while hidden.
        seatClaimBanner.setVisible(visible);
        GridData gd = (GridData) seatClaimBanner.getLayoutData();
        if (gd != null) {
            gd.exclude = !visible;
            seatClaimBanner.setLayoutData(gd);
        }
        Composite parent = seatClaimBanner.getParent();
        if (parent != null && !parent.isDisposed()) parent.layout(true, true);
    }

    /**
     * User clicked "Reclaim seat": claim the seat on a background thread,
     * then on the UI thread hide the banner and reset the in-flight turn.
     */
    private void onSeatClaimClicked() {
        if (seatClaimButton == null || seatClaimButton.isDisposed()) return;
        seatClaimButton.setEnabled(false);
        seatClaimText.setText("Claiming\u2026");

        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        String backendBase = store.getString("cyvovio.backendUrl");
        if (backendBase == null || backendBase.isEmpty()) {
            backendBase = "https://api.backend.example";
        }
        final String gatewayBase = backendBase;
        final String oriKey = SecureStore.get("cyvovio.apiKey");

        new Thread(() -> {
            boolean ok = PluginConfigClient.claimSeat(gatewayBase, oriKey);
            Display display = Display.getDefault();
            if (display == null) return;
            display.asyncExec(() -> {
                if (seatClaimButton == null || seatClaimButton.isDisposed()) return;
                seatClaimButton.setEnabled(true);
                if (ok) {
                    setBannerVisible(false);

                    // Reset the in-flight turn: cancel, interrupt the worker
                    // thread and the SDK host, re-enable input and reset status.
                    stopRequested = true;
                    if (currentThread != null) currentThread.interrupt();
                    if (sdkHost != null && sdkHost.isRunning()) {
                        sdkHost.interrupt();
                    }
                    pendingSdkTurns = 0;
                    if (sendButton != null && !sendButton.isDisposed()) sendButton.setEnabled(true);
                    if (stopButton != null && !stopButton.isDisposed()) stopButton.setEnabled(false);
                    if (attachButton != null && !attachButton.isDisposed()) attachButton.setEnabled(true);
                    if (inputField != null && !inputField.isDisposed()) inputField.setEnabled(true);
                    stopLoadingAnimation();
                    setStatus("Ready", false);
                    // Clear the stop flag so the next turn starts clean.
                    stopRequested = false;
                } else {
                    seatClaimText.setText("Claim failed \u2014 retry in a moment. (Check network / API key.)");
                }
            });
        }, "cyvovio-seat-claim").start();
    }

    /**
     * Extracts the string value of the "hostname" key from the conflict JSON
     * without a JSON parser.
     */
    private static String parseHostFromConflictJson(String json) {
        if (json == null || json.isEmpty()) return null;
        int hostKeyIdx = json.indexOf("\"hostname\"");
        if (hostKeyIdx < 0) return null;
        int colonIdx = json.indexOf(':', hostKeyIdx);
        if (colonIdx < 0) return null;
        int openQuote = json.indexOf('"', colonIdx + 1);
        if (openQuote < 0) return null;
        int closeQuote = json.indexOf('"', openQuote + 1);
        if (closeQuote < 0) return null;
        return json.substring(openQuote + 1, closeQuote);
    }
}
