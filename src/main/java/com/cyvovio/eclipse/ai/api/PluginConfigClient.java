package com.cyvovio.eclipse.ai.api;

import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import com.cyvovio.eclipse.ai.security.MachineIdManager;
import com.cyvovio.eclipse.ai.security.SeatClaimSignal;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the resolved plugin bootstrap config from the cyvovio Gateway.
 *
 * <p>Single GET to {@code /api/plugin/config}. The response carries the
 * resolved BYOK settings, SAP credentials, the active {@code system_prompt}
 * versions, and the {@code settings_locked} flag.
 *
 * <p>Returns {@code null} on any failure (network error, non-2xx, parse
 * error).
 *
 * <p>Wire shape (Gateway side):
 * <pre>
 * {
 *   "user_id": "...",
 *   "email": "...",
 *   "model": "...",
 *   "byok": { "provider": "anthropic", "anthropic": { "api_key": "..." } },
 *   "sap": { "url": "...", "system_id": "...", "client": "...", "prefer_rfc": true },
 *   "system_prompt": {
 *     "sdk":    { "version": "...", "text": "..." },
 *     "eclipse": { "version": "...", "text": "..." }
 *   },
 *   "org_id": "...", "org_name": "...", "org_plan": "...", "org_billing_mode": "...",
 *   "settings_locked": false
 * }
 * </pre>
 *
 * <p><b>Dependency-free JSON handling.</b> The client extracts the small
 * fixed schema by hand and logs each step via {@link CyvovioLogger}.
 */
@SuppressWarnings({"java:S3776", "java:S6541"})
public final class PluginConfigClient {

    private PluginConfigClient() {
        // Utility class
    }

    /**
     * Most recently resolved config &mdash; {@code null} until the first
     * successful {@link #fetchAndParse} call.
     */
    private static volatile PluginConfig lastResolved = null;

    /** Returns the most recently resolved {@link PluginConfig}, or {@code null} if no successful fetch has been completed. */
    public static PluginConfig getLastResolved() {
        return lastResolved;
    }

    /** Returns {@code true} if the most recently resolved config has {@code settings_locked == true}. */
    public static boolean isSettingsLocked() {
        // The volatile field is read once, so the null check and the flag both come from the same
        // instance even if a fetch replaces it in between.
        PluginConfig c = lastResolved;
        return c != null && c.settingsLocked;
    }

    /**
     * Resolved config from {@code /api/plugin/config}. Flat view of the
     * Gateway's JSON response with {@code model} extracted to top level.
     */
    public static final class PluginConfig {

        /** User id from the resolved config. */
        public String userId;
        /** User email. */
        public String email;

        // Org identity.
        /** Org UUID. */
        public String orgId;
        /** Org display name. */
        public String orgName;
        /** Org subscription plan tier (e.g. {@code enterprise}, {@code pro}). */
        public String orgPlan;
        /** Org billing mode. */
        public String orgBillingMode;
        /**
         * True when the Gateway reports {@code settings_locked=true} for
         * the org.
         */
        public boolean settingsLocked;

        // Resolved BYOK.
        /** Selected BYOK provider: {@code anthropic} / {@code bedrock} / {@code litellm}, or {@code null} when none configured. */
        public String byokProvider;
        /** Anthropic API key -- only set when {@link #byokProvider} is {@code anthropic}. */
        public String anthropicApiKey;

        // Resolved BYOK -- AWS Bedrock. Only set when byokProvider == "bedrock".
        /** AWS Bedrock region -- only set when {@link #byokProvider} is {@code bedrock}. */
        public String bedrockRegion;
        /** <code>"ak_sk"</code> or <code>"bearer_token"</code>. Captured for downstream branching. */
        public String bedrockCredentialType;
        /** AWS Bedrock access key id -- only set when {@link #byokProvider} is {@code bedrock}. */
        public String bedrockAccessKeyId;
        /** AWS Bedrock secret access key -- only set when {@link #byokProvider} is {@code bedrock}. */
        public String bedrockSecretAccessKey;
        /** AWS Bedrock bearer token -- only set when {@link #byokProvider} is {@code bedrock}. */
        public String bedrockBearerToken;

        // Resolved BYOK -- LiteLLM. Only set when byokProvider == "litellm".
        /** {@code LiteLLM} proxy base URL -- only set when {@link #byokProvider} is {@code litellm}. */
        public String litellmBaseUrl;
        /** {@code LiteLLM} proxy API key. */
        public String litellmApiKey;

