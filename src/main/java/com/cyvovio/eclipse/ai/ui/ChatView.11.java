package com.cyvovio.eclipse.ai.ui;

import com.cyvovio.eclipse.ai.CyvovioConstants;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ViewPart;

/**
 * Chat View with HTML rendering and markdown formatting.
 */
public class ChatView extends ViewPart {
    
    private static final CyvovioLogger logger = CyvovioLogger.getInstance();
    
    // UI Components
    private Browser chatBrowser;
    private StyledText chatDisplay; // Keep as fallback
    
    // State
    private StringBuilder chatHtmlContent = new StringBuilder();

    private List<String> codeBlocks = new ArrayList<>();
    
    // Streaming state
    private String currentStreamingMessageId = null;
    private StringBuilder currentStreamingContent = new StringBuilder();
    
    /**
     * Remove the current streaming message from the display.
     */
    private void removeStreamingMessage() {
        if (currentStreamingMessageId != null && chatBrowser != null && !chatBrowser.isDisposed()) {
            CyvovioLogger logger = CyvovioLogger.getInstance();
            logger.debug("CHATVIEW-STREAM", "Removing streaming message: " + currentStreamingMessageId);
            
            // Find and remove the streaming message div from HTML
            String current = chatHtmlContent.toString();
            String messageStartMarker = "<div id='" + currentStreamingMessageId + "'";
            
            // Find the start of the message div
            int startPos = current.indexOf(messageStartMarker);
            if (startPos >= 0) {
                // Find the matching closing div by counting nested divs
                int searchPos = startPos + messageStartMarker.length();
                int divDepth = 1; // We're inside the streaming message div
                int endPos = -1;
                
                while (searchPos < current.length() && divDepth > 0) {
                    int nextOpen = current.indexOf("<div", searchPos);
                    int nextClose = current.indexOf("</div>", searchPos);
                    
                    if (nextClose == -1) break;
                    
                    if (nextOpen != -1 && nextOpen < nextClose) {
                        divDepth++;
                        searchPos = nextOpen + 4;
                    } else {
                        divDepth--;
                        if (divDepth == 0) {
                            // Found the matching closing div; include the closing tag
                            endPos = nextClose + 6;
                        }
                        searchPos = nextClose + 6;
                    }
                }
                
                if (endPos > startPos) {
                    // Remove from startPos to endPos
                    StringBuilder newHtml = new StringBuilder();
                    newHtml.append(current.substring(0, startPos));
                    newHtml.append(current.substring(endPos));
                    chatHtmlContent = newHtml;
                    chatBrowser.setText(chatHtmlContent.toString());
                    chatBrowser.execute("restorePillStates();");
                    chatBrowser.execute("scrollToBottom();");
                }
            }
            currentStreamingMessageId = null;
            currentStreamingContent = new StringBuilder();
        }
    }
    
    /**
     * Write debug log to file
     */
    private void writeDebugLog(String content) {
        try {
            FileWriter fw = new FileWriter(CyvovioConstants.getLogDir() + File.separator + "cyvovio_debug.txt", true);
            fw.write(content);
            fw.write("\n\n========================================\n\n");
            fw.close();
        } catch (Exception e) {
            logger.error("CHATVIEW", "Failed to write debug log: " + e.getMessage());
        }
    }
    
    private void appendAssistantMessageHtml(String message) {
        StringBuilder html = new StringBuilder();
        html.append("<div class='message assistant-message'>");
        html.append("<div class='sender assistant'>🤖 Cyvovio AI</div>");
        html.append("<div class='content' dir='auto'>");
        html.append(parseMessageWithCodeBlocks(message));
        html.append("</div></div>");
        
        appendHtmlContent(html.toString());
    }
    
