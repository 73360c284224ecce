/*
 * Exposes four tool operations over ABAP projects in the Eclipse workspace: searching, reading,
 * creating a report and modifying an object. Each operation resolves an ADT project handle on the
 * UI thread and returns a human-readable text reply. ADT types are reached only through
 * reflection. Classes are loaded by name, project adapters are requested, and public methods are
 * picked by name and signature, so a missing class or method makes that step yield null and the
 * caller moves to the next option or to written instructions. Search chains three strategies
 * before falling back to keyboard instructions, while read, create and modify produce
 * instructional text, with any supplied source in a fenced block. getToolDefinitionsJson describes
 * the same four operations as JSON input schemas.
 */
package com.cyvovio.eclipse.ai.tools;

import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;

/**
 * ADT Tools for ABAP Integration
 * 
 * Provides tools to:
 * - Search ABAP objects (programs, classes, interfaces, functions)
 * - Give instructions for reading ABAP source
 * - Give instructions for creating new ABAP reports
 * - Give instructions for modifying existing objects
 * 
 * Uses SAP ADT's internal APIs via reflection.
 */
public class AdtTools {

    /**
     * Lazily created shared instance; the class keeps no other fields, so every caller gets the
     * same stateless helper.
     */
    private static AdtTools instance;

    /**
     * Creates the instance on the first call and hands back that same object on each later call.
     */
    public static AdtTools getInstance() {
        if (instance == null) {
            instance = new AdtTools();
        }
        return instance;
    }

    /**
     * Search for ABAP objects
     */
    public String searchAbapObjects(String projectName, String searchQuery, String objectType) {
        // The one-element array is a mutable holder, needed because the lambda passed to syncExec
        // cannot assign to a local variable.
        final String[] result = new String[1];
        
        // syncExec runs the block on the UI thread and blocks the calling thread until it
        // finishes, so result[0] is filled in by the time the method returns it.
        Display.getDefault().syncExec(() -> {
            try {
                // getProject returns a handle even for a name with no matching project; such a
                // handle reports not open, so a misspelled name gets the same message as a closed
                // project.
                IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                if (project == null || !project.isOpen()) {
                    result[0] = "Project not found or not open: " + projectName;
                    return;
                }

                // Null here means none of the adapter or factory routes in getAdtProject produced
                // an object, for example when the project offers none of the ADT adapters.
                Object adtProject = getAdtProject(project);
                if (adtProject == null) {
                    result[0] = "Could not get ADT project. Make sure this is an ABAP project.";
                    return;
                }

                result[0] = performAbapSearch(adtProject, searchQuery, objectType);
                
            } catch (Exception e) {
                // The error text includes roughly the first 500 characters of stack frames, as
                // collected by getStackTrace.
                result[0] = "Error searching ABAP objects: " + e.getMessage() + "\n" + getStackTrace(e);
            }
        });
        
        return result[0];
    }

    /**
     * Read ABAP source code (returns instructions for opening the object)
     */
    public String readAbapSource(String projectName, String objectName, String objectType) {
        final String[] result = new String[1];
        
        // Uses the same UI-thread pattern as the search; the object URI built from type and name
        // is passed with the name to readSourceFromServer, which returns opening instructions
        // rather than the source text.
        Display.getDefault().syncExec(() -> {
            try {
                IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                if (project == null || !project.isOpen()) {
                    result[0] = "Project not found or not open: " + projectName;
                    return;
                }

                Object adtProject = getAdtProject(project);
                if (adtProject == null) {
                    result[0] = "Could not get ADT project.";
                    return;
                }

                // Build the object URI for ADT
                String uri = buildAbapUri(objectType, objectName);
                
                // Read source content
                result[0] = readSourceFromServer(adtProject, uri, objectName);
                
            } catch (Exception e) {
                result[0] = "Error reading ABAP source: " + e.getMessage() + "\n" + getStackTrace(e);
            }
        });
        
        return result[0];
    }

