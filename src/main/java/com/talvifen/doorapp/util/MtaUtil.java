/*
 * Thin wrappers over the StatService statistics library for starting statistics and reporting the
 * logged-in account.
 */
package com.talvifen.doorapp.util;

import android.content.Context;

import com.tencent.stat.StatService;

// 统计
public class MtaUtil {

	public static void startMTA(Context context) {
		StatService.startStatService(context);
	}

	public static void doLogin(Context context, String account) {
		StatService.reportAccount(context, account);
	}
}