    /**
     * Parse message with support for code blocks and pill buttons.
     */
    private String parseMessageWithCodeBlocks(String message) {
        StringBuilder result = new StringBuilder();
        List<String> pillHtmlBlocks = new ArrayList<>();
        
        // First, extract and protect pill-buttons XML blocks
        String remaining = extractAndProtectPillButtons(message, pillHtmlBlocks);
        
        // Then handle code blocks with markdown formatting
        while (remaining.contains("```")) {
            int start = remaining.indexOf("```");
            if (start > 0) {
                result.append(convertMarkdownToHtml(remaining.substring(0, start)));
            }
            
            remaining = remaining.substring(start + 3);
            
            // Extract language
            String lang = "";
            int newlineIdx = remaining.indexOf('\n');
            if (newlineIdx > 0) {
                String firstLine = remaining.substring(0, newlineIdx).trim();
                if (firstLine.matches("^[a-zA-Z0-9_-]+$")) {
                    lang = firstLine;
                    remaining = remaining.substring(newlineIdx + 1);
                }
            }
            
            // Find end
            int end = remaining.indexOf("```");
            String code;
            if (end >= 0) {
                code = remaining.substring(0, end);
                remaining = remaining.substring(end + 3);
            } else {
                code = remaining;
                remaining = "";
            }
            
            // Store code block
            int codeIndex = codeBlocks.size();
            codeBlocks.add(code);
            
            // Generate HTML
            result.append("<div class='code-header'>");
            result.append("<span class='code-lang'>").append(lang.isEmpty() ? "code" : lang).append("</span>");
            result.append("<button class='copy-btn' id='copy-btn-").append(codeIndex).append("' onclick='copyCode(").append(codeIndex).append(")'>📋 Copy</button>");
            result.append("</div>");
            result.append("<pre class='code-block'>").append(escapeHtml(code)).append("</pre>");
        }
        
        if (!remaining.isEmpty()) {
            result.append(convertMarkdownToHtml(remaining));
        }
        
        String finalResult = result.toString();
        
        // Now replace pill button placeholders with actual HTML
        for (int i = 0; i < pillHtmlBlocks.size(); i++) {
            String marker = "««PILL" + i + "PILL»»";
            finalResult = finalResult.replace(marker, pillHtmlBlocks.get(i));
        }
        
        return finalResult;
    }
    
    /**
     * Extract pill-buttons XML blocks and replace with placeholders to protect from HTML escaping.
     * Supports format:
     * <pill-buttons header="Which connector to use?" command="get_se16n">
     *   <option value="option1">Option 1 Label</option>
     *   <option value="option2">Option 2 Label</option>
     * </pill-buttons>
     */
    private String extractAndProtectPillButtons(String message, List<String> pillHtmlBlocks) {
        if (message == null || !message.contains("<pill-buttons")) {
            return message;
        }
        
        // Log detection of pill buttons
        CyvovioLogger logger = CyvovioLogger.getInstance();
        logger.logPillButton("PARSING_START", 
            "Detected pill-buttons XML in message | Length: " + message.length());
        
        StringBuilder result = new StringBuilder();
        String remaining = message;
        int pillCounter = 0;
        
        while (remaining.contains("<pill-buttons")) {
            int startTag = remaining.indexOf("<pill-buttons");
            int endTag = remaining.indexOf("</pill-buttons>");
            
            if (endTag < 0) {
                // No closing tag, stop parsing
                break;
            }
            
            // Keep text before the pill-buttons
            if (startTag > 0) {
                result.append(remaining.substring(0, startTag));
            }
            
            // Extract the pill-buttons block
            int tagEnd = remaining.indexOf(">", startTag);
            String openingTag = remaining.substring(startTag, tagEnd + 1);
            String innerContent = remaining.substring(tagEnd + 1, endTag);
            
            // Parse attributes
            String header = extractAttribute(openingTag, "header");
            String command = extractAttribute(openingTag, "command");
            
            // Parse options and generate HTML
            String pillId = "pill-" + System.currentTimeMillis() + "-" + pillCounter;
            StringBuilder pillHtml = new StringBuilder();
            pillHtml.append("<div id='").append(pillId).append("' class='pill-buttons-container' data-header='")
                    .append(escapeHtml(header != null ? header : "")).append("'>");
            
            // Add header if present
            if (header != null && !header.isEmpty()) {
                pillHtml.append("<div class='pill-buttons-header'>").append(escapeHtml(header)).append("</div>");
            }
            
            // Add command display if present
            if (command != null && !command.isEmpty()) {
                pillHtml.append("<div class='pill-buttons-command'>").append(escapeHtml(command)).append("</div>");
            }
            
            // Add options
            pillHtml.append("<div class='pill-buttons-options'>");
            int optionNum = 1;
            Pattern optionPattern = Pattern.compile(
                "<option\\s+value=\"([^\"]*)\"(?:\\s+description=\"([^\"]*)\")?\\s*>([^<]*)</option>",
                Pattern.CASE_INSENSITIVE
            );
            Matcher matcher = optionPattern.matcher(innerContent);
            while (matcher.find()) {
                String value = matcher.group(1);
                String description = matcher.group(2);
                String label = matcher.group(3);
                
                pillHtml.append("<button class='pill-button' data-value='").append(escapeHtml(value)).append("' ");
                pillHtml.append("onclick='selectPillOption(\"").append(pillId).append("\", \"")
                        .append(escapeJs(value)).append("\", \"")
                        .append(escapeJs(label)).append("\")'>");
                pillHtml.append("<span class='pill-button-number'>").append(optionNum++).append("</span>");
                pillHtml.append("<span>").append(escapeHtml(label)).append("</span>");
                if (description != null && !description.isEmpty()) {
                    pillHtml.append("<div class='pill-button-description'>").append(escapeHtml(description)).append("</div>");
                }
                pillHtml.append("</button>");
            }
            pillHtml.append("</div>");
            
            // Add custom response input
            pillHtml.append("<div class='pill-custom-input'>");
            pillHtml.append("<input type='text' placeholder='Or type a custom response...' ");
            pillHtml.append("onkeypress='if(event.key===\"Enter\")submitCustomPillResponse(\"").append(pillId).append("\")'/>");
            pillHtml.append("<button class='pill-custom-submit' onclick='submitCustomPillResponse(\"").append(pillId).append("\")'>Send</button>");
            pillHtml.append("</div>");
            
            pillHtml.append("</div>");
            
            // Store the HTML and add placeholder
            pillHtmlBlocks.add(pillHtml.toString());
            result.append("««PILL").append(pillCounter).append("PILL»»");
            
            // Log the pill button rendering
            logger.logPillButton("PILL_RENDERED", 
                "Generated pill button | PillId: " + pillId + " | Header: " + header + " | Options: " + (optionNum - 1),
                CyvovioLogger.meta(
                    "pillId", pillId,
                    "header", header,
                    "optionCount", optionNum - 1,
                    "hasCommand", command != null
                ));
            
            pillCounter++;
            remaining = remaining.substring(endTag + "</pill-buttons>".length());
        }
        
        // Add any remaining content
        result.append(remaining);
        
        // Log parsing complete
        logger.logPillButton("PARSING_COMPLETE", 
            "Pill button parsing complete | PillsFound: " + pillCounter);
        
        return result.toString();
    }
    
