/*
 * Turns the text selected in the active editor into a saved code template. The handler checks for
 * an editor and a non-blank selection, then asks in two dialogs for a name and a description. It
 * derives a category and a language label from the editor input's name and hands a new
 * CodeTemplate to the shared TemplateManager. A missing editor or a blank selection ends the
 * command with a warning, a cancel or a blank name ends it silently, and the result of adding the
 * template is reported in a message box.
 */
package com.cyvovio.eclipse.ai.handlers;

import com.cyvovio.eclipse.ai.templates.CodeTemplate;
import com.cyvovio.eclipse.ai.templates.TemplateManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Handler for saving selected code as a template.
 */
public class SaveAsTemplateHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        IEditorPart editor = HandlerUtil.getActiveEditor(event);
        
        // Without an editor there is neither a selection nor an input name to read, so the command
        // stops here; null is the handler's normal return value on every path.
        if (editor == null) {
            MessageDialog.openWarning(shell, "No Editor", "No active editor found.");
            return null;
        }

        // Get selected text from editor
        String selectedCode = getSelectedText(editor);
        
        // A selection of only whitespace counts as no selection, but a non-blank selection is
        // stored untrimmed, with its leading and trailing whitespace.
        if (selectedCode == null || selectedCode.trim().isEmpty()) {
            MessageDialog.openWarning(shell, "No Selection", 
                "Please select the code you want to save as a template.");
            return null;
        }

        // Ask for template name
        InputDialog nameDialog = new InputDialog(shell, 
            "Save as Template", 
            "Enter a name for this template:", 
            "", 
            null);
        
        // Cancelling or closing the name dialog abandons the command without any message.
        if (nameDialog.open() != Window.OK) {
            return null;
        }
        
        // The name is trimmed before use, so "  Foo " is stored and reported as "Foo"; a blank
        // name ends the command as silently as a cancel.
        String name = nameDialog.getValue().trim();
        if (name.isEmpty()) {
            return null;
        }

        // Ask for description
        InputDialog descDialog = new InputDialog(shell,
            "Template Description",
            "Enter a brief description:",
            "",
            null);
        
        // Cancelling at the description step also abandons the save, while an empty description is
        // accepted.
        if (descDialog.open() != Window.OK) {
            return null;
        }
        
        String description = descDialog.getValue().trim();

        // Detect category based on the file name
        String category = detectCategory(editor);
        
        // Detect language
        String language = detectLanguage(editor);

        // Create and save template
        CodeTemplate template = new CodeTemplate(name, description, category, language, selectedCode);
        
        TemplateManager manager = TemplateManager.getInstance();
        // The boolean from addTemplate decides the message: true is reported as saved with its
        // category, and false is reported to the user as a name that already exists.
        if (manager.addTemplate(template)) {
            MessageDialog.openInformation(shell, "Template Saved",
                "Template '" + name + "' has been saved.\n\n" +
                "Category: " + category + "\n" +
                "You can manage templates via Cyvovio AI → Template Manager");
        } else {
            MessageDialog.openError(shell, "Error", 
                "A template with the name '" + name + "' already exists.");
        }
        
        return null;
    }

    /**
     * Gets the selected text from the editor.
     */
    private String getSelectedText(IEditorPart editor) {
        // The editor's own selection provider is asked first; a selection that is not textual
        // falls through to the provider registered on the editor's site.
        if (editor instanceof ITextEditor textEditor) {
            ISelection selection = textEditor.getSelectionProvider().getSelection();
            if (selection instanceof ITextSelection textSel) {
                return textSel.getText();
            }
        }
        
        // Fallback via the editor site's selection provider
        try {
            // Any exception from the site lookup is swallowed, so the method returns null and
            // execute shows the no-selection warning.
            ISelectionProvider selProvider = editor.getSite().getSelectionProvider();
            if (selProvider == null) return null;
            ISelection sel = selProvider.getSelection();
            if (sel instanceof ITextSelection textSel) {
                return textSel.getText();
            }
        } catch (Exception e) {
            // Ignore
        }
        
        return null;
    }

    /**
     * Detects the category based on the editor input's name.
     */
    private String detectCategory(IEditorPart editor) {
        // Checks run in order on the lower-cased name and the first match wins, so
        // "ZCLASS_TEST.cds" becomes "zclass_test.cds", contains "class", and yields ABAP before
        // the .cds test is reached.
        String title = editor.getEditorInput().getName().toLowerCase();
        
        if (title.endsWith(".abap") || title.contains("class") || title.contains("program")) {
            return "ABAP";
        }
        if (title.endsWith(".cds") || title.endsWith(".dcl")) {
            return "CDS";
        }
        if (title.endsWith(".bdef")) {
            return "RAP";
        }
        if (title.endsWith(".js") || title.endsWith(".controller.js")) {
            return "UI5";
        }
        if (title.endsWith(".xml") || title.endsWith(".view.xml")) {
            return "UI5";
        }
        if (title.endsWith(".html")) {
            return "HTML";
        }
        if (title.endsWith(".css")) {
            return "CSS";
        }
        if (title.endsWith(".json")) {
            return "JSON";
        }
        if (title.endsWith(".ts")) {
            return "JavaScript";
        }
        
        // Any name that matches none of the checks, including one with no extension, falls into
        // General.
        return "General";
    }

    /**
     * Detects the language based on the file extension.
     */
    private String detectLanguage(IEditorPart editor) {
        // Same first-match order as detectCategory, but the abap test here also matches names
        // containing "include", so "my_include.xml" yields language abap while its category is
        // UI5.
        String title = editor.getEditorInput().getName().toLowerCase();
        
        if (title.endsWith(".abap") || title.contains("class") || title.contains("program") || title.contains("include")) {
            return "abap";
        }
        if (title.endsWith(".cds")) {
            return "cds";
        }
        if (title.endsWith(".dcl")) {
            return "dcl";
        }
        if (title.endsWith(".bdef")) {
            return "bdef";
        }
        if (title.endsWith(".js")) {
            return "javascript";
        }
        if (title.endsWith(".ts")) {
            return "typescript";
        }
        if (title.endsWith(".xml")) {
            return "xml";
        }
        if (title.endsWith(".html")) {
            return "html";
        }
        if (title.endsWith(".css")) {
            return "css";
        }
        if (title.endsWith(".json")) {
            return "json";
        }
        if (title.endsWith(".yaml") || title.endsWith(".yml")) {
            return "yaml";
        }
        
        // text is the fallback label when no check matches.
        return "text";
    }
}