        // Resolved model
        /** Resolved model identifier (e.g. {@code claude-sonnet-4-5}). */
        public String model;

        // Resolved SAP credentials
        /** SAP system URL. */
        public String sapUrl;
        /** SAP system id. */
        public String sapSystemId;
        /** SAP client number. */
        public String sapClient;
        /** Whether RFC is preferred; {@code null} when the Gateway didn't say. */
        public Boolean sapPreferRfc;

        // Dynamic system prompts.
        /** Dynamic SDK prompt version. */
        public String systemPromptSdkVersion;
        /** Dynamic SDK prompt body text. */
        public String systemPromptSdkText;
        /** Dynamic Eclipse-tool prompt version. */
        public String systemPromptEclipseVersion;
        /** Dynamic Eclipse-tool prompt body text. */
        public String systemPromptEclipseText;

        /** {@code true} when a resolved BYOK provider was returned by the Gateway. */
        public boolean hasByok() {
            // An empty provider string counts as no BYOK, the same as null.
            return byokProvider != null && !byokProvider.isEmpty();
        }

        /** {@code true} when the Gateway returned a non-empty dynamic SDK system prompt. */
        public boolean hasWebSdkSystemPrompt() {
            // An empty prompt text counts as absent, even when a version was supplied.
            return systemPromptSdkText != null && !systemPromptSdkText.isEmpty();
        }

        /** {@code true} when the Gateway returned a non-empty dynamic Eclipse-tool system prompt. */
        public boolean hasWebEclipseSystemPrompt() {
            return systemPromptEclipseText != null && !systemPromptEclipseText.isEmpty();
        }
    }

