/*
 * File-size formatting and zip extraction helpers.
 */
package com.talvifen.doorapp.util;

import java.io.*;
import java.util.Locale;
import java.util.zip.*;

public class FileUtils {

	public static String formatFileLen(long length) {
		// Divides by 1024 and keeps one decimal, so 1536 gives 1.5KB.
		return String.format(Locale.US, "%.1fKB", length / 1024f);
	}

	public static void unzip(InputStream input, File dir) throws IOException {
		ZipInputStream zip = new ZipInputStream(input);
		byte[] buffer = new byte[8192];
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			// Entry names resolve under dir as given, keeping the archive's folder layout.
			File file = new File(dir, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
				continue;
			}
			// Parent folders are created because an entry can arrive before, or without, its
			// directory entry.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			int count;
			while ((count = zip.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
		}
		zip.close();
	}
}
