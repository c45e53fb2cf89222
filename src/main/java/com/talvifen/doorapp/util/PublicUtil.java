/*
 * Shared app helpers for status bar colour, logout, a once-per-process update check and MIME
 * lookup by file extension. Logout clears the stored token and marks the saved user logged out in
 * the database. It then restarts at LoginActivity in a fresh task.
 */
package com.talvifen.doorapp.util;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.http.*;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.doorapp.view.homepage.bean.UpdateBean;
import com.talvifen.library.util.*;

public class PublicUtil {

	// 本进程(Application)已检查过版本
	private static Application versionCheckedApp;

	public static void initStatusBar(Activity activity, int colorRes) {
		activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
	}

	public static void doLogout(Context context) {
		SPManager sp = SPManager.getInstance(context);
		// The token is set to empty rather than removed, so SPManager.get returns an empty string
		// instead of a caller's default.
		sp.put("token", "");
		sp.put("isLoginOffline", true);
		User user = EbeiApplication.getUser();
		if (user != null) {
			user.setLoginStatus("0");
			UserDao.getInstance().insertOrUpdate(user);
		}
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra("isLogout", true);
		// NEW_TASK with CLEAR_TASK drops every existing activity, so back cannot return to
		// logged-in screens. NEW_TASK also allows starting from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	public static void checkVersionOnce(Activity activity) {
		// A new process brings a new Application object, so the check runs once per process and
		// runs again after a restart.
		if (versionCheckedApp == activity.getApplication()) {
			return;
		}
		versionCheckedApp = activity.getApplication();
		HttpService.getInstance().executeHttp(activity,
				HttpService.getInstance().getRxUpdateGsonRetrofit().create(HttpCommonServiceRx.class)
						.getH5UpdateInfo(activity.getPackageName()), new HttpListener<UpdateBean>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(UpdateBean response) {
				UpdateBean.AppPack appPack = response.getRetData().getAppPack();
				String versionName;
				try {
					versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					return;
				}
				// Versions compare as strings, character by character. Server 2.1 against
				// installed 2.0 is positive and shows the dialog, while an equal string returns.
				if (appPack.getVersion().compareTo(versionName) <= 0) {
					return;
				}
				ViewUtil.showCommonDialog(activity, ViewUtil.getAlertDialog(activity, "", "发现新版本 " + appPack.getVersion(), (view, dialog) -> {
					ViewUtil.dismissDialog(dialog);
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appPack.getPackageUrl())));
				}, null, "更新", ""));
			}

			@Override
			public void onError(EbeiErrorCode errorCode) {
			}
		}, UpdateBean.class, false);
	}

	public static String getMimeType(String path) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
	}
}
