/*
 * Builds a workbench preference page that edits the plugin's MCP integration settings in the
 * plugin preference store and offers a button that tries a live connection. Field editors for the
 * enable flag, server executable, SAP URL, client, user and masked password sit in three titled
 * groups made by one helper. The test reads saved values from the store and the password from the
 * secure store, connects on a worker thread, and posts the outcome to the status box on the UI
 * thread. On OK the typed password is copied into the secure store and, when the integration is
 * enabled, the client from getInstance is disconnected.
 */
package com.cyvovio.eclipse.ai.preferences;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.mcp.McpAbapClient;
import com.cyvovio.eclipse.ai.security.SecureStore;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for MCP ABAP ADT integration configuration.
 * 
 * Settings:
 * - MCP Server enabled/disabled
 * - MCP Server executable path
 * - SAP system connection details
 * - Test connection button
 */
public class McpPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * Created in createFieldEditors and written by the test, including from callbacks that run
     * after the worker thread ends, which is why those check isDisposed first.
     */
    private Text statusText;

    public McpPreferencePage() {
        super(GRID);
        // The store must be set before the field editors are created, since they load from and
        // save to it.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("Configure MCP ABAP ADT integration for scanning SAP repositories");
    }

    @Override
    public void init(IWorkbench workbench) {
        // No initialization needed
    }

    @Override
    protected void createFieldEditors() {
        // Only editors passed to addField are loaded and stored by the page; the labels, button
        // and status box are plain widgets.
        Composite parent = getFieldEditorParent();

        // Enable/Disable toggle
        addField(new BooleanFieldEditor(
            "cyvovio.mcpEnabled",
            "Enable MCP ABAP ADT integration",
            parent));

        // MCP Server settings group
        Group serverGroup = createGroup(parent, "MCP Server");
        
        // Server executable path
        addField(new FileFieldEditor(
            "cyvovio.mcpServerPath",
            "MCP Server executable:",
            serverGroup));

        // Help text for server path
        Label helpLabel = new Label(serverGroup, SWT.WRAP);
        helpLabel.setText(
            "Select the MCP server executable:\n" +
            "  • Windows: cyvovio-mcp-server.exe\n" +
            "  • macOS: cyvovio-mcp-server-macos\n" +
            "  • Linux: cyvovio-mcp-server-linux\n\n" +
            "Or use Node.js version (requires Node.js):\n" +
            "  • Path to mcp-abap-adt dist/index.js"
        );
        // Spans all three columns of the group so the wrapping text takes a full row below the
        // file editor's label, text box and browse button.
        helpLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        // SAP System settings group
        Group sapGroup = createGroup(parent, "SAP System Connection");

        // SAP URL
        addField(new StringFieldEditor(
            "cyvovio.sapUrl",
            "SAP URL:",
            sapGroup));

        // SAP Client
        addField(new StringFieldEditor(
            "cyvovio.sapClient",
            "Client:",
            sapGroup));

        // SAP Username
        addField(new StringFieldEditor(
            "cyvovio.sapUser",
            "Username:",
            sapGroup));

        // SAP Password (masked)
        StringFieldEditor passwordField = new StringFieldEditor(
            "cyvovio.sapPassword",
            "Password:",
            sapGroup);
        // getTextControl returns the editor's own text box in the group, so the echo char masks
        // what is typed; the stored value is still plain text.
        passwordField.getTextControl(sapGroup).setEchoChar('*');
        addField(passwordField);

        // Help text for SAP connection
        Label sapHelpLabel = new Label(sapGroup, SWT.WRAP);
        sapHelpLabel.setText(
            "Example URL: https://vhcals4hci.dummy.nodomain:44300\n" +
            "ADT services must be active in SICF: /sap/bc/adt/*"
        );
        sapHelpLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        // Test connection group
        Group testGroup = createGroup(parent, "Connection Test");
        
        Button testButton = new Button(testGroup, SWT.PUSH);
        testButton.setText("Test Connection");
        testButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        
        // Read-only, multi-line and scrollable so long results and tool lists fit; it spans the
        // group's three columns with a 100-pixel height hint.
        statusText = new Text(testGroup, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData statusData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
        statusData.heightHint = 100;
        statusText.setLayoutData(statusData);
        statusText.setText("Click 'Test Connection' to verify settings...");
        
        testButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                testConnection();
            }
        });
    }

    /**
     * Each group gets a three-column grid and spans three columns of its parent, enough for the
     * file editor's label, text box and browse button.
     */
    private Group createGroup(Composite parent, String title) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(title);
        GridLayout layout = new GridLayout(3, false);
        group.setLayout(layout);
        GridData layoutData = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
        group.setLayoutData(layoutData);
        return group;
    }

    private void testConnection() {
        statusText.setText("Testing connection...\n");
        
        // Reads saved values, not the editors' current text, so edits made since the last Apply or
        // OK are not tested; an unset key reads as an empty string.
        String serverPath = getPreferenceStore().getString("cyvovio.mcpServerPath");
        String sapUrl = getPreferenceStore().getString("cyvovio.sapUrl");
        String sapClient = getPreferenceStore().getString("cyvovio.sapClient");
        String sapUser = getPreferenceStore().getString("cyvovio.sapUser");
        // Taken from the secure store, which performOk fills, rather than from the preference key
        // the password field writes.
        String sapPassword = SecureStore.get("cyvovio.sapPassword");

        if (serverPath == null || serverPath.isEmpty()) {
            statusText.setText("❌ Error: MCP server path not set");
            return;
        }

        if (sapUrl == null || sapUrl.isEmpty()) {
            statusText.setText("❌ Error: SAP URL not set");
            return;
        }

        // Test in background thread; the display is taken here, as the page may be closed before
        // the attempt ends
        Display display = statusText.getDisplay();
        // Connecting can wait on the server process and the network, so it runs off the UI thread;
        // the lambda captures the locals read above.
        new Thread(() -> {
            try {
                McpAbapClient client = McpAbapClient.getInstance();
                String result = client.connectWithCredentials(serverPath, sapUrl, sapClient, sapUser, sapPassword);
                
                // SWT widgets may only be touched on the UI thread, so the result is posted there;
                // if the page closed meanwhile the box is disposed and nothing is shown.
                display.asyncExec(() -> {
                    if (statusText.isDisposed()) {
                        return;
                    }
                    // Success is judged by the client's state after the call, not by the returned
                    // text, which is shown in both cases.
                    if (client.isConnected()) {
                        statusText.setText("✅ Connected!\n\n" + result + "\n\nTools available:\n");
                        for (McpAbapClient.McpTool tool : client.getAvailableTools()) {
                            statusText.append("  • " + tool.name + "\n");
                        }
                    } else {
                        statusText.setText("❌ Connection failed:\n" + result);
                    }
                });
                
            } catch (Exception ex) {
                display.asyncExec(() -> {
                    if (!statusText.isDisposed()) {
                        statusText.setText("❌ Error: " + ex.getMessage());
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean performOk() {
        // Lets the field editors write their values first, so the reads below see what the user
        // entered.
        boolean result = super.performOk();
        // The password field writes plain text; the password is kept in the secure store
        if (!getPreferenceStore().getString("cyvovio.sapPassword").isEmpty()) {
            SecureStore.put("cyvovio.sapPassword", getPreferenceStore().getString("cyvovio.sapPassword"));
        }
        
        // If MCP is enabled, disconnect
        if (result && getPreferenceStore().getBoolean("cyvovio.mcpEnabled")) {
            McpAbapClient.getInstance().disconnect();
        }
        
        return result;
    }
}
