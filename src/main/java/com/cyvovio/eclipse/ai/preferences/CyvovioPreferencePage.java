/*
 * Builds a grid of field editors bound to the plug-in's preference store, one per setting, in the
 * order they are added. Text, boolean, integer, file and combo editors load and save through that
 * store as usual. The masked secret fields override loading and saving so their values go to
 * SecureStore and never to the plain store. A small helper turns a list of allowed values into the
 * rows each combo needs.
 */
package com.cyvovio.eclipse.ai.preferences;

import com.cyvovio.eclipse.ai.Activator;
import com.cyvovio.eclipse.ai.security.SecureStore;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The plug-in's root preference page: the settings no other page edits. Keys and secrets go
 * through {@link SecureStore}.
 */
public class CyvovioPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * GRID puts each editor's label and control in columns. The store set here is the one every
     * non-secret editor loads from and writes back to when the page is applied.
     */
    public CyvovioPreferencePage() {
        super(GRID);
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("Cyvovio AI settings");
    }

    /**
     * Nothing to prepare here: the store is set in the constructor and the editors are made in
     * createFieldEditors.
     */
    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected void createFieldEditors() {
        // Every editor must be created on this parent, because the page lays out and manages the
        // controls placed there.
        Composite p = getFieldEditorParent();
        addField(new StringFieldEditor(PreferenceConstants.BACKEND_URL, "Backend URL:", p));
        addField(new SecretFieldEditor(PreferenceConstants.API_KEY, "API key:", p));
        addField(new StringFieldEditor(PreferenceConstants.MODEL, "Model:", p));
        addField(new BooleanFieldEditor(PreferenceConstants.SMART_ROUTING_ENABLED, "Smart routing", p));
        addField(new BooleanFieldEditor(PreferenceConstants.CACHING_ENABLED, "Prompt caching", p));
        addField(new IntegerFieldEditor(PreferenceConstants.CREDIT_LIMIT, "Credit limit:", p));
        addField(new BooleanFieldEditor(PreferenceConstants.AUTO_RENEW_ENABLED, "Auto-renew credits", p));
        addField(new FileFieldEditor(PreferenceConstants.AGENT_HOST_PATH, "Agent host program:", p));
        // A ComboFieldEditor stores the second element of the chosen row. pairs makes both
        // elements the same string, so the stored value is exactly the text shown.
        addField(new ComboFieldEditor(PreferenceConstants.AGENT_PERMISSION_MODE, "Agent permission mode:",
            pairs("default", "acceptEdits", "plan", "bypassPermissions"), p));
        addField(new BooleanFieldEditor(PreferenceConstants.BYOK_ENABLED, "Bring your own key (BYOK)", p));
        addField(new ComboFieldEditor(PreferenceConstants.BYOK_PROVIDER, "BYOK provider:",
            pairs(PreferenceConstants.BYOK_PROVIDER_ANTHROPIC, PreferenceConstants.BYOK_PROVIDER_BEDROCK,
                PreferenceConstants.BYOK_PROVIDER_LITELLM), p));
        addField(new SecretFieldEditor(PreferenceConstants.BYOK_ANTHROPIC_KEY, "Anthropic API key:", p));
        addField(new StringFieldEditor(PreferenceConstants.BYOK_BASE_URL, "Anthropic base URL:", p));
        addField(new SecretFieldEditor(PreferenceConstants.BYOK_BEDROCK_API_KEY, "Bedrock API key:", p));
        addField(new StringFieldEditor(PreferenceConstants.BYOK_BEDROCK_REGION, "Bedrock region:", p));
        addField(new StringFieldEditor(PreferenceConstants.BYOK_BEDROCK_MODEL, "Bedrock model:", p));
        addField(new StringFieldEditor(PreferenceConstants.BYOK_BEDROCK_ACCESS_KEY_ID, "Bedrock access key ID:", p));
        addField(new SecretFieldEditor(PreferenceConstants.BYOK_BEDROCK_SECRET_KEY, "Bedrock secret key:", p));
        addField(new StringFieldEditor(PreferenceConstants.BYOK_LITELLM_BASE_URL, "LiteLLM base URL:", p));
        addField(new SecretFieldEditor(PreferenceConstants.BYOK_LITELLM_API_KEY, "LiteLLM API key:", p));
    }

    /**
     * Example: pairs("a", "b") gives {{"a","a"},{"b","b"}}, with element 0 as the label and
     * element 1 as the stored value.
     */
    private static String[][] pairs(String... values) {
        String[][] out = new String[values.length][];
        for (int i = 0; i < values.length; i++) {
            out[i] = new String[] { values[i], values[i] };
        }
        return out;
    }

    /** A masked text field whose value lives in {@link SecureStore}. */
    private static class SecretFieldEditor extends StringFieldEditor {

        SecretFieldEditor(String key, String label, Composite parent) {
            super(key, label, parent);
            // The superclass has already created the text control, so this call returns that
            // control and only turns on masking.
            getTextControl(parent).setEchoChar('*');
        }

        @Override
        protected void doLoad() {
            // Replaces the default load from the preference store, so the shown value always comes
            // from SecureStore.
            getTextControl().setText(SecureStore.get(getPreferenceName()));
        }

        @Override
        protected void doStore() {
            // The value is trimmed before saving, so a pasted key with spaces or a newline around
            // it is stored without them.
            SecureStore.put(getPreferenceName(), getStringValue().trim());
        }
    }
}
