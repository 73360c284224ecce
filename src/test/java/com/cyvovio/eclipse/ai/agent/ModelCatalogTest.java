/*
 * Checks that ModelCatalog.fetch lists the models the stub backend serves for the configured key,
 * and returns an empty list when the backend gives none.
 */
package com.cyvovio.eclipse.ai.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

import com.cyvovio.eclipse.ai.StubBackend;
import com.cyvovio.eclipse.ai.TestPrefs;

class ModelCatalogTest {

    @Test
    void modelsComeFromTheBackendWithTheUsersKey() throws Exception {
        try (StubBackend backend = new StubBackend()) {
            PreferenceStore prefs = TestPrefs.install();
            // A trailing slash is added to the URL, and fetch must still reach the models
            // endpoint.
            prefs.setValue("cyvovio.backendUrl", backend.url + "/");
            prefs.setValue("cyvovio.apiKey", "ori_5a7c0d2e9b4f4c1a8e3d6b0f2a9c7e15");

            List<String[]> models = ModelCatalog.fetch();
            assertEquals(3, models.size());
            // Each entry is an id followed by its display name.
            assertArrayEquals(new String[] {"claude-sonnet-4-5-20250929", "Claude Sonnet 4.5"}, models.get(0));

            // With a different key the same call yields an empty list rather than throwing.
            prefs.setValue("cyvovio.apiKey", "ori_00000000000000000000000000000000");
            assertTrue(ModelCatalog.fetch().isEmpty());
        }
    }
}
