/*
 * Alert dialog fragment with a title, a message and up to two buttons. Each button passes the
 * pressed button view and the fragment to the caller's listener.
 */
package com.talvifen.library.ui.dialog;

import android.app.*;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.talvifen.library.util.StringUtil;

public class CommonAlertDialogFragment extends DialogFragment {

	public interface OnBtnClickListener {
		void onClick(View view, CommonAlertDialogFragment dialog);
	}

	private String title;
	private String message;
	private String okText;
	private String cancelText;
	private OnBtnClickListener okListener;
	private OnBtnClickListener cancelListener;
	private boolean cancelButtonVisible = true;

	public static CommonAlertDialogFragment newInstance(String title, String message, OnBtnClickListener okListener,
														OnBtnClickListener cancelListener, String okText, String cancelText) {
		CommonAlertDialogFragment dialog = new CommonAlertDialogFragment();
		dialog.title = title;
		dialog.message = message;
		dialog.okListener = okListener;
		dialog.cancelListener = cancelListener;
		// Null or empty labels fall back to default confirm and cancel texts.
		dialog.okText = StringUtil.isStringNullOrEmpty(okText) ? "确定" : okText;
		dialog.cancelText = StringUtil.isStringNullOrEmpty(cancelText) ? "取消" : cancelText;
		return dialog;
	}

	public void setCancelButtonVisible(boolean visible) {
		cancelButtonVisible = visible;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message);
		// With no ok listener the positive button is left out entirely.
		if (okListener != null) {
			builder.setPositiveButton(okText, onClick(okListener));
		}
		// The negative button shows by default even without a listener, and pressing it then only
		// closes the dialog.
		if (cancelButtonVisible) {
			builder.setNegativeButton(cancelText, onClick(cancelListener));
		}
		return builder.create();
	}

	private DialogInterface.OnClickListener onClick(OnBtnClickListener listener) {
		return (dialog, which) -> {
			if (listener != null) {
				// getButton(which) turns the pressed button id into its view for the listener.
				listener.onClick(((AlertDialog) dialog).getButton(which), this);
			}
		};
	}
}
