/*
 * Creates common dialogs. Both ShowLoadDialog overloads build a cancelable spinner progress dialog
 * on the context passed in, not the stored one, and differ only in their message; ErrorDialog uses
 * the stored context to show a timeout alert whose one button dismisses it.
 */
package com.evnotro.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evnotro.dataui.R;

public class MyDialog {
	Context context;

	public MyDialog(Context context) {
		super();
		this.context = context;
	}

	/**
	 * The dialog is returned already showing, so the caller keeps it to dismiss once loading ends.
	 */
	public ProgressDialog ShowLoadDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(R.string.lodingData);
		dialog.setMessage("Loding");
		dialog.setIcon(R.drawable.icon);
		dialog.setCancelable(true);
		dialog.setIndeterminate(false);
		dialog.show();
		return dialog;

	}

	public ProgressDialog ShowLoadDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(R.string.lodingData);
		dialog.setMessage(msg);
		dialog.setIcon(R.drawable.icon);
		dialog.setCancelable(true);
		dialog.setIndeterminate(false);
		dialog.show();
		return dialog;

	}

	/**
	 * Builds and shows the alert in one chain, so nothing is returned to the caller.
	 */
	public void ErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("连接超时...");
		builder.setTitle("错误");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}
}
