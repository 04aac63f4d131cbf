package com.elvivo.neomobile.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {
	/**
	 * A relative file is taken from baseDir; an absolute one is kept, and no file gives baseDir.
	 */
	public static File resolve(File baseDir, File file) {
		if (file == null) {
			return baseDir;
		}
		return file.isAbsolute() ? file : new File(baseDir, file.getPath());
	}

	public static void deleteIfExists(File file) throws IOException {
		if (file.exists()) {
			delete(file);
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void delete(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		if (!file.delete()) {
			throw new IOException("Cannot delete " + file);
		}
	}
}
