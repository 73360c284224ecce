package com.cyvovio.eclipse.ai.templates;

import com.cyvovio.eclipse.ai.agent.ClaudeAgentHost;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.cyvovio.eclipse.ai.CyvovioConstants;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;

/**
 * The user's code templates, one store for the whole plug-in, kept in templates.json under the data folder.
 * That file, an export and an import file share one form: a JSON array of objects with the string fields
 * name, description, category, language and code. Names are unique ignoring case.
 */
public class TemplateManager {
    
    private static TemplateManager instance;
    
    private final Path file = Paths.get(CyvovioConstants.getDataDir(), "templates.json");
    private final Map<String, CodeTemplate> templates = new LinkedHashMap<>();
    
    public static synchronized TemplateManager getInstance() {
        if (instance == null) {
            instance = new TemplateManager();
        }
        return instance;
    }
    
    private TemplateManager() {
        if (Files.exists(file)) {
            try {
                for (CodeTemplate t : read(file)) {
                    templates.put(key(t.getName()), t);
                }
            } catch (IOException | RuntimeException e) {
                CyvovioLogger.getInstance().error("Templates", "Cannot read " + file, e);
            }
        }
    }
    
    /**
     * All templates, grouped by category, by name within a category.
     */
    public synchronized List<CodeTemplate> getAllTemplates() {
        List<CodeTemplate> list = new ArrayList<>(templates.values());
        list.sort(Comparator.comparing(CodeTemplate::getCategory)
                .thenComparing(CodeTemplate::getName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }
    
    public synchronized List<CodeTemplate> getTemplatesByCategory(String category) {
        List<CodeTemplate> list = new ArrayList<>();
        for (CodeTemplate t : getAllTemplates()) {
            if (t.getCategory().equalsIgnoreCase(category)) {
                list.add(t);
            }
        }
        return list;
    }
    
    public synchronized CodeTemplate getTemplate(String name) {
        return name == null ? null : templates.get(key(name));
    }
    
    public synchronized int getTemplateCount() {
        return templates.size();
    }
    
    /**
     * @return false, and nothing is saved, when a template of that name exists
     */
    public synchronized boolean addTemplate(CodeTemplate template) {
        if (templates.containsKey(key(template.getName()))) {
            return false;
        }
        templates.put(key(template.getName()), template);
        save();
        return true;
    }
    
    public synchronized boolean updateTemplate(String name, CodeTemplate template) {
        if (templates.remove(key(name)) == null) {
            return false;
        }
        templates.put(key(template.getName()), template);
        save();
        return true;
    }
    
    public synchronized boolean deleteTemplate(String name) {
        if (templates.remove(key(name)) == null) {
            return false;
        }
        save();
        return true;
    }
    
    /**
     * Adds the templates of an exported file. One whose name is taken replaces the existing one only with
     * overwrite; otherwise it is skipped.
     * @return how many templates were added or replaced
     */
    public synchronized int importTemplates(Path path, boolean overwrite) throws IOException {
        int count = 0;
        for (CodeTemplate t : read(path)) {
            if (overwrite || !templates.containsKey(key(t.getName()))) {
                templates.put(key(t.getName()), t);
                count++;
            }
        }
        if (count > 0) {
            save();
        }
        return count;
    }
    
    public synchronized void exportTemplates(Path path) throws IOException {
        Files.writeString(path, toJson(getAllTemplates()), StandardCharsets.UTF_8);
    }
    
    private void save() {
        try {
            Files.writeString(file, toJson(getAllTemplates()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            CyvovioLogger.getInstance().error("Templates", "Cannot write " + file, e);
        }
    }
    
    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
    
    private static String toJson(List<CodeTemplate> list) {
        StringBuilder sb = new StringBuilder("[");
        for (CodeTemplate t : list) {
            sb.append(sb.length() > 1 ? ",\n  {" : "\n  {");
            sb.append("\"name\": ").append(quote(t.getName()));
            sb.append(", \"description\": ").append(quote(t.getDescription()));
            sb.append(", \"category\": ").append(quote(t.getCategory()));
            sb.append(", \"language\": ").append(quote(t.getLanguage()));
            sb.append(", \"code\": ").append(quote(t.getCode())).append("}");
        }
        return sb.append("\n]\n").toString();
    }
    
    private static String quote(String s) {
        return "\"" + ClaudeAgentHost.jsonEscape(s) + "\"";
    }
    
    /**
     * Reads a template file: an array of flat objects whose values are strings (or null). Entries without a
     * name or code are skipped; a missing category or language becomes "General" or "text".
     */
    private static List<CodeTemplate> read(Path path) throws IOException {
        String json = Files.readString(path, StandardCharsets.UTF_8);
        int[] pos = {0};
        List<CodeTemplate> list = new ArrayList<>();
        expect(json, pos, '[');
        if (peek(json, pos) == ']') {
            return list;
        }
        do {
            expect(json, pos, '{');
            Map<String, String> fields = new LinkedHashMap<>();
            if (peek(json, pos) != '}') {
                do {
                    String name = string(json, pos);
                    expect(json, pos, ':');
                    if (json.startsWith("null", pos[0])) {
                        pos[0] += 4;
                    } else {
                        fields.put(name, string(json, pos));
                    }
                } while (next(json, pos, ','));
            }
            expect(json, pos, '}');
            String name = fields.get("name");
            String code = fields.get("code");
            if (name != null && !name.isBlank() && code != null) {
                list.add(new CodeTemplate(name, fields.getOrDefault("description", ""),
                        fields.getOrDefault("category", "General"), fields.getOrDefault("language", "text"), code));
            }
        } while (next(json, pos, ','));
        expect(json, pos, ']');
        return list;
    }
    
    private static char peek(String json, int[] pos) {
        while (pos[0] < json.length() && Character.isWhitespace(json.charAt(pos[0]))) {
            pos[0]++;
        }
        return pos[0] < json.length() ? json.charAt(pos[0]) : 0;
    }
    
    private static boolean next(String json, int[] pos, char c) {
        if (peek(json, pos) != c) {
            return false;
        }
        pos[0]++;
        return true;
    }
    
    private static void expect(String json, int[] pos, char c) throws IOException {
        if (!next(json, pos, c)) {
            throw new IOException("Not a template file: '" + c + "' expected at offset " + pos[0]);
        }
    }
    
    private static String string(String json, int[] pos) throws IOException {
        expect(json, pos, '"');
        StringBuilder sb = new StringBuilder();
        int i = pos[0];
        while (i < json.length() && json.charAt(i) != '"') {
            char c = json.charAt(i++);
            if (c == '\\' && i < json.length()) {
                c = json.charAt(i++);
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u':
                        if (i + 4 > json.length()) {
                            throw new IOException("Not a template file: bad escape at offset " + i);
                        }
                        c = (char) Integer.parseInt(json.substring(i, i + 4), 16);
                        i += 4;
                        break;
                    default: // '"', '\\', '/'
                }
            }
            sb.append(c);
        }
        if (i >= json.length()) {
            throw new IOException("Not a template file: unterminated string");
        }
        pos[0] = i + 1;
        return sb.toString();
    }
}