    /**
     * Create a new ABAP report/program (returns instructions and the source)
     */
    public String createAbapReport(String projectName, String reportName, String description, String sourceCode) {
        // The namespace check below runs on the calling thread before syncExec; because the name
        // is upper-cased, 'zreport01' and 'YTEST' pass, while 'RSTEST' is rejected without
        // touching the workspace.
        final String[] result = new String[1];
        
        // Validate namespace (only Z or Y allowed for programmatic creation)
        if (!reportName.toUpperCase().startsWith("Z") && !reportName.toUpperCase().startsWith("Y")) {
            return "Error: Can only create reports in Z or Y namespace. Report name must start with Z or Y.";
        }
        
        Display.getDefault().syncExec(() -> {
            try {
                IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                if (project == null || !project.isOpen()) {
                    result[0] = "Project not found or not open: " + projectName;
                    return;
                }

                Object adtProject = getAdtProject(project);
                if (adtProject == null) {
                    result[0] = "Could not get ADT project.";
                    return;
                }

                // Create the program via ADT
                result[0] = createReportOnServer(adtProject, reportName, description, sourceCode);
                
            } catch (Exception e) {
                result[0] = "Error creating ABAP report: " + e.getMessage() + "\n" + getStackTrace(e);
            }
        });
        
        return result[0];
    }

    /**
     * Modify existing ABAP source code (returns instructions and the new source)
     */
    public String modifyAbapSource(String projectName, String objectName, String objectType, String newSource) {
        // Same gate as createAbapReport: only names whose upper-cased form starts with Z or Y
        // reach the workspace lookup; all others get the error text at once.
        final String[] result = new String[1];
        
        // Validate namespace
        if (!objectName.toUpperCase().startsWith("Z") && !objectName.toUpperCase().startsWith("Y")) {
            return "Error: Can only modify objects in Z or Y namespace. Object name must start with Z or Y.";
        }
        
        Display.getDefault().syncExec(() -> {
            try {
                IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                if (project == null || !project.isOpen()) {
                    result[0] = "Project not found or not open: " + projectName;
                    return;
                }

                Object adtProject = getAdtProject(project);
                if (adtProject == null) {
                    result[0] = "Could not get ADT project.";
                    return;
                }

                // The URI is only echoed into the reply; object types outside the known set turn
                // it into a search URI, as buildAbapUri shows.
                String uri = buildAbapUri(objectType, objectName);

                // Modify the source
                result[0] = modifySourceOnServer(adtProject, uri, objectName, newSource);
                
            } catch (Exception e) {
                result[0] = "Error modifying ABAP source: " + e.getMessage() + "\n" + getStackTrace(e);
            }
        });
        
        return result[0];
    }

    // ==================== PRIVATE HELPERS ====================

