package com.cyvovio.eclipse.ai.connections;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.CyvovioConstants;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import com.cyvovio.eclipse.ai.preferences.PreferenceConstants;
import com.cyvovio.eclipse.ai.security.SecureStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Holds one SAPConnection per project, kept across restarts in {@code sap-connections.properties}
 * under the data folder (passwords and client secrets through SecureStore), and the global MCP
 * settings in the preference store. The same live objects are handed out each time.
 */
public class SAPConnectionManager {
    private static final CyvovioLogger logger = CyvovioLogger.getInstance();
    private static final String FILE = "sap-connections.properties";
    private static final String ABAP_NATURE = "com.sap.adt.abapnature";
    private static final String MCP_CRUD_ENABLED = "cyvovio.mcpCrudEnabled";
    private static final String AUTO_TRANSPORT_ENABLED = "cyvovio.autoTransportEnabled";
    private static final String AI_CODEGEN_ENABLED = "cyvovio.aiCodeGenEnabled";
    private static SAPConnectionManager instance;

    /** Told when a connection is saved, added or removed; may be called on any thread. */
    @FunctionalInterface
    public interface ConnectionsChangedListener {
        void onConnectionsChanged();
    }

    private final List<SAPConnection> connections = new CopyOnWriteArrayList<>();
    private final List<ConnectionsChangedListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String sessionProject;

    public static synchronized SAPConnectionManager getInstance() {
        if (instance == null) {
            instance = new SAPConnectionManager();
        }
        return instance;
    }

    SAPConnectionManager() {
        load();
    }

    public List<SAPConnection> getAllConnections() {
        return new ArrayList<>(connections);
    }

    public List<SAPConnection> getConfiguredConnections() {
        List<SAPConnection> result = new ArrayList<>();
        for (SAPConnection c : connections) {
            if (c.isConfigured()) result.add(c);
        }
        return result;
    }

    public SAPConnection getConnection(String projectName) {
        for (SAPConnection c : connections) {
            if (c.getProjectName() != null && c.getProjectName().equals(projectName)) return c;
        }
        return null;
    }

    /** The connection of the session's project, else of the last chosen project; null if neither. */
    public SAPConnection getEffectiveConnection() {
        String project = sessionProject;
        if (project == null || project.isEmpty()) {
            project = prefs().getString(PreferenceConstants.LAST_SAP_PROJECT);
        }
        return project == null || project.isEmpty() ? null : getConnection(project);
    }

    public void setSessionProject(String projectName) {
        sessionProject = projectName;
    }

    public synchronized void saveConnection(SAPConnection conn) {
        SAPConnection old = getConnection(conn.getProjectName());
        if (old == null) {
            connections.add(conn);
        } else if (old != conn) {
            connections.set(connections.indexOf(old), conn);
        }
        store();
        fireChanged();
    }

    public synchronized void removeConnection(String projectName) {
        SAPConnection old = getConnection(projectName);
        if (old != null) {
            connections.remove(old);
            SecureStore.put(secretKey("password", projectName), "");
            SecureStore.put(secretKey("clientSecret", projectName), "");
            store();
            fireChanged();
        }
    }

