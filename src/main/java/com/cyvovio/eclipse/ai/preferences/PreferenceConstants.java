/*
 * Declares the key strings under which plug-in settings are kept in the preference store, grouped
 * by area, together with default values and the fixed choices for the bring-your-own-key provider.
 * PreferenceInitializer registers most of the DEFAULT_ values against their matching keys. Any
 * code that reads or writes a setting must use the same key string, so changing a key's value
 * leaves a setting saved under the old string unread.
 */
package com.cyvovio.eclipse.ai.preferences;

/**
 * Constant definitions for plug-in preferences.
 */
public class PreferenceConstants {

    // AI Configuration
    public static final String API_KEY = "cyvovio.apiKey";
    public static final String MODEL = "cyvovio.model";
    public static final String SMART_ROUTING_ENABLED = "cyvovio.smartRoutingEnabled";
    public static final String CACHING_ENABLED = "cyvovio.cachingEnabled";
    /**
     * Holds an int setting: PreferenceInitializer registers DEFAULT_CREDIT_LIMIT (50) through the
     * int overload of setDefault, so the value is read back with getInt.
     */
    public static final String CREDIT_LIMIT = "cyvovio.creditLimit";
    public static final String AUTO_RENEW_ENABLED = "cyvovio.autoRenewEnabled";

    // MCP Configuration
    public static final String MCP_ENABLED = "cyvovio.mcpEnabled";
    public static final String MCP_SERVER_PATH = "cyvovio.mcpServerPath";

    // SAP Configuration (global fallback)
    public static final String SAP_URL = "cyvovio.sapUrl";
    public static final String SAP_CLIENT = "cyvovio.sapClient";
    public static final String SAP_USER = "cyvovio.sapUser";
    public static final String SAP_PASSWORD = "cyvovio.sapPassword";
    public static final String LAST_SAP_PROJECT = "cyvovio.lastSapProject";
    /** Whether SAP access should prefer RFC over HTTP. */
    public static final String SAP_PREFER_RFC = "cyvovio.sapPreferRfc";
    /** SAP system number for RFC logon (e.g. 00). */
    public static final String SAP_SYSNR = "cyvovio.sapSysnr";

    // Backend URL
    public static final String BACKEND_URL = "cyvovio.backendUrl";
    public static final String DEFAULT_BACKEND_URL = "https://api.backend.example";

    // Agent Configuration
    public static final String AGENT_HOST_PATH = "cyvovio.agentHostPath";
    public static final String DEFAULT_AGENT_HOST_PATH = "";
    public static final String AGENT_PERMISSION_MODE = "cyvovio.agentPermissionMode";
    public static final String DEFAULT_AGENT_PERMISSION_MODE = "default";

    // MCP wire tracing (OFF by default)
    public static final String MCP_WIRE_TRACE_ENABLED = "cyvovio.mcp.wireTrace.enabled";
    public static final boolean DEFAULT_MCP_WIRE_TRACE_ENABLED = false;

    // BYOK (Bring Your Own Key)
    public static final String BYOK_ENABLED = "cyvovio.byok.enabled";
    public static final String BYOK_PROVIDER = "cyvovio.byok.provider";
    /**
     * These three are the possible values stored under BYOK_PROVIDER, not keys of their own.
     */
    public static final String BYOK_PROVIDER_ANTHROPIC = "anthropic";
    public static final String BYOK_PROVIDER_BEDROCK = "bedrock";
    public static final String BYOK_PROVIDER_LITELLM = "litellm";
    /**
     * Aliases the anthropic value, so changing that string also changes the default provider.
     */
    public static final String DEFAULT_BYOK_PROVIDER = BYOK_PROVIDER_ANTHROPIC;

    // BYOK Anthropic fields
    public static final String BYOK_ANTHROPIC_KEY = "cyvovio.byok.anthropicKey";
    /**
     * Although it sits among the Anthropic fields, this key has no provider in its name;
     * PreferenceInitializer registers DEFAULT_BYOK_BASE_URL as its default.
     */
    public static final String BYOK_BASE_URL = "cyvovio.byok.baseUrl";
    public static final String DEFAULT_BYOK_BASE_URL = "https://api.anthropic.com";

    // BYOK Bedrock fields
    public static final String BYOK_BEDROCK_API_KEY = "cyvovio.byok.bedrock.apiKey";
    public static final String BYOK_BEDROCK_REGION = "cyvovio.byok.bedrock.region";
    public static final String DEFAULT_BYOK_BEDROCK_REGION = "us-east-1";
    public static final String BYOK_BEDROCK_MODEL = "cyvovio.byok.bedrock.model";
    public static final String BYOK_BEDROCK_ACCESS_KEY_ID = "cyvovio.byok.bedrock.accessKeyId";
    public static final String BYOK_BEDROCK_SECRET_KEY = "cyvovio.byok.bedrock.secretKey";

    // BYOK LiteLLM fields
    public static final String BYOK_LITELLM_BASE_URL = "cyvovio.byok.litellm.baseUrl";
    public static final String BYOK_LITELLM_API_KEY = "cyvovio.byok.litellm.apiKey";

    // User / Org Identity fields
    public static final String ORI_USER_ID               = "cyvovio.identity.userId";
    public static final String ORI_ORG_ID                = "cyvovio.identity.orgId";
    public static final String ORI_ORG_NAME              = "cyvovio.identity.orgName";
    public static final String ORI_USER_TOKEN_CAP_MONTHLY = "cyvovio.identity.userTokenCapMonthly";
    public static final String ORI_ORG_TOKEN_CAP_MONTHLY  = "cyvovio.identity.orgTokenCapMonthly";

    // Defaults
    public static final String DEFAULT_MODEL = "";
    public static final boolean DEFAULT_SMART_ROUTING = true;
    public static final boolean DEFAULT_CACHING = true;
    public static final int DEFAULT_CREDIT_LIMIT = 50;
    public static final boolean DEFAULT_AUTO_RENEW = false;
    public static final boolean DEFAULT_MCP_ENABLED = false;
    public static final String DEFAULT_MCP_SERVER_PATH = "";
    public static final String DEFAULT_SAP_URL = "";
    /**
     * Matches the literal "100" that SAPProjectMappingPreferencePage uses for its client field and
     * its blank-client fallback. Those literals are written separately, so changing this value
     * does not change them.
     */
    public static final String DEFAULT_SAP_CLIENT = "100";
    public static final boolean DEFAULT_BYOK_ENABLED = false;
}
