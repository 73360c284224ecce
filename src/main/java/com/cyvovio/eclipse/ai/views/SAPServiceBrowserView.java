/*
 * Browses a project's OData services in an SWT view. The combo offers every project that has an
 * SAP connection or a project mapping, Load Services reads the gateway catalog, and picking a
 * service loads its indented $metadata. Each HTTP call runs on its own daemon thread through run,
 * and its results reach the UI thread through ui, which drops them once the view is disposed.
 * loadServices stores the target and the service rows that loadMetadata later reads by list index,
 * so serviceList and services must stay in the same order.
 */
package com.cyvovio.eclipse.ai.views;

import com.cyvovio.eclipse.ai.connections.SAPConnection;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;
import com.cyvovio.eclipse.ai.preferences.SAPProjectMappingPreferencePage;
import com.cyvovio.eclipse.ai.preferences.SAPProjectMappingPreferencePage.ProjectMapping;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lists the OData services of the chosen project's SAP system (the gateway catalog) and shows a
 * chosen service's $metadata. The system is the project's entry of the SAP project mappings
 * (HTTP URL, client, user), else its SAP connection's service browser URL; the password is the
 * SAP connection's.
 */
public class SAPServiceBrowserView extends ViewPart {

    public static final String ID = "com.cyvovio.eclipse.ai.views.SAPServiceBrowserView";
    static final String CATALOG = "/sap/opu/odata/IWFND/CATALOGSERVICE;v=2/ServiceCollection";
    /**
     * Namespace of the catalog's property fields that text reads.
     */
    private static final String DATASERVICES_NS = "http://schemas.microsoft.com/ado/2007/08/dataservices";

    private Combo projectCombo;
    private org.eclipse.swt.widgets.List serviceList;
    private Text metadataText;
    private Label statusLabel;
    /**
     * One {name, title, path} row per serviceList item, in the same order; changed only on the UI
     * thread.
     */
    private final List<String[]> services = new ArrayList<>();
    /**
     * URL, client, user and password of the last Load Services, so metadata comes from the system
     * the list came from even if the combo changes.
     */
    private String[] target;

    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(new GridLayout(1, false));
        Composite top = new Composite(parent, SWT.NONE);
        top.setLayout(new GridLayout(3, false));
        top.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        new Label(top, SWT.NONE).setText("Project:");
        projectCombo = new Combo(top, SWT.READ_ONLY);
        projectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button load = new Button(top, SWT.PUSH);
        load.setText("Load Services");
        load.addListener(SWT.Selection, e -> loadServices());

        SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        serviceList = new org.eclipse.swt.widgets.List(sash, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        serviceList.addListener(SWT.Selection, e -> loadMetadata());
        metadataText = new Text(sash, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        // The list gets 35 and the metadata 65 parts of the width.
        sash.setWeights(new int[] { 35, 65 });

        statusLabel = new Label(parent, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Connection projects come first; a mapped project that also has a connection appears
        // once.
        Set<String> projects = new LinkedHashSet<>();
        for (SAPConnection c : SAPConnectionManager.getInstance().getAllConnections()) {
            projects.add(c.getProjectName());
        }
        projects.addAll(SAPProjectMappingPreferencePage.deserializeMappings(
                com.cyvovio.eclipse.ai.Activator.getDefault().getPreferenceStore()
                        .getString(SAPProjectMappingPreferencePage.PREF_PROJECT_MAPPINGS)).keySet());
        projectCombo.setItems(projects.toArray(new String[0]));
        // The first project is preselected; with none, loadServices returns at once because
        // nothing is selected.
        if (!projects.isEmpty()) projectCombo.select(0);
        statusLabel.setText(projects.isEmpty() ? "No SAP project: configure one under Preferences > Cyvovio AI" : "");
    }

    private void loadServices() {
        if (projectCombo.getSelectionIndex() < 0) return;
        String[] t = targetFor(projectCombo.getText());
        // Set before the request, so it names the chosen system while loading and after a failure.
        target = t;
        serviceList.removeAll();
        metadataText.setText("");
        services.clear();
        statusLabel.setText("Loading services from " + t[0] + " ...");
        // The worker uses t, a local copy, so the request keeps these values even if target
        // changes meanwhile.
        run(() -> {
            List<String[]> list = listServices(t[0], t[1], t[2], t[3]);
            ui(() -> {
                // Rows and list items are added together on the UI thread so their indexes match.
                services.addAll(list);
                for (String[] s : list) serviceList.add(s[0] + "  " + s[1]);
                statusLabel.setText(list.size() + " services");
            });
        });
    }

    private void loadMetadata() {
        int i = serviceList.getSelectionIndex();
        // Does nothing with no selection or before any Load Services.
        if (i < 0 || target == null) return;
        String[] t = target;
        // The selected index picks the row; its third entry is the service path under which
        // $metadata is read.
        String path = services.get(i)[2];
        statusLabel.setText("Loading " + path + "/$metadata ...");
        run(() -> {
            String xml = fetchMetadata(t[0], t[1], t[2], t[3], path);
            ui(() -> {
                metadataText.setText(xml);
                statusLabel.setText(path);
            });
        });
    }

    private interface Work {
        void run() throws Exception;
    }

    /**
     * Any exception from the work is shown in the status label; as a daemon, the thread does not
     * hold up the JVM's exit.
     */
    private void run(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                ui(() -> statusLabel.setText("Error: " + e.getMessage()));
            }
        }, "sap-service-browser");
        thread.setDaemon(true);
        thread.start();
    }

    private void ui(Runnable r) {
        // Checked before posting and again when the runnable runs, since the view can close in
        // between.
        if (statusLabel.isDisposed()) return;
        statusLabel.getDisplay().asyncExec(() -> {
            if (!statusLabel.isDisposed()) r.run();
        });
    }

    /** URL, client, user, password for a project: its mapping first, then its SAP connection. */
    static String[] targetFor(String project) {
        ProjectMapping m = SAPProjectMappingPreferencePage.getMappingForProject(project);
        SAPConnection c = SAPConnectionManager.getInstance().getConnection(project);
        // URL, client and user each come from the mapping when it has a non-empty value, else from
        // the connection, else are empty; the password comes only from the connection.
        String url = m != null && !m.httpUrl.isEmpty() ? m.httpUrl : c != null ? c.getServiceBrowserUrl() : "";
        String client = m != null && !m.client.isEmpty() ? m.client : c != null ? c.getSapClient() : "";
        String user = m != null && !m.user.isEmpty() ? m.user : c != null ? c.getSapUsername() : "";
        return new String[] { url, client, user, c != null ? c.getSapPassword() : "" };
    }

    /** The gateway catalog: {name, title, service path} per service. */
    static List<String[]> listServices(String baseUrl, String client, String user, String password) throws Exception {
        Document doc = xml(get(baseUrl, CATALOG, client, user, password));
        List<String[]> result = new ArrayList<>();
        // Catalog entries are found by the local name properties in any namespace; a field missing
        // from one becomes an empty string.
        NodeList props = doc.getElementsByTagNameNS("*", "properties");
        for (int i = 0; i < props.getLength(); i++) {
            Element p = (Element) props.item(i);
            String url = text(p, "ServiceUrl");
            result.add(new String[] { text(p, "TechnicalServiceName"), text(p, "Title"),
                    url.startsWith("http") ? URI.create(url).getPath().replaceAll("/$", "") : url });
        }
        return result;
    }

    /** The $metadata of the service at servicePath (e.g. /sap/opu/odata/sap/API_X), indented. */
    static String fetchMetadata(String baseUrl, String client, String user, String password, String servicePath)
            throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        // Indents two spaces per level.
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(xml(get(baseUrl, servicePath + "/$metadata", client, user, password))), new StreamResult(out));
        return out.toString();
    }

    private static String text(Element e, String name) {
        NodeList l = e.getElementsByTagNameNS(DATASERVICES_NS, name);
        return l.getLength() > 0 ? l.item(0).getTextContent() : "";
    }

    private static Document xml(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // The parser rejects any document that has a DOCTYPE declaration.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    private static byte[] get(String baseUrl, String path, String client, String user, String password) throws IOException {
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IOException("no SAP URL for this project (Preferences > Cyvovio AI > SAP Connections or SAP project mappings)");
        }
        // Trailing slashes leave the base URL before the path is added, and sap-client is appended
        // only when a client is set, e.g. client 100 adds ?sap-client=100.
        String url = baseUrl.replaceAll("/+$", "") + path
                + (client != null && !client.isEmpty() ? "?sap-client=" + URLEncoder.encode(client, StandardCharsets.UTF_8) : "");
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        // 15 seconds to connect and 60 to read, given in milliseconds.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        // Basic authentication is sent only when there is a user name; the password is used as
        // given.
        if (user != null && !user.isEmpty()) {
            conn.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        int code = conn.getResponseCode();
        // Any status of 300 or more, redirects included, is an error; tags are removed from the
        // body so an HTML or XML error page reads as text in the status label.
        if (code >= 300) {
            InputStream err = conn.getErrorStream();
            String msg = err != null ? new String(err.readAllBytes(), StandardCharsets.UTF_8) : "";
            throw new IOException("HTTP " + code + " from " + path + (msg.isEmpty() ? "" : ": " + msg.replaceAll("<[^>]+>", " ").trim()));
        }
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Override
    public void setFocus() {
        projectCombo.setFocus();
    }
}