    private String extractAttribute(String tag, String attrName) {
        String pattern = attrName + "=\"([^\"]*)\"";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(tag);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }
    
    private String escapeJs(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
    
    /**
     * Convert common markdown elements to HTML.
     */
    private String convertMarkdownToHtml(String markdown) {
        if (markdown == null || markdown.isEmpty()) return "";
        
        // Escape HTML special characters
        String html = escapeHtml(markdown);
        
        // Convert horizontal rules (--- or *** or ___)
        html = html.replaceAll("(?m)^([-*_]){3,}\\s*$", "<hr class='md'>");
        
        // Convert headers with proper line handling
        html = html.replaceAll("(?m)^#### (.+)$", "<h4 class='md'>$1</h4>");
        html = html.replaceAll("(?m)^### (.+)$", "<h3 class='md'>$1</h3>");
        html = html.replaceAll("(?m)^## (.+)$", "<h2 class='md'>$1</h2>");
        html = html.replaceAll("(?m)^# (.+)$", "<h1 class='md'>$1</h1>");
        
        // Convert blockquotes
        html = html.replaceAll("(?m)^&gt; (.+)$", "<blockquote><p>$1</p></blockquote>");
        // Merge consecutive blockquotes
        html = html.replaceAll("</blockquote>\\s*<blockquote>", "");
        
        // Convert bold (**text** or __text__) - must be before italic
        html = html.replaceAll("\\*\\*(.+?)\\*\\*", "<strong>$1</strong>");
        html = html.replaceAll("__(.+?)__", "<strong>$1</strong>");
        
        // Convert italic (*text*) - careful not to match inside bold
        html = html.replaceAll("(?<!\\*)\\*(?!\\*)(.+?)(?<!\\*)\\*(?!\\*)", "<em>$1</em>");
        
        // Convert strikethrough
        html = html.replaceAll("~~(.+?)~~", "<del style='color:#888;'>$1</del>");
        
        // Convert inline code
        html = html.replaceAll("`([^`]+)`", "<code class='inline'>$1</code>");
        
        // Convert links [text](url)
        html = convertLinks(html);
        
        // Convert checkboxes (- [ ] or - [x])
        html = html.replaceAll("(?m)^- \\[ \\] (.+)$", 
            "<li class='task'><input type='checkbox' disabled> $1</li>");
        html = html.replaceAll("(?m)^- \\[x\\] (.+)$", 
            "<li class='task'><input type='checkbox' checked disabled> $1</li>");
        html = html.replaceAll("(?m)^- \\[X\\] (.+)$", 
            "<li class='task'><input type='checkbox' checked disabled> $1</li>");
        
        // Convert unordered lists
        html = html.replaceAll("(?m)^- (.+)$", "<li>$1</li>");
        html = html.replaceAll("(?m)^\\* (.+)$", "<li>$1</li>");
        
        // Convert numbered lists
        html = html.replaceAll("(?m)^(\\d+)\\. (.+)$", "<li><span style='color:#ff6b35;font-weight:600;'>$1.</span> $2</li>");
        
        // Wrap consecutive li elements in ul
        html = wrapListItems(html);
        
        // Convert tables (basic support)
        html = convertTables(html);
        
        // Add emoji checkmarks and other common emojis
        html = html.replaceAll("✅", "<span class='checkmark'>✅</span>");
        html = html.replaceAll("❌", "<span class='crossmark'>❌</span>");
        html = html.replaceAll("⚠️", "<span class='warning'>⚠️</span>");
        html = html.replaceAll("🔧", "<span class='emoji'>🔧</span>");
        html = html.replaceAll("📦", "<span class='emoji'>📦</span>");
        html = html.replaceAll("🚀", "<span class='emoji'>🚀</span>");
        
        // Convert line breaks
        html = html.replaceAll("\n\n", "</p><p>");
        html = html.replace("\n", "<br>");
        
        // Wrap paragraphs if needed (simple approach)
        if (!html.startsWith("<h") && !html.startsWith("<ul") && !html.startsWith("<ol") && 
            !html.startsWith("<blockquote") && !html.startsWith("<table") && !html.startsWith("<hr")) {
            html = "<p>" + html + "</p>";
        }
        
        // Clean up empty paragraphs
        html = html.replaceAll("<p>\\s*</p>", "");
        html = html.replaceAll("<p><br></p>", "");
        // Remove excessive breaks
        html = html.replaceAll("(<br>){3,}", "<br><br>");
        
        return html;
    }
    
    private String convertLinks(String html) {
        Matcher m = Pattern.compile("\\[([^\\]]+)\\]\\(([^)]+)\\)").matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String text = m.group(1);
            String url = m.group(2);
            String replacement = isAllowedLinkUrl(url)
                ? "<a href='" + url.replace("'", "&#39;") + "' target='_blank'>" + text + "</a>"
                : text;
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
    
    private boolean isAllowedLinkUrl(String url) {
        String normalized = url.replaceAll("[\\s\\p{Cntrl}]", "").toLowerCase(Locale.ROOT);
        int colon = normalized.indexOf(':');
        if (colon < 0) {
            return true;
        }
        for (int i = 0; i < colon; i++) {
            char c = normalized.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                return true;
            }
        }
        return normalized.startsWith("http:") || normalized.startsWith("https:")
            || normalized.startsWith("mailto:");
    }
    
    /**
     * Wrap consecutive li elements in ul tags.
     */
    private String wrapListItems(String html) {
        StringBuilder result = new StringBuilder();
        String[] lines = html.split("\n");
        boolean inList = false;
        
        for (String line : lines) {
            if (line.trim().startsWith("<li>") || line.trim().startsWith("<li class=")) {
                if (!inList) {
                    result.append("<ul class='md'>\n");
                    inList = true;
                }
                result.append(line).append("\n");
            } else {
                if (inList) {
                    result.append("</ul>\n");
                    inList = false;
                }
                result.append(line).append("\n");
            }
        }
        
        if (inList) {
            result.append("</ul>\n");
        }
        
        return result.toString();
    }
    
    /**
     * Convert markdown tables to HTML tables.
     */
    private String convertTables(String html) {
        // Simple table detection: lines starting and ending with |
        String[] lines = html.split("\n");
        StringBuilder result = new StringBuilder();
        boolean inTable = false;
        boolean headerDone = false;
        
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("|") && trimmed.endsWith("|") && trimmed.contains("|")) {
                // Check if it's a separator row
                if (trimmed.matches("\\|[-:\\s|]+\\|")) {
                    continue; // Skip separator row
                }
                
                if (!inTable) {
                    result.append("<table class='md'>\n");
                    inTable = true;
                    headerDone = false;
                }
                
                String[] cells = trimmed.split("\\|");
                if (!headerDone) {
                    result.append("<tr>");
                    for (String cell : cells) {
                        cell = cell.trim();
                        if (!cell.isEmpty()) {
                            result.append("<th>").append(cell).append("</th>");
                        }
                    }
                    result.append("</tr>\n");
                    headerDone = true;
                } else {
                    result.append("<tr>");
                    for (String cell : cells) {
                        cell = cell.trim();
                        if (!cell.isEmpty()) {
                            result.append("<td>").append(cell).append("</td>");
                        }
                    }
                    result.append("</tr>\n");
                }
            } else {
                if (inTable) {
                    result.append("</table>\n");
                    inTable = false;
                }
                result.append(trimmed).append("\n");
            }
        }
        
