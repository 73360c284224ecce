/*
 * Checks the service browser's static helpers against a SAP server stub. A saved project mapping
 * and a saved connection with the password let targetFor produce four values, and those values
 * feed both listServices and fetchMetadata.
 */
package com.cyvovio.eclipse.ai.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.cyvovio.eclipse.ai.StubSap;
import com.cyvovio.eclipse.ai.TestPrefs;
import com.cyvovio.eclipse.ai.connections.SAPConnection;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;
import com.cyvovio.eclipse.ai.preferences.SAPProjectMappingPreferencePage;
import com.cyvovio.eclipse.ai.preferences.SAPProjectMappingPreferencePage.ProjectMapping;

class SAPServiceBrowserViewTest {

	@Test
	void listsTheServicesOfAMappedProjectAndShowsOnesMetadata() throws Exception {
		TestPrefs.install();
		try (StubSap sap = new StubSap()) {
			// The mapping supplies URL, client and user, and the connection below adds the
			// password.
			SAPProjectMappingPreferencePage.saveMapping(new ProjectMapping("DEV_100_DEVELOPER_EN", sap.url, "100", StubSap.USER));
			SAPConnection c = new SAPConnection("DEV_100_DEVELOPER_EN");
			c.setSapPassword(StubSap.PASSWORD);
			SAPConnectionManager.getInstance().saveConnection(c);

			String[] t = SAPServiceBrowserView.targetFor("DEV_100_DEVELOPER_EN");
			List<String[]> services = SAPServiceBrowserView.listServices(t[0], t[1], t[2], t[3]);
			// Each service row holds its name at index 0 and its service path at index 2; the path
			// is then used to fetch the metadata.
			String[] flights = services.stream().filter(s -> s[0].equals("ZDEMO_FLIGHT_SRV")).findFirst().orElseThrow();
			assertEquals("/sap/opu/odata/sap/ZDEMO_FLIGHT_SRV", flights[2]);
			String metadata = SAPServiceBrowserView.fetchMetadata(t[0], t[1], t[2], t[3], flights[2]);
			assertTrue(metadata.contains("<EntitySet ") && metadata.contains("Name=\"Flights\""), metadata);
		}
	}
}
