/*
 * Wraps a context to read string resources and to set up styled animated dialogs. ShowDialog fills
 * a NiftyDialogBuilder with a flip effect, white title and message, the app icon, OK and Cancel
 * buttons and a custom view, then returns it unshown, so the caller attaches button handlers and
 * shows it.
 */
package com.evnotro.util;

import android.content.Context;

import com.evnotro.dataui.R;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

public class OtherUtil {
	Context context;

	public OtherUtil(Context context) {
		super();
		this.context = context;
	}

	private NiftyDialogBuilder dialogBuilder;
	private Effectstype effect;

	// 获取字符串
	public String getResString(int id) {
		return context.getResources().getString(id);
	}

	public NiftyDialogBuilder ShowDialog(CharSequence title, int msg) {
		effect = Effectstype.Fliph;
		dialogBuilder = new NiftyDialogBuilder(context, R.style.dialog_untran);
		dialogBuilder
				.withTitle(title)
				.withTitleColor("#FFFFFF")
				.withDividerColor("#11000000")
				.withMessage(msg)
				.withMessageColor("#FFFFFF")
				.withIcon(
						context.getResources().getDrawable(R.drawable.icon))
				.isCancelableOnTouchOutside(true)
				.withDuration(700)
				.withEffect(effect)
				.withButton1Text("OK")
				.withButton2Text("Cancel")
				.setCustomView(R.layout.custom_view, context);
		return dialogBuilder;

	}

}
