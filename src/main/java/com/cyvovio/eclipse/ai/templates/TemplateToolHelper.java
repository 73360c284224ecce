/*
 * Carries out template operations for AI agent tools and returns their results as Markdown-style
 * text, backed by the shared TemplateManager. Each public method checks its arguments, calls the
 * manager, and returns either formatted output or a message starting with "Error:" rather than
 * throwing, so a caller can pass the string straight back. The helper is a lazily created
 * singleton whose only state is the manager reference.
 */
package com.cyvovio.eclipse.ai.templates;

import java.util.List;
import java.util.Map;

/**
 * Helper class for template-related tools used by AI agents
 */
public class TemplateToolHelper {
    
    /**
     * Created on the first getInstance call; the private constructor blocks other instances.
     */
    private static TemplateToolHelper instance;
    private TemplateManager manager = TemplateManager.getInstance();
    
    public static TemplateToolHelper getInstance() {
        if (instance == null) {
            instance = new TemplateToolHelper();
        }
        return instance;
    }
    
    private TemplateToolHelper() {}
    
    /**
     * List available templates, optionally filtered by category
     */
    public String listTemplates(String category) {
        List<CodeTemplate> templates;
        // A null or empty category both mean no filter.
        if (category != null && !category.isEmpty()) {
            templates = manager.getTemplatesByCategory(category);
        } else {
            templates = manager.getAllTemplates();
        }
        
        if (templates.isEmpty()) {
            // With category "CDS" this returns "No templates found in category 'CDS'."; with no
            // category it returns "No templates found.".
            return "No templates found" + (category != null && !category.isEmpty() ? " in category '" + category + "'" : "") + ".";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("Available templates (").append(templates.size()).append("):\n\n");
        
        // Group by category
        String currentCategory = "";
        // A heading is written whenever a template's category differs from the previous row's, so
        // the grouping follows the manager's order: categories ABAP, ABAP, CDS, ABAP give the
        // headings ABAP, CDS, ABAP.
        for (CodeTemplate t : templates) {
            if (!t.getCategory().equals(currentCategory)) {
                currentCategory = t.getCategory();
                sb.append("### ").append(currentCategory).append("\n");
            }
            sb.append("- **").append(t.getName()).append("**");
            if (!t.getDescription().isEmpty()) {
                sb.append(": ").append(t.getDescription());
            }
            sb.append(" [").append(t.getLanguage()).append("]\n");
        }
        
        // Points the reader to the get_template tool for fetching code.
        sb.append("\nUse `get_template` to retrieve a specific template's code.");
        return sb.toString();
    }
    
    /**
     * Get a specific template's code
     */
    public String getTemplateCode(String name) {
        if (name == null || name.isEmpty()) {
            return "Error: Template name is required.";
        }
        
        CodeTemplate template = manager.getTemplate(name);
        if (template == null) {
            return "Error: Template '" + name + "' not found.";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("Template: **").append(template.getName()).append("**\n");
        sb.append("Category: ").append(template.getCategory()).append("\n");
        sb.append("Language: ").append(template.getLanguage()).append("\n");
        sb.append("Description: ").append(template.getDescription()).append("\n\n");
        
        // The Variables line appears only when the template reports at least one variable.
        List<String> vars = template.getVariables();
        if (!vars.isEmpty()) {
            sb.append("Variables: ").append(String.join(", ", vars)).append("\n\n");
        }
        
        // The fence is tagged with the template's language, such as "```abap", so the code renders
        // as a code block.
        sb.append("```").append(template.getLanguage()).append("\n");
        sb.append(template.getCode());
        sb.append("\n```");
        
        return sb.toString();
    }
    
    /**
     * Create and save a new template
     */
    public String createTemplate(String name, String description, String category, String language, String code) {
        if (name == null || name.isEmpty()) {
            return "Error: Template name is required.";
        }
        if (code == null || code.isEmpty()) {
            return "Error: Template code is required.";
        }
        
        // Default category
        if (category == null || category.isEmpty()) {
            category = "General";
        }
        
        // Default language
        if (language == null || language.isEmpty()) {
            language = "text";
        }
        
        if (description == null) {
            description = "";
        }
        
        CodeTemplate template = new CodeTemplate(name, description, category, language, code);
        // A false result is reported as a duplicate name.
        boolean added = manager.addTemplate(template);
        
        if (added) {
            return "✅ Template '" + name + "' created successfully!\n\n" +
                   "Category: " + category + "\n" +
                   "Language: " + language + "\n" +
                   "You can manage templates via Cyvovio AI → Template Manager";
        } else {
            return "Error: A template with the name '" + name + "' already exists. " +
                   "Please choose a different name or delete the existing template first.";
        }
    }
    
    /**
     * Delete a template
     */
    public String deleteTemplate(String name) {
        if (name == null || name.isEmpty()) {
            return "Error: Template name is required.";
        }
        
        boolean deleted = manager.deleteTemplate(name);
        if (deleted) {
            return "✅ Template '" + name + "' has been deleted.";
        } else {
            return "Error: Template '" + name + "' not found.";
        }
    }
    
    /**
     * Apply template with variable substitution
     */
    public String applyTemplate(String name, Map<String, String> variables) {
        if (name == null || name.isEmpty()) {
            return "Error: Template name is required.";
        }
        
        CodeTemplate template = manager.getTemplate(name);
        if (template == null) {
            return "Error: Template '" + name + "' not found.";
        }
        
        // Substitution is left to CodeTemplate, and its result is returned unchanged, with no
        // prefix or formatting added here.
        return template.applyTemplate(variables);
    }
}
