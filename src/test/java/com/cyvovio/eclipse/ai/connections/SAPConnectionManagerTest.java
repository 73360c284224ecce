/*
 * Checks that SAP connections saved through a manager are written to a properties file in the data
 * directory and come back in a freshly built manager. It also covers service-key import, which
 * connection counts as effective, and how the SAP Connections and MCP preference pages handle
 * removal, browser login, layout inside a Preferences dialog and disposal while a test is still
 * running. Before each test the test preferences are installed and the connections file is
 * deleted; after each test every connection is removed from the shared instance. The page tests
 * reach private fields and methods by reflection (Ui.field, invoke) and keep the SWT display
 * running through Ui.waitFor.
 */
package com.cyvovio.eclipse.ai.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.CyvovioConstants;
import com.cyvovio.eclipse.ai.StubSap;
import com.cyvovio.eclipse.ai.TestPrefs;
import com.cyvovio.eclipse.ai.Ui;
import com.cyvovio.eclipse.ai.preferences.McpPreferencePage;
import com.cyvovio.eclipse.ai.preferences.SAPConnectionsPreferencePage;

class SAPConnectionManagerTest {

	@BeforeEach
	void fresh() {
		TestPrefs.install();
		// With the file gone, each new SAPConnectionManager starts with no saved connections.
		new File(CyvovioConstants.getDataDir(), "sap-connections.properties").delete();
	}

	/** The page tests save into the plug-in's shared manager; later tests (an ABAP-like prompt in the chat view) must not find them. */
	@AfterEach
	void noConnectionsLeft() {
		SAPConnectionManager mgr = SAPConnectionManager.getInstance();
		mgr.getAllConnections().forEach(c -> mgr.removeConnection(c.getProjectName()));
	}

	@Test
	void savedConnectionIsThereAfterARestartAndARemovedOneIsNot() {
		// A private manager rather than the shared one: reading back through another new
		// SAPConnectionManager proves the values went through the file, not through memory.
		SAPConnectionManager mgr = new SAPConnectionManager();
		AtomicInteger told = new AtomicInteger();
		// Counts change notifications: one for the save and one for the removal give the 2 checked
		// at the end.
		mgr.addConnectionsChangedListener(told::incrementAndGet);
		SAPConnection c = new SAPConnection("DEV_100_DEVELOPER_EN");
		c.setSapUrl("http://127.0.0.1:8000");
		c.setSapClient("100");
		c.setSapUsername("DEVELOPER");
		c.setSapPassword("Devel0per!");
		// With the global path switched off, the connection's own MCP server path is the value
		// stored and read back.
		c.setUseGlobalMcpPath(false);
		c.setMcpServerPath("/opt/mcp/index.js");
		mgr.saveConnection(c);

		SAPConnection back = new SAPConnectionManager().getConnection("DEV_100_DEVELOPER_EN");
		assertEquals("http://127.0.0.1:8000", back.getSapUrl());
		assertEquals("Devel0per!", back.getSapPassword());
		assertEquals("/opt/mcp/index.js", back.getMcpServerPath());
		assertFalse(back.isUseGlobalMcpPath());
		assertTrue(back.isConfigured());

		mgr.removeConnection("DEV_100_DEVELOPER_EN");
		assertNull(new SAPConnectionManager().getConnection("DEV_100_DEVELOPER_EN"));
		// Exactly two notifications, from saveConnection and removeConnection.
		assertEquals(2, told.get());
	}

