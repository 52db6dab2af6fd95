/*
 * Shows the logged-in Bmob user's name and email, plus a data count read from shared preferences.
 * onCreate sets the custom title, binds the views, fills them through setText and then attaches
 * the sliding menu.
 */
package com.evnotro.dataui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import cn.bmob.v3.BmobUser;

import com.evnotro.beans.User;
import com.evnotro.slidingmenu.MySlidingMenu;
import com.evnotro.util.SharedPreferencesUtils;

public class UserInfo extends Activity {

	private TextView username;
	private TextView email;
	private TextView dataCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.userinfo);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.userinfo_title);
		initView();
		//加载侧滑菜单栏
		new MySlidingMenu(this);
	}
	
	public void initView(){
		username = (TextView) findViewById(R.id.userinfo_name);
		email = (TextView) findViewById(R.id.userinfo_email);
		dataCount = (TextView) findViewById(R.id.userinfo_dataCount);
		setText();
	}
	
	/**
	 * 设置数据到上面的控件
	 */
	public void setText(){
		User u = BmobUser.getCurrentUser(this, User.class);
		username.setText(u.getUsername());
		// The count is stored as a string under "dataCount" and shows as empty when no value is
		// saved.
		dataCount.setText(SharedPreferencesUtils.getPrefString(this, "dataCount", ""));
		// A null email shows the no_setEmail text instead; an empty string is still shown as it
		// is.
		if (u.getEmail() != null) {
			email.setText(u.getEmail());
		}else {
			email.setText(R.string.no_setEmail);
		}
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means the screen is rebuilt, with fresh values, each time it is opened
		// again.
		finish();
	}

	/**
	 * Consumes every key; back starts ExListMainView instead of returning to the previous screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent intent = new Intent();
			intent.setClass(this, ExListMainView.class);
			startActivity(intent);
		}
		return true;
	}
}
