/*
 * Holds the settings for one SAP system connection and works out from them which URL to use and
 * whether the connection is complete. String getters turn null fields into empty strings, and
 * getAuthType falls back to "basic". The auth-type checks compare the raw authType field, so
 * oauth, sso and browser mark a cloud connection and anything else, null included, behaves as
 * basic. loadFromServiceKey fills the URL, token endpoint and client credentials from a JSON
 * service key through the private string-scanning helpers and switches the connection to sso,
 * after which isConfigured decides from those fields whether every required value is present.
 */
package com.cyvovio.eclipse.ai.connections;

import com.cyvovio.eclipse.ai.logging.CyvovioLogger;

public class SAPConnection {
    private static final CyvovioLogger logger = CyvovioLogger.getInstance();
    
    private String projectName;
    private String sapUrl;
    private String sapHttpUrl;
    private String ipOverride;
    private String sapClient;
    private String sapUsername;
    private String sapPassword;
    private String mcpServerPath;
    private boolean enabled;
    private boolean useGlobalMcpPath;
    private boolean preferHttp;
    private boolean preferRfc;
    
    /**
     * Only the literals oauth, sso and browser are recognised by the checks below; any other value
     * takes the basic-auth path.
     */
    private String authType;
    private String tokenUrl;
    private String clientId;
    private String clientSecret;
    private String totpCode;
    private String ssoPasscode;
    
    /**
     * Marked transient, so serializers that honor the modifier leave it out; unlike the other
     * string getters, its getter can return null.
     */
    private transient String browserAuthCookies;
    
    /**
     * preferRfc is not set here and keeps the Java default false.
     */
    public SAPConnection() {
        this.enabled = true;
        this.useGlobalMcpPath = true;
        this.preferHttp = false;
        this.authType = "basic";
    }
    
    public SAPConnection(String projectName) {
        this();
        this.projectName = projectName;
    }
    
    /**
     * Does not chain to the no-argument constructor, so authType stays null and useGlobalMcpPath
     * is false; getAuthType still reports basic for such an object.
     */
    public SAPConnection(String projectName, String sapUrl, String sapClient, 
                        String sapUsername, String sapPassword, String mcpServerPath) {
        this.projectName = projectName;
        this.sapUrl = sapUrl;
        this.sapClient = sapClient;
        this.sapUsername = sapUsername;
        this.sapPassword = sapPassword;
        this.mcpServerPath = mcpServerPath;
        this.enabled = true;
        this.useGlobalMcpPath = false;
        this.preferHttp = false;
    }
    
    // Getters and Setters
    public String getProjectName() { return projectName; }
    public void setProjectName(String projectName) { this.projectName = projectName; }
    
    public String getSapUrl() { return sapUrl != null ? sapUrl : ""; }
    public void setSapUrl(String sapUrl) { this.sapUrl = sapUrl; }
    
    public String getSapClient() { return sapClient != null ? sapClient : ""; }
    public void setSapClient(String sapClient) { this.sapClient = sapClient; }
    
    public String getSapUsername() { return sapUsername != null ? sapUsername : ""; }
    public void setSapUsername(String sapUsername) { this.sapUsername = sapUsername; }
    
    public String getSapPassword() { return sapPassword != null ? sapPassword : ""; }
    public void setSapPassword(String sapPassword) { this.sapPassword = sapPassword; }
    
    public String getMcpServerPath() { return mcpServerPath != null ? mcpServerPath : ""; }
    public void setMcpServerPath(String mcpServerPath) { this.mcpServerPath = mcpServerPath; }
    
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    
    public boolean isUseGlobalMcpPath() { return useGlobalMcpPath; }
    public void setUseGlobalMcpPath(boolean useGlobalMcpPath) { this.useGlobalMcpPath = useGlobalMcpPath; }
    
    public String getSapHttpUrl() { return sapHttpUrl != null ? sapHttpUrl : ""; }
    public void setSapHttpUrl(String sapHttpUrl) { this.sapHttpUrl = sapHttpUrl; }
    
