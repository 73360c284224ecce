package com.cyvovio.eclipse.ai.ui;

import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import com.cyvovio.eclipse.ai.mcp.McpAbapClient;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class ChatView extends ViewPart {
    
    // Use centralized debug logging
    private static final CyvovioLogger logger = CyvovioLogger.getInstance();
    
    // Chat display
    private org.eclipse.swt.browser.Browser chatBrowser;
    private StringBuilder chatHtmlContent = new StringBuilder();
    
    // Code actions
    private java.util.List<String> codeBlocks = new java.util.ArrayList<>();  // Store code for copy
    
    // Proposal management
    static class PendingProposal {
        String objectType; String objectName; String sourceCode; String packageName; String transport; String description;
        String sessionId; boolean isChunked; String methodKey;
        PendingProposal(String ot, String on, String sc, String pkg, String trans, String desc) {
            this.objectType=ot; this.objectName=on; this.sourceCode=sc; this.packageName=pkg; this.transport=trans; this.description=desc;
            this.isChunked=false; this.sessionId=null; this.methodKey=null;
        }
        PendingProposal(String ot, String on, String sid, String pkg, String trans, String desc, boolean chunked) {
            this.objectType=ot; this.objectName=on; this.sourceCode=null; this.packageName=pkg; this.transport=trans; this.description=desc;
            this.sessionId=sid; this.isChunked=chunked;
        }
    }
    
    Map<String, PendingProposal> pendingProposals = new ConcurrentHashMap<>();
    
    // Streaming message tracking
    private String currentStreamingMessageId = null;
    private StringBuilder currentStreamingContent = new StringBuilder();
    
    // Input
    private Text inputField;
    
    // ==================== CALLBACK REGISTRATION ====================
    
    /**
     * Register all Browser JavaScript callbacks
     * Centralized location for all BrowserFunction registrations
     */
    private void registerBrowserCallbacks() {
        if (chatBrowser == null || chatBrowser.isDisposed()) {
            return;
        }
        
        // 1. Copy code to clipboard callback
        new org.eclipse.swt.browser.BrowserFunction(chatBrowser, "copyCodeCallback") {
            @Override
            public Object function(Object[] args) {
                if (args.length > 0) {
                    int index = ((Double) args[0]).intValue();
                    copyCodeBlockToClipboard(index);
                }
                return null;
            }
        };
        
        // 2. Accept proposal callback
        new org.eclipse.swt.browser.BrowserFunction(chatBrowser, "acceptProposalCallback") {
            @Override
            public Object function(Object[] args) {
                CyvovioLogger logger = CyvovioLogger.getInstance();
                logger.debug("CHATVIEW-CALLBACK", "========== acceptProposalCallback ==========");
                logger.debug("CHATVIEW-CALLBACK", "Arguments length: " + args.length);
                if (args.length > 0) {
                    String proposalId = String.valueOf(args[0]);
                    logger.debug("CHATVIEW-CALLBACK", "Proposal ID: " + proposalId);
                    logger.debug("CHATVIEW-CALLBACK", "Calling handleProposalAccept");
                    handleProposalAccept(proposalId);
                    logger.debug("CHATVIEW-CALLBACK", "handleProposalAccept completed");
                }
                return null;
            }
        };
        
        // 2b. JavaScript console logging to Java
        new org.eclipse.swt.browser.BrowserFunction(chatBrowser, "logToJava") {
            @Override
            public Object function(Object[] args) {
                if (args.length > 0) {
                    String message = String.valueOf(args[0]);
                    CyvovioLogger.getInstance().debug("CHATVIEW-JS", message);
                }
                return null;
            }
        };
        
        // 3. Reject proposal callback
        new org.eclipse.swt.browser.BrowserFunction(chatBrowser, "rejectProposalCallback") {
            @Override
            public Object function(Object[] args) {
                CyvovioLogger logger = CyvovioLogger.getInstance();
                logger.debug("CHATVIEW-CALLBACK", "========== rejectProposalCallback ==========");
                logger.debug("CHATVIEW-CALLBACK", "Arguments length: " + args.length);
                if (args.length > 0) {
                    String proposalId = String.valueOf(args[0]);
                    logger.debug("CHATVIEW-CALLBACK", "Proposal ID: " + proposalId);
                    logger.debug("CHATVIEW-CALLBACK", "Calling handleProposalReject");
                    handleProposalReject(proposalId);
                    logger.debug("CHATVIEW-CALLBACK", "handleProposalReject completed");
                }
                return null;
            }
        };
        
        // 4. Pill button selection callback
        new org.eclipse.swt.browser.BrowserFunction(chatBrowser, "pillSelectionCallback") {
            @Override
            public Object function(Object[] args) {
                CyvovioLogger logger = CyvovioLogger.getInstance();
                logger.logPillButton("SELECTION_CALLBACK", 
                    "pillSelectionCallback invoked | Arguments: " + args.length);
                    
                if (args.length >= 5) {
                    String pillId = String.valueOf(args[0]);
                    String value = String.valueOf(args[1]);
                    String label = String.valueOf(args[2]);
                    String header = String.valueOf(args[3]);
                    boolean isCustom = args[4] instanceof Boolean ? (Boolean) args[4] : false;
                    
                    logger.logPillButton("SELECTION_RECEIVED", 
                        "PillId: " + pillId + " | Value: " + value + " | Label: " + label + 
                        " | Header: " + header + " | IsCustom: " + isCustom,
                        CyvovioLogger.meta("pillId", pillId, "value", value, "label", label, 
                            "header", header, "isCustom", isCustom));
                    
                    handlePillSelection(pillId, value, label, header, isCustom);
                }
                return null;
            }
        };
    }
    
    // ==================== CODE COPY ====================
    
    private void copyCodeBlockToClipboard(int index) {
        if (index >= 0 && index < codeBlocks.size()) {
            String code = codeBlocks.get(index);
            Display.getDefault().asyncExec(() -> {
                org.eclipse.swt.dnd.Clipboard clipboard = 
                    new org.eclipse.swt.dnd.Clipboard(Display.getDefault());
                org.eclipse.swt.dnd.TextTransfer textTransfer = 
                    org.eclipse.swt.dnd.TextTransfer.getInstance();
                clipboard.setContents(new Object[] { code }, new org.eclipse.swt.dnd.Transfer[] { textTransfer });
                clipboard.dispose();
                appendSystemMessage("✅ Code copied to clipboard! (" + code.length() + " characters)");
            });
        }
    }
    
    // ==================== PROPOSAL HANDLING ====================
    
    private void handleProposalAccept(String proposalId) {
        CyvovioLogger logger = CyvovioLogger.getInstance();
        logger.debug("CHATVIEW-ACCEPT", "========== handleProposalAccept ==========");
        logger.debug("CHATVIEW-ACCEPT", "Proposal ID: " + proposalId);
        
        PendingProposal proposal = pendingProposals.get(proposalId);
        logger.debug("CHATVIEW-ACCEPT", "Proposal found: " + (proposal != null));
        
        if (proposal == null) {
            logger.warn("CHATVIEW-ACCEPT", "Proposal not found: " + proposalId);
            appendSystemMessage("⚠️ Proposal not found: " + proposalId);
            return;
        }
        
        logger.debug("CHATVIEW-ACCEPT", "Proposal object type: " + proposal.objectType);
        logger.debug("CHATVIEW-ACCEPT", "Proposal object name: " + proposal.objectName);
        logger.debug("CHATVIEW-ACCEPT", "Calling Display.asyncExec");
        
        Display.getDefault().asyncExec(() -> {
            logger.debug("CHATVIEW-ACCEPT", "Inside asyncExec - updating status to deploying");
            // Update button to show "deploying" state
            updateProposalStatus(proposalId, "deploying");
            
            appendSystemMessage("✅ Deploying changes for " + proposal.objectName + "...");
            // Deploy the approved changes
            logger.debug("CHATVIEW-ACCEPT", "Starting deployment job");
            org.eclipse.core.runtime.jobs.Job deploymentJob = 
                new org.eclipse.core.runtime.jobs.Job("Deploying " + proposal.objectName) {
                @Override
                protected org.eclipse.core.runtime.IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
                    logger.debug("DEPLOYMENT-JOB", "========== Job Started ==========");
                    logger.debug("DEPLOYMENT-JOB", "Proposal object: " + proposal.objectName);
                    logger.debug("DEPLOYMENT-JOB", "Proposal objectType: " + proposal.objectType);
                    logger.debug("DEPLOYMENT-JOB", "Chunked session ID: " + proposal.sessionId);
                    
                    try {
                        McpAbapClient mcpClient = McpAbapClient.getInstance();
                        logger.debug("DEPLOYMENT-JOB", "McpAbapClient instance obtained");
                        
                        com.cyvovio.eclipse.ai.mcp.McpToolResponse response;
                        if (proposal.sessionId != null) {
                            logger.debug("DEPLOYMENT-JOB", "Using chunked deployment with session: " + proposal.sessionId);
                            // Use chunked deployment with session ID
                            response = mcpClient.createObjectWithChunks(
                                proposal.sessionId,
                                proposal.objectName,
                                "oo/classes",
                                proposal.description,
                                proposal.packageName,
                                proposal.transport
                            );
                        } else {
                            logger.debug("DEPLOYMENT-JOB", "Using direct creation (no chunking)");
                            // Direct creation (no chunking)
                            response = mcpClient.createObject(
                                proposal.objectName,
                                "oo/classes",
                                proposal.description,
                                proposal.packageName,
                                proposal.sourceCode,
                                proposal.transport
                            );
                        }
                        
                        logger.debug("DEPLOYMENT-JOB", "createObject API call completed");
                        logger.debug("DEPLOYMENT-JOB", "Response: " + (response != null ? "NOT NULL" : "NULL"));
                        
                        if (response != null && response.isSuccess()) {
                            logger.debug("DEPLOYMENT-JOB", "Deployment SUCCEEDED");
                            Display.getDefault().asyncExec(() -> {
                                appendSystemMessage("✅ Successfully deployed changes for " + proposal.objectName);
                                updateProposalStatus(proposalId, "deployed");
                            });
                        } else {
                            String errorMsg = response != null ? String.valueOf(response.getResult()) : "Unknown error";
                            logger.debug("DEPLOYMENT-JOB", "Deployment FAILED");
                            logger.debug("DEPLOYMENT-JOB", "Error message: " + errorMsg);
                            Display.getDefault().asyncExec(() -> {
                                appendSystemMessage("❌ Deployment failed: " + errorMsg );
                                updateProposalStatus(proposalId, "failed");
                            });
                        }
                    } catch (Exception e) {
                        logger.error("DEPLOYMENT-JOB-ERROR", "Exception during deployment: " + e.getMessage(), e);
                        
                        // A session error means the MCP connection was lost
                        String errorMsg = e.getMessage();
                        boolean isSessionError = errorMsg != null && errorMsg.contains("session");
                        
                        if (isSessionError) {
                            logger.debug("DEPLOYMENT-JOB", "Session error detected - MCP connection may have dropped");
                        }
                        
                        Display.getDefault().asyncExec(() -> {
                            if (isSessionError) {
                                appendSystemMessage("❌ MCP Connection Lost: " + errorMsg + 
                                    "\n\n⚠️ SAP System connection was lost (may occur after sleep/hibernate).\n" +
                                    "Please:\n" +
                                    "1. Restart your session in the MCP widget\n" +
                                    "2. Try generating again\n" +
                                    "3. Accept the changes");
                            } else {
                                appendSystemMessage("❌ Error: " + errorMsg);
                            }
                            updateProposalStatus(proposalId, "failed");
                        });
                    }
                    return org.eclipse.core.runtime.Status.OK_STATUS;
                }
            };
            deploymentJob.setUser(false);
            deploymentJob.setSystem(true);
            deploymentJob.schedule();
        });
    }
    
    private void handleProposalReject(String proposalId) {
        PendingProposal proposal = pendingProposals.remove(proposalId);
        if (proposal != null) {
            Display.getDefault().asyncExec(() -> {
                appendSystemMessage("❌ Proposal rejected for " + proposal.objectName);
                
                // Release edit lock if object was locked
                try {
                    McpAbapClient mcpClient = McpAbapClient.getInstance();
                    // Assuming object URI format for classes
                    String uri = "/sap/bc/adt/oo/classes/" + proposal.objectName.toLowerCase();
                    mcpClient.releaseLock(uri);
                } catch (Exception e) {
                    // Ignored
                }
                
                updateProposalStatus(proposalId, "rejected");
            });
        }
    }
    
    /**
     * Handle pill button selection and send as user response
     */
    private void handlePillSelection(String pillId, String value, String label, String header, boolean isCustom) {
        CyvovioLogger logger = CyvovioLogger.getInstance();
        String initiator = isCustom ? "PillButton_Custom" : "PillButton_Selection";
        logger.logPillButton("HANDLING_SELECTION", 
            "Processing user selection | Initiator: " + initiator, 
            CyvovioLogger.meta("pillId", pillId, "value", value, "label", label, 
                "header", header, "isCustom", isCustom));
        
        Display.getDefault().asyncExec(() -> {
            String userResponse;
            if (isCustom) {
                // For custom answers, just send the user's text
                userResponse = value;
            } else if (header != null && !header.isEmpty()) {
                // Format: For "HEADER": LABEL | Initiator: PillButton
                userResponse = "For \"" + header + "\": " + label + " | Initiator: PillButton";
            } else {
                // Fallback: just show the label with initiator tag
                userResponse = label + " | Initiator: PillButton";
            }
            
            logger.logPillButton("SENDING_RESPONSE", "Formatted pill response: " + userResponse);
            
            // Display as user message in chat
            appendUserMessageHtml("Selected: " + label);
            
            // Set in input field and trigger send
            inputField.setText(userResponse);
            sendMessage();
        });
    }
    
    // ==================== PROPOSAL BUTTON STATUS ====================
    
    /**
     * Update proposal button status (deploying, deployed, failed, rejected)
     * A failed proposal gets a button to retry the deployment
     */
    final void updateProposalStatus(String proposalId, String status) {
        CyvovioLogger logger = CyvovioLogger.getInstance();
        logger.debug("CHATVIEW-STATUS", "========== updateProposalStatus ==========");
        logger.debug("CHATVIEW-STATUS", "Proposal ID: " + proposalId);
        logger.debug("CHATVIEW-STATUS", "Status: " + status);
        
        String statusClass, statusText;
        
        switch (status) {
            case "deploying": statusClass = "accept-btn"; statusText = "⏳ DEPLOYING..."; break;
            case "deployed": statusClass = "accept-btn"; statusText = "✅ DEPLOYED"; break;
            case "failed": statusClass = "reject-btn"; statusText = "❌ FAILED (Click to Retry)"; break;
            case "rejected": statusClass = "reject-btn"; statusText = "❌ REJECTED"; break;
            default: statusClass = "reject-btn"; statusText = "❓ UNKNOWN";
        }
        
        final String js = "window.logToJava('[CYVOVIO-STATUS-JS] Looking for proposal ID: " + proposalId + "'); " +
                    "var box = document.getElementById('proposal-" + proposalId + "'); " +
                    "window.logToJava('[CYVOVIO-STATUS-JS] Found box: ' + !!box); " +
                    "if (box) { " +
                    "  var btns = box.querySelector('.proposal-buttons'); " +
                    "  window.logToJava('[CYVOVIO-STATUS-JS] Found buttons: ' + !!btns); " +
                    "  if (btns) { " +
                    "    window.logToJava('[CYVOVIO-STATUS-JS] Updating buttons to status: " + status + "'); " +
                    "    if ('" + status + "' === 'deploying') { " +
                    "      btns.innerHTML = '<span class=\"" + statusClass + "\" style=\"cursor:wait;pointer-events:none;opacity:0.7;\">" + statusText + "</span>'; " +
                    "    } else if ('" + status + "' === 'failed') { " +
                    "      window.clearDeployingFlag('" + proposalId + "'); " +
                    "      btns.innerHTML = '<button class=\"accept-btn\" onclick=\"acceptProposal(\\'" + proposalId + "\\')\">" + statusText + "</button>'; " +
                    "    } else { " +
                    "      window.clearDeployingFlag('" + proposalId + "'); " +
                    "      btns.innerHTML = '<span class=\"" + statusClass + "\" style=\"cursor:default;pointer-events:none;\">" + statusText + "</span>'; " +
                    "    } " +
                    "    window.logToJava('[CYVOVIO-STATUS-JS] Buttons updated to: " + status + "'); " +
                    "  } " +
                    "} else { " +
                    "  window.logToJava('[CYVOVIO-STATUS-JS] ERROR: Could not find proposal box'); " +
                    "}";
        
        logger.debug("CHATVIEW-STATUS", "Executing JavaScript to update buttons");
        if (chatBrowser != null && !chatBrowser.isDisposed()) {
            chatBrowser.execute(js);
            logger.debug("CHATVIEW-STATUS", "JavaScript executed");
        } else {
            logger.warn("CHATVIEW-STATUS", "Cannot update status - browser is null or disposed");
        }
    }
    
    // ==================== USER AND STREAMING MESSAGES ====================
    
    private void appendUserMessageHtml(String message) {
        String escapedMsg = escapeHtml(message).replace("\n", "<br>");
        String html = "<div class='message user-message'>" +
                    "<div class='sender user'>👤 You</div>" +
                    "<div class='content' dir='auto'>" + escapedMsg + "</div>" +
                    "</div>";
        appendHtmlContent(html);
    }

    private void startStreamingAssistantMessage() {
        CyvovioLogger logger = CyvovioLogger.getInstance();
        logger.debug("CHATVIEW-STREAM", "========== startStreamingAssistantMessage ==========");
        logger.debug("CHATVIEW-STREAM", "Previous streaming ID: " + currentStreamingMessageId);
        
        if (currentStreamingMessageId != null) {
            logger.debug("CHATVIEW-STREAM", "Finalizing previous message: " + currentStreamingMessageId);
            finalizeStreamingAssistantMessage();
        }
        currentStreamingMessageId = "streaming-" + System.currentTimeMillis();
        currentStreamingContent = new StringBuilder();
        
        logger.debug("CHATVIEW-STREAM", "New streaming ID: " + currentStreamingMessageId);
        // Start with inline thinking message + content - HTML uses SINGLE quotes for attributes
        String html = "<div id='" + currentStreamingMessageId + "' class='message assistant-message'>" +
                    "<div class='sender assistant'>🤖 Cyvovio AI</div>" +
                    "<div class='thinking-message' id='" + currentStreamingMessageId + "-thinking'>" +
                    "<span class='thinking-dots'>Thinking...</span></div>" +
                    "<div class='content' dir='auto' id='" + currentStreamingMessageId + "-content' style='display:none;'></div>" +
                    "</div>";
        logger.debug("CHATVIEW-STREAM", "Appending HTML with inline thinking element");
        appendHtmlContent(html);
        
        // Start animated thinking dots via JavaScript
        chatBrowser.execute("startThinkingAnimation('" + currentStreamingMessageId + "-thinking');");
    }
    
    private void updateStreamingAssistantMessage(String chunk) {
        if (currentStreamingMessageId != null && chatBrowser != null && !chatBrowser.isDisposed()) {
            currentStreamingContent.append(chunk);
            // Escape as HTML text, then for a double-quoted JS string
            String escaped = escapeHtml(currentStreamingContent.toString())
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "<br>")
                .replace("\r", "");
            
            // Hide thinking message and show content
            String js = "var thinking = document.getElementById(\"" + currentStreamingMessageId + "-thinking\"); " +
                       "var content = document.getElementById(\"" + currentStreamingMessageId + "-content\"); " +
                       "if(thinking) { thinking.style.display = 'none'; stopThinkingAnimation('" + currentStreamingMessageId + "-thinking'); } " +
                       "if(content) { content.style.display = 'block'; content.innerHTML = \"" + escaped + "\"; } " +
                       "scrollToBottom();";
            chatBrowser.execute(js);
        }
    }
    
    private void finalizeStreamingAssistantMessage() {
        CyvovioLogger logger = CyvovioLogger.getInstance();
        logger.debug("CHATVIEW-FINALIZE", "========== finalizeStreamingAssistantMessage ==========");
        logger.debug("CHATVIEW-FINALIZE", "StreamingMessageId: " + currentStreamingMessageId);
        
        StringBuilder debug = new StringBuilder();
        debug.append("=== finalizeStreamingAssistantMessage ===\n");
        debug.append("Timestamp: ").append(new java.util.Date()).append("\n");
        debug.append("StreamingMessageId: ").append(currentStreamingMessageId).append("\n");
        
        if (currentStreamingMessageId != null && chatBrowser != null && !chatBrowser.isDisposed()) {
            String fullContent = currentStreamingContent.toString();
            debug.append("Full content length: ").append(fullContent.length()).append("\n");
            debug.append("--- RAW CONTENT ---\n").append(fullContent).append("\n--- END RAW ---\n\n");
            boolean hasPillButtons = fullContent.contains("<pill-buttons");
            debug.append("Contains pill-buttons XML: ").append(hasPillButtons).append("\n");
            logger.logPillButton("FINALIZE_CHECK", 
                "Content has pill-buttons: " + hasPillButtons + " | ContentLength: " + fullContent.length());
            
            String renderedHtml = parseMessageWithCodeBlocks(fullContent);
            debug.append("Rendered HTML contains pill: ").append(renderedHtml.contains("pill-buttons-container")).append("\n");
            debug.append("Rendered HTML length: ").append(renderedHtml.length()).append("\n");
            debug.append("--- RENDERED HTML ---\n").append(renderedHtml).append("\n--- END HTML ---\n\n");
            
            // Escape JS string - backslash first, then quotes
            String escaped = renderedHtml
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "")
                .replace("\n", "");
            
            debug.append("Escaped length: ").append(escaped.length()).append("\n");
            
            // Replace in chatHtmlContent directly
            String current = chatHtmlContent.toString();
            debug.append("chatHtmlContent length: ").append(current.length()).append("\n");
            debug.append("chatHtmlContent contains streaming ID: ").append(current.contains(currentStreamingMessageId)).append("\n");
            
            // Hide thinking message (inject display:none into the thinking div)
            String thinkingId = currentStreamingMessageId + "-thinking";
            // Match the opening tag ending in id='...-thinking'>
            String thinkingMarker = "id='" + thinkingId + "'>";
            int thinkingPos = current.indexOf(thinkingMarker);
            if (thinkingPos >= 0) {
                // Inject display:none style into the thinking opening tag
                String thinkingSearchPattern = "<div class='thinking-message' id='" + thinkingId + "'>";
                String thinkingReplacement = "<div class='thinking-message' id='" + thinkingId + "' style='display:none;'>";
                current = current.replace(thinkingSearchPattern, thinkingReplacement);
                debug.append("Thinking div hidden\n");
            }
            
            // Replace content - try several patterns to find the content div
            String contentId = currentStreamingMessageId + "-content";
            
            // Try progressively looser patterns to find the content div
            String contentSearchPattern = "<div class='content' dir='auto' id='" + contentId + "' style='display:none;'>";
            int contentStartPos = current.indexOf(contentSearchPattern);
            
            if (contentStartPos < 0) {
                // Try without style
                contentSearchPattern = "<div class='content' dir='auto' id='" + contentId + "'>";
                contentStartPos = current.indexOf(contentSearchPattern);
                debug.append("Tried alternate pattern without style\n");
            }
            
            if (contentStartPos < 0) {
                // Try without dir attribute
                contentSearchPattern = "<div class='content' id='" + contentId + "' style='display:none;'>";
                contentStartPos = current.indexOf(contentSearchPattern);
                debug.append("Tried legacy pattern without dir\n");
            }
            
            if (contentStartPos < 0) {
                // Last resort: no style, no dir
                contentSearchPattern = "<div class='content' id='" + contentId + "'>";
                contentStartPos = current.indexOf(contentSearchPattern);
                debug.append("Tried legacy pattern without dir + no style\n");
            }
            
            debug.append("Looking for content pattern: ").append(contentSearchPattern).append("\n");
            debug.append("Content start position: ").append(contentStartPos).append("\n");
            if (contentStartPos >= 0) {
                int afterOpenTag = contentStartPos + contentSearchPattern.length();
                int endPos = current.indexOf("</div>", afterOpenTag);
                debug.append("Content end position: ").append(endPos).append("\n");
                if (endPos >= afterOpenTag) {
                    // Build new HTML: prefix + updated opening tag + content + suffix
                    StringBuilder newHtml = new StringBuilder();
                    newHtml.append(current.substring(0, contentStartPos));
                    // Write the clean opening tag (without display:none)
                    newHtml.append("<div class='content' dir='auto' id='" + contentId + "'>");
                    // Insert the parsed content
                    newHtml.append(renderedHtml);
                    // Continue from the old closing tag
                    newHtml.append(current.substring(endPos));
                    chatHtmlContent = newHtml;
                    
                    // Apply to browser and restore pill button states
                    chatBrowser.setText(chatHtmlContent.toString());
                    chatBrowser.execute("restorePillStates();");
                    chatBrowser.execute("scrollToBottom();");
                    debug.append("HTML replaced and setText called\n");
                }
            } else {
                debug.append("Content marker not found! Full HTML length: ").append(current.length()).append("\n");
            }
            
            writeDebugLog(debug.toString());
            currentStreamingMessageId = null;
            currentStreamingContent = new StringBuilder();
        } else {
            debug.append("Early return: id=").append(currentStreamingMessageId).append(", browser=").append(chatBrowser != null).append("\n");
            writeDebugLog(debug.toString());
        }
    }
    
}
