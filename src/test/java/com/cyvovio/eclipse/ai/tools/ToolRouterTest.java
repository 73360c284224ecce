package com.cyvovio.eclipse.ai.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

import com.cyvovio.eclipse.ai.StubBackend;
import com.cyvovio.eclipse.ai.TestPrefs;

class ToolRouterTest {

    private final ToolRouter router = ToolRouter.getInstance();

    private String run(String tool, String input) {
        return router.routeAndExecute(tool, input, "toolu_test", "test");
    }

    @Test
    void subAgentIsSpawnedWaitedForAndItsResultRead() throws Exception {
        try (StubBackend backend = new StubBackend()) {
            PreferenceStore prefs = TestPrefs.install();
            prefs.setValue("cyvovio.byok.baseUrl", backend.url);
            prefs.setValue("cyvovio.apiKey", "sk-local-direct-7d1e4a09b2c35f68");

            String spawned = run("spawn_agent", "{\"description\":\"greet\",\"prompt\":\"say hi\"}");
            String id = spawned.replaceAll("(?s).*agent_id \"([^\"]+)\".*", "$1");
            String waited = run("wait_for_agent", "{\"agent_id\":\"" + id + "\",\"timeout_seconds\":\"20\"}");

            assertTrue(waited.contains("State: completed"), waited);
            assertTrue(waited.contains("You asked: \"say hi\""), waited);
            assertEquals(waited.replaceAll("Duration: \\d+s", ""), run("get_agent_result", "{\"agent_id\":\"" + id + "\"}")
                    .replaceAll("Duration: \\d+s", ""));
            assertTrue(run("list_agents", "{}").contains(id + " [DONE"));
        }
    }

    @Test
    void unknownToolIsNamedBack() {
        assertEquals("Unknown tool: no_such_tool", run("no_such_tool", "{}"));
    }
}
