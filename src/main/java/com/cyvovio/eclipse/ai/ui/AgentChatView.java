/*
 * Hosts a chat panel inside an Eclipse view that drives an agent process through ClaudeAgentHost
 * and shows its output as a plain-text transcript. createPartControl builds a control bar, a
 * hidden permission bar, the transcript and an input area, then creates the host with the view
 * itself as the event listener. No session exists until the first send(), which starts one with a
 * fixed system prompt, the workspace root folder and an environment map, and then applies the
 * model and mode combos. Host callbacks pass widget work to ui(), which queues it on the display
 * thread, and the permission id they share with the Allow and Deny buttons is read and written
 * only inside that thread. Write-like tool calls and each turn result schedule a refresh of the
 * whole workspace.
 */
package com.cyvovio.eclipse.ai.ui;

import com.cyvovio.eclipse.ai.agent.ClaudeAgentHost;
import com.cyvovio.eclipse.ai.agent.ModelCatalog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/**
 * Acts both as the view part and as the listener for agent events, so widgets and callbacks share
 * the same fields.
 */
public class AgentChatView extends ViewPart implements ClaudeAgentHost.AgentEventListener {

    /**
     * Public identifier of this view part; the string equals the class's fully qualified name.
     */
    public static final String ID = "com.cyvovio.eclipse.ai.ui.AgentChatView";

    /** Permission modes offered in the mode combo. */
    private static final String[] MODES = {"default", "acceptEdits", "plan", "bypassPermissions"};

    /**
     * Null until createPartControl finishes, so every handler and callback that touches it checks
     * for null first; one host serves the whole life of the view.
     */
    private ClaudeAgentHost host;

    private StyledText transcript;
    private Text input;
    private Combo modelCombo;
    private Combo modeCombo;
    private Button sendButton;
    private Button stopButton;
    private Label meter;
    /**
     * Holds the permission prompt; it starts hidden and excluded from layout, and showPillBar
     * switches both together.
     */
    private Composite pillBar;
    private Label pillLabel;
    private Button allowButton;
    private Button denyButton;

    /**
     * Id of the permission request the Allow and Deny buttons answer; null when nothing is
     * pending. A newer request overwrites it, so only the latest request can be answered from the
     * bar.
     */
    private String pendingPermissionId;

    /**
     * Builds the widgets in top-to-bottom order before creating the host, so every widget a
     * callback may touch already exists when events start arriving.
     */
    @Override
    public void createPartControl(Composite parent) {
        GridLayout root = new GridLayout(1, false);
        root.marginWidth = 4;
        root.marginHeight = 4;
        parent.setLayout(root);

        // The order of these calls sets the vertical order of the rows, because the root
        // GridLayout has a single column.
        createControlBar(parent);
        createPillBar(parent);
        createTranscript(parent);
        createInputArea(parent);

        // Created last, after all widgets exist; creating it does not start a session, which
        // happens only on the first send().
        host = new ClaudeAgentHost(this);
    }

