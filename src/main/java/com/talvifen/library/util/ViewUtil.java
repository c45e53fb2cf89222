/*
 * Static helpers for toasts, a shared alert-dialog fragment and screen measurements. Dialogs are
 * added through the activity's fragment manager under fixed tags, and showProgressDialog returns
 * its dialog so the caller can later pass it to dismissDialog.
 */
package com.talvifen.library.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;

public class ViewUtil {

	public static void toastMsg(Context context, int resId) {
		toastMsg(context, context.getString(resId));
	}

	public static void toastMsg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void toastMsg(Context context, int resId, long millis) {
		Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		toast.show();
		// new Handler() binds to the calling thread's Looper, so call this from a thread that has
		// one. Cancelling can shorten the short toast but cannot lengthen it.
		new Handler().postDelayed(toast::cancel, millis);
	}

	public static CommonAlertDialogFragment getAlertDialog(Context context, String title, String message,
														   CommonAlertDialogFragment.OnBtnClickListener okListener,
														   CommonAlertDialogFragment.OnBtnClickListener cancelListener,
														   String okText, String cancelText) {
		return CommonAlertDialogFragment.newInstance(title, message, okListener, cancelListener, okText, cancelText);
	}

	/**
	 * The context must be an Activity or the cast throws. commitAllowingStateLoss lets this run
	 * after state is saved, at the cost of the dialog not being restored.
	 */
	public static void showCommonDialog(Context context, CommonAlertDialogFragment dialog) {
		((Activity) context).getFragmentManager().beginTransaction().add(dialog, "commonDialog").commitAllowingStateLoss();
	}

	public static CommonAlertDialogFragment showProgressDialog(Activity activity) {
		CommonAlertDialogFragment dialog = getAlertDialog(activity, "", "请稍候…", null, null, "", "");
		// With no cancel button and not cancelable, the dialog stays until dismissDialog is called
		// with the returned reference.
		dialog.setCancelButtonVisible(false);
		dialog.setCancelable(false);
		activity.getFragmentManager().beginTransaction().add(dialog, "progressDialog").commitAllowingStateLoss();
		return dialog;
	}

	public static void dismissDialog(CommonAlertDialogFragment dialog) {
		if (dialog != null) {
			dialog.dismissAllowingStateLoss();
		}
	}

	public static DisplayMetrics getScreenSize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public static int getStatusBarHeight(Context context) {
		// getIdentifier returns 0 if the platform has no such dimen, and getDimensionPixelSize
		// then throws Resources.NotFoundException.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return context.getResources().getDimensionPixelSize(id);
	}
}
