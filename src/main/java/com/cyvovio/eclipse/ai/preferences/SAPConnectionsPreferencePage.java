/*
 * Builds an Eclipse preference page for ABAP project connections, where each one is listed,
 * edited, tested and saved through the shared SAPConnectionManager, along with a global MCP server
 * path and experimental feature switches. Selecting a table row copies that SAPConnection into the
 * editor widgets; Save, Test, Apply and OK copy the widgets back into the same selectedConnection
 * object and hand it to the manager. The authentication combo decides which cloud fields are shown
 * and how a test runs: Basic passes the typed credentials to an McpAbapClient, OAuth and SSO
 * reconnect by project name from saved settings, and Browser first captures a reentrance ticket
 * through a one-shot loopback HTTP listener on a background thread. Global settings and feature
 * flags are written to the manager only on Apply or OK.
 */
package com.cyvovio.eclipse.ai.preferences;

import com.cyvovio.eclipse.ai.connections.SAPConnection;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import com.cyvovio.eclipse.ai.mcp.McpAbapClient;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for configuring SAP ABAP connections.
 */
public class SAPConnectionsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /** Logger for SAP Connections preferences */
    private static final CyvovioLogger logger = CyvovioLogger.getInstance();

    /**
     * Shared singleton fetched in the constructor; every connection and global setting this page
     * reads or writes goes through it.
     */
    private SAPConnectionManager connectionManager;

    /**
     * Rows are SAPConnection objects taken from the manager; its selection listener is the only
     * caller of loadConnectionToEditor, so choosing a row is the only way a connection reaches the
     * editor.
     */
    private TableViewer projectTable;

    // Connection editor widgets
    private Text urlText;
    private Text httpUrlText;
    private Text ipOverrideText;
    private Button preferHttpCheck;
    private Text clientText;
    private Text usernameText;
    private Text passwordText;
    private Text mcpPathText;
    /**
     * When checked, the per-project path field is disabled and both test flows read the global
     * path text instead.
     */
    private Button useGlobalMcpCheck;
    private Button enabledCheck;
    private Label statusLabel;

    // Authentication type selection
    private Combo authTypeCombo;

    // ABAP Cloud / BTP fields (shown only when cloud auth is selected)
    private Text serviceKeyText;
    private Text tokenUrlText;
    private Text clientIdText;
    private Text clientSecretText;
    private Text totpCodeText;
    private Text ssoPasscodeText;  // SSO passcode for browser-based authentication
    private Button getSsoPasscodeBtn;
    private Label ssoPasscodeLabel;
    /**
     * Holds the auth combo, the service key field and the OAuth fields; it is laid out again
     * whenever the auth type changes, because fields inside it appear and disappear.
     */
    private Group abapCloudGroup;
    private Composite oauthFieldsComposite;  // Contains all OAuth fields for easy show/hide

    // Global settings
    private Text globalMcpPathText;
    private Button mcpEnabledCheck;
    /**
     * Turning this on is guarded by a confirmation prompt in its listener; the value only reaches
     * the manager in saveAllSettings.
     */
    private Button mcpCrudCheck;
    private Button autoTransportCheck;
    private Button aiCodeGenCheck;

    // Current selected connection
    private SAPConnection selectedConnection;

    /**
     * Only sets the page texts and fetches the manager; widgets are created later in
     * createContents, so no widget field may be touched here.
     */
    public SAPConnectionsPreferencePage() {
        setTitle("SAP Connections");
        setDescription("Configure SAP project connections and experimental features");
        connectionManager = SAPConnectionManager.getInstance();
    }

    /**
     * The workbench calls this before the page's contents are built, so any change the sync makes
     * to the manager's list is in place before the first refreshProjectList reads it.
     */
    @Override
    public void init(IWorkbench workbench) {
        // Sync with workspace when page is initialized
        connectionManager.syncWithWorkspace();
    }

    /**
     * Creation order matters: the editor widgets and the global and experimental widgets must
     * exist before refreshProjectList and loadGlobalSettings run, because selecting the first row
     * at once fills the editor through the table's selection listener.
     */
    @Override
    protected Control createContents(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));

        // Top section: Projects list and connection editor side by side
        SashForm mainSash = new SashForm(container, SWT.HORIZONTAL);
        mainSash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Left: Projects list
        createProjectsList(mainSash);

        // Right: Connection editor
        createConnectionEditor(mainSash);

        // Weights are relative shares of the sash width: 35 parts for the project list and 65 for
        // the editor.
        mainSash.setWeights(new int[] { 35, 65 });

        // Separator
        Label sep = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Global MCP settings
        createGlobalSettings(container);

        // Separator
        Label sep2 = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        sep2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Experimental Features section
        createExperimentalSection(container);

        // Initialize
        refreshProjectList();
        // Reads the manager's values into the global and experimental widgets; the checkboxes were
        // already seeded when created, so this mainly fills the global MCP path.
        loadGlobalSettings();

        return container;
    }

    /**
     * Builds the project table with a status-icon column and a name column, both drawn from the
     * same three states of a connection, and adds Refresh, Add and Remove buttons below it.
     */
    private void createProjectsList(Composite parent) {
        Composite listComposite = new Composite(parent, SWT.NONE);
        listComposite.setLayout(new GridLayout(1, false));

        Label label = new Label(listComposite, SWT.NONE);
        label.setText("ABAP Projects:");

        projectTable = new TableViewer(listComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        Table table = projectTable.getTable();
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // Column 1: Status indicator only
        TableViewerColumn statusCol = new TableViewerColumn(projectTable, SWT.CENTER);
        statusCol.getColumn().setText("");  // No header text
        statusCol.getColumn().setWidth(30);
        statusCol.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                SAPConnection conn = (SAPConnection) element;
                // Three states: configured (as the connection itself decides), URL and username
                // both non-empty but not configured, or anything else. The same test is repeated
                // in the tooltip and name providers, so changing it here means changing it there
                // too.
                if (conn.isConfigured()) {
                    return "✅";  // Green check
                }
                // URL and username present but not fully configured
                boolean hasUrlAndUser = conn.getSapUrl() != null && !conn.getSapUrl().isEmpty() &&
                        conn.getSapUsername() != null && !conn.getSapUsername().isEmpty();
                return hasUrlAndUser ? "🟨" : "⬜";  // Yellow = auto-detected, needs password / White = empty
            }

            @Override
            public String getToolTipText(Object element) {
                SAPConnection conn = (SAPConnection) element;
                if (conn.isConfigured()) {
                    return "Configured and ready";
                }
                boolean hasUrlAndUser = conn.getSapUrl() != null && !conn.getSapUrl().isEmpty() &&
                        conn.getSapUsername() != null && !conn.getSapUsername().isEmpty();
                return hasUrlAndUser ? "Auto-detected from ADT — enter your SAP password to activate"
                        : "Not configured — fill in connection details";
            }
        });
        // Enable tooltips for this column
        ColumnViewerToolTipSupport.enableFor(projectTable);

        // Column 2: Project name with status hint
        TableViewerColumn nameCol = new TableViewerColumn(projectTable, SWT.NONE);
        nameCol.getColumn().setText("Project");
        nameCol.getColumn().setWidth(280);
        nameCol.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                SAPConnection conn = (SAPConnection) element;
                // Example: a connection named ABC with URL and username but not yet configured
                // shows as ABC (enter password); with neither it shows as ABC (not configured).
                String name = conn.getProjectName();
                // Add hint text when not fully configured
                if (conn.isConfigured()) {
                    return name;
                }
                boolean hasUrlAndUser = conn.getSapUrl() != null && !conn.getSapUrl().isEmpty() &&
                        conn.getSapUsername() != null && !conn.getSapUsername().isEmpty();
                if (hasUrlAndUser) {
                    return name + " (enter password)";  // Auto-detected but needs password
                }
                return name + " (not configured)";  // Completely empty
            }
        });

        // ArrayContentProvider turns the List passed to setInput into one row per element.
        projectTable.setContentProvider(ArrayContentProvider.getInstance());
        // An empty selection is ignored, so selectedConnection and the editor keep their last
        // contents.
        projectTable.addSelectionChangedListener(event -> {
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            if (!selection.isEmpty()) {
                selectedConnection = (SAPConnection) selection.getFirstElement();
                loadConnectionToEditor(selectedConnection);
            }
        });

        // Buttons
        Composite buttonBar = new Composite(listComposite, SWT.NONE);
        // Three equal-width columns, one per button.
        buttonBar.setLayout(new GridLayout(3, true));
        buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Button refreshBtn = new Button(buttonBar, SWT.PUSH);
        refreshBtn.setText("Refresh");
        refreshBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        refreshBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Re-syncs the manager with the workspace before reloading the rows, so workspace
                // project changes can show up without reopening the page.
                connectionManager.syncWithWorkspace();
                refreshProjectList();
            }
        });

        Button addBtn = new Button(buttonBar, SWT.PUSH);
        addBtn.setText("Add...");
        addBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        addBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Prompts for a name and creates the connection; see addProject.
                addProject();
            }
        });

        Button removeBtn = new Button(buttonBar, SWT.PUSH);
        removeBtn.setText("Remove");
        removeBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        removeBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removeProject();
            }
        });
    }

    /**
     * Lays the editor out on a three-column grid: a label, then a field spanning the other two
     * columns; the custom MCP path row uses the third column for its browse button instead.
     */
    private void createConnectionEditor(Composite parent) {
        Composite editorComposite = new Composite(parent, SWT.NONE);
        editorComposite.setLayout(new GridLayout(3, false));

        Label header = new Label(editorComposite, SWT.NONE);
        header.setText("Connection Settings");
        header.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

        // Enabled checkbox
        enabledCheck = new Button(editorComposite, SWT.CHECK);
        enabledCheck.setText("Enable this connection");
        enabledCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

        // SAP URL (HTTPS)
        new Label(editorComposite, SWT.NONE).setText("SAP URL (HTTPS):");
        urlText = new Text(editorComposite, SWT.BORDER);
        urlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        // setMessage only sets a placeholder hint shown while the field is empty; it is not a
        // default value and nothing ever reads it back.
        urlText.setMessage("https://sap-server.example.com:44300");

        // HTTP URL (for Service Browser)
        new Label(editorComposite, SWT.NONE).setText("HTTP URL (optional):");
        httpUrlText = new Text(editorComposite, SWT.BORDER);
        httpUrlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        httpUrlText.setMessage("http://sap-server.example.com:8000 (for Service Browser)");

        // Prefer HTTP checkbox
        preferHttpCheck = new Button(editorComposite, SWT.CHECK);
        preferHttpCheck.setText("Use HTTP for Service Browser (avoids certificate issues)");
        preferHttpCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

        // IP Override for DNS bypass
        new Label(editorComposite, SWT.NONE).setText("IP Override (optional):");
        ipOverrideText = new Text(editorComposite, SWT.BORDER);
        ipOverrideText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        ipOverrideText.setMessage("203.0.113.10 (if hostname doesn't resolve)");
        ipOverrideText.setToolTipText("Manual IP address to use if the hostname in URL cannot be resolved via DNS. Auto-detected from ADT when possible.");

        // Client
        new Label(editorComposite, SWT.NONE).setText("Client:");
        clientText = new Text(editorComposite, SWT.BORDER);
        clientText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        clientText.setMessage("100");

        // Username
        new Label(editorComposite, SWT.NONE).setText("Username:");
        usernameText = new Text(editorComposite, SWT.BORDER);
        usernameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // Password
        new Label(editorComposite, SWT.NONE).setText("Password:");
        passwordText = new Text(editorComposite, SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // ABAP Cloud / BTP (Optional) group
        abapCloudGroup = new Group(editorComposite, SWT.NONE);
        abapCloudGroup.setText("ABAP Cloud / BTP (Optional)");
        abapCloudGroup.setLayout(new GridLayout(3, false));
        abapCloudGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        // Authentication type selection
        new Label(abapCloudGroup, SWT.NONE).setText("Auth Type:");
        // Read-only, so only the four listed items can be chosen. Their order is the index mapping
        // used by updateAbapCloudFieldsVisibility, loadConnectionToEditor, saveCurrentConnection
        // and testConnection, so reordering the items means changing all four.
        authTypeCombo = new Combo(abapCloudGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        authTypeCombo.setItems(new String[] {
                "Basic (On-Premise)",
                "OAuth (BTP with password)",
                "SSO (BTP with passcode)",
                "Browser (BTP with 2FA)"
        });
        // Starts on Basic, so the visibility update at the end of this method hides the cloud
        // fields.
        authTypeCombo.select(0);
        authTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        authTypeCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateAbapCloudFieldsVisibility();
            }
        });

        // Service Key JSON field (multi-line)
        Label serviceKeyLabel = new Label(abapCloudGroup, SWT.NONE);
        serviceKeyLabel.setText("Service Key JSON:");
        serviceKeyLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

        serviceKeyText = new Text(abapCloudGroup, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData serviceKeyGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // A fixed 60-pixel height gives the multi-line JSON field a few visible lines without
        // letting it take extra vertical space.
        serviceKeyGd.heightHint = 60;
        serviceKeyText.setLayoutData(serviceKeyGd);
        serviceKeyText.setMessage("Paste BTP service key JSON here...");

        // Load parses the pasted JSON and overwrites the URL, token URL, client ID, secret and
        // client fields from it.
        Button loadServiceKeyBtn = new Button(abapCloudGroup, SWT.PUSH);
        loadServiceKeyBtn.setText("Load");
        loadServiceKeyBtn.setToolTipText("Parse service key and fill fields below");
        loadServiceKeyBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                loadServiceKey();
            }
        });

        // OAuth-specific fields (URL, Client ID, Secret, etc.) - these are hidden when Basic is selected
        oauthFieldsComposite = new Composite(abapCloudGroup, SWT.NONE);
        oauthFieldsComposite.setLayout(new GridLayout(3, false));
        oauthFieldsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        // Token URL (UAA OAuth endpoint)
        new Label(oauthFieldsComposite, SWT.NONE).setText("Token URL:");
        // Normally filled from the service key; openSsoPasscodeDialog derives the passcode page
        // address from this value.
        tokenUrlText = new Text(oauthFieldsComposite, SWT.BORDER);
        tokenUrlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        tokenUrlText.setMessage("https://xxx.authentication.xxx.hana.ondemand.com/oauth/token");

        // Client ID (UAA client ID - NOT the SAP client number)
        new Label(oauthFieldsComposite, SWT.NONE).setText("Client ID:");
        clientIdText = new Text(oauthFieldsComposite, SWT.BORDER);
        clientIdText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // Client Secret
        new Label(oauthFieldsComposite, SWT.NONE).setText("Client Secret:");
        clientSecretText = new Text(oauthFieldsComposite, SWT.BORDER | SWT.PASSWORD);
        clientSecretText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // TOTP code (for 2FA)
        new Label(oauthFieldsComposite, SWT.NONE).setText("TOTP Code (2FA):");
        totpCodeText = new Text(oauthFieldsComposite, SWT.BORDER);
        totpCodeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        totpCodeText.setMessage("6-digit authenticator code (optional)");

        // SSO Passcode (for browser-based SSO authentication)
        ssoPasscodeLabel = new Label(oauthFieldsComposite, SWT.NONE);
        ssoPasscodeLabel.setText("SSO Passcode:");
        ssoPasscodeText = new Text(oauthFieldsComposite, SWT.BORDER);
        // Unlike the rows above, the passcode field spans one column so the Get Passcode button
        // fits into the third.
        ssoPasscodeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        ssoPasscodeText.setMessage("Temporary passcode from browser SSO");

        getSsoPasscodeBtn = new Button(oauthFieldsComposite, SWT.PUSH);
        getSsoPasscodeBtn.setText("Get Passcode");
        getSsoPasscodeBtn.setToolTipText("Open browser to get SSO passcode");
        getSsoPasscodeBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openSsoPasscodeDialog();
            }
        });

        // Initialize visibility of ABAP Cloud fields
        updateAbapCloudFieldsVisibility();

        // MCP Server Path
        Label mcpLabel = new Label(editorComposite, SWT.NONE);
        mcpLabel.setText("MCP Server:");
        mcpLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

        useGlobalMcpCheck = new Button(editorComposite, SWT.CHECK);
        useGlobalMcpCheck.setText("Use global MCP server path");
        useGlobalMcpCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
        useGlobalMcpCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Only the enabled state changes; the custom path text is kept and still saved
                // with the connection.
                mcpPathText.setEnabled(!useGlobalMcpCheck.getSelection());
            }
        });

        new Label(editorComposite, SWT.NONE).setText("Custom Path:");
        mcpPathText = new Text(editorComposite, SWT.BORDER);
        mcpPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        mcpPathText.setMessage("cyvovio-mcp-server.exe or dist/index.js");

        Button browseBtn = new Button(editorComposite, SWT.PUSH);
        browseBtn.setText("...");
        browseBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The target field is passed in, so the same browse dialog serves the per-project
                // and the global path.
                browseMcpPath(mcpPathText);
            }
        });

        // Status
        statusLabel = new Label(editorComposite, SWT.NONE);
        // Single status line shared by loading, saving, service key, passcode and both test flows;
        // each writes over the previous message.
        statusLabel.setText("");
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        // Buttons
        Composite buttonBar = new Composite(editorComposite, SWT.NONE);
        buttonBar.setLayout(new GridLayout(3, false));
        buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        Button testBtn = new Button(buttonBar, SWT.PUSH);
        testBtn.setText("Test Connection");
        testBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                testConnection();
            }
        });

        // Save writes only the selected connection; global settings and feature flags wait for
        // Apply or OK.
        Button saveBtn = new Button(buttonBar, SWT.PUSH);
        saveBtn.setText("Save");
        saveBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                saveCurrentConnection();
            }
        });

        Button copyBtn = new Button(buttonBar, SWT.PUSH);
        copyBtn.setText("Copy from ADT");
        copyBtn.setToolTipText("Try to extract connection info from Eclipse ADT project");
        copyBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Fills the editor from whatever the manager can detect for the selected project,
                // falling back to parsing the project name.
                copyFromAdt();
            }
        });
    }

    /**
     * Update visibility of ABAP Cloud / BTP fields based on selected authentication type
     */
    private void updateAbapCloudFieldsVisibility() {
        // A selection index of -1 (nothing chosen) counts as Basic, since it is not greater than 0
        // and matches none of the cloud cases.
        int selection = authTypeCombo.getSelectionIndex();
        // 0 = Basic (On-Premise)
        // 1 = OAuth (BTP with password)
        // 2 = SSO (BTP with passcode)
        // 3 = Browser (BTP with 2FA)
        boolean isCloudAuth = selection > 0;
        boolean isOAuth = selection == 1;
        boolean isSso = selection == 2;
        boolean isBrowser = selection == 3;

        // Password field: not needed for SSO or Browser
        boolean passwordRelevant = !isSso && !isBrowser;
        // For SSO and Browser the password is emptied as well as disabled, so a password loaded
        // into the editor is dropped and a later Save stores an empty one.
        passwordText.setEnabled(passwordRelevant);
        if (!passwordRelevant) {
            passwordText.setText("");
            passwordText.setMessage(isSso ? "Not needed for SSO — use passcode below" : "Not needed for Browser auth");
        } else {
            passwordText.setMessage("");
        }

        // Show/hide the entire OAuth fields section
        oauthFieldsComposite.setVisible(isCloudAuth);
        ((GridData) oauthFieldsComposite.getLayoutData()).exclude = !isCloudAuth;

        // Show/hide service key fields
        serviceKeyText.setVisible(isCloudAuth);
        ((GridData) serviceKeyText.getLayoutData()).exclude = !isCloudAuth;

        // Toggle TOTP vs SSO fields within oauthFieldsComposite
        for (int i = 0; i < oauthFieldsComposite.getChildren().length; i++) {
            // Children come back in creation order: the token URL, client ID and secret rows, the
            // TOTP label and field, then the SSO label, field and Get Passcode button. The TOTP
            // field is shown only for OAuth and the three SSO controls only for SSO; for Browser
            // both sets are hidden while the token URL, client ID and secret rows stay visible.
            Control c = oauthFieldsComposite.getChildren()[i];
            if (c == totpCodeText || (i > 0 && oauthFieldsComposite.getChildren()[i - 1] instanceof Label
                    && ((Label) oauthFieldsComposite.getChildren()[i - 1]).getText().contains("TOTP"))) {
                c.setVisible(isOAuth);
            }
            if (c == ssoPasscodeText || c == getSsoPasscodeBtn || c == ssoPasscodeLabel ||
                (i > 0 && oauthFieldsComposite.getChildren()[i - 1] instanceof Label
                    && ((Label) oauthFieldsComposite.getChildren()[i - 1]).getText().contains("SSO"))) {
                c.setVisible(isSso);
            }
        }

        // Layout the group
        abapCloudGroup.layout(true, true);
        abapCloudGroup.getParent().layout(true, true);
        // The dialog's scrolled page area keeps the height computed when the page was shown;
        // once shown (laid out), it takes the page's new height so its scrollbar reaches the buttons below.
        for (Composite c = abapCloudGroup.getParent(); c != null && getControl().getSize().y > 0; c = c.getParent()) {
            if (c instanceof ScrolledComposite scrolled) {
                // computeSize with changed set to true discards cached sizes, so the new minimum
                // height reflects the fields just shown or hidden; break stops at the nearest
                // scrolled ancestor.
                scrolled.setMinHeight(getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
                break;
            }
        }
    }

    /**
     * Open a dialog to help user get and enter SSO passcode
     */
    private void openSsoPasscodeDialog() {
        // A token URL is required because the passcode page address is derived from it; it is
        // normally filled by loading a service key.
        String tokenUrl = tokenUrlText.getText().trim();
        if (tokenUrl.isEmpty()) {
            MessageDialog.openWarning(getShell(), "SSO Passcode",
                "Token URL is required. Please load the service key first.");
            return;
        }

        // Build the SSO URL from token URL
        String ssoUrl = tokenUrl.replace("/oauth/token", "/passcode");

        // Try to open browser automatically
        try {
            Desktop.getDesktop().browse(new URI(ssoUrl));
        } catch (Exception e) {
            MessageDialog.openError(getShell(), "Browser Error",
                "Could not open browser. Please manually navigate to:\n\n" + ssoUrl);
        }

        // Ask for passcode
        InputDialog dialog = new InputDialog(getShell(),
            "Enter SSO Passcode",
            "1. The browser should have opened to get your passcode.\n" +
            "2. Log in if needed, then copy the passcode.\n" +
            "3. Paste it below:\n\n" +
            "SSO URL: " + ssoUrl,
            "", null);

        // Cancel, or an empty or whitespace-only entry, leaves the passcode field as it was; the
        // value reaches the connection only when Save or Test runs.
        if (dialog.open() == Window.OK) {
            String passcode = dialog.getValue().trim();
            if (!passcode.isEmpty()) {
                ssoPasscodeText.setText(passcode);
                statusLabel.setText("✅ SSO passcode entered. Click Save, then Test Connection.");
            }
        }
    }

    /**
     * Load service key JSON and auto-fill fields
     */
    private void loadServiceKey() {
        // Parsing is left to SAPConnection.loadFromServiceKey, which fills the connection it is
        // called on; the editor fields are then refreshed from that connection.
        String json = serviceKeyText.getText().trim();
        if (json.isEmpty()) {
            MessageDialog.openWarning(getShell(), "Service Key", "Please paste the BTP service key JSON first.");
            return;
        }

        if (selectedConnection == null) {
            // With no row selected, the parsed key goes into a new connection named temp, which
            // also becomes selectedConnection, so a later Save or Test writes into and saves that
            // object.
            selectedConnection = new SAPConnection("temp");
        }

        // Only on success are the URL, token URL, client ID, secret and client fields overwritten;
        // other fields such as the username keep what was typed.
        boolean success = selectedConnection.loadFromServiceKey(json);
        if (success) {
            // Update UI fields
            urlText.setText(selectedConnection.getSapUrl());
            tokenUrlText.setText(selectedConnection.getTokenUrl());
            clientIdText.setText(selectedConnection.getClientId());
            clientSecretText.setText(selectedConnection.getClientSecret());
            clientText.setText(selectedConnection.getSapClient());

            // Automatically select "SSO (BTP with passcode)"
            authTypeCombo.select(2);
            updateAbapCloudFieldsVisibility();

            statusLabel.setText("✅ Service key loaded! Click 🔑 to get SSO passcode.");

            MessageDialog.openInformation(getShell(), "Service Key Loaded",
                "Service key parsed successfully!\n\n" +
                "URL: " + selectedConnection.getSapUrl() + "\n" +
                "Token URL: " + selectedConnection.getTokenUrl() + "\n\n" +
                "Enter your username and use the 🔑 button to get an SSO passcode.");
        } else {
            statusLabel.setText("❌ Failed to parse service key");
            MessageDialog.openError(getShell(), "Service Key Error",
                "Failed to parse service key JSON.\n\nMake sure you copied the complete JSON from BTP cockpit.");
        }
    }

    /**
     * One-row group: label, path field and a Browse button that writes the chosen file into the
     * global path field.
     */
    private void createGlobalSettings(Composite parent) {
        Group globalGroup = new Group(parent, SWT.NONE);
        globalGroup.setText("Global MCP Server");
        globalGroup.setLayout(new GridLayout(3, false));
        globalGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        new Label(globalGroup, SWT.NONE).setText("Default MCP Path:");
        globalMcpPathText = new Text(globalGroup, SWT.BORDER);
        globalMcpPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        globalMcpPathText.setMessage("cyvovio-mcp-server.exe or dist/index.js");

        Button browseBtn = new Button(globalGroup, SWT.PUSH);
        browseBtn.setText("Browse...");
        browseBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                browseMcpPath(globalMcpPathText);
            }
        });
    }

    /**
     * Checkbox states come from the manager when built and are written back only by
     * saveAllSettings on Apply or OK.
     */
    private void createExperimentalSection(Composite parent) {
        Group expGroup = new Group(parent, SWT.NONE);
        expGroup.setText("Experimental Features (Beta)");
        expGroup.setLayout(new GridLayout(1, false));
        expGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        mcpEnabledCheck = new Button(expGroup, SWT.CHECK);
        mcpEnabledCheck.setText("Enable MCP ABAP Integration (search, read source code from SAP)");
        mcpEnabledCheck.setSelection(connectionManager.isMcpEnabled());

        mcpCrudCheck = new Button(expGroup, SWT.CHECK);
        mcpCrudCheck.setText("Enable MCP CRUD Operations (create, modify, delete ABAP objects) \u26a0\ufe0f");
        mcpCrudCheck.setSelection(connectionManager.isMcpCrudEnabled());
        // The confirmation is asked only when the box becomes checked, and declining unchecks it
        // again; unchecking never prompts.
        mcpCrudCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (mcpCrudCheck.getSelection()) {
                    boolean confirm = MessageDialog.openConfirm(getShell(), "Enable CRUD Operations",
                            "WARNING: Enabling CRUD operations allows Claude to create, modify, and delete ABAP objects directly in your SAP system.\n\n"
                            +
                            "\u26a0\ufe0f Use only in DEVELOPMENT systems!\n" +
                            "\u26a0\ufe0f All changes will require transport requests.\n" +
                            "\u26a0\ufe0f This feature is experimental and may have bugs.\n\n" +
                            "Are you sure you want to enable this feature?");
                    if (!confirm) {
                        mcpCrudCheck.setSelection(false);
                    }
                }
            }
        });

        autoTransportCheck = new Button(expGroup, SWT.CHECK);
        autoTransportCheck.setText("Enable Auto-Transport (automatic transport request handling) \u26a0\ufe0f");
        autoTransportCheck.setSelection(connectionManager.isAutoTransportEnabled());

        aiCodeGenCheck = new Button(expGroup, SWT.CHECK);
        aiCodeGenCheck.setText("Enable AI Code Generation (generate code directly in editor)");
        aiCodeGenCheck.setSelection(connectionManager.isAiCodeGenEnabled());

        // SWT.WRAP together with horizontally filling layout data lets the text wrap to the
        // group's width instead of widening the page.
        Label warningLabel = new Label(expGroup, SWT.WRAP);
        warningLabel.setText("\u26a0\ufe0f Beta features may be unstable. Use in development systems only. " +
                "Anthropic and Cyvovio are not responsible for any issues caused by experimental features.");
        warningLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        warningLabel.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
    }

    /**
     * Reloads the table from the manager's current list; called after every save, add, remove and
     * refresh so the status icons follow the stored values.
     */
    private void refreshProjectList() {
        List<SAPConnection> connections = connectionManager.getAllConnections();
        projectTable.setInput(connections);

        // Select first if nothing selected
        if (!connections.isEmpty() && selectedConnection == null) {
            // Happens only on first load or after a removal, when selectedConnection is null:
            // selecting row 0 fires the selection listener, which sets selectedConnection and
            // fills the editor, and reveal set to true scrolls that row into view.
            projectTable.setSelection(new StructuredSelection(connections.get(0)), true);
        }
    }

    /**
     * Copies every field of conn into the widgets; selectedConnection is not changed here, the
     * caller sets it.
     */
    private void loadConnectionToEditor(SAPConnection conn) {
        if (conn == null) {
            return;
        }

        enabledCheck.setSelection(conn.isEnabled());
        // SWT Text.setText rejects null, so these getters are expected to return empty strings
        // rather than null for unset values.
        urlText.setText(conn.getSapUrl());
        httpUrlText.setText(conn.getSapHttpUrl());
        preferHttpCheck.setSelection(conn.isPreferHttp());
        ipOverrideText.setText(conn.getIpOverride());
        clientText.setText(conn.getSapClient());
        usernameText.setText(conn.getSapUsername());
        passwordText.setText(conn.getSapPassword());
        mcpPathText.setText(conn.getMcpServerPath());
        useGlobalMcpCheck.setSelection(conn.isUseGlobalMcpPath());
        mcpPathText.setEnabled(!conn.isUseGlobalMcpPath());

        // Load authentication type
        String authType = conn.getAuthType();
        // Stored names map to combo indices: oauth 1, sso 2, browser 3; basic, empty or any
        // unknown value falls back to 0.
        if ("oauth".equals(authType)) {
            authTypeCombo.select(1);
        } else if ("sso".equals(authType)) {
            authTypeCombo.select(2);
        } else if ("browser".equals(authType)) {
            authTypeCombo.select(3);
        } else {
            authTypeCombo.select(0);  // "basic" or empty
        }

        // Load other cloud auth fields
        tokenUrlText.setText(conn.getTokenUrl());
        clientIdText.setText(conn.getClientId());
        clientSecretText.setText(conn.getClientSecret());
        totpCodeText.setText(conn.getTotpCode());
        ssoPasscodeText.setText(conn.getSsoPasscode());

        // Clear service key field
        serviceKeyText.setText("");

        // Runs after the combo and all fields are set, so visibility matches the loaded auth type;
        // for SSO and Browser it also empties the password field that was just filled.
        updateAbapCloudFieldsVisibility();

        // The status comes from the stored connection, not from the editor, so it reflects what
        // was last saved.
        statusLabel.setText(conn.isConfigured() ? "✅ Configured" : "\u26a0\ufe0f Not fully configured");
    }

    /**
     * Writes every editor widget back into selectedConnection in place, then asks the manager to
     * save it and reloads the table so the status icons show the new values.
     */
    private void saveCurrentConnection() {
        if (selectedConnection == null) {
            MessageDialog.openWarning(getShell(), "No Selection", "Please select a project first.");
            return;
        }

        selectedConnection.setEnabled(enabledCheck.getSelection());
        selectedConnection.setSapUrl(urlText.getText().trim());
        selectedConnection.setSapHttpUrl(httpUrlText.getText().trim());
        selectedConnection.setPreferHttp(preferHttpCheck.getSelection());
        selectedConnection.setIpOverride(ipOverrideText.getText().trim());
        selectedConnection.setSapClient(clientText.getText().trim());
        selectedConnection.setSapUsername(usernameText.getText().trim());
        // Password and client secret are stored untrimmed, keeping any leading or trailing spaces;
        // the other text fields are trimmed first.
        selectedConnection.setSapPassword(passwordText.getText());
        selectedConnection.setMcpServerPath(mcpPathText.getText().trim());
        selectedConnection.setUseGlobalMcpPath(useGlobalMcpCheck.getSelection());

        // Save authentication type
        int authSelection = authTypeCombo.getSelectionIndex();
        // Inverse of the mapping in loadConnectionToEditor: index 0, or any value outside 1 to 3,
        // saves as basic.
        String authType = "basic";  // default
        if (authSelection == 1) {
            authType = "oauth";  // OAuth with password
        } else if (authSelection == 2) {
            authType = "sso";  // SSO with passcode
        } else if (authSelection == 3) {
            authType = "browser";  // Browser-based 2FA
        }
        selectedConnection.setAuthType(authType);

        // Save other cloud auth fields
        selectedConnection.setTokenUrl(tokenUrlText.getText().trim());
        selectedConnection.setClientId(clientIdText.getText().trim());
        selectedConnection.setClientSecret(clientSecretText.getText());
        selectedConnection.setTotpCode(totpCodeText.getText().trim());
        selectedConnection.setSsoPasscode(ssoPasscodeText.getText().trim());

        connectionManager.saveConnection(selectedConnection);
        refreshProjectList();
        statusLabel.setText("✅ Saved!");
    }

    /**
     * Picks one of three test paths from the combo index. Browser hands off to
     * testConnectionWithBrowserAuth; the others run later on the UI thread, first saving the
     * editor, then connecting a fresh McpAbapClient and showing its result.
     */
    private void testConnection() {
        if (urlText.getText().isEmpty()) {
            statusLabel.setText("❌ URL is required");
            return;
        }

        // Check if using browser auth - need special flow
        int authIndex = authTypeCombo.getSelectionIndex();
        // Indices 0 to 2 map as in saveCurrentConnection; index 3, and any index outside 0 to 2,
        // yields browser.
        String authType = authIndex == 0 ? "basic" :
                          authIndex == 1 ? "oauth" :
                          authIndex == 2 ? "sso" : "browser";

        logger.debug("SAP-PREFS", "[Test Connection] authTypeCombo index: " + authIndex + " -> authType: " + authType);

        if ("browser".equals(authType)) {
            logger.debug("SAP-PREFS", "[Test Connection] Using browser auth flow");
            testConnectionWithBrowserAuth();
            return;
        }

        logger.debug("SAP-PREFS", "[Test Connection] Using standard auth flow");

        // Set before the deferred work so the waiting text is posted first; the asyncExec runnable
        // itself also runs on the UI thread.
        statusLabel.setText("⏳ Testing connection...");

        // Run test on the UI thread after pending events are processed
        getShell().getDisplay().asyncExec(() -> {
            try {
                // The MCP path comes from whichever field the checkbox selects; an empty path
                // stops the test before anything is saved.
                String mcpPath = useGlobalMcpCheck.getSelection() ? globalMcpPathText.getText() : mcpPathText.getText();

                if (mcpPath.isEmpty()) {
                    statusLabel.setText("❌ MCP server path is required");
                    return;
                }

                // Save current edits before testing
                saveCurrentConnection();

                // A new client is created for each test and disconnected once the result is shown.
                McpAbapClient client = new McpAbapClient();
                // Basic passes only the typed URL, client, username and password, so the HTTP URL
                // and IP override play no part in that test; OAuth and SSO reconnect from the
                // connection saved under the project name, which is why the editor was saved just
                // before.
                String result;

                // Check if using OAuth/SSO (cloud authentication) or Basic
                if ("oauth".equals(authType) || "sso".equals(authType)) {
                    // Cloud authentication - connect with the saved connection settings
                    result = client.reconnectForProject(selectedConnection.getProjectName());
                } else {
                    // Basic authentication - use connectWithCredentials
                    result = client.connectWithCredentials(
                            mcpPath,
                            urlText.getText().trim(),
                            clientText.getText().trim(),
                            usernameText.getText().trim(),
                            passwordText.getText());
                }

                // Success is a substring test: any result text containing Connected gets a check
                // mark, anything else a cross, and any exception's message is shown as an error
                // instead.
                if (result.contains("Connected")) {
                    statusLabel.setText("✅ " + result);
                } else {
                    statusLabel.setText("❌ " + result);
                }
                client.disconnect();
            } catch (Exception e) {
                statusLabel.setText("❌ Error: " + e.getMessage());
            }
        });
    }

    /**
     * Test connection using browser-based authentication (reentrance ticket).
     * Opens browser for login, then captures the auth tokens via callback
     */
    private void testConnectionWithBrowserAuth() {
        // Runs the reentrance-ticket login: saves the editor and derives the web host and client
        // here, then a background thread opens a one-shot loopback listener, launches the browser
        // at the ticket URL and waits for the redirect that carries the ticket.
        String sapUrl = urlText.getText().trim();
        if (sapUrl.isEmpty()) {
            statusLabel.setText("❌ SAP URL is required");
            return;
        }

        // Save current connection first
        saveCurrentConnection();

        // Build reentrance ticket URL on the abap-web host, for the connection's client:
        // <abap-web URL>/sap/bc/adt/core/http/reentranceticket?sap-client=CLIENT&redirect-url=http://localhost:PORT/adt/redirect
        String abapWebUrl = sapUrl.replace(".abap.", ".abap-web.");
        String sapClient = clientText.getText().trim();

        statusLabel.setText("⏳ Opening browser for authentication...");

        // Captured on the UI thread so the background thread can post its status updates through
        // asyncExec.
        Display display = getShell().getDisplay();

        // Run in background thread
        new Thread(() -> {
            try {
                // Start local HTTP server to catch the redirect
                ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); // Random available port on loopback only
                // Port 0 lets the OS choose a free port and a backlog of 1 allows one pending
                // connection; the chosen port goes into the redirect URL.
                int port = serverSocket.getLocalPort();
                String redirectUrl = "http://localhost:" + port + "/adt/redirect";
                // Example with client 100 and port 51234: the query becomes
                // sap-client=100&redirect-url=http%3A%2F%2Flocalhost%3A51234%2Fadt%2Fredirect. An
                // empty client leaves out the sap-client parameter along with its ampersand.
                String reentranceUrl = abapWebUrl + "/sap/bc/adt/core/http/reentranceticket?"
                        + (sapClient.isEmpty() ? "" : "sap-client=" + URLEncoder.encode(sapClient, "UTF-8") + "&")
                        + "redirect-url=" + URLEncoder.encode(redirectUrl, "UTF-8");

                logger.debug("SAP-PREFS", "[Browser Auth] Starting server on port " + port);
                logger.debug("SAP-PREFS", "[Browser Auth] Reentrance URL: " + reentranceUrl);

                // Open browser in UI thread
                display.asyncExec(() -> {
                    // The label update needs the UI thread, and the browser launch is posted
                    // together with it.
                    statusLabel.setText("⏳ Waiting for browser authentication (port " + port + ")...");
                    Program.launch(reentranceUrl);
                });

                // Wait for the redirect (with timeout)
                serverSocket.setSoTimeout(120000); // 2 minute timeout
                try {
                    logger.debug("SAP-PREFS", "[Browser Auth] Waiting for browser redirect...");
                    // accept blocks this thread for at most 120000 ms; when that runs out a
                    // SocketTimeoutException leads to the timeout status below. Only the first
                    // incoming connection is handled.
                    Socket clientSocket = serverSocket.accept();
                    logger.debug("SAP-PREFS", "[Browser Auth] Received connection from browser");

                    // Read the HTTP request line
                    BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                    // Autoflush is on, but print does not trigger it, so the explicit flush below
                    // is what sends the response.
                    PrintWriter writer = new PrintWriter(clientSocket.getOutputStream(), true);

                    // Read request line and headers
                    String requestLine = reader.readLine();
                    // Log the request without its query, which carries the ticket
                    logger.debug("SAP-PREFS", "[Browser Auth] Request: "
                            + (requestLine != null ? requestLine.split("\\?")[0] : null));

                    // Read all headers
                    List<String> cookies = new ArrayList<>();
                    String line;
                    // Headers end at the first empty line; a request body, if any, is not read.
                    while ((line = reader.readLine()) != null && !line.isEmpty()) {
                        // Example: a header Cookie: a=1; b=2 yields the entries a=1 and b=2; the
                        // header name is matched regardless of case.
                        if (line.toLowerCase().startsWith("cookie:")) {
                            // Extract cookies from Cookie header
                            String cookieValue = line.substring(7).trim();
                            for (String cookie : cookieValue.split(";")) {
                                cookies.add(cookie.trim());
                            }
                        }
                    }

                    // Extract reentrance ticket from URL query params
                    if (requestLine != null && requestLine.contains("?")) {
                        // Example: GET /adt/redirect?reentrance-ticket=ab%3D HTTP/1.1 gives the
                        // query reentrance-ticket=ab%3D, decoded to ab= and stored as
                        // sap-reentrance-ticket=ab=. Other query parameters are ignored.
                        String query = requestLine.split("\\?")[1].split(" ")[0];
                        for (String param : query.split("&")) {
                            if (param.startsWith("reentrance-ticket=")) {
                                String ticket = URLDecoder.decode(param.substring("reentrance-ticket=".length()), "UTF-8");
                                cookies.add("sap-reentrance-ticket=" + ticket);
                                logger.debug("SAP-PREFS", "[Browser Auth] Got reentrance ticket ("
                                        + ticket.length() + " chars)");
                            }
                        }
                    }

                    // Send success response to browser
                    String response = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n" +
                            "<html><body><h1>Authentication Successful!</h1>" +
                            "<p>You can close this window and return to Eclipse.</p>" +
                            "<script>window.close();</script></body></html>";
                    // The raw response has no Content-Length; closing the client socket right
                    // after ends the body for the browser.
                    writer.print(response);
                    writer.flush();

                    clientSocket.close();
                    // Closing the server socket makes the listener single-use: the port stops
                    // accepting once one request has been answered.
                    serverSocket.close();

                    // Empty means the browser sent neither cookies nor a reentrance-ticket
                    // parameter; nothing is saved in that case.
                    if (cookies.isEmpty()) {
                        logger.debug("SAP-PREFS", "[Browser Auth] No cookies/ticket received");
                        display.asyncExec(() -> {
                            // The page may have been closed during the wait, disposing the label,
                            // and touching a disposed widget throws, so each posted update checks
                            // first.
                            if (statusLabel.isDisposed()) {
                                return;
                            }
                            statusLabel.setText("❌ No authentication ticket received");
                        });
                        return;
                    }

                    // Build auth cookies JSON array
                    StringBuilder json = new StringBuilder("[");
                    // Builds a JSON array of strings by hand, escaping each value's double quotes
                    // with a backslash. Example: a=1 and sap-reentrance-ticket=xyz give
                    // ["a=1","sap-reentrance-ticket=xyz"].
                    for (int i = 0; i < cookies.size(); i++) {
                        json.append("\"").append(cookies.get(i).replace("\"", "\\\"")).append("\"");
                        if (i < cookies.size() - 1) {
                            json.append(",");
                        }
                    }
                    json.append("]");
                    String cookiesJson = json.toString();

                    logger.debug("SAP-PREFS", "[Browser Auth] Captured " + cookies.size() + " cookies");

                    // Save to connection in UI thread
                    display.asyncExec(() -> {
                        // Cookies are stored on whichever connection is selected when this runs,
                        // and are saved before the disposed-label check, so they reach the manager
                        // even if the page has since closed.
                        if (selectedConnection != null) {
                            selectedConnection.setBrowserAuthCookies(cookiesJson);
                            connectionManager.saveConnection(selectedConnection);
                        }
                        if (statusLabel.isDisposed()) {
                            return;
                        }
                        statusLabel.setText("✅ Authentication successful! Now testing connection...");

                        // Now test the connection using MCP server
                        testConnectionAfterBrowserAuth();
                    });

                } catch (SocketTimeoutException e) {
                    // Only the wait for the redirect is timed; the status then tells the user to
                    // retry nothing more than the browser step.
                    logger.error("SAP-PREFS", "[Browser Auth] Timeout waiting for redirect");
                    display.asyncExec(() -> {
                        if (statusLabel.isDisposed()) {
                            return;
                        }
                        statusLabel.setText("❌ Timeout waiting for browser authentication");
                    });
                }

            } catch (Exception e) {
                // Any other failure, such as the listener failing to open or a read error, is
                // logged and shown as an error status.
                logger.error("SAP-PREFS", "[Browser Auth] Error: " + e.getMessage());
                e.printStackTrace();
                display.asyncExec(() -> {
                    if (statusLabel.isDisposed()) {
                        return;
                    }
                    statusLabel.setText("❌ Error: " + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Test connection after browser authentication is complete
     */
    private void testConnectionAfterBrowserAuth() {
        // Already called on the UI thread, it still defers through asyncExec so the check runs
        // after the runnable that called it has returned.
        getShell().getDisplay().asyncExec(() -> {
            try {
                String mcpPath = useGlobalMcpCheck.getSelection() ? globalMcpPathText.getText() : mcpPathText.getText();

                if (mcpPath.isEmpty()) {
                    statusLabel.setText("❌ MCP server path is required");
                    return;
                }

                // Unlike the standard flow it does not save the editor again, so what gets tested
                // is the connection as saved at the start of the browser flow plus the cookies
                // stored just before.
                McpAbapClient client = new McpAbapClient();
                // Connects the selected project, with the browser cookies saved to its connection just
                // before.
                String result = client.reconnectForProject(selectedConnection.getProjectName());

                // Same substring test as in testConnection.
                if (result.contains("Connected")) {
                    statusLabel.setText("✅ " + result);
                } else {
                    statusLabel.setText("❌ " + result);
                }
                client.disconnect();
            } catch (Exception e) {
                statusLabel.setText("❌ Error: " + e.getMessage());
            }
        });
    }

    /**
     * A new connection gets only its name plus the client and username that SAPConnection derives
     * from that name; URL and password are left for the editor or Copy from ADT.
     */
    private void addProject() {
        InputDialog dialog = new InputDialog(getShell(),
                "Add Project",
                "Enter project name (e.g., CRM_250_user_en):",
                "",
                null);

        if (dialog.open() == Window.OK) {
            String name = dialog.getValue().trim();
            // A blank or whitespace-only name, or Cancel, creates nothing.
            if (!name.isEmpty()) {
                SAPConnection conn = new SAPConnection(name);
                conn.setSapClient(conn.getClientFromProjectName());
                conn.setSapUsername(conn.getUsernameFromProjectName());
                connectionManager.saveConnection(conn);
                // The new row is selected automatically only if no connection was selected before.
                refreshProjectList();
            }
        }
    }

    private void removeProject() {
        if (selectedConnection == null) {
            MessageDialog.openWarning(getShell(), "No Selection", "Please select a project first.");
            return;
        }

        boolean confirm = MessageDialog.openConfirm(getShell(),
                "Remove Project",
                "Remove project '" + selectedConnection.getProjectName() + "' from connections?");

        if (confirm) {
            // Removal goes by project name, the same key the table shows.
            connectionManager.removeConnection(selectedConnection.getProjectName());
            // The editor is emptied first; clearing the selection then lets refreshProjectList
            // select and load the first remaining connection.
            selectedConnection = null;
            clearEditor();
            refreshProjectList();
        }
    }

    /**
     * With no selection it returns silently. Detection is asked of the manager by project name,
     * but the values are read back from selectedConnection, so they show up here only if the
     * manager updates that same object.
     */
    private void copyFromAdt() {
        if (selectedConnection == null) {
            return;
        }

        connectionManager.autoDetectFromAdtProject(selectedConnection.getProjectName());

        // Copy auto-detected values to UI fields
        if (selectedConnection.getSapUrl() != null && !selectedConnection.getSapUrl().isEmpty()) {
            // Only non-empty detected values overwrite the fields; empty ones keep whatever is
            // already typed, and nothing is saved until Save.
            urlText.setText(selectedConnection.getSapUrl());
        }
        if (selectedConnection.getSapClient() != null && !selectedConnection.getSapClient().isEmpty()) {
            clientText.setText(selectedConnection.getSapClient());
        }
        if (selectedConnection.getSapUsername() != null && !selectedConnection.getSapUsername().isEmpty()) {
            usernameText.setText(selectedConnection.getSapUsername());
        }
        if (selectedConnection.getIpOverride() != null && !selectedConnection.getIpOverride().isEmpty()) {
            ipOverrideText.setText(selectedConnection.getIpOverride());
        }

        // If auto-detection failed, fall back to project name parsing
        if (clientText.getText().isEmpty()) {
            // Name parsing fills client and username only when neither detection nor the user
            // supplied one.
            clientText.setText(selectedConnection.getClientFromProjectName());
        }
        if (usernameText.getText().isEmpty()) {
            usernameText.setText(selectedConnection.getUsernameFromProjectName());
        }

        // Show what was detected vs what needs to be entered
        String msg;
        // The message branches on whether a URL was detected; only then are detected client, user
        // and IP override listed.
        if (selectedConnection.getSapUrl() != null && !selectedConnection.getSapUrl().isEmpty()) {
            msg = "Auto-detected from ADT:\n" +
                    "  URL: " + selectedConnection.getSapUrl() + "\n" +
                    "  Client: " + selectedConnection.getSapClient() + "\n" +
                    "  User: " + selectedConnection.getSapUsername() + "\n" +
                    (selectedConnection.getIpOverride() != null && !selectedConnection.getIpOverride().isEmpty() 
                        ? "  IP Override: " + selectedConnection.getIpOverride() + "\n" : "") +
                    "\nPlease enter your password.";
        } else {
            msg = "Client and username have been pre-filled from the project name.\n\n" +
                    "Could not auto-detect URL — please enter SAP URL and password manually.";
        }

        MessageDialog.openInformation(getShell(), "Copy from ADT", msg);
    }

    /**
     * Example: an os.name of Windows 11 lowercases to contain win and gets the .exe filter first;
     * names containing mac get the -macos filter; everything else is treated as Linux. Filter
     * names line up with the extensions by index.
     */
    private void browseMcpPath(Text targetText) {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        dialog.setText("Select MCP Server Executable");

        // Set filters based on OS
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            dialog.setFilterExtensions(new String[] { "*.exe", "*.js", "*.*" });
            dialog.setFilterNames(new String[] { "Executables (*.exe)", "JavaScript Files (*.js)", "All Files (*.*)" });
        } else if (os.contains("mac")) {
            dialog.setFilterExtensions(new String[] { "*-macos", "*.js", "*" });
            dialog.setFilterNames(
                    new String[] { "macOS Executables (*-macos)", "JavaScript Files (*.js)", "All Files (*)" });
        } else {
            dialog.setFilterExtensions(new String[] { "*-linux", "*.js", "*" });
            dialog.setFilterNames(
                    new String[] { "Linux Executables (*-linux)", "JavaScript Files (*.js)", "All Files (*)" });
        }

        String path = dialog.open();
        // A cancelled dialog returns null and leaves the field unchanged.
        if (path != null) {
            targetText.setText(path);
        }
    }

    /**
     * Resets every editor widget to an empty Basic connection with the global MCP path checked;
     * the final visibility refresh hides the cloud fields again to match Basic.
     */
    private void clearEditor() {
        enabledCheck.setSelection(false);
        urlText.setText("");
        httpUrlText.setText("");
        ipOverrideText.setText("");
        preferHttpCheck.setSelection(false);
        clientText.setText("");
        usernameText.setText("");
        passwordText.setText("");
        mcpPathText.setText("");
        useGlobalMcpCheck.setSelection(true);
        statusLabel.setText("");

        // Clear cloud auth fields
        authTypeCombo.select(0);  // Basic
        serviceKeyText.setText("");
        tokenUrlText.setText("");
        clientIdText.setText("");
        clientSecretText.setText("");
        totpCodeText.setText("");
        ssoPasscodeText.setText("");
        updateAbapCloudFieldsVisibility();
    }

    /**
     * Pulls the global path and the four feature flags from the manager into their widgets.
     */
    private void loadGlobalSettings() {
        globalMcpPathText.setText(connectionManager.getGlobalMcpPath());
        mcpEnabledCheck.setSelection(connectionManager.isMcpEnabled());
        mcpCrudCheck.setSelection(connectionManager.isMcpCrudEnabled());
        autoTransportCheck.setSelection(connectionManager.isAutoTransportEnabled());
        aiCodeGenCheck.setSelection(connectionManager.isAiCodeGenEnabled());
    }

    /**
     * OK and Apply share saveAllSettings, so global settings and feature flags reach the manager
     * only through one of them.
     */
    @Override
    public boolean performOk() {
        saveAllSettings();
        return super.performOk();
    }

    @Override
    protected void performApply() {
        saveAllSettings();
        super.performApply();
    }

    /**
     * The open connection is saved first, which also reloads the table; the global path is trimmed
     * before it is stored.
     */
    private void saveAllSettings() {
        // Save current connection if any
        if (selectedConnection != null) {
            saveCurrentConnection();
        }

        // Save global settings
        connectionManager.setGlobalMcpPath(globalMcpPathText.getText().trim());
        connectionManager.setMcpEnabled(mcpEnabledCheck.getSelection());
        connectionManager.setMcpCrudEnabled(mcpCrudCheck.getSelection());
        connectionManager.setAutoTransportEnabled(autoTransportCheck.getSelection());
        connectionManager.setAiCodeGenEnabled(aiCodeGenCheck.getSelection());
    }

    /**
     * Restores only the four feature checkboxes, with MCP integration on and the rest off;
     * connections and the global MCP path stay as they are, and nothing reaches the manager until
     * Apply or OK.
     */
    @Override
    protected void performDefaults() {
        mcpEnabledCheck.setSelection(true);
        mcpCrudCheck.setSelection(false);
        autoTransportCheck.setSelection(false);
        aiCodeGenCheck.setSelection(false);
        super.performDefaults();
    }
}