    /** Adds a connection for every open ABAP project of the workspace that has none yet. */
    public synchronized void syncWithWorkspace() {
        boolean added = false;
        try {
            for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                if (p.isOpen() && p.hasNature(ABAP_NATURE) && getConnection(p.getName()) == null) {
                    connections.add(new SAPConnection(p.getName()));
                    autoDetectFromAdtProject(p.getName());
                    added = true;
                }
            }
        } catch (Exception e) {
            logger.debug("SAP-CONN", "workspace sync skipped: " + e.getMessage());
        }
        if (added) {
            store();
            fireChanged();
        }
    }

    /**
     * Fills empty client and user of the project's connection from its ADT destination, else from
     * the project name (SID_CLIENT_USER_LANG). The URL is left to the user.
     */
    public void autoDetectFromAdtProject(String projectName) {
        SAPConnection conn = getConnection(projectName);
        if (conn == null) return;
        String client = null;
        String user = null;
        try {
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
            Class<?> abapProject = Class.forName("com.sap.adt.tools.core.project.IAbapProject");
            Object adt = project.getAdapter(abapProject);
            if (adt != null) {
                Object dest = adt.getClass().getMethod("getDestinationData").invoke(adt);
                client = (String) dest.getClass().getMethod("getClient").invoke(dest);
                user = (String) dest.getClass().getMethod("getUser").invoke(dest);
            }
        } catch (Throwable e) {
            logger.debug("SAP-CONN", "ADT destination not readable for " + projectName + ": " + e);
        }
        if (conn.getSapClient().isEmpty()) {
            conn.setSapClient(client != null && !client.isEmpty() ? client : conn.getClientFromProjectName());
        }
        if (conn.getSapUsername().isEmpty()) {
            conn.setSapUsername(user != null && !user.isEmpty() ? user : conn.getUsernameFromProjectName());
        }
    }

    public void addConnectionsChangedListener(ConnectionsChangedListener l) {
        listeners.add(l);
    }

    public void removeConnectionsChangedListener(ConnectionsChangedListener l) {
        listeners.remove(l);
    }

    private void fireChanged() {
        for (ConnectionsChangedListener l : listeners) {
            try {
                l.onConnectionsChanged();
            } catch (Exception e) {
                logger.warn("SAP-CONN", "connections listener failed: " + e.getMessage());
            }
        }
    }

    // ── Global MCP settings ──

    public String getGlobalMcpPath() { return prefs().getString(PreferenceConstants.MCP_SERVER_PATH); }
    public void setGlobalMcpPath(String path) { prefs().setValue(PreferenceConstants.MCP_SERVER_PATH, path); }
    public boolean isMcpEnabled() { return prefs().getBoolean(PreferenceConstants.MCP_ENABLED); }
    public void setMcpEnabled(boolean on) { prefs().setValue(PreferenceConstants.MCP_ENABLED, on); }
    public boolean isMcpCrudEnabled() { return prefs().getBoolean(MCP_CRUD_ENABLED); }
    public void setMcpCrudEnabled(boolean on) { prefs().setValue(MCP_CRUD_ENABLED, on); }
    public boolean isAutoTransportEnabled() { return prefs().getBoolean(AUTO_TRANSPORT_ENABLED); }
    public void setAutoTransportEnabled(boolean on) { prefs().setValue(AUTO_TRANSPORT_ENABLED, on); }
    public boolean isAiCodeGenEnabled() { return prefs().getBoolean(AI_CODEGEN_ENABLED); }
    public void setAiCodeGenEnabled(boolean on) { prefs().setValue(AI_CODEGEN_ENABLED, on); }

    private static IPreferenceStore prefs() {
        return Activator.getDefault().getPreferenceStore();
    }

    // ── Persistence ──

    private static String secretKey(String what, String projectName) {
        return "cyvovio.sap." + what + "." + projectName;
    }

    private static File file() {
        return new File(CyvovioConstants.getDataDir(), FILE);
    }

    private void load() {
        File f = file();
        if (!f.exists()) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (Exception e) {
            logger.error("SAP-CONN", "could not read " + f + ": " + e.getMessage());
            return;
        }
        for (int i = 0; p.getProperty(i + ".projectName") != null; i++) {
            String k = i + ".";
            SAPConnection c = new SAPConnection(p.getProperty(k + "projectName"));
            c.setSapUrl(p.getProperty(k + "sapUrl"));
            c.setSapHttpUrl(p.getProperty(k + "sapHttpUrl"));
            c.setIpOverride(p.getProperty(k + "ipOverride"));
            c.setSapClient(p.getProperty(k + "sapClient"));
            c.setSapUsername(p.getProperty(k + "sapUsername"));
            c.setMcpServerPath(p.getProperty(k + "mcpServerPath"));
            c.setEnabled(Boolean.parseBoolean(p.getProperty(k + "enabled", "true")));
            c.setUseGlobalMcpPath(Boolean.parseBoolean(p.getProperty(k + "useGlobalMcpPath", "true")));
            c.setPreferHttp(Boolean.parseBoolean(p.getProperty(k + "preferHttp")));
            c.setPreferRfc(Boolean.parseBoolean(p.getProperty(k + "preferRfc")));
            c.setAuthType(p.getProperty(k + "authType"));
            c.setTokenUrl(p.getProperty(k + "tokenUrl"));
            c.setClientId(p.getProperty(k + "clientId"));
            String password = SecureStore.get(secretKey("password", c.getProjectName()));
            c.setSapPassword(password.isEmpty() ? null : password);
            String secret = SecureStore.get(secretKey("clientSecret", c.getProjectName()));
            c.setClientSecret(secret.isEmpty() ? null : secret);
            connections.add(c);
        }
    }

    private void store() {
        Properties p = new Properties();
        int i = 0;
        for (SAPConnection c : connections) {
            String k = (i++) + ".";
            p.setProperty(k + "projectName", c.getProjectName());
            p.setProperty(k + "sapUrl", c.getSapUrl());
            p.setProperty(k + "sapHttpUrl", c.getSapHttpUrl());
            p.setProperty(k + "ipOverride", c.getIpOverride());
            p.setProperty(k + "sapClient", c.getSapClient());
            p.setProperty(k + "sapUsername", c.getSapUsername());
            p.setProperty(k + "mcpServerPath", c.getMcpServerPath());
            p.setProperty(k + "enabled", String.valueOf(c.isEnabled()));
            p.setProperty(k + "useGlobalMcpPath", String.valueOf(c.isUseGlobalMcpPath()));
            p.setProperty(k + "preferHttp", String.valueOf(c.isPreferHttp()));
            p.setProperty(k + "preferRfc", String.valueOf(c.isPreferRfc()));
            p.setProperty(k + "authType", c.getAuthType());
            p.setProperty(k + "tokenUrl", c.getTokenUrl());
            p.setProperty(k + "clientId", c.getClientId());
            SecureStore.put(secretKey("password", c.getProjectName()), c.getSapPassword());
            SecureStore.put(secretKey("clientSecret", c.getProjectName()), c.getClientSecret());
        }
        try (OutputStream out = new FileOutputStream(file())) {
            p.store(out, "SAP connections (passwords are in the secure store)");
        } catch (Exception e) {
            logger.error("SAP-CONN", "could not write " + file() + ": " + e.getMessage());
        }
    }
}
