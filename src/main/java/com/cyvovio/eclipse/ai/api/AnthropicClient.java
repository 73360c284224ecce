package com.cyvovio.eclipse.ai.api;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.connections.SAPConnectionManager;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import com.cyvovio.eclipse.ai.mcp.McpAbapClient;
import com.cyvovio.eclipse.ai.security.SecureStore;
import com.cyvovio.eclipse.ai.templates.TemplateToolHelper;
import com.cyvovio.eclipse.ai.tools.AdtTools;
import com.cyvovio.eclipse.ai.tools.EclipseTools;
import com.cyvovio.eclipse.ai.tools.ToolRouter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Anthropic Claude API Client with:
 * - Smart model routing (Haiku for simple, Sonnet for complex)
 * - Prompt cache usage tracking
 * - Usage tracking
 * - Credit system with upgrade recommendations
 * - Tool/function calling support
 */
public class AnthropicClient {

	/**
	 * Get the Messages API URL of the direct (non-ori_) mode from preferences
	 */
	private static String getDirectApiUrl() {
		try {
			String baseUrl = Activator.getDefault().getPreferenceStore().getString("cyvovio.byok.baseUrl");
			if (baseUrl == null || baseUrl.isEmpty()) {
				baseUrl = "https://api.anthropic.com";
			}
			return baseUrl + "/v1/messages";
		} catch (Exception e) {
			return "https://api.anthropic.com/v1/messages";
		}
	}

	/**
	 * Get the Cyvovio API URL from preferences
	 */
	private static String getCyvovioApiUrl() {
		try {
			IPreferenceStore store = 
					Activator.getDefault().getPreferenceStore();
			String baseUrl = store.getString("cyvovio.backendUrl");
			if (baseUrl == null || baseUrl.isEmpty()) {
				baseUrl = "https://api.aicoder.example";
			}
			return baseUrl + "/api/chat";
		} catch (Exception e) {
			return "https://api.aicoder.example/api/chat";
		}
	}
	private static final String API_VERSION = "2023-06-01";

	// Model constants
	public static final String MODEL_HAIKU = "claude-haiku-4-5-20251001";      // Haiku - fastest
	public static final String MODEL_SONNET = "claude-sonnet-4-5-20250929";    // Sonnet - best balance
	public static final String MODEL_OPUS = "claude-opus-4-5-20251101";        // Opus - most capable
	
	// Older model identifiers
	public static final String MODEL_SONNET_4 = "claude-sonnet-4-20250514";
	public static final String MODEL_OPUS_4 = "claude-opus-4-20250514";
	public static final String MODEL_HAIKU_3 = "claude-3-haiku-20240307";
	public static final String MODEL_SONNET_3 = "claude-3-5-sonnet-20241022";
	public static final String MODEL_OPUS_3 = "claude-3-opus-20240229";

	// Cost per 1M tokens
	// Input tokens
	private static final double HAIKU_INPUT_COST = 0.25;    // $0.25 per 1M input
	private static final double HAIKU_OUTPUT_COST = 1.25;   // $1.25 per 1M output
	private static final double SONNET_INPUT_COST = 3.00;   // $3.00 per 1M input
	private static final double SONNET_OUTPUT_COST = 15.00; // $15.00 per 1M output
	private static final double OPUS_INPUT_COST = 15.00;    // $15.00 per 1M input
	private static final double OPUS_OUTPUT_COST = 75.00;   // $75.00 per 1M output

	// Cache costs
	private static final double CACHE_WRITE_MULTIPLIER = 1.25;  // 25% premium for cache write
	private static final double CACHE_READ_MULTIPLIER = 0.10;   // 90% savings for cache read

	// Rate limit tokens per minute
	private static final int HAIKU_TPM_LIMIT = 100_000;   // 100K tokens/min
	private static final int SONNET_TPM_LIMIT = 80_000;   // 80K tokens/min
	private static final int OPUS_TPM_LIMIT = 40_000;     // 40K tokens/min

	// Per-model rate limit tracking
	private Map<String, RateLimitTracker> rateLimitTrackers = new HashMap<>();

	private String apiKey;
	private String defaultModel = MODEL_SONNET;
	private boolean smartRoutingEnabled = true;
	private boolean cachingEnabled = true;

	private List<ChatMessage> conversationHistory = new ArrayList<>();
	private String currentChatId;
	private EclipseTools tools = EclipseTools.getInstance();
	private AdtTools adtTools = AdtTools.getInstance();
	private UsageTracker usageTracker = new UsageTracker();
	
	// Singleton instance
	private static AnthropicClient instance;
	
	// Retry settings for rate limits and transient errors
	private static final int MAX_RETRIES = 5;
	private static final long INITIAL_RETRY_DELAY_MS = 5000; // 5 seconds
	
	// MCP ABAP Client for backend ADT-based operations
	private McpAbapClient mcpClient;
	
	// Template helper for custom templates
	private TemplateToolHelper templateHelper;

	/**
	 * Get singleton instance
	 */
	public static AnthropicClient getInstance() {
		if (instance == null) {
			instance = new AnthropicClient();
		}
		return instance;
	}

	/**
	 * A separate client with its own conversation (an agent tab or a sub-agent); usage is counted in the shared tracker
	 */
	public static AnthropicClient createNewInstance() {
		AnthropicClient client = new AnthropicClient();
		client.usageTracker = getInstance().usageTracker;
		return client;
	}

	private AnthropicClient() {
		// Initialize rate limit trackers for each model
		rateLimitTrackers.put("haiku", new RateLimitTracker(HAIKU_TPM_LIMIT));
		rateLimitTrackers.put("sonnet", new RateLimitTracker(SONNET_TPM_LIMIT));
		rateLimitTrackers.put("opus", new RateLimitTracker(OPUS_TPM_LIMIT));
		
		loadPreferences();
	}

	/**
	 * Load settings from preferences
	 */
	public void loadPreferences() {
		try {
			IPreferenceStore store = Activator.getDefault().getPreferenceStore();
			// API key from secure storage
			String key = SecureStore.get("cyvovio.apiKey");
			if (key != null && !key.isEmpty()) {
				this.apiKey = key;
			}
			
			String model = store.getString("cyvovio.model");
			if (model != null && !model.isEmpty()) {
				this.defaultModel = model;
			}
			
			smartRoutingEnabled = store.getBoolean("cyvovio.smartRoutingEnabled");
			cachingEnabled = store.getBoolean("cyvovio.cachingEnabled");
			
			// Default to enabled if not set
			if (!store.contains("cyvovio.smartRoutingEnabled")) {
				smartRoutingEnabled = true;
			}
			if (!store.contains("cyvovio.cachingEnabled")) {
				cachingEnabled = true;
			}
			
			// Set credit limit from preferences
			int creditLimit = store.getInt("cyvovio.creditLimit");
			if (creditLimit > 0) {
				usageTracker.setCreditLimit(creditLimit * 1000);
			}
			
			String mode = isCyvovioMode() ? "Cyvovio API" : "Direct Anthropic";
			CyvovioLogger.getInstance().info("ANTHROPIC", "Loaded preferences: mode=" + mode + ", model=" + this.defaultModel + ", smartRouting=" + smartRoutingEnabled + ", caching=" + cachingEnabled);
		} catch (Exception e) {
			// Use defaults - Eclipse preferences not available
			CyvovioLogger.getInstance().info("ANTHROPIC", "Using default preferences (Eclipse not available)");
		}
	}

	/**
	 * Set the API key
	 */
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * Get the API key
	 */
	public String getApiKey() {
		return apiKey;
	}

	/**
	 * Set the default model
	 */
	public void setDefaultModel(String model) {
		this.defaultModel = model;
	}

	/**
	 * Get the current model (alias for consistency)
	 */
	public String getModel() {
		return defaultModel;
	}

	/**
	 * Set the model (alias for consistency)
	 */
	public void setModel(String model) {
		this.defaultModel = model;
	}

	/**
	 * Enable or disable smart model routing
	 */
	public void setSmartRoutingEnabled(boolean enabled) {
		this.smartRoutingEnabled = enabled;
	}

	/**
	 * Check if smart routing is enabled
	 */
	public boolean isSmartRoutingEnabled() {
		return smartRoutingEnabled;
	}

	/**
	 * Enable or disable prompt caching
	 */
	public void setCachingEnabled(boolean enabled) {
		this.cachingEnabled = enabled;
	}

	/**
	 * Check if caching is enabled
	 */
	public boolean isCachingEnabled() {
		return cachingEnabled;
	}

	/**
	 * Check if the API key is configured
	 */
	public boolean isConfigured() {
		return apiKey != null && !apiKey.trim().isEmpty();
	}
	
	/**
	 * Check if the API key is an Cyvovio API key (starts with ori_)
	 */
	public boolean isCyvovioMode() {
		return apiKey != null && apiKey.startsWith("ori_");
	}

	/**
	 * Clear conversation history
	 */
	public void clearHistory() {
		conversationHistory.clear();
	}

	/**
	 * Id of the stored chat this conversation continues; null for a new conversation
	 */
	public String getCurrentChatId() {
		return currentChatId;
	}

	/**
	 * Start a new conversation
	 */
	public void startNewConversation() {
		conversationHistory.clear();
		currentChatId = null;
	}

	/**
	 * Continue the stored chat with this id in a fresh conversation
	 */
	public void resumeConversation(String chatId) {
		conversationHistory.clear();
		currentChatId = chatId;
	}

	/**
	 * Get usage tracker
	 */
	public UsageTracker getUsageTracker() {
		return usageTracker;
	}

	/**
	 * Select the best model based on task type and complexity
	 * Includes rate limit awareness with downgrade
	 */
	public String selectModel(TaskType taskType, int complexity) {
		return selectModel(taskType, complexity, 4000); // Default estimated tokens
	}

	/**
	 * Select the best model with token estimation
	 */
	public String selectModel(TaskType taskType, int complexity, int estimatedTokens) {
		if (!smartRoutingEnabled) {
			return defaultModel;
		}

		String preferredModel;
		
		// Determine preferred model based on task
		switch (taskType) {
			case AUTOCOMPLETE:
			case FORMAT:
			case SIMPLE_QUESTION:
				preferredModel = MODEL_HAIKU;
				break;
			case CODE_GENERATION:
			case CODE_REVIEW:
			case EXPLANATION:
				preferredModel = MODEL_SONNET;
				break;
			case ARCHITECTURE:
			case DEBUG_COMPLEX:
			case REFACTOR_LARGE:
				preferredModel = complexity > 7 ? MODEL_OPUS : MODEL_SONNET;
				break;
			default:
				preferredModel = MODEL_SONNET;
		}
		
		// Apply rate limit aware downgrade
		return applyRateLimitDowngrade(preferredModel, estimatedTokens);
	}
	
	/**
	 * Downgrade model if rate limited
	 */
	private String applyRateLimitDowngrade(String preferredModel, int estimatedTokens) {
		String modelKey = getModelKey(preferredModel);
		RateLimitTracker tracker = rateLimitTrackers.get(modelKey);
		
		if (tracker == null) {
			return preferredModel;
		}
		
		double usagePercent = tracker.getUsagePercent();
		boolean canUse = tracker.canUse(estimatedTokens);
		
		// Downgrade if over 80% usage or can't use
		if (usagePercent > 80 || !canUse) {
			CyvovioLogger.getInstance().info("ANTHROPIC", "Rate limit warning: " + modelKey + " at " + String.format("%.1f%%", usagePercent) + ", downgrading...");
			
			if (preferredModel.equals(MODEL_OPUS)) {
				// Try Sonnet
				RateLimitTracker sonnetTracker = rateLimitTrackers.get("sonnet");
				if (sonnetTracker.canUse(estimatedTokens) && sonnetTracker.getUsagePercent() < 80) {
					return MODEL_SONNET;
				}
				// Try Haiku
				return MODEL_HAIKU;
			} else if (preferredModel.equals(MODEL_SONNET)) {
				// Try Haiku
				return MODEL_HAIKU;
			}
			// Haiku is already lowest tier, return it anyway
		}
		
		return preferredModel;
	}
	
	/**
	 * Get model key for rate limit tracker
	 */
	private String getModelKey(String model) {
		if (model.contains("haiku")) return "haiku";
		if (model.contains("opus")) return "opus";
		return "sonnet";
	}
	
