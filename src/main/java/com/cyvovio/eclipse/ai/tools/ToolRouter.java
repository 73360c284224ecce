/*
 * Dispatches a model's tool call by name and returns text; an exception thrown while handling it
 * becomes an "Error:" message. The JSON input is parsed into a map once, and arguments are pulled
 * from it by key as strings, numbers or booleans. Most names forward to the EclipseTools, AdtTools
 * and AgentManager singletons, and names listed in MCP_TOOLS go to the MCP client under the
 * server's own tool name. The file edit, glob, grep and shell tools are implemented here against
 * the Eclipse workspace, walking open projects and not descending into derived resources.
 */
package com.cyvovio.eclipse.ai.tools;

import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import com.cyvovio.eclipse.ai.mcp.McpAbapClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Runs the tools the model calls: the workspace and editor tools of {@link EclipseTools}, the ABAP search of
 * {@link AdtTools}, the sub-agents of {@link AgentManager}, the chunked ABAP deployment through
 * {@link McpAbapClient}, and the file edit, search and shell tools that live here.
 */
public class ToolRouter {

    /**
     * Created lazily by getInstance under the class lock; the router keeps no instance state, so
     * each call works only from its arguments.
     */
    private static ToolRouter instance;

    /**
     * The MCP server's tools behind the mcp_* names routed here. Its chunk store keeps a session's chunks
     * (the same sessions DeployStoredCode deploys from the chat's proposals) and deploys on the is_last chunk.
     */
    private static final Map<String, String> MCP_TOOLS = Map.of(
            "mcp_store_code_chunk", "StoreCodeChunk",
            "mcp_get_stored_status", "GetStoredStatus",
            "mcp_deploy_stored", "DeployStoredCode",
            "mcp_get_class_method", "GetClassMethod",
            "mcp_modify_class_method", "ModifyClassMethod");

    public static synchronized ToolRouter getInstance() {
        if (instance == null) {
            instance = new ToolRouter();
        }
        return instance;
    }

