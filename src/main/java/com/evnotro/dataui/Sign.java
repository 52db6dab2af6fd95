/*
 * Registers a new Bmob account from a form with a username, a password typed twice and an email.
 * The button click runs sign(), which checks the fields locally and then hands a fresh User to the
 * sign-up call. On success the callback clears the local database, saves the username in shared
 * preferences and opens ExListMainView; the back key also opens that view.
 */
package com.evnotro.dataui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.SaveListener;

import com.evnotro.beans.User;
import com.evnotro.datamag.DataMag;
import com.evnotro.slidingmenu.MySlidingMenu;
import com.evnotro.util.NetWorkUtil;
import com.evnotro.util.SharedPreferencesUtils;
import com.evnotro.util.ToastUtil;

public class Sign extends Activity  implements OnClickListener{

	/**
	 * 注册界面，需要 用户名，两次密码，邮箱
	 */
	private EditText sig_etname;
	private EditText sig_etpassword;
	private EditText etpassword_notarize;
	private EditText sig_email;
	private Button but_sign;
	/**
	 * Set to the logged-in user in onCreate, then replaced by a new instance in sign(); the
	 * success callback reads the username from that new instance.
	 */
	private User user = new User();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and setFeatureInt
		// applies the title layout after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sign);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.sign_title);
        initView();
        user = BmobUser.getCurrentUser(this, User.class);
        //加载侧滑菜单栏
        new MySlidingMenu(this);
	}
	
	private void initView(){
		sig_etname = (EditText) this.findViewById(R.id.sig_user);
		sig_etpassword = (EditText) findViewById(R.id.sig_password);
		etpassword_notarize = (EditText) findViewById(R.id.sig_password_notarize);
		sig_email = (EditText) findViewById(R.id.email);
		but_sign = (Button) findViewById(R.id.sign_but);
		but_sign.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign_but:
			sign();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 注册
	 */
	private void sign(){
		String password1 = sig_etpassword.getText().toString();
		String password2 = etpassword_notarize.getText().toString();
		String email = sig_email.getText().toString();
		NetWorkUtil netWorkUtil = new NetWorkUtil();
		if(!TextUtils.isEmpty(sig_etname.getText().toString()) && !TextUtils.isEmpty(sig_etpassword.getText().toString())){
			if(password1.equals(password2)) {
				if(netWorkUtil.isNetworkConnected(getApplicationContext())) {
					user = new User();
					if(sig_etname.getText().toString().length() >= 5 && sig_etpassword.getText().toString().length() >= 5){
						user.setUsername(sig_etname.getText().toString());
						user.setPassword(sig_etpassword.getText().toString());
						// The email is sent as typed, even when it is empty.
						user.setEmail(email);
						user.signUp(this, new SaveListener() {
							@Override
							public void onSuccess() {
								// This runs only after the server accepts the account, so a failed
								// sign-up leaves local data and preferences untouched.
								DataMag.clearDataBase(getApplicationContext());
								SharedPreferencesUtils.setPrefString(getApplicationContext(), "userName", user.getUsername());
								startActivity(new Intent(Sign.this,ExListMainView.class));
								ToastUtil.toast(Sign.this,R.string.sign_ok);
							}
							
							@Override
							public void onFailure(int arg0, String arg1) {
								ToastUtil.toast(Sign.this,R.string.sign_defeated);
							}
						});
					}else ToastUtil.toast(this,R.string.userName_Leght5);
				}
			}else ToastUtil.toast(this,R.string.two_edit_no_);
		}else ToastUtil.toast(this,R.string.userName_is_null);
	}
	
	/**
	 * Returns true for every key, so all key presses are consumed here; back opens ExListMainView
	 * as a new activity instead of closing this one.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(this,ExListMainView.class);
			startActivity(intent);
		}
		return true;
	}
}
