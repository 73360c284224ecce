/*
 * Drives a ChatView with no workbench: setUp builds a shell, proxies the view site and page, and
 * injects widgets, the shared clients and an agent host into the view's private fields by
 * reflection. Tests then call private view methods through call and read private fields through
 * field. The host override records every user turn and every shutdown in sent. The page proxy
 * records every view id it is asked to show in shown. Connections already in the shared manager
 * are set aside before each test and restored after it, and the MCP client is disconnected after
 * each test and once more after all of them.
 */
package com.cyvovio.eclipse.ai.ui;

import static com.cyvovio.eclipse.ai.Ui.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cyvovio.eclipse.ai.StubBackend;
import com.cyvovio.eclipse.ai.StubSap;
import com.cyvovio.eclipse.ai.TestPrefs;
import com.cyvovio.eclipse.ai.agent.ClaudeAgentHost;
import com.cyvovio.eclipse.ai.api.AnthropicClient;
import com.cyvovio.eclipse.ai.connections.SAPConnection;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;
import com.cyvovio.eclipse.ai.handlers.ExplainCodeHandler;
import com.cyvovio.eclipse.ai.handlers.FixCodeHandler;
import com.cyvovio.eclipse.ai.handlers.ReviewCodeHandler;
import com.cyvovio.eclipse.ai.history.ChatHistoryManager;
import com.cyvovio.eclipse.ai.mcp.McpAbapClient;
import com.cyvovio.eclipse.ai.preferences.PreferenceConstants;
import com.cyvovio.eclipse.ai.support.BugReportDialog;

/** ChatView's SAP, proposal, pill, bug report, template, SSO and editor-command jobs, on a view without a workbench. */
class ChatViewSapTest {

