/*
 * Tests the shared tool router by calling it the way a model's tool call would: each test passes a
 * tool name and a JSON input through run and checks the text that comes back. The sub-agent test
 * points the preferences at a StubBackend, spawns an agent, takes its id out of the reply and uses
 * that id with the wait, result and list tools. The scaffold test checks each relative import in
 * the React template against the template's own file map.
 */
package com.cyvovio.eclipse.ai.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

import com.cyvovio.eclipse.ai.StubBackend;
import com.cyvovio.eclipse.ai.TestPrefs;

class ToolRouterTest {

    /**
     * getInstance returns one router for every test, so an agent spawned in one test is still
     * there when list_agents runs later.
     */
    private final ToolRouter router = ToolRouter.getInstance();

    private String run(String tool, String input) {
        // Every call passes the same tool-use id and "test" as the last argument, so results
        // differ only by tool name and input.
        return router.routeAndExecute(tool, input, "toolu_test", "test");
    }

    @Test
    void subAgentIsSpawnedWaitedForAndItsResultRead() throws Exception {
        try (StubBackend backend = new StubBackend()) {
            PreferenceStore prefs = TestPrefs.install();
            prefs.setValue("cyvovio.byok.baseUrl", backend.url);
            prefs.setValue("cyvovio.apiKey", "sk-local-direct-7d1e4a09b2c35f68");

            String spawned = run("spawn_agent", "{\"description\":\"greet\",\"prompt\":\"say hi\"}");
            // (?s) lets the dots match across line breaks, and the group keeps the quoted text
            // after agent_id. If the reply has no such text, replaceAll returns the whole reply
            // and the wait below is sent a wrong id.
            String id = spawned.replaceAll("(?s).*agent_id \"([^\"]+)\".*", "$1");
            String waited = run("wait_for_agent", "{\"agent_id\":\"" + id + "\",\"timeout_seconds\":\"20\"}");

            assertTrue(waited.contains("State: completed"), waited);
            assertTrue(waited.contains("You asked: \"say hi\""), waited);
            // The wait and the result are read at different moments, so their elapsed seconds can
            // differ; both Duration values are removed before the texts are compared.
            assertEquals(waited.replaceAll("Duration: \\d+s", ""), run("get_agent_result", "{\"agent_id\":\"" + id + "\"}")
                    .replaceAll("Duration: \\d+s", ""));
            assertTrue(run("list_agents", "{}").contains(id + " [DONE"));
        }
    }

    @Test
    void unknownToolIsNamedBackAndTheAbapSearchReachesAdt() {
        assertEquals("Unknown tool: no_such_tool", run("no_such_tool", "{}"));
        // without a workbench the ADT search itself reports why it can't run
        String found = run("search_abap", "{\"project_name\":\"DEV\",\"query\":\"ZCL_*\"}");
        assertTrue(found.startsWith("Error searching ABAP objects:") || found.startsWith("Project not found"), found);
    }

    @Test
    void reactScaffoldImportsOnlyFilesItWrites() {
        Map<String, String> files = ProjectTemplates.getReactTemplate("demo");
        files.forEach((name, text) -> {
            // dir keeps everything up to and including the last slash, for example "src/" for
            // "src/App.jsx". For a file at the root, lastIndexOf returns -1 and dir is "".
            String dir = name.substring(0, name.lastIndexOf('/') + 1);
            Matcher m = Pattern.compile("import (?:.+ from )?'\\./([^']+)'").matcher(text);
            while (m.find()) {
                String target = dir + m.group(1);
                // An import of './App' from "src/main.jsx" becomes "src/App" and passes if that
                // key exists as it is or with .jsx or .js added.
                assertTrue(Stream.of("", ".jsx", ".js").anyMatch(ext -> files.containsKey(target + ext)), name + ": " + m.group());
            }
        });
    }
}
