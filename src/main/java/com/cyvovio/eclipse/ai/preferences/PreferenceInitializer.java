/*
 * Registers a fallback value for each listed setting in the plug-in's preference store. setDefault
 * only sets what the store returns when no value has been saved, so values the user already saved
 * stay in place. Most values come from PreferenceConstants, and keys without a DEFAULT_ constant
 * are given an empty string here.
 */
package com.cyvovio.eclipse.ai.preferences;

import com.cyvovio.eclipse.ai.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Initializes default preference values.
 *
 * No API key is shipped; the key defaults to empty and is entered at runtime.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        // SAPProjectMappingPreferencePage reaches this same store through Activator.getDefault().
        // Activator.getDefault() must already return the running plug-in when this method runs.
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();

        // Backend URL
        store.setDefault(PreferenceConstants.BACKEND_URL, PreferenceConstants.DEFAULT_BACKEND_URL);

        // API Key — intentionally empty
        store.setDefault(PreferenceConstants.API_KEY, "");
        store.setDefault(PreferenceConstants.MODEL, PreferenceConstants.DEFAULT_MODEL);
        // The overload of setDefault follows the constant's type: boolean here and int for
        // CREDIT_LIMIT. Each setting must be read back with the getter that matches its type.
        store.setDefault(PreferenceConstants.SMART_ROUTING_ENABLED, PreferenceConstants.DEFAULT_SMART_ROUTING);
        store.setDefault(PreferenceConstants.CACHING_ENABLED, PreferenceConstants.DEFAULT_CACHING);
        store.setDefault(PreferenceConstants.CREDIT_LIMIT, PreferenceConstants.DEFAULT_CREDIT_LIMIT);
        store.setDefault(PreferenceConstants.AUTO_RENEW_ENABLED, PreferenceConstants.DEFAULT_AUTO_RENEW);

        // BYOK (Bring Your Own Key)
        store.setDefault(PreferenceConstants.BYOK_ENABLED, PreferenceConstants.DEFAULT_BYOK_ENABLED);
        store.setDefault(PreferenceConstants.BYOK_PROVIDER, PreferenceConstants.DEFAULT_BYOK_PROVIDER);
        store.setDefault(PreferenceConstants.BYOK_ANTHROPIC_KEY, "");
        store.setDefault(PreferenceConstants.BYOK_BASE_URL, PreferenceConstants.DEFAULT_BYOK_BASE_URL);
        // Bedrock
        store.setDefault(PreferenceConstants.BYOK_BEDROCK_API_KEY, "");
        store.setDefault(PreferenceConstants.BYOK_BEDROCK_REGION, PreferenceConstants.DEFAULT_BYOK_BEDROCK_REGION);
        store.setDefault(PreferenceConstants.BYOK_BEDROCK_MODEL, "");
        // This key is written as a literal rather than as a PreferenceConstants entry, so any
        // reader has to use exactly the same string.
        store.setDefault("cyvovio.byok.bedrock.model.cachedList", "");
        store.setDefault(PreferenceConstants.BYOK_BEDROCK_ACCESS_KEY_ID, "");
        store.setDefault(PreferenceConstants.BYOK_BEDROCK_SECRET_KEY, "");
        // LiteLLM
        store.setDefault(PreferenceConstants.BYOK_LITELLM_BASE_URL, "");
        store.setDefault(PreferenceConstants.BYOK_LITELLM_API_KEY, "");

        // User / Org Identity
        store.setDefault(PreferenceConstants.ORI_USER_ID,                "");
        store.setDefault(PreferenceConstants.ORI_ORG_ID,                 "");
        store.setDefault(PreferenceConstants.ORI_ORG_NAME,               "");
        // Token caps get String defaults, so they are stored as text and any numeric use has to
        // parse them.
        store.setDefault(PreferenceConstants.ORI_USER_TOKEN_CAP_MONTHLY, "");
        store.setDefault(PreferenceConstants.ORI_ORG_TOKEN_CAP_MONTHLY,  "");

        // MCP Configuration
        store.setDefault(PreferenceConstants.MCP_ENABLED, PreferenceConstants.DEFAULT_MCP_ENABLED);
        store.setDefault(PreferenceConstants.MCP_SERVER_PATH, PreferenceConstants.DEFAULT_MCP_SERVER_PATH);

        // SAP Configuration
        store.setDefault(PreferenceConstants.SAP_URL, PreferenceConstants.DEFAULT_SAP_URL);
        // DEFAULT_SAP_CLIENT is "100", the same value the project mapping page falls back to when
        // its client field is left blank.
        store.setDefault(PreferenceConstants.SAP_CLIENT, PreferenceConstants.DEFAULT_SAP_CLIENT);
        store.setDefault(PreferenceConstants.SAP_USER, "");
        store.setDefault(PreferenceConstants.SAP_PASSWORD, "");
    }
}
