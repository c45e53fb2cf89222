/*
 * Recursive delete and an existence check; a null or empty path makes them do nothing or return
 * false.
 */
package com.talvifen.library.util;

import java.io.File;

public class FileUtil {

	public static void deleteFile(String path) {
		if (!StringUtil.isStringNullOrEmpty(path)) {
			deleteFile(new File(path));
		}
	}

	public static void deleteFile(File file) {
		// listFiles is null for plain files and missing paths, so recursion stops and the leaf is
		// deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	public static boolean fileExist(String path) {
		return !StringUtil.isStringNullOrEmpty(path) && new File(path).exists();
	}
}