    /**
     * Runs one tool call and returns the text for the model.
     *
     * @param inputJson the tool input object as the model sent it
     * @param callerTag who asks (for the log)
     */
    public String routeAndExecute(String toolName, String inputJson, String toolUseId, String callerTag) {
        // Logged before the input is parsed, so a call with malformed input still leaves a ROUTE
        // entry.
        CyvovioLogger.getInstance().logToolCall("ROUTE", toolName,
                CyvovioLogger.meta("toolUseId", toolUseId, "caller", callerTag));
        try {
            // Missing or blank input becomes an empty map, so argument-free tools such as
            // list_projects accept it; input that is not a JSON object throws and comes back as an
            // error.
            Map<String, Object> in = parseObject(inputJson);
            EclipseTools eclipse = EclipseTools.getInstance();
            AgentManager agents = AgentManager.getInstance();
            // An absent argument reaches the handler as null from str; each handler decides
            // whether that is an error.
            switch (toolName) {
                case "list_projects": return eclipse.listProjects();
                case "list_files": return eclipse.listFiles(str(in, "project_name"), str(in, "folder_path"));
                case "read_file": return eclipse.readFile(str(in, "project_name"), str(in, "file_path"));
                case "create_file": return eclipse.createFile(str(in, "project_name"), str(in, "file_path"), str(in, "content"));
                case "create_folder": return eclipse.createFolder(str(in, "project_name"), str(in, "folder_path"));
                case "delete_file": return eclipse.deleteFile(str(in, "project_name"), str(in, "file_path"));
                case "create_project": return eclipse.createProject(str(in, "project_name"), str(in, "project_type"));
                case "scaffold_project":
                    return eclipse.scaffoldProject(str(in, "project_name"), str(in, "template_type"), str(in, "namespace"));
                case "search_code": return eclipse.searchInProject(str(in, "project_name"), str(in, "search_text"));
                case "get_abap_template":
                    return eclipse.getAbapTemplate(str(in, "template_type"), str(in, "object_name"), str(in, "description"));
                case "search_abap":
                    return AdtTools.getInstance().searchAbapObjects(str(in, "project_name"), str(in, "query"), str(in, "object_type"));
                case "get_problems": return eclipse.getProblems(str(in, "project_name"));
                case "get_selection": return eclipse.getSelectedText();
                case "get_current_file":
                case "get_active_editor_content":
                    return eclipse.getCurrentFileContents();
                case "insert_at_cursor": return eclipse.insertAtCursor(str(in, "text"));
                case "replace_selection": return eclipse.replaceSelection(str(in, "new_text"));
                // The base64 variants decode UTF-8 text before the same insert or replace; a null
                // argument stays null.
                case "insert_at_cursor_base64": return eclipse.insertAtCursor(decode(str(in, "text_base64")));
                case "replace_selection_base64": return eclipse.replaceSelection(decode(str(in, "new_text_base64")));
                case "edit_file": return editFile(in, false);
                case "replace_in_file": return editFile(in, true);
                case "glob_search": return globSearch(str(in, "pattern"), str(in, "project_name"));
                case "grep_search": return grepSearch(in);
                case "run_terminal_command": return runCommand(str(in, "command"), str(in, "shell"), str(in, "cwd"));
                case "spawn_agent": {
                    String id = agents.spawnAgent(str(in, "description"), str(in, "prompt"));
                    return "Spawned agent " + id + " (" + str(in, "description") + ").\n"
                            + "Use wait_for_agent or get_agent_result with agent_id \"" + id + "\" for its result.";
                }
                case "wait_for_agent":
                    // timeout_seconds defaults to 30 and may be fractional: 2.5 becomes 2500 ms
                    // after the multiply and cast.
                    return agents.waitForAgent(str(in, "agent_id"), (long) (num(in, "timeout_seconds", 30) * 1000));
                case "get_agent_result": return agents.getAgentResult(str(in, "agent_id"));
                case "list_agents": return agents.listAgents();
                default:
                    // Only names not matched above get here; the whole input map is handed to the
                    // server tool.
                    if (MCP_TOOLS.containsKey(toolName)) {
                        return McpAbapClient.getInstance().callTool(MCP_TOOLS.get(toolName), in);
                    }
                    return "Unknown tool: " + toolName;
            }
        } catch (Exception e) {
            CyvovioLogger.getInstance().error("TOOL_ROUTER", "Tool " + toolName + " failed", e);
            // Returned as the tool's text result rather than thrown.
            return "Error: " + toolName + " failed: " + e.getMessage();
        }
    }

    // ── workspace files ──

    private String editFile(Map<String, Object> in, boolean all) throws Exception {
        String oldText = str(in, "old_text");
        String newText = str(in, "new_text");
        // An empty old_text is rejected; an empty new_text is allowed and deletes the matched
        // text.
        if (oldText == null || oldText.isEmpty() || newText == null) {
            return "Error: old_text and new_text are required";
        }
        IFile file = project(str(in, "project_name")).getFile(str(in, "file_path"));
        if (!file.exists()) {
            return "File not found: " + str(in, "file_path");
        }
        String text = read(file);
        // Counts literal, non-overlapping occurrences by splitting on the quoted text; limit -1
        // keeps trailing empty pieces, so "a-b-" split on "-" gives three pieces and a count of 2.
        int count = text.split(Pattern.quote(oldText), -1).length - 1;
        if (count == 0) {
            return "Error: old_text not found in " + str(in, "file_path");
        }
        // Without the all flag the match must be unique; replace_in_file replaces every occurrence
        // instead.
        if (count > 1 && !all) {
            return "Error: old_text occurs " + count + " times in " + str(in, "file_path") + "; make it unique";
        }
        // The quoted pattern and quoteReplacement make $ and backslashes in either text literal;
        // String.replace is literal already.
        String edited = all ? text.replace(oldText, newText) : text.replaceFirst(Pattern.quote(oldText),
                Matcher.quoteReplacement(newText));
        // Written back in the same charset read used; the flags force the write when the file is
        // out of sync with the disk and keep local history.
        file.setContents(new ByteArrayInputStream(edited.getBytes(file.getCharset())), true, true, null);
        // Reports 1 for edit_file, else the number replaced, e.g. "(3 replacements)".
        return "✅ Edited " + str(in, "file_path") + " (" + (all ? count : 1) + " replacement" + (all && count > 1 ? "s" : "") + ")";
    }

