// Stand-in for the NiftyDialog library's NiftyDialogBuilder: a plain Dialog built in code, with
// the chained calls the screens make. It shows the title, icon, message, custom view and two
// buttons; the effect and duration are not played.
package com.lidynast.customdialog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NiftyDialogBuilder extends Dialog {
	private ImageView icon;
	private TextView title;
	private View divider;
	private TextView message;
	private FrameLayout customPanel;
	private Button button1;
	private Button button2;

	public NiftyDialogBuilder(Context context, int theme) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.parseColor("#333333"));
		content.setPadding(20, 20, 20, 20);

		LinearLayout titleRow = new LinearLayout(context);
		titleRow.setOrientation(LinearLayout.HORIZONTAL);
		icon = new ImageView(context);
		titleRow.addView(icon, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		title = new TextView(context);
		title.setTextSize(20);
		title.setPadding(10, 0, 0, 0);
		titleRow.addView(title, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		content.addView(titleRow);

		divider = new View(context);
		content.addView(divider, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));

		message = new TextView(context);
		message.setPadding(0, 10, 0, 10);
		content.addView(message);

		customPanel = new FrameLayout(context);
		content.addView(customPanel, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		button1 = new Button(context);
		buttonRow.addView(button1, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		button2 = new Button(context);
		buttonRow.addView(button2, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		content.addView(buttonRow);

		setContentView(content);
	}

	public NiftyDialogBuilder withTitle(CharSequence title) {
		this.title.setText(title);
		return this;
	}

	public NiftyDialogBuilder withTitleColor(String colorString) {
		title.setTextColor(Color.parseColor(colorString));
		return this;
	}

	public NiftyDialogBuilder withDividerColor(String colorString) {
		divider.setBackgroundColor(Color.parseColor(colorString));
		return this;
	}

	public NiftyDialogBuilder withMessage(int textResId) {
		message.setText(textResId);
		return this;
	}

	public NiftyDialogBuilder withMessageColor(String colorString) {
		message.setTextColor(Color.parseColor(colorString));
		return this;
	}

	public NiftyDialogBuilder withIcon(Drawable icon) {
		this.icon.setImageDrawable(icon);
		return this;
	}

	public NiftyDialogBuilder isCancelableOnTouchOutside(boolean cancelable) {
		setCanceledOnTouchOutside(cancelable);
		return this;
	}

	// 动画时长，替身不播放动画
	public NiftyDialogBuilder withDuration(int duration) {
		return this;
	}

	// 动画效果，替身不播放动画
	public NiftyDialogBuilder withEffect(Effectstype type) {
		return this;
	}

	public NiftyDialogBuilder withButton1Text(CharSequence text) {
		button1.setText(text);
		return this;
	}

	public NiftyDialogBuilder withButton2Text(CharSequence text) {
		button2.setText(text);
		return this;
	}

	public NiftyDialogBuilder setCustomView(int resId, Context context) {
		View view = LayoutInflater.from(context).inflate(resId, customPanel, false);
		return setCustomView(view, context);
	}

	// 再次设置时替换上一个自定义视图
	public NiftyDialogBuilder setCustomView(View view, Context context) {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		customPanel.removeAllViews();
		customPanel.addView(view);
		return this;
	}

	public NiftyDialogBuilder setButton1Click(View.OnClickListener click) {
		button1.setOnClickListener(click);
		return this;
	}

	public NiftyDialogBuilder setButton2Click(View.OnClickListener click) {
		button2.setOnClickListener(click);
		return this;
	}
}
