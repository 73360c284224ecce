package com.cyvovio.eclipse.ai;

import java.lang.reflect.Field;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;

import com.cyvovio.eclipse.ai.preferences.PreferenceInitializer;

/** Test helper: gives the plug-in an Activator with an in-memory preference store holding its defaults. */
public final class TestPrefs {

	private TestPrefs() {
	}

	public static PreferenceStore install() {
		try {
			Activator activator = new Activator();
			PreferenceStore store = new PreferenceStore();
			Field prefs = AbstractUIPlugin.class.getDeclaredField("preferenceStore");
			prefs.setAccessible(true);
			prefs.set(activator, store);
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