	@Test
	void importedBtpServiceKeyIsKeptWithItsSecret() {
		SAPConnection c = new SAPConnection("TRL_100_ME_EN");
		// The key carries the OAuth client under "uaa" and the ABAP endpoint; loadFromServiceKey
		// returns true once it has parsed them.
		assertTrue(c.loadFromServiceKey("{\"uaa\":{\"clientid\":\"sb-abap\",\"clientsecret\":\"s3cr3t\","
				+ "\"url\":\"https://acct.authentication.example\"},\"url\":\"https://abc.abap.example\","
				+ "\"endpoints\":{\"abap\":\"https://abc.abap.example\"}}"));
		c.setSapUsername("me@example.org");
		new SAPConnectionManager().saveConnection(c);

		SAPConnection back = new SAPConnectionManager().getConnection("TRL_100_ME_EN");
		assertEquals("https://abc.abap.example", back.getSapUrl());
		assertEquals("https://acct.authentication.example/oauth/token", back.getTokenUrl());
		assertEquals("sb-abap", back.getClientId());
		assertEquals("s3cr3t", back.getClientSecret());
		// Importing a service key switches the connection to SSO authentication.
		assertTrue(back.isSsoAuth());
		assertTrue(back.isConfigured());
	}

	@Test
	void sessionProjectWinsOverTheLastChosenOne() {
		SAPConnectionManager mgr = new SAPConnectionManager();
		mgr.saveConnection(new SAPConnection("A_100_U_EN"));
		mgr.saveConnection(new SAPConnection("B_100_U_EN"));
		// Two connections saved, but no last-chosen preference and no session project, so no
		// connection is picked.
		assertNull(mgr.getEffectiveConnection());
		// The "cyvovio.lastSapProject" preference names the connection getEffectiveConnection
		// falls back to.
		Activator.getDefault().getPreferenceStore().setValue("cyvovio.lastSapProject", "A_100_U_EN");
		assertEquals("A_100_U_EN", mgr.getEffectiveConnection().getProjectName());
		// The session project takes precedence over the preference.
		mgr.setSessionProject("B_100_U_EN");
		assertEquals("B_100_U_EN", mgr.getEffectiveConnection().getProjectName());
	}

	// ── the SAP Connections page ──

	@Test
	void removeOnThePageKeepsTheConnectionShownNext() throws Exception {
		SAPConnectionManager mgr = SAPConnectionManager.getInstance();
		// The page reads the shared instance, so it is emptied first and the table then shows only
		// the three connections below.
		mgr.getAllConnections().forEach(c -> mgr.removeConnection(c.getProjectName()));
		for (String name : List.of("A_100_U_EN", "B_100_U_EN", "C_100_U_EN")) {
			SAPConnection c = new SAPConnection(name);
			c.setSapUrl("http://127.0.0.1:8000");
			c.setSapPassword("pw-" + name);
			mgr.saveConnection(c);
		}
		Shell shell = new Shell(Display.getDefault());
		try {
			SAPConnectionsPreferencePage page = new SAPConnectionsPreferencePage();
			page.createControl(shell);
			List<SAPConnection> all = mgr.getAllConnections();
			((TableViewer) Ui.field(page, "projectTable")).setSelection(new StructuredSelection(all.get(2)), true);
			// removeProject asks for confirmation; the timer presses OK so the reflective call can
			// return.
			pressOkOnDialogs(shell);
			invoke(page, "removeProject");
			// performOk writes the page state back. Reading the first connection from a fresh
			// manager checks that its fields survived the removal, e.g. A_100_U_EN still has
			// password "pw-A_100_U_EN".
			assertTrue(page.performOk());

			SAPConnection first = new SAPConnectionManager().getConnection(all.get(0).getProjectName());
			assertEquals("http://127.0.0.1:8000", first.getSapUrl());
			assertEquals("pw-" + first.getProjectName(), first.getSapPassword());
			assertNull(new SAPConnectionManager().getConnection(all.get(2).getProjectName()));
		} finally {
			// Disposing the shell also stops the pressOkOnDialogs timer, whose run returns once
			// its owner is disposed.
			shell.dispose();
		}
	}

