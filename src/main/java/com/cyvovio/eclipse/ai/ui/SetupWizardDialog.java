/*
 * Runs a three-page modal setup dialog that collects an API key, an optional server executable
 * path and optional connection settings, then writes them to the plugin's instance preferences and
 * the secure store. Pages are built on demand inside one container: showStep disposes the current
 * page's widgets and builds the next, so values that must outlive a page are first copied into the
 * cached fields, and saveSettings reads those copies. Back and Next move currentStep between 1 and
 * 3; Next validates the current page and, on page 3, saves and closes. Page 1 also offers a
 * two-click email registration that calls the backend on worker threads, posts results back to the
 * UI thread, and fills the key field with a locally generated key. needsSetup and showIfNeeded let
 * callers open the dialog only when neither the setup flag nor a stored key exists.
 */
package com.cyvovio.eclipse.ai.ui;

import com.cyvovio.eclipse.ai.security.SecureStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class SetupWizardDialog extends TitleAreaDialog {

    /**
     * Page widgets are recreated on every visit, so once their page is left these references point
     * at disposed controls; code that runs later must check isDisposed or use the cached copies.
     */
    private Text apiKeyText;
    private Text mcpPathText;
    private Text sapUrlText;
    private Text sapClientText;
    private Text sapUserText;
    private Text sapPasswordText;

    /**
     * Whichever radio is selected decides which of registerGroup and pasteKeyGroup
     * updateStep1Visibility shows.
     */
    private Button hasKeyRadio;
    private Button registerRadio;
    private Text  registerEmailText;
    private Text  registerOrgNameText;
    private Text  registerCodeText;      // 6-digit code typed by user
    private Label registerCodeLabel;     // shown/hidden on phase switch
    private Button registerButton;       // "Send code" / "Verify + generate key"
    private Label  registerStatus;
    private Composite pasteKeyGroup;
    private Composite registerGroup;

    // Flow state — true once /register/plugin/request has succeeded.
    private boolean codeRequested = false;

    // Cached values for recovery when controls are disposed during wizard navigation
    private String cachedApiKey = "";
    private String cachedMcpPath = "";

    /**
     * Current page, kept between 1 and 3 by buttonPressed; showStep and validateCurrentStep both
     * switch on it.
     */
    private int currentStep = 1;

    // Composite that gets swapped between step pages
    private Composite stepContainer;
    /**
     * Both stay null until createButtonsForButtonBar runs, which happens after the first page is
     * built, so showStep null-checks them.
     */
    private Button backButton;
    private Button nextButton;

    public SetupWizardDialog(Shell parentShell) {
        super(parentShell);
        setHelpAvailable(false);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Cyvovio AI Setup Wizard");
        // Window stays open while navigating between steps
        // Closes only on Finish or Cancel
        newShell.setSize(550, 500);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // JFace builds the dialog area before the button bar, so the showStep(1) call below sees
        // null buttons; the initial button states for page 1 come from createButtonsForButtonBar
        // instead.
        Composite area = (Composite) super.createDialogArea(parent);

        setTitle("Welcome to Cyvovio AI");
        setMessage("Let's set up your SAP development assistant in 3 easy steps");

        // Step container — this gets swapped between pages
        stepContainer = new Composite(area, SWT.NONE);
        // The container fills and grows with the dialog, and every page is built as its only
        // child.
        stepContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        stepContainer.setLayout(new GridLayout(1, false));

        // Show first step
        showStep(1);

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Back button
        backButton = createButton(parent, IDialogConstants.BACK_ID, "< Back", false);
        // Page 1 has no previous page; showStep re-enables the button from step 2 on.
        backButton.setEnabled(false);

        // Next/Finish button (single button, text changes on last step)
        nextButton = createButton(parent, IDialogConstants.NEXT_ID, "Next >", true);

        // Cancel button
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Back never validates and never goes below page 1; Next only advances when
        // validateCurrentStep accepts the page, otherwise the error it set stays in the title area
        // and currentStep is unchanged.
        if (buttonId == IDialogConstants.BACK_ID) {
            if (currentStep > 1) {
                currentStep--;
                showStep(currentStep);
            }
        } else if (buttonId == IDialogConstants.NEXT_ID) {
            if (validateCurrentStep()) {
                if (currentStep < 3) {
                    currentStep++;
                    showStep(currentStep);
                } else {
                    // On last step - save and close
                    saveSettings();
                    // The return code is set before close so that open() reports OK for a finished
                    // wizard.
                    setReturnCode(OK);
                    close();
                }
            }
        } else {
            // Cancel and any other button fall through to JFace, which closes without calling
            // saveSettings.
            super.buttonPressed(buttonId);
        }
    }

    private void showStep(int step) {
        // Cache values before disposing widgets (prevents "Widget is disposed" crashes)
        if (apiKeyText != null && !apiKeyText.isDisposed()) {
            // Only the page being left can have live widgets. Leaving page 1 for page 2 copies the
            // key here; when leaving page 2 for page 3, apiKeyText is already disposed, so the
            // earlier copy is kept.
            cachedApiKey = apiKeyText.getText();
        }
        if (mcpPathText != null && !mcpPathText.isDisposed()) {
            cachedMcpPath = mcpPathText.getText();
        }

        // Clear existing content
        for (Control child : stepContainer.getChildren()) {
            // Disposing the children before building the new page keeps the single-column
            // container holding exactly one page.
            child.dispose();
        }

        // Create step content
        switch (step) {
            // There is no default case; a step outside 1 to 3 would leave the container empty.
            case 1:
                createStep1ApiKey();
                setMessage("Step 1 of 3: Enter your Cyvovio API key");
                break;
            case 2:
                createStep2McpPath();
                setMessage("Step 2 of 3: Select the MCP server executable");
                break;
            case 3:
                createStep3SapConnection();
                setMessage("Step 3 of 3: Configure SAP connection");
                break;
        }

        // Update button states
        if (backButton != null) {
            // The button is enabled on pages 2 and 3; on page 3 Next becomes Finish, which saves
            // on the next valid click.
            backButton.setEnabled(step > 1);
        }
        if (nextButton != null) {
            nextButton.setText(step < 3 ? "Next >" : "Finish");
        }

        // The page's children are all new, so a deep relayout is needed before they get sizes.
        stepContainer.layout(true, true);
    }

    // ==================== STEP 1: API Key ====================

    private void createStep1ApiKey() {
        // Top-level composite for Step 1
        Composite root = new Composite(stepContainer, SWT.NONE);
        root.setLayout(new GridLayout(1, false));
        root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Header
        Label header = new Label(root, SWT.WRAP);
        header.setText("Choose how you'll connect to Cyvovio:\n"
                + "  • Corporate customers: self-register with your work email (air-gapped-safe)\n"
                + "  • Individual (free/pro/business): paste the ori_key from your assistant-backend.example signup");
        header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // --- Radio: Register (air-gapped self-service) ---
        registerRadio = new Button(root, SWT.RADIO);
        registerRadio.setText("Register a new Corporate account (recommended if your company has a contract)");
        // Registration is the default choice; the block that reads the existing key below can
        // switch the selection to the paste path.
        registerRadio.setSelection(true);

        // --- Radio: Already have key ---
        hasKeyRadio = new Button(root, SWT.RADIO);
        hasKeyRadio.setText("I already have an ori_ API key from assistant-backend.example");

        // Register form group (visible when registerRadio selected)
        registerGroup = new Composite(root, SWT.NONE);
        registerGroup.setLayout(new GridLayout(2, false));
        registerGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Label orgNameLabel = new Label(registerGroup, SWT.NONE);
        orgNameLabel.setText("Organization name:");
        registerOrgNameText = new Text(registerGroup, SWT.BORDER);
        registerOrgNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The hint appears only while the field is empty and is not part of getText().
        registerOrgNameText.setMessage("acme  (ask your Cyvovio admin)");

        Label emailLabel = new Label(registerGroup, SWT.NONE);
        emailLabel.setText("Work email:");
        registerEmailText = new Text(registerGroup, SWT.BORDER);
        registerEmailText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        registerEmailText.setMessage("you@your-company.com");

        // 6-digit code field — hidden until the first click has been processed.
        registerCodeLabel = new Label(registerGroup, SWT.NONE);
        registerCodeLabel.setText("6-digit code:");
        registerCodeText = new Text(registerGroup, SWT.BORDER);
        registerCodeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        registerCodeText.setMessage("code from the email we just sent");
        // The six-character limit matches the six-digit pattern that performRegistration checks
        // before verifying.
        registerCodeText.setTextLimit(6);

        // Initially hidden — first click flow is request-code, which doesn't
        // need the code. performRequestCode flips these on success.
        registerCodeLabel.setVisible(false);
        // The code row stays hidden until a code request succeeds, and excluding the text field
        // from the grid keeps it from taking up space while hidden.
        registerCodeText.setVisible(false);
        ((GridData) registerCodeText.getLayoutData()).exclude = true;

        // spacer in column 1
        new Label(registerGroup, SWT.NONE);
        // One button serves both phases; performRegistration picks the phase from codeRequested,
        // and the label changes along with that flag.
        registerButton = new Button(registerGroup, SWT.PUSH);
        registerButton.setText("Send verification code");
        registerButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                performRegistration();
            }
        });

        registerStatus = new Label(registerGroup, SWT.WRAP);
        GridData statusData = new GridData(SWT.FILL, SWT.TOP, true, false);
        // Spanning both columns lets status and error text wrap across the full width of the
        // group.
        statusData.horizontalSpan = 2;
        registerStatus.setLayoutData(statusData);
        registerStatus.setText("");

        Label registerHelp = new Label(registerGroup, SWT.WRAP);
        registerHelp.setText(
                "Two steps: (1) enter org name + work email and click \"Send verification code\"; " +
                "we email a 6-digit code to your address. (2) type the code and click " +
                "\"Verify + generate ori_ key\" — the plugin generates a fresh ori_ key locally " +
                "and completes registration. Nothing leaves this workstation except the API " +
                "calls to api.assistant-backend.example/api/register/plugin*.");
        GridData helpData = new GridData(SWT.FILL, SWT.TOP, true, false);
        helpData.horizontalSpan = 2;
        registerHelp.setLayoutData(helpData);

        // Paste-key group (visible when hasKeyRadio selected)
        pasteKeyGroup = new Composite(root, SWT.NONE);
        // This group holds the key field that validation and caching read, even when the register
        // path produced the key.
        pasteKeyGroup.setLayout(new GridLayout(1, false));
        pasteKeyGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Label pasteInfo = new Label(pasteKeyGroup, SWT.WRAP);
        pasteInfo.setText("Paste your ori_ API key (from your assistant-backend.example account -> API Keys):");
        pasteInfo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // The PASSWORD style masks the key; the Show API key checkbox below toggles the masking.
        apiKeyText = new Text(pasteKeyGroup, SWT.BORDER | SWT.PASSWORD);
        apiKeyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // The key entered before (on Back), else one already in secure-store: populate and select the paste path
        String existing = cachedApiKey.isEmpty() ? SecureStore.get("cyvovio.apiKey") : cachedApiKey;
        // A key typed before going Back wins over a stored one; either one preselects the paste
        // path, so a returning user sees the key and not the registration form.
        if (existing != null && !existing.isEmpty()) {
            apiKeyText.setText(existing);
            hasKeyRadio.setSelection(true);
            registerRadio.setSelection(false);
        }

        Button showKey = new Button(pasteKeyGroup, SWT.CHECK);
        showKey.setText("Show API key");
        showKey.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // An echo char of '\0' turns masking off so the key is readable, and '*' masks it
                // again.
                apiKeyText.setEchoChar(showKey.getSelection() ? '\0' : '*');
            }
        });

        // Toggle visibility of register vs paste-key group
        SelectionAdapter toggle = new SelectionAdapter() {
            // Both radios share one listener, since selecting either changes the selection of the
            // pair.
            @Override public void widgetSelected(SelectionEvent e) { updateStep1Visibility(); }
        };
        registerRadio.addSelectionListener(toggle);
        hasKeyRadio.addSelectionListener(toggle);

        // Applies the initial radio state, which may already have been switched to the paste path
        // above.
        updateStep1Visibility();
    }

    private void updateStep1Visibility() {
        // Setting exclude as well as visibility makes GridLayout drop the hidden group, so the
        // visible group moves up instead of leaving a blank gap.
        boolean showRegister = registerRadio.getSelection();
        registerGroup.setVisible(showRegister);
        ((GridData) registerGroup.getLayoutData()).exclude = !showRegister;
        pasteKeyGroup.setVisible(!showRegister);
        ((GridData) pasteKeyGroup.getLayoutData()).exclude = showRegister;
        // The parent of registerGroup is the page root, which holds both groups, so it is the
        // composite that has to be laid out again.
        registerGroup.getParent().layout(true, true);
    }

    /**
     * Dispatches based on whether the user has already clicked the first button
     * (which, on phase-1 success, flips {@code codeRequested} to true and
     * reveals the 6-digit code field). First click sends the OTP email; second
     * click verifies the code + generates + submits a real ori_ key.
     */
    private void performRegistration() {
        String email   = registerEmailText.getText().trim().toLowerCase();
        String orgName = registerOrgNameText.getText().trim();
        if (email.isEmpty() || !email.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) {
            registerStatus.setText("✗ Enter a valid email address.");
            return;
        }
        if (orgName.isEmpty()) {
            registerStatus.setText("✗ Enter your organization name (ask your Cyvovio admin).");
            return;
        }

        // The email and org name are checked again on every click, and the values current at the
        // second click are the ones sent for verification.
        if (!codeRequested) {
            performRequestCode(email, orgName);
        } else {
            String code = registerCodeText.getText().trim();
            // Exactly six ASCII digits are accepted, so "12345" and "12345a" are rejected before
            // any network call.
            if (!code.matches("^[0-9]{6}$")) {
                registerStatus.setText("✗ Enter the 6-digit code from the email.");
                return;
            }
            performVerifyAndRegister(email, orgName, code);
        }
    }

    /** Phase 1: ask the backend to send a 6-digit code to the user's work email. */
    private void performRequestCode(String email, String orgName) {
        registerStatus.setText("Sending verification code to " + email + "…");
        // Disabling the button keeps a second click from starting a parallel request; each
        // callback enables it again, whatever the outcome.
        registerButton.setEnabled(false);

        // The blocking HTTP call runs off the UI thread so the dialog stays responsive during the
        // connect and read timeouts.
        new Thread(() -> {
            String status = doRequestCode(email, orgName);
            boolean success = "OK".equals(status);

            // SWT widgets may only be touched on the UI thread, so the result is applied through
            // asyncExec.
            Display.getDefault().asyncExec(() -> {
                registerButton.setEnabled(true);
                if (success) {
                    // This is the only place the flag becomes true, so the next click goes to
                    // verification only after the backend has accepted the code request.
                    codeRequested = true;
                    registerCodeLabel.setVisible(true);
                    registerCodeText.setVisible(true);
                    ((GridData) registerCodeText.getLayoutData()).exclude = false;
                    registerButton.setText("Verify + generate ori_ key");
                    registerStatus.setText("✓ Code sent. Check " + email + " for a 6-digit code.");
                    registerCodeText.setFocus();
                    // The code row was excluded from layout, so both the group and its parent need
                    // relayout to make room for it.
                    registerGroup.layout(true, true);
                    registerGroup.getParent().layout(true, true);
                } else {
                    // On failure codeRequested stays false, so the next click sends a new code
                    // request.
                    registerStatus.setText("✗ " + status);
                }
            });
        }, "cyvovio-plugin-request-code").start();
    }

    /** Phase 2: verify the code, then generate + submit a fresh ori_ key. */
    private void performVerifyAndRegister(String email, String orgName, String code) {
        registerStatus.setText("Verifying code + registering with Cyvovio…");
        registerButton.setEnabled(false);

        new Thread(() -> {
            // result[0] is the status and result[1] is the key, which is null unless the status is
            // "OK".
            String[] result = doVerifyAndRegister(email, orgName, code);
            String status = result[0];
            String oriKey = result[1];
            boolean success = "OK".equals(status);

            Display.getDefault().asyncExec(() -> {
                registerButton.setEnabled(true);
                if (success) {
                    registerStatus.setText("✓ Registered. ori_ key stored. Click Next to continue.");
                    // Putting the key into the paste field lets page 1 validation pass and lets
                    // showStep cache it when the user clicks Next.
                    apiKeyText.setText(oriKey);
                    // Setting a selection from code does not fire SWT selection listeners, so the
                    // visibility update is called directly.
                    hasKeyRadio.setSelection(true);
                    registerRadio.setSelection(false);
                    updateStep1Visibility();
                } else {
                    registerStatus.setText("✗ " + status);
                    // If the code expired or no request is pending, bounce back to
                    // phase 1 so the user can request a new one.
                    if (status.toLowerCase().contains("expired")
                            || status.toLowerCase().contains("no pending")) {
                        resetToPhase1();
                    }
                }
            });
        }, "cyvovio-plugin-verify").start();
    }

    /** Reset the registration flow to the initial "send code" state. */
    private void resetToPhase1() {
        // Clears the flag and any typed code so that the next click requests a new code.
        codeRequested = false;
        registerCodeText.setText("");
        registerCodeLabel.setVisible(false);
        registerCodeText.setVisible(false);
        ((GridData) registerCodeText.getLayoutData()).exclude = true;
        registerButton.setText("Send verification code");
        registerGroup.layout(true, true);
        registerGroup.getParent().layout(true, true);
    }

    /** POST /api/register/plugin/request — returns "OK" on success, error text on failure. */
    private static String doRequestCode(String email, String orgName) {
        HttpURLConnection conn = null;
        try {
            // The backend base URL comes from preferences, with a built-in default when it is
            // unset or empty.
            IPreferenceStore store = getPreferenceStore();
            String base = store.getString("cyvovio.backendUrl");
            if (base == null || base.isEmpty()) base = "https://api.assistant-backend.example";
            URL url = new URL(base.replaceAll("/+$", "") + "/api/register/plugin/request");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Connection setup may take up to 6 seconds and the response up to 10 seconds before
            // an exception ends the attempt.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            // The JSON is built by hand, so both values pass through escapeJson.
            String body = "{"
                + "\"email\":\"" + escapeJson(email) + "\","
                + "\"org_name\":\"" + escapeJson(orgName) + "\""
                + "}";
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }

            // Any 2xx status counts as the code having been sent; the response body is not read.
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                return "OK";
            }
            // getErrorStream can return null, which readAll turns into an empty string.
            String errBody = readAll(conn.getErrorStream());
            String parsed = extractJsonString(errBody, "error");
            // A non-empty error field from the backend is shown as it is; otherwise the status
            // code and raw body make up the message.
            return parsed != null && !parsed.isEmpty()
                    ? parsed
                    : "Request failed (HTTP " + code + "): " + errBody;
        } catch (Exception e) {
            // Every exception, including a malformed base URL, becomes a status string, and the
            // caller prints it after the failure mark.
            return "Network error: " + e.getMessage();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * POST /api/register/plugin — the OTP variant. Generates a fresh ori_ key
     * locally and includes it in the body. On success, stores the returned
     * user identity and LiteLLM base URL and puts the key into secure-store.
     * {@code result[0]} is "OK" on success or the error message otherwise;
     * {@code result[1]} is the generated ori_ key on success (null otherwise).
     */
    private static String[] doVerifyAndRegister(String email, String orgName, String verificationCode) {
        // A fresh key is generated before each attempt, so a failed attempt's key is simply
        // dropped and a retry sends a different one.
        String oriKey = generateOriKey();
        HttpURLConnection conn = null;
        try {
            IPreferenceStore store = getPreferenceStore();
            String base = store.getString("cyvovio.backendUrl");
            if (base == null || base.isEmpty()) base = "https://api.assistant-backend.example";
            URL url = new URL(base.replaceAll("/+$", "") + "/api/register/plugin");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(6000);
            // Both timeouts are 6 seconds here, shorter for the read than in the code request.
            conn.setReadTimeout(6000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            // The key is inserted without escaping; it holds only the ori_ prefix and hex digits,
            // so it needs none.
            String body = "{"
                + "\"email\":\"" + escapeJson(email) + "\","
                + "\"org_name\":\"" + escapeJson(orgName) + "\","
                + "\"code\":\"" + escapeJson(verificationCode) + "\","
                + "\"ori_key\":\"" + oriKey + "\""
                + "}";
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            // Only 201 counts as success. Any other status, including other 2xx codes, goes to the
            // failure path below and is reported as an error.
            if (code == 201) {
                String respBody = readAll(conn.getInputStream());
                IPreferenceStore s = getPreferenceStore();
                String userId = extractJsonString(respBody, "user_id");
                String orgId  = extractJsonString(respBody, "org_id");
                String orgNameResp = extractJsonString(respBody, "org_name");
                String litellmBaseUrl = extractJsonString(respBody, "litellm_base_url");
                // Identity values are stored only when the response contains them as strings, so
                // missing or null fields leave earlier values in place.
                if (userId != null) s.setValue("cyvovio.identity.userId", userId);
                if (orgId != null)  s.setValue("cyvovio.identity.orgId", orgId);
                if (orgNameResp != null) s.setValue("cyvovio.identity.orgName", orgNameResp);
                // A non-empty base URL in the response also sets the enabled flag and the provider
                // preference alongside it.
                if (litellmBaseUrl != null && !litellmBaseUrl.isEmpty()) {
                    s.setValue("cyvovio.byok.litellm.baseUrl", litellmBaseUrl);
                    s.setValue("cyvovio.byok.enabled", true);
                    s.setValue("cyvovio.byok.provider", "litellm");
                }
                // The key goes to the secure store on the worker thread, before the UI callback
                // fills the key field.
                SecureStore.put("cyvovio.apiKey", oriKey);
                return new String[] { "OK", oriKey };
            }

            // Statuses of 400 and above carry their body on the error stream; lower non-201
            // statuses are read from the normal stream.
            String errBody = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            String parsed = extractJsonString(errBody, "error");
            String err = parsed != null && !parsed.isEmpty()
                    ? parsed
                    : "Registration failed (HTTP " + code + "): " + errBody;
            return new String[] { err, null };
        } catch (Exception e) {
            return new String[] { "Network error: " + e.getMessage(), null };
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 16 random bytes become 32 hex digits, so every generated key is 36 characters long, "ori_"
     * included.
     */
    private static String generateOriKey() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder("ori_");
        for (byte b : bytes) {
            // Formatter treats a negative Byte under %x as its value plus 256, so -1 becomes "ff"
            // and every byte adds exactly two digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String escapeJson(String s) {
        // Backslashes are doubled first, so that the backslashes added in front of quotes are not
        // doubled again: a"b\ becomes a\"b\\.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String readAll(InputStream is) throws IOException {
        // A missing stream reads as empty, which lets callers pass getErrorStream directly.
        if (is == null) return "";
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int n;
            while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
            return sb.toString();
        }
    }

    /** Minimal JSON string-field extractor. */
    private static String extractJsonString(String json, String key) {
        // Finds the first occurrence of the quoted key, skips to the colon and any whitespace,
        // then reads a double-quoted value. For {"error": "bad \"x\""} and key error it returns
        // bad "x".
        if (json == null) return null;
        String needle = "\"" + key + "\"";
        // The match is on the first occurrence anywhere in the text, with no tracking of nesting.
        int i = json.indexOf(needle);
        if (i < 0) return null;
        int j = json.indexOf(':', i + needle.length());
        if (j < 0) return null;
        // Skip whitespace and expect "
        int k = j + 1;
        while (k < json.length() && Character.isWhitespace(json.charAt(k))) k++;
        if (k >= json.length()) return null;
        char c = json.charAt(k);
        // Values that begin with n are read as null, and the next check also returns null for
        // numbers, booleans, arrays and objects.
        if (c == 'n') return null; // null literal
        if (c != '"') return null;
        int start = k + 1;
        int end = start;
        StringBuilder out = new StringBuilder();
        while (end < json.length()) {
            char ch = json.charAt(end);
            // Only \" and \\ are decoded; the trailing backslash check keeps the lookahead inside
            // the string.
            if (ch == '\\' && end + 1 < json.length()) {
                char n = json.charAt(end + 1);
                if (n == '"') { out.append('"'); end += 2; continue; }
                if (n == '\\') { out.append('\\'); end += 2; continue; }
                // Any other escape keeps its backslash, and the next character is appended on the
                // following pass, so \n stays as two characters.
                out.append(ch); end++; continue;
            }
            // The first unescaped quote ends the value; if none is found the method falls through
            // and returns null.
            if (ch == '"') return out.toString();
            out.append(ch);
            end++;
        }
        // Unterminated string
        return null;
    }

    // ==================== STEP 2: MCP Path ====================

    private void createStep2McpPath() {
        // The group spans the container's width but keeps its natural height.
        Group group = new Group(stepContainer, SWT.NONE);
        group.setText("MCP Server (for SAP ABAP access)");
        group.setLayout(new GridLayout(2, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Label info = new Label(group, SWT.WRAP);
        info.setText("The MCP server enables AI access to your SAP ABAP code.\n\n" +
                "Download from: https://www.assistant-backend.example/downloads\n\n" +
                "Select the executable for your OS:\n" +
                "  • Windows: cyvovio-mcp-server.exe\n" +
                "  • macOS: cyvovio-mcp-server-macos\n" +
                "  • Linux: cyvovio-mcp-server-linux\n\n" +
                "(Optional - skip if you don't need SAP integration)");
        GridData infoData = new GridData(SWT.FILL, SWT.TOP, true, false);
        infoData.horizontalSpan = 2;
        info.setLayoutData(infoData);

        // Path entry
        mcpPathText = new Text(group, SWT.BORDER);
        mcpPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Button browseButton = new Button(group, SWT.PUSH);
        browseButton.setText("Browse...");
        browseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
                dialog.setText("Select MCP Server Executable");

                // Set filters based on OS
                String os = System.getProperty("os.name").toLowerCase();
                if (os.contains("win")) {
                    dialog.setFilterExtensions(new String[] { "*.exe", "*.*" });
                    dialog.setFilterNames(new String[] { "Executables (*.exe)", "All Files (*.*)" });
                } else {
                    // On non-Windows systems executables usually have no extension, so "*" lists
                    // every file.
                    dialog.setFilterExtensions(new String[] { "*" });
                }

                // open returns null when the file dialog is cancelled, and in that case the typed
                // path is left unchanged.
                String path = dialog.open();
                if (path != null) {
                    mcpPathText.setText(path);
                }
            }
        });

        // Load the path chosen before (on Back), else the saved one
        IPreferenceStore store = getPreferenceStore();
        // A path chosen before going Back wins over the saved preference; getString returns an
        // empty string for an unset key.
        String existing = cachedMcpPath.isEmpty() ? store.getString("cyvovio.mcpServerPath") : cachedMcpPath;
        if (existing != null && !existing.isEmpty()) {
            mcpPathText.setText(existing);
        }
    }

    // ==================== STEP 3: SAP Connection ====================

    private void createStep3SapConnection() {
        // Every field on this page is optional; validation for step 3 always passes.
        Group group = new Group(stepContainer, SWT.NONE);
        group.setText("SAP System Connection");
        group.setLayout(new GridLayout(2, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Label info = new Label(group, SWT.WRAP);
        info.setText("Connect to your SAP system for ABAP development.\n" +
                "(Optional - skip if you don't need SAP integration)");
        GridData infoData = new GridData(SWT.FILL, SWT.TOP, true, false);
        infoData.horizontalSpan = 2;
        info.setLayoutData(infoData);

        // SAP URL
        new Label(group, SWT.NONE).setText("SAP URL:");
        sapUrlText = new Text(group, SWT.BORDER);
        sapUrlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        sapUrlText.setMessage("https://your-sap-system:44300");

        // Client
        new Label(group, SWT.NONE).setText("Client:");
        sapClientText = new Text(group, SWT.BORDER);
        sapClientText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        sapClientText.setMessage("100");

        // User
        new Label(group, SWT.NONE).setText("Username:");
        sapUserText = new Text(group, SWT.BORDER);
        sapUserText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Password
        new Label(group, SWT.NONE).setText("Password:");
        sapPasswordText = new Text(group, SWT.BORDER | SWT.PASSWORD);
        sapPasswordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Load existing values
        IPreferenceStore store = getPreferenceStore();
        // These fields are filled from the stored settings each time the page is built, not from
        // earlier input on this page.
        String url = store.getString("cyvovio.sapUrl");
        String client = store.getString("cyvovio.sapClient");
        String user = store.getString("cyvovio.sapUser");
        // The password is read from the secure store, while the other connection settings come
        // from plain preferences.
        String password = SecureStore.get("cyvovio.sapPassword");

        if (url != null && !url.isEmpty()) {
            sapUrlText.setText(url);
        }
        if (client != null && !client.isEmpty()) {
            sapClientText.setText(client);
        }
        if (user != null && !user.isEmpty()) {
            sapUserText.setText(user);
        }
        if (password != null && !password.isEmpty()) {
            sapPasswordText.setText(password);
        }

        // Help text
        Label help = new Label(group, SWT.WRAP);
        help.setText("\nNote: Your SAP system must have ADT services enabled.\n" +
                "Contact your Basis admin if you're unsure.");
        GridData helpData = new GridData(SWT.FILL, SWT.TOP, true, false);
        helpData.horizontalSpan = 2;
        help.setLayoutData(helpData);
    }

    // ==================== Validation & Save ====================

    private boolean validateCurrentStep() {
        switch (currentStep) {
            case 1:
                // Next is pressed on the page being validated, so the text fields for that page
                // are still live here.
                String apiKey = apiKeyText.getText().trim();
                if (apiKey.isEmpty()) {
                    // The message depends on the radio selection, pointing a registering user to
                    // the register button instead of the key field.
                    if (registerRadio != null && registerRadio.getSelection()) {
                        setErrorMessage("Click 'Register + generate ori_ key' to create an account, then Next.");
                    } else {
                        setErrorMessage("Please enter your API key");
                    }
                    return false;
                }
                // A key is rejected only when it has neither prefix and is shorter than 20
                // characters: "abc" fails, while a 25-character key without either prefix passes.
                if (!apiKey.startsWith("orc-") && !apiKey.startsWith("ori_") && apiKey.length() < 20) {
                    setErrorMessage("Invalid API key format (expected orc-... or ori_...)");
                    return false;
                }
                setErrorMessage(null);
                return true;

            case 2:
                // MCP path is optional, but if provided, must exist
                String mcpPath = mcpPathText.getText().trim();
                // An empty path passes because the server is optional; a non-empty path must name
                // something that exists on disk.
                if (!mcpPath.isEmpty()) {
                    File file = new File(mcpPath);
                    if (!file.exists()) {
                        setErrorMessage("MCP server file not found");
                        return false;
                    }
                }
                setErrorMessage(null);
                return true;

            case 3:
                // SAP is optional
                setErrorMessage(null);
                return true;
        }
        return true;
    }

    private void saveSettings() {
        // Runs only from Finish on page 3, after the page 1 and page 2 widgets have been disposed,
        // so their values come from the cached fields.
        IPreferenceStore store = getPreferenceStore();

        // Clear any plaintext copy from the preference store first: without secure storage,
        // SecureStore.put keeps the key in exactly that preference.
        store.setValue("cyvovio.apiKey", "");
        // Paste-key / Register flows both leave apiKeyText holding the final
        // ori_ key. Write that exact value to secure-store — never regenerate.
        String finalApiKey = cachedApiKey.trim();
        // cachedApiKey holds the last text seen on page 1, whether it was pasted or filled in by
        // registration; an empty value leaves the stored key alone.
        if (!finalApiKey.isEmpty()) {
            SecureStore.put("cyvovio.apiKey", finalApiKey);
            // The history service reads the key once; without this it keeps sending the old one.
            com.cyvovio.eclipse.ai.history.ChatHistoryService.getInstance().refreshApiKey();
        }

        // MCP path (use cached value)
        String mcpPath = cachedMcpPath.trim();
        // An empty path leaves any earlier path and enabled flag untouched; a non-empty one also
        // turns the server on.
        if (!mcpPath.isEmpty()) {
            store.setValue("cyvovio.mcpServerPath", mcpPath);
            store.setValue("cyvovio.mcpEnabled", true);
        }

        // SAP settings
        String sapUrl = sapUrlText.getText().trim();
        // Page 3 is still live here, so its fields are read directly. A non-empty URL causes
        // client, user and password to be overwritten too, even when they are empty.
        if (!sapUrl.isEmpty()) {
            store.setValue("cyvovio.sapUrl", sapUrl);
            store.setValue("cyvovio.sapClient", sapClientText.getText().trim());
            store.setValue("cyvovio.sapUser", sapUserText.getText().trim());
            SecureStore.put("cyvovio.sapPassword", sapPasswordText.getText().trim());
        }

        // Mark setup as complete
        store.setValue("cyvovio.setupComplete", true);
    }

    // ==================== Static Helpers ====================

    /**
     * Check if setup wizard should be shown.
     */
    public static boolean needsSetup() {
        // Setup is skipped when it was completed before, or when a key already exists from another
        // route such as registration before a cancel.
        IPreferenceStore store = getPreferenceStore();

        // Check if setup was already completed
        if (store.getBoolean("cyvovio.setupComplete")) {
            return false;
        }

        // Check if API key exists
        String apiKey = SecureStore.get("cyvovio.apiKey");
        // A null or empty key from the secure store counts as missing.
        if (apiKey != null && !apiKey.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Show the wizard if setup is needed.
     */
    public static void showIfNeeded(Shell shell) {
        if (needsSetup()) {
            // JFace dialogs block on open by default, so this call returns only after the wizard
            // has closed.
            SetupWizardDialog dialog = new SetupWizardDialog(shell);
            dialog.open();
        }
    }

    private static IPreferenceStore getPreferenceStore() {
        // Each call wraps the instance-scope preferences of the plugin id again, so values written
        // through one wrapper can be read through another.
        return new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.cyvovio.eclipse.ai");
    }
}
