package com.cyvovio.eclipse.ai;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.cyvovio.eclipse.ai.security.SecureStore;

/**
 * The plug-in's activator: owns its preference store, its icons and its entries in the Eclipse log.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.cyvovio.eclipse.ai";

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		SecureStore.migrate("cyvovio.apiKey", "cyvovio.sapPassword", "cyvovio.byok.anthropicKey",
				"cyvovio.byok.bedrock.apiKey", "cyvovio.byok.bedrock.secretKey", "cyvovio.byok.litellm.apiKey");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	/** Image descriptor for a file of this plug-in, e.g. {@code icons/send.png}. */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/** Writes an error into the Eclipse error log. */
	public static void logError(String message, Throwable t) {
		if (plugin != null) {
			plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, t));
		} else {
			ILog.get().error(message, t);
		}
	}
}