    private String globSearch(String pattern, String projectName) throws Exception {
        PathMatcher matcher = glob(pattern);
        StringBuilder sb = new StringBuilder();
        // A one-element array so the visitor lambda can update it; after 200 files nothing more is
        // listed, though the walk goes on.
        int[] found = {0};
        for (IProject project : projects(projectName)) {
            project.accept(r -> {
                // Matches the project-relative path, e.g. src/A.java in project P, and lists it as
                // P/src/A.java.
                if (r.getType() == IResource.FILE && found[0] < 200 && matcher.matches(Paths.get(r.getProjectRelativePath().toString()))) {
                    sb.append(project.getName()).append('/').append(r.getProjectRelativePath()).append('\n');
                    found[0]++;
                }
                // False for a derived resource keeps its children out of the walk; the resource
                // itself has already been tested.
                return !r.isDerived();
            });
        }
        return found[0] == 0 ? "No files match " + pattern : sb.append(found[0]).append(" file(s)").toString();
    }

    private String grepSearch(Map<String, Object> in) throws Exception {
        // pattern is a Java regex; a missing or invalid one throws and is reported as the tool's
        // error.
        Pattern regex = Pattern.compile(str(in, "pattern"), bool(in, "case_insensitive") ? Pattern.CASE_INSENSITIVE : 0);
        PathMatcher fileGlob = str(in, "file_glob") == null ? null : glob(str(in, "file_glob"));
        // Defaults to 0 context lines; a fractional value is cut by the cast.
        int context = (int) num(in, "context_lines", 0);
        StringBuilder sb = new StringBuilder();
        int[] found = {0};
        for (IProject project : projects(str(in, "project_name"))) {
            project.accept(r -> {
                // The 100-match cap is checked before a file is read and again per line, so the
                // result holds at most 100 matches.
                if (r.getType() == IResource.FILE && found[0] < 100
                        && (fileGlob == null || fileGlob.matches(Paths.get(r.getProjectRelativePath().toString())))) {
                    IFile f = (IFile) r;
                    String[] lines;
                    try {
                        // Splits on LF or CRLF; with limit -1 a file ending in a newline also
                        // yields a final empty line.
                        lines = read(f).split("\r?\n", -1);
                    } catch (Exception e) {
                        return true; // unreadable: skipped
                    }
                    String path = project.getName() + "/" + r.getProjectRelativePath();
                    for (int i = 0; i < lines.length && found[0] < 100; i++) {
                        if (!regex.matcher(lines[i]).find()) continue;
                        found[0]++;
                        for (int j = Math.max(0, i - context); j <= Math.min(lines.length - 1, i + context); j++) {
                            // Match lines read path:N: and context lines path-N-, with 1-based
                            // line numbers.
                            sb.append(path).append(j == i ? ":" : "-").append(j + 1).append(j == i ? ": " : "- ")
                                    .append(lines[j]).append('\n');
                        }
                        // The -- separator follows a window only when context lines are shown.
                        if (context > 0) sb.append("--\n");
                    }
                }
                return !r.isDerived();
            });
        }
        return found[0] == 0 ? "No matches for " + str(in, "pattern") : sb.append(found[0]).append(" match(es)").toString();
    }

    /**
     * Decodes with the file's workspace charset, the same one editFile writes with.
     */
    private static String read(IFile file) throws Exception {
        try (InputStream in = file.getContents()) {
            return new String(in.readAllBytes(), file.getCharset());
        }
    }

    /** A glob on project-relative paths; a pattern without a folder part matches the file name anywhere. */
    private static PathMatcher glob(String pattern) {
        PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
        PathMatcher rest = pattern.startsWith("**/") ? glob(pattern.substring(3)) : null;
        // A pattern with no slash, such as *.xml, is also tried on the file name alone, so it
        // matches in any folder.
        return p -> m.matches(p) || (rest != null && rest.matches(p))
                || (!pattern.contains("/") && p.getFileName() != null && m.matches(p.getFileName()));
    }

