/*
 * Provides a resizable dialog for browsing, editing, importing and exporting the code templates
 * held by the shared TemplateManager. A button toolbar sits above a sash with a category-filtered
 * template table on the left and an editor form on the right. Picking a row copies that template
 * into the form and records it in selectedTemplate, and saving and deleting act on that field.
 * After each save, delete or import, the table is reloaded with the manager's full list. Import
 * and export go through a JSON file chosen in a native file dialog.
 */
package com.cyvovio.eclipse.ai.templates;

import java.nio.file.Paths;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * Extends the JFace Dialog, so the base class builds the shell and button bar while the overrides
 * below supply the content and reduce the buttons to a single Close.
 */
public class TemplateManagerDialog extends Dialog {
    
    /**
     * Read when the dialog is constructed, so every action in this dialog goes through the one
     * instance returned by getInstance.
     */
    private TemplateManager templateManager = TemplateManager.getInstance();
    
    private TableViewer tableViewer;
    private Text codeText;
    private Text nameText;
    private Text descriptionText;
    private Combo categoryCombo;
    private Combo languageCombo;
    /**
     * The template last picked in the table or last saved; null means the form holds a new,
     * unsaved template. Save compares its name with the form's name to choose between update and
     * add, and delete removes the entry by its name.
     */
    private CodeTemplate selectedTemplate;
    
    /**
     * Order matters: index 0 ("ABAP") is the default the category combo uses for new templates and
     * the fallback for categories not in this list, and the same entries feed the list filter.
     */
    private static final String[] CATEGORIES = {
        "ABAP", "CDS", "RAP", "UI5", "Fiori", "JavaScript", "HTML", "CSS", "XML", "JSON", "General"
    };
    
    /**
     * Index 0 ("abap") is likewise the default and the fallback when a template's language is not
     * in this list.
     */
    private static final String[] LANGUAGES = {
        "abap", "cds", "bdef", "javascript", "typescript", "xml", "html", "css", "json", "yaml", "text"
    };
    
