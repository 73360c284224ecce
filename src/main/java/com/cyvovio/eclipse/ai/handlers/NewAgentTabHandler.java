/*
 * Opens a new chat view instance on each run, giving it a secondary id built from the current time
 * in milliseconds, and activates it.
 */
package com.cyvovio.eclipse.ai.handlers;

import com.cyvovio.eclipse.ai.Activator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

public class NewAgentTabHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        try {
            IWorkbenchPage page = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage();
            String secondaryId = "agent_" + System.currentTimeMillis();
            // A unique secondary id opens a new instance of the chat view
            page.showView("com.cyvovio.eclipse.ai.ui.ChatView", secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
        } catch (PartInitException e) {
            Activator.logError("Failed to open new agent tab", e);
        }
        return null;
    }
}