	@Test
	void browserLoginAsksTheTicketForTheConnectionsClient() throws Exception {
		SAPConnectionManager mgr = SAPConnectionManager.getInstance();
		mgr.getAllConnections().forEach(c -> mgr.removeConnection(c.getProjectName()));
		Shell shell = new Shell(Display.getDefault());
		try (StubSap sap = new StubSap()) {
			// The page's connection test starts the stub's MCP server through the global path.
			mgr.setGlobalMcpPath(StubSap.MCP_SERVER);
			SAPConnection c = new SAPConnection("DEV_200_DEVELOPER_EN");
			c.setSapUrl(sap.url);
			c.setSapClient("200");
			c.setSapUsername(StubSap.USER);
			// Browser auth uses no password: the page obtains a reentrance ticket through a
			// browser login instead.
			c.setAuthType("browser");
			mgr.saveConnection(c);
			SAPConnectionsPreferencePage page = new SAPConnectionsPreferencePage();
			page.createControl(shell);
			File log = new File(CyvovioConstants.getLogDir(), "cyvovio.log");
			// Only log bytes written after this point are searched, so a URL logged by an earlier
			// run is never picked up.
			long before = log.length();
			invoke(page, "testConnection");

			// the browser: the user logs on at the ticket URL the page opened, then follows the redirect
			String[] url = new String[1];
			Ui.waitFor("the ticket URL", () -> {
				try {
					byte[] all = Files.readAllBytes(log.toPath());
					String added = new String(all, (int) before, all.length - (int) before, StandardCharsets.UTF_8);
					int at = added.indexOf("[Browser Auth] Reentrance URL: ");
					// 31 is the length of "[Browser Auth] Reentrance URL: "; the URL runs up to
					// the first whitespace.
					url[0] = at < 0 ? null : added.substring(at + 31).split("\\s")[0];
					return url[0] != null;
				} catch (Exception e) {
					return false;
				}
			});
			HttpURLConnection logon = (HttpURLConnection) URI.create(url[0]).toURL().openConnection();
			// Redirects are not followed so that the 302 can be asserted and its Location opened
			// by hand, as a browser would after the user logs on with Basic credentials.
			logon.setInstanceFollowRedirects(false);
			logon.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((StubSap.USER + ":" + StubSap.PASSWORD).getBytes()));
			assertEquals(302, logon.getResponseCode());
			// The Location leads back to the redirect address the page gave out; the 200 there is
			// the ticket being handed over.
			assertEquals(200, ((HttpURLConnection) URI.create(logon.getHeaderField("Location")).toURL().openConnection()).getResponseCode());

			Label status = (Label) Ui.field(page, "statusLabel");
			// The wait ends on failure as well as on success, so a failure shows the status text
			// instead of timing out.
			Ui.waitFor("the connection", () -> status.getText().startsWith("✅ Connected") || status.getText().startsWith("❌"));
			assertTrue(status.getText().startsWith("✅ Connected"), status.getText());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void sapConnectionsPageFitsThePreferencesDialogAndScrollsDownToTestConnection() throws Exception {
		// the Preferences dialog shows another page first, then grows for this one when it is picked
		PreferenceManager pages = new PreferenceManager();
		// A plain first page is shown first, so the dialog is sized for it and must grow when the
		// SAP page is selected.
		pages.addToRoot(new PreferenceNode("first", new PreferencePage("First") {
			@Override
			protected Control createContents(Composite parent) {
				return new Composite(parent, SWT.NONE);
			}
		}));
		SAPConnectionsPreferencePage page = new SAPConnectionsPreferencePage();
		PreferenceNode sap = new PreferenceNode("sap", page);
		pages.addToRoot(sap);
		PreferenceDialog dialog = new PreferenceDialog(null, pages);
		dialog.setBlockOnOpen(false);
		dialog.setSelectedNode("first");
		dialog.open();
		try {
			// Selecting the node is what creates the SAP page inside the dialog.
			dialog.getTreeViewer().setSelection(new StructuredSelection(sap));
			Composite scrolled = page.getControl().getParent();
			while (!(scrolled instanceof ScrolledComposite)) scrolled = scrolled.getParent();
			Composite area = (Composite) ((ScrolledComposite) scrolled).getContent();
			// Content no wider than the visible client area means no horizontal scrolling is
			// needed.
			assertTrue(area.getSize().x <= scrolled.getClientArea().width, "page wider than the dialog: " + area.getSize() + " in " + scrolled.getClientArea());
			Button test = Ui.button(page.getControl(), "Test Connection");
			assertNotCutOff(test, area);

			Combo auth = (Combo) Ui.field(page, "authTypeCombo");
			// Combo.select fires no event, so Selection is sent by hand to make the page rebuild
			// its auth fields before the button is checked again.
			auth.select(3);
			auth.notifyListeners(SWT.Selection, new Event());
			assertNotCutOff(test, area);
		} finally {
			dialog.close();
		}
	}

	@Test
	void closingThePagesBeforeTheirConnectionTestEndsThrowsNothing() throws Exception {
		// MCP ABAP ADT: the attempt fails at once, and its result is still waiting when the dialog closes
		Activator.getDefault().getPreferenceStore().setValue("cyvovio.mcpServerPath", new File("target/no-mcp-server").getAbsolutePath());
		Activator.getDefault().getPreferenceStore().setValue("cyvovio.sapUrl", "http://127.0.0.1:1");
		Shell shell = new Shell(Display.getDefault());
		McpPreferencePage mcpPage = new McpPreferencePage();
		mcpPage.createControl(shell);
		invoke(mcpPage, "testConnection");
		// The pause lets the background attempt finish so its result is queued for the UI thread
		// before the shell goes away; pumpEvents then runs it against disposed widgets.
		Thread.sleep(300);
		shell.dispose();
		pumpEvents(300);

		// SAP Connections: the browser comes back from the login after the dialog closed
		SAPConnection c = new SAPConnection("DEV_100_DEVELOPER_EN");
		c.setSapUrl("http://127.0.0.1:1");
		c.setAuthType("browser");
		SAPConnectionManager.getInstance().saveConnection(c);
		shell = new Shell(Display.getDefault());
		SAPConnectionsPreferencePage page = new SAPConnectionsPreferencePage();
		page.createControl(shell);
		invoke(page, "testConnection");
		Label status = (Label) Ui.field(page, "statusLabel");
		// The status text shows "(port N)" once the page listens for the browser's redirect.
		Ui.waitFor("the browser login", () -> status.getText().contains("(port "));
		// Keeps only the digits, e.g. "(port 51234)" gives 51234; this relies on the port being
		// the only number in the status text.
		String port = status.getText().replaceAll("\\D", "");
		shell.dispose();
		// Acts as the browser returning after the shell was disposed; the listener still has to
		// answer 200.
		assertEquals(200, ((HttpURLConnection) URI.create("http://127.0.0.1:" + port + "/adt/redirect").toURL().openConnection()).getResponseCode());
		pumpEvents(300);
	}

	static void pumpEvents(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition turns true only after the given milliseconds have passed, so Ui.waitFor
		// keeps dispatching events until then.
		Ui.waitFor("the events", () -> System.currentTimeMillis() > end);
	}

	/** Nothing that holds c cuts it off, so the dialog's scrolled page area reaches it. */
	static void assertNotCutOff(Control c, Composite area) {
		// Checks each level from c up to area: a child at y 400 with height 30 inside a parent
		// whose client area is 420 tall fails.
		for (; c != area; c = c.getParent()) {
			Rectangle b = c.getBounds();
			assertTrue(b.y + b.height <= c.getParent().getClientArea().height, c + " is cut off in " + c.getParent());
		}
	}

	static void invoke(Object o, String name) throws ReflectiveOperationException {
		// getDeclaredMethod finds only parameterless methods declared on the object's exact class,
		// not inherited ones.
		Method m = o.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(o);
	}

	/** Presses OK on every dialog that opens over the shell, as long as the shell lives. */
	static void pressOkOnDialogs(Shell owner) {
		Display d = owner.getDisplay();
		// The timer re-arms itself every 100 ms and stops once the owner is disposed; OK is
		// pressed by sending it a Selection event.
		d.timerExec(100, new Runnable() {
			@Override
			public void run() {
				if (owner.isDisposed()) return;
				for (Shell s : d.getShells()) {
					if (s != owner && s.isVisible() && Ui.button(s, "OK") != null) {
						Ui.button(s, "OK").notifyListeners(SWT.Selection, new Event());
					}
				}
				d.timerExec(100, this);
			}
		});
	}
}
