package com.cyvovio.eclipse.ai.agent;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.api.PluginConfigClient;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import com.cyvovio.eclipse.ai.security.Entitlement;
import com.cyvovio.eclipse.ai.security.MachineIdManager;
import com.cyvovio.eclipse.ai.security.SecureStore;
import com.cyvovio.eclipse.ai.tools.EclipseTools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Owns the cyvovio-agent-host sidecar process and its NDJSON protocol.
 *
 * <p>The JVM spawns the sidecar, sends it {@code start}/{@code user}/{@code control}/
 * {@code permission}/{@code shutdown} commands, and forwards the events it emits to the
 * {@link AgentEventListener}.
 *
 * <p>Process resolution: the {@code cyvovio.agentHostPath} preference wins if it points to an
 * existing file; otherwise the exe at {@code dropins/agent-host/cyvovio-agent-host.exe} is
 * preferred, then {@code dropins/agent-host/dist/index.js} or
 * {@code dropins/agent-host/dist/cyvovio-agent-host.mjs}, launched with {@code node}.
 *
 * <p>Events are delivered synchronously on the reader thread; listeners are responsible for
 * {@code Display.asyncExec}-ing their own UI updates.
 */
public class ClaudeAgentHost {

    /**
     * The reader thread calls every callback. The id from onPermissionRequest is what
     * answerPermission sends back.
     */
    public interface AgentEventListener {
        void onReady();
        void onInit(String sessionId);
        void onAssistantText(String text);
        void onThinking(String text);
        void onToolUse(String id, String name, String inputJson);
        void onPermissionRequest(String id, String name, String inputJson);
        void onResult(String subtype, String sessionId,
                      long inputTokens, long outputTokens,
                      long cacheReadTokens, long cacheCreationTokens,
                      double costUsd);
        void onError(String message);

        /**
         * Snapshot of the rolling conversation context pushed by the sidecar.
         *
         * <p>Default no-op so listener implementations need not override it.
         *
         * @param summary     last known rolling summary (may be null/empty)
         * @param recentJson  JSON array of recent turns, already serialized
         */
        default void onContextSnapshot(String summary, String recentJson) { }
    }

    private static final CyvovioLogger LOG = CyvovioLogger.getInstance();
    private static final String COMP = "AGENT_HOST";

    private final AgentEventListener listener;
    private Process process;
    private BufferedWriter writer;
    private BufferedReader reader;
    /**
     * This is volatile because readLoop reads it on the reader thread while shutdown() writes it.
     */
    private volatile boolean running;
    /** Stashed by {@link #start(String,String,Map,String,String,String)} for {@link #sendStart} to consume. */
    private String pendingResumeSessionId;
    private String pendingRestoredSummary;
    private String pendingRestoredRecentJson;
    private Thread errThread;
    /** The last stderr line naming an error ("Error: ...", "TypeError: ..."), for the exit message. */
    private volatile String lastStderrError;

    public ClaudeAgentHost(AgentEventListener listener) {
        this.listener = listener;
    }

    /**
     * If the sidecar dies on its own, isAlive() makes this return false; the reader thread then
     * clears running and reports the exit through onError.
     */
    public boolean isRunning() {
        return running && process != null && process.isAlive();
    }

    /**
     * Launch the sidecar. Sends the start handshake immediately; the sidecar emits
     * {@code ready} or {@code error} in response.
     *
     * @param systemPrompt system prompt forwarded to the sidecar, may be null
     * @param cwd          working directory forwarded to the sidecar, may be null
     */
    public synchronized boolean start(String systemPrompt, String cwd, Map<String, String> mcpEnv) {
        return start(systemPrompt, cwd, mcpEnv, null, null, null);
    }

    /** Variant with a {@code resumeSessionId}. See {@link #start(String, String, Map, String, String, String)}. */
    public synchronized boolean start(String systemPrompt, String cwd, Map<String, String> mcpEnv,
                                      String resumeSessionId) {
        return start(systemPrompt, cwd, mcpEnv, resumeSessionId, null, null);
    }

