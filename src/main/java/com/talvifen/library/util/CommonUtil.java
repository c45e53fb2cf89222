/*
 * Network check and folder helpers; both folder methods create the folder and its parents before
 * returning it.
 */
package com.talvifen.library.util;

import android.content.Context;
import android.net.*;

import java.io.File;

public class CommonUtil {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network yields null, which counts as offline.
		return info != null && info.isConnected();
	}

	public static File getFile(Context context, String dirName) {
		File dir = new File(context.getFilesDir(), dirName);
		dir.mkdirs();
		return dir;
	}

	public static File getExternalCacheFile(Context context, String dirName) {
		File dir = new File(context.getExternalCacheDir(), dirName);
		dir.mkdirs();
		return dir;
	}
}