        if (inTable) {
            result.append("</table>\n");
        }
        
        return result.toString();
    }
    
    public void appendSystemMessage(String message) {
        String html = "<div class='status'>" + escapeHtml(message) + "</div>";
        appendHtmlContent(html);
        
        Display.getDefault().asyncExec(() -> {
            if (chatDisplay != null && !chatDisplay.isDisposed()) {
                chatDisplay.append("\n" + message + "\n");
            }
        });
    }
    
    private void appendToolUseHtml(String toolName) {
        String html = "<div class='tool-use'>🔧 Using tool: <strong>" + escapeHtml(toolName) + "</strong>...</div>";
        appendHtmlContent(html);
    }
    
    private void appendToolResultHtml(String result) {
        String summary = result.length() > 200 ? result.substring(0, 200) + "..." : result;
        String html = "<div class='tool-result'>✓ Got results</div>";
        appendHtmlContent(html);
    }
    
    /**
     * TEST METHOD: Test approve/reject button functionality.
     */
    public void testApproveRejectButtons() {
        CyvovioLogger logger = CyvovioLogger.getInstance();
        logger.info("CHATVIEW-TEST", "========== TEST: Approve/Reject Buttons ==========");
        
        // Create a test proposal
        String testProposalId = "test_" + System.currentTimeMillis();
        
        // First show a message explaining what's happening
        appendAssistantMessageHtml("🧪 **Testing Approve/Reject Buttons**\n\n" +
            "This is a test to verify button rendering and callbacks work correctly.\n\n" +
            "A proposal box with Accept/Reject buttons should appear below:");
        
        // Create the proposal box
        appendProposalBox(
            testProposalId,
            "class",
            "ZCL_TEST_PROPOSAL",
            "CLASS zcl_test_proposal DEFINITION PUBLIC FINAL CREATE PUBLIC.\n" +
            "  PUBLIC SECTION.\n" +
            "    METHODS: test_method RETURNING VALUE(rv_result) TYPE string.\n" +
            "ENDCLASS.\n\n" +
            "CLASS zcl_test_proposal IMPLEMENTATION.\n" +
            "  METHOD test_method.\n" +
            "    rv_result = 'Hello from test proposal!'.\n" +
            "  ENDMETHOD.\n" +
            "ENDCLASS.",
            "$TMP",
            null,
            "Test proposal to verify approve/reject buttons work"
        );
        
        logger.info("CHATVIEW-TEST", "Test proposal created with ID: " + testProposalId);
        logger.info("CHATVIEW-TEST", "Click Accept or Reject to test the callbacks");
    }
    
    /**
     * TEST METHOD: Test pill button functionality.
     */
    public void testPillButtons() {
        CyvovioLogger logger = CyvovioLogger.getInstance();
        logger.info("CHATVIEW-TEST", "========== TEST: Pill Buttons ==========");
        
        String testMessage = "🧪 **Testing Pill Buttons**\n\n" +
            "This tests the interactive choice buttons. Click any option or type a custom response:\n\n" +
            "<pill-buttons header=\"How would you like to proceed?\" command=\"npm start\">\n" +
            "  <option value=\"1\" description=\"Recommended for development\">Start dev server</option>\n" +
            "  <option value=\"2\" description=\"Build optimized bundle\">Build for production</option>\n" +
            "  <option value=\"3\">Run tests</option>\n" +
            "</pill-buttons>\n\n" +
            "Here's another example without a command:\n\n" +
            "<pill-buttons header=\"Which database should we use?\">\n" +
            "  <option value=\"postgres\">PostgreSQL</option>\n" +
            "  <option value=\"mysql\">MySQL</option>\n" +
            "  <option value=\"mongodb\" description=\"NoSQL option\">MongoDB</option>\n" +
            "</pill-buttons>";
        
        appendAssistantMessageHtml(testMessage);
        
        logger.info("CHATVIEW-TEST", "Pill buttons test rendered");
        logger.info("CHATVIEW-TEST", "Click any button or type custom response to test callbacks");
    }
}