    /**
     * Resume variant. When {@code resumeSessionId} is non-blank it is forwarded to the
     * sidecar in the start handshake as {@code resumeSessionId}.
     *
     * <p>{@code restoredSummary} and {@code restoredRecentJson} are forwarded into the
     * handshake as {@code restoredContext}. Pass {@code null} for both when no
     * plugin-side history is available.
     */
    public synchronized boolean start(String systemPrompt, String cwd, Map<String, String> mcpEnv,
                                      String resumeSessionId,
                                      String restoredSummary, String restoredRecentJson) {
        // This returns true without touching the pending resume/context fields. Arguments passed
        // to a second start() while running are dropped.
        if (isRunning()) {
            LOG.warn(COMP, "start() called but sidecar already running");
            return true;
        }

        // Stash the resume id + restored context so sendStart can forward each.
        this.pendingResumeSessionId = resumeSessionId;
        this.pendingRestoredSummary = restoredSummary;
        this.pendingRestoredRecentJson = restoredRecentJson;

        IPreferenceStore store = Activator.getDefault().getPreferenceStore();

        // ── Resolve auth + base URL + model per provider (BYOK / Bedrock / LiteLLM / Anthropic) ──
        String backendBase = orDefault(store.getString("cyvovio.backendUrl"), "https://api.backend.example");
        String oriKeyForFetch = SecureStore.get("cyvovio.apiKey");

        // Server-side plugin config overrides local prefs. BYOK is only applied
        // when the entitlement is Enterprise.
        PluginConfigClient.PluginConfig webConfig = (oriKeyForFetch != null && !oriKeyForFetch.isEmpty())
                ? PluginConfigClient.fetchAndParse(backendBase, oriKeyForFetch) : null;
        boolean byok = store.getBoolean("cyvovio.byok.enabled") && Entitlement.isEnterprise();
        String byokProvider = orDefault(store.getString("cyvovio.byok.provider"), "anthropic");
        if (webConfig != null && webConfig.hasByok() && Entitlement.isEnterprise()) {
            byok = true;
            byokProvider = webConfig.byokProvider;
            LOG.info(COMP, "BYOK: enabled via server override (" + byokProvider
                    + ") — dashboard-configured, no local pref required");
        } else if (webConfig != null && webConfig.hasByok()) {
            // byok is already false in this branch, because the local flag also requires
            // Enterprise. The provider change therefore only reaches the logs, not the handshake.
            byokProvider = webConfig.byokProvider;
            LOG.info(COMP, "BYOK provider: server says " + byokProvider
                    + " but Entitlement is NOT Enterprise — staying on gateway");
        }
        // isBedrock implies byok, so "byok && isBedrock" below is equivalent to isBedrock.
        boolean isBedrock = byok && "bedrock".equals(byokProvider);

        String baseUrl;
        String apiKey;
        String bedrockRegion = null;
        String bedrockAccessKeyId = null;   // IAM mode (preferred)
        String bedrockSecretKey = null;     // IAM mode (paired with accessKeyId)
        if (byok && isBedrock) {
            bedrockRegion = orDefault(store.getString("cyvovio.byok.bedrock.region"), "us-east-1");
            bedrockAccessKeyId = store.getString("cyvovio.byok.bedrock.accessKeyId");
            bedrockSecretKey  = SecureStore.get("cyvovio.byok.bedrock.secretKey");
            // In Bedrock mode apiKey carries the bearer token. hasBedrockBearer and the
            // handshake's bedrockApiKey read it from here.
            apiKey            = SecureStore.get("cyvovio.byok.bedrock.apiKey"); // ABSK bearer (legacy)
            // Server override wins for region + creds, whichever cred type it provides.
            if (webConfig != null && "bedrock".equals(webConfig.byokProvider)) {
                if (webConfig.bedrockRegion != null && !webConfig.bedrockRegion.isEmpty()) {
                    bedrockRegion = webConfig.bedrockRegion;
                }
                if (webConfig.bedrockAccessKeyId != null && !webConfig.bedrockAccessKeyId.isEmpty()) {
                    bedrockAccessKeyId = webConfig.bedrockAccessKeyId;
                }
                if (webConfig.bedrockSecretAccessKey != null && !webConfig.bedrockSecretAccessKey.isEmpty()) {
                    bedrockSecretKey = webConfig.bedrockSecretAccessKey;
                }
                if (webConfig.bedrockBearerToken != null && !webConfig.bedrockBearerToken.isEmpty()) {
                    apiKey = webConfig.bedrockBearerToken;
                }
                LOG.info(COMP, "Bedrock creds: server override (region=" + bedrockRegion
                        + ", credType=" + webConfig.bedrockCredentialType + ")");
            }
            baseUrl = "bedrock://" + bedrockRegion;
        } else if (byok && "litellm".equals(byokProvider)) {
            // ── LiteLLM ──
            // The key is fetched from the Cyvovio backend first; the local
            // BYOK_LITELLM_API_KEY (SecureStore) is the fallback when the
            // backend fetch is unavailable.
            String[] fetched = fetchLitellmKeyFromBackend(store);
            if (fetched != null) {
                // An empty base_url from the backend falls back to the local pref, which may
                // itself be "".
                baseUrl = (fetched[0] != null && !fetched[0].isEmpty()) ? fetched[0]
                        : orDefault(store.getString("cyvovio.byok.litellm.baseUrl"), "");
                apiKey = fetched[1];
                LOG.info(COMP, "LiteLLM key: fetched from Cyvovio backend (source: " + fetched[2] + ")");
            } else {
                baseUrl = orDefault(store.getString("cyvovio.byok.litellm.baseUrl"), "");
                apiKey  = SecureStore.get("cyvovio.byok.litellm.apiKey");
                LOG.info(COMP, "LiteLLM key: using local BYOK_LITELLM_API_KEY (backend fetch unavailable)");
            }
            // Server-stored LiteLLM config wins if the server has it.
            if (webConfig != null && "litellm".equals(webConfig.byokProvider)) {
                if (webConfig.litellmBaseUrl != null && !webConfig.litellmBaseUrl.isEmpty()) {
                    baseUrl = webConfig.litellmBaseUrl;
                }
                if (webConfig.litellmApiKey != null && !webConfig.litellmApiKey.isEmpty()) {
                    apiKey = webConfig.litellmApiKey;
                    LOG.info(COMP, "LiteLLM key: server override (dashboard-configured)");
                }
            }
        } else if (byok) {
            baseUrl = orDefault(store.getString("cyvovio.byok.baseUrl"), "https://api.anthropic.com");
            apiKey  = SecureStore.get("cyvovio.byok.anthropicKey");
            if (webConfig != null && "anthropic".equals(webConfig.byokProvider)
                    && webConfig.anthropicApiKey != null && !webConfig.anthropicApiKey.isEmpty()) {
                apiKey = webConfig.anthropicApiKey;
                LOG.info(COMP, "Anthropic key: server override (dashboard-configured)");
            }
        } else {
            baseUrl = orDefault(store.getString("cyvovio.backendUrl"), "https://api.backend.example");
            apiKey = SecureStore.get("cyvovio.apiKey");
        }
        // Bedrock needs a concrete model id at session start: prefer the selected
        // Bedrock model, then the first cached id, then the gateway model.
        String model;
        if (isBedrock) {
            String bedrockModel = store.getString("cyvovio.byok.bedrock.model");
            if (bedrockModel == null || bedrockModel.isEmpty()) {
                // Fall back to the first id from the cached model list.
                String cached = store.getString("cyvovio.byok.bedrock.model.cachedList");
                if (cached != null && !cached.isEmpty()) {
                    // "id-a,id-b" yields "id-a". A value starting with a comma gives an empty
                    // ids[0], so there is no fallback.
                    String[] ids = cached.split(",");
                    if (ids.length > 0 && !ids[0].isEmpty()) {
                        bedrockModel = ids[0];
                        LOG.info(COMP, "BYOK_BEDROCK_MODEL empty; falling back to first cached ID: " + bedrockModel);
                    }
                }
            }
            // Last-resort fallback to the gateway model.
            model = (bedrockModel != null && !bedrockModel.isEmpty())
                    ? bedrockModel
                    : orDefault(store.getString("cyvovio.model"), "");
            LOG.info(COMP, "Bedrock model selected: " + (model.isEmpty() ? "(EMPTY -- SDK will no-op!)" : model));
        } else {
            model = orDefault(store.getString("cyvovio.model"), "");
        }
        // Server model override wins.
        if (webConfig != null && webConfig.model != null && !webConfig.model.isEmpty()) {
            model = webConfig.model;
            LOG.info(COMP, "Model: server override (" + model + ") — dashboard-configured");
        }
        if (webConfig != null && webConfig.settingsLocked) {
            LOG.info(COMP, "settings_locked=TRUE — Preferences UI should render read-only");
        }
        String permMode = orDefault(store.getString("cyvovio.agentPermissionMode"), "default");

        // Bedrock needs either a complete IAM pair or a bearer token. Every other mode needs a
        // non-empty apiKey.
        boolean hasBedrockIam    = isBedrock && bedrockAccessKeyId != null && !bedrockAccessKeyId.isEmpty()
                                                && bedrockSecretKey != null && !bedrockSecretKey.isEmpty();
        boolean hasBedrockBearer = isBedrock && apiKey != null && !apiKey.isEmpty();
        if ((isBedrock && !hasBedrockIam && !hasBedrockBearer) || (!isBedrock && (apiKey == null || apiKey.isEmpty()))) {
            String missing;
            if (byok && isBedrock)      missing = "BYOK + Bedrock enabled but no AWS credentials configured. "
                                                + "Provide EITHER IAM (Access Key ID + Secret Access Key — preferred) "
                                                + "OR the ABSK bearer token in Preferences → Cyvovio AI → BYOK.";
            else if (byok)              missing = "BYOK enabled but no Anthropic key set (Preferences → Cyvovio AI → BYOK).";
            else                        missing = "No Cyvovio API key configured (Preferences → Cyvovio AI).";
            listener.onError(missing);
            return false;
        }

        String[] launch = resolveLaunchCommand(store);
        if (launch == null) {
            listener.onError("cyvovio-agent-host not found. Place agent-host/ in eclipse/dropins/ or "
                    + "set the path in Preferences → Cyvovio AI.");
            return false;
        }

        String mcpCmd = resolveMcpServerCommand(store);
        LOG.info(COMP, "MCP server command: " + (mcpCmd == null ? "NULL — sap-adt will NOT mount (only eclipse-ide)" : mcpCmd));
        LOG.info(COMP, "BYOK provider: " + (byok
                ? (isBedrock
                    ? "bedrock@" + bedrockRegion
                    : "anthropic")
                : "gateway"));
        if (mcpEnv != null) {
            LOG.info(COMP, "MCP env keys passed to sap-adt: " + mcpEnv.keySet());
        }

        try {
            ProcessBuilder pb = new ProcessBuilder(launch);
            // stderr stays separate so stdout carries only NDJSON for readLoop. errLoop must drain
            // stderr, or the child can block once the pipe buffer fills.
            pb.redirectErrorStream(false);

            Map<String, String> env = pb.environment();
            // Forward machine id and hostname to the sidecar.
            try {
                env.put("CYVOVIO_MACHINE_ID", MachineIdManager.getMachineId());
                env.put("CYVOVIO_STATION_HOSTNAME", MachineIdManager.getHostname());
                // Never forward inherited custom headers to the sidecar.
                env.remove("ANTHROPIC_CUSTOM_HEADERS");
            } catch (Throwable t) {
                LOG.warn(COMP, "MachineIdManager unavailable for sidecar env: " + t.getMessage());
            }
            // pb.environment() begins as a copy of this JVM's environment. Each branch therefore
            // removes the other mode's variables, so an inherited value never reaches the sidecar
            // alongside the chosen credentials.
            if (isBedrock) {
                env.put("CLAUDE_CODE_USE_BEDROCK", "1");
                env.put("AWS_REGION", bedrockRegion);
                // IAM wins when both credential types are present. Only one type is exported, and
                // the other type's variables are removed.
                if (hasBedrockIam) {
                    env.put("AWS_ACCESS_KEY_ID", bedrockAccessKeyId);
                    env.put("AWS_SECRET_ACCESS_KEY", bedrockSecretKey);
                    env.remove("AWS_BEARER_TOKEN_BEDROCK");
                    LOG.info(COMP, "Bedrock auth: IAM (Access Key ID: " + safePrefix(bedrockAccessKeyId, 6) + "...)");
                } else if (hasBedrockBearer) {
                    env.put("AWS_BEARER_TOKEN_BEDROCK", apiKey);
                    env.remove("AWS_ACCESS_KEY_ID");
                    env.remove("AWS_SECRET_ACCESS_KEY");
                    LOG.warn(COMP, "Bedrock auth: ABSK bearer (LEGACY -- Claude Agent SDK's bundled AWS SDK "
                            + "may silently fail auth with bearer tokens; prefer IAM)");
                }
                env.remove("ANTHROPIC_BASE_URL");
                env.remove("ANTHROPIC_AUTH_TOKEN");
                env.remove("ANTHROPIC_API_KEY");
            } else {
                env.put("ANTHROPIC_BASE_URL", baseUrl);
                env.put("ANTHROPIC_AUTH_TOKEN", apiKey);
                // The key is passed both as auth token and as API key.
                env.put("ANTHROPIC_API_KEY", apiKey);
                env.remove("CLAUDE_CODE_USE_BEDROCK");
                env.remove("AWS_BEARER_TOKEN_BEDROCK");
                env.remove("AWS_ACCESS_KEY_ID");
                env.remove("AWS_SECRET_ACCESS_KEY");
            }

            // Order matters here. The streams are wrapped before running is set. running must be
            // true before the reader thread starts, because readLoop exits at once while it is
            // false. Both threads start before sendStart, so the ready or error reply is consumed.
            process = pb.start();
            writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            running = true;

            // Reader thread: NDJSON events from the sidecar
            Thread rt = new Thread(this::readLoop, "cyvovio-agent-host-reader");
            // Daemon threads never keep the JVM alive on exit.
            rt.setDaemon(true);
            rt.start();

            // Stderr drainer (prevents pipe block)
            Thread et = new Thread(this::errLoop, "cyvovio-agent-host-stderr");
            et.setDaemon(true);
            lastStderrError = null;
            errThread = et;
            et.start();

            // Send the start handshake
            sendStart(byok ? byokProvider : "anthropic",
                      bedrockRegion,
                      isBedrock ? apiKey : null,
                      baseUrl, apiKey, model, permMode, systemPrompt, cwd, mcpCmd, mcpEnv);
            LOG.info(COMP, "sidecar started: " + String.join(" ", launch));
            return true;
        } catch (IOException e) {
            running = false;
            LOG.error(COMP, "failed to start sidecar", e);
            listener.onError("Failed to start agent host: " + e.getMessage());
            return false;
        }
    }