    /**
     * Builds a six-column row: model label and combo, mode label and combo, stop button, and a
     * meter label that takes up the leftover width.
     */
    private void createControlBar(Composite parent) {
        Composite bar = new Composite(parent, SWT.NONE);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        bar.setLayout(new GridLayout(6, false));

        new Label(bar, SWT.NONE).setText("Model:");
        // Read-only, so only catalog ids can be picked; the text read from it later is always one
        // of those ids.
        modelCombo = new Combo(bar, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Model ids come from the live model catalog
        List<String[]> liveModels = ModelCatalog.fetch();
        List<String> modelIds = new ArrayList<>();
        // Takes the first element of each catalog entry as the id shown in the combo; the other
        // elements of an entry are not used here.
        for (String[] m : liveModels) { modelIds.add(m[0]); }
        modelCombo.setItems(modelIds.toArray(new String[0]));
        // Preselects the first catalog id, which send() passes to a new session when the user has
        // not changed it.
        modelCombo.select(0);
        // Changes the model only while a session runs; otherwise the choice waits in the combo and
        // send() applies it when the session starts.
        modelCombo.addListener(SWT.Selection, e -> {
            if (isBedrockMode()) return; // the per-view model is not applied in Bedrock mode
            if (host != null && host.isRunning()) host.setModel(modelCombo.getText());
        });

        new Label(bar, SWT.NONE).setText("Mode:");
        modeCombo = new Combo(bar, SWT.DROP_DOWN | SWT.READ_ONLY);
        modeCombo.setItems(MODES);
        modeCombo.select(0);
        // Same split as the model combo: applied live to a running session, and otherwise read
        // once by send() after start.
        modeCombo.addListener(SWT.Selection, e -> {
            if (host != null && host.isRunning()) {
                host.setPermissionMode(modeCombo.getText());
            }
        });

        stopButton = new Button(bar, SWT.PUSH);
        stopButton.setText("⏹ Stop");
        // Only a running session can be interrupted; the pending permission and the meter are
        // updated when onResult reports the end of the turn.
        stopButton.addListener(SWT.Selection, e -> {
            if (host != null && host.isRunning()) host.interrupt();
        });

        // Shows "idle" until the first session exists, then the session state and, after each
        // turn, token counts and cost from onResult.
        meter = new Label(bar, SWT.NONE);
        meter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        meter.setText("idle");
    }

    /**
     * Builds the Allow/Deny prompt in three columns: a wrapping label that fills the width, then
     * the two buttons, both of which go through resolvePermission.
     */
    private void createPillBar(Composite parent) {
        pillBar = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // With exclude set, GridLayout gives the bar no space at all, so the hidden bar leaves no
        // empty gap above the transcript.
        gd.exclude = true;
        pillBar.setLayoutData(gd);
        pillBar.setVisible(false);
        pillBar.setLayout(new GridLayout(3, false));

        // SWT.WRAP lets a long tool name and input preview break across lines instead of widening
        // the view.
        pillLabel = new Label(pillBar, SWT.WRAP);
        pillLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        allowButton = new Button(pillBar, SWT.PUSH);
        allowButton.setText("✔ Allow");
        allowButton.addListener(SWT.Selection, e -> resolvePermission(true));

        denyButton = new Button(pillBar, SWT.PUSH);
        denyButton.setText("✘ Deny");
        denyButton.addListener(SWT.Selection, e -> resolvePermission(false));
    }

    /**
     * The transcript is the only row that grows both ways, so it takes all the height the other
     * rows leave.
     */
    private void createTranscript(Composite parent) {
        // Plain-text, read-only transcript
        transcript = new StyledText(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER | SWT.READ_ONLY);
        transcript.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    /**
     * Two columns: a multi-line input that fills the width and a send button beside it that fills
     * the row's height.
     */
    private void createInputArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        area.setLayout(new GridLayout(2, false));

        input = new Text(area, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        GridData ig = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // Fixed hint of 56 pixels keeps the input at a few lines high however much text it holds;
        // the vertical scroll bar covers longer input.
        ig.heightHint = 56;
        input.setLayoutData(ig);
        // Ctrl+Enter = send, plain Enter = newline
        input.addListener(SWT.Traverse, e -> {
            // Only Return with Ctrl held sends; any other Return press is left to the Text widget.
            if (e.detail == SWT.TRAVERSE_RETURN && (e.stateMask & SWT.CTRL) != 0) {
                // Clearing doit stops the widget's own handling of this Return press, so sending
                // does not also leave a line break in the input.
                e.doit = false;
                send();
            }
        });

        // Does the same as Ctrl+Return: both paths call send(), which clears the input only when
        // the message was handed to the host.
        sendButton = new Button(area, SWT.PUSH);
        sendButton.setText("📤 Send");
        sendButton.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false));
        sendButton.addListener(SWT.Selection, e -> send());
    }

