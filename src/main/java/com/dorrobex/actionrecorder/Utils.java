/*
 * Reads a whole file into memory with a single read call and returns it as a Base64 string using
 * Android's DEFAULT flags, which wrap lines.
 */
package com.dorrobex.actionrecorder;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;

public class Utils {
	
	public static String encodeBase64File(String path) throws Exception {
		File file = new File(path);
		FileInputStream inputFile = new FileInputStream(file);
		byte[] buffer = new byte[(int) file.length()];
		inputFile.read(buffer);
		inputFile.close();
		return Base64.encodeToString(buffer, Base64.DEFAULT);
	}
}
