/*
 * Checks, without starting the plug-in, that META-INF/MANIFEST.MF names a Bundle-Activator class
 * implementing BundleActivator, and that every class attribute in plugin.xml on a tag listed in
 * TYPES names a class assignable to that tag's type. Both files are read relative to the working
 * directory.
 */
package com.cyvovio.eclipse.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleActivator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The plug-in starts only when its manifest and every class plugin.xml names exist and fit their extension points. */
class PluginXmlTest {

	/**
	 * Maps a plugin.xml tag name to the type its class must extend or implement; elements with any
	 * other tag, or with no class attribute, are skipped.
	 */
	private static final Map<String, String> TYPES = Map.of(
			"initializer", "org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer",
			"view", "org.eclipse.ui.IViewPart",
			"handler", "org.eclipse.core.commands.IHandler",
			"page", "org.eclipse.ui.IWorkbenchPreferencePage");

	@Test
	void everyClassTheBundleNamesLoadsAndFitsItsExtensionPoint() throws Exception {
		Manifest mf = new Manifest(new FileInputStream("META-INF/MANIFEST.MF"));
		String activator = mf.getMainAttributes().getValue("Bundle-Activator");
		assertTrue(BundleActivator.class.isAssignableFrom(Class.forName(activator)), activator);

		NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("plugin.xml")).getElementsByTagName("*");
		int checked = 0;
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			String cls = e.getAttribute("class");
			String type = TYPES.get(e.getTagName());
			if (cls.isEmpty() || type == null) continue;
			// Loaded without initialization, so no static initializer of a UI class runs during
			// the test.
			Class<?> c = Class.forName(cls, false, getClass().getClassLoader());
			assertTrue(Class.forName(type).isAssignableFrom(c), cls + " is no " + type);
			checked++;
		}
		// Fails when no element matched, so a plugin.xml whose tags no longer fit TYPES cannot
		// pass silently.
		assertTrue(checked > 0, "plugin.xml names no class");
	}
}
