/*
 * Sends the text selected in the active text editor to the chat view with a request to fix its
 * issues. execute gets the selection from getSelectedCode and returns early when it is missing or
 * whitespace-only. Otherwise it opens or activates the primary chat view, wraps the code in a
 * fenced block after the request line and hands it to sendMessage. Failures while opening the view
 * or sending are logged rather than thrown.
 */
package com.cyvovio.eclipse.ai.handlers;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.ui.ChatView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Handler for fixing selected code from the editor.
 */
public class FixCodeHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        String selectedCode = getSelectedCode(event);
        if (selectedCode == null || selectedCode.trim().isEmpty()) {
            return null;
        }

        try {
            IWorkbenchPage page = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage();
            ChatView view = (ChatView) page.showView("com.cyvovio.eclipse.ai.ui.ChatView");
            
            String prompt = "Please fix any issues in this code:\n\n```\n" + selectedCode + "\n```";
            view.sendMessage(prompt);
            
        } catch (Exception e) {
            Activator.logError("Failed to fix code", e);
        }
        
        return null;
    }

    /**
     * Returns null unless the active editor is a text editor holding a text selection; execute
     * treats null like an empty selection.
     */
    private String getSelectedCode(ExecutionEvent event) {
        IEditorPart editor = HandlerUtil.getActiveEditor(event);
        if (editor instanceof ITextEditor textEditor) {
            ISelection selection = textEditor.getSelectionProvider().getSelection();
            if (selection instanceof ITextSelection textSelection) {
                return textSelection.getText();
            }
        }
        return null;
    }
}