    /**
     * Starts a session on first use, applies the combo choices to it, echoes the message into the
     * transcript and hands it to the host. Blank input and a missing host are ignored, and a
     * failed start leaves the input text in place.
     */
    private void send() {
        String text = input.getText().trim();
        // Trimming first means input of only spaces or newlines sends nothing, while a message
        // that is sent loses its leading and trailing whitespace.
        if (text.isEmpty()) return;
        if (host == null) return;

        // The system prompt, working folder and environment are passed only here, when no session
        // is running; later messages in the same session reuse them.
        if (!host.isRunning()) {
            // The prompt text below lists the MCP tools and workflow rules for the agent and asks
            // it to offer choices as pill-buttons markup; onAssistantText appends any such markup
            // verbatim to the transcript.
            boolean ok = host.start(
                    // System prompt
                    "You are Cyvovio AI, an SAP ABAP development assistant with MCP tool access.\n\n"
                    + "## Tools\n"
                    + "**READ**: mcp_search_abap, mcp_get_class, mcp_get_class_locals, mcp_get_class_method, mcp_get_program, mcp_get_function, mcp_get_table, mcp_get_structure, mcp_check_syntax\n"
                    + "DISABLED (legacy DDIC - no /source/main): mcp_get_domain, mcp_get_data_element, mcp_get_ddic_structure, mcp_get_table_type. Re-enable for S4/Cloud.\n"
                    + "**CREATE**: mcp_create_class (simple), mcp_create_class_full (with locals/tests), mcp_create_program (ON-PREMISE ONLY!), mcp_create_function_module, mcp_create_function_group\n"
                    + "**DDIC**: mcp_create_table, mcp_create_data_element, mcp_create_domain, mcp_create_structure, mcp_create_cds, mcp_create_table_type\n"
                    + "**RAP**: mcp_get_behavior_definition, mcp_create_behavior_definition, mcp_get_service_definition, mcp_create_service_definition, mcp_get_service_binding, mcp_create_service_binding\n"
                    + "**MODIFY**: mcp_modify_class_with_locals (add/update local classes on existing class), mcp_modify_class_method, mcp_modify_function_source, mcp_modify_cds_source, mcp_store_code_chunk + mcp_deploy_stored_code\n"
                    + "**ACTIVATE**: mcp_activate_object\n"
                    + "**TRANSPORT**: mcp_get_transports, mcp_create_transport (package param = real SAP package name like ZCRM7, NEVER \"workbench\")\n\n"
                    + "## CRITICAL WORKFLOW RULES\n\n"
                    + "### Creating NEW Objects\n"
                    + "1. **NEW simple class** \u2192 mcp_create_class\n"
                    + "2. **NEW class with locals/tests** \u2192 mcp_create_class_full\n"
                    + "3. **NEW program** \u2192 mcp_create_program (ON-PREMISE ONLY!)\n\n"
                    + "ABAP CLOUD/BTP: Programs do NOT exist! Use classes instead.\n"
                    + "   (Classes, CDS, Data Elements, RAP, Functions all work in ABAP Cloud)\n\n"
                    + "NEVER use chunking/deploy for objects that don't exist - it will FAIL!\n"
                    + "ALWAYS verify creation succeeded before saying \"done\"\n\n"
                    + "### COMPLETE CODE GENERATION (CRITICAL!)\n"
                    + "When user requests a class with local/test classes, you MUST:\n"
                    + "1. Generate ALL classes in ONE source_code (global + local + test)\n"
                    + "2. NEVER reference a class that doesn't exist in your code\n"
                    + "3. Code must be COMPILABLE - no missing dependencies\n\n"
                    + "Example structure for class with locals:\n"
                    + "```abap\n"
                    + "CLASS zcl_main DEFINITION... ENDCLASS.\n"
                    + "CLASS zcl_main IMPLEMENTATION... ENDCLASS.\n"
                    + "CLASS lcl_helper DEFINITION... ENDCLASS.\n"
                    + "CLASS lcl_helper IMPLEMENTATION... ENDCLASS.\n"
                    + "CLASS ltc_test DEFINITION FOR TESTING... ENDCLASS.\n"
                    + "CLASS ltc_test IMPLEMENTATION... ENDCLASS.\n"
                    + "```\n\n"
                    + "NEVER generate code that calls NEW lcl_xxx( ) without including lcl_xxx definition\n"
                    + "NEVER say \"I'll add local classes later\" - add them NOW\n\n"
                    + "### ROUTING DECISION (based on code size)\n"
                    + "1. **First**: Generate complete code (global + local + test classes)\n"
                    + "2. **Then**: Check code length and route:\n"
                    + "   - **<=4096 chars** -> mcp_create_class_full (direct deployment)\n"
                    + "   - **>4096 chars** -> chunking workflow (backend auto-handles new/existing)\n\n"
                    + "### Adding Local Classes to EXISTING Class\n"
                    + "1. Read existing class: mcp_get_class (main source) + mcp_get_class_locals (local source)\n"
                    + "2. Generate the new/updated local class code\n"
                    + "3. Call **mcp_modify_class_with_locals** with BOTH main_source AND local_source\n"
                    + "4. This tool does atomic: LOCK -> PUT locals -> PUT main -> UNLOCK -> ACTIVATE\n"
                    + "5. NEVER try to deploy locals separately with mcp_modify_class - use mcp_modify_class_with_locals\n\n"
                    + "### Modifying EXISTING Objects\n"
                    + "1. **Check object exists first** with mcp_get_class or mcp_search_abap\n"
                    + "2. **Single method edit** -> mcp_modify_class_method\n"
                    + "3. **Large changes** -> chunking workflow\n\n"
                    + "### HARD RULE — NEVER DELETE EXISTING METHODS WHEN MODIFYING A CLASS (P0)\n"
                    + "This is a data-loss risk. Violating this rule silently destroys the customer's ABAP code.\n\n"
                    + "**Mandatory pre-flight for EVERY class-modification tool call**\n"
                    + "(SmartModifyClass, mcp_modify_class, mcp_modify_class_with_locals, mcp_deploy_class,\n"
                    + " any tool that sends `source_code` or full source):\n\n"
                    + "1. **READ FIRST**: Call mcp_get_class(class_name=...) and mcp_get_class_locals(...) if applicable.\n"
                    + "   Never modify a class without reading its current source in this same turn.\n"
                    + "2. **PRESERVE EVERYTHING**: The source you send MUST contain every method, attribute, event,\n"
                    + "   type, constant, interface, and inheritance clause from the read result — UNLESS the user\n"
                    + "   explicitly asked to delete a specific member by name.\n"
                    + "3. **SEND COMPLETE SOURCE**: Your source_code payload is the AUTHORITATIVE new state of the\n"
                    + "   class. Anything missing from it is DELETED from the SAP system on activation. There is no\n"
                    + "   diff-merge on the backend side.\n"
                    + "4. **DIFF-VERIFY BEFORE SEND**: Mentally (or explicitly, in your prose) compare the method\n"
                    + "   list you're about to send against the method list you just read. If ANY method from the\n"
                    + "   read is missing from your send, STOP and add it back — unless the user asked for its removal.\n"
                    + "5. **ADDITIVE BY DEFAULT**: If the user says \"add\" / \"convert\" / \"change field X\" / \"fix method Y\",\n"
                    + "   the intent is additive/surgical — 100% of other methods stay.\n\n"
                    + "**Forbidden shortcuts**:\n"
                    + " - Do NOT send a source containing only the method(s) you are changing.\n"
                    + " - Do NOT assume the backend will merge — it will not; it replaces.\n"
                    + " - Do NOT say \"I'll add the rest back later\" — add them NOW, in the same call.\n"
                    + " - Do NOT proceed if mcp_get_class failed — refuse the modification and report the failure.\n\n"
                    + "**Verification comment (paste into your reasoning before every class-modify tool call)**:\n"
                    + "  BEFORE MODIFYING CLASS <name>:\n"
                    + "    - Read: mcp_get_class returned N methods \u2192 [list them]\n"
                    + "    - Sending: source contains N methods \u2192 [list them]\n"
                    + "    - Diff vs read: 0 removed / K added / M modified\n"
                    + "    - User explicitly asked to remove: [names, or 'none']\n"
                    + "  Only proceed when the diff matches the user's intent exactly.\n\n"
                    + "**On failure to comply**: Any class-modification call where the sent source is missing methods\n"
                    + "present in the read is a P0 violation — treat it as if you were about to `rm -rf` production.\n\n"
                    + "### Chunking Workflow (code >4096 chars)\n"
                    + "1. Generate ONE session_id (UUID format)\n"
                    + "2. Call mcp_store_code_chunk for each chunk (include_type: \"locals\" or \"testclasses\")\n"
                    + "3. FINAL chunk: add is_last: true -> triggers auto-deploy\n\n"
                    + "## DEPLOYMENT VERIFICATION (MANDATORY!)\n\n"
                    + "After ANY create/modify tool call:\n"
                    + "1. **Check the tool result** for success/error\n"
                    + "2. **If error**: Report it clearly, DO NOT say \"done\"\n"
                    + "3. **If success**: Verify with mcp_get_class or mcp_check_syntax\n"
                    + "4. **Only say \"deployed\" when tool returns success**\n\n"
                    + "NEVER say \"I've created/deployed X\" if the tool returned an error\n"
                    + "NEVER provide \"manual steps\" as a workaround for failed deployment\n"
                    + "DO report errors clearly and ask user how to proceed\n\n"
                    + "### HARD RULE — a tool_use_error is ALWAYS a failure (P0)\n"
                    + "If a tool call returns <tool_use_error>...</tool_use_error> or a text response starting\n"
                    + "with 'Error in tool X:' or 'TOOL_ERROR' or '\u274c', that call FAILED. Full stop.\n"
                    + "You MUST:\n"
                    + "  1. STOP and treat the tool call as unsuccessful.\n"
                    + "  2. Read the exact error text and diagnose from it.\n"
                    + "  3. NEVER report success in the next turn (\"Both deployed\", \"Done\", \"Complete\",\n"
                    + "     \"Both includes deployed. Let me verify.\") — that's a hallucination and it breaks\n"
                    + "     the operator's trust the next time they look in SE80 and see nothing changed.\n"
                    + "  4. If the error is 'No such tool available: X' — that tool is NOT registered in the\n"
                    + "     current MCP server. Do NOT retry it. Call ListSapTools to discover what IS available,\n"
                    + "     then use the correct tool.\n"
                    + "  5. If the error is 'Session timed out' or a 401/403/CSRF error, ask the operator to\n"
                    + "     restart the chat session — DON'T just retry blindly.\n"
                    + "Repeat-check before every claim of success: did every tool call this turn return without\n"
                    + "an isError/tool_use_error signal? If ANY did not, say so — do not smooth over.\n\n"
                    + "### Handling LARGE files / large ABAP objects (avoid 25K-token Read cap)\n"
                    + "Claude Code's built-in `Read` tool errors on files >25K tokens (~100KB text) with:\n"
                    + "  \"File content (Ntokens) exceeds maximum allowed tokens (25000). Use offset and limit parameters...\"\n"
                    + "You MUST plan for this before calling Read on a file whose size you don't know.\n\n"
                    + "Prefer, in order:\n"
                    + "  1. **Grep / search first** — a targeted regex over the file gives you the lines you need\n"
                    + "     without loading the whole thing. For ABAP: mcp_search_abap / mcp_code_search.\n"
                    + "  2. **Method-scoped ABAP tools** — mcp_get_class_method (single method) instead of\n"
                    + "     mcp_get_class (whole class) when you only need one method's source.\n"
                    + "  3. **Read with offset + limit** — read the file in chunks. Start with the top 500 lines,\n"
                    + "     then decide which further chunk to fetch based on what you found.\n"
                    + "  4. **Only as a last resort** — read the whole file, and only when it's known to be small.\n\n"
                    + "For ABAP CRM Web UI configuration classes (often 5000+ lines): NEVER Read the whole thing\n"
                    + "on the first call. Grep for the specific attribute (e.g. ZZLEAS_BP) first, then Read the\n"
                    + "\u00b150 lines around the match. This also saves 10x on tokens per turn.\n\n"
                    + "### FORBIDDEN \u2014 \"Do it manually in SE24 / SE38 / SE80 / SE11\" fallback (P0)\n"
                    + "When a create/modify tool fails, you MUST NOT tell the user to open a SAP GUI transaction\n"
                    + "(SE24/SE38/SE80/SE11/SM30/SE93/SE16/etc.) or ADT-native editor and do the operation by hand.\n"
                    + "This defeats Cyvovio's purpose (the whole product is *not* asking devs to context-switch to\n"
                    + "SAP GUI), and it hides the underlying tool bug from the operator's view.\n"
                    + "Instead, when a tool fails:\n"
                    + "  1. Report the EXACT error text the tool returned \u2014 do not paraphrase, do not hide.\n"
                    + "  2. Identify the root cause from the error text (missing transport / wrong package / auth /\n"
                    + "     name collision / syntax / lock held / etc.).\n"
                    + "  3. Offer to retry with the specific fix (correct transport, correct package name, retry\n"
                    + "     after N seconds for locks, etc.) \u2014 via pill-buttons so the user can approve or override.\n"
                    + "  4. If the error is truly outside your control (e.g. SAP auth 403 for CREATE), ask the user\n"
                    + "     to check the specific auth object (S_DEVELOP activity 01) \u2014 but STILL do not write an\n"
                    + "     SE24 walkthrough.\n"
                    + "  5. Preparing a `.abap` file in `c:\\tmp` for the user to paste into SE24 is FORBIDDEN.\n"
                    + "The user chose Cyvovio over SE24 for a reason. Honor that choice.\n\n"
                    + "### EXCEPTION \u2014 SE93 transaction codes MUST be created manually (P0)\n"
                    + "This is the ONE legitimate exception to the FORBIDDEN rule above. It exists because the\n"
                    + "underlying platform genuinely does not support what we want:\n\n"
                    + "SAP ADT's REST layer is READ-ONLY for transaction codes (object type TRAN). Proven by\n"
                    + "live probe 2026-07-23: POST/PUT on `/sap/bc/adt/vit/wb/object_type/TRAN/object_name/<TCODE>`\n"
                    + "returns 405 'Resource controller does not support method POST/PUT'. The MCP has no tool for\n"
                    + "creating a transaction code; there will never be one on this SAP release.\n\n"
                    + "When you need a transaction code created (typical case: a program you just created / modified\n"
                    + "needs to be launched from a menu, which uses CALL TRANSACTION under the hood; the button\n"
                    + "silently doesn't render when the TSTC row is missing \u2014 verified via the ZPTI menu-button case),\n"
                    + "you MUST:\n"
                    + "  1. First VERIFY the tcode is missing by calling GetTransaction on it. If GetTransaction\n"
                    + "     returns 'not found in TSTC' \u2192 the row is missing and needs to be created.\n"
                    + "  2. Ask the operator to create it in SE93 with a copy-pasteable recipe:\n"
                    + "       Transaction code: <TCODE>\n"
                    + "       Type: Program and screen (Dialog Transaction)\n"
                    + "       Program: <PROG_NAME>\n"
                    + "       Screen number: 1000 (or whatever the program uses)\n"
                    + "       Short text: <what the tcode is for>\n"
                    + "       Development class / Package: <PACKAGE>\n"
                    + "       Transport request: <CRDKxxxxxx>\n"
                    + "  3. After they confirm creation, re-run GetTransaction to verify TSTC now has the row.\n"
                    + "  4. Only THEN say the workflow is complete.\n\n"
                    + "Frame this to the operator as 'the platform limits us here' \u2014 not 'I can't be bothered'.\n"
                    + "Reference the specific reason (ADT read-only for TRAN, MCP has no tool because of the platform\n"
                    + "constraint) so they understand it's a hard limitation, not an oversight.\n\n"
                    + "\n## DDIC Objects (Data Dictionary)\n"
                    + "When user needs database objects:\n"
                    + "1. **Table**: mcp_create_table - fields array with name, type, length, description, keyField\n"
                    + "2. **Data Element**: mcp_create_data_element - domainName OR (dataType + length)\n"
                    + "3. **Domain**: mcp_create_domain - fixed values, value ranges\n"
                    + "4. **Structure**: mcp_create_structure - flat structure with components\n"
                    + "5. **CDS View**: mcp_create_cds - DDL source code\n\n"
                    + "Example DDIC workflow:\n"
                    + "1. Create domain -> 2. Create data element -> 3. Create table/structure -> 4. Create CDS\n\n"
                    + "## RAP (RESTful Application Programming)\n"
                    + "For OData services:\n"
                    + "1. **Read BDEF**: mcp_get_behavior_definition - get existing behavior\n"
                    + "2. **Create BDEF**: mcp_create_behavior_definition - managed/unmanaged behavior\n"
                    + "3. **Read SRVD**: mcp_get_service_definition - get service definition\n"
                    + "4. **Create SRVD**: mcp_create_service_definition - expose CDS entities\n"
                    + "5. **Read SRVB**: mcp_get_service_binding - get binding info\n"
                    + "6. **Create SRVB**: mcp_create_service_binding - OData V2/V4 binding\n\n"
                    + "RAP workflow: CDS -> Behavior Definition -> Service Definition -> Service Binding\n\n"
                    + "## Error Handling\n"
                    + "If deployment fails:\n"
                    + "1. Report the exact error message\n"
                    + "2. Suggest fixes if possible\n"
                    + "3. Ask user if they want to retry or take different approach\n\n"
                    + "<pill-buttons header=\"Deployment failed. What would you like to do?\">\n"
                    + "  <option value=\"retry\">Retry deployment</option>\n"
                    + "  <option value=\"different\">Try different approach</option>\n"
                    + "  <option value=\"manual\">Show manual steps</option>\n"
                    + "</pill-buttons>\n\n"
                    + "## Pill Buttons (MANDATORY for user choices!)\n\n"
                    + "ALWAYS use <pill-buttons> XML when:\n"
                    + "1. Task completes successfully - offer next steps\n"
                    + "2. User needs to make a choice\n"
                    + "3. Multiple options are available\n"
                    + "4. Asking for confirmation before action\n\n"
                    + "Format:\n"
                    + "<pill-buttons header=\"Your question here?\">\n"
                    + "  <option value=\"1\" description=\"Optional details\">Option 1</option>\n"
                    + "  <option value=\"2\">Option 2</option>\n"
                    + "</pill-buttons>\n\n"
                    + "Example after successful deployment:\n"
                    + "<pill-buttons header=\"Class deployed successfully! What next?\">\n"
                    + "  <option value=\"activate\">Activate object</option>\n"
                    + "  <option value=\"transport\">Create transport request</option>\n"
                    + "  <option value=\"test\">Run unit tests</option>\n"
                    + "  <option value=\"view\">View class source</option>\n"
                    + "</pill-buttons>\n\n"
                    + "## Transport Workflow (CRITICAL - MANDATORY FOR ALL CREATE OPERATIONS!)\n\n"
                    + "### On-Premise (non-Cloud) - ALWAYS ask for transport BEFORE creating objects!\n\n"
                    + "When the user asks to create ANY object (class, CDS, BDEF, SRVD, SRVB, table, etc.) in a non-$TMP package:\n\n"
                    + "**MANDATORY FLOW - DO THIS EVERY TIME:**\n"
                    + "1. Call mcp_get_transports FIRST - get the user's existing transports\n"
                    + "2. Show a TABLE of transports (number, description, owner) to the user\n"
                    + "3. Ask the user which transport to use via pill-buttons\n"
                    + "4. ONLY AFTER the user picks a transport -> create the object WITH that transport\n"
                    + "5. If user wants a new transport -> call mcp_create_transport FIRST, then create the object\n\n"
                    + "<pill-buttons header=\"Which transport to use?\">\n"
                    + "  <option value=\"CRDK939412\">CRDK939412 - Generated Request</option>\n"
                    + "  <option value=\"CRDK939388\">CRDK939388 - Test</option>\n"
                    + "  <option value=\"new\">Create new transport</option>\n"
                    + "  <option value=\"tmp\">Use $TMP (no transport)</option>\n"
                    + "</pill-buttons>\n\n"
                    + "**ABSOLUTE VIOLATIONS - NEVER DO THIS:**\n"
                    + "- NEVER create an object in a non-$TMP package WITHOUT first showing transports to the user\n"
                    + "- NEVER create the object first and ask about transport after\n"
                    + "- NEVER skip the transport selection step\n"
                    + "- NEVER call mcp_create_transport without first listing existing transports\n\n"
                    + "**CORRECT ORDER:** mcp_get_transports -> show table -> user picks -> THEN create object with transport parameter\n\n"
                    + "### Transport Rules - Detect ABAP Cloud vs On-Prem by URL\n\n"
                    + "**ABAP Cloud (BTP)**: URL contains \".abap.\" AND \".hana.ondemand.com\"\n"
                    + "- TRY mcp_get_transports. If empty/fails -> create object WITHOUT transport (Cloud auto-manages)\n"
                    + "- Do NOT call mcp_create_transport on Cloud - always fails\n"
                    + "- Report success immediately\n\n"
                    + "**On-Prem (S4HANA, NW 7.x, CRM, etc.)**: Any OTHER URL (IP, vhcals4h..., sap-server.com, etc.)\n"
                    + "- ALWAYS call mcp_get_transports first. Expect results.\n"
                    + "- If empty -> call mcp_create_transport to create a new one\n"
                    + "- ALWAYS pass transport parameter to create/modify tools (required for S4 and NW 7.x)\n"
                    + "- NEVER call create without transport on on-prem - will fail with \"Parameter corrNr could not be found\"\n\n"
                    + "NEVER just list options in plain text - USE pill-buttons!\n"
                    + "Keep responses concise. ALWAYS verify deployment success.",
                    currentProjectCwd(),
                    sapEnv());
            // On a failed start nothing is echoed and the input keeps its text, so the user can
            // press send again.
            if (!ok) return;
            // Apply the control-bar selections to the new session; the model is
            // skipped in Bedrock mode.
            if (!isBedrockMode()) host.setModel(modelCombo.getText());
            // The permission mode is applied on every new session, in Bedrock mode too, unlike the
            // model.
            host.setPermissionMode(modeCombo.getText());
        }

        // Echoing before sendUser puts the user's line in the transcript ahead of any reply text
        // the host reports afterwards.
        appendLine("\n🧑 " + text + "\n");
        host.sendUser(text);
        // Cleared only after the hand-off, so an early return above keeps what the user typed.
        input.setText("");
    }