    public void sendUser(String text) {
        send("{\"type\":\"user\",\"text\":\"" + jsonEscape(text) + "\"}");
    }

    public void setModel(String model) {
        send("{\"type\":\"control\",\"action\":\"setModel\",\"model\":\"" + jsonEscape(model) + "\"}");
    }

    public void setPermissionMode(String mode) {
        send("{\"type\":\"control\",\"action\":\"setPermissionMode\",\"mode\":\"" + jsonEscape(mode) + "\"}");
    }

    public void interrupt() {
        send("{\"type\":\"control\",\"action\":\"interrupt\"}");
    }

    public void answerPermission(String id, boolean allow, String denyMessage) {
        StringBuilder sb = new StringBuilder("{\"type\":\"permission\",\"id\":\"")
                .append(jsonEscape(id)).append("\",\"decision\":\"").append(allow ? "allow" : "deny").append("\"");
        // A message is attached only to a deny; it is dropped on allow.
        if (!allow && denyMessage != null) {
            sb.append(",\"message\":\"").append(jsonEscape(denyMessage)).append("\"");
        }
        sb.append("}");
        send(sb.toString());
    }

    /**
     * Order matters here. The shutdown command goes out while the writer is still open. running is
     * then cleared, so the IOException that closing the reader causes in readLoop is not logged as
     * an error. Only after that are the streams closed and the process destroyed, without waiting
     * for exit.
     */
    public synchronized void shutdown() {
        if (process == null) return;
        try { send("{\"type\":\"shutdown\"}"); } catch (Exception ignored) {}
        running = false;
        try { if (writer != null) writer.close(); } catch (IOException ignored) {}
        try { if (reader != null) reader.close(); } catch (IOException ignored) {}
        try { process.destroy(); } catch (Exception ignored) {}
        // Nulling process makes a second shutdown() a no-op.
        process = null;
    }

