/*
 * Opens the setup wizard dialog on the shell that was active when the command ran, returning null
 * once open() returns.
 */
package com.cyvovio.eclipse.ai.handlers;

import com.cyvovio.eclipse.ai.ui.SetupWizardDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class RunSetupWizardHandler extends AbstractHandler {
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        SetupWizardDialog dialog = new SetupWizardDialog(HandlerUtil.getActiveShell(event));
        dialog.open();
        return null;
    }
}
