/*
 * Downloads a zip through HttpService and unpacks it into a folder under app storage. Start,
 * progress, finish and failure are reported to a DownloadListener.
 */
package com.talvifen.doorapp.util;

import android.app.Activity;

import com.talvifen.doorapp.http.*;
import com.talvifen.library.util.*;

import java.io.*;

public class DownloadUtils {

	public interface DownloadListener {
		void onStart();

		void onProgress(long currentLength);

		void onFinish(String localPath);

		void onFailure();
	}

	private Activity activity;

	public DownloadUtils(Activity activity, String url) {
		this.activity = activity;
	}

	// 下载压缩包，解压到 dirName 目录下的 fileName 文件夹
	public void downloadFile(String url, String dirName, String fileName, final DownloadListener listener) {
		final File folder = new File(CommonUtil.getFile(activity, dirName), fileName);
		// The zip sits beside the target folder with .zip appended, so folder files/dir/name
		// downloads to files/dir/name.zip.
		final File zipFile = new File(folder.getPath() + ".zip");
		listener.onStart();
		HttpService.getInstance().downloadFile(activity, new HttpListener<String>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onDoInBackground(String response) {
				// Runs on the worker: it clears the old folder, unpacks, and deletes the zip
				// whether unpacking worked or not. A rethrown IOException reaches HttpService's
				// catch and ends in onFailure.
				FileUtil.deleteFile(folder);
				try {
					FileUtils.unzip(new FileInputStream(zipFile), folder);
				} catch (IOException e) {
					throw new RuntimeException(e);
				} finally {
					zipFile.delete();
				}
			}

			@Override
			public void onSuccess(String response) {
				listener.onFinish(folder.getPath());
			}

			@Override
			public void onError(EbeiErrorCode errorCode) {
				listener.onFailure();
			}
		}, listener, url, zipFile.getPath());
	}
}
