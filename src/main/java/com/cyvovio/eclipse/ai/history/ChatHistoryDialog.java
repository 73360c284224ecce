/*
 * Modal dialog that lists saved chats from ChatHistoryService and hands the user's choice back to
 * the code that opened it. The table is filled first from the service's cached list and replaced
 * when the asynchronous fresh list arrives, while search and delete run on their own background
 * threads. Each background result is posted back to the UI thread with Display.asyncExec and
 * ignored once the widgets are disposed. After the dialog closes, getSelectedChatId and
 * getSelectedChat hold the chosen row's summary, or null unless a real chat row was chosen.
 */
package com.cyvovio.eclipse.ai.history;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for browsing and resuming past chat conversations.
 */
public class ChatHistoryDialog extends Dialog {
    
    private Table chatTable;
    private Text searchText;
    private Label statusLabel;
    
    /**
     * Set only by okPressed from the selected row and cleared by New Chat; the caller reads it
     * after the dialog closes.
     */
    private String selectedChatId;
    private ChatHistoryService.ChatSummary selectedChat;
    /**
     * Summaries currently behind the table rows; loadChats and the search replace the whole list,
     * and populateTable rebuilds every row from it.
     */
    private List<ChatHistoryService.ChatSummary> chats = new ArrayList<>();
    
    private ChatHistoryService historyService;

