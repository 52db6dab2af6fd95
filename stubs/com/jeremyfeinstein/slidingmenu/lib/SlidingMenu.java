// Stand-in for the SlidingMenu library's SlidingMenu: a FrameLayout that takes over the
// activity's content ("above") and lays the menu ("behind") over it when toggled open. No
// dragging or animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps the activity's content in the above layer and overlays the inflated menu on it when
 * toggled, keeping behindOffset pixels of content uncovered at the right.
 */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private FrameLayout above;
	private FrameLayout behind;
	// 菜单打开时内容仍露出的宽度（px）
	private int behindOffset;

	public SlidingMenu(Context context) {
		super(context);
		above = new FrameLayout(context);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind = new FrameLayout(context);
		// 菜单盖住的部分不把点击传给下面的内容
		behind.setClickable(true);
		behind.setVisibility(View.GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	// 只有左侧菜单
	public void setMode(int mode) {
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		requestLayout();
	}

	// 不支持拖动，菜单只由 toggle 打开和关闭
	public void setTouchModeAbove(int mode) {
	}

	// 把界面当前的内容移到菜单的上层，再把菜单放进界面
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored, so SLIDING_WINDOW still wraps only the content view, unlike the
		// library, which wraps the window decor.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int res) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, behind, true);
	}

	// 打开或关闭菜单，不播放动画
	public void toggle(boolean animate) {
		behind.setVisibility(behind.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 屏幕比露出宽度还窄时，菜单盖住整个屏幕
		int width = MeasureSpec.getSize(widthMeasureSpec);
		((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset < width ? behindOffset : 0;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