    public String getIpOverride() { return ipOverride != null ? ipOverride : ""; }
    public void setIpOverride(String ipOverride) { this.ipOverride = ipOverride; }
    
    public boolean isPreferHttp() { return preferHttp; }
    public void setPreferHttp(boolean preferHttp) { this.preferHttp = preferHttp; }
    
    public boolean isPreferRfc() { return preferRfc; }
    public void setPreferRfc(boolean preferRfc) { this.preferRfc = preferRfc; }
    
    // Auth type setters/getters
    public String getAuthType() { return authType != null ? authType : "basic"; }
    public void setAuthType(String authType) { this.authType = authType; }
    
    /**
     * Used by isAbapCloudConfigured and isConfigured to decide which credentials a connection must
     * have.
     */
    public boolean isAbapCloud() { 
        return "oauth".equals(authType) || "sso".equals(authType) || "browser".equals(authType);
    }
    
    public boolean isSsoAuth() { return "sso".equals(authType); }
    public boolean isBrowserAuth() { return "browser".equals(authType); }
    
    /**
     * Get ABAP web URL for browser login (converts .abap. to .abap-web.)
     */
    public String getAbapWebUrl() {
        // A missing URL yields an empty string; otherwise String.replace rewrites every .abap.
        // occurrence in the text, not only the first.
        if (sapUrl == null || sapUrl.isEmpty()) {
            return "";
        }
        // Convert: https://xxx.abap.region.hana.ondemand.com -> https://xxx.abap-web.region.hana.ondemand.com
        return sapUrl.replace(".abap.", ".abap-web.");
    }
    
    // OAuth/SSO getters and setters
    public String getTokenUrl() { return tokenUrl != null ? tokenUrl : ""; }
    public void setTokenUrl(String tokenUrl) { this.tokenUrl = tokenUrl; }
    
