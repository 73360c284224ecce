package com.cyvovio.eclipse.ai.ui;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.agent.ClaudeAgentHost;
import com.cyvovio.eclipse.ai.api.PluginConfigClient;
import com.cyvovio.eclipse.ai.connections.SAPConnection;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;
import com.cyvovio.eclipse.ai.security.SeatClaimSignal;
import com.cyvovio.eclipse.ai.security.SecureStore;

import java.awt.Desktop;
import java.net.URI;
import java.util.List;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class ChatView extends ViewPart {

    private Composite chatContainerRef; // Reference to chat container for external access
    private Composite seatClaimBanner;   // Banner offering to reclaim the seat on a seat conflict
    private Label     seatClaimText;
    private Button    seatClaimButton;
    private Runnable  seatClaimListener; // captured so dispose() can remove it

    // -----------------------------------------------------------------------
    // SSO Passcode Dialog
    // -----------------------------------------------------------------------

    private void openSsoPasscodeDialog() {
        SAPConnectionManager connMgr = SAPConnectionManager.getInstance();
        SAPConnection conn = connMgr.getEffectiveConnection();

        // Checks run in this order: no connection, then on-premise, then browser auth, then
        // passcode. Each branch ends the method.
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
            // Without a project name nothing reconnects, though the start message has already been
            // shown.
            if (projectName != null) {
                connectToSapProject(projectName);
            }
            return;
        }

        // SSO passcode flow
        String tokenUrl = conn.getTokenUrl();
        if (tokenUrl != null && !tokenUrl.isEmpty()) {
            // Derives the passcode page from the token endpoint, e.g. ".../oauth/token" becomes
            // ".../passcode". A URL without that segment is used unchanged.
            String ssoUrl = tokenUrl.replace("/oauth/token", "/passcode");

            // Open browser automatically so user can copy the passcode
            try {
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
                // Cancel, or an empty or blank entry, leaves the connection unchanged and does not
                // reconnect.
                String passcode = dialog.getValue().trim();
                if (!passcode.isEmpty()) {
                    // The passcode is saved with the connection before reconnecting, so the
                    // reconnect uses it.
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
        if (sapProjectCombo == null || sapProjectCombo.isDisposed()) return false;
        int idx = sapProjectCombo.getSelectionIndex();
        // Index 0 is treated as a placeholder entry and -1 means nothing is selected, so only
        // index 1 and above counts as a chosen project.
        return idx > 0;
    }

    /**
     * Matched as plain substrings of the lowercased prompt. The trailing space in entries such as
     * "class " and "sap " requires a following space, so words like "classic" or "sapling" do not
     * match.
     */
    private static final String[] ADT_KEYWORDS = {
        "abap", "class ", "zcl_", "zif_", "z_report", "program ", "function module",
        "fm ", "bapi", "table ", "cds ", "sap ", "s/4", "hana", "transport", "package ",
        "activate", "syntax check", "se80", "se24", "se38", "create class", "modify class",
        "get class", "search ", "mcp_", "adt ", "fiori", "ui5", "odata"
    };

    private boolean isAdtRelatedPrompt(String message) {
        if (message == null) return false;
        String lower = message.toLowerCase();
        for (String kw : ADT_KEYWORDS) {
            if (lower.contains(kw)) return true;
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------
    private Text inputField;
    private Button sendButton;
    private int    pendingSdkTurns = 0;

    private Button stopButton;
    private Button attachButton;
    private Label statusLabel;
    private Combo  sapProjectCombo;    // SAP project dropdown

    // Claude Agent SDK host; may be null.
    private ClaudeAgentHost sdkHost;

    // Stop flag - set to true when user clicks Stop button
    private volatile boolean stopRequested = false;
    // Current LLM request thread - interrupted when Stop is clicked
    private Thread currentThread = null;

    private Color brandOrange;

    private Font logoFont;
    private Font boldFont;


    private Composite projectPillContainer = null; // Container for project selection pills
    private Runnable pendingProjectCallback = null; // Callback to retry after project selection
    private String pendingMessage = null;           // Message to retry after project selection

    private void showProjectSelectionPills(String userMessage, Runnable onProjectSelected) {
        SAPConnectionManager connMgr = SAPConnectionManager.getInstance();
        List<SAPConnection> connections = connMgr.getConfiguredConnections();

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
            projectPillContainer.dispose();
            projectPillContainer = null;
        }

        // Pills go into the parent of the chat container, beside it rather than inside it.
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

            // projectName is captured per iteration, so each pill connects to its own project.
            pill.addListener(SWT.Selection, e -> {
                onProjectPillSelected(projectName);
            });
        }

        // Move pills container to visible position
        projectPillContainer.moveAbove(null);
        // The row is now the first child. This moves it just above the first sibling composite
        // with a 4-column GridLayout, and leaves it first if there is none.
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

        // Needed after adding and reordering children so the new row is given space.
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
            // Both pending fields are cleared before scheduling, so a later pill click cannot run
            // the same callback again. The callback runs on the UI thread about 2000 ms after
            // connectToSapProject has been started.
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
            // Compares against the name with its status prefix stripped; only the first match is
            // selected, and with no match the selection stays as it was.
            if (cleanItem.equals(projectName)) {
                sapProjectCombo.select(i);
                break;
            }
        }
    }

    /**
     * Treats a first space at index 1 to 4 as the end of a short status prefix, then drops the
     * prefix and a trailing " (not configured)". So "● DEV (not configured)" becomes "DEV". A name
     * with no space in that range comes back unchanged, and null becomes "".
     */
    private String stripStatusIndicator(String displayName) {
        if (displayName == null) return "";
        // Remove a short status indicator prefix and "(not configured)" suffix
        int spaceIdx = displayName.indexOf(' ');
        if (spaceIdx > 0 && spaceIdx <= 4) {
            // Has status indicator prefix, remove it and any " (not configured)" suffix
            String result = displayName.substring(spaceIdx + 1);
            // Remove "(not configured)" if present
            int parenIdx = result.indexOf(" (not configured)");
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
        // The SDK host is shut down together with the view, before super.dispose().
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
        // A missing config or billing mode counts as BYOK, so the banner can show before the org
        // config is resolved. Any other mode hides it whatever the conflict state.
        boolean isCorpByok = cfg == null
                || cfg.orgBillingMode == null
                || "byok".equalsIgnoreCase(cfg.orgBillingMode);
        if (!isCorpByok) {
            setBannerVisible(false);
            return;
        }

        boolean conflict = SeatClaimSignal.isConflictOutstanding();
        String  json     = SeatClaimSignal.getLastConflictJson();
        // Null when no hostname could be read; the message then falls back to "another machine".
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
        // The parent must be laid out again for the exclude flag and the visibility change to take
        // effect.
        if (parent != null && !parent.isDisposed()) parent.layout(true, true);
    }

    /**
     * User clicked "Reclaim seat": claim the seat on a background thread,
     * then on the UI thread hide the banner and reset the in-flight turn.
     */
    private void onSeatClaimClicked() {
        // Disabled while the claim runs so repeated clicks cannot start parallel claims. It is
        // re-enabled when the result arrives, on success or failure.
        if (seatClaimButton == null || seatClaimButton.isDisposed()) return;
        seatClaimButton.setEnabled(false);
        seatClaimText.setText("Claiming\u2026");

        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        String backendBase = store.getString("cyvovio.backendUrl");
        // An unset or empty backend URL falls back to the default gateway.
        if (backendBase == null || backendBase.isEmpty()) {
            backendBase = "https://api.backend.example";
        }
        final String gatewayBase = backendBase;
        // Read on the UI thread and handed to the background thread as finals.
        final String oriKey = SecureStore.get("cyvovio.apiKey");

        new Thread(() -> {
            boolean ok = PluginConfigClient.claimSeat(gatewayBase, oriKey);
            Display display = Display.getDefault();
            // Nothing is posted back if no display exists.
            if (display == null) return;
            display.asyncExec(() -> {
                // The view may have been disposed while the claim ran, so the button is checked
                // again on the UI thread.
                if (seatClaimButton == null || seatClaimButton.isDisposed()) return;
                seatClaimButton.setEnabled(true);
                if (ok) {
                    setBannerVisible(false);

                    // Reset the in-flight turn: cancel, interrupt the worker
                    // thread and the SDK host, re-enable input and reset status.
                    stopRequested = true;
                    // stopRequested is raised before the worker thread and SDK host are
                    // interrupted, and is lowered again at the end of this same UI runnable.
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
        // Returns the text between the first two quotes after the first "hostname" key and its
        // colon, so {"hostname":"pc-7"} yields "pc-7". Any missing key, colon or quote gives null.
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