	/**
	 * API key put into the preferences for every test; the bug report test swaps in another key to
	 * get a refusal, then restores this one.
	 */
	static final String KEY = "ori_5a7c0d2e9b4f4c1a8e3d6b0f2a9c7e15";
	/**
	 * One SAP server stub is shared by all tests; it is started before the first test and closed
	 * after the last.
	 */
	static StubSap sap;
	/**
	 * The manager is a singleton, so connections saved here outlive a test unless tearDown removes
	 * them.
	 */
	final SAPConnectionManager mgr = SAPConnectionManager.getInstance();
	final List<String> sent = new CopyOnWriteArrayList<>(); // what the sidecar was told: turns, "(shutdown)"
	final List<String> shown = new ArrayList<>(); // the views the page was asked to show
	PreferenceStore prefs;
	/**
	 * Connections that were in the manager before the test; setUp removes them and tearDown saves
	 * them back.
	 */
	List<SAPConnection> kept;
	Shell shell;
	ChatView view;
	Browser browser;
	Combo combo;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("java.awt.headless", "true"); // the SSO page is not opened in a real browser
		sap = new StubSap();
	}

	@AfterAll
	static void stop() {
		McpAbapClient.getInstance().disconnect();
		sap.close();
	}

	@BeforeEach
	void setUp() throws Exception {
		// A fresh preference store; the key and MCP server path are set before the view reads
		// them.
		prefs = TestPrefs.install();
		prefs.setValue("cyvovio.apiKey", KEY);
		prefs.setValue(PreferenceConstants.MCP_SERVER_PATH, StubSap.MCP_SERVER);
		// Clears the shared manager so each test sees only the connections it saves itself.
		kept = mgr.getAllConnections();
		kept.forEach(c -> mgr.removeConnection(c.getProjectName()));
		shell = new Shell(Display.getDefault());
		view = new ChatView();
		// Every method of the page proxy records its first argument as a shown view id and returns
		// the view, so show requests from the view or the handlers end up in shown.
		IWorkbenchPage page = proxy(IWorkbenchPage.class, (m, a) -> {
			shown.add((String) a[0]);
			return view;
		});
		// The site answers getShell with the shell and every other method with the page.
		view.init(proxy(IViewSite.class, (m, a) -> m.getName().equals("getShell") ? shell : page));
		// The widgets are created directly on the shell and set into the view's fields, since
		// createPartControl is never called here.
		browser = new Browser(shell, SWT.NONE);
		combo = new Combo(shell, SWT.READ_ONLY);
		set("chatBrowser", browser);
		set("sapProjectCombo", combo);
		set("modelCombo", new Combo(shell, SWT.READ_ONLY));
		set("chatDisplay", new StyledText(shell, SWT.NONE));
		set("inputField", new Text(shell, SWT.MULTI));
		for (String b : new String[] { "sendButton", "attachButton", "stopButton" }) set(b, new Button(shell, SWT.PUSH));
		set("statusLabel", new Label(shell, SWT.NONE));
		set("client", AnthropicClient.getInstance());
		set("historyManager", ChatHistoryManager.getInstance());
		set("sdkHost", new ClaudeAgentHost(null) {
			@Override
			public boolean isRunning() {
				return true;
			}

			@Override
			public void sendUser(String text) {
				sent.add(text);
			}

			@Override
			public void setModel(String model) {
			}

			@Override
			public void shutdown() {
				sent.add("(shutdown)");
			}
		});
		// Callbacks are registered before the chat page is loaded; the tests later click page
		// elements and expect the view to react.
		call("registerBrowserCallbacks");
		call("initializeChatHtml");
	}

	@AfterEach
	void tearDown() {
		// Disposing the shell also disposes every widget made on it and ends the answerDialogs
		// timer, which checks shell.isDisposed.
		shell.dispose();
		McpAbapClient.getInstance().disconnect();
		mgr.setSessionProject(null);
		mgr.getAllConnections().forEach(c -> mgr.removeConnection(c.getProjectName()));
		// Restores the connections set aside in setUp.
		kept.forEach(mgr::saveConnection);
	}

	@Test
	void theComboListsTheConnectionsAndConnectsThePickedProject() {
		save("CVT_DEV", StubSap.PASSWORD);
		save("CVT_QAS", null);
		call("refreshSapProjectCombo");
		// The placeholder comes first; a project with a password gets a white marker, and one
		// without a password is flagged as needing one.
		assertArrayEquals(new String[] { "🔌 Select SAP...", "⚪ CVT_DEV", "🟨 CVT_QAS (enter password)" }, combo.getItems());
		// stripStatusIndicator turns a combo item back into the bare project name; the third item
		// yields CVT_QAS.
		assertEquals("CVT_QAS", call("stripStatusIndicator", combo.getItem(2)));

		// Connecting the incomplete project only reports it in the chat. The complete project
		// connects asynchronously, so the test waits for the green marker.
		call("connectToSapProject", "CVT_QAS");
		assertTrue(chat().contains("Project CVT_QAS is not fully configured"), chat());
		call("connectToSapProject", "CVT_DEV");
		waitFor("the connection", () -> "🟢 CVT_DEV".equals(combo.getText()));
		assertEquals("CVT_DEV", McpAbapClient.getInstance().getConnectedProject());
	}

	@Test
	void anEditorOfAnotherProjectSwitchesTheCombo() {
		save("CVT_DEV", StubSap.PASSWORD);
		save("CVT_QAS", StubSap.PASSWORD);
		call("refreshSapProjectCombo");
		// Each proxy returns the next link for any method: reference to editor, editor to input,
		// input to resource, resource to project. The project answers CVT_QAS to every method, its
		// name included.
		IProject project = proxy(IProject.class, (m, a) -> "CVT_QAS");
		IResource file = proxy(IResource.class, (m, a) -> project);
		IEditorInput input = proxy(IEditorInput.class, (m, a) -> file);
		IEditorPart editor = proxy(IEditorPart.class, (m, a) -> input);
		IWorkbenchPartReference ref = proxy(IWorkbenchPartReference.class, (m, a) -> editor);
		List<String> picked = new ArrayList<>();
		combo.addListener(SWT.Selection, e -> picked.add(combo.getText()));
		// The same reference is handled twice, yet picked must end with exactly one Selection
		// event.
		call("handlePartRef", ref); // activated
		call("handlePartRef", ref); // brought to top
		waitFor("the combo to follow", () -> "⚪ CVT_QAS".equals(combo.getText()));
		// readAndDispatch returns false once nothing is queued, so any late Selection event lands
		// in picked before the assertion.
		waitFor("the queued events", () -> !Display.getDefault().readAndDispatch());
		assertEquals(List.of("⚪ CVT_QAS"), picked);
	}

	@Test
	void anAbapPromptPicksTheOnlySapProjectAndOtherwiseAsksForOne() {
		save("CVT_DEV", StubSap.PASSWORD);
		call("refreshSapProjectCombo");
		ChatHistoryManager history = ChatHistoryManager.getInstance();
		history.startNewChat();
		// A question with no ABAP content leaves the combo on the placeholder. The ABAP prompt
		// then selects the only saved project, stores it in the preferences and makes it the
		// effective connection.
		view.sendMessage("a classic question");
		assertEquals(0, combo.getSelectionIndex());
		// A partially streamed answer is still open when the project switch shuts the session
		// down; the expected history keeps this cut-off text.
		call("updateStreamingAssistantMessage", "A classic ans");
		view.sendMessage("activate class ZCL_DEMO_GREETER");
		assertEquals("⚪ CVT_DEV", combo.getText());
		assertEquals("CVT_DEV", prefs.getString("cyvovio.lastSapProject"));
		assertEquals("CVT_DEV", mgr.getEffectiveConnection().getProjectName());
		// The project switch shuts the host down between the two turns.
		assertEquals(List.of("a classic question", "(shutdown)", "activate class ZCL_DEMO_GREETER"), sent);
		waitFor("the queued events", () -> !Display.getDefault().readAndDispatch());
		assertFalse(((Label) field(view, "statusLabel")).getText().contains("queued"), "the shut-down session's turn is not counted");
		assertEquals(List.of("a classic question", "A classic ans", "activate class ZCL_DEMO_GREETER"),
				history.loadChat(history.getCurrentChatId()).stream().map(m -> m.content).toList(), "the cut-off answer is kept");
		waitFor("the connection", () -> "🟢 CVT_DEV".equals(combo.getText()));

		// With two projects saved and the placeholder selected, an ABAP prompt cannot pick a
		// project. It asks for one and sends nothing, so sent keeps its three entries.
		save("CVT_QAS", StubSap.PASSWORD);
		combo.select(0);
		view.sendMessage("activate class ZCL_DEMO_GREETER");
		assertTrue(chat().contains("Please select an SAP project"), chat());
		assertEquals(3, sent.size());
	}

	@Test
	void anAcceptedProposalIsDeployedIntoSapAndARejectedOneIsNot() {
		save("CVT_DEV", StubSap.PASSWORD);
		McpAbapClient mcp = McpAbapClient.getInstance();
		// Connects directly through the MCP client so the proposals can be deployed.
		assertTrue(mcp.reconnectForProject("CVT_DEV").startsWith("Connected"));

		// /test-buttons renders a sample proposal for ZCL_TEST_PROPOSAL, with accept and reject
		// buttons.
		view.sendMessage("/test-buttons");
		click(".accept-btn");
		waitFor("the class deployment", () -> view.pendingProposals.isEmpty() && chat().contains("Deployment result:"));
		assertTrue(mcp.getClass("ZCL_TEST_PROPOSAL").contains("Hello from test proposal!"));

		// A nanosecond-based id sets this proposal's element apart from earlier ones, so the
		// selector matches only it.
		String id = "m" + System.nanoTime();
		view.appendMethodModificationProposal(id, "ZCL_DEMO_GREETER", "greet", "    rv_text = |Hi, { mv_name }!|.", "$TMP",
				null, "METHOD greet.");
		click("#proposal-" + id + " .accept-btn");
		waitFor("the method deployment", () -> view.pendingProposals.isEmpty());
		String greeter = mcp.getClass("ZCL_DEMO_GREETER");
		// Only greet is replaced; the deployed class still contains its constructor.
		assertTrue(greeter.contains("rv_text = |Hi, { mv_name }!|.") && greeter.contains("METHOD constructor"), greeter);

		view.sendMessage("/test-buttons");
		click(".reject-btn");
		waitFor("the rejection", () -> view.pendingProposals.isEmpty() && chat().contains("Proposal rejected for ZCL_TEST_PROPOSAL"));
	}

	@Test
	void aFailedDeploymentIsRetriedFromItsButton() {
		view.sendMessage("/test-buttons");
		click(".accept-btn");
		// With no saved connection the first deployment fails and the proposal stays pending.
		// After connecting, clicking the button again deploys it.
		waitFor("the failure", () -> chat().contains("Deployment failed") && view.pendingProposals.size() == 1);
		save("CVT_DEV", StubSap.PASSWORD);
		assertTrue(McpAbapClient.getInstance().reconnectForProject("CVT_DEV").startsWith("Connected"));

		click("button.accept-btn");
		waitFor("the retried deployment", () -> view.pendingProposals.isEmpty() && chat().contains("Deployment result:"));
	}

	@Test
	void aPillChoiceAndACustomAnswerAreSentAsTheReply() {
		// /test-pills renders a sample pill question. Clicking a pill sends the choice prefixed by
		// the question header and followed by an initiator tag.
		view.sendMessage("/test-pills");
		click(".pill-button");
		waitFor("the pill's reply", () -> sent.size() == 1);
		assertEquals("For \"Which database should we use?\": MongoDB | Initiator: PillButton", sent.get(0));
		js("var i = document.querySelector('.pill-custom-input input'); if (!i) return false;"
				+ " i.value = 'MariaDB <b>'; i.parentNode.querySelector('.pill-custom-submit').click(); return true;");
		waitFor("the custom reply", () -> sent.size() == 2);
		// A custom answer is sent exactly as typed, markup characters included, with no header or
		// tag.
		assertEquals("MariaDB <b>", sent.get(1));
		// Header and value contain quotes, yet a click must still send a reply, and the reply uses
		// the option's text rather than its value attribute.
		call("appendAssistantMessageHtml", "<pill-buttons header=\"Whose?\">\n  <option value=\"o'brien\">O'Brien's</option>\n</pill-buttons>");
		click(".pill-button");
		waitFor("the quoted pill's reply", () -> sent.size() == 3);
		assertEquals("For \"Whose?\": O'Brien's | Initiator: PillButton", sent.get(2));
	}

	@Test
	void aBugReportIsSentAndAnsweredWithItsCaseCodeOrRefused() throws Exception {
		try (StubBackend backend = new StubBackend()) {
			prefs.setValue("cyvovio.backendUrl", backend.url);
			// This other key makes the first send fail with HTTP 401. Restoring KEY makes the
			// second send succeed with case code BR-0001.
			prefs.setValue("cyvovio.apiKey", "ori_00000000000000000000000000000000");
			BugReportDialog dialog = new BugReportDialog(shell, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			((Text) field(dialog, "descriptionText")).setText("Deploy shows no transport");
			((Text) field(dialog, "emailText")).setText("dev@example.test");
			assertTrue(((Label) field(dialog, "previewLabel")).getText().contains("• Contact: dev@example.test"));
			Label status = (Label) field(dialog, "statusLabel");
			// buttonPressed is called reflectively with id 0, which is the OK button id in JFace
			// dialogs.
			Method press = dialog.getClass().getDeclaredMethod("buttonPressed", int.class);
			press.setAccessible(true);
			press.invoke(dialog, 0);
			waitFor("the refusal", () -> status.getText().startsWith("❌ Failed: HTTP 401"));
			prefs.setValue("cyvovio.apiKey", KEY);
			press.invoke(dialog, 0);
			waitFor("the case code", () -> status.getText().contains("BR-0001"));
		}
	}

	@Test
	void aTemplateChoiceAndAQuickActionSendTheirPrompts() {
		// A section header with an empty description sends nothing; the Singleton entry sends a
		// prompt built from its name and description.
		call("handleTemplateSelection", "💎 ABAP", "── Classes ──", "");
		call("handleTemplateSelection", "💎 ABAP", "Singleton Class", "ABAP Singleton design pattern");
		call("sendQuickAction", "Please find potential bugs in the current file");
		// Two sends in total: the template prompt, then the quick action text unchanged.
		assertEquals(2, sent.size());
		assertTrue(sent.get(0).startsWith("Create a Singleton Class (ABAP Singleton design pattern)."), sent.get(0));
		assertEquals("Please find potential bugs in the current file", sent.get(1));
	}

	@Test
	void theSsoPasscodeIsAskedForStoredAndThenTheProjectReconnects() {
		// An SSO connection whose token URL points at the server stub; the chat later reports the
		// reconnect as refused.
		SAPConnection btp = save("CVT_BTP", null);
		btp.setAuthType("sso");
		btp.setTokenUrl(sap.url + "/oauth/token");
		btp.setClientId("sb-client");
		btp.setClientSecret("secret");
		mgr.saveConnection(btp);
		mgr.setSessionProject("CVT_BTP");
		List<String> asked = new ArrayList<>();
		// The answering timer is armed first because the dialog opens inside the call below.
		answerDialogs(asked, "PC-4711");
		call("openSsoPasscodeDialog");
		// The dialog's labels must show the passcode URL built from the SAP URL.
		assertTrue(asked.stream().anyMatch(s -> s.endsWith("SSO URL: " + sap.url + "/passcode")), asked.toString());
		assertEquals("PC-4711", mgr.getConnection("CVT_BTP").getSsoPasscode());
		waitFor("the reconnect", () -> chat().contains("SSO passcode saved. Reconnecting") && chat().contains("refused"));
	}

	@Test
	void theServicesButtonOpensTheServiceBrowserView() throws Exception {
		call("openSAPServiceBrowser");
		// plugin.xml is read from the working directory; the view id recorded by the page proxy
		// must be declared there with the service browser class.
		String xml = Files.readString(Path.of("plugin.xml"));
		assertTrue(xml.matches("(?s).*<view id=\"" + shown.get(0)
				+ "\"[^>]*class=\"com.cyvovio.eclipse.ai.views.SAPServiceBrowserView\".*"), shown.toString());
	}

	@Test
	void explainFixAndReviewSendTheEditorSelectionToTheChat() throws Exception {
		String code = "METHOD greet.\n  rv_text = 'Hi'.\nENDMETHOD.";
		// Offset 4 skips the four characters of the first line, so the selection is exactly the
		// code.
		TextSelection selection = new TextSelection(new Document("* x\n" + code), 4, code.length());
		ISelectionProvider provider = proxy(ISelectionProvider.class, (m, a) -> selection);
		IWorkbenchPage page = view.getSite().getPage();
		// The context supplies the active editor, whose selection provider yields the selection,
		// and the window, whose proxy returns the test page for any method.
		EvaluationContext context = new EvaluationContext(null, new Object());
		context.addVariable(ISources.ACTIVE_EDITOR_NAME, proxy(ITextEditor.class, (m, a) -> provider));
		context.addVariable(ISources.ACTIVE_WORKBENCH_WINDOW_NAME, proxy(IWorkbenchWindow.class, (m, a) -> page));
		ExecutionEvent event = new ExecutionEvent(null, Map.of(), null, context);
		new ExplainCodeHandler().execute(event);
		new FixCodeHandler().execute(event);
		new ReviewCodeHandler().execute(event);
		String block = ":\n\n```\n" + code + "\n```";
		assertEquals(List.of("Please explain this code" + block, "Please fix any issues in this code" + block,
				"Please review this code and suggest improvements" + block), sent);
		// Each handler asks the page to show the chat view once.
		assertEquals(List.of(ChatView.ID, ChatView.ID, ChatView.ID), shown);
	}

	// ── helpers ──

	/** A connection to the SAP stand-in, saved; without a password it is not fully configured. */
	SAPConnection save(String project, String password) {
		SAPConnection c = new SAPConnection(project);
		c.setSapUrl(sap.url);
		c.setSapClient("100");
		c.setSapUsername(StubSap.USER);
		c.setSapPassword(password);
		mgr.saveConnection(c);
		return c;
	}

	/**
	 * The view's plain-text transcript, which the tests search for status messages.
	 */
	String chat() {
		StyledText display = (StyledText) field(view, "chatDisplay");
		return display.getText();
	}

	/** Clicks the last (newest) element the selector finds in the chat page, once the page shows it. */
	void click(String selector) {
		// Polls until the script reports a click, since the chat page may not yet show the
		// element.
		waitFor(selector, () -> Boolean.TRUE.equals(js("var a = document.querySelectorAll(\"" + selector
				+ "\"); if (!a.length) return false; a[a.length - 1].click(); return true;")));
	}

	/**
	 * evaluate returns the script's return value; a failure counts as null, so waitFor keeps
	 * polling.
	 */
	Object js(String script) {
		try {
			return browser.evaluate(script);
		} catch (RuntimeException e) {
			return null; // the page is being replaced
		}
	}

	/** Answers every dialog that opens over the view: notes its labels, types the answer, presses OK. */
	void answerDialogs(List<String> labels, String answer) {
		Display d = Display.getDefault();
		// Reschedules itself every 100 ms until the test shell is disposed, so dialogs that open
		// later are also answered.
		d.timerExec(100, new Runnable() {
			@Override
			public void run() {
				if (shell.isDisposed()) return;
				for (Shell s : d.getShells()) {
					// Every visible shell other than the test shell is treated as a dialog.
					if (s != shell && s.isVisible() && !s.isDisposed()) answer(s, labels, answer);
				}
				d.timerExec(100, this);
			}
		});
	}

	/**
	 * Walks the whole widget tree: every label text is recorded and every text field gets the
	 * answer. The last button labelled OK is then pressed by sending it a Selection event.
	 */
	static void answer(Shell dialog, List<String> labels, String answer) {
		List<Control> all = new ArrayList<>();
		collect(dialog, all);
		Button ok = null;
		for (Control c : all) {
			if (c instanceof Label l) labels.add(l.getText());
			if (c instanceof Text t) t.setText(answer);
			if (c instanceof Button b && "OK".equals(b.getText())) ok = b;
		}
		if (ok != null) ok.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	static void collect(Control c, List<Control> all) {
		all.add(c);
		// Depth-first, with each parent before its children.
		if (c instanceof org.eclipse.swt.widgets.Composite p) for (Control k : p.getChildren()) collect(k, all);
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> answer) {
		// Object methods are answered here, so proxies can be stored and compared by identity;
		// every other method goes to answer.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, m, a) -> switch (m.getName()) {
			case "hashCode" -> System.identityHashCode(self);
			case "equals" -> self == a[0];
			case "toString" -> type.getSimpleName();
			default -> answer.apply(m, a);
		});
	}

	void set(String name, Object value) {
		try {
			// Only fields declared on ChatView itself are found, not inherited ones.
			Field f = ChatView.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(view, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object field(Object owner, String name) {
		try {
			// Looks only in the owner's runtime class, so fields declared in a superclass are not
			// found.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	Object call(String name, Object... args) {
		// Matches on name and argument count only, and takes the first declared method that fits.
		for (Method m : ChatView.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(view, args);
				} catch (ReflectiveOperationException e) {
					// Reports the exception the view method threw rather than the reflective
					// wrapper.
					throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
				}
			}
		}
		// No declared method has that name and argument count.
		throw new IllegalArgumentException(name);
	}
}