    public TemplateManagerDialog(Shell parentShell) {
        super(parentShell);
        // Adds resize and maximize to the default dialog style so the sash and the code area can
        // grow with the window.
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
    }
    
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Cyvovio Template Manager");
    }
    
    @Override
    protected Point getInitialSize() {
        // Starting size in pixels, which gives the 35/65 sash split roughly 315 px for the list
        // and 585 px for the editor, before margins.
        return new Point(900, 600);
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // A single column stacks the toolbar above the sash.
        container.setLayout(new GridLayout(1, false));
        
        // Toolbar
        createToolbar(container);
        
        // Main content with sash form
        SashForm sashForm = new SashForm(container, SWT.HORIZONTAL);
        // Grabbing space in both directions lets the sash, and with it the list and editor, fill
        // everything below the toolbar.
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // Left: Template list
        createTemplateList(sashForm);
        
        // Right: Template editor
        createTemplateEditor(sashForm);
        
        // SashForm needs one weight per child, so this must come after both panes are created; 35
        // and 65 split the width about one third to two thirds.
        sashForm.setWeights(new int[] {35, 65});
        
        // Load templates
        refreshTemplateList();
        
        return container;
    }
    
    private void createToolbar(Composite parent) {
        Composite toolbar = new Composite(parent, SWT.NONE);
        // Six columns hold the five buttons plus the separator label in a single row.
        toolbar.setLayout(new GridLayout(6, false));
        toolbar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
        Button newBtn = new Button(toolbar, SWT.PUSH);
        newBtn.setText("New");
        newBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                createNewTemplate();
            }
        });
        
        Button saveBtn = new Button(toolbar, SWT.PUSH);
        saveBtn.setText("Save");
        saveBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                saveCurrentTemplate();
            }
        });
        
        Button deleteBtn = new Button(toolbar, SWT.PUSH);
        deleteBtn.setText("Delete");
        deleteBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                deleteSelectedTemplate();
            }
        });
        
        new Label(toolbar, SWT.SEPARATOR | SWT.VERTICAL);
        
        Button importBtn = new Button(toolbar, SWT.PUSH);
        importBtn.setText("Import...");
        importBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                importTemplates();
            }
        });
        
        Button exportBtn = new Button(toolbar, SWT.PUSH);
        exportBtn.setText("Export...");
        exportBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportTemplates();
            }
        });
    }
    
    private void createTemplateList(Composite parent) {
        Composite listComposite = new Composite(parent, SWT.NONE);
        listComposite.setLayout(new GridLayout(1, false));
        
        Label label = new Label(listComposite, SWT.NONE);
        // The count is read once, when the list is built; the refresh methods replace the table
        // rows but do not change this label.
        label.setText("Templates (" + templateManager.getTemplateCount() + ")");
        
        final Combo filterCombo = new Combo(listComposite, SWT.READ_ONLY);
        filterCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // "All Categories" sits at index 0, ahead of CATEGORIES, and the listener below matches
        // its text to choose between the unfiltered list and a category list.
        filterCombo.add("All Categories");
        for (String cat : CATEGORIES) {
            filterCombo.add(cat);
        }
        filterCombo.select(0);
        filterCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // On a READ_ONLY combo getText returns the selected entry, so it can be passed
                // directly as the category name.
                String selected = filterCombo.getText();
                if ("All Categories".equals(selected)) {
                    refreshTemplateList();
                } else {
                    refreshTemplateList(selected);
                }
            }
        });
        
        // No MULTI flag, so at most one row is selected at a time, which matches the single
        // selectedTemplate field.
        tableViewer = new TableViewer(listComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        Table table = tableViewer.getTable();
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        
        TableViewerColumn nameCol = new TableViewerColumn(tableViewer, SWT.NONE);
        nameCol.getColumn().setText("Name");
        nameCol.getColumn().setWidth(150);
        nameCol.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // The rows are the CodeTemplate elements of the list given to setInput, so this
                // cast holds for any input set by the refresh methods.
                return ((CodeTemplate) element).getName();
            }
        });
        
        TableViewerColumn catCol = new TableViewerColumn(tableViewer, SWT.NONE);
        catCol.getColumn().setText("Category");
        catCol.getColumn().setWidth(80);
        catCol.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((CodeTemplate) element).getCategory();
            }
        });
        
        // ArrayContentProvider takes the List given to setInput as it is and makes one row per
        // element.
        tableViewer.setContentProvider(ArrayContentProvider.getInstance());
        
        tableViewer.addSelectionChangedListener(event -> {
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            // An empty selection is ignored, so selectedTemplate and the form keep their last
            // values when the selection is cleared.
            if (!selection.isEmpty()) {
                selectedTemplate = (CodeTemplate) selection.getFirstElement();
                loadTemplateToEditor(selectedTemplate);
            }
        });
    }
    
    private void createTemplateEditor(Composite parent) {
        Composite editorComposite = new Composite(parent, SWT.NONE);
        // Two columns pair each label with its field; the code label and code text below span both
        // columns.
        editorComposite.setLayout(new GridLayout(2, false));
        
        // Name
        new Label(editorComposite, SWT.NONE).setText("Name:");
        nameText = new Text(editorComposite, SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
        // Description
        new Label(editorComposite, SWT.NONE).setText("Description:");
        descriptionText = new Text(editorComposite, SWT.BORDER);
        descriptionText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
        // Category
        new Label(editorComposite, SWT.NONE).setText("Category:");
        categoryCombo = new Combo(editorComposite, SWT.READ_ONLY);
        categoryCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        for (String cat : CATEGORIES) {
            categoryCombo.add(cat);
        }
        categoryCombo.select(0);
        
        // Language
        new Label(editorComposite, SWT.NONE).setText("Language:");
        languageCombo = new Combo(editorComposite, SWT.READ_ONLY);
        languageCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        for (String lang : LANGUAGES) {
            languageCombo.add(lang);
        }
        languageCombo.select(0);
        
        // Code
        Label codeLabel = new Label(editorComposite, SWT.NONE);
        codeLabel.setText("Code (use {{variable}} for placeholders):");
        codeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
        
        codeText = new Text(editorComposite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData codeData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        // The hint sets a preferred height of 300 px, and because the cell grabs vertical space
        // the text can still grow with the window.
        codeData.heightHint = 300;
        codeText.setLayoutData(codeData);
        // A Font is an operating-system resource that SWT does not free by itself, so the dispose
        // listener releases it when the text widget is disposed with the dialog.
        Font codeFont = new Font(parent.getDisplay(), "Consolas", 10, SWT.NORMAL);
        codeText.setFont(codeFont);
        codeText.addDisposeListener(e -> codeFont.dispose());
    }
    
    private void refreshTemplateList() {
        List<CodeTemplate> templates = templateManager.getAllTemplates();
        // setInput replaces every row with the manager's full list, which also drops any category
        // filter from the table while the filter combo keeps its text.
        tableViewer.setInput(templates);
    }
    
    private void refreshTemplateList(String category) {
        List<CodeTemplate> templates = templateManager.getTemplatesByCategory(category);
        tableViewer.setInput(templates);
    }
    
    private void loadTemplateToEditor(CodeTemplate template) {
        // SWT Text.setText rejects null, so this relies on the template's name, description and
        // code being non-null.
        nameText.setText(template.getName());
        descriptionText.setText(template.getDescription());
        codeText.setText(template.getCode());
        
        // indexOf returns -1 for a value not in the combo; a category of "Misc" selects index 0,
        // "ABAP", and saving this form would then store "ABAP" instead.
        int catIndex = categoryCombo.indexOf(template.getCategory());
        categoryCombo.select(catIndex >= 0 ? catIndex : 0);
        
        int langIndex = languageCombo.indexOf(template.getLanguage());
        languageCombo.select(langIndex >= 0 ? langIndex : 0);
    }
    
    private void createNewTemplate() {
        // Clearing the selection makes the next save take the add path.
        selectedTemplate = null;
        nameText.setText("");
        descriptionText.setText("");
        codeText.setText("");
        categoryCombo.select(0);
        languageCombo.select(0);
        nameText.setFocus();
    }
    
    private void saveCurrentTemplate() {
        // The name is trimmed, so a name of only spaces is rejected, but the code is not trimmed,
        // so code of only whitespace passes.
        String name = nameText.getText().trim();
        if (name.isEmpty()) {
            MessageDialog.openError(getShell(), "Error", "Template name is required.");
            return;
        }
        
        String code = codeText.getText();
        if (code.isEmpty()) {
            MessageDialog.openError(getShell(), "Error", "Template code is required.");
            return;
        }
        
        // Built fresh from the form each time, so the saved object is a new instance, not the one
        // shown in the table.
        CodeTemplate template = new CodeTemplate(
            name,
            descriptionText.getText().trim(),
            categoryCombo.getText(),
            languageCombo.getText(),
            code
        );
        
        // Updates only when the form keeps the selected template's name, ignoring case: with
        // "Loop" selected, the name "loop" updates, while "Loop2" takes the add path and this
        // dialog leaves the "Loop" entry in place.
        if (selectedTemplate != null && selectedTemplate.getName().equalsIgnoreCase(name)) {
            // Update existing
            templateManager.updateTemplate(name, template);
            MessageDialog.openInformation(getShell(), "Success", "Template updated: " + name);
        } else {
            // Add new
            boolean added = templateManager.addTemplate(template);
            // A false result is reported as a duplicate name, and the form and selectedTemplate
            // are left as they were.
            if (!added) {
                MessageDialog.openError(getShell(), "Error", "Template with this name already exists.");
                return;
            }
            MessageDialog.openInformation(getShell(), "Success", "Template created: " + name);
        }
        
        // Tracking the saved object lets a second save under the same name update it instead of
        // failing as a duplicate add.
        selectedTemplate = template;
        refreshTemplateList();
    }
    
    private void deleteSelectedTemplate() {
        if (selectedTemplate == null) {
            MessageDialog.openWarning(getShell(), "Warning", "No template selected.");
            return;
        }
        
        boolean confirm = MessageDialog.openConfirm(getShell(), "Confirm Delete",
            "Delete template '" + selectedTemplate.getName() + "'?");
        
        if (confirm) {
            // Deletion is by name only; afterwards the form is cleared for a new template and the
            // table is reloaded unfiltered.
            templateManager.deleteTemplate(selectedTemplate.getName());
            selectedTemplate = null;
            createNewTemplate();
            refreshTemplateList();
        }
    }
    
    private void importTemplates() {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        dialog.setText("Import Templates");
        dialog.setFilterExtensions(new String[] {"*.json"});
        dialog.setFilterNames(new String[] {"JSON Files (*.json)"});
        
        // open returns null when the user cancels, and then nothing happens.
        String path = dialog.open();
        if (path != null) {
            try {
                // Any exception from the manager is shown as its message and the table is left
                // unchanged; on success the count the manager returns is reported.
                int count = templateManager.importTemplates(Paths.get(path), false);
                MessageDialog.openInformation(getShell(), "Import Complete", 
                    "Imported " + count + " templates.");
                refreshTemplateList();
            } catch (Exception e) {
                MessageDialog.openError(getShell(), "Import Error", e.getMessage());
            }
        }
    }
    
    private void exportTemplates() {
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setText("Export Templates");
        dialog.setFilterExtensions(new String[] {"*.json"});
        dialog.setFilterNames(new String[] {"JSON Files (*.json)"});
        dialog.setFileName("cyvovio-templates.json");
        
        String path = dialog.open();
        if (path != null) {
            try {
                // Writes the manager's templates to the chosen path, and any exception is shown as
                // its message.
                templateManager.exportTemplates(Paths.get(path));
                MessageDialog.openInformation(getShell(), "Export Complete", 
                    "Templates exported to: " + path);
            } catch (Exception e) {
                MessageDialog.openError(getShell(), "Export Error", e.getMessage());
            }
        }
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Close is the only button and the default one, bound to OK_ID; closing does not store
        // form edits that were not saved with Save.
        createButton(parent, IDialogConstants.OK_ID, "Close", true);
    }
    
    @Override
    protected void okPressed() {
        super.okPressed();
    }
}