	/**
	 * Get rate limit status for display
	 */
	public String getRateLimitStatus() {
		StringBuilder sb = new StringBuilder();
		sb.append("⏱️ Rate Limit Status (tokens/min):\n");
		for (Map.Entry<String, RateLimitTracker> entry : rateLimitTrackers.entrySet()) {
			RateLimitTracker tracker = entry.getValue();
			sb.append(String.format("  %s: %,d / %,d (%.1f%%)\n",
				entry.getKey(),
				tracker.getLimitPerMinute() - tracker.getAvailableTokens(),
				tracker.getLimitPerMinute(),
				tracker.getUsagePercent()));
		}
		return sb.toString();
	}

	/**
	 * Analyze task complexity and type from the user message
	 */
	public TaskType analyzeTaskType(String message) {
		String lower = message.toLowerCase();

		// Very short messages are likely simple
		if (message.length() < 30) {
			return TaskType.SIMPLE_QUESTION;
		}

		// Autocomplete patterns
		if (lower.length() < 50 && 
		    (lower.contains("complete") || lower.contains("finish this") || lower.contains("continue"))) {
			return TaskType.AUTOCOMPLETE;
		}

		// Format patterns
		if (lower.contains("format") || lower.contains("prettify") || 
		    lower.contains("indent") || lower.contains("beautify")) {
			return TaskType.FORMAT;
		}

		// Simple question patterns (but only if not asking about complex stuff)
		if (lower.length() < 100 && 
		    (lower.startsWith("what is") || lower.startsWith("what's") ||
		     lower.startsWith("how do i") || lower.startsWith("when") ||
		     lower.startsWith("where") || lower.startsWith("who") ||
		     lower.startsWith("why") || lower.startsWith("can you") ||
		     lower.startsWith("is ") || lower.startsWith("are ") ||
		     lower.startsWith("do ") || lower.startsWith("does ") ||
		     lower.startsWith("hi") || lower.startsWith("hello") ||
		     lower.startsWith("hey") ||
		     lower.contains("explain briefly") || lower.contains("quick question") ||
		     lower.matches(".*\\d+\\s*[+\\-*/]\\s*\\d+.*"))) { // math
			return TaskType.SIMPLE_QUESTION;
		}

		// Architecture/design patterns
		if (lower.contains("architect") || lower.contains("design pattern") ||
		    lower.contains("system design") || lower.contains("microservice") ||
		    lower.contains("best approach for")) {
			return TaskType.ARCHITECTURE;
		}

		// Complex debugging (but not just "fix this" which could be simple)
		if ((lower.contains("debug") || lower.contains("fix")) &&
		    (lower.contains("complex") || lower.contains("strange") || 
		     lower.contains("weird") || lower.length() > 500)) {
			return TaskType.DEBUG_COMPLEX;
		}

		// Large refactoring
		if (lower.contains("refactor") && 
		    (lower.contains("entire") || lower.contains("whole") || 
		     lower.contains("all") || lower.length() > 300)) {
			return TaskType.REFACTOR_LARGE;
		}

		// Code review (check before generation since "review" isn't generation)
		if (lower.contains("review") || lower.contains("check this")) {
			return TaskType.CODE_REVIEW;
		}

		// Code generation patterns
		if (lower.contains("create") || lower.contains("generate") || 
		    lower.contains("write") || lower.contains("implement")) {
			return TaskType.CODE_GENERATION;
		}

		// Default - explanation
		return TaskType.EXPLANATION;
	}

	/**
	 * Estimate complexity of the request (1-10)
	 */
	public int estimateComplexity(String message) {
		int complexity = 5; // Default medium

		// Length factor
		if (message.length() > 1000) {
			complexity += 2;
		} else if (message.length() > 500) {
			complexity += 1;
		} else if (message.length() < 100) {
			complexity -= 2;
		}

		// Code factor
		if (message.contains("```") || message.contains("class ") || 
		    message.contains("function ") || message.contains("def ")) {
			complexity += 1;
		}

		// Multiple requirements factor - more specific
		String lower = message.toLowerCase();
		int requirements = 0;
		if (lower.contains(" and ")) requirements++;
		if (lower.contains(" also ")) requirements++;
		if (lower.contains(" then ")) requirements++;
		if (lower.contains("1.") || lower.contains("1)")) requirements++; // numbered list
		complexity += Math.min(requirements, 3); // Cap at +3

		// SAP/ABAP specific complexity
		if (lower.contains("rap") || lower.contains("cds") || 
		    lower.contains("fiori") || lower.contains("abap")) {
			complexity += 1;
		}

		return Math.max(1, Math.min(10, complexity));
	}

	/**
	 * Estimate total token count (input and output) for a request
	 */
	public int estimateTokens(String userMessage, String systemPrompt) {
		int inputTokens = 0;
		
		// Rough estimation: ~4 chars per token
		inputTokens += (userMessage != null ? userMessage.length() : 0) / 4;
		inputTokens += (systemPrompt != null ? systemPrompt.length() : 0) / 4;
		
		// History messages
		for (ChatMessage msg : conversationHistory) {
			inputTokens += msg.getContent().length() / 4;
		}
		
		// Estimate output tokens as twice the input (at least 500)
		int outputEstimate = Math.max(500, inputTokens * 2);
		
		return inputTokens + outputEstimate;
	}
	
	/**
	 * Get the originally preferred model (before rate limit downgrade)
	 */
	private String getOriginalPreferredModel(TaskType taskType, int complexity) {
		switch (taskType) {
			case AUTOCOMPLETE:
			case FORMAT:
			case SIMPLE_QUESTION:
				return MODEL_HAIKU;
			case CODE_GENERATION:
			case CODE_REVIEW:
			case EXPLANATION:
				return MODEL_SONNET;
			case ARCHITECTURE:
			case DEBUG_COMPLEX:
			case REFACTOR_LARGE:
				return complexity > 7 ? MODEL_OPUS : MODEL_SONNET;
			default:
				return MODEL_SONNET;
		}
	}

	/**
	 * Build request body with tools and conversation history
	 */
	private String buildRequestBodyWithCaching(String systemPrompt, String selectedModel) {
		StringBuilder json = new StringBuilder();
		json.append("{");
		json.append("\"model\":\"").append(selectedModel).append("\",");
		json.append("\"max_tokens\":4096,");
		json.append("\"stream\":true,"); // Enable streaming

		// Add tools - ADT tools (always), CRUD tools (only if Advanced Mode)
		String toolsJson = EclipseTools.getToolDefinitionsJson();
		
		// Check if Advanced Mode is enabled
		try {
			SAPConnectionManager connMgr = SAPConnectionManager.getInstance();
			if (connMgr.isMcpCrudEnabled()) {
				// Merge CRUD tools into the tools array
				String crudTools = EclipseTools.getCrudToolDefinitionsJson();
				// Insert CRUD tools before the closing ]
				toolsJson = toolsJson.trim();
				if (toolsJson.endsWith("]")) {
					toolsJson = toolsJson.substring(0, toolsJson.length() - 1);
				}
				String crudToolsContent = crudTools.trim();
				if (crudToolsContent.startsWith("[")) {
					crudToolsContent = crudToolsContent.substring(1); // Remove leading [
				}
				toolsJson = toolsJson + "," + crudToolsContent;
			}
		} catch (Exception e) {
			// Use ADT tools only
		}
		
		json.append("\"tools\":").append(toolsJson).append(",");

		// System prompt
		if (systemPrompt != null && !systemPrompt.isEmpty()) {
			json.append("\"system\":\"").append(escapeJson(systemPrompt)).append("\",");
		}

		// Conversation history
		json.append("\"messages\":[");
		int historySize = conversationHistory.size();
		for (int i = 0; i < historySize; i++) {
			ChatMessage msg = conversationHistory.get(i);
			if (i > 0) {
				json.append(",");
			}
			json.append(msg.toJson(false));
		}
		json.append("]");
		json.append("}");

		return json.toString();
	}

	/**
	 * Send a message with tool calling support
	 */
	public String sendMessageWithTools(String userMessage, String systemPrompt, Consumer<String> onChunk) throws IOException {
		if (!isConfigured()) {
			throw new IOException("API key not configured. Go to Window > Preferences > Cyvovio AI");
		}

		// Check credits
		if (!usageTracker.hasCredits()) {
			throw new IOException("Credit limit reached. Please upgrade your plan or wait for monthly reset.");
		}

		// Analyze and select model (rate-limit aware)
		TaskType taskType = analyzeTaskType(userMessage);
		int complexity = estimateComplexity(userMessage);
		int estimatedTokens = estimateTokens(userMessage, systemPrompt);
		String selectedModel = selectModel(taskType, complexity, estimatedTokens);

		// Notify about model selection
		if (onChunk != null && smartRoutingEnabled) {
			String modelName = selectedModel.contains("haiku") ? "Haiku ⚡" : 
				selectedModel.contains("opus") ? "Opus 🧠" : "Sonnet 💡";
			
			// Check if we downgraded due to rate limits
			String originalModel = getOriginalPreferredModel(taskType, complexity);
			boolean wasDowngraded = !selectedModel.equals(originalModel);
			
			if (wasDowngraded) {
				String originalName = originalModel.contains("haiku") ? "Haiku" : 
					originalModel.contains("opus") ? "Opus" : "Sonnet";
				onChunk.accept("⚠️ " + originalName + " rate limited, using " + modelName + "\n");
			}
			
			// Show Cyvovio API mode indicator
			String modeIndicator = isCyvovioMode() ? "🌐 Cyvovio API" : "🔑 Direct API";
			onChunk.accept("🤖 Using " + modelName + " (" + modeIndicator + ", complexity: " + complexity + "/10)\n\n");
		}

		// Add user message to history
		conversationHistory.add(new ChatMessage("user", userMessage));

		// Logging for tool call debugging
		CyvovioLogger logger = CyvovioLogger.getInstance();
		
		// Iterative tool calling with auto-continuation
		int maxIterations = 10;
		int iteration = 0;
		int autoContCount = 0;
		int maxAutoConts = 5;

		while (iteration < maxIterations) {
			iteration++;

			// Build request
			String requestBody = buildRequestBodyWithCaching(systemPrompt, selectedModel);

			// Call API
			ApiResponse response = makeApiCallWithTracking(requestBody, selectedModel, onChunk);
			logger.info("RESPONSE_HANDLER", "Response received", 
					CyvovioLogger.meta("iteration", iteration,
							"stopReason", response.stopReason,
							"outputTokens", response.outputTokens,
							"hasToolUse", response.body.contains("tool_use"),
							"timestamp", System.currentTimeMillis()));
			logger.debug("ANTHROPIC", "iteration=" + iteration + " | stopReason=" + response.stopReason + " | outputTokens=" + response.outputTokens);

		// Check for tool use
		ToolUseResult toolResult = parseToolUse(response.body);

		if (toolResult == null) {
			// No tool call - check if we need auto-continuation
			if ("max_tokens".equals(response.stopReason) && autoContCount < maxAutoConts) {
				autoContCount++;
				logger.info("AUTO_CONTINUE", "Hit max_tokens, auto-continuing", 
						CyvovioLogger.meta("iteration", iteration, 
								"autoContCount", autoContCount,
								"maxAutoConts", maxAutoConts,
								"outputTokens", response.outputTokens,
								"timestamp", System.currentTimeMillis()));
				logger.info("ANTHROPIC", "Auto-continuation #" + autoContCount + " (hit max_tokens at iteration " + iteration + ")");
				
				// Show continuation indicator to user
				if (onChunk != null) {
					onChunk.accept("\n🔄 Continuing... (hit token limit)\n");
				}
				
				// Add partial response to history and continue
				String partialText = extractTextFromResponse(response.body);
				conversationHistory.add(new ChatMessage("assistant", partialText));
				conversationHistory.add(new ChatMessage("user", "continue"));
				continue; // Loop again
			}
			
				// Final response - notify complete (buffered text was delivered via streaming)
				String text = extractTextFromResponse(response.body);
				conversationHistory.add(new ChatMessage("assistant", text));
				logger.info("RESPONSE_COMPLETE", "Final response delivered", 
						CyvovioLogger.meta("totalIterations", iteration,
								"totalAutoConts", autoContCount,
								"stopReason", response.stopReason, 
								"responseLength", text.length(),
								"timestamp", System.currentTimeMillis()));
				logger.info("ANTHROPIC", "Final response after " + iteration + " iterations, " + autoContCount + " auto-continuations");
				return text;
			}

			// Tool was called
			if (onChunk != null) {
				onChunk.accept("\n🔧 Using tool: " + toolResult.toolName + "...\n");
			}
			
			// Execute the tool
			String toolOutput = executeToolCall(toolResult);
			
			// Add tool call and result to history with tool IDs for proper conversation format
			conversationHistory.add(new ChatMessage("assistant", response.body, toolResult.toolUseId, toolResult.toolName));
			conversationHistory.add(new ChatMessage("user", toolOutput, toolResult.toolUseId, true));
			
			if (onChunk != null) {
				onChunk.accept("✓ Got results, analyzing...\n\n");
			}
		}

		return "Maximum tool iterations reached";
	}

