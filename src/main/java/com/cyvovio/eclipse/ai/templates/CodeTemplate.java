package com.cyvovio.eclipse.ai.templates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A user's code snippet. Its code may hold {{variable}} placeholders, filled by applyTemplate.
 */
public class CodeTemplate {
    
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*(\\w+)\\s*\\}\\}");
    
    private final String name;
    private final String description;
    private final String category;
    private final String language;
    private final String code;
    
    public CodeTemplate(String name, String description, String category, String language, String code) {
        this.name = name;
        this.description = description;
        this.category = category;
        this.language = language;
        this.code = code;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getCategory() {
        return category;
    }
    
    public String getLanguage() {
        return language;
    }
    
    public String getCode() {
        return code;
    }
    
    /**
     * The placeholder names in the code, each once, in the order they first appear.
     */
    public List<String> getVariables() {
        List<String> vars = new ArrayList<>();
        Matcher m = PLACEHOLDER.matcher(code);
        while (m.find()) {
            if (!vars.contains(m.group(1))) {
                vars.add(m.group(1));
            }
        }
        return vars;
    }
    
    /**
     * The code with each placeholder replaced by its value; placeholders with no value stay as they are.
     */
    public String applyTemplate(Map<String, String> variables) {
        if (variables == null) {
            return code;
        }
        return PLACEHOLDER.matcher(code).replaceAll(m -> {
            String value = variables.get(m.group(1));
            return Matcher.quoteReplacement(value != null ? value : m.group());
        });
    }
}
