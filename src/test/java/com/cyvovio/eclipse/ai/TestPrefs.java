package com.cyvovio.eclipse.ai;

import java.lang.reflect.Field;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

import com.cyvovio.eclipse.ai.preferences.PreferenceInitializer;

/** Test helper: gives the plug-in an Activator with an in-memory preference store holding its defaults. */
public final class TestPrefs {

	private TestPrefs() {
	}

	public static PreferenceStore install() {
		try {
			PreferenceStore store = new PreferenceStore();
			// AbstractUIPlugin's own field is typed ScopedPreferenceStore, so the store is handed out instead
			Activator activator = new Activator() {
				@Override
				public IPreferenceStore getPreferenceStore() {
					return store;
				}
			};
			Field plugin = Activator.class.getDeclaredField("plugin");
			plugin.setAccessible(true);
			plugin.set(null, activator);
			new PreferenceInitializer().initializeDefaultPreferences();
			return store;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
