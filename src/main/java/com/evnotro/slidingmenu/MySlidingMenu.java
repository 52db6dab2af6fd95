/*
 * Builds a left-hand sliding menu over an activity's content and routes its buttons to other
 * screens. The constructor does all setup at once: it creates the menu, attaches it, inflates the
 * menu layout, then finds five buttons in that layout and gives each its own instance of one
 * shared click handler. toggle lets the host open or close the menu with animation.
 */
package com.evnotro.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.evnotro.dataui.ExListMainView;
import com.evnotro.dataui.Export;
import com.evnotro.dataui.Login;
import com.evnotro.dataui.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MySlidingMenu {//样例侧滑栏设置
	private SlidingMenu slid;
	private Button slid_but_me, slid_but_export, slid_but_sort,
			slid_but_setting, slid_but_home;
	public Context context;

	/**
	 * The context must be an Activity, since setup casts it to attach the menu; any other Context
	 * fails there with a ClassCastException.
	 */
	public MySlidingMenu(Context context) {
		super();
		this.context = context;
		setSlidingMenu();
	}

	private void setSlidingMenu() {
		slid = new SlidingMenu(context);
		slid.setMode(SlidingMenu.LEFT); // 设置SlidingMenu的滑动方式为左边的侧滑菜单
		slid.setBehindOffset(500);// 测滑菜单距离
		slid.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);// 设置触摸方式为全屏
		slid.attachToActivity((Activity) context, SlidingMenu.SLIDING_CONTENT);// 将侧滑菜单加到主界面上
		// The menu layout must be set before initSlidbut runs, because the buttons are looked up
		// inside it.
		slid.setMenu(R.layout.sligmemu);// 设置测滑界面样式
		initSlidbut();
	}

	private void initSlidbut() {
		slid_but_me = (Button) slid.findViewById(R.id.sligmemu_me_Button);
		slid_but_export = (Button) slid.findViewById(R.id.sligmemu_data_export);
		slid_but_sort = (Button) slid.findViewById(R.id.sligmemu_sort_Button);
		slid_but_setting = (Button) slid.findViewById(R.id.sligmemu_setting);
		slid_but_home = (Button) slid.findViewById(R.id.sligmemu_home_Button);
		slid_but_me.setOnClickListener(new SlidingMenuButClick());
		slid_but_export.setOnClickListener(new SlidingMenuButClick());
		slid_but_sort.setOnClickListener(new SlidingMenuButClick());
		slid_but_setting.setOnClickListener(new SlidingMenuButClick());
		slid_but_home.setOnClickListener(new SlidingMenuButClick());
	}

	public void toggle() {
		slid.toggle(true);
	}

	private class SlidingMenuButClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Home, me and export each open their own screen from the stored context.
			switch (v.getId()) {
			case R.id.sligmemu_home_Button:
				intent.setClass(context, ExListMainView.class);
				context.startActivity(intent);
				break;
			case R.id.sligmemu_me_Button:
				intent.setClass(context, Login.class);
				context.startActivity(intent);
				break;
			case R.id.sligmemu_data_export:
				intent.setClass(context, Export.class);
				context.startActivity(intent);
			}
		}
	}

}
