/*
 * Runs one pending chat proposal as an Eclipse background job and deploys it through the MCP ABAP
 * client. The route is chosen in order: a stored chunked session, a single class-method
 * replacement, or the general proposeAndDeploy call. The returned text is scanned for error
 * markers. All chat updates are posted to the UI thread with asyncExec. A successful deploy
 * removes the proposal from chatView.pendingProposals and marks it "deployed"; an error or
 * exception marks it "failed". Every path returns OK_STATUS, so failures are reported only in the
 * chat, not in an Eclipse error dialog.
 */
package com.cyvovio.eclipse.ai.ui;

import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import com.cyvovio.eclipse.ai.mcp.McpAbapClient;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

class DeployProposalJob extends Job {
    private final ChatView.PendingProposal proposal;
    private final String proposalId;
    final ChatView chatView;

    DeployProposalJob(ChatView view, String name, ChatView.PendingProposal proposal, String proposalId) {
        super(name);
        this.chatView = view;
        this.proposal = proposal;
        this.proposalId = proposalId;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        monitor.beginTask("Deploying to SAP system", IProgressMonitor.UNKNOWN);

        try {
            McpAbapClient mcpClient = McpAbapClient.getInstance();
            String result;

            // A chunked proposal without a session id does not take this route and falls through
            // to the method or general path.
            if (proposal.isChunked && proposal.sessionId != null) {
                Map<String, Object> args = new HashMap<>();
                args.put("session_id", proposal.sessionId);
                args.put("user_confirmed", true);
                result = mcpClient.callTool("DeployStoredCode", args);
                Display.getDefault().asyncExec(() -> {
                    chatView.appendSystemMessage("\uD83D\uDCE6 Chunked deployment completed");
                });
            } else if ("method".equals(proposal.objectType)) {
                // The description holds a dotted method key. For example, "ZCL_X.RUN" gives the
                // method name "RUN", while a key with no dot sends "UNKNOWN".
                String methodKey = proposal.description;
                String className = proposal.objectName;

                CyvovioLogger.getInstance().debug("CHATVIEW-DEPLOY", "Method deployment started");
                CyvovioLogger.getInstance().debug("CHATVIEW-DEPLOY", "methodKey (description): " + methodKey);
                CyvovioLogger.getInstance().debug("CHATVIEW-DEPLOY", "className (objectName): " + className);

                String methodName;
                if (methodKey != null && methodKey.contains(".")) {
                    methodName = methodKey.substring(methodKey.lastIndexOf('.') + 1);
                } else {
                    methodName = "UNKNOWN";
                    CyvovioLogger.getInstance().debug("CHATVIEW-DEPLOY", "WARNING: Could not extract method name from: " + methodKey);
                }

                CyvovioLogger.getInstance().debug("CHATVIEW-DEPLOY", "Extracted methodName: " + methodName);

                Map<String, Object> modifyArgs = new HashMap<>();
                modifyArgs.put("class_name", className);
                modifyArgs.put("method_name", methodName);
                modifyArgs.put("new_implementation", proposal.sourceCode);
                // When the proposal has no package, "$TMP" is sent instead.
                modifyArgs.put("package", proposal.packageName != null ? proposal.packageName : "$TMP");
                // The transport argument is included only when the proposal has one.
                if (proposal.transport != null) {
                    modifyArgs.put("transport", proposal.transport);
                }
                modifyArgs.put("user_confirmed", true);

                CyvovioLogger.getInstance().debug("CHATVIEW-DEPLOY", "Calling ModifyClassMethod tool...");
                result = mcpClient.callTool("ModifyClassMethod", modifyArgs);
                // Only the first 100 characters of the result are logged; a shorter result is
                // logged whole.
                CyvovioLogger.getInstance().debug("CHATVIEW-DEPLOY", "ModifyClassMethod result: " + (result != null ? result.substring(0, Math.min(100, result.length())) : "NULL"));
                Display.getDefault().asyncExec(() -> {
                    chatView.appendSystemMessage("\uD83D\uDCDD Method modification completed");
                });
            } else {
                // Every proposal that is not chunked with a session and whose object type is not
                // "method" is deployed here.
                result = mcpClient.proposeAndDeploy(
                        proposal.objectType,
                        proposal.objectName,
                        proposal.sourceCode,
                        proposal.packageName,
                        proposal.transport,
                        proposal.description,
                        true);
            }

            // A final copy is needed because the UI lambdas below capture it.
            final String finalResult = result;
            
            // Failure is judged only from the text. "Class not found" counts as an error, while a
            // null result does not, so null reaches the success branch and prints "✅ Deployment
            // result: null".
            boolean isError = result != null && (
                    result.contains("❌") ||
                    result.contains("ERROR") ||
                    result.contains("not found") ||
                    result.contains("failed") ||
                    result.contains("FAILED") ||
                    result.toLowerCase().contains("error:")
            );

            CyvovioLogger.getInstance().debug("CHATVIEW-DEPLOY", "Result length: " + (result != null ? result.length() : 0));
            CyvovioLogger.getInstance().debug("CHATVIEW-DEPLOY", "Contains error indicators: " + isError);

            // The error is shown in the chat and the proposal is marked failed, but the job still
            // reports OK.
            if (isError) {
                CyvovioLogger.getInstance().warn("CHATVIEW-DEPLOY", "Deployment failed with error message");
                Display.getDefault().asyncExec(() -> {
                    chatView.appendSystemMessage("❌ Deployment failed: " + finalResult);
                    chatView.updateProposalStatus(proposalId, "failed");
                });
                monitor.done();
                CyvovioLogger.getInstance().debug("CHATVIEW-DEPLOY", "Returning OK_STATUS (error shown in chat, no popup)");
                return Status.OK_STATUS;
            }

            CyvovioLogger.getInstance().debug("CHATVIEW-DEPLOY", "Deployment successful! Updating UI...");
            CyvovioLogger.getInstance().debug("CHATVIEW-DEPLOY", "Proposal ID: " + proposalId);

            Display.getDefault().asyncExec(() -> {
                chatView.appendSystemMessage("✅ Deployment result: " + finalResult);
                // The proposal leaves the pending map on the UI thread, in the same task that
                // marks it deployed.
                chatView.pendingProposals.remove(proposalId);
                
                CyvovioLogger.getInstance().debug("CHATVIEW-DEPLOY", "Calling updateProposalStatus with 'deployed'");
                chatView.updateProposalStatus(proposalId, "deployed");
                CyvovioLogger.getInstance().debug("CHATVIEW-DEPLOY", "updateProposalStatus completed");
            });

            monitor.done();
            return Status.OK_STATUS;

        } catch (Exception e) {
            // Any exception from the MCP calls ends here and is reported in the chat with the
            // exception message, like a text-detected failure.
            CyvovioLogger.getInstance().error("CHATVIEW-DEPLOY", "Exception during deployment: " + e.getMessage());
            Display.getDefault().asyncExec(() -> {
                chatView.appendSystemMessage("❌ Deployment failed: " + e.getMessage());
                chatView.updateProposalStatus(proposalId, "failed");
            });
            monitor.done();
            return Status.OK_STATUS;
        }
    }

}
