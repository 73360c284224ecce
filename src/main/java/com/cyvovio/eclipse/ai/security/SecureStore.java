package com.cyvovio.eclipse.ai.security;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Credential store built on Eclipse Equinox's {@link ISecurePreferences}.
 *
 * <p>Graceful degradation:
 *
 * <ul>
 *   <li>{@link #get} reads the secure store; if empty/unavailable it falls back to an existing
 *       plaintext preference value (until {@link #migrate} moves it).
 *   <li>{@link #put} writes to the secure store; if that is unavailable or fails it falls back to
 *       the plaintext preference store, so the value is still saved.
 * </ul>
 */
public final class SecureStore {

  private static final String NODE = "com/cyvovio/eclipse/ai";
  private static final CyvovioLogger LOG = CyvovioLogger.getInstance();

  private SecureStore() {}

  private static ISecurePreferences node() {
    try {
      ISecurePreferences root = SecurePreferencesFactory.getDefault();
      // Null whenever Equinox secure storage is absent or fails to open. Callers then use the
      // plaintext preference store.
      return root == null ? null : root.node(NODE);
    } catch (Exception e) {
      return null;
    }
  }

  private static IPreferenceStore prefs() {
    try {
      return Activator.getDefault().getPreferenceStore();
    } catch (Exception e) {
      return null;
    }
  }

  /** Returns the secure value, falling back to any plaintext value (migration path). */
  public static String get(String key) {
    try {
      ISecurePreferences n = node();
      if (n != null) {
        String v = n.get(key, null);
        // An empty secure value counts as absent, so any plaintext value is returned instead.
        if (v != null && !v.isEmpty()) return v;
      }
    } catch (Exception e) {
      LOG.warn("SECURE", "secure get failed for " + key + ": " + e.getMessage());
    }
    IPreferenceStore p = prefs();
    // IPreferenceStore returns "" for an unset key, so callers get "" rather than null in both
    // fallback paths.
    return p != null ? p.getString(key) : "";
  }

  /** Writes the secret; falls back to plaintext preferences if secure storage is unavailable. */
  public static void put(String key, String value) {
    String v = value == null ? "" : value;
    try {
      ISecurePreferences n = node();
      if (n != null) {
        // The third argument asks Equinox to encrypt the value.
        n.put(key, v, true);
        // Flushing before clearing the plaintext copy means the copy is removed only after the
        // secure write succeeded.
        n.flush();
        // Once stored securely, make sure no plaintext copy lingers.
        IPreferenceStore p = prefs();
        if (p != null) p.setToDefault(key);
        return;
      }
    } catch (Exception e) {
      LOG.warn("SECURE", "secure put failed for " + key + ": " + e.getMessage());
    }
    // Fallback: keep the value working on hosts without secure storage.
    IPreferenceStore p = prefs();
    if (p != null) p.setValue(key, v);
  }

  /** Idempotent migration of any plaintext credential into secure storage. */
  public static void migrate(String... keys) {
    IPreferenceStore p = prefs();
    ISecurePreferences n = node();
    // Without both stores nothing moves. Repeat runs find no plaintext left and do nothing.
    if (p == null || n == null) return;
    boolean any = false;
    for (String key : keys) {
      try {
        String plain = p.getString(key);
        String secure = n.get(key, null);
        // When a secure value already exists, it is kept and the plaintext copy is left untouched.
        if (plain != null && !plain.isEmpty() && (secure == null || secure.isEmpty())) {
          n.put(key, plain, true);
          p.setToDefault(key);
          any = true;
          LOG.info("SECURE", "migrated credential to secure storage: " + key);
        }
      } catch (Exception e) {
        LOG.warn("SECURE", "migration failed for " + key + ": " + e.getMessage());
      }
    }
    // A single flush covers all migrated keys. A flush failure is ignored after the plaintext
    // copies have already been cleared.
    if (any) {
      try {
        n.flush();
      } catch (Exception ignored) {
      }
    }
  }
}