    public String getClientId() { return clientId != null ? clientId : ""; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    
    public String getClientSecret() { return clientSecret != null ? clientSecret : ""; }
    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
    
    public String getTotpCode() { return totpCode != null ? totpCode : ""; }
    public void setTotpCode(String totpCode) { this.totpCode = totpCode; }
    
    public String getSsoPasscode() { return ssoPasscode != null ? ssoPasscode : ""; }
    public void setSsoPasscode(String ssoPasscode) { this.ssoPasscode = ssoPasscode; }
    
    // Browser auth cookies getter/setter
    public String getBrowserAuthCookies() { return browserAuthCookies; }
    public void setBrowserAuthCookies(String cookies) { this.browserAuthCookies = cookies; }
    /**
     * Null, empty, and one- or two-character values all count as having no cookies.
     */
    public boolean hasBrowserAuthCookies() { 
        return browserAuthCookies != null && !browserAuthCookies.isEmpty() && browserAuthCookies.length() > 2; 
    }

    /**
     * The HTTP URL is used only when preferHttp is set and sapHttpUrl is non-empty; otherwise
     * sapUrl is returned, so setting preferHttp with no HTTP URL changes nothing.
     */
    public String getServiceBrowserUrl() {
        if (preferHttp && sapHttpUrl != null && !sapHttpUrl.isEmpty()) {
            return sapHttpUrl;
        }
        return sapUrl != null ? sapUrl : "";
    }
    
    /**
     * Ignores preferHttp and always returns the primary URL.
     */
    public String getMcpUrl() {
        return sapUrl != null ? sapUrl : "";
    }
    
    /**
     * URL and client are required for every auth type. The branch order matters because sso and
     * browser also satisfy isAbapCloud and must be handled first: browser needs nothing more, sso
     * needs a username plus token URL, client id and secret, oauth needs those plus a password,
     * and any other type needs username and password.
     */
    public boolean isConfigured() {
        boolean hasBasics = sapUrl != null && !sapUrl.isEmpty() && 
                          sapClient != null && !sapClient.isEmpty();
        if (!hasBasics) return false;
        
        // Browser auth doesn't need username/password upfront
        if (isBrowserAuth()) {
            return true; // Only URL and client needed, browser will handle auth
        }
        
        if (isSsoAuth()) {
            // SSO also doesn't need password
            return sapUsername != null && !sapUsername.isEmpty() && isAbapCloudConfigured();
        }
        
        if (isAbapCloud()) {
            // OAuth still needs client ID/secret
            return sapUsername != null && !sapUsername.isEmpty() &&
                   isAbapCloudConfigured() &&
                   sapPassword != null && !sapPassword.isEmpty();
        }
        
        // Basic auth
        return sapUsername != null && !sapUsername.isEmpty() && 
               sapPassword != null && !sapPassword.isEmpty();
    }
    
    // Parsing helpers for project names
    public String getSystemId() {
        // For DEV_100_JDOE this gives DEV; a name with no underscore, or one starting with an
        // underscore (idx 0), is returned whole.
        if (projectName == null) return "";
        int idx = projectName.indexOf('_');
        return idx > 0 ? projectName.substring(0, idx) : projectName;
    }
    
    public String getClientFromProjectName() {
        if (projectName == null) return "";
        String[] parts = projectName.split("_");
        return parts.length >= 2 ? parts[1] : "";
    }
    
    public String getUsernameFromProjectName() {
        if (projectName == null) return "";
        // split drops trailing empty parts. DEV_100_J_DOE_EN splits into DEV, 100, J, DOE, EN and
        // returns J_DOE, while DEV_100_JDOE_EN returns JDOE; with exactly three parts the third is
        // returned whole, and fewer parts give an empty string.
        String[] parts = projectName.split("_");
        // Usernames may contain underscores
        if (parts.length >= 4) {
            // Return everything between client and last part
            StringBuilder user = new StringBuilder();
            for (int i = 2; i < parts.length - 1; i++) {
                if (user.length() > 0) user.append("_");
                user.append(parts[i]);
            }
            return user.toString();
        }
        return parts.length >= 3 ? parts[2] : "";
    }
    
    @Override
    public String toString() {
        return projectName + " (" + (isConfigured() ? "configured" : "not configured") + ")";
    }
    /**
     * Returns true only when sapUrl, tokenUrl, clientId and clientSecret are all non-null
     * afterwards, so values set before the call count and empty strings pass. Any exception,
     * including one from a null argument, is logged and gives false, keeping whatever fields were
     * already assigned.
     */
    public boolean loadFromServiceKey(String serviceKeyJson) {
        try {
            String url = extractNestedJsonValue(serviceKeyJson, "\"endpoints\"", "\"abap\"");
            logger.debug("SAP-CONN", "[SAPConnection] endpoints.abap = " + url);
            
            if (url == null || url.isEmpty()) {
                int abapIdx = serviceKeyJson.indexOf(".abap.");
                if (abapIdx > 0) {
                    int httpsIdx = serviceKeyJson.lastIndexOf("https://", abapIdx);
                    if (httpsIdx >= 0) {
                        int endIdx = serviceKeyJson.indexOf("\"", abapIdx);
                        if (endIdx > abapIdx) {
                            url = serviceKeyJson.substring(httpsIdx, endIdx);
                            logger.debug("SAP-CONN", "[SAPConnection] Found .abap. URL: " + url);
                        }
                    }
                }
            }
            
            if (url == null || url.isEmpty()) {
                // Third choice: the first url key before the uaa key, or in the whole text when
                // there is none, so a later uaa block's url is not picked up; a value containing
                // .authentication. is rejected.
                int uaaPos = serviceKeyJson.indexOf("\"uaa\"");
                String searchArea = uaaPos > 0 ? serviceKeyJson.substring(0, uaaPos) : serviceKeyJson;
                String mainUrl = extractJsonValue(searchArea, "\"url\"");
                if (mainUrl != null && !mainUrl.contains(".authentication.")) {
                    url = mainUrl;
                    logger.debug("SAP-CONN", "[SAPConnection] Using top-level url: " + url);
                }
            }
            
            if (url != null && !url.isEmpty()) {
                this.sapUrl = url;
                logger.info("SAP-CONN", "[SAPConnection] Final ABAP URL: " + url);
            } else {
                logger.error("SAP-CONN", "[SAPConnection] WARNING: Could not find ABAP system URL in service key. " +
                            "The 'url' field appears to be an authentication URL. " +
                            "Please enter the ABAP system URL manually.");
            }
            
            // Parse uaa block for OAuth credentials
            String uaaBlock = extractJsonBlock(serviceKeyJson, "\"uaa\"");
            // Whether or not this block exists, authType is then set to sso, replacing any earlier
            // type, and a null or empty client becomes 100.
            if (uaaBlock != null) {
                // Get token URL from uaa.url
                String uaaUrl = extractJsonValue(uaaBlock, "\"url\"");
                if (uaaUrl != null && !uaaUrl.isEmpty()) {
                    // An empty uaa url leaves tokenUrl as it was.
                    this.tokenUrl = uaaUrl + "/oauth/token";
                }
                String clientIdVal = extractJsonValue(uaaBlock, "\"clientid\"");
                if (clientIdVal != null) {
                    this.clientId = clientIdVal;
                }
                // Get client secret
                String clientSecretVal = extractJsonValue(uaaBlock, "\"clientsecret\"");
                if (clientSecretVal != null) {
                    this.clientSecret = clientSecretVal;
                }
            }
            
            // Set auth type to SSO
            this.authType = "sso";
            
            // Default client if not set
            if (this.sapClient == null || this.sapClient.isEmpty()) {
                this.sapClient = "100";
            }
            
            // Validate
            if (sapUrl != null && tokenUrl != null && clientId != null && clientSecret != null) {
                return true;
            }
            return false;
            
        } catch (Exception e) {
            logger.error("SAP-CONN", "Error parsing service key: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Matches the first occurrence of the key anywhere, nested objects included, then takes the
     * next quoted string after the following colon; for "clientid": "abc" this gives abc. A
     * non-string value yields whatever quoted string comes next, and no unescaping is done.
     */
    private String extractJsonValue(String json, String key) {
        int keyPos = json.indexOf(key);
        if (keyPos < 0) return null;
        int colonPos = json.indexOf(":", keyPos);
        if (colonPos < 0) return null;
        int valueStart = json.indexOf("\"", colonPos) + 1;
        // indexOf returned -1, and -1 + 1 is 0.
        if (valueStart == 0) return null;
        int valueEnd = json.indexOf("\"", valueStart);
        if (valueEnd < 0) return null;
        return json.substring(valueStart, valueEnd);
    }
    
    private String extractNestedJsonValue(String json, String outerKey, String innerKey) {
        String block = extractJsonBlock(json, outerKey);
        if (block == null) return null;
        return extractJsonValue(block, innerKey);
    }
    
    /**
     * Returns the text from the first { after the key through its matching }, counting depth; for
     * "uaa": {"a": {}} the depth goes 1, 2, 1, 0. Braces inside string values are counted too, and
     * unbalanced braces return the rest of the text.
     */
    private String extractJsonBlock(String json, String key) {
        int keyPos = json.indexOf(key);
        if (keyPos < 0) return null;
        int braceStart = json.indexOf("{", keyPos);
        if (braceStart < 0) return null;
        
        int depth = 1;
        int pos = braceStart + 1;
        while (pos < json.length() && depth > 0) {
            char c = json.charAt(pos);
            if (c == '{') depth++;
            else if (c == '}') depth--;
            pos++;
        }
        return json.substring(braceStart, pos);
    }
    
    /**
     * False for basic connections even when token URL, client id and secret are filled in.
     */
    public boolean isAbapCloudConfigured() {
        return isAbapCloud() && 
               tokenUrl != null && !tokenUrl.isEmpty() &&
               clientId != null && !clientId.isEmpty() &&
               clientSecret != null && !clientSecret.isEmpty();
    }
}
