package com.cyvovio.eclipse.ai.security;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Entitlement gate.
 *
 * <p>Gates the Cyvovio path on the account's server-side plan (GET /v1/me -> "plan"). Without an
 * API key the account is "not enterprise". The result is computed on first use and cached until
 * {@link #invalidate()} is called.
 */
public final class Entitlement {

    private static final CyvovioLogger LOG = CyvovioLogger.getInstance();
    private static final String COMP = "ENTITLEMENT";
    /**
     * Captures the first "plan":"..." string value in the body; a missing or non-string plan
     * yields no match and counts as not enterprise.
     */
    private static final Pattern PLAN = Pattern.compile("\"plan\"\\s*:\\s*\"([^\"]*)\"");
    // Persisted last-known-good plan; on a failed check we fall back to it for a bounded window
    // instead of failing straight to false.
    private static final String PLAN_PREF = "cyvovio.entitlement.plan";
    private static final String TS_PREF = "cyvovio.entitlement.ts";
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
     */
    private static final long TTL_MS = 7L * 24 * 60 * 60 * 1000; // 7 days

    private static volatile Boolean cached = null;

    private Entitlement() {
    }

    private static boolean isEnterprisePlan(String plan) {
        if (plan == null) return false;
        String p = plan.trim().toLowerCase();
        // Matching is done after trim and lowercasing, so " Enterprise " is accepted.
        return p.equals("corporate") || p.equals("enterprise")
                || p.equals("enterprise_byok") || p.equals("enterprise_managed");
    }

    /** True iff the Cyvovio gateway reports an enterprise/corporate plan for this account. */
    public static boolean isEnterprise() {
        // Reads the volatile once so the null check and the return see the same value. Concurrent
        // first callers may each run computeOnline().
        Boolean c = cached;
        if (c != null) return c;
        boolean r = computeOnline();
        cached = r;
        return r;
    }

    /** Invalidate the cached result. */
    public static void invalidate() {
        cached = null;
    }

    private static boolean computeOnline() {
        HttpURLConnection conn = null;
        try {
            IPreferenceStore store = Activator.getDefault().getPreferenceStore();
            String key = SecureStore.get("cyvovio.apiKey");
            // This false is cached by isEnterprise() like any other result, so a key added later
            // takes effect only after invalidate().
            if (key == null || key.isEmpty()) {
                LOG.info(COMP, "no Cyvovio API key -> not enterprise (BYOK disabled)");
                return false;
            }
            String base = store.getString("cyvovio.backendUrl");
            if (base == null || base.isEmpty()) base = "https://api.backend.example";

            URL url = new URL(base.replaceAll("/+$", "") + "/v1/me");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Each timeout is 4 s, which bounds how long the first isEnterprise() call can block.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setRequestProperty("Authorization", "Bearer " + key);

            int code = conn.getResponseCode();
            if (code != 200) {
                // serve last-known-good within the window
                LOG.info(COMP, "GET /v1/me returned HTTP " + code + " -> last-known-good fallback");
                // Any non-200 status, 401 included, is treated like an unreachable gateway.
                return lastKnownGood();
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }
            Matcher m = PLAN.matcher(sb.toString());
            String plan = m.find() ? m.group(1) : null;
            boolean ent = isEnterprisePlan(plan);
            // persist last-known-good for later failed checks
            store.setValue(PLAN_PREF, plan == null ? "" : plan);
            store.setValue(TS_PREF, System.currentTimeMillis());
            LOG.info(COMP, "online plan=" + plan + " -> enterprise=" + ent);
            return ent;
        } catch (Exception e) {
            LOG.info(COMP, "plan check unavailable -> last-known-good fallback: " + e.getMessage());
            return lastKnownGood();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * On a failed check, fall back to the persisted last-known-good plan if it is within TTL.
     * Mirrors the fresh path's isEnterprisePlan() semantics. Returns "not enterprise" when there
     * is no (or a stale) last-known-good.
     */
    private static boolean lastKnownGood() {
        try {
            IPreferenceStore store = Activator.getDefault().getPreferenceStore();
            long ts = store.getLong(TS_PREF);
            long age = System.currentTimeMillis() - ts;
            // A timestamp of 0 is what getLong returns when nothing was ever stored, so it means
            // no last-known-good.
            if (ts > 0 && age < TTL_MS) {
                boolean ent = isEnterprisePlan(store.getString(PLAN_PREF));
                LOG.info(COMP, "gateway unreachable; last-known-good -> enterprise=" + ent
                        + " (age " + (age / (3600 * 1000)) + "h)");
                return ent;
            }
        } catch (Exception ignored) {
            // no usable preference store -> not enterprise
        }
        LOG.info(COMP, "gateway unreachable + no fresh last-known-good -> not enterprise");
        return false;
    }
}
