package com.tencent.stat;

import android.content.Context;
import android.util.Log;

// Stand-in for the analytics SDK (no registry serves it): logs what it would report.
public class StatService {

	public static void startStatService(Context context) {
		Log.i("StatService", "start " + context.getPackageName());
	}

	public static void reportAccount(Context context, String account) {
		Log.i("StatService", "account " + account);
	}
}
