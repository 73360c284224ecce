/*
 * Gives an assistant a set of tools over the Eclipse workspace and its editors. The tools list
 * projects and folders, read and search files, report problem markers, create or delete files,
 * folders and projects, scaffold projects from templates, and read or change text in the active
 * editor. Public operations report results and most failures as readable strings. The write
 * operations prefix these with ✅ or ❌, and createMultipleFiles and scaffoldProject read that
 * prefix back to count results. Work that touches the workbench or changes resources runs inside
 * Display.syncExec, which passes its answer out through a one-element array. executeTool maps a
 * tool name and a comma-separated parameter string onto some of these methods, and the two static
 * methods return the tool definitions as JSON.
 */
package com.cyvovio.eclipse.ai.tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Eclipse IDE Tools
 * 
 * These tools allow an AI assistant to interact with the Eclipse IDE:
 * - Browse workspace projects and files
 * - Read file contents
 * - Search for code
 * - Get current selection
 */
public class EclipseTools {
    
    /**
     * Holds the one shared object handed out by getInstance. It is null until the first call and
     * is never reset. The class has no other field, so every tool method works only from its
     * arguments and the current workspace or workbench state, and calls do not depend on each
     * other's order.
     */
    private static EclipseTools instance;
    
    /**
     * Creates the object on first use and returns that same object on every later call. The class
     * declares no constructor, so creation runs the implicit one and sets up nothing beyond the
     * object itself.
     */
    public static EclipseTools getInstance() {
        if (instance == null) {
            instance = new EclipseTools();
        }
        return instance;
    }
    
    // ===========================================
    // Tool Implementations
    // ===========================================
    
    /**
     * List all projects in the workspace
     */
    public String listProjects() {
        // The whole report is built in one builder. If something fails part-way, the caller still
        // gets the lines written so far, followed by the error text the catch adds.
        StringBuilder sb = new StringBuilder();
        try {
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IWorkspaceRoot root = workspace.getRoot();
            // getProjects returns every project handle the workspace knows, open or closed. Closed
            // projects are therefore listed with a [CLOSED] tag rather than left out.
            IProject[] projects = root.getProjects();
            
            sb.append("Projects in workspace:\n");
            for (IProject project : projects) {
                // isOpen only picks the tag; no project is opened or changed here. With an open
                // project A and a closed project B, the result is the header, then "  [OPEN] A"
                // and "  [CLOSED] B", each on its own line, in the order getProjects gives them.
                if (project.isOpen()) {
                    sb.append("  [OPEN] ").append(project.getName()).append("\n");
                } else {
                    sb.append("  [CLOSED] ").append(project.getName()).append("\n");
                }
            }
            
            // Tested after the loop, so for an empty workspace the reply is the header line
            // followed by the "(no projects found)" line.
            if (projects.length == 0) {
                sb.append("  (no projects found)\n");
            }
        } catch (Exception e) {
            // Any exception becomes text appended after whatever was already written, so the
            // caller gets a String back instead of having to handle the failure.
            sb.append("Error listing projects: ").append(e.getMessage());
        }
        return sb.toString();
    }
    
    /**
     * List files in a project or folder
     */
    public String listFiles(String projectName, String folderPath) {
        // Holds the listing. When the catch fires, its error text follows any lines already
        // written.
        StringBuilder sb = new StringBuilder();
        try {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            // getProject only builds a handle from the name. Existence and open state are checked
            // next because reading members of a missing or closed project throws a CoreException,
            // and these checks turn those cases into specific replies.
            IProject project = root.getProject(projectName);
            
            if (!project.exists()) {
                return "Project not found: " + projectName;
            }
            if (!project.isOpen()) {
                return "Project is closed: " + projectName;
            }
            
            // Starts at the project root. Null, an empty string and "/" all mean the root; any
            // other value is taken as a folder path below the project.
            IResource target = project;
            if (folderPath != null && !folderPath.isEmpty() && !folderPath.equals("/")) {
                // getFolder returns a handle whether or not the folder exists. If it does not
                // exist, the members call further down throws, and the catch appends "Error
                // listing files:" with the exception message.
                target = project.getFolder(folderPath);
            }
            
            // The type test chooses the header. The project form names only the project; the
            // folder form repeats the path exactly as given, so project Demo with folder src gives
            // "Files in Demo/src:".
            if (target instanceof IProject) {
                sb.append("Files in project ").append(projectName).append(":\n");
                listResourceContents((IProject) target, sb, "  ");
            } else if (target instanceof IFolder) {
                sb.append("Files in ").append(projectName).append("/").append(folderPath).append(":\n");
                listResourceContents((IFolder) target, sb, "  ");
            } else {
                return "Path not found: " + folderPath;
            }
            
        } catch (Exception e) {
            sb.append("Error listing files: ").append(e.getMessage());
        }
        return sb.toString();
    }
    
    /**
     * Appends one line per direct member of a project or folder and does not descend into
     * subfolders. Folders are shown as "[DIR] name/" and files by name, each after the given
     * indent. Members that are neither folders nor files are left out, and any other kind of
     * container produces no lines at all. A CoreException from members() is not caught here but
     * reaches the caller's catch.
     */
    private void listResourceContents(IResource container, StringBuilder sb, String indent) throws CoreException {
        IResource[] members;
        if (container instanceof IProject) {
            members = ((IProject) container).members();
        } else if (container instanceof IFolder) {
            members = ((IFolder) container).members();
        } else {
            return;
        }
        
        // Lines follow the order members() returns; nothing is sorted here.
        for (IResource member : members) {
            if (member instanceof IFolder) {
                sb.append(indent).append("[DIR] ").append(member.getName()).append("/\n");
            } else if (member instanceof IFile) {
                sb.append(indent).append(member.getName()).append("\n");
            }
        }
    }
    
