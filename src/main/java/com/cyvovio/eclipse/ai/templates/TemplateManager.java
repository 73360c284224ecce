package com.cyvovio.eclipse.ai.templates;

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
import com.cyvovio.eclipse.ai.agent.ClaudeAgentHost;
import com.cyvovio.eclipse.ai.logging.CyvovioLogger;
import com.cyvovio.eclipse.ai.tools.Json;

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
        Object parsed;
        try {
            parsed = Json.parse(Files.readString(path, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new IOException("Not a template file: " + e.getMessage(), e);
        }
        if (!(parsed instanceof List)) {
            throw new IOException("Not a template file: a JSON array of templates expected");
        }
        List<CodeTemplate> list = new ArrayList<>();
        for (Object entry : (List<?>) parsed) {
            if (!(entry instanceof Map)) {
                throw new IOException("Not a template file: a template object expected");
            }
            Map<?, ?> fields = (Map<?, ?>) entry;
            for (Object value : fields.values()) {
                if (value != null && !(value instanceof String)) {
                    throw new IOException("Not a template file: template fields must be strings");
                }
            }
            String name = (String) fields.get("name");
            String code = (String) fields.get("code");
            if (name != null && !name.isBlank() && code != null) {
                list.add(new CodeTemplate(name, text(fields, "description", ""),
                        text(fields, "category", "General"), text(fields, "language", "text"), code));
            }
        }
        return list;
    }

    private static String text(Map<?, ?> fields, String key, String dflt) {
        Object value = fields.get(key);
        return value == null ? dflt : (String) value;
    }
}
