/*
 * Static helpers that show a short toast with a custom background, placed near the top center of
 * the screen; one overload takes a string resource id, the other plain text.
 */
package com.evnotro.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.evnotro.dataui.R;

public class ToastUtil {
	public static void toast(Context context, int id) {
		Toast toast = Toast.makeText(context, id, Toast.LENGTH_SHORT);
		View toastView = toast.getView();

		toastView.setBackgroundResource(R.drawable.toast);
		// The 270 is a pixel offset down from the top edge.
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 270);// 控制位置
		toast.setView(toastView);
		toast.show();
	}

	public static void toast(Context context, String s) {
		Toast toast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
		View toastView = toast.getView();
		toastView.setBackgroundResource(R.drawable.toast);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 270);// 控制位置
		toast.setView(toastView);
		toast.show();
	}
}