    /**
     * Read file contents
     */
    public String readFile(String projectName, String filePath) {
        // Holds the numbered lines. A failure part-way leaves the lines already formatted in front
        // of the error text.
        StringBuilder sb = new StringBuilder();
        try {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            // The same handle-then-check pattern as listFiles. A missing or closed project returns
            // a specific message before any file access is tried.
            IProject project = root.getProject(projectName);
            
            if (!project.exists()) {
                return "Project not found: " + projectName;
            }
            if (!project.isOpen()) {
                return "Project is closed: " + projectName;
            }
            
            // getFile resolves the path below the project. The exists check turns a missing file
            // into "File not found" instead of a CoreException from getContents.
            IFile file = project.getFile(filePath);
            if (!file.exists()) {
                return "File not found: " + filePath;
            }
            
            // Read file contents
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(file.getContents(), file.getCharset()))) {
                // The stream is decoded with the charset the workspace reports for the file.
                // createFile encodes with the same call, so text written there reads back
                // unchanged here.
                String line;
                // Numbering starts at 1, matching editor line numbers and the LINE_NUMBER values
                // getProblems prints, so a reported line can be found with either tool.
                int lineNum = 1;
                while ((line = reader.readLine()) != null) {
                    sb.append(String.format("%4d: %s%n", lineNum++, line));
                }
            }
            
        } catch (Exception e) {
            // A decoding or stream error after some lines were read leaves those lines in front of
            // this message.
            sb.append("Error reading file: ").append(e.getMessage());
        }
        return sb.toString();
    }
    
    /**
     * Search for text in a project
     */
    public String searchInProject(String projectName, String searchText) {
        // Holds the header and the match lines. Errors from walking the tree are appended after
        // any matches already found.
        StringBuilder sb = new StringBuilder();
        try {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            // The project must exist and be open before its members can be walked. A closed
            // project's members() would throw.
            IProject project = root.getProject(projectName);
            
            if (!project.exists()) {
                return "Project not found: " + projectName;
            }
            if (!project.isOpen()) {
                return "Project is closed: " + projectName;
            }
            
            // The header echoes the search text as received. executeTool trims it before calling,
            // so surrounding spaces never reach the search from that path.
            sb.append("Searching for '").append(searchText).append("' in ").append(projectName).append(":\n\n");
            
            // A one-element array serves as a mutable counter shared by every level of the
            // recursion. A plain int argument would be copied into each call, and the running
            // total across files would be lost. The limit of 50 applies to the whole project, not
            // to each file.
            int[] matchCount = {0};
            // Starts the walk at the project itself, which the recursive method treats as a
            // container like any folder.
            searchInResource(project, searchText, sb, matchCount);
            
        } catch (Exception e) {
            sb.append("Error searching: ").append(e.getMessage());
        }
        return sb.toString();
    }
    
    /**
     * Walks the resource tree depth-first, visiting members in the order members() returns them.
     * Only files with one of the listed extensions are opened. An exception while reading one file
     * is dropped so the walk goes on, but a CoreException from listing a folder's members
     * propagates to searchInProject and ends the search with an error line.
     */
    private void searchInResource(IResource resource, String searchText, StringBuilder sb, int[] matchCount) 
            throws CoreException {
        // Tested on entry, so once 50 matches exist whole subtrees are skipped without listing
        // their members. The counter only grows, so every later call also returns at once.
        if (matchCount[0] >= 50) return; // Limit results
        
        if (resource instanceof IFile) {
            IFile file = (IFile) resource;
            // The name is lower-cased so the extension test ignores case; "Main.JAVA" is searched
            // like "Main.java". A file with any other extension, or none, is never opened.
            String name = file.getName().toLowerCase();
            // Only search text files
            if (name.endsWith(".java") || name.endsWith(".abap") || name.endsWith(".xml") 
                    || name.endsWith(".json") || name.endsWith(".txt") || name.endsWith(".cds")) {
                try {
                    // A failure part-way through a file keeps the matches already appended and
                    // counted before it. The walk then continues with the next member.
                    searchInFile(file, searchText, sb, matchCount);
                } catch (Exception e) {
                    // Skip files we can't read
                }
            }
        } else if (resource instanceof IFolder) {
            // Folders recurse member by member. Each recursive call rechecks the limit, so a
            // folder with many files stops early once 50 matches exist.
            for (IResource member : ((IFolder) resource).members()) {
                searchInResource(member, searchText, sb, matchCount);
            }
        } else if (resource instanceof IProject) {
            // A project's members are files and folders, never other projects. This branch
            // therefore runs only for the starting resource passed by searchInProject.
            for (IResource member : ((IProject) resource).members()) {
                searchInResource(member, searchText, sb, matchCount);
            }
        }
    }
    
    /**
     * Scans one file line by line, without regard to case, and appends "path:line: text" for each
     * matching line. The path is project-relative and the line is trimmed of surrounding
     * whitespace. Each match raises the shared counter, and reading stops as soon as the counter
     * reaches 50. An exception propagates to the caller, which drops it.
     */
    private void searchInFile(IFile file, String searchText, StringBuilder sb, int[] matchCount) throws Exception {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(file.getContents(), file.getCharset()))) {
            String line;
            int lineNum = 1;
            // The search text is lower-cased once, outside the loop. Each line is lower-cased
            // inside it, so "Foo" finds "FOO" and "foo". Both sides use the same default-locale
            // conversion.
            String searchLower = searchText.toLowerCase();
            
            // The limit is tested before each line is read. With the counter at 48 and three
            // matching lines left in the file, two are written, the counter reaches 50, and the
            // third is never read.
            while ((line = reader.readLine()) != null && matchCount[0] < 50) {
                if (line.toLowerCase().contains(searchLower)) {
                    // A line is reported once however often the text occurs in it. The printed
                    // number counts every line read, so it matches readFile's numbering and the
                    // editor's line numbers.
                    sb.append(file.getProjectRelativePath()).append(":").append(lineNum).append(": ");
                    sb.append(line.trim()).append("\n");
                    matchCount[0]++;
                }
                lineNum++;
            }
        }
    }
    
    /**
     * Get Eclipse Problems View markers
     */
    public String getProblems(String projectName) {
        // Holds the marker report. A failure after some markers were printed leaves them above the
        // error text and omits the summary.
        StringBuilder sb = new StringBuilder();
        try {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            // Defaults to the workspace root, so an absent or empty project name collects markers
            // from every project. A name narrows the scope to that project.
            IResource scope = root;
            
            if (projectName != null && !projectName.isEmpty()) {
                IProject project = root.getProject(projectName);
                // A missing project returns at once, before any header is written.
                if (!project.exists()) {
                    return "Project not found: " + projectName;
                }
                scope = project;
                sb.append("Problems in ").append(projectName).append(":\n\n");
            } else {
                sb.append("Problems in workspace:\n\n");
            }
            
            // Get all problem markers
            IMarker[] markers = scope.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
            
            // The markers above come from findMarkers with PROBLEM, subtypes included, and
            // infinite depth, so every problem marker kind on any resource in the scope is
            // gathered. Two running totals feed the summary line at the end.
            int errorCount = 0, warningCount = 0;
            for (IMarker marker : markers) {
                // -1 stands for a marker with no severity attribute. It falls to the default case
                // and is labelled INFO, as SEVERITY_INFO is. Neither is counted in the summary.
                int severity = marker.getAttribute(IMarker.SEVERITY, -1);
                String severityStr;
                switch (severity) {
                    case IMarker.SEVERITY_ERROR:
                        severityStr = "ERROR";
                        errorCount++;
                        break;
                    case IMarker.SEVERITY_WARNING:
                        severityStr = "WARNING";
                        warningCount++;
                        break;
                    default:
                        severityStr = "INFO";
                }
                
                // A marker with no message attribute prints an empty indented line instead of
                // failing.
                String message = marker.getAttribute(IMarker.MESSAGE, "");
                // -1 again marks a missing attribute. The check below adds ":line" only for
                // positive numbers, so markers on a whole file or folder show just the path.
                int line = marker.getAttribute(IMarker.LINE_NUMBER, -1);
                // The path is relative to the marker's own project, so a workspace-wide listing
                // does not name the project. A marker placed on a project itself gives an empty
                // path.
                String resource = marker.getResource().getProjectRelativePath().toString();
                
                sb.append("[").append(severityStr).append("] ");
                sb.append(resource);
                if (line > 0) {
                    sb.append(":").append(line);
                }
                sb.append("\n  ").append(message).append("\n\n");
            }
            
            // Only ERROR and WARNING are counted. With 3 errors, 1 warning and 2 info markers, the
            // line reads "Summary: 3 errors, 1 warnings".
            sb.append("Summary: ").append(errorCount).append(" errors, ").append(warningCount).append(" warnings\n");
            
        } catch (Exception e) {
            sb.append("Error getting problems: ").append(e.getMessage());
        }
        return sb.toString();
    }
    
    /**
     * Create a new file in a project
     * Automatically creates parent folders if needed
     */
    public String createFile(String projectName, String filePath, String content) {
        // Validate parameters
        if (projectName == null || projectName.trim().isEmpty()) {
            // Validation runs before any workspace or UI-thread work. A name or path of only
            // spaces is rejected like null, while null content is accepted as an empty file.
            return "❌ Error: project_name is null or empty";
        }
        if (filePath == null || filePath.trim().isEmpty()) {
            return "❌ Error: file_path is null or empty";
        }
        if (content == null) {
            content = ""; // Allow empty files
        }
        
        // Clean up file path - remove leading slash
        if (filePath.startsWith("/")) {
            // Project paths are relative, so exactly one leading slash is removed: "/src/a.js"
            // becomes "src/a.js". Other characters, including spaces, are left in place.
            filePath = filePath.substring(1);
        }
        
        // Copied into finals because the lambda may capture only effectively final locals, and
        // filePath and content were reassigned above.
        final String cleanPath = filePath;
        final String finalContent = content;
        // A one-element array carries the message out of the lambda, which cannot assign a
        // captured local. syncExec blocks until the runnable has finished, so the element is set
        // by the time it is read below.
        final String[] result = new String[1];
        
        // UI operations must run on UI thread
        Display.getDefault().syncExec(() -> {
            // The order of steps matters. The project must exist and be open before parent folders
            // can be made, and the folders must exist before the file can be created or written.
            // Content is encoded with the charset the workspace reports for the file, the one
            // readFile and the editor decode it with.
            try {
                IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
                // The name is trimmed only for the lookup. The replies still echo the name exactly
                // as it was passed in.
                IProject project = root.getProject(projectName.trim());
                
                if (!project.exists()) {
                    result[0] = "❌ Project not found: " + projectName;
                    return;
                }
                if (!project.isOpen()) {
                    result[0] = "❌ Project is closed: " + projectName;
                    return;
                }
                
                // Get the file reference
                IFile file = project.getFile(cleanPath);
                
                // Create parent folders if needed
                createParentFolders(file);
                
                // Prepare content stream
                ByteArrayInputStream inputStream = new ByteArrayInputStream(finalContent.getBytes(file.getCharset()));
                
                // Create or update file
                if (file.exists()) {
                    // File exists - update it
                    file.setContents(inputStream, true, true, null);
                    // force true writes even when the workspace copy is out of sync with the disk.
                    // keepHistory true saves the previous contents in local history. Both Created
                    // and Updated replies start with ✅, which is what callers test for.
                    result[0] = "✅ Updated file: " + cleanPath;
                } else {
                    // File doesn't exist - create it
                    file.create(inputStream, true, null);
                    // force true lets creation go ahead when a file of that name is already on
                    // disk but not yet known to the workspace, rather than failing.
                    result[0] = "✅ Created file: " + cleanPath;
                }
                
                // Refresh to show in navigator
                file.refreshLocal(IResource.DEPTH_ZERO, null);
                
            } catch (Exception e) {
                // Log full stack trace
                IStatus status = new Status(
                    IStatus.ERROR,
                    "com.cyvovio.eclipse.ai",
                    "Error creating file: " + cleanPath + " - " + e.getMessage(),
                    e
                );
                // Logged under the plug-in's bundle id with the exception attached, so the full
                // stack trace reaches the platform error log. The caller gets only the exception's
                // simple class name and message.
                ILog log = Platform.getLog(Platform.getBundle("com.cyvovio.eclipse.ai"));
                log.log(status);
                
                result[0] = "❌ Error creating file: " + e.getClass().getSimpleName() + ": " + e.getMessage();
            }
        });
        
        // Each path through the runnable that returns normally or reaches the catch assigns
        // result[0], so a reply is present here.
        return result[0];
    }
    
    /**
     * Create parent folders for a file if they don't exist
     */
    private void createParentFolders(IFile file) throws CoreException {
        // A file at the project root has the project as its parent, and the caller has already
        // checked that the project exists. Only a folder parent can be missing and need creating.
        IContainer parent = file.getParent();
        if (parent instanceof IFolder) {
            IFolder folder = (IFolder) parent;
            if (!folder.exists()) {
                createFolderRecursive(folder);
            }
        }
    }
    
    /**
     * Recursively create folder and its parents
     */
    private void createFolderRecursive(IFolder folder) throws CoreException {
        // Recurses up to the first ancestor that exists or is the project, then creates folders on
        // the way back down. For "a/b/c" with none existing, the calls go c → b → a. a is created
        // first because its parent is the project, then b, then c. A folder that already exists
        // returns at once, so repeated calls do nothing.
        if (!folder.exists()) {
            IContainer parent = folder.getParent();
            // The project parent is never created here; callers make sure it exists and is open
            // before calling this method.
            if (parent instanceof IFolder && !parent.exists()) {
                createFolderRecursive((IFolder) parent);
            }
            // force true allows creation when a directory of that name is already on disk. local
            // true makes the directory on disk at once, not only in the workspace tree.
            folder.create(true, true, null);
        }
    }
    
    /**
     * Create a folder in a project
     */
    public String createFolder(String projectName, String folderPath) {
        // Validate parameters
        if (projectName == null || projectName.trim().isEmpty()) {
            return "❌ Error: project_name is null or empty";
        }
        if (folderPath == null || folderPath.trim().isEmpty()) {
            return "❌ Error: folder_path is null or empty";
        }
        
        // Removes one leading slash in a single expression so the result can be final for the
        // lambda. Unlike the file path in createFile, this path is not reassigned first.
        final String cleanPath = folderPath.startsWith("/") ? folderPath.substring(1) : folderPath;
        final String[] result = new String[1];
        
        Display.getDefault().syncExec(() -> {
            try {
                IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
                // As in createFile, only the lookup uses the trimmed name, and the project must
                // exist and be open before folders can be made in it.
                IProject project = root.getProject(projectName.trim());
                
                if (!project.exists()) {
                    result[0] = "❌ Project not found: " + projectName;
                    return;
                }
                if (!project.isOpen()) {
                    result[0] = "❌ Project is closed: " + projectName;
                    return;
                }
                
                IFolder folder = project.getFolder(cleanPath);
                
                // An existing folder is reported with an ℹ️ prefix, neither ✅ nor ❌. A caller that
                // counts those marks treats it as neither a success nor a failure.
                if (folder.exists()) {
                    result[0] = "ℹ️ Folder already exists: " + cleanPath;
                    return;
                }
                
                // Create with parent folders
                createFolderRecursive(folder);
                // createFolderRecursive also made any missing parents, so "a/b/c" in an empty
                // project yields three new folders but only this one reply.
                result[0] = "✅ Created folder: " + cleanPath;
                
            } catch (Exception e) {
                // Failures here are returned as text but not written to the platform log, unlike
                // createFile.
                result[0] = "❌ Error creating folder: " + e.getClass().getSimpleName() + ": " + e.getMessage();
            }
        });
        
        return result[0];
    }
    
    /**
     * Create multiple files at once (for project structure creation)
     * Input format: entries separated by ###FILE###, each entry being path###CONTENT###content
     */
    public String createMultipleFiles(String projectName, String filesText) {
        // Holds a header, one reply line per file, and the summary.
        StringBuilder result = new StringBuilder();
        result.append("📁 Creating files in ").append(projectName).append(":\n\n");
        
        try {
            // "###FILE###a.txt###CONTENT###hi###FILE###b.txt###CONTENT###" splits into "",
            // "a.txt###CONTENT###hi" and "b.txt###CONTENT###". The leading empty piece is skipped
            // below. A null filesText throws here and is reported by the catch.
            String[] entries = filesText.split("###FILE###");
            
            int created = 0;
            int failed = 0;
            
            for (String entry : entries) {
                // Skips the empty piece in front of a leading marker, as well as blank pieces
                // between two markers.
                if (entry.trim().isEmpty()) continue;
                
                // Limit 2 splits at the first ###CONTENT### only, so a later marker stays inside
                // the content. A positive limit also keeps an empty trailing part, so
                // "b.txt###CONTENT###" still has two parts and creates an empty file.
                String[] parts = entry.split("###CONTENT###", 2);
                // An entry without a content marker is skipped with no reply line and is not
                // counted as failed.
                if (parts.length == 2) {
                    String path = parts[0].trim();
                    // Only the path is trimmed. The content is written exactly as it follows the
                    // marker, including a newline placed right after it.
                    String content = parts[1];
                    
                    // Each file goes through createFile, which runs its own syncExec. Files are
                    // therefore written one at a time, in entry order, and each gets its own
                    // reply.
                    String createResult = createFile(projectName, path, content);
                    result.append(createResult).append("\n");
                    
                    // Created and Updated replies both start with ✅ and count as created. Every
                    // other reply, including validation errors and missing projects, counts as
                    // failed.
                    if (createResult.startsWith("✅")) {
                        created++;
                    } else {
                        failed++;
                    }
                }
            }
            
            // For two files written and one rejected, the summary reads "📊 Summary: 2 created, 1
            // failed".
            result.append("\n📊 Summary: ").append(created).append(" created, ").append(failed).append(" failed");
            
        } catch (Exception e) {
            // Reached only by failures outside createFile's own handling, such as a null
            // filesText. The summary line is then missing.
            result.append("❌ Error: ").append(e.getMessage());
        }
        
        return result.toString();
    }
    
    /**
     * Create a new project
     */
    public String createProject(String projectName, String projectType) {
        // One-element array, as in createFile, because the lambda cannot assign a local and
        // syncExec has finished before the array is read.
        final String[] result = new String[1];
        
        Display.getDefault().syncExec(() -> {
            try {
                IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
                // The name is used as passed, without the trimming createFile applies to its
                // lookups.
                IProject project = root.getProject(projectName);
                
                // An existing project, open or closed, is refused rather than reused, so this
                // never changes an existing project.
                if (project.exists()) {
                    result[0] = "❌ Project already exists: " + projectName;
                    return;
                }
                
                // Create project
                project.create(null);
                // A project made by create starts out closed, so it is opened at once. Without
                // this, the createFile calls scaffoldProject makes next would be refused with
                // "Project is closed".
                project.open(null);
                
                // Only a basic project is created; Java settings are left to the user
                if ("java".equals(projectType)) {
                    // Comparing against the literal first means a null projectType falls to the
                    // general reply instead of throwing. projectType changes only the wording.
                    result[0] = "✅ Created Java project: " + projectName + "\n" +
                               "ℹ️ Note: Configure Java settings manually in Project Properties";
                } else if ("javascript".equals(projectType) || "ui5".equals(projectType)) {
                    result[0] = "✅ Created JavaScript/UI5 project: " + projectName;
                } else {
                    result[0] = "✅ Created project: " + projectName;
                }
                
            } catch (Exception e) {
                // Any failure from create or open, such as an invalid project name, ends up here
                // as text.
                result[0] = "❌ Error creating project: " + e.getMessage();
            }
        });
        
        // Set by each path through the runnable that returns or reaches the catch.
        return result[0];
    }
    
    /**
     * Scaffold a complete project with template files (UI5, Vue, React, etc.)
     * Creates project + all necessary files in one operation
     * 
     * @param projectName Name of the project (e.g., "MyApp")
     * @param templateType Type of project: "ui5", "ui5_fiori", "vue", "react"
     * @param namespace For UI5: namespace (e.g., "com.company.app")
     * @return Result message
     */
    public String scaffoldProject(String projectName, String templateType, String namespace) {
        StringBuilder result = new StringBuilder();
        // The header upper-cases the type as given, so "react" prints as REACT. This runs outside
        // the try, so it needs a non-null templateType.
        result.append("📁 Scaffolding ").append(templateType.toUpperCase()).append(" project: ").append(projectName).append("\n\n");
        
        try {
            // Step 1: Create the project
            String projectResult = createProject(projectName, "javascript");
            // The project is always created with the "javascript" type whatever the template; that
            // type only changes createProject's reply text.
            result.append(projectResult).append("\n");
            
            // An existing project stops scaffolding here, so template files are never written into
            // a project that was already there.
            if (projectResult.startsWith("❌")) {
                return result.toString();
            }
            
            // Step 2: Get template files based on type
            Map<String, String> files;
            // Matching uses the lower-cased type, so "React" and "REACT" choose the same template.
            // Each case accepts two spellings.
            switch (templateType.toLowerCase()) {
                case "ui5":
                case "ui5_freestyle":
                    // A missing namespace is built from the project name, so "MyApp" gives
                    // "com.app.myapp". The parameter itself is reassigned; the caller's value does
                    // not change.
                    if (namespace == null || namespace.isEmpty()) {
                        namespace = "com.app." + projectName.toLowerCase();
                    }
                    // The returned map is read below as project-relative file path to file
                    // content.
                    files = ProjectTemplates.getUI5FreestyleTemplate(projectName, namespace);
                    break;
                    
                case "ui5_fiori":
                case "fiori_elements":
                    if (namespace == null || namespace.isEmpty()) {
                        namespace = "com.app." + projectName.toLowerCase();
                    }
                    // The third argument is the fixed literal shown; no caller input reaches it.
                    files = ProjectTemplates.getFioriElementsTemplate(projectName, namespace, "ZSERVICE_SRV");
                    break;
                    
                case "vue":
                case "vuejs":
                    files = ProjectTemplates.getVueTemplate(projectName);
                    break;
                    
                case "react":
                case "reactjs":
                    files = ProjectTemplates.getReactTemplate(projectName);
                    break;
                    
                // By this point the project already exists. This path returns without writing any
                // files into it.
                default:
                    result.append("❌ Unknown template type: ").append(templateType);
                    result.append("\nAvailable: ui5, ui5_fiori, vue, react");
                    return result.toString();
            }
            
            // Step 3: Create all files
            int created = 0;
            // Files are created in the map's iteration order. createFile makes any missing parent
            // folders, so a path such as "a/b/c.txt" needs no separate folder step.
            for (Map.Entry<String, String> entry : files.entrySet()) {
                String filePath = entry.getKey();
                String content = entry.getValue();
                
                // Each call runs its own syncExec and writes one file. A failure is reported in
                // that file's line and does not stop the files after it.
                String fileResult = createFile(projectName, filePath, content);
                result.append(fileResult).append("\n");
                
                // Only ✅ replies are counted. No failed count is kept, so failures show only in
                // the per-file lines.
                if (fileResult.startsWith("✅")) {
                    created++;
                }
            }
            
            // The count reflects createFile replies; Updated replies also start with ✅ and would
            // be counted.
            result.append("\n📊 Summary: ").append(created).append(" files created");
            result.append("\n\n💡 Next steps:\n");
            // The branch is chosen by substring on the lower-cased type. So "ui5", "ui5_freestyle",
            // "ui5_fiori" and "fiori_elements" (the same template as "ui5_fiori") get the start
            // script and port 8080; "vue" and "react" take the else branch with the dev script.
            if (templateType.toLowerCase().contains("ui5") || templateType.toLowerCase().contains("fiori")) {
                result.append("1. Run: npm install\n");
                result.append("2. Run: npm start\n");
                result.append("3. Open: http://localhost:8080\n");
            } else {
                result.append("1. Run: npm install\n");
                result.append("2. Run: npm run dev\n");
            }
            
        } catch (Exception e) {
            // Log to Eclipse Error Log
            IStatus status = new Status(
                IStatus.ERROR,
                "com.cyvovio.eclipse.ai",
                "Error scaffolding project: " + projectName + " - " + e.getMessage(),
                e
            );
            // Logged with the exception attached so the stack trace reaches the platform error
            // log. The reply carries only the class name and message.
            Platform.getLog(Platform.getBundle("com.cyvovio.eclipse.ai")).log(status);
            
            result.append("❌ Error: ").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage());
        }
        
        return result.toString();
    }
    
    /**
     * Get ABAP code template for creating objects
     * Returns code that user can paste into SE80/ADT
     * 
     * @param templateType Type: "report", "class", "function", "rap", "cds"
     * @param objectName Name for the object
     * @param description Description of the object
     * @return ABAP code template
     */
    public String getAbapTemplate(String templateType, String objectName, String description) {
        // Picks a template builder by the lower-cased type, with several names per builder: "FM"
        // and "function_module" both reach the function-module builder. Only the "cds" and "view"
        // case passes a fixed second argument, the literal "TABLE_NAME". Any other type returns
        // the list of accepted main names instead of a template. Nothing here touches the
        // workspace, so no UI-thread call is needed.
        switch (templateType.toLowerCase()) {
            case "report":
            case "program":
                return ProjectTemplates.getAbapReportTemplate(objectName, description);
                
            case "class":
                return ProjectTemplates.getAbapClassTemplate(objectName, description);
                
            case "function":
            case "function_module":
            case "fm":
                return ProjectTemplates.getAbapFunctionModuleTemplate(objectName, description);
                
            case "rap":
            case "business_object":
            case "bo":
                return ProjectTemplates.getAbapRapTemplate(objectName, description);
                
            case "cds":
            case "view":
                return ProjectTemplates.getCdsViewTemplate(objectName, "TABLE_NAME", description);
                
            default:
                return "Unknown template type: " + templateType + "\nAvailable: report, class, function, rap, cds";
        }
    }
    
    /**
     * Delete a file from a project
     */
    public String deleteFile(String projectName, String filePath) {
        // One-element array carrying the reply out of the syncExec lambda.
        final String[] result = new String[1];
        
        Display.getDefault().syncExec(() -> {
            try {
                IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
                // The name and path are used exactly as passed, without the trimming or slash
                // stripping that createFile applies.
                IProject project = root.getProject(projectName);
                
                // Missing and closed projects share one reply here, while the read methods tell
                // them apart.
                if (!project.exists() || !project.isOpen()) {
                    result[0] = "❌ Project not found or closed: " + projectName;
                    return;
                }
                
                IFile file = project.getFile(filePath);
                
                // A missing file is reported rather than deleted, so a second delete of the same
                // path returns "File not found" instead of throwing.
                if (!file.exists()) {
                    result[0] = "❌ File not found: " + filePath;
                    return;
                }
                
                // Delete the file
                file.delete(true, null);
                // Reached only when the delete above did not throw. With force true, a file that
                // is out of sync with the disk is still removed.
                result[0] = "✅ Deleted file: " + filePath;
                
            } catch (Exception e) {
                result[0] = "❌ Error deleting file: " + e.getMessage();
            }
        });
        
        return result[0];
    }
    
    /**
     * Get currently selected text in the active editor
     */
    public String getSelectedText() {
        // One-element array carrying the reply out of the lambda run by syncExec.
        final String[] result = new String[1];
        
        Display.getDefault().syncExec(() -> {
            try {
                // Runs inside syncExec because workbench windows, pages and selections belong to
                // the UI thread. Called from another thread, getActiveWorkbenchWindow returns
                // null.
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                if (window == null) {
                    result[0] = "No active window";
                    return;
                }
                
                IWorkbenchPage page = window.getActivePage();
                if (page == null) {
                    result[0] = "No active page";
                    return;
                }
                
                // The active editor is the one that last had focus on this page, and may differ
                // from the part holding focus now.
                IEditorPart editor = page.getActiveEditor();
                if (editor == null) {
                    result[0] = "No active editor";
                    return;
                }
                
                // Try multiple approaches to get text from editor
                // Approach 1: Selection provider
                ISelectionProvider selectionProvider = editor.getSite().getSelectionProvider();
                // The editor site's selection provider is asked first, since it works for any
                // editor part that registers one, not only text editors.
                if (selectionProvider != null) {
                    ISelection selection = selectionProvider.getSelection();
                    // Once the provider gives a text selection, the method ends here whether or
                    // not it holds text. The later approaches run only when there is no provider
                    // or the selection is of another kind, such as a structured one.
                    if (selection instanceof ITextSelection) {
                        String text = ((ITextSelection) selection).getText();
                        // A bare caret gives an empty string, so the user is asked to select code
                        // instead of receiving an empty reply.
                        if (text != null && !text.isEmpty()) {
                            result[0] = "Selected text from " + editor.getTitle() + ":\n\n" + text;
                            return;
                        }
                        result[0] = "No text selected. Please select some code first.";
                        return;
                    }
                }
                
                // Approach 2: Cast to ITextEditor
                if (editor instanceof ITextEditor) {
                    // Reached for a text editor whose site provider gave no text selection; the
                    // editor's own selection provider is asked instead.
                    ITextEditor textEditor = (ITextEditor) editor;
                    ISelection selection = textEditor.getSelectionProvider().getSelection();
                    if (selection instanceof ITextSelection) {
                        String text = ((ITextSelection) selection).getText();
                        if (text != null && !text.isEmpty()) {
                            result[0] = "Selected text from " + editor.getTitle() + ":\n\n" + text;
                            return;
                        }
                        result[0] = "No text selected";
                        return;
                    }
                    // Every text editor ends inside this branch, so the adapter step below runs
                    // only for editors that are not ITextEditor.
                    result[0] = "No text selection available";
                    return;
                }
                
                // Approach 3: Try to get document via adapter pattern
                result[0] = "Editor: " + editor.getClass().getName() + " - trying adapter approach...";
                
                // This last step returns the whole document, not a selection, and labels the reply
                // so the caller can tell the two apart.
                Object adapted = editor.getAdapter(ITextEditor.class);
                if (adapted instanceof ITextEditor) {
                    ITextEditor textEditor = (ITextEditor) adapted;
                    // getEditorInput is the key under which the document provider holds this
                    // editor's document. A provider with no document for it returns null, handled
                    // just below.
                    IDocument document = 
                        textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
                    if (document != null) {
                        result[0] = "File contents via adapter:\n\n" + document.get();
                        return;
                    }
                }
                
                // Replaces the interim text set above whenever the adapter yields no document.
                result[0] = "Could not read from editor type: " + editor.getClass().getSimpleName();
                
            } catch (Exception e) {
                // Only the message is returned; a NullPointerException, for example, shows as
                // "Error getting selection: null".
                result[0] = "Error getting selection: " + e.getMessage();
            }
        });
        
        return result[0];
    }
    
    /**
     * Get the entire contents of the currently open file
     */
    public String getCurrentFileContents() {
        // One-element array carrying the reply out of the lambda run by syncExec.
        final String[] result = new String[1];
        
        Display.getDefault().syncExec(() -> {
            try {
                // The same window, page and editor checks as getSelectedText, each with its own
                // reply, so the caller learns which one was missing.
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                if (window == null) {
                    result[0] = "No active window";
                    return;
                }
                
                IWorkbenchPage page = window.getActivePage();
                if (page == null) {
                    result[0] = "No active page";
                    return;
                }
                
                IEditorPart editor = page.getActiveEditor();
                if (editor == null) {
                    result[0] = "No active editor";
                    return;
                }
                
                // Approach 1: Direct ITextEditor cast
                if (editor instanceof ITextEditor) {
                    // Tried first because a text editor exposes its document through its provider.
                    // A null document ends the method with "Could not read document" without
                    // trying the other steps.
                    ITextEditor textEditor = (ITextEditor) editor;
                    IDocument document = 
                        textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
                    if (document != null) {
                        result[0] = "Contents of " + editor.getTitle() + ":\n\n" + document.get();
                        return;
                    }
                    result[0] = "Could not read document";
                    return;
                }
                
                // Approach 2: Try using adapter pattern
                String editorClass = editor.getClass().getName();
                
                // Try to get IDocumentProvider from the editor
                Object docProvider = editor.getAdapter(IDocumentProvider.class);
                // An editor that is not an ITextEditor may still hand out its document provider
                // through getAdapter. The provider is then asked for the document of this editor's
                // input.
                if (docProvider instanceof IDocumentProvider) {
                    IDocumentProvider provider = 
                        (IDocumentProvider) docProvider;
                    IDocument document = 
                        provider.getDocument(editor.getEditorInput());
                    if (document != null) {
                        result[0] = "Contents of " + editor.getTitle() + " (via adapter):\n\n" + document.get();
                        return;
                    }
                }
                
                // Approach 3: Try to adapt the editor to ITextEditor
                Object adapted = editor.getAdapter(ITextEditor.class);
                // Next, the editor itself may adapt to ITextEditor, as some multi-page editors do.
                // The first two steps return the document only when it is not null; otherwise the
                // next step is tried.
                if (adapted instanceof ITextEditor) {
                    ITextEditor textEditor = (ITextEditor) adapted;
                    IDocument document = 
                        textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
                    if (document != null) {
                        result[0] = "Contents of " + editor.getTitle() + ":\n\n" + document.get();
                        return;
                    }
                }
                
                // Approach 4: Try reflection via getSourceViewer().getDocument()
                try {
                    // getMethod finds only public methods, inherited ones included. A method that
                    // is absent or not public throws NoSuchMethodException, which the inner catch
                    // absorbs, so the final message is still produced.
                    Method method = editor.getClass().getMethod("getSourceViewer");
                    if (method != null) {
                        // Invoked with no arguments. A null viewer, possible before the editor's
                        // controls exist, skips to the final message.
                        Object viewer = method.invoke(editor);
                        if (viewer != null) {
                            // Looked up on the viewer's runtime class, so any viewer type with a
                            // public no-argument getDocument works. The instanceof check guards
                            // against another return type.
                            Method getDocMethod = viewer.getClass().getMethod("getDocument");
                            Object doc = getDocMethod.invoke(viewer);
                            if (doc instanceof IDocument) {
                                result[0] = "Contents of " + editor.getTitle() + ":\n\n" + 
                                    ((IDocument) doc).get();
                                return;
                            }
                        }
                    }
                } catch (Exception reflEx) {
                    // Reflection failed, continue to fallback
                }
                
                // The reply names the editor class and points to get_selection, which can still
                // work for editors that expose a text selection but no document.
                result[0] = "Could not read from editor: " + editorClass + 
                    ". Try selecting the code and using get_selection instead.";
                
            } catch (Exception e) {
                // Reached for failures outside the inner reflection block, such as a provider call
                // throwing.
                result[0] = "Error getting file: " + e.getMessage();
            }
        });
        
        return result[0];
    }
    
    /**
     * Execute a tool by name with given parameters
     */
    public String executeTool(String toolName, String params) {
        // Dispatches on the exact, case-sensitive tool name. Parameters arrive as one string, and
        // only the first comma separates arguments because each split uses limit 2. Any name not
        // in this switch returns "Unknown tool", including many names from the JSON definitions
        // below.
        switch (toolName) {
            case "list_projects":
                return listProjects();
                
            case "list_files":
                // "Demo, src/main" gives project "Demo" and folder "src/main". Plain "Demo" has no
                // comma, so the folder is "" and the project root is listed.
                String[] parts = params.split(",", 2);
                String project = parts[0].trim();
                String folder = parts.length > 1 ? parts[1].trim() : "";
                return listFiles(project, folder);
                
            case "read_file":
                String[] fileParts = params.split(",", 2);
                // Without a comma the split yields one part, and the usage text is returned
                // instead of reading a file.
                if (fileParts.length < 2) return "Usage: read_file(project_name, file_path)";
                return readFile(fileParts[0].trim(), fileParts[1].trim());
                
            case "search_code":
                // "Demo, a, b" gives project "Demo" and search text "a, b". Commas after the first
                // belong to the text.
                String[] searchParts = params.split(",", 2);
                if (searchParts.length < 2) return "Usage: search_code(project_name, search_text)";
                return searchInProject(searchParts[0].trim(), searchParts[1].trim());
                
            case "get_problems":
                // The whole trimmed string is the project name. An empty string lists problems for
                // the whole workspace.
                return getProblems(params.trim());
                
            case "get_selection":
                return getSelectedText();
                
            case "get_current_file":
                return getCurrentFileContents();
                
            case "insert_at_cursor":
                // The text is passed untouched, so leading spaces and commas are inserted exactly
                // as given.
                return insertAtCursor(params);
                
            case "replace_selection":
                return replaceSelection(params);
                
            default:
                return "Unknown tool: " + toolName;
        }
    }
    
    /**
     * Insert text at the current cursor position in the active editor
     */
    public String insertAtCursor(String text) {
        // One-element array carrying the reply out of the syncExec lambda.
        final String[] result = new String[1];
        
        Display.getDefault().syncExec(() -> {
            try {
                // Looked up on the UI thread inside syncExec. Any exception from these calls
                // becomes "Error inserting text:" plus its message.
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                IWorkbenchPage page = window.getActivePage();
                IEditorPart editor = page.getActiveEditor();
                
                if (editor == null) {
                    result[0] = "No active editor";
                    return;
                }
                
                // Get document from editor
                IDocument document = getDocumentFromEditor(editor);
                // getDocumentFromEditor tries the same kinds of access as getCurrentFileContents;
                // null means none of them produced a document.
                if (document == null) {
                    result[0] = "Could not access editor document";
                    return;
                }
                
                // Get selection provider for cursor position
                ISelectionProvider selProvider = editor.getSite().getSelectionProvider();
                if (selProvider != null) {
                    ISelection sel = selProvider.getSelection();
                    if (sel instanceof ITextSelection) {
                        // The offset is where the current selection starts. A replace length of 0
                        // inserts without removing anything, so with text selected the new text
                        // goes in front of it. A caret at offset 120 and "foo()" puts "foo()" at
                        // 120–124 and moves what followed right by 5.
                        int offset = ((ITextSelection) sel).getOffset();
                        document.replace(offset, 0, text);
                        // length() counts UTF-16 code units, so a character outside the Basic
                        // Multilingual Plane counts as 2 in this reply.
                        result[0] = "Inserted " + text.length() + " characters at position " + offset;
                        return;
                    }
                }
                
                // Reached when there is no selection provider or its selection is not textual, so
                // no position can be known.
                result[0] = "Could not determine cursor position";
                
            } catch (Exception e) {
                result[0] = "Error inserting text: " + e.getMessage();
            }
        });
        
        return result[0];
    }
    
    /**
     * Replace the currently selected text with new text
     */
    public String replaceSelection(String newText) {
        // One-element array carrying the reply out of the syncExec lambda.
        final String[] result = new String[1];
        
        Display.getDefault().syncExec(() -> {
            try {
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                IWorkbenchPage page = window.getActivePage();
                // As in insertAtCursor, these lookups are not checked one by one; a failure among
                // them reaches the catch.
                IEditorPart editor = page.getActiveEditor();
                
                if (editor == null) {
                    result[0] = "No active editor";
                    return;
                }
                
                // Get document from editor
                IDocument document = getDocumentFromEditor(editor);
                if (document == null) {
                    result[0] = "Could not access editor document";
                    return;
                }
                
                // Get current selection
                ISelectionProvider selProvider = editor.getSite().getSelectionProvider();
                if (selProvider != null) {
                    ISelection sel = selProvider.getSelection();
                    if (sel instanceof ITextSelection) {
                        ITextSelection textSel = (ITextSelection) sel;
                        int offset = textSel.getOffset();
                        // Offset and length describe the selected range in the same document that
                        // getDocumentFromEditor returned.
                        int length = textSel.getLength();
                        
                        // A bare caret has length 0. Refusing it keeps this method from acting as
                        // an insert; insertAtCursor covers that case.
                        if (length == 0) {
                            result[0] = "No text selected. Please select the code you want to replace.";
                            return;
                        }
                        
                        // Get old text for confirmation
                        String oldText = textSel.getText();
                        
                        // Replace
                        document.replace(offset, length, newText);
                        // oldText comes from the selection read before the replace, so it shows
                        // what was removed. Replacing 12 characters with 20 gives "Replaced 12
                        // characters with 20 characters.", then each text cut to 100 characters by
                        // truncate.
                        result[0] = "Replaced " + length + " characters with " + newText.length() + " characters.\n" +
                                   "Old: " + truncate(oldText, 100) + "\n" +
                                   "New: " + truncate(newText, 100);
                        return;
                    }
                }
                
                result[0] = "Could not get selection";
                
            } catch (Exception e) {
                result[0] = "Error replacing text: " + e.getMessage();
            }
        });
        
        return result[0];
    }
    
    /**
     * Helper to get IDocument from various editor types
     */
    private IDocument getDocumentFromEditor(IEditorPart editor) {
        // Try ITextEditor first
        if (editor instanceof ITextEditor) {
            // Tries a direct ITextEditor, then an ITextEditor adapter, then a reflective
            // getSourceViewer().getDocument(). The first two return whatever their provider gives,
            // null included, without falling through to later steps.
            ITextEditor textEditor = (ITextEditor) editor;
            return textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
        }
        
        // Try adapter
        Object adapted = editor.getAdapter(ITextEditor.class);
        // Reached only for editors that are not ITextEditor themselves.
        if (adapted instanceof ITextEditor) {
            ITextEditor textEditor = (ITextEditor) adapted;
            return textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
        }
        
        // Try reflection as last resort
        try {
            // getMethod finds only public methods; a missing or non-public one throws, the catch
            // below absorbs it, and null is returned.
            Method method = editor.getClass().getMethod("getSourceViewer");
            if (method != null) {
                Object viewer = method.invoke(editor);
                if (viewer != null) {
                    Method getDocMethod = viewer.getClass().getMethod("getDocument");
                    Object doc = getDocMethod.invoke(viewer);
                    if (doc instanceof IDocument) {
                        return (IDocument) doc;
                    }
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        
        // null makes insertAtCursor and replaceSelection reply "Could not access editor document".
        return null;
    }
    
    /**
     * Shortens text for a reply. Null becomes "", text up to maxLen is returned whole, and longer
     * text keeps its first maxLen characters plus "...". A 150-character string with maxLen 100
     * comes back 103 characters long.
     */
    private String truncate(String s, int maxLen) {
        if (s == null) return "";
        if (s.length() <= maxLen) return s;
        return s.substring(0, maxLen) + "...";
    }
    
    // ===========================================
    // Tool Definitions (Anthropic Format)
    // ===========================================
    
    /**
     * Get tool definitions in Anthropic's format for the tools parameter
     */
    public static String getToolDefinitionsJson() {
        // Returns one fixed JSON array written as a Java text block; nothing is assembled at run
        // time, and each call yields an equal string. Every entry has name, description and
        // input_schema, a JSON Schema object with properties and, in most entries, a required
        // list. A text block needs no escaping for double quotes, so the JSON reads as written.
        // Nothing here parses or checks it, so an edit must keep it valid JSON.
        return """
[
  {
    "name": "list_projects",
    "description": "List all projects in the Eclipse workspace. Returns project names and their open/closed status.",
    "input_schema": {
      "type": "object",
      "properties": {},
      "required": []
    }
  },
  {
    "name": "list_files",
    "description": "List files and folders in a project or specific folder. Use this to explore project structure.",
    "input_schema": {
      "type": "object",
      "properties": {
        "project_name": {
          "type": "string",
          "description": "Name of the project"
        },
        "folder_path": {
          "type": "string",
          "description": "Path to folder within project (optional, empty for root)"
        }
      },
      "required": ["project_name"]
    }
  },
  {
    "name": "read_file",
    "description": "Read the contents of a file in a project. Returns file contents with line numbers.",
    "input_schema": {
      "type": "object",
      "properties": {
        "project_name": {
          "type": "string",
          "description": "Name of the project"
        },
        "file_path": {
          "type": "string",
          "description": "Path to file within project"
        }
      },
      "required": ["project_name", "file_path"]
    }
  },
  {
    "name": "search_code",
    "description": "Search for text in all code files within a project. Returns matching lines with file paths and line numbers.",
    "input_schema": {
      "type": "object",
      "properties": {
        "project_name": {
          "type": "string",
          "description": "Name of the project to search in"
        },
        "search_text": {
          "type": "string",
          "description": "Text to search for"
        }
      },
      "required": ["project_name", "search_text"]
    }
  },
  {
    "name": "get_problems",
    "description": "Get compilation errors and warnings from the Problems view. Useful for understanding and fixing issues.",
    "input_schema": {
      "type": "object",
      "properties": {
        "project_name": {
          "type": "string",
          "description": "Name of project (optional, empty for all projects)"
        }
      },
      "required": []
    }
  },
  {
    "name": "get_selection",
    "description": "Get the currently selected text in the active editor. Use when user refers to 'this code' or 'selected code'.",
    "input_schema": {
      "type": "object",
      "properties": {},
      "required": []
    }
  },
  {
    "name": "get_current_file",
    "description": "Get the full contents of the currently open file in the editor.",
    "input_schema": {
      "type": "object",
      "properties": {},
      "required": []
    }
  },
  {
    "name": "insert_at_cursor",
    "description": "Insert code at the current cursor position in the active editor. Use this to add new code.",
    "input_schema": {
      "type": "object",
      "properties": {
        "text": {
          "type": "string",
          "description": "The code/text to insert at cursor position"
        }
      },
      "required": ["text"]
    }
  },
  {
    "name": "replace_selection",
    "description": "Replace the currently selected text with new code. User must select code first. IMPORTANT: If code contains special characters (Hebrew, quotes, etc.), use replace_selection_base64 instead.",
    "input_schema": {
      "type": "object",
      "properties": {
        "new_text": {
          "type": "string",
          "description": "The new code/text to replace the selection with"
        }
      },
      "required": ["new_text"]
    }
  },
  {
    "name": "replace_selection_base64",
    "description": "Replace selected text with Base64-encoded code. USE THIS when code contains special characters like Hebrew, quotes, or unicode. Encode the new code as Base64 first.",
    "input_schema": {
      "type": "object",
      "properties": {
        "new_text_base64": {
          "type": "string",
          "description": "The new code encoded as Base64 string"
        }
      },
      "required": ["new_text_base64"]
    }
  },
  {
    "name": "insert_at_cursor_base64",
    "description": "Insert Base64-encoded code at cursor position. USE THIS when code contains special characters like Hebrew, quotes, or unicode.",
    "input_schema": {
      "type": "object",
      "properties": {
        "text_base64": {
          "type": "string",
          "description": "The code to insert, encoded as Base64 string"
        }
      },
      "required": ["text_base64"]
    }
  },
  {
    "name": "search_abap",
    "description": "Search for ABAP objects (programs, classes, function modules) in SAP. If direct search fails, provides instructions for manual search.",
    "input_schema": {
      "type": "object",
      "properties": {
        "project_name": {
          "type": "string",
          "description": "Name of the SAP/ADT project"
        },
        "query": {
          "type": "string",
          "description": "Search pattern (e.g., 'ZLM*' or 'CL_ABAP_*')"
        },
        "object_type": {
          "type": "string",
          "description": "Optional: 'PROG', 'CLAS', 'FUGR', 'INTF'"
        }
      },
      "required": ["project_name", "query"]
    }
  },
  {
    "name": "create_file",
    "description": "Create a new file in a project or update existing file. Automatically creates parent folders if needed.",
    "input_schema": {
      "type": "object",
      "properties": {
        "project_name": {
          "type": "string",
          "description": "Name of the project"
        },
        "file_path": {
          "type": "string",
          "description": "Relative path for the file (e.g., 'webapp/manifest.json' or 'src/main.js')"
        },
        "content": {
          "type": "string",
          "description": "Content of the file"
        }
      },
      "required": ["project_name", "file_path", "content"]
    }
  },
  {
    "name": "create_folder",
    "description": "Create a new folder in a project. Creates parent folders if needed.",
    "input_schema": {
      "type": "object",
      "properties": {
        "project_name": {
          "type": "string",
          "description": "Name of the project"
        },
        "folder_path": {
          "type": "string",
          "description": "Relative path for the folder (e.g., 'webapp/controller')"
        }
      },
      "required": ["project_name", "folder_path"]
    }
  },
  {
    "name": "create_project",
    "description": "Create a new Eclipse project in the workspace.",
    "input_schema": {
      "type": "object",
      "properties": {
        "project_name": {
          "type": "string",
          "description": "Name for the new project"
        },
        "project_type": {
          "type": "string",
          "description": "Type of project: 'general', 'java', 'javascript', 'ui5'"
        }
      },
      "required": ["project_name"]
    }
  },
  {
    "name": "delete_file",
    "description": "Delete a file from a project. Use with caution!",
    "input_schema": {
      "type": "object",
      "properties": {
        "project_name": {
          "type": "string",
          "description": "Name of the project"
        },
        "file_path": {
          "type": "string",
          "description": "Relative path to the file to delete"
        }
      },
      "required": ["project_name", "file_path"]
    }
  },
  {
    "name": "scaffold_project",
    "description": "Create a complete project from template with all necessary files. Supports: ui5, ui5_fiori, vue, react. This creates the project AND all template files automatically.",
    "input_schema": {
      "type": "object",
      "properties": {
        "project_name": {
          "type": "string",
          "description": "Name for the new project"
        },
        "template_type": {
          "type": "string",
          "description": "Type: 'ui5' (freestyle), 'ui5_fiori' (elements), 'vue', 'react'"
        },
        "namespace": {
          "type": "string",
          "description": "For UI5 apps: namespace like 'com.company.app' (optional)"
        }
      },
      "required": ["project_name", "template_type"]
    }
  },
  {
    "name": "get_abap_template",
    "description": "Get ABAP code template for creating objects. Returns code that user can paste into SE80/ADT. Supports: report, class, function, rap, cds",
    "input_schema": {
      "type": "object",
      "properties": {
        "template_type": {
          "type": "string",
          "description": "Type: 'report', 'class', 'function', 'rap', 'cds'"
        },
        "object_name": {
          "type": "string",
          "description": "Name for the ABAP object (e.g., 'ZREPORT001', 'ZCL_MY_CLASS')"
        },
        "description": {
          "type": "string",
          "description": "Description of the object"
        }
      },
      "required": ["template_type", "object_name", "description"]
    }
  },
  {
    "name": "sap_connect",
    "description": "Connect to SAP system for browsing OData/REST services. Required before using other SAP service tools.",
    "input_schema": {
      "type": "object",
      "properties": {
        "host": {
          "type": "string",
          "description": "SAP system URL (e.g., https://my-sap-system.com)"
        },
        "client": {
          "type": "string",
          "description": "SAP client number (e.g., 100)"
        },
        "username": {
          "type": "string",
          "description": "SAP username"
        },
        "password": {
          "type": "string",
          "description": "SAP password"
        }
      },
      "required": ["host", "client", "username", "password"]
    }
  },
  {
    "name": "sap_list_services",
    "description": "List available OData services from the connected SAP system. Returns service catalog.",
    "input_schema": {
      "type": "object",
      "properties": {}
    }
  },
  {
    "name": "sap_get_metadata",
    "description": "Get OData service $metadata with entity types, entity sets, properties, and function imports.",
    "input_schema": {
      "type": "object",
      "properties": {
        "service_path": {
          "type": "string",
          "description": "Service path (e.g., /sap/opu/odata/sap/API_BUSINESS_PARTNER)"
        }
      },
      "required": ["service_path"]
    }
  },
  {
    "name": "sap_test_entityset",
    "description": "Test an OData EntitySet by fetching actual data from the service.",
    "input_schema": {
      "type": "object",
      "properties": {
        "service_path": {
          "type": "string",
          "description": "Service path"
        },
        "entity_set": {
          "type": "string",
          "description": "Entity set name (e.g., Products, BusinessPartners)"
        },
        "top": {
          "type": "integer",
          "description": "Number of records to fetch (default: 10)"
        }
      },
      "required": ["service_path", "entity_set"]
    }
  },
  {
    "name": "sap_test_function",
    "description": "Test an OData Function Import by calling it.",
    "input_schema": {
      "type": "object",
      "properties": {
        "service_path": {
          "type": "string",
          "description": "Service path"
        },
        "function_name": {
          "type": "string",
          "description": "Function import name"
        },
        "parameters": {
          "type": "string",
          "description": "URL parameters (e.g., ProductID='123')"
        },
        "http_method": {
          "type": "string",
          "description": "HTTP method: GET or POST (default: GET)"
        }
      },
      "required": ["service_path", "function_name"]
    }
  },
  {
    "name": "sap_generate_mock",
    "description": "Generate mock data from OData metadata. Creates realistic test data based on entity structure.",
    "input_schema": {
      "type": "object",
      "properties": {
        "service_path": {
          "type": "string",
          "description": "Service path"
        },
        "entity_set": {
          "type": "string",
          "description": "Entity set name"
        },
        "count": {
          "type": "integer",
          "description": "Number of mock records to generate (default: 10)"
        }
      },
      "required": ["service_path", "entity_set"]
    }
  },
  {
    "name": "mcp_search_abap",
    "description": "Search for ABAP objects in the SAP system via MCP. Returns matching objects. Use this to find classes, programs, interfaces, function modules, etc.",
    "input_schema": {
      "type": "object",
      "properties": {
        "query": {
          "type": "string",
          "description": "Search query (object name or pattern, e.g., 'ZCL_*' or 'CL_ABAP_TYPEDESCR')"
        }
      },
      "required": ["query"]
    }
  },
  {
    "name": "mcp_code_search",
    "description": "Search ABAP SOURCE CODE for a term across objects (the RS_ABAP_SOURCE_SCAN / ADT Code Search equivalent). Unlike mcp_search_abap which matches object NAMES, this scans INSIDE source code and returns only matching lines with object name + line number. Use it to find e.g. every 'CALL FUNCTION ... DESTINATION' (RFC calls to ECC) or any statement across a set of classes/programs. Always scope with object_name_pattern and/or package_name to keep it fast and avoid huge results.",
    "input_schema": {
      "type": "object",
      "properties": {
        "search_term": {
          "type": "string",
          "description": "Text or regex to find in source code (e.g. 'DESTINATION', 'CALL FUNCTION', 'GET_EXISTENCE_FOR_VIEW')"
        },
        "object_name_pattern": {
          "type": "string",
          "description": "Restrict to objects whose name matches this pattern (e.g. 'Z*IMPL', 'ZCL_*'). Defaults to 'Z*'."
        },
        "package_name": {
          "type": "string",
          "description": "Restrict to a development package (e.g. 'ZCRM_BSP')."
        },
        "object_type": {
          "type": "string",
          "description": "Restrict to an ADT object type (e.g. 'CLAS/OC')."
        },
        "max_results": {
          "type": "number",
          "description": "Maximum number of matching lines to return (default: 100)."
        },
        "case_sensitive": {
          "type": "boolean",
          "description": "Case-sensitive match (default: false)."
        }
      },
      "required": ["search_term"]
    }
  },
  {
    "name": "mcp_get_class",
    "description": "Get the source code of an ABAP class. Use exact class name like ZCL_MY_CLASS or CL_ABAP_TYPEDESCR.",
    "input_schema": {
      "type": "object",
      "properties": {
        "class_name": {
          "type": "string",
          "description": "ABAP class name (e.g., 'ZCL_MY_CLASS')"
        }
      },
      "required": ["class_name"]
    }
  },
  {
    "name": "mcp_get_program",
    "description": "Get the source code of an ABAP program/report.",
    "input_schema": {
      "type": "object",
      "properties": {
        "program_name": {
          "type": "string",
          "description": "ABAP program name (e.g., 'Z_MY_REPORT')"
        }
      },
      "required": ["program_name"]
    }
  },
  {
    "name": "mcp_get_function",
    "description": "Get the source code of an ABAP function module.",
    "input_schema": {
      "type": "object",
      "properties": {
        "function_name": {
          "type": "string",
          "description": "Function module name (e.g., 'Z_MY_FUNCTION')"
        }
      },
      "required": ["function_name"]
    }
  },
  {
    "name": "mcp_get_table",
    "description": "Get the STRUCTURE/DEFINITION of a database table (field names, types, keys). Does NOT return actual data rows. Use mcp_get_table_contents to read data.",
    "input_schema": {
      "type": "object",
      "properties": {
        "table_name": {
          "type": "string",
          "description": "Table name (e.g., 'MARA', 'ZMY_TABLE')"
        }
      },
      "required": ["table_name"]
    }
  },
  {
    "name": "mcp_get_table_source",
    "description": "Get the editable DDL SOURCE of a database table (DEFINE TABLE clause, plain text). Use this before calling mcp_modify_table_source so you can mutate the existing definition rather than re-write it from scratch.",
    "input_schema": {
      "type": "object",
      "properties": {
        "table_name": {
          "type": "string",
          "description": "Table name (e.g., 'ZMY_TABLE')"
        }
      },
      "required": ["table_name"]
    }
  },
  {
    "name": "mcp_get_table_contents",
    "description": "Read actual DATA ROWS from a database table. Use this when the user asks to see table contents, query data, or show rows. Returns actual field values, not just structure.",
    "input_schema": {
      "type": "object",
      "properties": {
        "table_name": {
          "type": "string",
          "description": "Table name"
        },
        "max_rows": {
          "type": "integer",
          "description": "Maximum rows to return (default: 100)"
        }
      },
      "required": ["table_name"]
    }
  },
  {
    "name": "mcp_preview_cds_data",
    "description": "Preview DATA ROWS from a CDS view. Use this when the user asks to see data from a CDS view, analytical query, or any CDS entity. This is the CDS equivalent of Data Preview in Eclipse ADT.",
    "input_schema": {
      "type": "object",
      "properties": {
        "cds_view": {
          "type": "string",
          "description": "CDS view name (e.g., /DMO/I_Travel_ANA, ZI_FLIGHT, I_Country)"
        },
        "max_rows": {
          "type": "integer",
          "description": "Maximum rows to return (default: 100)"
        }
      },
      "required": ["cds_view"]
    }
  },
  {
    "name": "mcp_get_package",
    "description": "Get contents of an ABAP package (lists objects in the package).",
    "input_schema": {
      "type": "object",
      "properties": {
        "package_name": {
          "type": "string",
          "description": "Package name (e.g., '$TMP', 'ZMY_PACKAGE')"
        }
      },
      "required": ["package_name"]
    }
  },
  {
    "name": "mcp_get_interface",
    "description": "Get the source code of an ABAP interface.",
    "input_schema": {
      "type": "object",
      "properties": {
        "interface_name": {
          "type": "string",
          "description": "Interface name (e.g., 'ZIF_MY_INTERFACE')"
        }
      },
      "required": ["interface_name"]
    }
  },
  {
    "name": "mcp_get_structure",
    "description": "Get the structure/components of an ABAP object (methods, attributes, etc.)",
    "input_schema": {
      "type": "object",
      "properties": {
        "object_name": {
          "type": "string",
          "description": "Object name"
        }
      },
      "required": ["object_name"]
    }
  },
  {
    "name": "mcp_status",
    "description": "Check the MCP server connection status. Use this FIRST if you're unsure whether MCP is working. Returns detailed status including connection state, connected project, and available tools.",
    "input_schema": {
      "type": "object",
      "properties": {},
      "required": []
    }
  },
  {
    "name": "list_templates",
    "description": "List all available user-defined code templates. Returns templates organized by category (ABAP, UI5, CDS, RAP, etc.)",
    "input_schema": {
      "type": "object",
      "properties": {
        "category": {
          "type": "string",
          "description": "Filter by category (optional). Examples: 'ABAP', 'UI5', 'CDS', 'RAP'"
        }
      },
      "required": []
    }
  },
  {
    "name": "get_template",
    "description": "Get a specific template by name. Returns the template code with placeholders like {{name}}, {{description}}, etc.",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Name of the template to retrieve"
        }
      },
      "required": ["name"]
    }
  },
  {
    "name": "create_template",
    "description": "Create a new user template from code. Use this when user wants to save code as a reusable template.",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Name for the new template"
        },
        "description": {
          "type": "string",
          "description": "Brief description of what the template does"
        },
        "category": {
          "type": "string",
          "description": "Category: ABAP, UI5, CDS, RAP, JavaScript, etc."
        },
        "language": {
          "type": "string",
          "description": "Programming language: abap, javascript, xml, cds, etc."
        },
        "code": {
          "type": "string",
          "description": "The template code. Use {{placeholder}} for variable parts."
        }
      },
      "required": ["name", "description", "category", "language", "code"]
    }
  },
  {
    "name": "delete_template",
    "description": "Delete a user template by name",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Name of the template to delete"
        }
      },
      "required": ["name"]
    }
  },
  {
    "name": "edit_file",
    "description": "Edit a file by replacing a specific text string with new text. The old_text must be unique in the file. Use this for precise code modifications without opening the file in the editor.",
    "input_schema": {
      "type": "object",
      "properties": {
        "project_name": {
          "type": "string",
          "description": "Name of the project"
        },
        "file_path": {
          "type": "string",
          "description": "Path to file within project"
        },
        "old_text": {
          "type": "string",
          "description": "The exact text to find and replace (must be unique in the file)"
        },
        "new_text": {
          "type": "string",
          "description": "The replacement text"
        }
      },
      "required": ["project_name", "file_path", "old_text", "new_text"]
    }
  },
  {
    "name": "glob_search",
    "description": "Find files by glob pattern across workspace projects. Supports patterns like **/*.java, src/**/*.ts, *.xml etc. Returns matching file paths.",
    "input_schema": {
      "type": "object",
      "properties": {
        "pattern": {
          "type": "string",
          "description": "Glob pattern to match files (e.g., **/*.java, src/**/*.abap)"
        },
        "project_name": {
          "type": "string",
          "description": "Project to search in (optional, searches all open projects if omitted)"
        }
      },
      "required": ["pattern"]
    }
  },
  {
    "name": "grep_search",
    "description": "Search file contents using regex patterns across workspace projects. Returns file:line: content format with optional context lines. More powerful than search_code.",
    "input_schema": {
      "type": "object",
      "properties": {
        "pattern": {
          "type": "string",
          "description": "Regex pattern to search for"
        },
        "project_name": {
          "type": "string",
          "description": "Project to search in (optional, searches all open projects if omitted)"
        },
        "file_glob": {
          "type": "string",
          "description": "File pattern filter (e.g., *.java, *.abap)"
        },
        "case_insensitive": {
          "type": "string",
          "description": "Set to 'true' for case-insensitive search"
        },
        "context_lines": {
          "type": "string",
          "description": "Number of context lines before and after each match"
        }
      },
      "required": ["pattern"]
    }
  },
  {
    "name": "run_terminal_command",
    "description": "Execute a shell command (PowerShell, CMD, or Bash) and return the output. Use for build, test, git, and other CLI operations.",
    "input_schema": {
      "type": "object",
      "properties": {
        "command": {
          "type": "string",
          "description": "The command to execute"
        },
        "shell": {
          "type": "string",
          "description": "Shell to use: powershell (default), cmd, or bash"
        },
        "cwd": {
          "type": "string",
          "description": "Working directory for the command (optional)"
        }
      },
      "required": ["command"]
    }
  },
  {
    "name": "spawn_agent",
    "description": "Spawn a parallel sub-agent that runs a prompt independently in the background. Use this to parallelize work - e.g., research multiple topics simultaneously, search different parts of the codebase, or run independent analysis tasks. Returns an agent_id immediately. Use get_agent_result to retrieve results when done.",
    "input_schema": {
      "type": "object",
      "properties": {
        "description": {
          "type": "string",
          "description": "Short description of what this agent will do (3-5 words)"
        },
        "prompt": {
          "type": "string",
          "description": "The full prompt/task for the sub-agent to execute"
        }
      },
      "required": ["description", "prompt"]
    }
  },
  {
    "name": "get_agent_result",
    "description": "Get the result of a previously spawned sub-agent. Returns the agent's status (running/completed/failed) and its output if complete.",
    "input_schema": {
      "type": "object",
      "properties": {
        "agent_id": {
          "type": "string",
          "description": "The agent ID returned by spawn_agent"
        }
      },
      "required": ["agent_id"]
    }
  },
  {
    "name": "list_agents",
    "description": "List all spawned sub-agents and their current status (running/completed/failed).",
    "input_schema": {
      "type": "object",
      "properties": {},
      "required": []
    }
  },
  {
    "name": "wait_for_agent",
    "description": "Wait for a specific sub-agent to complete and return its result. Use this when you need the agent's output before proceeding.",
    "input_schema": {
      "type": "object",
      "properties": {
        "agent_id": {
          "type": "string",
          "description": "The agent ID returned by spawn_agent"
        },
        "timeout_seconds": {
          "type": "string",
          "description": "Maximum seconds to wait (default: 30)"
        }
      },
      "required": ["agent_id"]
    }
  }
]
""";
    }
    
    /**
     * Get tool definitions for CRUD operations (create, modify, delete)
     * These tools can modify SAP objects
     */
    public static String getCrudToolDefinitionsJson() {
        // Returns a second fixed JSON array in the same entry format. It holds definitions whose
        // names mostly start with mcp_create, mcp_modify, mcp_get, mcp_activate and the like, plus
        // write_file and execute_command. Where the text block holds four backslashes, Java
        // produces two in the string, and a JSON parser reads those as one, so the example paths
        // reach the reader with single backslashes. Nested schemas such as the fields array with
        // its items object, and enum lists, appear here too.
        return """
[
  {
    "name": "mcp_create_class",
    "description": "[EXPERIMENTAL] Create a new ABAP class in the SAP system. Use $TMP package for testing or specify transport for real packages.",
    "input_schema": {
      "type": "object",
      "properties": {
        "class_name": {
          "type": "string",
          "description": "Class name (e.g., 'ZCL_MY_NEW_CLASS')"
        },
        "description": {
          "type": "string",
          "description": "Class description"
        },
        "package": {
          "type": "string",
          "description": "Package name (e.g., '$TMP' for local or 'ZPACKAGE')"
        },
        "transport": {
          "type": "string",
          "description": "Transport request number (optional for $TMP)"
        }
      },
      "required": ["class_name", "description", "package"]
    }
  },
  {
    "name": "mcp_create_runner_class",
    "description": "Create a RUNNABLE ABAP Cloud class (executable via F9 in Eclipse). ABAP Cloud has no classic REPORT/PROGRAM — runnable code lives in classes that implement IF_OO_ADT_CLASSRUN. This tool generates the correct boilerplate (INTERFACES if_oo_adt_classrun + METHOD if_oo_adt_classrun~main with full interface-prefixed name) every time, so F9 always works. Use this whenever the user asks for a 'program', 'script', 'test runner', 'data inserter', or any executable code that needs to be run via F9 — NEVER use mcp_create_class_full for runnable scripts.",
    "input_schema": {
      "type": "object",
      "properties": {
        "class_name": {
          "type": "string",
          "description": "Name of the runner class (e.g., 'ZCL_INSERT_DEMO_DATA')"
        },
        "description": {
          "type": "string",
          "description": "Short description (max 60 chars)"
        },
        "package": {
          "type": "string",
          "description": "Package name"
        },
        "run_logic": {
          "type": "string",
          "description": "ABAP code for the body of the main method. Has access to `out` (cl_demo_output) for console output. Optional — defaults to a smoke-test stub."
        },
        "transport": {
          "type": "string",
          "description": "Transport request"
        },
        "language_version": {
          "type": "string",
          "enum": ["cloudDevelopment", "standard", "keyUser"],
          "description": "ABAP language version (default: cloudDevelopment for ABAP Cloud)"
        }
      },
      "required": ["class_name", "description", "package"]
    }
  },
  {
    "name": "mcp_test_service_binding",
    "description": "Test a RAP service binding's OData V4 endpoint end-to-end. Reads the SRVB metadata to derive the runtime URL, fetches the service document and $metadata, and reads sample rows from each entity set. Returns a human-readable summary with results, sample data, and clear error guidance (e.g., 'publish via /IWFND/V4_ADMIN' for unpublished services). Call this AFTER mcp_create_service_binding to verify the service is reachable and live.",
    "input_schema": {
      "type": "object",
      "properties": {
        "binding_name": {
          "type": "string",
          "description": "Name of the service binding to test (e.g., 'ZSB_MY_DEMO')"
        },
        "top_per_entity": {
          "type": "integer",
          "description": "Max rows to fetch per entity set (default 3)"
        }
      },
      "required": ["binding_name"]
    }
  },
  {
    "name": "mcp_create_behavior_implementation",
    "description": "Create a complete RAP behavior implementation class for an existing BDEF in ONE call. Reads the BDEF, parses its declarations (alias, auth, determinations, managed/unmanaged), and generates the matching class with: behavior pool header (ABSTRACT FINAL FOR BEHAVIOR OF <view>), correct abapLanguageVersion, lhc_<alias> with method declarations and permissive stubs for auth/determinations, lsc_<alias> saver for managed+persistent BDEFs. Activates class + re-activates BDEF. Use this AFTER mcp_create_behavior_definition instead of trying to write the class source manually with mcp_create_class_full.",
    "input_schema": {
      "type": "object",
      "properties": {
        "bdef_name": {
          "type": "string",
          "description": "Name of the existing BDEF (e.g., 'ZI_MY_DEMO')"
        },
        "package": {
          "type": "string",
          "description": "Target package for the class. Optional — derived from BDEF if omitted."
        },
        "transport": {
          "type": "string",
          "description": "Transport request (optional)"
        }
      },
      "required": ["bdef_name"]
    }
  },
  {
    "name": "mcp_create_class_full",
    "description": "⚠️ REQUIRED for creating NEW classes! Create a COMPLETE ABAP class with global class (ZCL_*/YCL_*), local classes (lcl_*), and test classes (ltc_*) in ONE call. Backend auto-splits code and deploys to correct includes. ALWAYS use this tool when the class doesn't exist yet - using chunking for non-existent classes will FAIL with 404! NOTE: For RAP BEHAVIOR IMPLEMENTATION classes, use mcp_create_behavior_implementation instead — that tool auto-generates the correct behavior pool structure from the BDEF.",
    "input_schema": {
      "type": "object",
      "properties": {
        "class_name": {
          "type": "string",
          "description": "Class name (e.g., 'ZCL_MY_CLASS')"
        },
        "source_code": {
          "type": "string",
          "description": "Complete source code including global class (CLASS zcl_* DEFINITION/IMPLEMENTATION), local classes (CLASS lcl_*), and test classes (CLASS ltc_*). Backend auto-splits by type."
        },
        "description": {
          "type": "string",
          "description": "Class description"
        },
        "package": {
          "type": "string",
          "description": "Package name (e.g., '$TMP' for local)"
        },
        "transport": {
          "type": "string",
          "description": "Transport request number (optional for $TMP)"
        }
      },
      "required": ["class_name", "source_code", "description", "package"]
    }
  },
  {
    "name": "mcp_create_program",
    "description": "Create a new ABAP program/report in the SAP system.",
    "input_schema": {
      "type": "object",
      "properties": {
        "program_name": {
          "type": "string",
          "description": "Program name (e.g., 'Z_MY_REPORT')"
        },
        "description": {
          "type": "string",
          "description": "Program description"
        },
        "package": {
          "type": "string",
          "description": "Package name (e.g., '$TMP' for local)"
        },
        "transport": {
          "type": "string",
          "description": "Transport request number (optional for $TMP)"
        }
      },
      "required": ["program_name", "description", "package"]
    }
  },
  {
    "name": "mcp_modify_class_with_locals",
    "description": "Modify an existing ABAP class: update BOTH global class AND local classes (lcl_*, lcx_*) in one atomic operation. Use when adding or updating local classes on an existing class.",
    "input_schema": {
      "type": "object",
      "properties": {
        "class_name": { "type": "string", "description": "Name of the existing class" },
        "main_source": { "type": "string", "description": "Complete global class source (DEFINITION + IMPLEMENTATION)" },
        "local_source": { "type": "string", "description": "Complete local classes source (all lcl_* definitions + implementations)" },
        "transport": { "type": "string", "description": "Transport request (optional for Cloud/$TMP)" }
      },
      "required": ["class_name", "main_source", "local_source"]
    }
  },
  {
    "name": "mcp_modify_class",
    "description": "Modify the global source code of an existing ABAP class (source/main only). Use mcp_modify_class_with_locals if adding local classes.",
    "input_schema": {
      "type": "object",
      "properties": {
        "class_name": {
          "type": "string",
          "description": "Class name (e.g., 'ZCL_MY_CLASS')"
        },
        "source_code": {
          "type": "string",
          "description": "Complete new ABAP class source code"
        },
        "transport": {
          "type": "string",
          "description": "Transport request number (optional for $TMP)"
        }
      },
      "required": ["class_name", "source_code"]
    }
  },
  {
    "name": "mcp_modify_program",
    "description": "[EXPERIMENTAL] Modify the source code of an existing ABAP program.",
    "input_schema": {
      "type": "object",
      "properties": {
        "program_name": {
          "type": "string",
          "description": "Program name (e.g., 'Z_MY_REPORT')"
        },
        "source_code": {
          "type": "string",
          "description": "Complete new ABAP program source code"
        },
        "transport": {
          "type": "string",
          "description": "Transport request number (optional for $TMP)"
        }
      },
      "required": ["program_name", "source_code"]
    }
  },
  {
    "name": "mcp_modify_source",
    "description": "[EXPERIMENTAL] Modify the source code using object URI. Use mcp_modify_class or mcp_modify_program instead when possible.",
    "input_schema": {
      "type": "object",
      "properties": {
        "object_uri": {
          "type": "string",
          "description": "Object URI (from search results)"
        },
        "source_code": {
          "type": "string",
          "description": "New ABAP source code"
        },
        "transport": {
          "type": "string",
          "description": "Transport request number"
        }
      },
      "required": ["object_uri", "source_code"]
    }
  },
  {
    "name": "mcp_delete_object",
    "description": "[EXPERIMENTAL] Delete an ABAP object from the SAP system. DANGEROUS - use with extreme caution!",
    "input_schema": {
      "type": "object",
      "properties": {
        "object_uri": {
          "type": "string",
          "description": "Object URI to delete"
        },
        "transport": {
          "type": "string",
          "description": "Transport request number"
        },
        "confirm": {
          "type": "boolean",
          "description": "Must be true to confirm deletion"
        }
      },
      "required": ["object_uri", "confirm"]
    }
  },
  {
    "name": "mcp_activate_class",
    "description": "[EXPERIMENTAL] Activate an ABAP class after creation or modification.",
    "input_schema": {
      "type": "object",
      "properties": {
        "class_name": {
          "type": "string",
          "description": "Class name to activate"
        }
      },
      "required": ["class_name"]
    }
  },
  {
    "name": "mcp_activate_program",
    "description": "[EXPERIMENTAL] Activate an ABAP program after creation or modification.",
    "input_schema": {
      "type": "object",
      "properties": {
        "program_name": {
          "type": "string",
          "description": "Program name to activate"
        }
      },
      "required": ["program_name"]
    }
  },
  {
    "name": "mcp_activate_object",
    "description": "[EXPERIMENTAL] Activate an ABAP object using its URI.",
    "input_schema": {
      "type": "object",
      "properties": {
        "object_uri": {
          "type": "string",
          "description": "Object URI to activate"
        }
      },
      "required": ["object_uri"]
    }
  },
  {
    "name": "mcp_get_transports",
    "description": "List open transport requests for a given SAP package. Call only AFTER the user has confirmed the target package. Present the returned transports to the user and let them pick one or create a new transport.",
    "input_schema": {
      "type": "object",
      "properties": {
        "package": {
          "type": "string",
          "description": "SAP package name (e.g., ZCA, ZCRM). Must be confirmed by the user."
        }
      },
      "required": ["package"]
    }
  },
  {
    "name": "mcp_create_transport",
    "description": "Create a new workbench transport request. The 'package' parameter must be a REAL SAP package name (e.g., ZCRM7, ZTEST), NEVER 'workbench'.",
    "input_schema": {
      "type": "object",
      "properties": {
        "description": {
          "type": "string",
          "description": "Transport description (e.g., 'Implement new feature XYZ')"
        },
        "package": {
          "type": "string",
          "description": "SAP package name like ZCRM7, ZTEST, ZS4D400_EXERCISE. NEVER pass 'workbench' here."
        },
        "object_ref": {
          "type": "string",
          "description": "Optional ADT URI reference to the object being transported"
        },
        "transport_layer": {
          "type": "string",
          "description": "Optional transport layer"
        }
      },
      "required": ["description", "package"]
    }
  },
  {
    "name": "mcp_create_table",
    "description": "Create a new database table (DDIC transparent table) with field definitions.",
    "input_schema": {
      "type": "object",
      "properties": {
        "table_name": {
          "type": "string",
          "description": "Table name (e.g., 'ZTABLE')"
        },
        "description": {
          "type": "string",
          "description": "Table description"
        },
        "package": {
          "type": "string",
          "description": "Package name"
        },
        "fields": {
          "type": "array",
          "description": "Array of field definitions. IMPORTANT: For abap.char/abap.numc types, always specify length (e.g., length: 10). MCP will apply defaults if omitted.",
          "items": {
            "type": "object",
            "properties": {
              "name": {
                "type": "string",
                "description": "Field name (e.g., MANDT, ID, NAME)"
              },
              "type": {
                "type": "string",
                "description": "Field type: abap.clnt (client), abap.char (char with length), abap.numc (numeric), abap.int4 (integer), or data element name"
              },
              "length": {
                "type": "integer",
                "description": "Length for CHAR/NUMC types. REQUIRED for abap.char (default: 30) and abap.numc (default: 10). Not needed for abap.clnt."
              },
              "decimals": {
                "type": "integer",
                "description": "Decimals for DEC type (optional)"
              },
              "key": {
                "type": "boolean",
                "description": "Is this a key field? (default: false)"
              },
              "notNull": {
                "type": "boolean",
                "description": "Is this field NOT NULL? (default: false)"
              }
            },
            "required": ["name", "type"]
          }
        },
        "transport": {
          "type": "string",
          "description": "Transport request (optional for $TMP)"
        }
      },
      "required": ["table_name", "description", "package", "fields"]
    }
  },
  {
    "name": "mcp_modify_table",
    "description": "Modify the DDL source of an existing transparent table. Use this to fix or extend a table created via mcp_create_table whose initial DDL was incomplete, or to add/remove fields after creation. Lock + PUT source + unlock + activate flow.",
    "input_schema": {
      "type": "object",
      "properties": {
        "table_name": {
          "type": "string",
          "description": "Name of the existing table (e.g., 'ZTMY_DEMO')"
        },
        "source": {
          "type": "string",
          "description": "Full DDL text — '@AbapCatalog... define table ... { ... }'. If provided, used as-is."
        },
        "description": {
          "type": "string",
          "description": "Short description (used when generating DDL from fields). Max 60 chars."
        },
        "fields": {
          "type": "array",
          "description": "Field definitions (alternative to source). MCP generates DDL from these.",
          "items": {
            "type": "object",
            "properties": {
              "name": { "type": "string", "description": "Field name" },
              "type": { "type": "string", "description": "Field type (abap.char, abap.numc, abap.int4, abap.dec, abap.clnt, utclong, etc.)" },
              "length": { "type": "integer", "description": "Length for CHAR/NUMC types" },
              "decimals": { "type": "integer", "description": "Decimals for DEC type" },
              "key": { "type": "boolean", "description": "Key field?" },
              "notNull": { "type": "boolean", "description": "NOT NULL?" }
            },
            "required": ["name", "type"]
          }
        },
        "transport": {
          "type": "string",
          "description": "Transport request (optional — falls back to lock-handle CORRNR)"
        }
      },
      "required": ["table_name"]
    }
  },
  {
    "name": "mcp_create_data_element",
    "description": "Create a new data element (DDIC).",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Data element name"
        },
        "description": {
          "type": "string",
          "description": "Data element description"
        },
        "package": {
          "type": "string",
          "description": "Package name"
        },
        "domain": {
          "type": "string",
          "description": "Domain name (optional)"
        },
        "data_type": {
          "type": "string",
          "description": "ABAP data type if no domain (e.g., CHAR, NUMC, INT4)"
        },
        "length": {
          "type": "integer",
          "description": "Length if using data_type"
        },
        "transport": {
          "type": "string",
          "description": "Transport request (optional for $TMP)"
        }
      },
      "required": ["name", "description", "package"]
    }
  },
  {
    "name": "mcp_create_domain",
    "description": "Create a new domain (DDIC).",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Domain name"
        },
        "description": {
          "type": "string",
          "description": "Domain description"
        },
        "package": {
          "type": "string",
          "description": "Package name"
        },
        "data_type": {
          "type": "string",
          "description": "ABAP data type (CHAR, NUMC, INT4, etc.)"
        },
        "length": {
          "type": "integer",
          "description": "Length for the data type"
        },
        "transport": {
          "type": "string",
          "description": "Transport request (optional for $TMP)"
        }
      },
      "required": ["name", "description", "package", "data_type", "length"]
    }
  },
  {
    "name": "mcp_create_structure",
    "description": "Create a new structure (DDIC).",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Structure name"
        },
        "description": {
          "type": "string",
          "description": "Structure description"
        },
        "package": {
          "type": "string",
          "description": "Package name"
        },
        "transport": {
          "type": "string",
          "description": "Transport request (optional for $TMP)"
        }
      },
      "required": ["name", "description", "package"]
    }
  },
  {
    "name": "mcp_create_cds",
    "description": "Create a new CDS view. Confirm the package with the user before calling. If the package is transportable, call mcp_get_transports first and let the user pick a transport.",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "CDS view name (e.g., 'ZI_MYVIEW')"
        },
        "description": {
          "type": "string",
          "description": "CDS view description"
        },
        "package": {
          "type": "string",
          "description": "Package name (confirmed by the user)"
        },
        "source": {
          "type": "string",
          "description": "CDS source code"
        },
        "transport": {
          "type": "string",
          "description": "Transport request (omit for local $TMP on on-prem, or when the system auto-manages transports)"
        }
      },
      "required": ["name", "description", "package", "source"]
    }
  },
  {
    "name": "mcp_get_cds",
    "description": "Get CDS view DDL source. CALL THIS BEFORE mcp_modify_cds_source to read the current source, then modify it and pass the full new source back.",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": { "type": "string", "description": "CDS view name (e.g., ZI_MY_VIEW)" }
      },
      "required": ["name"]
    }
  },
  {
    "name": "mcp_get_behavior_definition",
    "description": "Get RAP behavior definition source.",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Behavior definition name"
        }
      },
      "required": ["name"]
    }
  },
  {
    "name": "mcp_create_behavior_definition",
    "description": "Create a new RAP behavior definition. Confirm the package with the user before calling. If the package is transportable, call mcp_get_transports first and let the user pick a transport.",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Behavior definition name (same as root CDS view)"
        },
        "description": {
          "type": "string",
          "description": "Description"
        },
        "package": {
          "type": "string",
          "description": "Package name (confirmed by the user)"
        },
        "source": {
          "type": "string",
          "description": "Behavior definition source code"
        },
        "transport": {
          "type": "string",
          "description": "Transport request (optional for $TMP)"
        }
      },
      "required": ["name", "description", "package", "source"]
    }
  },
  {
    "name": "mcp_get_service_definition",
    "description": "Get RAP service definition source.",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Service definition name"
        }
      },
      "required": ["name"]
    }
  },
  {
    "name": "mcp_create_service_definition",
    "description": "Create a new RAP service definition.",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Service definition name"
        },
        "description": {
          "type": "string",
          "description": "Description"
        },
        "package": {
          "type": "string",
          "description": "Package name"
        },
        "source": {
          "type": "string",
          "description": "Service definition source code"
        },
        "transport": {
          "type": "string",
          "description": "Transport request (optional for $TMP)"
        }
      },
      "required": ["name", "description", "package", "source"]
    }
  },
  {
    "name": "mcp_get_service_binding",
    "description": "Get RAP service binding info.",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Service binding name"
        }
      },
      "required": ["name"]
    }
  },
  {
    "name": "mcp_create_service_binding",
    "description": "Create a new RAP service binding (OData V2 or V4).",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Service binding name"
        },
        "description": {
          "type": "string",
          "description": "Description"
        },
        "package": {
          "type": "string",
          "description": "Package name"
        },
        "service_definition": {
          "type": "string",
          "description": "Service definition name to bind"
        },
        "binding_type": {
          "type": "string",
          "enum": ["odata_v2", "odata_v4"],
          "description": "Binding type (default: odata_v4)"
        },
        "transport": {
          "type": "string",
          "description": "Transport request (optional for $TMP)"
        }
      },
      "required": ["name", "description", "package", "service_definition"]
    }
  },
  {
    "name": "mcp_create_table_type",
    "description": "Create a new ABAP table type in the DDIC.",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Table type name (e.g., 'ZMY_TABLE_TYPE')"
        },
        "description": {
          "type": "string",
          "description": "Table type description"
        },
        "package": {
          "type": "string",
          "description": "Package name (e.g., '$TMP' for local)"
        },
        "line_type": {
          "type": "string",
          "description": "Line type (structure or data element name, e.g., 'ZMY_STRUCTURE')"
        },
        "transport": {
          "type": "string",
          "description": "Transport request (optional for $TMP)"
        }
      },
      "required": ["name", "description", "package", "line_type"]
    }
  },
  {
    "name": "mcp_create_function_module",
    "description": "Create a new ABAP function module in a function group.",
    "input_schema": {
      "type": "object",
      "properties": {
        "function_name": {
          "type": "string",
          "description": "Function module name (e.g., 'Z_MY_FUNCTION')"
        },
        "function_group": {
          "type": "string",
          "description": "Function group name (e.g., 'ZMY_FGRP')"
        },
        "description": {
          "type": "string",
          "description": "Function module description"
        },
        "source_code": {
          "type": "string",
          "description": "Function module source code (optional, creates empty function if omitted)"
        },
        "transport": {
          "type": "string",
          "description": "Transport request (optional for $TMP)"
        }
      },
      "required": ["function_name", "function_group", "description"]
    }
  },
  {
    "name": "mcp_create_function_group",
    "description": "Create a new ABAP function group",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Function group name (e.g., ZMY_FG)"
        },
        "description": {
          "type": "string",
          "description": "Short description"
        },
        "package": {
          "type": "string",
          "description": "SAP package name (e.g., ZCRM7)"
        },
        "transport": {
          "type": "string",
          "description": "Transport request number"
        }
      },
      "required": ["name", "description", "package"]
    }
  },
  {
    "name": "mcp_modify_function_source",
    "description": "Modify the source code of an existing ABAP function module.",
    "input_schema": {
      "type": "object",
      "properties": {
        "function_name": {
          "type": "string",
          "description": "Function module name (e.g., 'Z_MY_FUNCTION')"
        },
        "function_group": {
          "type": "string",
          "description": "Function group name (e.g., 'ZMY_FGRP')"
        },
        "source_code": {
          "type": "string",
          "description": "New function module source code"
        },
        "transport": {
          "type": "string",
          "description": "Transport request (optional for $TMP)"
        }
      },
      "required": ["function_name", "function_group", "source_code"]
    }
  },
  {
    "name": "mcp_modify_cds_source",
    "description": "Modify the source code of an existing CDS view. Call mcp_get_cds first to read current source, then pass the full updated source. CORRNR is auto-extracted from the lock response — no transport parameter needed when the object is already in an open transport.",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "CDS view name (e.g., 'ZI_MY_VIEW')"
        },
        "source_code": {
          "type": "string",
          "description": "New CDS view source code"
        },
        "transport": {
          "type": "string",
          "description": "Transport request (optional — auto-detected from lock if object already in open transport)"
        }
      },
      "required": ["name", "source_code"]
    }
  },
  {
    "name": "mcp_modify_behavior_definition",
    "description": "Modify an existing RAP behavior definition (BDEF). Call mcp_get_behavior_definition first to read current source, then pass the full updated source. CORRNR auto-extracted from lock — no transport parameter needed when the BDEF is already in an open transport.",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Behavior definition name (e.g., 'ZI_MY_BDEF')"
        },
        "source": {
          "type": "string",
          "description": "New BDEF source. Auto-fixes applied: strict-mode strip, draft-actions inject if needed, CLIENT/MANDT mapping strip."
        },
        "transport": {
          "type": "string",
          "description": "Transport request (optional — auto-detected from lock)"
        }
      },
      "required": ["name", "source"]
    }
  },
  {
    "name": "mcp_modify_service_definition",
    "description": "Modify an existing RAP service definition (SRVD). Call mcp_get_service_definition first to read current source, then pass the full updated source.",
    "input_schema": {
      "type": "object",
      "properties": {
        "name": {
          "type": "string",
          "description": "Service definition name (e.g., 'ZSD_MY_SERVICE')"
        },
        "source": {
          "type": "string",
          "description": "New SRVD source: define service NAME { expose CDS_NAME as Alias; }"
        },
        "transport": {
          "type": "string",
          "description": "Transport request (optional — auto-detected from lock)"
        }
      },
      "required": ["name", "source"]
    }
  },
  {
    "name": "mcp_check_syntax",
    "description": "[EXPERIMENTAL] Check syntax of an ABAP object.",
    "input_schema": {
      "type": "object",
      "properties": {
        "object_uri": {
          "type": "string",
          "description": "Object URI to check (e.g., '/sap/bc/adt/oo/classes/zcl_my_class')"
        }
      },
      "required": ["object_uri"]
    }
  },
  {
    "name": "mcp_get_deployment_status",
    "description": "Get deployment status of an ABAP object (active version, syntax status, source info). ALWAYS use this BEFORE making changes to inform the user about current state.",
    "input_schema": {
      "type": "object",
      "properties": {
        "object_type": {
          "type": "string",
          "enum": ["class", "program"],
          "description": "Type of object"
        },
        "object_name": {
          "type": "string",
          "description": "Name of the object (e.g., ZCL_MY_CLASS)"
        }
      },
      "required": ["object_type", "object_name"]
    }
  },
  {
    "name": "mcp_propose_and_deploy",
    "description": "Deploy SMALL ABAP code changes (under 4000 characters ONLY!). ⚠️ DO NOT USE for code over 4000 chars - use mcp_store_code_chunk instead! First call with user_confirmed=false for preview, then with user_confirmed=true to deploy.",
    "input_schema": {
      "type": "object",
      "properties": {
        "object_type": {
          "type": "string",
          "enum": ["class", "program"],
          "description": "Type of object to deploy"
        },
        "object_name": {
          "type": "string",
          "description": "Name of the object"
        },
        "source_code": {
          "type": "string",
          "description": "The COMPLETE ABAP source code (MAX 4000 chars!). For larger code, use mcp_store_code_chunk instead."
        },
        "package": {
          "type": "string",
          "description": "Target package name ($TMP for local)"
        },
        "transport": {
          "type": "string",
          "description": "Transport request number (required for non-$TMP)"
        },
        "description": {
          "type": "string",
          "description": "Description of the changes being made"
        },
        "user_confirmed": {
          "type": "boolean",
          "description": "Set to true ONLY after user has reviewed and clicked [Accept]"
        }
      },
      "required": ["object_type", "object_name", "source_code", "package", "description"]
    }
  },
  {
    "name": "mcp_release_lock",
    "description": "Release a lock on an ABAP object. Use this after a modify operation fails or to manually release locks.",
    "input_schema": {
      "type": "object",
      "properties": {
        "object_uri": {
          "type": "string",
          "description": "URI of the object to unlock (e.g., /sap/bc/adt/oo/classes/zcl_my_class)"
        }
      },
      "required": ["object_uri"]
    }
  },
  {
    "name": "mcp_store_code_chunk",
    "description": "Store a chunk of ABAP code for later deployment. Use this when the code is TOO LARGE for a single tool call (>4KB). Call multiple times with different chunk_index values, then call mcp_deploy_stored to deploy. IMPORTANT: Split your code into ~3000 character chunks.",
    "input_schema": {
      "type": "object",
      "properties": {
        "session_id": {
          "type": "string",
          "description": "Unique session identifier (e.g., 'deploy_ZCL_MY_CLASS_1234'). Use the SAME session_id for all chunks of the same deployment."
        },
        "object_type": {
          "type": "string",
          "enum": ["class", "program"],
          "description": "Type of object to deploy"
        },
        "object_name": {
          "type": "string",
          "description": "Name of the object (e.g., ZCL_MY_CLASS)"
        },
        "chunk_index": {
          "type": "integer",
          "description": "Index of this chunk (0-based). Chunks will be assembled in order."
        },
        "total_chunks": {
          "type": "integer",
          "description": "Total number of chunks for this deployment"
        },
        "code_chunk": {
          "type": "string",
          "description": "The code chunk content (~3000 characters per chunk)"
        },
        "package": {
          "type": "string",
          "description": "Target package name (only needed in FIRST chunk)"
        },
        "transport": {
          "type": "string",
          "description": "Transport request (only needed in FIRST chunk, for non-$TMP)"
        },
        "description": {
          "type": "string",
          "description": "Description of changes (only needed in FIRST chunk)"
        }
      },
      "required": ["session_id", "object_type", "object_name", "chunk_index", "total_chunks", "code_chunk"]
    }
  },
  {
    "name": "mcp_deploy_stored",
    "description": "Deploy code that was stored via mcp_store_code_chunk. Call this AFTER all chunks have been stored. First call shows preview, second call with user_confirmed=true deploys.",
    "input_schema": {
      "type": "object",
      "properties": {
        "session_id": {
          "type": "string",
          "description": "Session ID used when storing chunks"
        },
        "user_confirmed": {
          "type": "boolean",
          "description": "Set to true after user reviews and approves the deployment"
        }
      },
      "required": ["session_id"]
    }
  },
  {
    "name": "mcp_get_stored_status",
    "description": "Check the status of stored code chunks for a session. Shows which chunks have been received.",
    "input_schema": {
      "type": "object",
      "properties": {
        "session_id": {
          "type": "string",
          "description": "Session ID to check"
        }
      },
      "required": ["session_id"]
    }
  },
  {
    "name": "mcp_get_class_method",
    "description": "Get the source code of a SINGLE method from a class. Use this for targeted modifications of specific methods.",
    "input_schema": {
      "type": "object",
      "properties": {
        "class_name": {
          "type": "string",
          "description": "Name of the class"
        },
        "method_name": {
          "type": "string",
          "description": "Name of the method to retrieve"
        }
      },
      "required": ["class_name", "method_name"]
    }
  },
  {
    "name": "mcp_modify_class_method",
    "description": "Modify a SINGLE method in a class. Use this for small, targeted changes instead of replacing the entire class. The method must already exist.",
    "input_schema": {
      "type": "object",
      "properties": {
        "class_name": {
          "type": "string",
          "description": "Name of the class"
        },
        "method_name": {
          "type": "string",
          "description": "Name of the method to modify"
        },
        "new_implementation": {
          "type": "string",
          "description": "The new method implementation code (just the METHOD...ENDMETHOD block)"
        },
        "package": {
          "type": "string",
          "description": "Package name ($TMP for local)"
        },
        "transport": {
          "type": "string",
          "description": "Transport request (not needed for $TMP)"
        }
      },
      "required": ["class_name", "method_name", "new_implementation", "package"]
    }
  },
  {
    "name": "mcp_get_class_locals",
    "description": "Get the local implementations (lcl_*), test classes, macros, or definitions from a class. Use include_type to specify which include to retrieve.",
    "input_schema": {
      "type": "object",
      "properties": {
        "class_name": {
          "type": "string",
          "description": "Name of the class (e.g., ZCL_MY_CLASS)"
        },
        "include_type": {
          "type": "string",
          "enum": ["implementations", "testclasses", "macros", "definitions"],
          "description": "Type of local includes: 'implementations' (lcl_*), 'testclasses', 'macros', 'definitions'"
        }
      },
      "required": ["class_name"]
    }
  },
  {
    "name": "write_file",
    "description": "Write content to a file on the local filesystem (e.g., C:\\\\temp\\\\oricode\\\\). Creates parent directories automatically. Use for file-based chunking strategy when storing ABAP code chunks locally.",
    "input_schema": {
      "type": "object",
      "properties": {
        "path": {
          "type": "string",
          "description": "Absolute path to the file (e.g., C:\\\\temp\\\\oricode\\\\SESSION_ID\\\\chunk_001.abap)"
        },
        "content": {
          "type": "string",
          "description": "Content to write to the file"
        }
      },
      "required": ["path", "content"]
    }
  },
  {
    "name": "execute_command",
    "description": "Execute a shell command (PowerShell, CMD, or Bash). Use for merging chunks with Get-Content/Set-Content and cleanup with Remove-Item.",
    "input_schema": {
      "type": "object",
      "properties": {
        "command": {
          "type": "string",
          "description": "The command to execute"
        },
        "shell": {
          "type": "string",
          "enum": ["powershell", "cmd", "bash"],
          "description": "Shell to use (default: powershell on Windows)"
        },
        "cwd": {
          "type": "string",
          "description": "Working directory (optional)"
        }
      },
      "required": ["command"]
    }
  }
]
""";
    }
}