    private static List<IProject> projects(String projectName) {
        List<IProject> list = new ArrayList<>();
        // A named project must exist and be open or project throws; with no name, every open
        // project is searched.
        if (projectName != null && !projectName.isEmpty()) {
            list.add(project(projectName));
            return list;
        }
        for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (p.isOpen()) list.add(p);
        }
        return list;
    }

    private static IProject project(String name) {
        // Surrounding spaces are trimmed; getProject returns a handle even for an unknown name, so
        // existence and open state are checked here.
        IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name == null ? "" : name.trim());
        if (!p.exists() || !p.isOpen()) {
            throw new IllegalArgumentException("Project not found or closed: " + name);
        }
        return p;
    }

    // ── shell ──

    private String runCommand(String command, String shell, String cwd) throws Exception {
        if (command == null || command.isEmpty()) {
            return "Error: command is required";
        }
        // The default shell is powershell when the os.name property contains "win", else bash.
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        // The shell name is lower-cased; cmd and powershell get their own argument forms, and any
        // other name runs as name -c command, e.g. sh or zsh.
        String sh = shell != null && !shell.isEmpty() ? shell.toLowerCase() : windows ? "powershell" : "bash";
        List<String> cmd = new ArrayList<>();
        switch (sh) {
            case "cmd": cmd.add("cmd.exe"); cmd.add("/c"); break;
            case "powershell": cmd.add("powershell"); cmd.add("-NoProfile"); cmd.add("-Command"); break;
            default: cmd.add(sh); cmd.add("-c");
        }
        // The command is passed as one argument, so quoting, pipes and redirection are left to the
        // shell.
        cmd.add(command);
        File dir = cwd != null && !cwd.isEmpty() ? new File(cwd) : null;
        // A relative cwd is resolved against the workspace root's location; with no cwd the
        // command runs in the root itself.
        if (dir == null || !dir.isAbsolute()) {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            dir = dir == null ? root.getLocation().toFile() : new File(root.getLocation().toFile(), cwd);
        }
        // Output goes to a temp file with stderr merged in, so a command that prints a lot cannot
        // stall on a full pipe.
        File out = File.createTempFile("cyvovio-cmd", ".out");
        try {
            Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                    .redirectOutput(out).start();
            // Waits at most 120 seconds; a command still running is killed and whatever it printed
            // is returned.
            boolean done = p.waitFor(120, TimeUnit.SECONDS);
            if (!done) p.destroyForcibly();
            // Read as UTF-8 whatever encoding the shell used.
            String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            // Kept to 30000 characters, with a note saying so.
            if (output.length() > 30000) output = output.substring(0, 30000) + "\n… (output cut at 30000 chars)";
            return "$ " + command + "\n" + output + (done ? "\n[exit code " + p.exitValue() + "]" : "\n[stopped after 120 s]");
        } finally {
            // Runs on every path, including a failed start, so no temp file is left behind.
            out.delete();
        }
    }

    // ── input ──

    private static String decode(String base64) {
        // Surrounding whitespace is trimmed first; invalid base64 throws IllegalArgumentException,
        // reported as a tool error.
        return base64 == null ? null : new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
    }

    private static String str(Map<String, Object> in, String key) {
        Object v = in.get(key);
        // Non-string values become their text: a Long 5 gives "5", a Double 2.0 gives "2.0", a
        // Boolean gives "true" or "false".
        return v == null ? null : String.valueOf(v);
    }

    private static double num(Map<String, Object> in, String key, double dflt) {
        Object v = in.get(key);
        // Takes a JSON number or a numeric string such as " 45 "; anything unparsable falls back
        // to dflt.
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return v == null ? dflt : Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static boolean bool(Map<String, Object> in, String key) {
        // True only for a JSON true or the string "true" in any case; missing or anything else
        // means false.
        return "true".equalsIgnoreCase(str(in, key));
    }

    /** The tool input object: strings, numbers (Long/Double), booleans, null, nested maps and lists. */
    static Map<String, Object> parseObject(String json) {
        // Blank or null input counts as an empty object.
        Object v = json == null || json.trim().isEmpty() ? new LinkedHashMap<>() : Json.parse(json);
        if (!(v instanceof Map)) {
            throw new IllegalArgumentException("tool input is not a JSON object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) v;
        return map;
    }
}
