/*
 * Locates the offline web bundle in app storage and unpacks the bundled asset copy when index.html
 * is absent. Starts CordovaActivity on that index page.
 */
package com.talvifen.doorapp.util;

import android.content.*;
import android.os.Bundle;

import com.talvifen.doorapp.view.CordovaActivity;
import com.talvifen.library.util.CommonUtil;

import java.io.*;

// H5 离线包：10025 目录下的 10025 文件夹
public class H5Util {

	private Context context;
	private File h5Dir;

	public H5Util(Context context) {
		this.context = context;
		h5Dir = new File(CommonUtil.getFile(context, "10025"), "10025");
	}

	// 没有离线包时解压内置离线包
	public void initH5Url() {
		if (new File(h5Dir, "index.html").exists()) {
			return;
		}
		try {
			FileUtils.unzip(context.getAssets().open("10025.zip"), h5Dir);
		} catch (IOException e) {
		}
	}

	public void skipToCordovaView(String url, Bundle bundle, boolean isNewTask) {
		String page = "file://" + new File(h5Dir, "index.html").getPath();
		if (url != null) {
			page += "#/" + url;
		}
		Intent intent = new Intent(context, CordovaActivity.class);
		// The one-argument overload passes an empty bundle and no new-task flag.
		intent.putExtras(bundle);
		intent.putExtra("url", page);
		if (isNewTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public void skipToCordovaView(String url) {
		skipToCordovaView(url, new Bundle(), false);
	}
}
