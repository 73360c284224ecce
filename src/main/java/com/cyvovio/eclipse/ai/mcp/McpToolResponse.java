package com.cyvovio.eclipse.ai.mcp;

/**
 * Outcome of a deployment through the MCP server: whether it succeeded and the server's text.
 */
public class McpToolResponse {
    private final boolean success;
    private final Object result;

    public McpToolResponse(boolean success, Object result) {
        this.success = success;
        this.result = result;
    }

    public boolean isSuccess() { return success; }
    public Object getResult() { return result; }
}