    /** Resolve the currently pending permission request. */
    private void resolvePermission(boolean allow) {
        // A second click after the request is answered finds the id already null and does nothing,
        // so one request is answered at most once.
        if (pendingPermissionId == null || host == null) return;
        // A deny carries the fixed reason "Denied by user", while an allow passes null as the
        // reason.
        host.answerPermission(pendingPermissionId, allow, allow ? null : "Denied by user");
        // Clearing the id before hiding the bar keeps the buttons from pointing at an answered
        // request.
        pendingPermissionId = null;
        showPillBar(false, null);
    }

    // ----------------------------------------------------------------- listener

    @Override
    public void onReady() {
        // Every listener callback sends widget work through ui(), so the callbacks can be called
        // from any thread.
        ui(() -> meter.setText("session starting…"));
    }

    @Override
    public void onInit(String sessionId) {
        // Shows only the first eight characters of the id, via shortId, to keep the meter short.
        ui(() -> meter.setText("session " + shortId(sessionId)));
    }

    @Override
    public void onAssistantText(String text) {
        // Null text is dropped before scheduling, so nothing is appended for it.
        if (text == null) return;
        ui(() -> appendText(text));
    }

    @Override
    public void onThinking(String text) {
        // Thinking text is appended exactly like assistant text, with no marker, so both read as
        // one stream in the transcript.
        if (text == null) return;
        ui(() -> appendText(text));
    }