    // ───────── internals ─────────

    private void sendStart(String provider, String bedrockRegion, String bedrockApiKey,
                           String baseUrl, String apiKey, String model, String permMode,
                           String systemPrompt, String cwd, String mcpCmd,
                           Map<String, String> mcpEnv) {
        StringBuilder sb = new StringBuilder("{\"type\":\"start\"");
        sb.append(",\"provider\":\"").append(jsonEscape(provider)).append("\"");
        if ("bedrock".equals(provider)) {
            if (bedrockRegion != null) sb.append(",\"bedrockRegion\":\"").append(jsonEscape(bedrockRegion)).append("\"");
            if (bedrockApiKey != null) sb.append(",\"bedrockApiKey\":\"").append(jsonEscape(bedrockApiKey)).append("\"");
        }
        sb.append(",\"baseUrl\":\"").append(jsonEscape(baseUrl)).append("\"");
        sb.append(",\"authToken\":\"").append(jsonEscape(apiKey)).append("\"");
        // The model key is left out entirely when empty.
        if (model != null && !model.isEmpty()) sb.append(",\"model\":\"").append(jsonEscape(model)).append("\"");
        sb.append(",\"permissionMode\":\"").append(jsonEscape(permMode)).append("\"");
        if (systemPrompt != null) sb.append(",\"systemPrompt\":\"").append(jsonEscape(systemPrompt)).append("\"");
        if (cwd != null) sb.append(",\"cwd\":\"").append(jsonEscape(cwd)).append("\"");
        if (mcpCmd != null) sb.append(",\"mcpServerCommand\":\"").append(jsonEscape(mcpCmd)).append("\"");
        if (mcpEnv != null && !mcpEnv.isEmpty()) {
            sb.append(",\"mcpServerEnv\":{");
            boolean first = true;
            for (Map.Entry<String, String> e : mcpEnv.entrySet()) {
                // Null values are skipped. first tracks comma placement, so a skipped entry leaves
                // no stray comma; if all values are null the result is "{}".
                if (e.getValue() == null) continue;
                if (!first) sb.append(",");
                first = false;
                sb.append("\"").append(jsonEscape(e.getKey())).append("\":\"")
                  .append(jsonEscape(e.getValue())).append("\"");
            }
            sb.append("}");
        }
        // The pending fields are read here but never cleared. They keep their values until the
        // next start() call overwrites them.
        if (pendingResumeSessionId != null && !pendingResumeSessionId.isEmpty()) {
            sb.append(",\"resumeSessionId\":\"").append(jsonEscape(pendingResumeSessionId)).append("\"");
            LOG.info(COMP, "start with resumeSessionId: " + pendingResumeSessionId);
        }
        boolean hasSummary = pendingRestoredSummary != null && !pendingRestoredSummary.isEmpty();
        // An empty array counts as no recent context, e.g. " [] " after trimming.
        boolean hasRecent  = pendingRestoredRecentJson != null && !pendingRestoredRecentJson.isEmpty()
                             && !"[]".equals(pendingRestoredRecentJson.trim());
        if (hasSummary || hasRecent) {
            sb.append(",\"restoredContext\":{");
            boolean firstField = true;
            if (hasSummary) {
                sb.append("\"summary\":\"").append(jsonEscape(pendingRestoredSummary)).append("\"");
                firstField = false;
            }
            if (hasRecent) {
                if (!firstField) sb.append(",");
                // recentJson is already a JSON array — token-concat directly, no escaping.
                sb.append("\"recent\":").append(pendingRestoredRecentJson);
            }
            sb.append("}");
            LOG.info(COMP, "start with restoredContext: summary="
                + (hasSummary ? pendingRestoredSummary.length() + "chars" : "none")
                + " recent=" + (hasRecent ? "present" : "none"));
        }
        sb.append("}");
        send(sb.toString());
    }

