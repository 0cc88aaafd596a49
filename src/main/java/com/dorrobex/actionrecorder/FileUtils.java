package com.dorrobex.actionrecorder;

import java.io.File;

public class FileUtils {

	/**
	 * Deletes everything inside the folder, sub-folders too; the folder itself stays.
	 */
	public static void deleteAllFiles(File root) {
		File[] files = root.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// A folder is emptied first, since File.delete fails on one that still holds
				// files.
				deleteAllFiles(f);
			}
			f.delete();
		}
	}
}
