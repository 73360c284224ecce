package com.cyvovio.eclipse.ai.mcp;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.agent.ClaudeAgentHost;
import com.cyvovio.eclipse.ai.connections.SAPConnection;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import com.cyvovio.eclipse.ai.preferences.PreferenceConstants;
import com.cyvovio.eclipse.ai.security.SecureStore;
import com.cyvovio.eclipse.ai.tools.Json;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Client of the SAP ADT MCP server. The server is a child process (a {@code .js} path runs with
 * {@code node}) that gets the SAP login in its environment (SAP_URL, SAP_CLIENT, SAP_USER,
 * SAP_PASSWORD; for a browser login instead SAP_COOKIES, the stored JSON array of its cookies) and
 * speaks MCP over stdio: JSON-RPC 2.0, one message a line.
 *
 * <p>Tool names and arguments: the typed calls use the PascalCase of the plug-in's own tool names
 * (mcp_get_class → GetClass {class_name}, ...), searchObjects is SearchObject {query, max_results},
 * getObjectStructure is GetStructure {object_name}. Results are the text of the tool's content;
 * a failure is a text starting with "Error".
 */
public class McpAbapClient {
    private static final CyvovioLogger logger = CyvovioLogger.getInstance();
    private static final String EOF = "\u0000EOF";
    private static McpAbapClient instance;

    /** A tool the server offers (tools/list). */
    public static class McpTool {
        public String name;
    }

    private volatile Process process;
    private Writer stdin;
    private LinkedBlockingQueue<String> lines;
    private volatile String lastStderr = "";
    private final List<McpTool> tools = new ArrayList<>();
    // read without the lock, so the UI thread never waits for a connect in progress
    private volatile boolean initialized;
    private volatile String connectedProject;
    private String connectedUrl;
    private int nextId = 1;

    public static synchronized McpAbapClient getInstance() {
        if (instance == null) {
            instance = new McpAbapClient();
        }
        return instance;
    }

    public McpAbapClient() {
    }

    /** Starts the server at serverPath with this login; "Connected ..." or "Error: ...". */
    public String connectWithCredentials(String serverPath, String sapUrl, String client, String user, String password) {
        return start(serverPath, sapUrl, client, user, password, null, null);
    }

    /** Connects the effective SAP connection, else the global login of the MCP preference page. */
    public String connect() {
        SAPConnection conn = SAPConnectionManager.getInstance().getEffectiveConnection();
        if (conn != null) {
            return connect(conn);
        }
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        return start(store.getString(PreferenceConstants.MCP_SERVER_PATH), store.getString(PreferenceConstants.SAP_URL),
                store.getString(PreferenceConstants.SAP_CLIENT), store.getString(PreferenceConstants.SAP_USER),
                SecureStore.get(PreferenceConstants.SAP_PASSWORD), null, null);
    }

    public String reconnectForProject(String projectName) {
        SAPConnection conn = SAPConnectionManager.getInstance().getConnection(projectName);
        if (conn == null) {
            return "Error: No SAP connection configured for project " + projectName;
        }
        return connect(conn);
    }

    private String connect(SAPConnection conn) {
        String path = conn.isUseGlobalMcpPath() ? SAPConnectionManager.getInstance().getGlobalMcpPath() : conn.getMcpServerPath();
        if (conn.isBrowserAuth() && conn.hasBrowserAuthCookies()) {
            return start(path, conn.getMcpUrl(), conn.getSapClient(), null, null, conn.getBrowserAuthCookies(), conn.getProjectName());
        }
        return start(path, conn.getMcpUrl(), conn.getSapClient(), conn.getSapUsername(), conn.getSapPassword(), null,
                conn.getProjectName());
    }

