package com.cyvovio.eclipse.ai.ui;
import com.cyvovio.eclipse.ai.agent.ClaudeAgentHost;
import com.cyvovio.eclipse.ai.api.CyvovioApiClient;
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

public class ChatView extends ViewPart {

    public static final String ID = "com.cyvovio.eclipse.ai.ui.ChatView";
    private static final CyvovioLogger logger = CyvovioLogger.getInstance();

    // Instance tracking for multiple agents
    private static final java.util.concurrent.atomic.AtomicInteger agentCounter =
        new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * The counter behind this is static, so its numbering is shared by every ChatView in the
     * process. It is atomic, so concurrent increments are not lost.
     */
    private int agentId;

    private boolean isSecondaryTab = false;

    private Browser chatBrowser;
    private Composite chatContainerRef;
    // "Claim a seat" banner widgets and its listener.
    private Composite  seatClaimBanner;
    private org.eclipse.swt.widgets.Label   seatClaimText;
    private org.eclipse.swt.widgets.Button  seatClaimButton;
    private Runnable  seatClaimListener;
    private StyledText chatDisplay;
    private StringBuilder chatHtmlContent = new StringBuilder();
    private java.util.List<String> codeBlocks = new java.util.ArrayList<>();
    // Proposals awaiting the user's decision.
    java.util.Map<String, PendingProposal> pendingProposals = new java.util.concurrent.ConcurrentHashMap<>();

    // Streaming state tracking
    private String currentStreamingMessageId = null;
    private StringBuilder currentStreamingContent = new StringBuilder();

    private Text inputField;
    private Button sendButton;
    // Context-window usage gauge and its Compact button.
    private org.eclipse.swt.widgets.Label contextGaugeLabel;
    private org.eclipse.swt.widgets.Button compactButton;
    private static final long  CONTEXT_WINDOW_TOKENS = 2_000_000L;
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
    private CyvovioApiClient client;
    // SDK engine host.
    private ClaudeAgentHost sdkHost;
    /**
     * The SDK engine is the default until this is switched off.
     */
    private boolean useSdkEngine = true;
    // Running SDK cost for the session.
    private double  lastSdkSessionCost = 0.0;
    // Spend-warning step and the last warned bucket.
    private static final double SDK_SESSION_SPEND_WARN_STEP_USD = 10.0;
    /**
     * Starts at 0, so no spend warning counts as already given.
     */
    private int lastSpendWarnBucket = 0;
    // Persistent chat history storage and session service.
    private ChatHistoryManager historyManager;
    private ChatHistoryService chatHistoryService;

    /**
     * Volatile, so a stop request written on one thread is seen by another without locking.
     */
    private volatile boolean stopRequested = false;
    private Thread currentThread = null;
    private boolean isAnimating = false;
    private List<String> attachedFiles = new ArrayList<>();

    // Brand colors and fonts
    private Color brandOrange;
    private Font logoFont;
    private Font boldFont;

    private final List<String[]> models = new ArrayList<>();

    // A proposed change to an object, either with full source or as a chunked session.
    static class PendingProposal {
        String objectType;
        String objectName;
        String sourceCode;
        String packageName;
        String transport;
        String description;
        String sessionId;
        boolean isChunked;
        /**
         * Neither constructor gives this a value, so it stays null unless it is assigned
         * afterwards.
         */
        String methodKey;

        /**
         * Full-source form: isChunked is false, and sessionId and methodKey are null.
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
         * Session form: sourceCode is null and methodKey keeps its default null. isChunked comes
         * from the caller and is not forced to true.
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

}