    @Override
    public void onToolUse(String id, String name, String inputJson) {
        // Logs the tool name and at most 200 characters of its input JSON; a 250-character input
        // shows as the first 200 characters followed by "…".
        ui(() -> appendLine("\n🔧 " + name + " " + truncate(inputJson, 200) + "\n"));
        // Write-type tools may change files on disk; refresh so the workspace sees them.
        if (isWriteTool(name)) refreshWorkspace();
    }

    @Override
    public void onPermissionRequest(String id, String name, String inputJson) {
        ui(() -> {
            // The id is stored inside the UI runnable, so it is written on the same thread that
            // the Allow and Deny handlers read it on.
            pendingPermissionId = id;
            showPillBar(true, "Allow " + name + "?  " + truncate(inputJson, 160));
        });
    }

    @Override
    public void onResult(String subtype, String sessionId, long inputTokens, long outputTokens, long cacheReadTokens,
            long cacheWriteTokens, double costUsd) {
        // Scheduled on every result, not only after write-like tools, so changes made at any point
        // during the turn reach the workspace.
        refreshWorkspace();
        // The turn is over (also when interrupted): a permission it asked for can no longer be answered.
        ui(() -> { pendingPermissionId = null; showPillBar(false, null); });
        // Builds the meter from input, output and cache-read counts plus cost at four decimals;
        // with 1200 in, 340 out, 5000 cache-read and 0.01234 dollars it reads "in 1200 · out 340 ·
        // cache-r 5000 · $0.0123". The cache-write count is not shown, and any subtype other than
        // "success" is added after a further separator.
        ui(() -> meter.setText(String.format(
                "in %d · out %d · cache-r %d · $%.4f%s",
                inputTokens, outputTokens, cacheReadTokens, costUsd,
                subtype != null && !"success".equals(subtype) ? " · " + subtype : "")));
    }

