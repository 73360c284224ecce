package com.cyvovio.eclipse.ai.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.CyvovioConstants;
import com.cyvovio.eclipse.ai.TestPrefs;

class SAPConnectionManagerTest {

	@BeforeEach
	void fresh() {
		TestPrefs.install();
		new File(CyvovioConstants.getDataDir(), "sap-connections.properties").delete();
	}

	@Test
	void savedConnectionIsThereAfterARestartAndARemovedOneIsNot() {
		SAPConnectionManager mgr = new SAPConnectionManager();
		AtomicInteger told = new AtomicInteger();
		mgr.addConnectionsChangedListener(told::incrementAndGet);
		SAPConnection c = new SAPConnection("DEV_100_DEVELOPER_EN");
		c.setSapUrl("http://127.0.0.1:8000");
		c.setSapClient("100");
		c.setSapUsername("DEVELOPER");
		c.setSapPassword("Devel0per!");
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
		assertEquals(2, told.get());
	}

	@Test
	void importedBtpServiceKeyIsKeptWithItsSecret() {
		SAPConnection c = new SAPConnection("TRL_100_ME_EN");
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
		assertTrue(back.isSsoAuth());
		assertTrue(back.isConfigured());
	}

	@Test
	void sessionProjectWinsOverTheLastChosenOne() {
		SAPConnectionManager mgr = new SAPConnectionManager();
		mgr.saveConnection(new SAPConnection("A_100_U_EN"));
		mgr.saveConnection(new SAPConnection("B_100_U_EN"));
		assertNull(mgr.getEffectiveConnection());
		Activator.getDefault().getPreferenceStore().setValue("cyvovio.lastSapProject", "A_100_U_EN");
		assertEquals("A_100_U_EN", mgr.getEffectiveConnection().getProjectName());
		mgr.setSessionProject("B_100_U_EN");
		assertEquals("B_100_U_EN", mgr.getEffectiveConnection().getProjectName());
	}
}