    /**
     * Claims the seat for the current machine via {@code POST /api/plugin/claim-seat}.
     *
     * <p>One attempt, 5-second timeout, no retry. A successful claim clears
     * any pending {@link SeatClaimSignal}.
     *
     * @param gatewayBase e.g. {@code https://gateway.example}
     * @param oriKey      ori_xxx API key
     * @return {@code true} only on HTTP 2xx; {@code false} on any failure
     */
    public static boolean claimSeat(String gatewayBase, String oriKey) {
        // A null or empty base or key returns false without any network call or log entry.
        if (gatewayBase == null || gatewayBase.isEmpty() || oriKey == null || oriKey.isEmpty()) {
            return false;
        }
        // Only one trailing slash is removed, as in fetch.
        String base = gatewayBase.endsWith("/")
                ? gatewayBase.substring(0, gatewayBase.length() - 1)
                : gatewayBase;
        String url = base + "/api/plugin/claim-seat";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("X-API-Key", oriKey);
            conn.setRequestProperty("X-Machine-Id", MachineIdManager.getMachineId());
            conn.setRequestProperty("X-Station-Hostname", MachineIdManager.getHostname());
            conn.setRequestProperty("Content-Type", "application/json");
            // Must be set before getOutputStream, or the connection refuses to open an output
            // stream for the request body.
            conn.setDoOutput(true);
            // The connect and read timeouts are separate 5000 ms limits, so one call can take up
            // to about ten seconds.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Send an empty JSON body.
            conn.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));

            // getResponseCode sends the request and reads the status. The body written above must
            // be complete before this call.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                CyvovioLogger.getInstance().warn("SEAT_CLAIM",
                        "claim-seat failed HTTP " + code);
                return false;
            }
            // The signal is cleared only on 2xx. Failures and exceptions leave any pending signal
            // as it was.
            SeatClaimSignal.clear();
            CyvovioLogger.getInstance().info("SEAT_CLAIM",
                    "claim-seat OK (HTTP " + code + ")");
            return true;
        } catch (Exception e) {
            CyvovioLogger.getInstance().warn("SEAT_CLAIM",
                    "claim-seat exception: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Fetches the raw config JSON from {@code gatewayBase + "/api/plugin/config"}.
     *
     * <p>On HTTP 409 ({@code SEAT_CLAIMED_ELSEWHERE}) the error body is
     * handed to {@link SeatClaimSignal}; no claim is made here. On 2xx any
     * prior signal is cleared.
     *
     * @param gatewayBase e.g. {@code https://gateway.example}
     * @param oriKey      ori_xxx API key (sent as X-API-Key)
     * @return response body on success, {@code null} on 409 / non-2xx /
     *         any network error
     */
    public static String fetch(String gatewayBase, String oriKey) {
        // A null or empty base or key returns null without a network call, and any existing
        // seat-claim signal is left unchanged.
        if (gatewayBase == null || gatewayBase.isEmpty() || oriKey == null || oriKey.isEmpty()) {
            return null;
        }
        // Strip trailing slash so we never produce // paths
        String base = gatewayBase.endsWith("/") ? gatewayBase.substring(0, gatewayBase.length() - 1) : gatewayBase;
        String url = base + "/api/plugin/config";

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("X-API-Key", oriKey);
            conn.setRequestProperty("X-Machine-Id", MachineIdManager.getMachineId());
            conn.setRequestProperty("X-Station-Hostname", MachineIdManager.getHostname());
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            int code = conn.getResponseCode();
            // This check runs before the generic non-2xx branch; otherwise a 409 would be logged
            // and dropped without setting the seat-claim signal.
            if (code == 409) {
                // Stored seat is held by another station. Capture the
                // body once for the seat-claim signal. DO NOT claim here.
                try (BufferedReader r = new BufferedReader(new InputStreamReader(
                        conn.getErrorStream(), StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String l;
                    while ((l = r.readLine()) != null) sb.append(l);
                    SeatClaimSignal.set(sb.toString());
                } catch (Exception ignored) {}
                CyvovioLogger.getInstance().warn("PLUGIN_CONFIG",
                        "plugin-config fetch: HTTP 409 SEAT_CLAIMED_ELSEWHERE "
                                + "\u2014 user must claim seat");
                return null;
            }
            if (code < 200 || code >= 300) {
                CyvovioLogger.getInstance().info("PLUGIN_CONFIG",
                        "plugin-config fetch: HTTP " + code);
                return null;
            }
            // 2xx \u2014 clear any prior 409 signal.
            SeatClaimSignal.clear();

            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line terminators, so lines are joined without separators. JSON
                // line breaks are only whitespace between tokens, so the parsed values stay the
                // same. The logged length excludes the removed terminators.
                while ((line = r.readLine()) != null) {
                    sb.append(line);
                }
                String body = sb.toString();
                CyvovioLogger.getInstance().info("PLUGIN_CONFIG",
                        "plugin-config fetched (" + body.length() + " chars)");
                // Diagnostic: log the byok provider only, so no credentials
                // from the byok object end up in the log.
                int bi = body.indexOf("\"byok\"");
                // If "byok" appears but its value is not an object, extractJsonObject returns
                // null. extractJsonString then returns null and the log shows provider=null.
                String slice = bi >= 0
                        ? "provider=" + extractJsonString(extractJsonObject(body, "byok"), "provider")
                        : "(no \"byok\" key in body)";
                CyvovioLogger.getInstance().info("PLUGIN_CONFIG_DIAG",
                        "byok slice: " + slice);
                return body;
            }
        } catch (Exception e) {
            CyvovioLogger.getInstance().warn("PLUGIN_CONFIG",
                    "plugin-config fetch failed: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Convenience wrapper &mdash; fetches + parses + caches into {@link #lastResolved}.
     * Returns {@code null} on any failure (after calling {@link #fetch} which
     * already sets the {@link SeatClaimSignal} on 409).
     */
    public static PluginConfig fetchAndParse(String gatewayBase, String oriKey) {
        String json = fetch(gatewayBase, oriKey);
        // A null from fetch covers 409, non-2xx and network errors alike. The cache is left
        // untouched.
        if (json == null) return null;
        try {
            PluginConfig cfg = new PluginConfig();
            cfg.userId = extractJsonString(json, "user_id");
            cfg.email = extractJsonString(json, "email");
            cfg.orgId = extractJsonString(json, "org_id");
            cfg.orgName = extractJsonString(json, "org_name");
            cfg.orgPlan = extractJsonString(json, "org_plan");
            cfg.orgBillingMode = extractJsonString(json, "org_billing_mode");
            cfg.settingsLocked = extractJsonBoolean(json, "settings_locked");
            cfg.model = extractJsonString(json, "model");

            String byok = extractJsonObject(json, "byok");
            // Only the credentials for the named provider are read. Any other provider value
            // leaves all credential fields null, while hasByok still returns true.
            if (byok != null) {
                cfg.byokProvider = extractJsonString(byok, "provider");
                if ("anthropic".equals(cfg.byokProvider)) {
                    String an = extractJsonObject(byok, "anthropic");
                    if (an != null) {
                        cfg.anthropicApiKey = extractJsonString(an, "api_key");
                    }
                } else if ("bedrock".equals(cfg.byokProvider)) {
                    String bd = extractJsonObject(byok, "bedrock");
                    if (bd != null) {
                        cfg.bedrockRegion = extractJsonString(bd, "region");
                        cfg.bedrockCredentialType = extractJsonString(bd, "credential_type");
                        cfg.bedrockAccessKeyId = extractJsonString(bd, "access_key_id");
                        cfg.bedrockSecretAccessKey = extractJsonString(bd, "secret_access_key");
                        cfg.bedrockBearerToken = extractJsonString(bd, "bearer_token");
                    }
                } else if ("litellm".equals(cfg.byokProvider)) {
                    String li = extractJsonObject(byok, "litellm");
                    if (li != null) {
                        cfg.litellmBaseUrl = extractJsonString(li, "base_url");
                        cfg.litellmApiKey = extractJsonString(li, "api_key");
                    }
                }
            }

            String sap = extractJsonObject(json, "sap");
            if (sap != null) {
                cfg.sapUrl = extractJsonString(sap, "url");
                cfg.sapSystemId = extractJsonString(sap, "system_id");
                cfg.sapClient = extractJsonString(sap, "client");
                cfg.sapPreferRfc = extractJsonBooleanNullable(sap, "prefer_rfc");
            }

            String systemPrompt = extractJsonObject(json, "system_prompt");
            if (systemPrompt != null) {
                String sdk = extractJsonObject(systemPrompt, "sdk");
                if (sdk != null) {
                    cfg.systemPromptSdkVersion = extractJsonString(sdk, "version");
                    cfg.systemPromptSdkText = extractJsonString(sdk, "text");
                }
                String eclipsePrompt = extractJsonObject(systemPrompt, "eclipse");
                if (eclipsePrompt != null) {
                    cfg.systemPromptEclipseVersion = extractJsonString(eclipsePrompt, "version");
                    cfg.systemPromptEclipseText = extractJsonString(eclipsePrompt, "text");
                }
            }

            // Only prompt versions and lengths are logged here, never key, token or prompt text
            // values.
            CyvovioLogger.getInstance().info("PLUGIN_CONFIG",
                    "parsed: byokProvider=" + cfg.byokProvider
                            + " model=" + cfg.model
                            + " sapUrl=" + cfg.sapUrl
                            + " locked=" + cfg.settingsLocked
                            + " sdkPromptVer=" + (cfg.systemPromptSdkVersion != null
                                ? cfg.systemPromptSdkVersion : "(none)")
                            + " sdkPromptLen=" + (cfg.systemPromptSdkText != null
                                ? cfg.systemPromptSdkText.length() : 0)
                            + " eclipsePromptVer=" + (cfg.systemPromptEclipseVersion != null
                                ? cfg.systemPromptEclipseVersion : "(none)"));
            // Cache for the rest of the plugin.
            lastResolved = cfg;
            return cfg;
        } catch (Exception e) {
            CyvovioLogger.getInstance().warn("PLUGIN_CONFIG",
                    "parse failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Minimal JSON string field extractor. Looks for {@code "key":"value"}
     * or {@code "key":null} and returns the unescaped value, or {@code null}
     * if the key is absent / null / non-string / unterminated.
     *
     * <p>Handles the JSON escapes {@code \\\"}, {@code \\\\}, {@code \\/},
     * {@code \\n}, {@code \\r}, {@code \\t}, {@code \\b}, {@code \\f}, and
     * {@code \\u}{@code XXXX}. Anything else passes through verbatim.
     */
    static String extractJsonString(String json, String key) {
        if (json == null) return null;
        String needle = "\"" + key + "\":";
        // Only the first occurrence of the key anywhere in the text is used, whatever its nesting
        // depth. For example, a top-level "model" that comes after a nested "model" resolves to
        // the nested one. Callers therefore scope reads with extractJsonObject first. The needle
        // has no space before the colon, so "key" : "v" is not found.
        int i = json.indexOf(needle);
        if (i < 0) return null;
        int k = i + needle.length();
        while (k < json.length() && Character.isWhitespace(json.charAt(k))) k++;
        if (k >= json.length()) return null;
        char c = json.charAt(k);
        // Any value that starts with 'n' gives null. Only "key":null is expected here.
        if (c == 'n') return null; // "key":null
        if (c != '"') return null; // numeric / boolean / nested — caller should use the right helper

        int end = k + 1;
        StringBuilder out = new StringBuilder();
        while (end < json.length()) {
            char ch = json.charAt(end);
            if (ch == '\\' && end + 1 < json.length()) {
                char next = json.charAt(end + 1);
                if (next == '"') { out.append('"'); end += 2; continue; }
                if (next == '\\') { out.append('\\'); end += 2; continue; }
                if (next == '/') { out.append('/'); end += 2; continue; }
                if (next == 'n') { out.append('\n'); end += 2; continue; }
                if (next == 'r') { out.append('\r'); end += 2; continue; }
                if (next == 't') { out.append('\t'); end += 2; continue; }
                if (next == 'b') { out.append('\b'); end += 2; continue; }
                if (next == 'f') { out.append('\f'); end += 2; continue; }
                if (next == 'u' && end + 5 < json.length()) {
                    String hex = json.substring(end + 2, end + 6);
                    try {
                        int cp = Integer.parseInt(hex, 16);
                        out.append((char) cp);
                        end += 6;
                        continue;
                    } catch (NumberFormatException nfe) {
                        // fall through to verbatim copy
                    }
                }
                // An unknown escape, a bad hex run or a trailing backslash copies the backslash
                // alone. The following character is handled on the next pass, so "\x" yields the
                // two characters backslash and x.
                out.append(ch);
                end++;
                continue;
            }
            // Only an unescaped quote ends the value. Escaped quotes were consumed above.
            if (ch == '"') return out.toString();
            out.append(ch);
            end++;
        }
        // No closing quote before the end of input gives null, even if part of the value was read.
        return null; // unterminated
    }

    /** Minimal JSON boolean extractor. Returns {@code false} on absence / non-{@code true}. */
    static boolean extractJsonBoolean(String json, String key) {
        Boolean v = extractJsonBooleanNullable(json, key);
        // Absent, null or non-boolean values all read as false. A body without settings_locked is
        // treated as unlocked.
        return Boolean.TRUE.equals(v);
    }

    /**
     * Nullable boolean extractor — returns {@code null} when the key is
     * absent, so callers can distinguish "Gateway didn't tell us" from
     * "Gateway explicitly said false".
     */
    static Boolean extractJsonBooleanNullable(String json, String key) {
        if (json == null) return null;
        String needle = "\"" + key + "\":";
        int i = json.indexOf(needle);
        if (i < 0) return null;
        int k = i + needle.length();
        while (k < json.length() && Character.isWhitespace(json.charAt(k))) k++;
        // regionMatches returns false rather than throwing when k is at or past the end, so a key
        // at the end of input yields null.
        if (json.regionMatches(k, "true", 0, 4)) return Boolean.TRUE;
        if (json.regionMatches(k, "false", 0, 5)) return Boolean.FALSE;
        return null;
    }

    /**
     * Extracts the full JSON object value at {@code "key":{...}} as a
     * substring (braces inclusive). Used to scope nested-field reads
     * (e.g. {@code "anthropic":{"api_key":"..."}} within the {@code byok}
     * object).
     *
     * <p>Tracks brace depth + string state so nested objects parse
     * correctly. Returns {@code null} if the key is absent / the value
     * isn't an object / the object is unterminated.
     */
    static String extractJsonObject(String json, String key) {
        if (json == null) return null;
        String needle = "\"" + key + "\":";
        int i = json.indexOf(needle);
        if (i < 0) return null;
        int start = i + needle.length();
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) start++;
        if (start >= json.length() || json.charAt(start) != '{') return null;

        int depth = 1;
        int pos = start + 1;
        boolean inString = false;
        while (pos < json.length() && depth > 0) {
            char c = json.charAt(pos);
            if (inString) {
                // Skips the escaped character, so \" inside a string does not end the string and
                // \\ does not escape the next quote.
                if (c == '\\' && pos + 1 < json.length()) { pos += 2; continue; }
                if (c == '"') inString = false;
            } else {
                // Braces inside string values never change depth. For {"a":"}"} the whole object
                // is returned.
                if (c == '"') inString = true;
                else if (c == '{') depth++;
                else if (c == '}') {
                    depth--;
                    // The returned substring includes both braces, so it can be passed straight
                    // back into the extractors as a scope.
                    if (depth == 0) return json.substring(start, pos + 1);
                }
            }
            pos++;
        }
        return null; // unterminated
    }
}
