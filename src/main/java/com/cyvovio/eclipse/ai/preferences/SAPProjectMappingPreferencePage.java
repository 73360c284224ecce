/*
 * Lets the user edit a table of per-project entries, each holding a project name, HTTP URL, client
 * and user, and stores them as one delimited string under PREF_PROJECT_MAPPINGS. createContents
 * builds the table and the edit panel, then loadMappings parses the stored string into the
 * in-memory mappings map, which is keyed by project name. Add/Update, Remove and Clear All change
 * only that map and redraw the table. Nothing reaches the store until performOk serializes the
 * whole map back. The static helpers use the same string format, so other code can read or update
 * one entry without opening the page.
 */
package com.cyvovio.eclipse.ai.preferences;

import com.cyvovio.eclipse.ai.Activator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page to map ADT projects to SAP HTTP URLs.
 * This allows the SAP Service Browser to know where to fetch OData services from.
 */
public class SAPProjectMappingPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Its value has the form produced by serializeMappings, one project|url|client|user group per
     * entry, joined by semicolons.
     */
    public static final String PREF_PROJECT_MAPPINGS = "sap_project_mappings";

    private TableViewer tableViewer;
    /**
     * Keyed by projectName, so each project has at most one entry and adding the same name again
     * replaces it. loadMappings swaps in a new map, and because it is a HashMap the table order is
     * not the order of entry.
     */
    private Map<String, ProjectMapping> mappings = new HashMap<>();
    private Text projectText;
    private Text urlText;
    private Text clientText;
    private Text userText;

    @Override
    public void init(IWorkbench workbench) {
        // The store must be set here, before createContents, because loadMappings and performOk
        // both read it through getPreferenceStore.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("Map ADT ABAP projects to SAP HTTP URLs for service browsing.");
    }

    @Override
    protected Control createContents(Composite parent) {
        // The table and the edit panel must exist before loadMappings runs. refreshTable needs
        // tableViewer, and the selection listener writes into the text fields that createEditPanel
        // creates.
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Description Label
        Label descLabel = new Label(container, SWT.WRAP);
        descLabel.setText("Configure HTTP URLs for your ABAP projects. These URLs are used by the SAP Service Browser to fetch OData services.");
        descLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Table Section
        createTable(container);

        // Edit Section
        createEditPanel(container);

        // Load existing mappings
        loadMappings();

        return container;
    }

    private void createTable(Composite parent) {
        Composite tableContainer = new Composite(parent, SWT.NONE);
        // Two columns hold the table on the left and the button panel on the right.
        tableContainer.setLayout(new GridLayout(2, false));
        tableContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Table
        Table table = new Table(tableContainer, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        GridData tableGd = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableGd.heightHint = 200;
        table.setLayoutData(tableGd);

        tableViewer = new TableViewer(table);
        // Takes the Object[] that refreshTable builds from the map values, so every row element is
        // a ProjectMapping and the casts in the label providers hold.
        tableViewer.setContentProvider(ArrayContentProvider.getInstance());

        // Columns
        TableViewerColumn projectCol = new TableViewerColumn(tableViewer, SWT.NONE);
        projectCol.getColumn().setText("Project");
        projectCol.getColumn().setWidth(150);
        projectCol.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((ProjectMapping) element).projectName;
            }
        });

        TableViewerColumn urlCol = new TableViewerColumn(tableViewer, SWT.NONE);
        urlCol.getColumn().setText("HTTP URL");
        urlCol.getColumn().setWidth(250);
        urlCol.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((ProjectMapping) element).httpUrl;
            }
        });

        TableViewerColumn clientCol = new TableViewerColumn(tableViewer, SWT.NONE);
        clientCol.getColumn().setText("Client");
        clientCol.getColumn().setWidth(60);
        clientCol.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((ProjectMapping) element).client;
            }
        });

        TableViewerColumn userCol = new TableViewerColumn(tableViewer, SWT.NONE);
        userCol.getColumn().setText("User");
        userCol.getColumn().setWidth(80);
        userCol.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((ProjectMapping) element).user;
            }
        });

        // Selection listener
        tableViewer.addSelectionChangedListener(event -> {
            // Copies the first selected row into the edit fields. Example: select project A,
            // change its URL and press Add / Update, and A is replaced. Change the project text to
            // B instead, and a new entry B is added while A stays.
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            if (!selection.isEmpty()) {
                ProjectMapping mapping = (ProjectMapping) selection.getFirstElement();
                projectText.setText(mapping.projectName);
                urlText.setText(mapping.httpUrl);
                clientText.setText(mapping.client);
                // The constructor turns a null user into "", but the fields are public and can be
                // set to null later, so null is checked again here.
                userText.setText(mapping.user != null ? mapping.user : "");
            }
        });

        // Buttons
        Composite buttonPanel = new Composite(tableContainer, SWT.NONE);
        buttonPanel.setLayout(new GridLayout(1, false));
        buttonPanel.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));

        Button removeBtn = new Button(buttonPanel, SWT.PUSH);
        removeBtn.setText("Remove");
        removeBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        removeBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removeSelected();
            }
        });

        Button clearBtn = new Button(buttonPanel, SWT.PUSH);
        clearBtn.setText("Clear All");
        clearBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        clearBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Clear All empties only the in-memory map; the stored string is unchanged until
                // the page's OK writes the now-empty map.
                mappings.clear();
                refreshTable();
                clearFields();
            }
        });
    }

    private void createEditPanel(Composite parent) {
        Composite editPanel = new Composite(parent, SWT.BORDER);
        // With four columns the label/text pairs run two to a row: Project and URL on the first
        // row, Client and User on the second, and the button on a third.
        editPanel.setLayout(new GridLayout(4, false));
        editPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Project
        Label projectLabel = new Label(editPanel, SWT.NONE);
        projectLabel.setText("Project:");
        projectText = new Text(editPanel, SWT.BORDER);
        projectText.setLayoutData(new GridData(150, SWT.DEFAULT));
        projectText.setMessage("e.g., demo_project_en");

        // URL
        Label urlLabel = new Label(editPanel, SWT.NONE);
        urlLabel.setText("URL:");
        urlText = new Text(editPanel, SWT.BORDER);
        urlText.setLayoutData(new GridData(250, SWT.DEFAULT));
        urlText.setMessage("https://sap-server.example:port");

        // Client
        Label clientLabel = new Label(editPanel, SWT.NONE);
        clientLabel.setText("Client:");
        clientText = new Text(editPanel, SWT.BORDER);
        clientText.setLayoutData(new GridData(50, SWT.DEFAULT));
        // "100" is also what clearFields restores and what addOrUpdateMapping uses when this field
        // is blank.
        clientText.setText("100");

        // User (optional)
        Label userLabel = new Label(editPanel, SWT.NONE);
        userLabel.setText("User:");
        userText = new Text(editPanel, SWT.BORDER);
        userText.setLayoutData(new GridData(100, SWT.DEFAULT));
        userText.setMessage("(optional)");

        // Add/Update button
        Button addBtn = new Button(editPanel, SWT.PUSH);
        addBtn.setText("Add / Update");
        addBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addOrUpdateMapping();
            }
        });
    }

    private void addOrUpdateMapping() {
        String project = projectText.getText().trim();
        String url = urlText.getText().trim();
        String client = clientText.getText().trim();
        String user = userText.getText().trim();

        // An entry with no project or no URL is ignored without any message, and the fields keep
        // their text.
        if (project.isEmpty() || url.isEmpty()) {
            return;
        }

        // Normalize URL
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        if (client.isEmpty()) {
            // A blank client is stored as "100", so every entry added through the page has a
            // non-empty client.
            client = "100";
        }

        ProjectMapping mapping = new ProjectMapping(project, url, client, user);
        // put replaces any entry that already has the same project name, which is what makes this
        // button both add and update.
        mappings.put(project, mapping);
        refreshTable();
        clearFields();
    }

    private void removeSelected() {
        // The table is built without SWT.MULTI, so at most one row is selected and getFirstElement
        // covers it.
        IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
        if (!selection.isEmpty()) {
            ProjectMapping mapping = (ProjectMapping) selection.getFirstElement();
            mappings.remove(mapping.projectName);
            refreshTable();
            clearFields();
        }
    }

    private void clearFields() {
        projectText.setText("");
        urlText.setText("");
        // Resets the client to "100" rather than clearing it, matching its initial value in
        // createEditPanel.
        clientText.setText("100");
        userText.setText("");
    }

    private void refreshTable() {
        // Sets a fresh array snapshot of the map values as the input, so later changes to the map
        // show only after the next call.
        tableViewer.setInput(mappings.values().toArray());
        tableViewer.refresh();
    }

    private void loadMappings() {
        String stored = getPreferenceStore().getString(PREF_PROJECT_MAPPINGS);
        // Replaces the map with the new HashMap that deserializeMappings returns, which is empty
        // when nothing has been stored yet.
        mappings = deserializeMappings(stored);
        refreshTable();
    }

    @Override
    public boolean performOk() {
        // Save mappings
        String serialized = serializeMappings(mappings);
        // The whole map overwrites the stored string, so removals and Clear All take effect only
        // at this point.
        getPreferenceStore().setValue(PREF_PROJECT_MAPPINGS, serialized);
        return super.performOk();
    }

    @Override
    protected void performDefaults() {
        // Empties the table and fields only; the stored string keeps the old entries until
        // performOk writes the cleared map.
        mappings.clear();
        refreshTable();
        clearFields();
        super.performDefaults();
    }

    /**
     * Serialize mappings to string: project1|url1|client1|user1;project2|url2|client2|user2
     */
    public static String serializeMappings(Map<String, ProjectMapping> mappings) {
        StringBuilder sb = new StringBuilder();
        for (ProjectMapping m : mappings.values()) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(m.projectName).append("|");
            sb.append(m.httpUrl).append("|");
            sb.append(m.client).append("|");
            // A null user is written as an empty field, so each entry still ends with a user slot.
            sb.append(m.user != null ? m.user : "");
        }
        return sb.toString();
    }

    /**
     * Deserialize mappings from string.
     */
    public static Map<String, ProjectMapping> deserializeMappings(String stored) {
        Map<String, ProjectMapping> result = new HashMap<>();
        // A null or empty stored value gives an empty, modifiable map, so callers can put into the
        // result straight away.
        if (stored == null || stored.isEmpty()) {
            return result;
        }

        String[] entries = stored.split(";");
        for (String entry : entries) {
            // The -1 limit keeps trailing empty strings, so "A|url|100|" splits into four parts
            // with an empty user.
            String[] parts = entry.split("\\|", -1);
            // Entries with fewer than three fields are skipped without notice, and any fields
            // after the fourth are ignored.
            if (parts.length >= 3) {
                String project = parts[0];
                String url = parts[1];
                String client = parts[2];
                String user = parts.length > 3 ? parts[3] : "";
                // If one project name appears twice in the string, the later entry wins.
                result.put(project, new ProjectMapping(project, url, client, user));
            }
        }
        return result;
    }

    /**
     * Get the mapping configured for a specific project, or null if none.
     */
    public static ProjectMapping getMappingForProject(String projectName) {
        // Reads the store on each call, so the result reflects the last saved string and not
        // unsaved edits on an open page. HashMap.get returns null for an unknown name.
        String stored = Activator.getDefault().getPreferenceStore().getString(PREF_PROJECT_MAPPINGS);
        Map<String, ProjectMapping> mappings = deserializeMappings(stored);
        return mappings.get(projectName);
    }

    /**
     * Save or update a project mapping in the preference store.
     */
    public static void saveMapping(ProjectMapping mapping) {
        // Read-modify-write of the whole string: parse every entry, replace or add this project's
        // entry, then write all of them back.
        String stored = Activator.getDefault().getPreferenceStore().getString(PREF_PROJECT_MAPPINGS);
        Map<String, ProjectMapping> mappings = deserializeMappings(stored);
        mappings.put(mapping.projectName, mapping);
        String serialized = serializeMappings(mappings);
        Activator.getDefault().getPreferenceStore().setValue(PREF_PROJECT_MAPPINGS, serialized);
    }

    /**
     * Data class for project mapping
     */
    public static class ProjectMapping {
        /**
         * These fields are public and mutable, and the page's map holds these same objects, so
         * changing a field alters the entry in place.
         */
        public String projectName;
        public String httpUrl;
        public String client;
        public String user;

        public ProjectMapping(String projectName, String httpUrl, String client, String user) {
            this.projectName = projectName;
            this.httpUrl = httpUrl;
            this.client = client;
            // A null user becomes "", so the user is never null just after construction.
            this.user = user != null ? user : "";
        }
    }
}