    public ChatHistoryDialog(Shell parentShell) {
        super(parentShell);
        // RESIZE is added to the default dialog style so the table can grow with the shell.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        historyService = ChatHistoryService.getInstance();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Chat History - Cyvovio AI");
        shell.setSize(600, 450);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));
        
        // Search bar
        Composite searchBar = new Composite(container, SWT.NONE);
        searchBar.setLayout(new GridLayout(3, false));
        searchBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        Label searchLabel = new Label(searchBar, SWT.NONE);
        searchLabel.setText("Search:");
        
        searchText = new Text(searchBar, SWT.BORDER);
        searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        searchText.setMessage("Search past conversations...");
        // Pressing Enter in the search field fires widgetDefaultSelected, which runs the search
        // without a click; the Return traversal is cancelled so the default button is not pressed too.
        searchText.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                performSearch();
            }
        });
        searchText.addTraverseListener(e -> {
            if (e.detail == SWT.TRAVERSE_RETURN) e.doit = false;
        });
        
        Button searchButton = new Button(searchBar, SWT.PUSH);
        searchButton.setText("Search");
        searchButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                performSearch();
            }
        });
        
        // Chat list table
        chatTable = new Table(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        chatTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        chatTable.setHeaderVisible(true);
        chatTable.setLinesVisible(true);
        
        TableColumn titleColumn = new TableColumn(chatTable, SWT.NONE);
        titleColumn.setText("Conversation");
        titleColumn.setWidth(280);
        
        TableColumn projectColumn = new TableColumn(chatTable, SWT.NONE);
        projectColumn.setText("Project");
        projectColumn.setWidth(120);
        
        TableColumn messagesColumn = new TableColumn(chatTable, SWT.NONE);
        messagesColumn.setText("Messages");
        messagesColumn.setWidth(70);
        
        TableColumn dateColumn = new TableColumn(chatTable, SWT.NONE);
        dateColumn.setText("Last Updated");
        dateColumn.setWidth(100);
        
        // Double-clicking or pressing Enter on a row resumes that chat through the same okPressed
        // path as the Resume Chat button.
        chatTable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                okPressed();
            }
        });
        
        // Buttons
        Composite buttonArea = new Composite(container, SWT.NONE);
        // Four columns hold the three buttons and a spacer label that takes the remaining width,
        // keeping the buttons packed at the left.
        buttonArea.setLayout(new GridLayout(4, false));
        buttonArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        Button refreshButton = new Button(buttonArea, SWT.PUSH);
        refreshButton.setText("Refresh");
        refreshButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                loadChats();
            }
        });
        
        Button newChatButton = new Button(buttonArea, SWT.PUSH);
        newChatButton.setText("New Chat");
        newChatButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // This clears any earlier choice and closes with OK without reading the table's
                // selection, so the view starts a new conversation.
                selectedChatId = null;
                selectedChat = null;
                ChatHistoryDialog.super.okPressed();
            }
        });
        
        Button deleteButton = new Button(buttonArea, SWT.PUSH);
        deleteButton.setText("Delete");
        deleteButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                deleteSelectedChat();
            }
        });
        
        Label spacer = new Label(buttonArea, SWT.NONE);
        spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // Status
        statusLabel = new Label(container, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        statusLabel.setText("Loading...");
        
        // loadChats runs last because it writes to both the table and the status label, so both
        // must exist before it is called.
        loadChats();
        
        return container;
    }

    /**
     * The table is filled at once from the cached list and refilled when the fresh list arrives;
     * with 3 cached chats the label reads "3 conversation(s) — refreshing in background", and with
     * none it shows "Loading chats..." until the fresh list comes.
     */
    private void loadChats() {
        chatTable.removeAll();
        List<ChatHistoryService.ChatSummary> cached = historyService.listRecentChatsCached();
        chats = cached;
        populateTable();
        statusLabel.setText(cached.isEmpty() ? "Loading chats..." : (cached.size() + " conversation(s) — refreshing in background"));

        // The callback arrives off the UI thread, so widget updates go through asyncExec on the
        // default display (the shell is gone once the dialog closes). The disposed check covers the
        // dialog closing before the fresh list arrives.
        historyService.listRecentChatsAsync(fresh -> Display.getDefault().asyncExec(() -> {
            if (chatTable.isDisposed()) {
                return;
            }
            // The fresh list replaces whatever the table currently shows, including results from a
            // search that finished earlier.
            this.chats = fresh;
            populateTable();
            statusLabel.setText(fresh.size() + " conversation(s)");
        }));
    }
    
    private void performSearch() {
        String query = searchText.getText().trim();
        // A blank query reloads the full list instead of searching.
        if (query.isEmpty()) {
            loadChats();
            return;
        }
        
        chatTable.removeAll();
        statusLabel.setText("Searching...");
        
        // The search runs on a plain thread so the dialog stays responsive. Results and errors
        // return to the UI thread through asyncExec, and are dropped once the dialog has closed.
        new Thread(() -> {
            try {
                List<ChatHistoryService.SearchResult> results = historyService.searchChats(query);
                List<ChatHistoryService.ChatSummary> searchChats = new ArrayList<>();
                
                // Convert search results to ChatSummary format for display
                for (ChatHistoryService.SearchResult result : results) {
                    // Each search result becomes a summary carrying only id, title and project,
                    // and messageCount holds the number of matches, so for search results the
                    // Messages column counts matches rather than messages.
                    ChatHistoryService.ChatSummary summary = new ChatHistoryService.ChatSummary();
                    summary.id = result.chatId;
                    summary.title = result.chatTitle;
                    summary.projectName = result.projectName;
                    summary.messageCount = result.matches.size();
                    searchChats.add(summary);
                }
                
                Display.getDefault().asyncExec(() -> {
                    if (chatTable.isDisposed()) return;
                    this.chats = searchChats;
                    populateTable();
                    statusLabel.setText(this.chats.size() + " result(s) for '" + query + "'");
                });
            } catch (Exception e) {
                Display.getDefault().asyncExec(() -> {
                    // The error path checks the status label rather than the table, because the
                    // label is the only widget it touches.
                    if (statusLabel.isDisposed()) return;
                    statusLabel.setText("Search error: " + e.getMessage());
                });
            }
        }).start();
    }
    
    /**
     * An empty list still gets one placeholder row whose data is null, so okPressed and
     * deleteSelectedChat, which both read getData, treat a selected placeholder as no chat.
     */
    private void populateTable() {
        chatTable.removeAll();
        
        if (!chats.isEmpty()) {
            for (ChatHistoryService.ChatSummary chat : chats) {
                TableItem item = new TableItem(chatTable, SWT.NONE);
                item.setText(0, chat.title != null ? chat.title : "Untitled");
                item.setText(1, chat.projectName != null ? chat.projectName : "-");
                item.setText(2, String.valueOf(chat.messageCount));
                item.setText(3, formatDate(chat.updatedAt));
                item.setData(chat);
            }
        } else {
            TableItem item = new TableItem(chatTable, SWT.NONE);
            item.setText(0, "(No saved conversations)");
            item.setData(null);
        }
    }
    
    /**
     * A value containing T is treated as an ISO date-time and cut to its first ten characters, the
     * yyyy-MM-dd part; other values are shown unchanged and null shows as "-".
     */
    private String formatDate(String isoDate) {
        if (isoDate == null) return "-";
        // Simple date formatting - just show date part
        if (isoDate.contains("T")) {
            return isoDate.substring(0, 10);
        }
        return isoDate;
    }
    
    private void deleteSelectedChat() {
        int index = chatTable.getSelectionIndex();
        // Nothing happens without a selection or when the placeholder row, whose data is null, is
        // selected.
        if (index < 0) return;
        
        TableItem item = chatTable.getItem(index);
        ChatHistoryService.ChatSummary chat = (ChatHistoryService.ChatSummary) item.getData();
        if (chat == null || chat.id == null) return;
        
        boolean confirm = MessageDialog.openConfirm(
            getShell(),
            "Delete Chat",
            "Delete this conversation?\n\n\"" + chat.title + "\"\n\nThis cannot be undone."
        );
        
        if (confirm) {
            // The delete runs off the UI thread. On success the list is reloaded from the service
            // rather than the row being removed locally; once the dialog has closed, nothing is shown.
            new Thread(() -> {
                try {
                    boolean deleted = historyService.deleteChat(chat.id);
                    Display.getDefault().asyncExec(() -> {
                        if (chatTable.isDisposed()) return;
                        if (deleted) {
                            // Reloading shows the full list again, so deleting a chat from search
                            // results also leaves the search view.
                            loadChats();
                        } else {
                            statusLabel.setText("Failed to delete");
                        }
                    });
                } catch (Exception e) {
                    Display.getDefault().asyncExec(() -> {
                        if (statusLabel.isDisposed()) return;
                        statusLabel.setText("Delete error: " + e.getMessage());
                    });
                }
            }).start();
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // "Resume Chat" is the default button, so pressing Enter in the dialog (outside the search
        // field) triggers it.
        createButton(parent, IDialogConstants.OK_ID, "Resume Chat", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void okPressed() {
        // Only a row carrying a summary sets the result; with no selection or the placeholder
        // selected, the dialog still closes with OK and the result fields stay unchanged.
        int index = chatTable.getSelectionIndex();
        if (index >= 0) {
            TableItem item = chatTable.getItem(index);
            ChatHistoryService.ChatSummary chat = (ChatHistoryService.ChatSummary) item.getData();
            if (chat != null) {
                selectedChatId = chat.id;
                selectedChat = chat;
            }
        }
        super.okPressed();
    }

    /**
     * Meaningful once open() has returned; null unless a chat row was chosen before the dialog
     * closed with OK.
     */
    public String getSelectedChatId() {
        return selectedChatId;
    }

    public ChatHistoryService.ChatSummary getSelectedChat() {
        return selectedChat;
    }
}
