package com.cyvovio.eclipse.ai.agent;

import com.cyvovio.eclipse.ai.connections.SAPConnection;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The SAP environment of the MCP server the agent sidecar mounts: the effective SAP connection,
 * else the global SAP login of the preferences.
 */
public final class SapMcpEnv {

    private SapMcpEnv() {}

    public static java.util.Map<String, String> build() {
        org.eclipse.jface.preference.IPreferenceStore store =
            com.cyvovio.eclipse.ai.Activator.getDefault().getPreferenceStore();
        java.util.Map<String, String> env = new java.util.LinkedHashMap<>();

        SAPConnection conn = null;
        try { conn = SAPConnectionManager.getInstance().getEffectiveConnection(); }
        catch (Exception ignored) {}

        if (conn != null && conn.isConfigured()) {
            String url = conn.getSapUrl();
            // If the host does not resolve, fall back to the configured IP override
            try { InetAddress.getByName(new java.net.URL(url).getHost()); }
            catch (UnknownHostException e) {
                String ip = conn.getIpOverride();
                if (ip != null && !ip.isEmpty()) {
                    try { url = url.replace(new java.net.URL(url).getHost(), ip); } catch (Exception ignored2) {}
                }
            } catch (Exception ignored) {}
            putIfSet(env, "SAP_URL",      url);
            putIfSet(env, "SAP_CLIENT",   conn.getSapClient());
            putIfSet(env, "SAP_USER",     conn.getSapUsername());
            putIfSet(env, "SAP_PASSWORD", conn.getSapPassword());
            String sid = conn.getSystemId();
            if (sid != null && !sid.isEmpty()) env.put("SAP_SYSTEM_ID", sid.toUpperCase());
            putIfSet(env, "SAP_SYSNR", sysnrFromUrl(url));
            if (conn.isPreferRfc()) env.put("SAP_PREFER_RFC", "true");
        } else {
            putIfSet(env, "SAP_URL",      store.getString("cyvovio.sapUrl"));
            putIfSet(env, "SAP_CLIENT",   store.getString("cyvovio.sapClient"));
            putIfSet(env, "SAP_USER",     store.getString("cyvovio.sapUser"));
            putIfSet(env, "SAP_PASSWORD", com.cyvovio.eclipse.ai.security.SecureStore.get("cyvovio.sapPassword"));
            if (store.getBoolean("cyvovio.sapPreferRfc")) env.put("SAP_PREFER_RFC", "true");
            putIfSet(env, "SAP_SYSNR", store.getString("cyvovio.sapSysnr"));
        }

        env.put("NODE_TLS_REJECT_UNAUTHORIZED", "0");

        putIfSet(env, "CYVOVIO_API_KEY", com.cyvovio.eclipse.ai.security.SecureStore.get("cyvovio.apiKey"));
        return env;
    }

    /** Derives the system number from the ICM port: 44300+NN (HTTPS)
     *  or 8000+NN (HTTP). Returned as 2-digit zero-padded, else null. */
    private static String sysnrFromUrl(String url) {
        try {
            int port = java.net.URI.create(url).getPort();
            if (port >= 44300 && port < 44400) return String.format("%02d", port - 44300);
            if (port >= 8000  && port < 8100)  return String.format("%02d", port - 8000);
        } catch (Exception ignored) {}
        return null;
    }

    private static void putIfSet(java.util.Map<String, String> m, String k, String v) {
        if (v != null && !v.isEmpty()) m.put(k, v);
    }
}
