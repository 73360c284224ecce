package com.cyvovio.eclipse.ai;

import java.io.File;

/**
 * The plug-in's own folders: {@code ~/.cyvovio/data} for what it keeps, {@code ~/.cyvovio/logs} for its logs.
 */
public final class CyvovioConstants {

	private CyvovioConstants() {
	}

	public static String getDataDir() {
		return dir("data");
	}

	public static String getLogDir() {
		return dir("logs");
	}

	private static String dir(String name) {
		File dir = new File(System.getProperty("user.home"), ".cyvovio" + File.separator + name);
		dir.mkdirs();
		return dir.getPath();
	}
}
