/*
 * Wraps the WeChat SDK: each getInstance builds and registers a new API object for the configured
 * app id. doLogin asks for user-info authorization.
 */
package com.talvifen.doorapp.wechat;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.talvifen.doorapp.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.*;

public class WechatShareManager {

	private IWXAPI api;

	private WechatShareManager(Context context) {
		String appId = context.getString(R.string.wechat_app_id);
		api = WXAPIFactory.createWXAPI(context, appId, true);
		api.registerApp(appId);
	}

	public static WechatShareManager getInstance(Context context) {
		return new WechatShareManager(context);
	}

	public static boolean isWeixinAvilible(Context context) {
		// Scans every installed package for the WeChat package name and returns true on the first
		// match.
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			if ("com.tencent.mm".equals(info.packageName)) {
				return true;
			}
		}
		return false;
	}

	// 请求微信授权，结果由 WXEntryActivity 广播
	public void doLogin() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		api.sendReq(req);
	}
}