    private synchronized String start(String serverPath, String sapUrl, String client, String user, String password,
            String cookies, String project) {
        disconnect();
        if (serverPath == null || serverPath.isEmpty()) {
            return "Error: MCP server path not set";
        }
        if (!new File(serverPath).isFile()) {
            return "Error: MCP server not found: " + serverPath;
        }
        if (sapUrl == null || sapUrl.isEmpty()) {
            return "Error: SAP URL not set";
        }
        List<String> cmd = new ArrayList<>();
        if (serverPath.toLowerCase().endsWith(".js")) {
            cmd.add("node");
        }
        cmd.add(serverPath);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        Map<String, String> env = pb.environment();
        env.put("SAP_URL", sapUrl);
        env.put("SAP_CLIENT", client != null ? client : "");
        env.put("SAP_USER", user != null ? user : "");
        env.put("SAP_PASSWORD", password != null ? password : "");
        if (cookies != null) {
            env.put("SAP_COOKIES", cookies);
        }
        try {
            process = pb.start();
            stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
            lines = queue;
            Process p = process;
            Thread out = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        queue.add(line);
                    }
                } catch (IOException ignored) {
                }
                queue.add(EOF);
            }, "mcp-stdout");
            Thread err = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        lastStderr = line;
                        logger.debug("MCP", "server: " + line);
                    }
                } catch (IOException ignored) {
                }
            }, "mcp-stderr");
            out.setDaemon(true);
            err.setDaemon(true);
            out.start();
            err.start();

            request("initialize", "{\"protocolVersion\":\"2024-11-05\",\"capabilities\":{},"
                    + "\"clientInfo\":{\"name\":\"cyvovio-eclipse\",\"version\":\"1.0.0\"}}", 30);
            send("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
            Object list = request("tools/list", "{}", 30);
            if (list instanceof Map && ((Map<?, ?>) list).get("tools") instanceof List) {
                for (Object t : (List<?>) ((Map<?, ?>) list).get("tools")) {
                    McpTool tool = new McpTool();
                    tool.name = String.valueOf(((Map<?, ?>) t).get("name"));
                    tools.add(tool);
                }
            }
            // Starting the server does not log on to SAP: one small search checks the login
            Map<String, Object> probe = new LinkedHashMap<>();
            probe.put("query", "*");
            probe.put("max_results", 1);
            String check = call("SearchObject", probe);
            if (check.startsWith("Error")) {
                disconnect();
                return "Error: SAP system at " + sapUrl + " refused the connection: " + check.substring(5).replaceFirst("^:\\s*", "");
            }
            initialized = true;
            connectedProject = project;
            connectedUrl = sapUrl;
            logger.logMcp("CONNECTED", sapUrl, CyvovioLogger.meta("project", project, "tools", tools.size()));
            return "Connected to " + sapUrl + " (" + tools.size() + " tools available)";
        } catch (Exception e) {
            disconnect();
            logger.error("MCP", "connect failed: " + e.getMessage());
            return "Error: " + e.getMessage();
        }
    }

    public String getConnectedProject() {
        return isConnected() ? connectedProject : null;
    }

    public boolean isConnected() {
        Process p = process;
        return initialized && p != null && p.isAlive();
    }

    public synchronized void disconnect() {
        if (process != null) {
            process.destroy();
            logger.logMcp("DISCONNECTED", String.valueOf(connectedUrl), null);
        }
        process = null;
        stdin = null;
        initialized = false;
        connectedProject = null;
        connectedUrl = null;
        tools.clear();
    }

    public synchronized List<McpTool> getAvailableTools() {
        return new ArrayList<>(tools);
    }

    /** Calls a tool of the server (connecting the effective connection first if needed). */
    public synchronized String callTool(String toolName, Map<String, Object> arguments) {
        if (!isConnected()) {
            String result = connect();
            if (!isConnected()) {
                return result;
            }
        }
        return call(toolName, arguments);
    }

    private String call(String toolName, Map<String, Object> arguments) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", toolName);
        params.put("arguments", arguments != null ? arguments : new LinkedHashMap<>());
        try {
            Object result = request("tools/call", toJson(params), 300);
            StringBuilder text = new StringBuilder();
            boolean isError = false;
            if (result instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) result;
                isError = Boolean.TRUE.equals(m.get("isError"));
                if (m.get("content") instanceof List) {
                    for (Object c : (List<?>) m.get("content")) {
                        if (c instanceof Map && ((Map<?, ?>) c).get("text") != null) {
                            if (text.length() > 0) text.append("\n");
                            text.append(((Map<?, ?>) c).get("text"));
                        }
                    }
                }
            }
            String s = text.toString();
            return isError && !s.startsWith("Error") ? "Error: " + s : s;
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }

    /** Sends a request and waits for its answer; returns its result, throws on an error answer. */
    private Object request(String method, String paramsJson, int timeoutSeconds) throws IOException, InterruptedException {
        int id = nextId++;
        send("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"" + method + "\",\"params\":" + paramsJson + "}");
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (true) {
            String line = lines.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line == null) {
                throw new IOException("MCP server did not answer " + method + " within " + timeoutSeconds + " s");
            }
            if (line == EOF) {
                lines.add(EOF);
                throw new IOException("MCP server exited" + (lastStderr.isEmpty() ? "" : ": " + lastStderr));
            }
            trace("<< ", line);
            Object msg;
            try {
                msg = Json.parse(line);
            } catch (RuntimeException e) {
                continue; // not a JSON-RPC line
            }
            if (!(msg instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) msg;
            if (!(m.get("id") instanceof Number) || ((Number) m.get("id")).intValue() != id || m.containsKey("method")) {
                continue;
            }
            if (m.get("error") instanceof Map) {
                throw new IOException(String.valueOf(((Map<?, ?>) m.get("error")).get("message")));
            }
            return m.get("result");
        }
    }

    private void send(String line) throws IOException {
        if (stdin == null) {
            throw new IOException("MCP server not running");
        }
        trace(">> ", line);
        stdin.write(line + "\n");
        stdin.flush();
    }

    private void trace(String dir, String line) {
        Activator a = Activator.getDefault();
        if (a != null && a.getPreferenceStore().getBoolean(PreferenceConstants.MCP_WIRE_TRACE_ENABLED)) {
            logger.logMcp("WIRE", dir + line, null);
        }
    }

    private String tool(String name, Object... keyValues) {
        Map<String, Object> args = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                args.put((String) keyValues[i], keyValues[i + 1]);
            }
        }
        return callTool(name, args);
    }

    // ── Typed calls ──

    public String getObjectSource(String objectUri) { return tool("GetSource", "object_uri", objectUri); }
    public String getObjectStructure(String objectName) { return tool("GetStructure", "object_name", objectName); }
    public String searchObjects(String query) { return tool("SearchObject", "query", query); }
    public String checkSyntax(String objectUri) { return tool("CheckSyntax", "object_uri", objectUri); }
    public String getClass(String className) { return tool("GetClass", "class_name", className); }
    public String getInterface(String name) { return tool("GetInterface", "interface_name", name); }
    public String getFunction(String name) { return tool("GetFunction", "function_name", name); }
    public String getProgram(String name) { return tool("GetProgram", "program_name", name); }
    public String getTable(String name) { return tool("GetTable", "table_name", name); }
    public String getTableSource(String name) { return tool("GetTableSource", "table_name", name); }
    public String getTableContents(String name, int maxRows) { return tool("GetTableContents", "table_name", name, "max_rows", maxRows); }
    public String getPackage(String name) { return tool("GetPackage", "package_name", name); }
    public String getClassLocals(String className, String includeType) { return tool("GetClassLocals", "class_name", className, "include_type", includeType); }
    public String getTransports(String pkg) { return tool("GetTransports", "package", pkg); }
    public String getDeploymentStatus(String objectType, String objectName) { return tool("GetDeploymentStatus", "object_type", objectType, "object_name", objectName); }

    public String modifySource(String objectUri, String sourceCode, String transport) {
        return tool("ModifySource", "object_uri", objectUri, "source_code", sourceCode, "transport", transport);
    }

    public String createClass(String name, String description, String pkg, String transport, String sourceCode) {
        return tool("CreateClass", "class_name", name, "description", description, "package", pkg, "transport", transport, "source_code", sourceCode);
    }

    public String modifyClassSource(String name, String sourceCode, String transport, String pkg) {
        return tool("ModifyClass", "class_name", name, "source_code", sourceCode, "transport", transport, "package", pkg);
    }

    public String createProgram(String name, String description, String pkg, String transport) {
        return tool("CreateProgram", "program_name", name, "description", description, "package", pkg, "transport", transport);
    }

    public String modifyProgramSource(String name, String sourceCode, String transport, String pkg) {
        return tool("ModifyProgram", "program_name", name, "source_code", sourceCode, "transport", transport, "package", pkg);
    }

    public String activateObject(String objectUri) { return tool("ActivateObject", "object_uri", objectUri); }
    public String activateClass(String name) { return tool("ActivateClass", "class_name", name); }
    public String activateProgram(String name) { return tool("ActivateProgram", "program_name", name); }
    public String releaseLock(String objectUri) { return tool("ReleaseLock", "object_uri", objectUri); }

    public String deleteObject(String objectUri, String transport) {
        return tool("DeleteObject", "object_uri", objectUri, "transport", transport, "confirm", true);
    }

    public String createTransport(String description, String type) {
        return tool("CreateTransport", "description", description, "type", type);
    }

    /** Creates or updates an object with its source; objectType as the plug-in's tools name it (class, program...). */
    public String proposeAndDeploy(String objectType, String objectName, String sourceCode, String pkg, String transport,
            String description, boolean userConfirmed) {
        return tool("ProposeAndDeploy", "object_type", objectType, "object_name", objectName, "source_code", sourceCode,
                "package", pkg, "transport", transport, "description", description, "user_confirmed", userConfirmed);
    }

    /** Deploys an object given by its ADT type path (e.g. "oo/classes"). */
    public McpToolResponse createObject(String name, String adtType, String description, String pkg, String sourceCode,
            String transport) {
        String result = proposeAndDeploy(objectType(adtType), name, sourceCode, pkg, transport, description, true);
        return new McpToolResponse(!result.startsWith("Error"), result);
    }

    /** Deploys the code stored in chunks under sessionId. */
    public McpToolResponse createObjectWithChunks(String sessionId, String name, String adtType, String description,
            String pkg, String transport) {
        String result = tool("DeployStoredCode", "session_id", sessionId, "user_confirmed", true, "object_name", name,
                "object_type", objectType(adtType), "description", description, "package", pkg, "transport", transport);
        return new McpToolResponse(!result.startsWith("Error"), result);
    }

    private static String objectType(String adtType) {
        return adtType.endsWith("classes") ? "class" : adtType.endsWith("programs") ? "program" : adtType;
    }

    public synchronized String getStatus() {
        if (!isConnected()) {
            return "Not connected to an SAP system";
        }
        return "Connected to " + connectedUrl + (connectedProject != null ? " (project " + connectedProject + ")" : "")
                + ", " + tools.size() + " tools available";
    }

    // ── Hand-rolled JSON (no JSON library in the plug-in) ──

    static String toJson(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (b.length() > 1) b.append(',');
                b.append(toJson(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (v instanceof Collection) {
            StringBuilder b = new StringBuilder("[");
            for (Object o : (Collection<?>) v) {
                if (b.length() > 1) b.append(',');
                b.append(toJson(o));
            }
            return b.append(']').toString();
        }
        return "\"" + ClaudeAgentHost.jsonEscape(v.toString()) + "\"";
    }
}