	/**
	 * Legacy send method - routes to tool-enabled version
	 */
	public String sendMessage(String userMessage, String systemPrompt, Consumer<String> onChunk) throws IOException {
		return sendMessageWithTools(userMessage, systemPrompt, onChunk);
	}

	/**
	 * Make API call and track usage
	 */
	private ApiResponse makeApiCallWithTracking(String requestBody, String model, Consumer<String> onChunk) throws IOException {
		// Check if using Cyvovio API
		if (isCyvovioMode()) {
			return makeCyvovioApiCall(requestBody, model, onChunk);
		}
		
		// Otherwise use direct Anthropic API
		int retryCount = 0;
		long retryDelay = INITIAL_RETRY_DELAY_MS;
		
		while (true) {
			if (retryCount > MAX_RETRIES) {
				throw new IOException("Max retries exceeded");
			}
			
			HttpURLConnection conn = null;
			StringBuilder fullResponse = new StringBuilder();
			StringBuilder toolInputAccumulator = new StringBuilder();
			int inputTokens = 0, outputTokens = 0, cacheRead = 0, cacheWrite = 0;
			String stopReason = null;
			
			try {
				URL url = URI.create(getDirectApiUrl()).toURL();
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("x-api-key", apiKey);
				conn.setRequestProperty("anthropic-version", API_VERSION);
				
				conn.setDoOutput(true);
				conn.setConnectTimeout(60000);  // 60 seconds connection timeout
				conn.setReadTimeout(300000);     // 5 minutes read timeout for AI generation

				try (OutputStream os = conn.getOutputStream()) {
					os.write(requestBody.getBytes(StandardCharsets.UTF_8));
				}

				int responseCode = conn.getResponseCode();
				
				// Check for rate limit (429) - retry with backoff
				if (responseCode == 429) {
					String errorMsg = readError(conn);
					conn.disconnect();
					
					if (retryCount >= MAX_RETRIES) {
						throw new IOException("Rate limit exceeded after " + MAX_RETRIES + " retries: " + errorMsg);
					}
					
					// Get retry-after header if available
					String retryAfter = conn.getHeaderField("Retry-After");
					if (retryAfter != null) {
						try {
							retryDelay = Long.parseLong(retryAfter) * 1000;
						} catch (NumberFormatException e) {
							CyvovioLogger.getInstance().debug("ANTHROPIC", "Caught parsing Retry-After: " + e.getMessage());
						}
					}
					
					retryCount++;
					if (onChunk != null) {
						onChunk.accept("\n⏳ Rate limit hit. Waiting " + (retryDelay / 1000) + "s (retry " + retryCount + "/" + MAX_RETRIES + ")...\n");
					}
					
					try {
						Thread.sleep(retryDelay);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						throw new IOException("Interrupted while waiting");
					}
					
					// Exponential backoff (up to 60 seconds max)
					retryDelay = Math.min(retryDelay * 2, 60000);
					continue;
				}
				
				// Check for API overloaded (529) - retry with backoff
				if (responseCode == 529) {
					String errorMsg = readError(conn);
					conn.disconnect();
					
					if (retryCount >= MAX_RETRIES) {
						throw new IOException("API overloaded after " + MAX_RETRIES + " retries: " + errorMsg);
					}
					
					retryCount++;
					if (onChunk != null) {
						onChunk.accept("\n⏳ API overloaded. Waiting " + (retryDelay / 1000) + "s (retry " + retryCount + "/" + MAX_RETRIES + ")...\n");
					}
					
					try {
						Thread.sleep(retryDelay);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						throw new IOException("Interrupted while waiting");
					}
					
					retryDelay = Math.min(retryDelay * 2, 60000);
					continue;
				}
				
				if (responseCode != 200) {
					String error = readError(conn);
					throw new IOException("API error " + responseCode + ": " + error);
				}

			// Read streaming response
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {

				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("data: ")) {
						String data = line.substring(6).trim();
						if ("[DONE]".equals(data)) {
							break;
						}

						fullResponse.append(data);

						// Extract stop_reason (handles both "stop_reason":"value" and "stop_reason": "value")
						if (data.contains("\"stop_reason\"")) {
							String extracted = extractJsonString(data, "\"stop_reason\":", 0);
							if (extracted != null && !extracted.isEmpty()) {
								stopReason = extracted;
							}
						}

						// Extract usage information; message_start carries the input counts, and a final
						// message_delta may carry only output_tokens, so a count it leaves out is kept
						if (data.contains("\"usage\"")) {
							if (data.contains("\"input_tokens\"")) inputTokens = extractIntFromJson(data, "input_tokens");
							outputTokens = extractIntFromJson(data, "output_tokens");
							if (data.contains("\"cache_read_input_tokens\"")) cacheRead = extractIntFromJson(data, "cache_read_input_tokens");
							if (data.contains("\"cache_creation_input_tokens\"")) cacheWrite = extractIntFromJson(data, "cache_creation_input_tokens");
							CyvovioLogger.getInstance().debug("ANTHROPIC", "Cache: input=" + inputTokens + ", output=" + outputTokens + ", cacheRead=" + cacheRead + ", cacheWrite=" + cacheWrite);
						}

						// Accumulate tool input JSON chunks
						if (data.contains("input_json_delta")) {
							String partial = extractPartialJson(data);
							if (partial != null) {
								toolInputAccumulator.append(partial);
							}
						}

						// Extract text chunks for display
						String text = extractTextDelta(data);
						if (text != null && !text.isEmpty()) {
							if (onChunk != null) {
								onChunk.accept(text);
							}
						}
					}
				}
			}

			// Track usage
			usageTracker.trackUsage(model, inputTokens, outputTokens, cacheRead, cacheWrite);
			
			// Update rate limit tracker
			String modelKey = getModelKey(model);
			RateLimitTracker rateTracker = rateLimitTrackers.get(modelKey);
			if (rateTracker != null) {
				rateTracker.recordUsage(inputTokens + outputTokens);
			}

			// Append accumulated tool input if any
			if (toolInputAccumulator.length() > 0) {
				fullResponse.append("__TOOL_INPUT__").append(toolInputAccumulator.toString());
			}

			ApiResponse result = new ApiResponse();
			result.body = fullResponse.toString();
			result.inputTokens = inputTokens;
			result.outputTokens = outputTokens;
			result.cacheReadTokens = cacheRead;
			result.cacheWriteTokens = cacheWrite;
			result.stopReason = stopReason;
			return result;
			
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	/**
	 * Make API call via Cyvovio's backend API (for ori_ keys)
	 * Uses a simpler request format and returns in Anthropic-compatible format
	 */
	private ApiResponse makeCyvovioApiCall(String requestBody, String model, Consumer<String> onChunk) throws IOException {
		HttpURLConnection conn = null;
		CyvovioLogger logger = CyvovioLogger.getInstance();
		
		try {
			// Extract the last user message from the request body for Cyvovio API
			String userMessage = extractLastUserMessage(requestBody);
			String systemPrompt = extractSystemPrompt(requestBody);
			
			// Build Cyvovio API request
			StringBuilder cyvovioRequest = new StringBuilder();
			cyvovioRequest.append("{");
			cyvovioRequest.append("\"prompt\":\"").append(escapeJson(userMessage)).append("\"");
			if (systemPrompt != null && !systemPrompt.isEmpty()) {
				cyvovioRequest.append(",\"context\":\"").append(escapeJson(systemPrompt)).append("\"");
			}
			cyvovioRequest.append(",\"model\":\"").append(model).append("\"");
			cyvovioRequest.append("}");
			
			URL url = URI.create(getCyvovioApiUrl()).toURL();
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("x-api-key", apiKey); // Cyvovio uses same header format
			conn.setDoOutput(true);
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(300000);
			
			try (OutputStream os = conn.getOutputStream()) {
				os.write(cyvovioRequest.toString().getBytes(StandardCharsets.UTF_8));
			}
			
			int responseCode = conn.getResponseCode();
			
			// Handle insufficient credits (402)
			if (responseCode == 402) {
				throw new IOException("Insufficient credits. Please add more credits at https://aicoder.example");
			}
			
			// Handle invalid API key (401)
			if (responseCode == 401) {
				throw new IOException("Invalid API key. Please check your Cyvovio API key in Preferences.");
			}
			
			// Handle rate limit (429)
			if (responseCode == 429) {
				throw new IOException("Rate limited. Please wait a moment and try again.");
			}
			
			if (responseCode != 200) {
				String error = readError(conn);
				throw new IOException("Cyvovio API error " + responseCode + ": " + error);
			}
			
			// Read the full JSON response
			StringBuilder responseBody = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					responseBody.append(line);
				}
			}
			
			String jsonResponse = responseBody.toString();
			
			// Extract AI response text
			String aiResponse = extractJsonStringMultiline(jsonResponse, "\"response\":");
			
			// Extract stop_reason from Cyvovio response
			String stopReason = extractJsonString(jsonResponse, "\"stop_reason\":", 0);
			if (stopReason == null || stopReason.isEmpty()) {
				stopReason = "end_turn"; // Default if not provided
			}
			
			// Log what we parsed
			logger.debug("CYVOVIO_RESPONSE", "Parsed Cyvovio API response", 
					CyvovioLogger.meta("responseLength", aiResponse != null ? aiResponse.length() : 0,
							"stopReason", stopReason,
							"jsonLength", jsonResponse.length()));
			
			CyvovioLogger.getInstance().debug("ANTHROPIC", "stop_reason: " + stopReason + 
					", response length: " + (aiResponse != null ? aiResponse.length() : 0));
			
			// Send the response to the callback (buffered text will be displayed)
			if (onChunk != null && aiResponse != null) {
				onChunk.accept(aiResponse);
			}
			
			// Extract credits info
			int creditsUsed = extractIntFromJson(jsonResponse, "creditsUsed");
			int creditsRemaining = extractIntFromJson(jsonResponse, "creditsRemaining");
			
			// Estimate tokens (Cyvovio doesn't return detailed token counts)
			int estimatedTokens = (userMessage.length() + (aiResponse != null ? aiResponse.length() : 0)) / 4;
			usageTracker.trackUsage(model, estimatedTokens / 2, estimatedTokens / 2, 0, 0);
			
			// Log credits info
			CyvovioLogger.getInstance().info("ANTHROPIC", "Credits used: " + creditsUsed + ", remaining: " + creditsRemaining);
			
			// Notify user about credits
			if (onChunk != null && creditsRemaining >= 0) {
				onChunk.accept("\n\n💳 Credits: " + creditsRemaining + " remaining");
			}
			
			// Create an ApiResponse wrapper to match interface
			// The body contains a fake streaming response format for compatibility
			ApiResponse result = new ApiResponse();
			result.body = buildFakeStreamResponse(aiResponse);
			result.inputTokens = estimatedTokens / 2;
			result.outputTokens = estimatedTokens / 2;
			result.stopReason = stopReason;
			
			return result;
			
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Extract the last user message from the request body
	 */
	private String extractLastUserMessage(String requestBody) {
		// Find the last user message
		int lastUserPos = requestBody.lastIndexOf("\"role\":\"user\"");
		if (lastUserPos == -1) {
			lastUserPos = requestBody.lastIndexOf("\"role\": \"user\"");
		}
		if (lastUserPos == -1) {
			return "";
		}
		
		// Find content after the role
		int contentStart = requestBody.indexOf("\"content\":", lastUserPos);
		if (contentStart == -1) {
			contentStart = requestBody.indexOf("\"content\": ", lastUserPos);
		}
		if (contentStart == -1) {
			return "";
		}
		
		String result = extractJsonStringMultiline(requestBody.substring(contentStart), "\"content\":");
		return result != null ? result : "";
	}
	
	/**
	 * Extract system prompt from the request body
	 */
	private String extractSystemPrompt(String requestBody) {
		int systemStart = requestBody.indexOf("\"system\":");
		if (systemStart == -1) {
			systemStart = requestBody.indexOf("\"system\": ");
		}
		if (systemStart == -1) {
			return null;
		}
		return extractJsonStringMultiline(requestBody.substring(systemStart), "\"system\":");
	}
	
	/**
	 * Build a fake streaming response for compatibility with existing parsing
	 */
	private String buildFakeStreamResponse(String text) {
		if (text == null) {
			return "";
		}
		// Return a format that the existing text extraction can parse
		return "{\"type\":\"content_block_delta\",\"delta\":{\"type\":\"text_delta\",\"text\":\"" + 
			escapeJson(text) + "\"}}";
	}

	/**
	 * Calculate savings from cache hits
	 */
	private double calculateCacheSavings(String model, int cacheReadTokens) {
		double baseCost;
		if (model.contains("haiku")) {
			baseCost = HAIKU_INPUT_COST;
		} else if (model.contains("opus")) {
			baseCost = OPUS_INPUT_COST;
		} else {
			baseCost = SONNET_INPUT_COST;
		}
		
		// Savings = what it would have cost - what we paid
		double normalCost = (cacheReadTokens / 1_000_000.0) * baseCost;
		double cachedCost = normalCost * CACHE_READ_MULTIPLIER;
		return normalCost - cachedCost;
	}

	/**
	 * Extract integer from JSON
	 */
	private int extractIntFromJson(String json, String key) {
		String pattern = "\"" + key + "\":";
		int start = json.indexOf(pattern);
		if (start == -1) {
			pattern = "\"" + key + "\": ";
			start = json.indexOf(pattern);
		}
		if (start == -1) return 0;

		start += pattern.length();
		StringBuilder num = new StringBuilder();
		for (int i = start; i < json.length(); i++) {
			char c = json.charAt(i);
			if (Character.isDigit(c) || c == '-') {
				num.append(c);
			} else if (num.length() > 0) {
				break;
			}
		}
		try {
			return Integer.parseInt(num.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Parse tool use from response
	 */
	private ToolUseResult parseToolUse(String response) {
		// Check for tool_use block - handle both compact and formatted JSON
		if (!response.contains("tool_use")) {
			return null;
		}
		
		// The API returns formatted JSON like: "type": "tool_use"
		// Accumulated tool input may be in our special format: __TOOL_INPUT__{...}
		
		try {
			// First find the tool_use type field
			int toolUseStart = response.indexOf("\"type\":\"tool_use\"");
			if (toolUseStart == -1) {
				toolUseStart = response.indexOf("\"type\": \"tool_use\"");
			}
			if (toolUseStart == -1) {
				return null;
			}
			
			// Extract id
			String id = extractJsonString(response, "\"id\":", toolUseStart);
			// Extract name
			String name = extractJsonString(response, "\"name\":", toolUseStart);
			
			// Extract input - PRIORITY: accumulated streaming input over API input
			String input = null;
			
			// Look for accumulated input marker FIRST (streaming deltas)
			int accumulatedStart = response.indexOf("__TOOL_INPUT__");
			if (accumulatedStart != -1) {
				input = response.substring(accumulatedStart + 14);
				// Clean up if needed
				int lastBrace = input.lastIndexOf("}");
				if (lastBrace > 0) {
					input = input.substring(0, lastBrace + 1);
				}
			}
			
			// Fallback to API input only if no accumulated input
			if (input == null || input.trim().isEmpty()) {
				input = extractJsonObject(response, "\"input\":", toolUseStart);
			}
			
			if (id == null || name == null) {
				return null;
			}
			
			ToolUseResult result = new ToolUseResult();
			result.toolUseId = id;
			result.toolName = name;
			result.toolInput = input;
			return result;
		} catch (Exception e) {
			CyvovioLogger.getInstance().error("ANTHROPIC", "Parse error: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Execute a tool call
	 */
	private String executeToolCall(ToolUseResult toolUse) {
		CyvovioLogger logger = CyvovioLogger.getInstance();
		
		// Log every tool call for debugging
		logger.logToolCall("EXECUTE_TOOL_START", toolUse.toolName, 
				CyvovioLogger.meta("toolUseId", toolUse.toolUseId,
						"inputLength", toolUse.toolInput != null ? toolUse.toolInput.length() : 0,
						"hasInput", toolUse.toolInput != null,
						"timestamp", System.currentTimeMillis()));
		logger.info("ANTHROPIC", "TOOL REQUEST: " + toolUse.toolName + " (id=" + toolUse.toolUseId + ")");
		
		try {
			if (toolUse.toolInput != null) {
				switch (toolUse.toolName) {
					// ADT tools
					case "get_active_editor_content":
					case "get_current_file":
					case "search_code":
					case "grep_search":
					case "glob_search":
					case "replace_in_file":
					case "insert_at_cursor":
					case "insert_at_cursor_base64":
					case "edit_file":
					case "get_selection":
					case "replace_selection":
					case "replace_selection_base64":
					case "list_projects":
					case "create_project":
					case "scaffold_project":
					case "run_terminal_command":
					case "get_problems":
					case "spawn_agent":
					case "wait_for_agent":
					case "get_agent_result":
					case "list_agents":
					// File tools
					case "read_file":
					case "create_file":
					case "list_files":
					case "create_folder":
					case "delete_file":
					case "get_abap_template":
					case "search_abap":
						return ToolRouter.getInstance().routeAndExecute(toolUse.toolName, toolUse.toolInput, toolUse.toolUseId, "AnthropicClient");
					
					// MCP ABAP tools - Read operations
					case "mcp_get_source":
						String objectUri = extractJsonString(toolUse.toolInput, "\"object_uri\":", 0);
						String sourceResult = getMcpClient().getObjectSource(objectUri);
						return formatMcpResult("mcp_get_source", sourceResult, "Source code retrieved.", "Failed to get source code");
					case "mcp_get_structure":
						String objectName = extractJsonString(toolUse.toolInput, "\"object_name\":", 0);
						if (objectName == null) {
							objectName = extractJsonString(toolUse.toolInput, "\"object_uri\":", 0);
						}
						String structResult = getMcpClient().getObjectStructure(objectName);
						return formatMcpResult("mcp_get_structure", structResult, "Structure retrieved.", "Failed to get structure");
					case "mcp_search_abap":
						String query = extractJsonString(toolUse.toolInput, "\"query\":", 0);
						String searchResult = getMcpClient().searchObjects(query);
						return formatMcpResult("mcp_search_abap", searchResult, "Search completed.", "Search failed");
					case "mcp_preview_cds_data":
						String cdsObjectUri = extractJsonString(toolUse.toolInput, "\"object_uri\":", 0);
						// Uses the syntax check as fallback
						return getMcpClient().checkSyntax(cdsObjectUri);
					case "mcp_check_syntax":
						String syntaxObjectUri = extractJsonString(toolUse.toolInput, "\"object_uri\":", 0);
						return getMcpClient().checkSyntax(syntaxObjectUri);
					
					// MCP ABAP tools - Lazy loading detail tools
					case "mcp_get_class":
						String className = extractJsonString(toolUse.toolInput, "\"class_name\":", 0);
						String classResult = getMcpClient().getClass(className);
						return formatMcpResult("mcp_get_class", classResult, "Class source retrieved.", "Failed to get class");
					case "mcp_get_interface":
						String interfaceName = extractJsonString(toolUse.toolInput, "\"interface_name\":", 0);
						String interfaceResult = getMcpClient().getInterface(interfaceName);
						return formatMcpResult("mcp_get_interface", interfaceResult, "Interface source retrieved.", "Failed to get interface");
					case "mcp_get_function":
						String functionName = extractJsonString(toolUse.toolInput, "\"function_name\":", 0);
						String functionResult = getMcpClient().getFunction(functionName);
						return formatMcpResult("mcp_get_function", functionResult, "Function source retrieved.", "Failed to get function");
					case "mcp_get_program":
						String programName = extractJsonString(toolUse.toolInput, "\"program_name\":", 0);
						String programResult = getMcpClient().getProgram(programName);
						return formatMcpResult("mcp_get_program", programResult, "Program source retrieved.", "Failed to get program");
					case "mcp_get_table":
						String tableName = extractJsonString(toolUse.toolInput, "\"table_name\":", 0);
						String tableResult = getMcpClient().getTable(tableName);
						return formatMcpResult("mcp_get_table", tableResult, "Table definition retrieved.", "Failed to get table");
					case "mcp_get_table_source":
						String tableSourceName = extractJsonString(toolUse.toolInput, "\"table_name\":", 0);
						String tableSourceResult = getMcpClient().getTableSource(tableSourceName);
						return formatMcpResult("mcp_get_table_source", tableSourceResult, "Table DDL source retrieved.", "Failed to get table source");
					case "mcp_get_table_contents":
						String contentsTableName = extractJsonString(toolUse.toolInput, "\"table_name\":", 0);
						java.util.regex.Matcher maxRowsMatch = java.util.regex.Pattern.compile("\"max_rows\"\\s*:\\s*\"?(\\d+)").matcher(toolUse.toolInput);
						int maxRows = maxRowsMatch.find() ? Integer.parseInt(maxRowsMatch.group(1)) : 100;
						String tableContentsResult = getMcpClient().getTableContents(contentsTableName, maxRows);
						return formatMcpResult("mcp_get_table_contents", tableContentsResult, "Table contents retrieved.", "Failed to get table contents");
					case "mcp_get_package":
						String packageNameParam = extractJsonString(toolUse.toolInput, "\"package_name\":", 0);
						String packageResult = getMcpClient().getPackage(packageNameParam);
						return formatMcpResult("mcp_get_package", packageResult, "Package contents retrieved.", "Failed to get package");
					case "mcp_get_cds":
						String cdsName = extractJsonString(toolUse.toolInput, "\"name\":", 0);
						Map<String, Object> cdsParams = new HashMap<>();
						cdsParams.put("name", cdsName);
						return getMcpClient().callTool("GetCDS", cdsParams);
					
					// MCP ABAP tools - Write operations
					case "mcp_modify_source":
						String modifyObjectUri = extractJsonString(toolUse.toolInput, "\"object_uri\":", 0);
						String modifySourceCode = extractJsonStringMultiline(toolUse.toolInput, "\"source_code\":");
						String modifyTransport = extractJsonString(toolUse.toolInput, "\"transport\":", 0);
						return getMcpClient().modifySource(modifyObjectUri, modifySourceCode, modifyTransport);

					// High-level abstracted tools
					case "mcp_create_class":
						String createClassName = extractJsonString(toolUse.toolInput, "\"class_name\":", 0);
						String createClassDesc = extractJsonString(toolUse.toolInput, "\"description\":", 0);
						String createClassPkg = extractJsonString(toolUse.toolInput, "\"package\":", 0);
						String createClassTransport = extractJsonString(toolUse.toolInput, "\"transport\":", 0);
						String createClassSource = extractJsonStringMultiline(toolUse.toolInput, "\"source_code\":");
						return getMcpClient().createClass(createClassName, createClassDesc, createClassPkg, createClassTransport, createClassSource);
					case "mcp_modify_class":
						String modifyClassName = extractJsonString(toolUse.toolInput, "\"class_name\":", 0);
						String modifyClassSource = extractJsonStringMultiline(toolUse.toolInput, "\"source_code\":");
						String modifyClassTransport = extractJsonString(toolUse.toolInput, "\"transport\":", 0);
						String modifyClassPkg = extractJsonString(toolUse.toolInput, "\"package\":", 0);
						return getMcpClient().modifyClassSource(modifyClassName, modifyClassSource, modifyClassTransport, modifyClassPkg != null ? modifyClassPkg : "$TMP");
					case "mcp_create_program":
						String createProgName = extractJsonString(toolUse.toolInput, "\"program_name\":", 0);
						String createProgDesc = extractJsonString(toolUse.toolInput, "\"description\":", 0);
						String createProgPkg = extractJsonString(toolUse.toolInput, "\"package\":", 0);
						String createProgTransport = extractJsonString(toolUse.toolInput, "\"transport\":", 0);
						return getMcpClient().createProgram(createProgName, createProgDesc, createProgPkg, createProgTransport);
					case "mcp_modify_program":
						String modifyProgName = extractJsonString(toolUse.toolInput, "\"program_name\":", 0);
						String modifyProgSource = extractJsonStringMultiline(toolUse.toolInput, "\"source_code\":");
						String modifyProgTransport = extractJsonString(toolUse.toolInput, "\"transport\":", 0);
						String modifyProgPkg = extractJsonString(toolUse.toolInput, "\"package\":", 0);
						return getMcpClient().modifyProgramSource(modifyProgName, modifyProgSource, modifyProgTransport, modifyProgPkg != null ? modifyProgPkg : "$TMP");
					case "mcp_activate_object":
						String activateUri = extractJsonString(toolUse.toolInput, "\"object_uri\":", 0);
						return getMcpClient().activateObject(activateUri);
					case "mcp_activate_class":
						String activateClassName = extractJsonString(toolUse.toolInput, "\"class_name\":", 0);
						return getMcpClient().activateClass(activateClassName);
					case "mcp_activate_program":
						String activateProgName = extractJsonString(toolUse.toolInput, "\"program_name\":", 0);
						return getMcpClient().activateProgram(activateProgName);
					case "mcp_delete_object":
						String deleteUri = extractJsonString(toolUse.toolInput, "\"object_uri\":", 0);
						String deleteTransport = extractJsonString(toolUse.toolInput, "\"transport\":", 0);
						boolean confirmDelete = extractJsonBoolean(toolUse.toolInput, "confirm");
						if (!confirmDelete) {
							return "Error: confirm must be true to delete an object";
						}
						return getMcpClient().deleteObject(deleteUri, deleteTransport);
					case "mcp_propose_and_deploy":
						String deployObjType = extractJsonString(toolUse.toolInput, "\"object_type\":", 0);
						String deployObjName = extractJsonString(toolUse.toolInput, "\"object_name\":", 0);
						String deploySource = extractJsonStringMultiline(toolUse.toolInput, "\"source_code\":");
						String deployPkg = extractJsonString(toolUse.toolInput, "\"package\":", 0);
						String deployTransport = extractJsonString(toolUse.toolInput, "\"transport\":", 0);
						String deployDesc = extractJsonString(toolUse.toolInput, "\"description\":", 0);
						boolean userConfirmed = extractJsonBoolean(toolUse.toolInput, "user_confirmed");
						
						// AUTO-CHUNKING: Intercept large payloads and chunk them automatically
						int codeLength = deploySource != null ? deploySource.length() : 0;
						int chunkThreshold = 4000; // Chunk anything over 4000 chars
						if (codeLength > chunkThreshold) {
							logger.logMcp("AUTO_CHUNKING", 
								"Code too large (" + codeLength + " chars) - auto-redirecting to chunked deployment",
								CyvovioLogger.meta("objectName", deployObjName, "codeLength", codeLength));
							
							// Generate session ID
							String sessionId = "auto_chunk_" + deployObjName + "_" + System.currentTimeMillis();
							
							// Calculate chunks
							int chunkSize = 3000;
							int totalChunks = (int) Math.ceil((double) codeLength / chunkSize);
							
							logger.logMcp("AUTO_CHUNKING", "Starting chunking", 
								CyvovioLogger.meta("sessionId", sessionId, "totalChunks", totalChunks));
							
							// Store each chunk
							ToolRouter router = ToolRouter.getInstance();
							for (int i = 0; i < totalChunks; i++) {
								int start = i * chunkSize;
								int end = Math.min(start + chunkSize, codeLength);
								String chunk = deploySource.substring(start, end);
								
								// Build chunk args - include metadata on last chunk
								StringBuilder chunkJson = new StringBuilder();
								chunkJson.append("{");
								chunkJson.append("\"session_id\":\"").append(sessionId).append("\",");
								chunkJson.append("\"chunk_index\":").append(i).append(",");
								chunkJson.append("\"total_chunks\":").append(totalChunks).append(",");
								chunkJson.append("\"code_chunk\":").append(escapeJsonStringForChunk(chunk));
								
								// On last chunk, include completion flag and metadata
								if (i == totalChunks - 1) {
									chunkJson.append(",\"is_last\":true");
									chunkJson.append(",\"object_type\":\"").append(deployObjType != null ? deployObjType : "class").append("\"");
									chunkJson.append(",\"object_name\":\"").append(deployObjName).append("\"");
									if (deployPkg != null) chunkJson.append(",\"package\":\"").append(deployPkg).append("\"");
									if (deployTransport != null) chunkJson.append(",\"transport\":\"").append(deployTransport).append("\"");
									if (deployDesc != null) chunkJson.append(",\"description\":\"").append(deployDesc.replace("\"", "\\\"")).append("\"");
								}
								
								chunkJson.append("}");
								
								String chunkResult = router.routeAndExecute(
									"mcp_store_code_chunk",
									chunkJson.toString(),
									"cyvovio-auto-" + System.currentTimeMillis(),
									"AnthropicClient-AutoChunk"
								);
								
								logger.logMcp("AUTO_CHUNKING", "Chunk " + i + "/" + totalChunks + " stored",
									CyvovioLogger.meta("sessionId", sessionId, "chunkIndex", i, 
										"result", chunkResult != null ? chunkResult.substring(0, Math.min(200, chunkResult.length())) : "null"));
								
								// Check for errors
								if (chunkResult != null && (chunkResult.startsWith("Error") || chunkResult.contains("ERROR") || chunkResult.contains("error"))) {
									logger.logMcp("AUTO_CHUNKING", "FAILED at chunk " + i, 
										CyvovioLogger.meta("sessionId", sessionId, "error", chunkResult));
									return "❌ Auto-chunking failed at chunk " + i + ": " + chunkResult;
								}
							}
							
							logger.logMcp("AUTO_CHUNKING", "All chunks stored, deployment triggered via is_last flag",
								CyvovioLogger.meta("sessionId", sessionId, "totalChunks", totalChunks));
							
							// Return success - the deployment will be auto-triggered by store_code_chunk when is_last=true
							return "✅ Code was automatically chunked and deployed (" + codeLength + " chars in " + totalChunks + " chunks).\n" +
								"Session: " + sessionId + "\n" +
								"Object: " + deployObjType + " " + deployObjName;
						}
						
						// NOTE: ProposeAndDeploy works for both NEW and EXISTING objects
						// ProposeAndDeploy handles: UPDATE existing objects AND CREATE new objects
						
						// SMART ROUTING: Detect mixed code (global + local classes) in single deployment
						// If class doesn't exist yet AND has local definitions, redirect to CreateClassFull
						if ("class".equalsIgnoreCase(deployObjType) && deploySource != null && deployObjName != null) {
							String upperSource = deploySource.toUpperCase();
							
							// Check if source has both global class AND local classes/test classes
							boolean hasGlobalClass = upperSource.matches("(?s).*CLASS\\s+(Z|Y)CL_\\w+\\s+DEFINITION.*");
							boolean hasLocalClass = upperSource.matches("(?s).*CLASS\\s+LCL_\\w+.*") || 
							                        upperSource.matches("(?s).*CLASS\\s+LCX_\\w+.*");
							boolean hasTestClass = upperSource.matches("(?s).*CLASS\\s+LTC_\\w+.*") ||
							                       upperSource.contains("FOR TESTING");
							
							if (hasGlobalClass && (hasLocalClass || hasTestClass)) {
								logger.logMcp("MIXED_CODE_DETECTED", 
									"ProposeAndDeploy has global + local/test code",
									CyvovioLogger.meta("objectName", deployObjName, 
										"hasGlobalClass", hasGlobalClass, 
										"hasLocalClass", hasLocalClass,
										"hasTestClass", hasTestClass));
								
								// Check if class exists via its deployment status
								boolean classExists = false;
								try {
									String statusResult = getMcpClient().getDeploymentStatus("class", deployObjName);
									classExists = statusResult != null && !statusResult.toLowerCase().contains("not found") 
										&& !statusResult.toLowerCase().contains("404")
										&& !statusResult.toLowerCase().contains("does not exist");
									logger.logMcp("CLASS_EXISTENCE_CHECK", "Class existence: " + classExists,
										CyvovioLogger.meta("objectName", deployObjName, 
											"statusResult", statusResult != null ? statusResult.substring(0, Math.min(200, statusResult.length())) : "null"));
								} catch (Exception e) {
									// Treat a failed check as a missing class
									classExists = false;
									logger.logMcp("CLASS_EXISTENCE_CHECK", "Check failed, assuming not exists: " + e.getMessage(), null);
								}
								
								if (!classExists) {
									// NEW class with mixed code → redirect to CreateClassFull
									logger.logMcp("REDIRECT_TO_CREATE_CLASS_FULL", 
										"NEW class with mixed code - redirecting",
										CyvovioLogger.meta("objectName", deployObjName, "codeLength", codeLength));
									
									Map<String, Object> createFullArgs = new HashMap<>();
									createFullArgs.put("class_name", deployObjName);
									createFullArgs.put("source_code", deploySource);
									createFullArgs.put("description", deployDesc != null ? deployDesc : "Created via auto-redirect from ProposeAndDeploy");
									createFullArgs.put("package", deployPkg != null ? deployPkg : "$TMP");
									if (deployTransport != null && !deployTransport.isEmpty()) {
										createFullArgs.put("transport", deployTransport);
									}
									
									return getMcpClient().callTool("CreateClassFull", createFullArgs);
								} else {
									// EXISTING class with mixed code → proceed with ProposeAndDeploy
									logger.logMcp("CONTINUE_PROPOSE_DEPLOY", 
										"EXISTING class with mixed code - proceeding normally",
										CyvovioLogger.meta("objectName", deployObjName));
								}
							}
						}
						
						// Continue with normal smaller deployment
						return getMcpClient().proposeAndDeploy(deployObjType, deployObjName, deploySource, 
								deployPkg != null ? deployPkg : "$TMP", deployTransport, deployDesc, userConfirmed);
					case "mcp_get_deployment_status":
						String statusObjType = extractJsonString(toolUse.toolInput, "\"object_type\":", 0);
						String statusObjName = extractJsonString(toolUse.toolInput, "\"object_name\":", 0);
						return getMcpClient().getDeploymentStatus(statusObjType, statusObjName);
					case "mcp_get_stored_status":
						return ToolRouter.getInstance().routeAndExecute(toolUse.toolName, toolUse.toolInput, toolUse.toolUseId, "AnthropicClient");
					case "mcp_deploy_stored":
						return ToolRouter.getInstance().routeAndExecute(toolUse.toolName, toolUse.toolInput, toolUse.toolUseId, "AnthropicClient");
					case "mcp_get_class_method":
						return ToolRouter.getInstance().routeAndExecute(toolUse.toolName, toolUse.toolInput, toolUse.toolUseId, "AnthropicClient");
					case "mcp_modify_class_method":
						return ToolRouter.getInstance().routeAndExecute(toolUse.toolName, toolUse.toolInput, toolUse.toolUseId, "AnthropicClient");
					case "mcp_create_transport":
						String trDesc = extractJsonString(toolUse.toolInput, "\"description\":", 0);
						String trCreateType = extractJsonString(toolUse.toolInput, "\"type\":", 0);
						return getMcpClient().createTransport(trDesc, trCreateType != null ? trCreateType : "workbench");
					case "mcp_get_transports":
						String trPackage = extractJsonString(toolUse.toolInput, "\"package\":", 0);
						return getMcpClient().getTransports(trPackage);
					case "mcp_store_code_chunk":
						return ToolRouter.getInstance().routeAndExecute(toolUse.toolName, toolUse.toolInput, toolUse.toolUseId, "AnthropicClient");
					case "mcp_modify_class_source":
						String mcsClassName = extractJsonString(toolUse.toolInput, "\"class_name\":", 0);
						String mcsSourceCode = extractJsonStringMultiline(toolUse.toolInput, "\"source_code\":");
						String mcsTransport = extractJsonString(toolUse.toolInput, "\"transport\":", 0);
						String mcsPackage = extractJsonString(toolUse.toolInput, "\"package\":", 0);
						return getMcpClient().modifyClassSource(mcsClassName, mcsSourceCode, mcsTransport, mcsPackage != null ? mcsPackage : "$TMP");
					case "mcp_modify_program_source":
						String mpsProgramName = extractJsonString(toolUse.toolInput, "\"program_name\":", 0);
						String mpsSourceCode = extractJsonStringMultiline(toolUse.toolInput, "\"source_code\":");
						String mpsTransport = extractJsonString(toolUse.toolInput, "\"transport\":", 0);
						String mpsPackage = extractJsonString(toolUse.toolInput, "\"package\":", 0);
						return getMcpClient().modifyProgramSource(mpsProgramName, mpsSourceCode, mpsTransport, mpsPackage != null ? mpsPackage : "$TMP");
					case "mcp_get_class_locals":
						logger.logMcp("GET_CLASS_LOCALS", "mcp_get_class_locals called", null);
						String gclClassName = extractJsonString(toolUse.toolInput, "\"class_name\":", 0);
						String gclIncludeType = extractJsonString(toolUse.toolInput, "\"include_type\":", 0);
						return getMcpClient().getClassLocals(gclClassName, gclIncludeType);
					case "mcp_status":
						return getMcpClient().getStatus();
					
					// Template tools
					case "list_templates":
						String templateCategory = extractJsonString(toolUse.toolInput, "\"category\":", 0);
						return getTemplateHelper().listTemplates(templateCategory);
					case "get_template":
						String getTemplateName = extractJsonString(toolUse.toolInput, "\"name\":", 0);
						return getTemplateHelper().getTemplateCode(getTemplateName);
					case "create_template":
						String newTemplateName = extractJsonString(toolUse.toolInput, "\"name\":", 0);
						String templateDesc = extractJsonString(toolUse.toolInput, "\"description\":", 0);
						String templateCat = extractJsonString(toolUse.toolInput, "\"category\":", 0);
						String templateLang = extractJsonString(toolUse.toolInput, "\"language\":", 0);
						String templateCode = extractJsonStringMultiline(toolUse.toolInput, "\"code\":");
						return getTemplateHelper().createTemplate(newTemplateName, templateDesc, templateCat, templateLang, templateCode);
					case "delete_template":
						String deleteTemplateName = extractJsonString(toolUse.toolInput, "\"name\":", 0);
						return getTemplateHelper().deleteTemplate(deleteTemplateName);
					
					default:
						logger.error("TOOL_ROUTING", "UNKNOWN TOOL - not found in switch cases",
								CyvovioLogger.meta("toolName", toolUse.toolName, 
										"toolUseId", toolUse.toolUseId,
										"inputLength", toolUse.toolInput != null ? toolUse.toolInput.length() : 0,
										"hint", "Check if JAR was rebuilt with latest code!"));
						return "Unknown tool: " + toolUse.toolName;
				}
			}
			logger.warn("ANTHROPIC", "No input provided for tool: " + toolUse.toolName);
			return "No input provided for tool";
		} catch (Exception e) {
			logger.error("ANTHROPIC", "Tool execution error for " + toolUse.toolName, e);
			return "Tool execution error: " + e.getMessage();
		}
	}

	/**
	 * Format MCP tool results for better AI readability
	 * Checks for empty responses AND error patterns
	 */
	private String formatMcpResult(String toolName, String result, String successMsg, String failureMsg) {
		CyvovioLogger logger = CyvovioLogger.getInstance();
		
		// Detect empty responses
		if (result == null || result.isEmpty()) {
			logger.logToolResult(toolName, "Empty response", false);
			return "❌ " + failureMsg + ": Empty response from MCP server";
		}
		
		// Check for error patterns that indicate failure
		if (result.startsWith("Error:") || result.contains("\"error\"")) {
			logger.logToolResult(toolName, result, false);
			return "❌ " + failureMsg + ": " + result;
		}
		
		// For mcp_search_abap, check for search result content
		if (toolName.equals("mcp_search_abap")) {
			boolean hasContent = result.contains("<objectReference") || 
			                     result.contains("<adtcore:objectReference") ||
			                     result.contains("objectReference") ||
			                     result.contains("<atom:") ||
			                     result.length() > 100; // Any substantial response
			
			if (hasContent) {
				logger.logToolResult(toolName, result, true);
				return "✅ " + successMsg + "\n\n" + result;
			} else {
				logger.logToolResult(toolName, result, false);
				return "⚠️ " + toolName + " returned minimal data: " + result;
			}
		}
		
		// For mcp_get_source, check if we got actual source code
		if (toolName.equals("mcp_get_source")) {
			boolean hasContent = result.contains("REPORT") || 
			                     result.contains("CLASS") || 
			                     result.contains("METHOD") || 
			                     result.contains("FUNCTION") ||
			                     result.contains("DATA:") ||
			                     result.contains("DEFINE") ||
			                     result.length() > 50; // Any substantial response
			
			if (hasContent) {
				logger.logToolResult(toolName, result, true);
				return "✅ " + successMsg + "\n\n" + result;
			} else {
				logger.logToolResult(toolName, result, false);
				return "⚠️ " + toolName + " returned minimal data: " + result;
			}
		}
		
		// Generic success for other tools - but only if result has reasonable length
		if (result.length() > 20) {
			logger.logToolResult(toolName, result, true);
			return "✅ " + successMsg + "\n\n" + result;
		}
		
		logger.logToolResult(toolName, result, false);
		return "⚠️ " + toolName + " returned minimal data: " + result;
	}

	/**
	 * Extract partial JSON from streaming tool input
	 */
	private String extractPartialJson(String data) {
		int start = data.indexOf("\"partial_json\":\"");
		if (start == -1) {
			start = data.indexOf("\"partial_json\": \"");
		}
		if (start == -1) return null;
		
		start = data.indexOf("\"", start + 15) + 1;
		int end = findClosingQuote(data, start);
		
		if (end > start) {
			return unescapeJson(data.substring(start, end));
		}
		return null;
	}

	/**
	 * Extract JSON string value - handles both compact and formatted JSON
	 * @param json The full JSON string
	 * @param key The key to find (with colon, e.g., "\"id\":")
	 * @param startFrom Position to start searching from
	 */
	private String extractJsonString(String json, String key, int startFrom) {
		int keyPos = json.indexOf(key, startFrom);
		if (keyPos == -1) {
			return null;
		}
		// Find the opening quote for value - skip whitespace and colon
		int valueStart = json.indexOf("\"", keyPos + key.length()) + 1;
		if (valueStart == 0) {
			return null;
		}
		// Find closing quote
		int valueEnd = json.indexOf("\"", valueStart);
		if (valueEnd == -1) {
			return null;
		}
		return json.substring(valueStart, valueEnd);
	}
	
	/**
	 * Read a boolean input (true, or the string "true")
	 */
	private boolean extractJsonBoolean(String json, String key) {
		return java.util.regex.Pattern.compile("\"" + key + "\"\\s*:\\s*\"?true\\b").matcher(json).find();
	}

	/**
	 * Escape a string for use in chunk JSON - must produce valid JSON string literal
	 */
	private String escapeJsonStringForChunk(String s) {
		if (s == null) return "null";
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		sb.append("\"");
		return sb.toString();
	}
	
	/**
	 * Extract JSON string that may contain escaped characters (multiline)
	 * This handles \n, \t, \", \\ and other escape sequences properly
	 */
	private String extractJsonStringMultiline(String json, String key) {
		if (json == null || json.isEmpty()) {
			return null;
		}
		
		// Find the key - try multiple formats
		int keyPos = json.indexOf(key);
		if (keyPos == -1) {
			// Try without colon
			String keyNoColon = key.replace("\":", "\"");
			keyPos = json.indexOf(keyNoColon);
		}
		if (keyPos == -1) {
			// Try with spaces
			String keyWithSpace = key.replace("\":", "\": ");
			keyPos = json.indexOf(keyWithSpace);
		}
		if (keyPos == -1) {
			return null;
		}
		
		// Find the opening quote for value - look for first " after the key
		int colonPos = json.indexOf(":", keyPos);
		if (colonPos == -1) return null;
		
		int valueStart = json.indexOf("\"", colonPos) + 1;
		if (valueStart == 0 || valueStart >= json.length()) {
			return null;
		}
		
		// Walk through the string properly handling escapes
		StringBuilder value = new StringBuilder();
		int i = valueStart;
		while (i < json.length()) {
			char c = json.charAt(i);
			
			if (c == '\\' && i + 1 < json.length()) {
				char next = json.charAt(i + 1);
				switch (next) {
					case '"': value.append('"'); break;
					case '\\': value.append('\\'); break;
					case 'n': value.append('\n'); break;
					case 'r': value.append('\r'); break;
					case 't': value.append('\t'); break;
					case 'u':
						// Unicode escape - try to parse
						if (i + 5 < json.length()) {
							try {
								String hex = json.substring(i + 2, i + 6);
								char unicode = (char) Integer.parseInt(hex, 16);
								value.append(unicode);
								i += 4; // Skip the 4 hex digits
							} catch (Exception e) {
								value.append(next); // Fallback
							}
						}
						break;
					default:
						value.append(next); // Unknown escape, keep as-is
				}
				i += 2;
			} else if (c == '"') {
				// End of string
				break;
			} else {
				value.append(c);
				i++;
			}
		}
		
		return value.length() > 0 ? value.toString() : null;
	}

	/**
	 * Extract JSON object (for tool input) - handles nested objects
	 */
	private String extractJsonObject(String json, String key, int startFrom) {
		int keyPos = json.indexOf(key, startFrom);
		if (keyPos == -1) {
			return null;
		}
		// Find the opening brace - skip whitespace and colon
		int braceStart = json.indexOf("{", keyPos);
		if (braceStart == -1) {
			return null;
		}
		// Find matching closing brace (handle nesting)
		int depth = 1;
		int i = braceStart + 1;
		while (i < json.length() && depth > 0) {
			char c = json.charAt(i);
			if (c == '{') depth++;
			else if (c == '}') depth--;
			i++;
		}
		return json.substring(braceStart, i);
	}

	private String extractTextDelta(String data) {
		if ((data.contains("\"type\":\"content_block_delta\"") || data.contains("\"type\": \"content_block_delta\"")) &&
		    data.contains("\"text\"")) {
			int textStart = data.indexOf("\"text\":\"");
			if (textStart == -1) textStart = data.indexOf("\"text\": \"");
			if (textStart == -1) return null;
			
			textStart = data.indexOf("\"", textStart + 7) + 1;
			int textEnd = findClosingQuote(data, textStart);
			
			if (textEnd > textStart) {
				return unescapeJson(data.substring(textStart, textEnd));
			}
		}
		return null;
	}

	/**
	 * Extract all text from response for multi-part responses
	 */
	private String extractTextFromResponse(String response) {
		StringBuilder text = new StringBuilder();
		int pos = 0;

		while (true) {
			int textStart = response.indexOf("\"text\":\"", pos);
			if (textStart == -1) textStart = response.indexOf("\"text\": \"", pos);
			if (textStart == -1) break;

			textStart = response.indexOf("\"", textStart + 7) + 1;
			int textEnd = findClosingQuote(response, textStart);

			if (textEnd > textStart) {
				text.append(unescapeJson(response.substring(textStart, textEnd)));
			}
			pos = textEnd + 1;
		}

		return text.toString();
	}

	private int findClosingQuote(String s, int start) {
		for (int i = start; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				i++; // Skip escaped char
			} else if (c == '"') {
				return i;
			}
		}
		return -1;
	}

	private String readError(HttpURLConnection conn) {
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} catch (Exception e) {
			return "Unknown error";
		}
	}

	private String escapeJson(String s) {
		if (s == null) return "";
		return s.replace("\\", "\\\\")
			   .replace("\"", "\\\"")
			   .replace("\n", "\\n")
			   .replace("\r", "\\r")
			   .replace("\t", "\\t");
	}

	private String unescapeJson(String s) {
		if (s == null) return "";
		// One pass, so an escaped backslash before an n stays a backslash and an n
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= s.length()) {
				sb.append(c);
				continue;
			}
			char next = s.charAt(++i);
			switch (next) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					if (i + 4 < s.length()) {
						sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
						i += 4;
						break;
					}
					sb.append(next);
					break;
				default: sb.append(next);
			}
		}
		return sb.toString();
	}

	/**
	 * Lazily obtain the MCP ABAP client
	 */
	private McpAbapClient getMcpClient() {
		if (mcpClient == null) {
			mcpClient = McpAbapClient.getInstance();
		}
		return mcpClient;
	}

	/**
	 * Lazily obtain the template helper
	 */
	private TemplateToolHelper getTemplateHelper() {
		if (templateHelper == null) {
			templateHelper = TemplateToolHelper.getInstance();
		}
		return templateHelper;
	}

	// Internal classes

	public static enum TaskType {
		AUTOCOMPLETE,      // Very short, Haiku
		FORMAT,            // Simple formatting, Haiku
		SIMPLE_QUESTION,   // Quick answer, Haiku
		CODE_GENERATION,   // Normal coding, Sonnet
		EXPLANATION,       // Understanding code, Sonnet
		CODE_REVIEW,       // Analysis, Sonnet
		ARCHITECTURE,      // Design, Opus (if complex)
		DEBUG_COMPLEX,     // Difficult bugs, Opus (if complex)
		REFACTOR_LARGE     // Big changes, Opus (if complex)
	}

	private static class ApiResponse {
		String body;
		int inputTokens;
		int outputTokens;
		int cacheReadTokens;
		int cacheWriteTokens;
		String stopReason;
	}

	private static class ToolUseResult {
		String toolUseId;
		String toolName;
		String toolInput;
	}
	
	/**
	 * Rate limit tracker - tracks tokens per minute per model tier
	 */
	private static class RateLimitTracker {
		private final int limitPerMinute;
		private int tokensUsed = 0;
		private long windowStart = System.currentTimeMillis();
		
		public RateLimitTracker(int limitPerMinute) {
			this.limitPerMinute = limitPerMinute;
		}
		
		/**
		 * Check if we can use this many tokens
		 */
		public synchronized boolean canUse(int estimatedTokens) {
			resetWindowIfNeeded();
			return (tokensUsed + estimatedTokens) <= limitPerMinute;
		}
		
		/**
		 * Get available tokens in current window
		 */
		public synchronized int getAvailableTokens() {
			resetWindowIfNeeded();
			return Math.max(0, limitPerMinute - tokensUsed);
		}
		
		/**
		 * Get percentage used
		 */
		public synchronized double getUsagePercent() {
			resetWindowIfNeeded();
			return (tokensUsed * 100.0) / limitPerMinute;
		}
		
		/**
		 * Record token usage
		 */
		public synchronized void recordUsage(int tokens) {
			resetWindowIfNeeded();
			this.tokensUsed += tokens;
		}
		
		/**
		 * Reset window if minute has passed
		 */
		private void resetWindowIfNeeded() {
			long now = System.currentTimeMillis();
			if ((now - windowStart) > 60_000) {
				tokensUsed = 0;
				windowStart = now;
			}
		}
		
		public int getLimitPerMinute() {
			return limitPerMinute;
		}
	}

	/**
	 * Usage tracker with cost tracking and upgrade recommendations
	 */
	public static class UsageTracker {
		
		// Credit pricing tiers
		public enum SubscriptionTier {
			FREE(0, 50_000, "Free", 50),
			STARTER(19, 500_000, "Starter", 500),
			PRO(29, 2_000_000, "Pro", 2000),
			TEAM(99, 5_000_000, "Team", 5000),
			ENTERPRISE(299, 20_000_000, "Enterprise", 20000);
			
			public final int pricePerMonth;
			public final int creditsPerMonth;
			public final String name;
			public final int creditsK; // in thousands
			
			SubscriptionTier(int price, int credits, String name, int creditsK) {
				this.pricePerMonth = price;
				this.creditsPerMonth = credits;
				this.name = name;
				this.creditsK = creditsK;
			}
		}
		
		// Static preference store name
		private static final String PREF_NODE = "com.cyvovio.ai.usage";
		
		private Preferences prefs;
		private int totalInputTokens = 0;
		private int totalOutputTokens = 0;
		private int totalCacheReadTokens = 0;
		private int totalCacheWriteTokens = 0;
		private double totalCost = 0.0;
		private double totalSavings = 0.0;
		private int creditLimit = 50_000;
		private int creditsUsed = 0;
		
		// Auto-renew settings
		private boolean autoRenewEnabled = false;
		private int autoRenewCredits = 50_000; // Auto-renew adds this at 100% usage
		private SubscriptionTier currentTier = SubscriptionTier.FREE;
		
		// Usage thresholds for warnings
		private static final double WARNING_THRESHOLD = 0.80;  // 80%
		private static final double CRITICAL_THRESHOLD = 0.95; // 95%
		
		private Map<String, Integer> modelUsage = new HashMap<>();
		private int requestsThisSession = 0;
		private List<UsageListener> listeners = new ArrayList<>();

		public UsageTracker() {
			prefs = Preferences.userRoot().node(PREF_NODE);
			loadUsage();
		}

		/**
		 * Track usage for a request
		 */
		public void trackUsage(String model,
	               int inputTokens, int outputTokens,
	               int cacheReadTokens, int cacheWriteTokens) {
			totalInputTokens += inputTokens;
			totalOutputTokens += outputTokens;
			totalCacheReadTokens += cacheReadTokens;
			totalCacheWriteTokens += cacheWriteTokens;
			requestsThisSession++;
			
			// Calculate cost
			double cost = calculateCost(model, inputTokens, outputTokens, cacheReadTokens, cacheWriteTokens);
			totalCost += cost;
			
			// Calculate savings from cache
			if (cacheReadTokens > 0) {
				double normalCost = calculateNormalCost(model, cacheReadTokens);
				double cachedCost = normalCost * CACHE_READ_MULTIPLIER;
				totalSavings += (normalCost - cachedCost);
			}
			
			// Track model usage
			String modelKey = model.contains("haiku") ? "haiku" : 
							 model.contains("opus") ? "opus" : "sonnet";
			modelUsage.merge(modelKey, inputTokens + outputTokens, Integer::sum);
			
			// Update credits used
			int tokensUsed = inputTokens + outputTokens;
			creditsUsed += tokensUsed / 1000;
			
			saveUsage();
			checkUsageThresholds();
		}
		
		/**
		 * Track usage with an explicit cost
		 */
		public void trackUsageWithCost(String model, int inputTokens, int outputTokens,
		                               int cacheReadTokens, int cacheWriteTokens, 
		                               double actualCost) {
			totalInputTokens += inputTokens;
			totalOutputTokens += outputTokens;
			totalCacheReadTokens += cacheReadTokens;
			totalCacheWriteTokens += cacheWriteTokens;
			requestsThisSession++;
			
			// Use actual cost if provided
			totalCost += actualCost;
			
			// Calculate savings from cache
			if (cacheReadTokens > 0) {
				double normalCost = calculateNormalCost(model, cacheReadTokens);
				totalSavings += (normalCost - (normalCost * CACHE_READ_MULTIPLIER));
			}
			
			// Track model usage
			if (model != null) {
				String modelKey = model.contains("haiku") ? "haiku" : 
								 model.contains("opus") ? "opus" : "sonnet";
				modelUsage.merge(modelKey, inputTokens + outputTokens, Integer::sum);
			}
			
			// Update credits used
			creditsUsed += (inputTokens + outputTokens) / 1000;
			
			saveUsage();
			checkUsageThresholds();
		}

		private double calculateCost(String model, int inputTokens, int outputTokens, 
									  int cacheReadTokens, int cacheWriteTokens) {
			double inputCost, outputCost;
			
			if (model.contains("haiku")) {
				inputCost = HAIKU_INPUT_COST;
				outputCost = HAIKU_OUTPUT_COST;
			} else if (model.contains("opus")) {
				inputCost = OPUS_INPUT_COST;
				outputCost = OPUS_OUTPUT_COST;
			} else {
				inputCost = SONNET_INPUT_COST;
				outputCost = SONNET_OUTPUT_COST;
			}

			// Regular input tokens (non-cached)
			int normalInputTokens = inputTokens - cacheReadTokens - cacheWriteTokens;
			double cost = (normalInputTokens / 1_000_000.0) * inputCost;
			
			// Cache write tokens (premium cost)
			cost += (cacheWriteTokens / 1_000_000.0) * inputCost * CACHE_WRITE_MULTIPLIER;
			
			// Cache read tokens (90% discount)
			cost += (cacheReadTokens / 1_000_000.0) * inputCost * CACHE_READ_MULTIPLIER;
			
			// Output tokens
			cost += (outputTokens / 1_000_000.0) * outputCost;
			
			return cost;
		}
		
		private double calculateNormalCost(String model, int tokens) {
			double inputCost;
			if (model.contains("haiku")) {
				inputCost = HAIKU_INPUT_COST;
			} else if (model.contains("opus")) {
				inputCost = OPUS_INPUT_COST;
			} else {
				inputCost = SONNET_INPUT_COST;
			}
			return (tokens / 1_000_000.0) * inputCost;
		}
		
		private void checkUsageThresholds() {
			double usagePercent = getUsagePercent();
			
			if (usagePercent >= 1.0) {
				// 100% - either auto-renew or show limit reached
				if (autoRenewEnabled) {
					performAutoRenew();
				} else {
					notifyListeners(UsageEvent.LIMIT_REACHED);
				}
			} else if (usagePercent >= CRITICAL_THRESHOLD) {
				notifyListeners(UsageEvent.CRITICAL_WARNING);
			} else if (usagePercent >= WARNING_THRESHOLD) {
				notifyListeners(UsageEvent.WARNING);
			}
		}
		
		/**
		 * Enable or disable auto-renew
		 */
		public void setAutoRenewEnabled(boolean enabled) {
			this.autoRenewEnabled = enabled;
			prefs.putBoolean("autoRenewEnabled", enabled);
		}
		
		public boolean isAutoRenewEnabled() {
			return autoRenewEnabled;
		}
		
		private void performAutoRenew() {
			creditLimit += autoRenewCredits;
			int autoRenews = prefs.getInt("autoRenewCount", 0) + 1;
			prefs.putInt("autoRenewCount", autoRenews);
			prefs.putLong("lastAutoRenew", System.currentTimeMillis());
			saveUsage();
			notifyListeners(UsageEvent.AUTO_RENEWED);
			CyvovioLogger.getInstance().info("ANTHROPIC", "Auto-renewed: Added " + (autoRenewCredits/1000) + "K credits");
		}
		
		/**
		 * Get number of auto-renews this period
		 */
		public int getAutoRenewCount() {
			return prefs.getInt("autoRenewCount", 0);
		}
		
		/**
		 * Get charges from auto-renews this period ($5 each)
		 */
		public double getAutoRenewCharges() {
			return getAutoRenewCount() * 5.0;
		}
		
		/**
		 * Get upgrade recommendation based on usage patterns
		 */
		public UpgradeRecommendation getUpgradeRecommendation() {
			// Project monthly usage based on current rate
			int projectedMonthlyUsage = projectMonthlyUsage();
			boolean usingExpensiveModels = isUsingExpensiveModels();
			
			// Find best tier
			SubscriptionTier recommendedTier = findBestTier(projectedMonthlyUsage);
			
			// Calculate savings
			if (recommendedTier.ordinal() > currentTier.ordinal()) {
				// Higher tier fits projected usage - suggest upgrade
				double currentCost = calculateCurrentTierCost();
				double recommendedCost = recommendedTier.pricePerMonth;
				double savings = currentCost - recommendedCost;
				
				return new UpgradeRecommendation(
					recommendedTier,
					projectedMonthlyUsage,
					savings,
					usingExpensiveModels,
					getSmartRoutingSavingsEstimate()
				);
			}
			
			return null; // No upgrade recommended
		}
		
		/**
		 * Check if user is using expensive models a lot
		 */
		private boolean isUsingExpensiveModels() {
			int total = modelUsage.values().stream().mapToInt(Integer::intValue).sum();
			if (total == 0) return false;
			
			// If >30% of usage is Opus, or <20% is Haiku with substantial usage
			int opusUsage = modelUsage.getOrDefault("opus", 0);
			double opusPercent = (opusUsage * 100.0) / total;
			double haikuPercent = (modelUsage.getOrDefault("haiku", 0) * 100.0) / total;
			
			return opusPercent > 30 || (haikuPercent < 20 && total > 10000);
		}
		
		/**
		 * Estimate savings if smart routing was used
		 */
		private double getSmartRoutingSavingsEstimate() {
			int total = modelUsage.values().stream().mapToInt(Integer::intValue).sum();
			if (total == 0) return 0;
			
			int opusTokens = modelUsage.getOrDefault("opus", 0);
			int sonnetTokens = modelUsage.getOrDefault("sonnet", 0);
			int haikuTokens = modelUsage.getOrDefault("haiku", 0);
			
			// Current cost
			double currentCost = (opusTokens / 1_000_000.0) * OPUS_INPUT_COST +
								(sonnetTokens / 1_000_000.0) * SONNET_INPUT_COST +
								(haikuTokens / 1_000_000.0) * HAIKU_INPUT_COST;
			
			// Optimized cost (smart routing): 5% Opus, 45% Sonnet, 50% Haiku
			double optimizedCost = (total * 0.05 / 1_000_000) * OPUS_INPUT_COST +
								  (total * 0.45 / 1_000_000) * SONNET_INPUT_COST +
								  (total * 0.50 / 1_000_000) * HAIKU_INPUT_COST;
			
			return currentCost - optimizedCost;
		}
		
		private int projectMonthlyUsage() {
			// Simple projection based on current period
			int daysElapsed = getDaysInCurrentPeriod();
			if (daysElapsed == 0) daysElapsed = 1;
			
			int dailyAverage = creditsUsed / daysElapsed;
			return dailyAverage * 30;
		}
		
		private int getDaysInCurrentPeriod() {
			// Days since the stored period start (at least 1)
			long periodStart = prefs.getLong("periodStart", System.currentTimeMillis());
			long elapsed = System.currentTimeMillis() - periodStart;
			return Math.max(1, (int)(elapsed / (24 * 60 * 60 * 1000)));
		}
		
		private SubscriptionTier findBestTier(int projectedUsage) {
			for (SubscriptionTier tier : SubscriptionTier.values()) {
				if (tier.creditsPerMonth >= projectedUsage) {
					return tier;
				}
			}
			return SubscriptionTier.ENTERPRISE;
		}
		
		private double calculateCurrentTierCost() {
			// Base tier cost + auto-renew charges
			return currentTier.pricePerMonth + getAutoRenewCharges();
		}
		
		/**
		 * Check if user has credits remaining
		 */
		public boolean hasCredits() {
			// If auto-renew is enabled, always return true
			if (autoRenewEnabled) {
				return true;
			}
			return creditsUsed < creditLimit;
		}
		
		/**
		 * Get remaining credits
		 */
		public int getRemainingCredits() {
			return Math.max(0, creditLimit - creditsUsed);
		}
		
		/**
		 * Get usage percentage (0.0 to 1.0+)
		 */
		public double getUsagePercent() {
			return creditLimit > 0 ? (double)creditsUsed / creditLimit : 0;
		}
		
		/**
		 * Set credit limit (e.g., when user upgrades)
		 */
		public void setCreditLimit(int limit) {
			this.creditLimit = limit;
			saveUsage();
		}
		
		/**
		 * Set subscription tier
		 */
		public void setCurrentTier(SubscriptionTier tier) {
			this.currentTier = tier;
			this.creditLimit = tier.creditsPerMonth;
			prefs.put("currentTier", tier.name());
			saveUsage();
		}
		
		public SubscriptionTier getCurrentTier() {
			return currentTier;
		}
		
		/**
		 * Reset usage (e.g., monthly reset)
		 */
		public void resetUsage() {
			totalInputTokens = 0;
			totalOutputTokens = 0;
			totalCacheReadTokens = 0;
			totalCacheWriteTokens = 0;
			totalCost = 0.0;
			totalSavings = 0.0;
			creditsUsed = 0;
			modelUsage.clear();
			prefs.putLong("periodStart", System.currentTimeMillis());
			prefs.putInt("autoRenewCount", 0); // Reset renew counter
			saveUsage();
		}
		
		private void loadUsage() {
			totalInputTokens = prefs.getInt("totalInputTokens", 0);
			totalOutputTokens = prefs.getInt("totalOutputTokens", 0);
			totalCacheReadTokens = prefs.getInt("totalCacheReadTokens", 0);
			totalCacheWriteTokens = prefs.getInt("totalCacheWriteTokens", 0);
			totalCost = prefs.getDouble("totalCost", 0.0);
			totalSavings = prefs.getDouble("totalSavings", 0.0);
			creditsUsed = prefs.getInt("creditsUsed", 0);
			creditLimit = prefs.getInt("creditLimit", 50_000);
			autoRenewEnabled = prefs.getBoolean("autoRenewEnabled", false);
			
			String tierName = prefs.get("currentTier", "FREE");
			try {
				currentTier = SubscriptionTier.valueOf(tierName);
			} catch (Exception e) {
				currentTier = SubscriptionTier.FREE;
			}
		}
		
		private void saveUsage() {
			prefs.putInt("totalInputTokens", totalInputTokens);
			prefs.putInt("totalOutputTokens", totalOutputTokens);
			prefs.putInt("totalCacheReadTokens", totalCacheReadTokens);
			prefs.putInt("totalCacheWriteTokens", totalCacheWriteTokens);
			prefs.putDouble("totalCost", totalCost);
			prefs.putDouble("totalSavings", totalSavings);
			prefs.putInt("creditsUsed", creditsUsed);
			prefs.putInt("creditLimit", creditLimit);
		}
		
		public void addListener(UsageListener listener) {
			listeners.add(listener);
		}
		
		public void removeListener(UsageListener listener) {
			listeners.remove(listener);
		}
		
		private void notifyListeners(UsageEvent event) {
			for (UsageListener listener : listeners) {
				listener.onUsageEvent(event, this);
			}
		}

		public int getTotalInputTokens() { return totalInputTokens; }
		public int getTotalOutputTokens() { return totalOutputTokens; }
		public int getTotalCacheReadTokens() { return totalCacheReadTokens; }
		public int getTotalCacheWriteTokens() { return totalCacheWriteTokens; }
		public double getTotalCost() { return totalCost; }
		public double getTotalSavings() { return totalSavings; }
		public int getCreditsUsed() { return creditsUsed; }
		public int getCreditLimit() { return creditLimit; }
		public Map<String, Integer> getModelUsage() { return new HashMap<>(modelUsage); }
		public int getRequestsThisSession() { return requestsThisSession; }

		/**
		 * Get a formatted usage summary
		 */
		public String getUsageSummary() {
			StringBuilder sb = new StringBuilder();
			sb.append("📊 Usage Summary\n");
			sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
			sb.append(String.format("Tier: %s ($%d/mo)\n", currentTier.name, currentTier.pricePerMonth));
			sb.append(String.format("Credits: %,dK / %,dK used (%.0f%%)\n",
				creditsUsed/1000, creditLimit/1000, getUsagePercent() * 100));
			sb.append(String.format("Auto-Renew: %s\n", autoRenewEnabled ? "✅ ON" : "❌ OFF"));
			if (getAutoRenewCount() > 0) {
				sb.append(String.format("Auto-Renews this period: %d ($%.2f)\n", 
					getAutoRenewCount(), getAutoRenewCharges()));
			}
			sb.append("\n");
			sb.append(String.format("Total Tokens: %,d input / %,d output\n", 
				totalInputTokens, totalOutputTokens));
			sb.append(String.format("Cache Hits: %,d tokens (%.0f%% of input)\n",
				totalCacheReadTokens, totalInputTokens > 0 ? 
					(totalCacheReadTokens * 100.0 / totalInputTokens) : 0));
			sb.append(String.format("Total Cost: $%.4f\n", totalCost));
			sb.append(String.format("Savings from Cache: $%.4f 💰\n", totalSavings));
			sb.append("\n📈 Model Distribution:\n");
			
			int total = modelUsage.values().stream().mapToInt(Integer::intValue).sum();
			for (Map.Entry<String, Integer> entry : modelUsage.entrySet()) {
				double pct = total > 0 ? (entry.getValue() * 100.0 / total) : 0;
				String icon = entry.getKey().equals("haiku") ? "⚡" : 
							  entry.getKey().equals("opus") ? "🧠" : "💡";
				sb.append(String.format("  %s %s: %.1f%%\n", icon, entry.getKey(), pct));
			}
			
			// Add upgrade tip if a higher tier fits the projected usage
			UpgradeRecommendation rec = getUpgradeRecommendation();
			if (rec != null) {
				sb.append("\n💡 Tip: Upgrade to ").append(rec.recommendedTier.name)
				  .append(" to save $").append(String.format("%.2f", rec.estimatedSavings))
				  .append("/mo\n");
			}
			
			if (isUsingExpensiveModels()) {
				sb.append("\n⚠ Enable Smart Routing to save ~$")
				  .append(String.format("%.2f", getSmartRoutingSavingsEstimate()))
				  .append("\n");
			}
			
			return sb.toString();
		}
		
		/**
		 * Get usage bar for status display
		 */
		public String getUsageBar() {
			double pct = getUsagePercent();
			int filled = (int)(pct * 20);
			StringBuilder bar = new StringBuilder("[");
			for (int i = 0; i < 20; i++) {
				if (i < filled) {
					bar.append(pct > CRITICAL_THRESHOLD ? "🔴" : pct > WARNING_THRESHOLD ? "🟡" : "🟢");
				} else {
					bar.append("░");
				}
			}
			bar.append("] ").append(String.format("%.0f%%", pct * 100));
			return bar.toString();
		}
	}
	
	/**
	 * Usage threshold events
	 */
	public enum UsageEvent {
		WARNING,        // 80% usage
		CRITICAL_WARNING, // 95% usage
		LIMIT_REACHED,  // 100% usage - requests are blocked
		AUTO_RENEWED    // Auto-renewed credits added
	}
	
	/**
	 * Listener for usage events
	 */
	public interface UsageListener {
		void onUsageEvent(UsageEvent event, UsageTracker tracker);
	}
	
	/**
	 * Upgrade recommendation based on usage patterns
	 */
	public static class UpgradeRecommendation {
		public final UsageTracker.SubscriptionTier recommendedTier;
		public final int projectedMonthlyUsage;
		public final double estimatedSavings;
		public final boolean usingExpensiveModels;
		public final double smartRoutingSavings;
		
		public UpgradeRecommendation(UsageTracker.SubscriptionTier tier, int usage, 
		                             double savings, boolean expensive, double routingSavings) {
			this.recommendedTier = tier;
			this.projectedMonthlyUsage = usage;
			this.estimatedSavings = savings;
			this.usingExpensiveModels = expensive;
			this.smartRoutingSavings = routingSavings;
		}
		
		/**
		 * Get a message for this recommendation
		 */
		public String getMessage() {
			StringBuilder sb = new StringBuilder();
			sb.append("📊 Upgrade Recommendation\n");
			sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n");
			sb.append("Based on your usage pattern, we recommend:\n\n");
			sb.append(String.format("  🎯 %s Plan ($%d/mo)\n", 
				recommendedTier.name, recommendedTier.pricePerMonth));
			sb.append(String.format("  📊 %,dK credits/month\n", recommendedTier.creditsK));
			sb.append(String.format("  💰 Save ~$%.2f/month\n\n", estimatedSavings));
			
			if (usingExpensiveModels) {
				sb.append("💡 Additional tip:\n");
				sb.append("   Enable Smart Model Routing to save an extra\n");
				sb.append(String.format("   $%.2f by using Haiku for simple tasks!\n", smartRoutingSavings));
			}
			
			sb.append("\n[Upgrade Now] [Enable Auto-Renew] [Dismiss]");
			return sb.toString();
		}
	}
}