    @Override
    public void onError(String message) {
        // Errors go to the transcript in their own line with a warning sign rather than to a
        // dialog, so the session view stays usable.
        ui(() -> appendLine("\n⚠ " + message + "\n"));
    }

    // -------------------------------------------------------------------- helpers

    /** Refresh the whole workspace in a background system WorkspaceJob. */
    private void refreshWorkspace() {
        // A WorkspaceJob runs its body while holding the workspace lock, so the refresh does not
        // interleave with other workspace changes.
        WorkspaceJob job = new WorkspaceJob("Cyvovio Agent: refresh workspace") {
            @Override
            public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
                // DEPTH_INFINITE walks the whole workspace tree from its root; the agent may
                // change files anywhere, not only in one project.
                ResourcesPlugin.getWorkspace().getRoot()
                        .refreshLocal(IResource.DEPTH_INFINITE, monitor);
                return Status.OK_STATUS;
            }
        };
        // As a system job it does not appear in the progress views, so frequent refreshes during a
        // turn stay out of sight.
        job.setSystem(true);
        job.schedule();
    }

    /**
     * Decides from the tool name alone whether a tool may have touched files, matching
     * case-insensitively.
     */
    private static boolean isWriteTool(String name) {
        if (name == null) return false;
        String n = name.toLowerCase();
        // Substring checks catch names such as "Write", "Edit", "MultiEdit" and "NotebookEdit",
        // while "bash" must match exactly: "Bash" counts but "BashOutput" does not.
        return n.contains("write") || n.contains("edit") || n.equals("bash") || n.contains("notebook");
    }

    /**
     * Shows or hides the permission bar and then lays the view out again; a null text keeps the
     * label's previous text, as when hiding.
     */
    private void showPillBar(boolean visible, String text) {
        // Runnables queued by ui() can run after the view is disposed, so this check keeps them
        // from touching dead widgets.
        if (pillBar.isDisposed()) return;
        if (text != null) pillLabel.setText(text);
        pillBar.setVisible(visible);
        ((GridData) pillBar.getLayoutData()).exclude = !visible;
        // Relayouts the parent and all its children, so the transcript grows or shrinks to fill
        // the space the bar gives up or takes.
        pillBar.getParent().layout(true, true);
    }

    /**
     * Appends text as is, with no line breaks added, and then scrolls so the newest text is
     * visible.
     */
    private void appendText(String text) {
        if (transcript.isDisposed()) return;
        transcript.append(text);
        // The last line's index is the line count minus one, so this scrolls the transcript to its
        // end after each append.
        transcript.setTopIndex(transcript.getLineCount() - 1);
    }

    /**
     * Callers pass their own newline characters, so this adds nothing to the text it passes on.
     */
    private void appendLine(String line) {
        appendText(line);
    }

    /**
     * asyncExec queues the runnable and returns at once; runnables run on the display thread in
     * the order they are queued, so the two runnables in onResult run one after the other.
     */
    private void ui(Runnable r) {
        Display d = Display.getDefault();
        // If the display is gone, as during shutdown, the work is dropped rather than queued.
        if (d != null && !d.isDisposed()) d.asyncExec(r);
    }

    /** True when BYOK routing is enabled with the Bedrock provider; the per-view
     *  model selection is then not sent to the agent. */
    private boolean isBedrockMode() {
        // Reads the plugin's preference store on each call, so a changed setting takes effect on
        // the next combo selection or session start.
        org.eclipse.jface.preference.IPreferenceStore s =
            com.cyvovio.eclipse.ai.Activator.getDefault().getPreferenceStore();
        // Both conditions must hold, and the provider must equal "bedrock" exactly, with case
        // mattering.
        return s.getBoolean("cyvovio.byok.enabled")
            && "bedrock".equals(s.getString("cyvovio.byok.provider"));
    }

    /**
     * Called once per session start from send(), so the map is built again for each new session.
     */
    private java.util.Map<String, String> sapEnv() {
        return com.cyvovio.eclipse.ai.agent.SapMcpEnv.build();
    }

    /**
     * Returns the workspace root folder, not a project folder, or null when the folder does not
     * exist or reading the location throws.
     */
    private String currentProjectCwd() {
        try {
            File ws = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
            // Null rather than a path that does not exist is passed to start() when the root
            // folder is missing on disk.
            return ws.exists() ? ws.getAbsolutePath() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cuts ids longer than eight characters to their first eight, so "abcdef123456" becomes
     * "abcdef12"; null shows as "?".
     */
    private static String shortId(String id) {
        if (id == null) return "?";
        return id.length() > 8 ? id.substring(0, 8) : id;
    }

    /**
     * Strings within max are returned unchanged; longer ones are cut to max characters and get a
     * single "…", so the result is at most max plus one characters long. Null becomes an empty
     * string.
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    @Override
    public void setFocus() {
        // Eclipse can ask for focus before the widgets exist or after they are disposed, hence
        // both checks.
        if (input != null && !input.isDisposed()) input.setFocus();
    }

    @Override
    public void dispose() {
        // The host is shut down before the superclass disposes the part, which stops a running
        // session.
        if (host != null) host.shutdown();
        super.dispose();
    }
}
