package com.cyvovio.eclipse.ai.agent;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import com.cyvovio.eclipse.ai.security.SecureStore;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The models the user can pick: {@code GET {backendUrl}/v1/models} with the user's key.
 */
public final class ModelCatalog {

    private ModelCatalog() {}

    /**
     * Returns [id, display name] pairs in the order the backend lists them; an empty list when
     * there is no key or the list can't be had. Network I/O: call it off the UI thread.
     */
    public static List<String[]> fetch() {
        List<String[]> models = new ArrayList<>();
        HttpURLConnection conn = null;
        try {
            String key = SecureStore.get("cyvovio.apiKey");
            if (key == null || key.isEmpty()) return models;
            String base = Activator.getDefault().getPreferenceStore().getString("cyvovio.backendUrl");
            if (base == null || base.isEmpty()) base = "https://api.backend.example";
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);

            conn = (HttpURLConnection) URI.create(base + "/v1/models").toURL().openConnection();
            conn.setConnectTimeout(5_000);
            conn.setReadTimeout(5_000);
            conn.setRequestProperty("x-api-key", key);
            conn.setRequestProperty("anthropic-version", "2023-06-01");
            if (conn.getResponseCode() != 200) {
                CyvovioLogger.getInstance().info("MODELS", "Model list: HTTP " + conn.getResponseCode());
                return models;
            }
            String json;
            try (InputStream in = conn.getInputStream()) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Each entry of "data" is {"type":"model","id":...,"display_name":...}
            int pos = 0;
            while ((pos = json.indexOf("\"id\":", pos)) >= 0) {
                String id = stringAt(json, pos + 5);
                int next = json.indexOf("\"id\":", pos + 5);
                int nameAt = json.indexOf("\"display_name\":", pos);
                String name = nameAt >= 0 && (next < 0 || nameAt < next) ? stringAt(json, nameAt + 15) : null;
                if (id != null && !id.isEmpty()) models.add(new String[] {id, name != null && !name.isEmpty() ? name : id});
                pos += 5;
            }
        } catch (Exception e) {
            CyvovioLogger.getInstance().warn("MODELS", "Model list fetch failed: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
        return models;
    }

    /** The JSON string value starting at or after index (after optional blanks), or null if none is there. */
    private static String stringAt(String json, int index) {
        int i = index;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i >= json.length() || json.charAt(i) != '"') return null;
        StringBuilder sb = new StringBuilder();
        for (i++; i < json.length() && json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c == '\\' && i + 1 < json.length()) c = json.charAt(++i);
            sb.append(c);
        }
        return sb.toString();
    }
}