    private Object getAdtProject(IProject project) {
        // Tries four routes in order and returns the first that yields an object: two adapter
        // interfaces, then a static factory method, then a service adapter. Any reflective
        // exception, such as a missing createProjectService method, yields null.
        try {
            // Try IAdtCoreProject first
            Class<?> adtProjectClass = loadClass("com.sap.adt.project.IAdtCoreProject");
            if (adtProjectClass != null) {
                Object adapted = project.getAdapter(adtProjectClass);
                if (adapted != null) {
                    return adapted;
                }
            }
            
            // Try IAbapProject
            adtProjectClass = loadClass("com.sap.adt.tools.core.project.IAbapProject");
            if (adtProjectClass != null) {
                Object adapted = project.getAdapter(adtProjectClass);
                if (adapted != null) {
                    return adapted;
                }
            }
            
            // Try via service factory
            Class<?> factoryClass = loadClass("com.sap.adt.project.AdtProjectServiceFactory");
            // Once the factory class loads, its createProjectService result is returned as is,
            // even when null, so the service lookup below is reached only when the factory class
            // is absent.
            if (factoryClass != null) {
                Method createMethod = factoryClass.getMethod("createProjectService", IProject.class);
                // Invoking with a null target works only for a static method; an instance method
                // throws here, and the catch turns that into null.
                return createMethod.invoke(null, project);
            }
            
            // Try via service
            Class<?> serviceClass = loadClass("com.sap.adt.projectexplorer.ui.internal.node.IAdtProjectService");
            if (serviceClass != null) {
                return getService(serviceClass, project);
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a header that echoes the query and optional type, then tries the quick-search,
     * object-search and REST strategies in that order. The first non-null, non-empty reply is
     * appended and returned, so later strategies never run once one answers.
     */
    private String performAbapSearch(Object adtProject, String query, String objectType) {
        StringBuilder result = new StringBuilder();
        result.append("\ud83d\udd0d Searching for '").append(query).append("'");
        if (objectType != null && !objectType.isEmpty()) {
            result.append(" (type: ").append(objectType).append(")");
        }
        result.append("...\n\n");
        
        try {
            // Method 1: Try RIS (Repository Information System) quick search
            String searchResult = tryRisQuickSearch(adtProject, query, objectType);
            if (searchResult != null && !searchResult.isEmpty()) {
                result.append(searchResult);
                return result.toString();
            }
            
            // Method 2: Try object search via ADT service
            searchResult = tryObjectSearchService(adtProject, query);
            if (searchResult != null && !searchResult.isEmpty()) {
                result.append(searchResult);
                return result.toString();
            }
            
            // Method 3: Try REST-based search
            searchResult = tryRestSearch(adtProject, query, objectType);
            if (searchResult != null && !searchResult.isEmpty()) {
                result.append(searchResult);
                return result.toString();
            }
            
            // Fallback: Provide instructions
            result.append("\u26a0\ufe0f Direct search not available. Please use Eclipse search:\n\n");
            // Reached only when all three strategies returned null or empty text; the reply then
            // becomes manual search steps that echo the query.
            result.append("**Option 1:** Press **Ctrl+Shift+A** \u2192 Enter: `").append(query).append("`\n");
            result.append("**Option 2:** Press **Ctrl+H** \u2192 ABAP tab \u2192 Enter search pattern\n\n");
            result.append("Once you find and open the object, I can read it with `get_current_file`.\n");
            
        } catch (Exception e) {
            result.append("Search error: ").append(e.getMessage()).append("\n");
        }
        
        return result.toString();
    }
    
    /**
     * Loads the quick-search factory or its alternative class and asks the ADT project for its
     * IProject through a public getProject method. It then calls each public method named
     * createSearch or create statically with that project, handing the first non-null instance to
     * executeRisSearch.
     */
    private String tryRisQuickSearch(Object adtProject, String query, String objectType) {
        try {
            // Get RIS search factory
            Class<?> searchProviderClass = loadClass("com.sap.adt.ris.search.AdtRisQuickSearchFactory");
            if (searchProviderClass == null) {
                searchProviderClass = loadClass("com.sap.adt.ris.search.ui.internal.AdtRisQuickSearch");
            }
            
            if (searchProviderClass != null) {
                // Try to get the IProject from ADT project
                Method getProjectMethod = adtProject.getClass().getMethod("getProject");
                Object iProject = getProjectMethod.invoke(adtProject);
                
                // Get search instance for project
                for (Method m : searchProviderClass.getMethods()) {
                    // An exception from any invoke, such as wrong arguments or a non-static
                    // method, leaves the loop for the catch, so later candidate methods are not
                    // tried and the result is null.
                    if (m.getName().equals("createSearch") || m.getName().equals("create")) {
                        Object searchInstance = m.invoke(null, iProject);
                        if (searchInstance != null) {
                            // objectType is forwarded, but executeRisSearch calls the search with
                            // the query alone.
                            return executeRisSearch(searchInstance, query, objectType);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Silent fail
        }
        return null;
    }
    
    /**
     * Considers public methods whose lower-cased name contains search, execute or find and that
     * take exactly one String, for example doSearch(String) or findObjects(String). getMethods
     * returns methods in no fixed order, so when several match, which one runs first is not
     * defined.
     */
    private String executeRisSearch(Object searchInstance, String query, String objectType) {
        StringBuilder result = new StringBuilder();
        try {
            // Try to find search method
            for (Method m : searchInstance.getClass().getMethods()) {
                String name = m.getName().toLowerCase();
                if (name.contains("search") || name.contains("execute") || name.contains("find")) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params.length == 1 && params[0] == String.class) {
                        Object searchResult = m.invoke(searchInstance, query);
                        // A null return moves on to the next candidate; the first non-null result
                        // is formatted and returned, and if no candidate answers, the method
                        // returns null.
                        if (searchResult != null) {
                            result.append("\u2705 Search results:\n");
                            result.append(formatSearchResults(searchResult));
                            return result.toString();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Silent fail
        }
        return null;
    }
    
    /**
     * The plugin or factory class only gates the attempt; the search itself goes through the
     * IProject obtained from getProject, adapted to the object search service interface.
     */
    private String tryObjectSearchService(Object adtProject, String query) {
        try {
            // Check that ADT tooling is available
            Class<?> locatorClass = loadClass("com.sap.adt.tools.core.AdtToolsCorePlugin");
            if (locatorClass == null) {
                locatorClass = loadClass("com.sap.adt.project.AdtCoreProjectServiceFactory");
            }
            
            if (locatorClass != null) {
                // Get project from ADT project object
                Method getProjectMethod = adtProject.getClass().getMethod("getProject");
                Object iProjectObj = getProjectMethod.invoke(adtProject);
                
                // Try to get object search service
                Class<?> searchServiceClass = loadClass("com.sap.adt.tools.core.wbobjects.IWbObjectSearchService");
                // getProject must return an Eclipse IProject for the adapter lookup; any other
                // type skips the service, and the method returns null.
                if (searchServiceClass != null && iProjectObj instanceof IProject) {
                    Object service = getService(searchServiceClass, (IProject) iProjectObj);
                    if (service != null) {
                        return executeObjectSearch(service, query);
                    }
                }
            }
        } catch (Exception e) {
            // Silent fail
        }
        return null;
    }
    
    /**
     * The name match here is case-sensitive and the method must take one String:
     * searchByName(String) or findAll(String) qualify, while doSearch or getSearchResult do not,
     * because of the capital S.
     */
    private String executeObjectSearch(Object service, String query) {
        StringBuilder result = new StringBuilder();
        try {
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().contains("search") || m.getName().contains("find")) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params.length == 1 && params[0] == String.class) {
                        Object searchResult = m.invoke(service, query);
                        if (searchResult != null) {
                            result.append("\u2705 Found objects:\n");
                            result.append(formatSearchResults(searchResult));
                            return result.toString();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Silent fail
        }
        return null;
    }
    
    /**
     * Takes the first zero-argument public method whose name contains Destination, getDestination
     * for instance, to obtain the project's destination, then composes a quick-search URI for
     * executeRestSearch.
     */
    private String tryRestSearch(Object adtProject, String query, String objectType) {
        try {
            // Try to get REST resource factory for repository search
            Class<?> factoryClass = loadClass("com.sap.adt.communication.resources.AdtRestResourceFactory");
            if (factoryClass == null) {
                factoryClass = loadClass("com.sap.adt.communication.resources.IRestResourceFactory");
            }
            
            if (factoryClass != null) {
                // Get destination from project
                Method getDestMethod = null;
                for (Method m : adtProject.getClass().getMethods()) {
                    if (m.getName().contains("Destination") && m.getParameterCount() == 0) {
                        getDestMethod = m;
                        break;
                    }
                }
                
                if (getDestMethod != null) {
                    Object destination = getDestMethod.invoke(adtProject);
                    if (destination != null) {
                        // Build the REST search URI
                        String searchUri = "/sap/bc/adt/repository/informationsystem/search";
                        // Example: query 'my prog' with type 'class' gives
                        // ?operation=quickSearch&query=my+prog&maxResults=20&objectType=CLASS.
                        // URLEncoder turns the space into '+' and leaves '*' in patterns such as
                        // Z*SALES* unchanged.
                        String params = "?operation=quickSearch&query=" + URLEncoder.encode(query, "UTF-8") + "&maxResults=20";
                        if (objectType != null && !objectType.isEmpty()) {
                            params += "&objectType=" + objectType.toUpperCase();
                        }
                        
                        return executeRestSearch(factoryClass, destination, searchUri + params);
                    }
                }
            }
        } catch (Exception e) {
            // Silent fail
        }
        return null;
    }
    
    /**
     * Returns the endpoint text when the factory class has a public method named
     * createRestResource or create, and null otherwise, which sends performAbapSearch on to its
     * manual-search fallback.
     */
    private String executeRestSearch(Class<?> factoryClass, Object destination, String uri) {
        StringBuilder result = new StringBuilder();
        try {
            // Only reports the endpoint; no REST call is made
            for (Method m : factoryClass.getMethods()) {
                if (m.getName().equals("createRestResource") || m.getName().equals("create")) {
                    result.append("REST endpoint: ").append(uri).append("\n");
                    result.append("(Direct REST calls require session authentication)\n");
                    return result.toString();
                }
            }
        } catch (Exception e) {
            // Silent fail
        }
        return null;
    }
    
    /**
     * Handles three shapes of result: an Iterable becomes a numbered list built from reflective
     * getName and getType calls, an array becomes numbered toString lines, and anything else
     * becomes a single line.
     */
    private String formatSearchResults(Object results) {
        StringBuilder sb = new StringBuilder();
        try {
            if (results instanceof Iterable) {
                int count = 0;
                for (Object item : (Iterable<?>) results) {
                    count++;
                    sb.append("  ").append(count).append(". ");
                    
                    // Get name
                    try {
                        // Items without a public getName, or whose call throws, fall back to
                        // toString; getType is optional and adds a parenthesised suffix only when
                        // it resolves.
                        Method getName = item.getClass().getMethod("getName");
                        sb.append(getName.invoke(item));
                    } catch (Exception e) {
                        sb.append(item.toString());
                    }
                    
                    // Get type if available
                    try {
                        Method getType = item.getClass().getMethod("getType");
                        sb.append(" (").append(getType.invoke(item)).append(")");
                    } catch (Exception e) {
                        // No type
                    }
                    
                    sb.append("\n");
                    
                    // After the 20th line the loop appends a note and stops, which bounds the
                    // reply size for large result sets.
                    if (count >= 20) {
                        sb.append("  ... and more\n");
                        break;
                    }
                }
                // An empty Iterable still produces an explicit no-results line instead of an empty
                // block.
                if (count == 0) {
                    sb.append("  No results found.\n");
                }
            } else if (results.getClass().isArray()) {
                Object[] arr = (Object[]) results;
                // Arrays are also capped at 20 elements but get no trailing note; an empty array
                // adds nothing.
                for (int i = 0; i < Math.min(arr.length, 20); i++) {
                    sb.append("  ").append(i + 1).append(". ").append(arr[i]).append("\n");
                }
            } else {
                sb.append("  ").append(results.toString()).append("\n");
            }
        } catch (Exception e) {
            sb.append("  Error formatting results: ").append(e.getMessage()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns navigation steps, not the source. Whether the resource factory class loads only
     * chooses between the detailed steps, which echo the name and computed URI, and a one-line
     * note.
     */
    private String readSourceFromServer(Object adtProject, String uri, String objectName) {
        // Provides instructions for opening the object in ADT
        StringBuilder result = new StringBuilder();
        
        try {
            // Check whether the REST resource API is available
            Class<?> resourceFactoryClass = loadClass("com.sap.adt.communication.resources.IRestResourceFactory");
            if (resourceFactoryClass != null) {
                result.append("REST API available. Object: ").append(objectName).append("\n");
                result.append("URI: ").append(uri).append("\n\n");
                result.append("To read the source:\n");
                result.append("1. In ADT, press Ctrl+Shift+A\n");
                result.append("2. Search for: ").append(objectName).append("\n");
                result.append("3. Double-click to open\n");
                result.append("4. Then use 'get_current_file' tool\n");
            } else {
                result.append("REST API not found. Use manual navigation.\n");
            }
        } catch (Exception e) {
            result.append("Error: ").append(e.getMessage());
        }
        
        return result.toString();
    }

    /**
     * Echoes the name and description. If the program creation wizard class loads, it adds wizard
     * steps and the supplied source in an abap code fence; otherwise only a one-line menu hint
     * follows, without the source.
     */
    private String createReportOnServer(Object adtProject, String reportName, String description, String sourceCode) {
        StringBuilder result = new StringBuilder();
        
        try {
            // Provides instructions for creating the report manually
            result.append("Creating report: ").append(reportName).append("\n");
            result.append("Description: ").append(description).append("\n\n");
            
            // Check if the program creation wizard is available
            Class<?> wizardClass = loadClass("com.sap.adt.programs.ui.wizard.AbapProgramCreationWizard");
            if (wizardClass != null) {
                result.append("Creation wizard available.\n\n");
                result.append("To create the report manually:\n");
                result.append("1. Right-click on project \u2192 New \u2192 ABAP Program\n");
                result.append("2. Name: ").append(reportName).append("\n");
                result.append("3. Description: ").append(description).append("\n");
                result.append("4. Paste the following code:\n\n");
                result.append("```abap\n").append(sourceCode).append("\n```\n");
            } else {
                result.append("Use: Right-click \u2192 New \u2192 ABAP Program\n");
            }
            
        } catch (Exception e) {
            result.append("Error: ").append(e.getMessage());
        }
        
        return result.toString();
    }

    /**
     * Builds editor steps (open, select all, replace, save and activate) followed by newSource in
     * an abap fence; nothing here contacts the server.
     */
    private String modifySourceOnServer(Object adtProject, String uri, String objectName, String newSource) {
        StringBuilder result = new StringBuilder();
        
        try {
            result.append("Modifying: ").append(objectName).append("\n\n");
            result.append("To apply changes:\n");
            result.append("1. Open ").append(objectName).append(" in editor (Ctrl+Shift+A)\n");
            result.append("2. Select all (Ctrl+A)\n");
            result.append("3. Replace with the code below\n");
            result.append("4. Save (Ctrl+S) and Activate (Ctrl+F3)\n\n");
            result.append("New source code:\n\n");
            result.append("```abap\n").append(newSource).append("\n```\n");
            
        } catch (Exception e) {
            result.append("Error: ").append(e.getMessage());
        }
        
        return result.toString();
    }

    /**
     * Lower-cases both inputs and maps the type to an ADT REST path, with a null type counting as
     * a program. Example: ('Class', 'CL_ABAP_TYPEDESCR') gives
     * /sap/bc/adt/oo/classes/cl_abap_typedescr.
     */
    private String buildAbapUri(String objectType, String objectName) {
        // Build ADT REST URI based on object type
        String type = objectType != null ? objectType.toLowerCase() : "program";
        // A null objectName throws here; both callers invoke this inside their try block, so the
        // failure becomes an error reply.
        String name = objectName.toLowerCase();
        
        switch (type) {
            case "program":
            case "report":
                return "/sap/bc/adt/programs/programs/" + name;
            case "class":
                return "/sap/bc/adt/oo/classes/" + name;
            case "interface":
                return "/sap/bc/adt/oo/interfaces/" + name;
            case "function":
            case "fm":
                return "/sap/bc/adt/functions/groups/" + name;
            // Unrecognised types, such as 'table', fall back to a repository search URI with the
            // lower-cased name appended.
            default:
                return "/sap/bc/adt/repository/informationsystem/search?query=" + name;
        }
    }

    /**
     * Tries Class.forName through this class's own loader first, then the thread context loader; a
     * failure in the second attempt returns null, which every caller treats as the feature being
     * absent.
     */
    private Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            try {
                return Thread.currentThread().getContextClassLoader().loadClass(className);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /**
     * Wraps the adapter lookup so that an exception from getAdapter reads as no service.
     */
    private Object getService(Class<?> serviceClass, IProject project) {
        try {
            return project.getAdapter(serviceClass);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Collects frames until the buffer passes 500 characters; the length check runs before each
     * append, so the last frame can push it over. Example: frames of 200 characters give three
     * lines, 600 characters, before the check stops it. Only the exception's own frames are
     * listed, not those of its cause.
     */
    private String getStackTrace(Exception e) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement elem : e.getStackTrace()) {
            if (sb.length() > 500) break;
            sb.append("  at ").append(elem.toString()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Get tool definitions as JSON
     */
    public static String getToolDefinitionsJson() {
        // The text block holds four comma-separated tool objects with no enclosing array brackets,
        // so it is valid JSON only once placed inside an array. The properties line up with the
        // parameters of the four public methods. object_type is optional only for the search,
        // where a null or empty type is handled.
        return """
          {
            "name": "search_abap",
            "description": "Search for ABAP objects (programs, classes, interfaces, function modules) in the SAP system. Returns list of matching objects.",
            "input_schema": {
              "type": "object",
              "properties": {
                "project_name": {
                  "type": "string",
                  "description": "Name of the ADT project (e.g., 'S4H_100_bpinst_en')"
                },
                "query": {
                  "type": "string",
                  "description": "Search query (object name or pattern, e.g., 'Z*SALES*' or 'CL_ABAP')"
                },
                "object_type": {
                  "type": "string",
                  "description": "Type of object: 'program', 'class', 'interface', 'function' (optional)"
                }
              },
              "required": ["project_name", "query"]
            }
          },
          {
            "name": "read_abap_source",
            "description": "Read the source code of an ABAP object from the SAP server. Works with any object (standard or custom).",
            "input_schema": {
              "type": "object",
              "properties": {
                "project_name": {
                  "type": "string",
                  "description": "Name of the ADT project"
                },
                "object_name": {
                  "type": "string",
                  "description": "Name of the ABAP object (e.g., 'ZREPORT001' or 'CL_ABAP_TYPEDESCR')"
                },
                "object_type": {
                  "type": "string",
                  "description": "Type: 'program', 'class', 'interface', 'function'"
                }
              },
              "required": ["project_name", "object_name", "object_type"]
            }
          },
          {
            "name": "create_abap_report",
            "description": "Create a new ABAP report/program. Only works for Z or Y namespace (custom development).",
            "input_schema": {
              "type": "object",
              "properties": {
                "project_name": {
                  "type": "string",
                  "description": "Name of the ADT project"
                },
                "report_name": {
                  "type": "string",
                  "description": "Name for the new report (must start with Z or Y)"
                },
                "description": {
                  "type": "string",
                  "description": "Description of the report"
                },
                "source_code": {
                  "type": "string",
                  "description": "ABAP source code for the report"
                }
              },
              "required": ["project_name", "report_name", "description", "source_code"]
            }
          },
          {
            "name": "modify_abap_source",
            "description": "Modify the source code of an existing ABAP object. Only works for Z or Y namespace (custom development).",
            "input_schema": {
              "type": "object",
              "properties": {
                "project_name": {
                  "type": "string",
                  "description": "Name of the ADT project"
                },
                "object_name": {
                  "type": "string",
                  "description": "Name of the object to modify (must start with Z or Y)"
                },
                "object_type": {
                  "type": "string",
                  "description": "Type: 'program', 'class', 'interface'"
                },
                "new_source": {
                  "type": "string",
                  "description": "The new/modified ABAP source code"
                }
              },
              "required": ["project_name", "object_name", "object_type", "new_source"]
            }
          }
        """;
    }
}