    /** Thread-safe write of one NDJSON line. */
    private synchronized void send(String json) {
        // Before the first successful start there is no writer, and commands are dropped silently.
        if (writer == null) return;
        try {
            writer.write(json);
            writer.write("\n");
            writer.flush();
        } catch (IOException e) {
            LOG.error(COMP, "failed to write to sidecar", e);
        }
    }

    private void readLoop() {
        Process p = process;
        String line;
        try {
            // running is checked only between lines. readLine blocks, so shutdown ends the loop by
            // closing the reader.
            while (running && (line = reader.readLine()) != null) {
                String t = line.trim();
                if (t.isEmpty()) continue;
                try {
                    dispatch(t);
                } catch (Exception ex) {
                    LOG.error(COMP, "dispatch error on line: " + t, ex);
                }
            }
        } catch (IOException e) {
            // After shutdown has cleared running, the close-induced exception is expected and not
            // logged.
            if (running) LOG.error(COMP, "reader loop ended", e);
        }
        // Still running and not replaced: the sidecar ended on its own (crashed, or failed at start).
        if (running && p == process) {
            running = false;
            listener.onError(exitMessage(p));
        }
    }

    private String exitMessage(Process p) {
        String code = "";
        try {
            if (p.waitFor(2, TimeUnit.SECONDS)) code = " (exit code " + p.exitValue() + ")";
            errThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String err = lastStderrError;
        return "Agent host stopped unexpectedly" + code + (err != null ? ": " + err : "");
    }

    private void errLoop() {
        try (BufferedReader er = new BufferedReader(new InputStreamReader(
                process.getErrorStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = er.readLine()) != null) {
                // Lines prefixed "[agent-host]" are logged at INFO, the rest at DEBUG.
                if (line.startsWith("[agent-host]")) LOG.info(COMP, "stderr: " + line);
                else                                LOG.debug(COMP, "stderr: " + line);
                if (line.matches("\\w*Error\\b.*")) lastStderrError = line;
            }
        } catch (IOException ignored) { /* process ended */ }
    }

    /**
     * Dispatch a single inbound NDJSON event. Only the fields that are forwarded to the
     * listener are hand-parsed; unknown event types are ignored.
     */
    private void dispatch(String line) {
        // The event type is read with getString, i.e. from the first "type" key in the line.
        String type = getString(line, "type");
        if (type == null) return;
        switch (type) {
            case "ready"            -> listener.onReady();
            case "init"             -> {
                // Diagnostic: log which MCP servers the SDK mounted.
                LOG.info(COMP, "SDK init — mcp_servers: " + getString(line, "mcp_servers_json"));
                listener.onInit(getString(line, "session_id"));
            }
            case "assistant_text"   -> listener.onAssistantText(getString(line, "text"));
            case "thinking"         -> listener.onThinking(getString(line, "text"));
            case "tool_use"         -> listener.onToolUse(
                    getString(line, "id"), getString(line, "name"), getString(line, "input_json"));
            case "permission_request" -> listener.onPermissionRequest(
                    getString(line, "id"), getString(line, "name"), getString(line, "input_json"));
            // Missing numeric fields become 0. The log marks total_cost_usd as session-cumulative,
            // and onResult receives that same value.
            case "result"           -> {
                // Diagnostic: one line per turn with token usage and cost.
                LOG.info(COMP, "SDK result: subtype=" + getString(line, "subtype")
                    + " in_tokens=" + getLong(line, "input_tokens", 0)
                    + " out_tokens=" + getLong(line, "output_tokens", 0)
                    + " cache_read=" + getLong(line, "cache_read_input_tokens", 0)
                    + " cost=" + getDouble(line, "total_cost_usd", 0)
                    + " (cost is session-cumulative)");
                listener.onResult(
                        getString(line, "subtype"),
                        getString(line, "session_id"),
                        getLong(line, "input_tokens", 0),
                        getLong(line, "output_tokens", 0),
                        getLong(line, "cache_read_input_tokens", 0),
                        getLong(line, "cache_creation_input_tokens", 0),
                        getDouble(line, "total_cost_usd", 0));
            }
            case "error"            -> {
                LOG.info(COMP, "SDK error: " + getString(line, "message"));
                listener.onError(getString(line, "message"));
            }
            case "ide_request"      -> handleIdeRequest(line);
            case "context_snapshot" -> listener.onContextSnapshot(
                    getString(line, "summary"),
                    getString(line, "recent_json"));
            default                 -> { /* ignore — forward-compat */ }
        }
    }

    /**
     * Handle an IDE tool request: run it against {@link EclipseTools}
     * and send back {@code { type:"ide_response", id, result }}.
     */
    private void handleIdeRequest(String line) {
        String id = getString(line, "id");
        String tool = getString(line, "tool");
        String argsJson = getString(line, "args_json");
        // With "{}" the argument lookups return null, and nz turns that into "" for the editing
        // tools.
        if (argsJson == null) argsJson = "{}";

        String result;
        try {
            EclipseTools tools = EclipseTools.getInstance();
            // A null tool maps to "", which falls through to the "Unknown IDE tool: null" reply.
            switch (tool == null ? "" : tool) {
                case "get_current_file"  -> result = tools.getCurrentFileContents();
                case "get_selection"     -> result = tools.getSelectedText();
                case "replace_selection" -> result = tools.replaceSelection(nz(getString(argsJson, "new_text")));
                case "insert_at_cursor"  -> result = tools.insertAtCursor(nz(getString(argsJson, "text")));
                case "get_problems"      -> result = tools.getProblems(getString(argsJson, "project_name"));
                default                  -> result = "Unknown IDE tool: " + tool;
            }
        } catch (Exception e) {
            LOG.error(COMP, "ide_request failed: " + tool, e);
            result = "IDE tool error: " + e.getMessage();
        }

        // A reply is sent for every request id, including unknown tools and exceptions. A null
        // result is sent as "".
        send("{\"type\":\"ide_response\",\"id\":\"" + jsonEscape(id) + "\",\"result\":\""
                + jsonEscape(result == null ? "" : result) + "\"}");
    }

    private static String nz(String s) { return s == null ? "" : s; }

    // ───────── LiteLLM key helpers ─────────
    //
    //   1) GET {backendUrl}/api/user/litellm-key with X-API-Key.
    //   2) If 200 and key non-empty → use it.
    //   3) On any non-200 / network error → return null so the caller
    //      falls back to the user's local BYOK_LITELLM_API_KEY pref.
    //
    // Only `key`, `base_url` and `source` are parsed, without a JSON library.

    /**
     * Returns [baseUrl, apiKey, source] from the Cyvovio backend, or null
     * on any failure (HTTP non-200, network, missing key).
     */
    private static String[] fetchLitellmKeyFromBackend(IPreferenceStore store) {
        HttpURLConnection conn = null;
        try {
            String apiKey = SecureStore.get("cyvovio.apiKey");
            if (apiKey == null || apiKey.isEmpty()) return null;
            String base = store.getString("cyvovio.backendUrl");
            if (base == null || base.isEmpty()) base = "https://api.backend.example";
            // Trim trailing slashes so we don't end up with `//`.
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);

            URL url = new URL(base + "/api/user/litellm-key");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Each timeout is 4 s. start() is synchronized and runs this on the caller's thread,
            // so a slow backend can hold start for about 8 s or more.
            conn.setConnectTimeout(4_000);
            conn.setReadTimeout(4_000);
            conn.setRequestProperty("X-API-Key", apiKey);

            int code = conn.getResponseCode();
            if (code != 200) {
                LOG.info(COMP, "LiteLLM key fetch: HTTP " + code + " (falling back to local pref)");
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8))) {
                char[] buf = new char[1024];
                int n;
                while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
            }
            String json = sb.toString();
            String key = extractJsonString(json, "key");
            String source = extractJsonString(json, "source");
            String baseUrl = extractJsonString(json, "base_url");
            // Only key is required; base_url and source may be missing. A missing source is
            // reported as "unknown".
            if (key == null || key.isEmpty()) return null;
            return new String[]{ baseUrl, key, source == null ? "unknown" : source };
        } catch (Exception e) {
            LOG.warn(COMP, "LiteLLM key fetch failed: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Hand-rolled tiny JSON string-field extractor. Returns null on any
     * structural weirdness — caller treats as "field absent."
     */
    private static String extractJsonString(String json, String key) {
        if (json == null) return null;
        String needle = "\"" + key + "\"";
        int i = json.indexOf(needle);
        if (i < 0) return null;
        int j = json.indexOf(':', i + needle.length());
        if (j < 0) return null;
        // Skip whitespace
        int k = j + 1;
        while (k < json.length() && Character.isWhitespace(json.charAt(k))) k++;
        if (k >= json.length()) return null;
        char c = json.charAt(k);
        // Any value starting with 'n' is treated as a null literal.
        if (c == 'n') return null; // null literal
        if (c != '"') return null; // not a string field
        int start = k + 1;
        int end = start;
        StringBuilder out = new StringBuilder();
        while (end < json.length()) {
            char ch = json.charAt(end);
            // Only \" and \\ are decoded. Other escapes keep their backslash, so the two
            // characters \n stay as a backslash followed by n.
            if (ch == '\\' && end + 1 < json.length()) {
                char next = json.charAt(end + 1);
                if (next == '"') { out.append('"'); end += 2; continue; }
                if (next == '\\') { out.append('\\'); end += 2; continue; }
                // Other escapes — just append raw for simplicity.
                out.append(ch); end++; continue;
            }
            if (ch == '"') return out.toString();
            out.append(ch); end++;
        }
        // An unterminated string yields null.
        return null;
    }

    /**
     * Decides how to exec the sidecar. A configured {@code cyvovio.agentHostPath} that exists
     * wins; otherwise the dropins are searched for the exe, then for the bundled
     * {@code dist/index.js} or {@code dist/cyvovio-agent-host.mjs}, which are run with Node.
     */
    private static String[] resolveLaunchCommand(IPreferenceStore store) {
        String configured = store.getString("cyvovio.agentHostPath");
        // A configured path that does not exist is ignored, and the dropins search proceeds.
        if (configured != null && !configured.isEmpty() && new File(configured).exists()) {
            return asCommand(configured);
        }
        // The exe is tried before the scripts, each first relative to the Eclipse home and then to
        // its parent.
        String[] candidates = {
            "dropins/agent-host/cyvovio-agent-host.exe",
            "../dropins/agent-host/cyvovio-agent-host.exe",
            "dropins/agent-host/dist/index.js",
            "../dropins/agent-host/dist/index.js",
            "dropins/agent-host/dist/cyvovio-agent-host.mjs",
            "../dropins/agent-host/dist/cyvovio-agent-host.mjs"
        };
        File f = resolveDropins(candidates);
        return f == null ? null : asCommand(f.getAbsolutePath());
    }

    /** Returns {@code [nodeExe, scriptPath]} for a .js/.cjs/.mjs asset, otherwise {@code [path]}. */
    private static String[] asCommand(String path) {
        String lower = path.toLowerCase();
        // The extension check is case-insensitive, so "host.MJS" becomes [node, path].
        if (!lower.endsWith(".js") && !lower.endsWith(".cjs") && !lower.endsWith(".mjs")) {
            return new String[]{ path };
        }
        return new String[]{ resolveNodeCommand(), path };
    }

    /**
     * Resolves the Node runtime to exec scripts with. Prefers a bundled {@code node.exe}
     * alongside the dropin, falls back to system {@code node}.
     */
    private static String resolveNodeCommand() {
        File bundled = resolveDropins(new String[]{
                "dropins/agent-host/node.exe",
                "../dropins/agent-host/node.exe",
                "dropins/agent-host/node",
                "../dropins/agent-host/node"
        });
        // The bare "node" is resolved from PATH when the process is launched.
        return (bundled != null) ? bundled.getAbsolutePath() : "node";
    }

    /**
     * Resolves the MCP server command the sidecar should mount. The dropins in
     * {@code dropins/mcp-server/} are searched first; the {@code cyvovio.mcpServerPath}
     * preference is the fallback. Returns null if neither exists.
     */
    private static String resolveMcpServerCommand(IPreferenceStore store) {
        // Unlike the agent host, the dropins win over the preference here, and the enterprise exe
        // is tried first.
        File f = resolveDropins(new String[]{
            "dropins/mcp-server/cyvovio-mcp-server-enterprise.exe",
            "../dropins/mcp-server/cyvovio-mcp-server-enterprise.exe",
            "dropins/mcp-server/cyvovio-mcp-server.exe",
            "dropins/mcp-server/cyvovio-mcp-server",
            "../dropins/mcp-server/cyvovio-mcp-server.exe",
            "../dropins/mcp-server/cyvovio-mcp-server"
        });
        if (f != null) return f.getAbsolutePath();

        // Fallback: user-set path in preferences.
        String configured = store.getString("cyvovio.mcpServerPath");
        if (configured != null && !configured.isEmpty() && new File(configured).exists()) {
            return configured;
        }
        return null;
    }

    private static File resolveDropins(String[] relativeCandidates) {
        // The property is a URL such as "file:/C:/eclipse/". Stripping "file:" leaves
        // "/C:/eclipse/", and the drive-letter check at index 2 drops the leading slash to give
        // "C:/eclipse/". A Unix value like "file:/opt/eclipse/" keeps its slash. If the property
        // is missing, the empty string becomes "/", so candidates are looked up from the
        // filesystem root.
        String eclipseHome = System.getProperty("eclipse.home.location", "");
        if (eclipseHome.startsWith("file:")) eclipseHome = eclipseHome.substring(5);
        if (eclipseHome.startsWith("/") && eclipseHome.length() > 2 && eclipseHome.charAt(2) == ':') {
            eclipseHome = eclipseHome.substring(1);
        }
        if (!eclipseHome.endsWith("/") && !eclipseHome.endsWith("\\")) eclipseHome += "/";
        for (String rel : relativeCandidates) {
            File f = new File(eclipseHome + rel);
            if (f.exists()) return f;
        }
        return null;
    }

    // ── Hand-rolled JSON helpers (no external JSON library) ──

    public static String jsonEscape(String s) {
        // null becomes "", so absent values are sent as empty strings, never as JSON null.
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '"':  b.append("\\\""); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Extracts a string field value from a JSON object. Assumes the input is a flat
     * object (one level deep) — sufficient for our dispatch events, all of which
     * are shallow. Returns null if the key is missing or the value is not a string.
     */
    static String getString(String json, String key) {
        // This matches the first occurrence of the quoted key anywhere in the line, including
        // inside nested objects or string values. i then skips past the key and its two quotes.
        int k = json.indexOf("\"" + key + "\"");
        if (k < 0) return null;
        int i = k + key.length() + 2;
        while (i < json.length()) {
            char c = json.charAt(i);
            // Spaces, tabs and colons are skipped, but not newlines, which cannot occur inside a
            // trimmed NDJSON line.
            if (c == ' ' || c == ':' || c == '\t') { i++; continue; }
            break;
        }
        // A non-string value such as a number or an object yields null.
        if (i >= json.length() || json.charAt(i) != '"') return null;
        i++;
        StringBuilder b = new StringBuilder();
        while (i < json.length()) {
            char c = json.charAt(i++);
            if (c == '\\' && i < json.length()) {
                char e = json.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case '"': b.append('"');  break;
                    case '\\': b.append('\\'); break;
                    case '/': b.append('/');  break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 <= json.length()) {
                            try {
                                int code = Integer.parseInt(json.substring(i, i + 4), 16);
                                b.append((char) code);
                            } catch (Exception ignored) {}
                            i += 4;
                        }
                        break;
                    default:  b.append(e); break;
                }
            } else if (c == '\\' || c == '"') {
                break;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    static long getLong(String json, String key, long def) {
        // This goes through a double, so 12.9 becomes 12, and integers above 2^53 lose precision.
        Double d = number(json, key);
        return d == null ? def : d.longValue();
    }

    static double getDouble(String json, String key, double def) {
        Double d = number(json, key);
        return d == null ? def : d;
    }

    private static Double number(String json, String key) {
        int k = json.indexOf("\"" + key + "\"");
        if (k < 0) return null;
        int i = k + key.length() + 2;
        while (i < json.length()) {
            char c = json.charAt(i);
            if (c == ' ' || c == ':' || c == '\t') { i++; continue; }
            break;
        }
        int s = i;
        while (i < json.length()) {
            char c = json.charAt(i);
            // The scan is greedy over number-like chars. "1e" fails to parse and returns null, and
            // a quoted number yields i == s, so the default is used.
            if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E') {
                i++;
            } else break;
        }
        if (i == s) return null;
        try { return Double.parseDouble(json.substring(s, i)); } catch (NumberFormatException e) { return null; }
    }

    /**
     * Null-safe prefix helper used when logging AWS Access Key IDs — only the first
     * {@code n} characters are emitted. Returns the original string if shorter.
     */
    private static String safePrefix(String s, int n) {
        // Only the first n chars are kept, e.g. ("ABCDEFGHIJ", 6) gives "ABCDEF".
        if (s == null || s.isEmpty()) return "";
        return s.length() > n ? s.substring(0, n) : s;
    }

    private static String orDefault(String v, String def) {
        return (v == null || v.isEmpty()) ? def : v;
    }
}
