/*
 * Runs the account screen, showing a sign-in form or, when BmobUser has a cached user, an account
 * panel with name, email, data count and a feedback box; showView picks between them on create and
 * on restart. Signing in calls BmobUser.login, stores the name and email in shared preferences,
 * then findData clears the local table, queries the user's related Data rows and copies each into
 * DataMag on a worker thread. That thread reports through the handler, which updates the progress
 * dialog and, on its finish message, opens ExListMainView and ends this activity. The panel can
 * also set an email, request a password reset mail, send feedback and log out, which deletes the
 * local database and swaps back to the sign-in form.
 */
package com.evnotro.dataui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.ResetPasswordListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.evnotro.OtherFlag.Flag;
import com.evnotro.beans.Data;
import com.evnotro.beans.FreeBack;
import com.evnotro.beans.User;
import com.evnotro.datamag.CityData;
import com.evnotro.datamag.DataMag;
import com.evnotro.slidingmenu.MySlidingMenu;
import com.evnotro.util.MyDialog;
import com.evnotro.util.NetWorkUtil;
import com.evnotro.util.OtherUtil;
import com.evnotro.util.SharedPreferencesUtils;
import com.evnotro.util.ToastUtil;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Login extends Activity implements OnClickListener {

	//*************LOgin登录界面声明变量******************
	private EditText login_username,
			login_password;
	/**
	 * Widgets of the sign-in layout, bound in initViewNoLogin; they stay null while the account
	 * panel is shown.
	 */
	private Button login, sign, freeBut;
	private ImageButton user_head;
	private EditText freeEditText;
	//************************************************************
	//*****************登录成功后界面声明的变量*************
	private TextView alt_passWord, userEmail, loged_dataCount, username;
	/**
	 * Widgets of the account panel layout, bound in initViewLogined.
	 */
	private Button loginOut, export,logined_Freeback;
	private ListView listView;
	private EditText loged_freeback_text;
	//**************************************************************
	// 动画效果包含
	private Effectstype effect;
	// 对话框
	private ProgressDialog dialog;
	/**
	 * Rebuilt each time alter_email or alter_passWord opens, so button callbacks cancel the dialog
	 * that is currently shown.
	 */
	private NiftyDialogBuilder dialogBuilder;
	// dialog里的控件
	private EditText dialog_edEmail, dialog_edPassword;

	/**
	 * Refreshed from BmobUser in onCreate, showUserName and findData, and set to null on logout;
	 * sendFreeBack and alter_passWord read it.
	 */
	User user = new User();

	/**
	 * One list row, so position 0 in the item click handler is the only case handled.
	 */
	String listdata[] = { "账号信息" };
	boolean passworkCorrect = false;
	// 网络连接测试
	NetWorkUtil netUtil = new NetWorkUtil();

	//更新对话框的数据条数
	Handler handler = new Handler() {
		// Messages with arg1 == 1 end loading; any other message with arg2 == 0 is a progress tick
		// whose obj holds the total row count. For example, with 3 rows the dialog shows 1/3, 2/3,
		// 3/3 before the finish message opens the main list.
		@Override
		public void handleMessage(Message msg) {
			// 数据全部保存完毕，进入主界面
			if (msg.arg1 == 1) {
				// Reset so a later download counts from zero again.
				dialogCount = 0;
				dialog.cancel();
				Intent intent = new Intent();
				intent.setClass(Login.this, ExListMainView.class);
				startActivity(intent);
				finish();
			} else {
				if (msg.arg2 == 0) {
					dialog.setMessage("Loading...\n" + dialogCount + "/" + msg.obj);
				}
			}
		}
	};

	/**
	 * Counts down from the downloaded row count once per row that DataMag accepts; reaching 0
	 * triggers the finish message.
	 */
	public int datacount = 0;
	/**
	 * Counts up once per saved row and feeds the "N/total" progress text.
	 */
	private int dialogCount = 0;
	DataMag dataMag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before showView calls setContentView, and setFeatureInt
		// only after it, as Android requires for custom titles.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(R.string.loading_data);
		dialog.setMessage("Loading...");
		dialog.setIcon(R.drawable.icon);
		// Not cancelable, so the spinner stays until the handler's finish message or onError
		// cancels it.
		dialog.setCancelable(false);
		dialog.setIndeterminate(false);
		dialogBuilder = new NiftyDialogBuilder(this, R.style.dialog_untran);

		this.showView();
		// 设置标题样式login_title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.login_title);
		dataMag = new DataMag(this);

		//获取当前用户
		user = BmobUser.getCurrentUser(this, User.class);
		new MySlidingMenu(this);
	}

	// 初始化登录界面的数据
	private void initViewNoLogin() {

		login_username = (EditText) findViewById(R.id.userName);
		login_password = (EditText) findViewById(R.id.password);
		login = (Button) findViewById(R.id.login);
		sign = (Button) findViewById(R.id.signs);

		freeBut = (Button) this.findViewById(R.id.freebackBut);
		freeEditText = (EditText) this.findViewById(R.id.freeContent);
		sign.setOnClickListener(this);
		login.setOnClickListener(this);
		freeBut.setOnClickListener(this);
	}

	// 初始化登录成功后的数据采集图
	public void initViewLogined() {
		export = (Button) findViewById(R.id.export);
		user_head = (ImageButton) findViewById(R.id.userHead);
		username = (TextView) findViewById(R.id.loged_userName);
		loged_freeback_text = (EditText) findViewById(R.id.loged_freebackText);
		logined_Freeback = (Button) findViewById(R.id.logined_freebackBut);
		loged_dataCount = (TextView) findViewById(R.id.loged_dataCount);
		loginOut = (Button) findViewById(R.id.login_out);
		alt_passWord = (TextView) findViewById(R.id.alt_passWord);
		userEmail = (TextView) findViewById(R.id.user_email);

		listView = (ListView) findViewById(R.id.log_list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listdata));
		alt_passWord.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		alt_passWord.setOnClickListener(this);
		loginOut.setOnClickListener(this);
		logined_Freeback.setOnClickListener(this);
		export.setOnClickListener(this);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
				Intent intent;
				switch (postion) {
				case 0:
					intent = new Intent(Login.this, UserInfo.class);
					startActivity(intent);
					break;
				}
			}
		});
	}

	// 界面显示
	public void showView() {

		// The cached Bmob user decides the layout: present means the account panel, absent means
		// the sign-in form.
		BmobUser bmobUser = BmobUser.getCurrentUser(this);
		if (bmobUser != null) {

			setContentView(R.layout.logined);
			this.initViewLogined();

			// 设置头像
			user_head.setImageResource(R.drawable.logined);

			this.showUserName();
		} else {
			setContentView(R.layout.login);
			this.initViewNoLogin();
		}
	}

	@Override
	protected void onRestart() {
		// Rebuilding the view here makes the screen reflect a login or logout that happened while
		// it was stopped.
		showView();
		super.onRestart();
	}

	// 设置登录界面的用户名称
	public void showUserName() {
		//我们需要获取currentUser，才能获取这个用户的信息
		user = BmobUser.getCurrentUser(this, User.class);
		// Any exception here, such as a null cached user, is caught and printed, leaving the
		// fields as they were.
		try {
			username.setText(user.getUsername());
			// Without an email the label becomes an underlined link whose click opens alter_email;
			// once an email exists the listener is removed.
			if (user.getEmail() != null) {
				userEmail.setOnClickListener(null);
				userEmail.setText(user.getEmail());
			} else {
				userEmail.setTextColor(getResources().getColor( R.color.dialog_bg));
				userEmail.setText(R.string.no_setEmail);
				userEmail.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				userEmail.setOnClickListener(this);
			}

			// Shows the row count saved by findData, defaulting to "0" when none was stored.
			loged_dataCount.setText(SharedPreferencesUtils.getPrefString(this, "dataCount", "0"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// One listener serves buttons from both layouts; the two feedback buttons pass type 1
		// (sign-in form) or 2 (account panel) so sendFreeBack reads the right text field.
		switch (v.getId()) {
		case R.id.login:
			login();
			break;
		case R.id.signs:
			Intent intent = new Intent();
			intent.setClass(Login.this, Sign.class);
			startActivity(intent);
			break;
		case R.id.freebackBut:
			// 提交反馈
			sendFreeBack(1);
			break;
		case R.id.user_email:
			// 设置email;
			alter_email();
			break;
		case R.id.alt_passWord:
			alter_passWord();
			break;
		case R.id.login_out:
			loginOut();
			break;
		case R.id.logined_freebackBut:
			sendFreeBack(2);
			break;
		}
	}

	// 账户中心修改email
	private void alter_email() {
		final LinearLayout emaillayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.alter_email_dialog, null);

		effect = Effectstype.Fliph;
		dialogBuilder = new NiftyDialogBuilder(this, R.style.dialog_untran);
		dialogBuilder.withTitle(new OtherUtil(Login.this).getResString(R.string.edit_email)).withTitleColor("#FFFFFF").withDividerColor("#11000000")
				.withMessageColor("#FFFFFF").withIcon(getResources().getDrawable(R.drawable.icon)).isCancelableOnTouchOutside(true).withDuration(700)
				.withMessage(R.string.please_edit_email).withEffect(effect).withButton1Text("OK").withButton2Text("Cancel")
				.setCustomView(emaillayout, Login.this).setButton1Click(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// 初始化控件
						dialog_edEmail = (EditText) emaillayout.findViewById(R.id.dia_edEmail);
						// The address is validated locally before any network call; an invalid
						// format only shows a toast and leaves the dialog open.
						String email = dialog_edEmail.getText().toString();
						if (Login.checkEmail(email)) {

							final User bmobUser = BmobUser.getCurrentUser(Login.this, User.class);
							bmobUser.setEmail(email);
							// The update runs on the server; only on success are the field, label
							// and click listener changed, so a failure keeps the link active for
							// another try.
							bmobUser.update(Login.this, bmobUser.getObjectId(), new UpdateListener() {

								@Override
								public void onSuccess() {
									ToastUtil.toast(Login.this, R.string.setEmailOk);
									user = bmobUser;
									userEmail.setText(bmobUser.getEmail());
									userEmail.setOnClickListener(null);
									dialogBuilder.cancel();
								}

								@Override
								public void onFailure(int arg0, String arg1) {
									ToastUtil.toast(Login.this, R.string.setEmailError);
									Log.d("email", arg0 + arg1);
								}
							});							
						} else {
							ToastUtil.toast(Login.this, R.string.email_FormatError);
						}
					}
				}).setButton2Click(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogBuilder.cancel();
					}
				}).show();
	}

	/**
	 * 功能：判断邮件地址的正确性
	 * @param email
	 *            eMail
	 * @return boolean
	 */

	public static boolean checkEmail(String email) {

		boolean flag = false;
		try {
			String check = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
			Pattern regex = Pattern.compile(check);
			Matcher matcher = regex.matcher(email);

			flag = matcher.matches();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	// 修改密码：向用户邮箱发送重置密码邮件
	private void alter_passWord() {

		// 获取引用资源
		final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.alter_password_dialog, null);

		effect = Effectstype.Fliph;
		dialogBuilder = new NiftyDialogBuilder(this, R.style.dialog_untran);
		dialogBuilder.withTitle(new OtherUtil(Login.this).getResString(R.string.your_password)).withTitleColor("#FFFFFF").withDividerColor("#11000000")
				.withMessageColor("#FFFFFF").withIcon(getResources().getDrawable(R.drawable.icon)).isCancelableOnTouchOutside(true).withDuration(700)
				.withMessage(R.string.please_edit_password).withEffect(effect).withButton1Text("OK").withButton2Text("Cancel")
				.setCustomView(layout, Login.this).setButton1Click(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Sends the reset mail to the email on the user field, which showUserName
						// loads; the custom layout's input is not read here.
						BmobUser.resetPassword(Login.this, user.getEmail(), new ResetPasswordListener() {
							@Override
							public void onSuccess() {
								ToastUtil.toast(Login.this, R.string.reset_password_ok);
								dialogBuilder.cancel();
							}

							@Override
							public void onFailure(int code, String msg) {
								ToastUtil.toast(Login.this, R.string.password_error);
							}
						});

					}
				}).setButton2Click(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogBuilder.cancel();
					}
				}).show();
	}

	private boolean passWorkTesting(String passwork) {
		
		user = BmobUser.getCurrentUser(this, User.class);
		BmobUser bmobUser = new BmobUser();
		bmobUser.setUsername(username.getText().toString());
		bmobUser.setPassword(passwork);
		bmobUser.login(this, new SaveListener() {

			@Override
			public void onSuccess() {
				// 验证密码正确
				passworkCorrect = true;
			}

			@Override
			public void onFailure(int code, String msg) {
			}
		});

		return passworkCorrect;
	}

	private void loginOut() {

		// Login sets this flag to 0 and logout sets it to 1.
		Flag.is_login = 1;
		
		// After logOut the cached user is gone, so the null check below holds and the stored data
		// count is reset.
		BmobUser.logOut(this);
		user = null;
		// 清空缓存用户对象
		// 执行这两句，表明本地已经没有用户了，这时也可以表明是用户退出了
		BmobUser currentUser = BmobUser.getCurrentUser(this);
		// 更新数据量
		if (currentUser == null) {
			SharedPreferencesUtils.setPrefString(this, "dataCount", "0");
		}
		// 删除数据库
		this.deleteDatabase("datas.db");

		// 重置sharedpreference中的用户名
		SharedPreferencesUtils.setPrefString(Login.this.getApplicationContext(), "userName", new OtherUtil(this).getResString(R.string.click_this_login));
		// Swaps to the sign-in layout in place instead of restarting the activity, so its widgets
		// must be bound again.
		setContentView(R.layout.login);
		initViewNoLogin();

		//当点击退出
		new MySlidingMenu(this);
	}

	// 提交反馈
	private void sendFreeBack(final int type) {
		String content = "";
		if (type == 1) {
			content = freeEditText.getText().toString();
		} else if (type == 2) {
			content = loged_freeback_text.getText().toString();
		}

		// Empty text sends nothing and gives no feedback to the user.
		if (content.length() != 0) {
			FreeBack freeBack = new FreeBack();
			freeBack.setContent(content);
			// 未登录时没有当前用户
			freeBack.setUserName(user != null ? user.getUsername() : null);
			freeBack.save(this, new SaveListener() {

				@Override
				public void onSuccess() {
					ToastUtil.toast(Login.this, R.string.frbc_upok);
				}

				@Override
				public void onFailure(int code, String msg) {
					ToastUtil.toast(Login.this, "反馈提交失败");
				}
			});
		}
	}

	// 登录
	private void login() {
		try {
			// Credentials are taken as typed, with no local check for empty fields.
			final BmobUser bmobUser = new BmobUser();
			bmobUser.setUsername(login_username.getText().toString());
			bmobUser.setPassword(login_password.getText().toString());
			bmobUser.login(this, new SaveListener() {

				@Override
				public void onSuccess() {
					ToastUtil.toast(Login.this, R.string.login_Succed);

					Flag.is_login = 0;

					// 设置用户名和email
					SharedPreferencesUtils.setPrefString(Login.this.getApplicationContext(), "userName", bmobUser.getUsername());
					if (bmobUser.getEmail() != null)
						SharedPreferencesUtils.setPrefString(Login.this.getApplicationContext(), "email", bmobUser.getEmail());

					// The spinner is shown before findData so it covers the whole download and
					// local save.
					dialog.show();
					findData();
				}

				@Override
				public void onFailure(int code, String msg) {
					// Wrong-credential messages appear only when the network is up; without a
					// connection the failure gives no message.
					if (netUtil.isNetworkConnected(Login.this.getApplicationContext())) {
						ToastUtil.toast(Login.this, R.string.user_or_password_Error);
					}
				}
			});
		} catch (Exception e) {
			// Exceptions thrown while starting the login, not failures reported by the server,
			// show the generic error dialog.
			new MyDialog(this).ErrorDialog();
			e.printStackTrace();
		}
	}

	// 从网络上面下载数据
	private void findData() {

		// The local table is cleared before the query, so rows from a previous account are not
		// mixed with the new download.
		dataMag.delTable();
		//获取当前的用户
		user = BmobUser.getCurrentUser(getApplicationContext(), User.class);
		BmobQuery<Data> datas = new BmobQuery<Data>();

		// Asks for up to 1048576 rows in one query.
		datas.setLimit(1024 * 1024);
		// 查询user所对应到的data
		datas.addWhereRelatedTo("data", new BmobPointer(user));
		datas.findObjects(this, new FindListener<Data>() {

			@Override
			public void onSuccess(final List<Data> list) {
				datacount = list.size();
				SharedPreferencesUtils.setPrefString(Login.this, "dataCount", list.size() + "");
				if (list.size() != 0) {

					// Rows are copied to DataMag on a worker thread; progress reaches the UI only
					// through handler messages.
					new Thread(new Runnable() {

						@Override
						public void run() {
							for (Data data : list) {

								CityData cityData = new CityData();
								cityData.setTerminus(data.getTltle());
								cityData.setInfo(data.getContent());
								cityData.setPhone(data.getComment());
								cityData.setDataID(data.getObjectId());
								cityData.setDateTime(data.getCreatedAt());
								cityData.setUpdata_time(data.getUpdatedAt());
								Log.i("updatatime", data.getUpdatedAt() + ">>>>>>>>>>>>>>>>");
								// Image fields are copied only when the row has an image with a
								// non-empty URL; rows without one keep them unset.
								if (data.getImage() != null && data.getImage().getFileUrl(Login.this).length() != 0) {
									// 文件在删除时用
									cityData.setDel_file_url(data.getDel_url());
									// 文件图片下载（url）
									cityData.setImagefileUrl(data.getImage().getFileUrl(Login.this));
									// 文件名称
									cityData.setImageName(data.getImage().getFilename());
								}

								// Only rows that addData accepts count toward progress and the
								// countdown.
								if (dataMag.addData(cityData)) {
									Message msg = Message.obtain();
									msg.arg2 = 0;
									msg.obj = list.size();
									datacount -= 1;
									dialogCount++;
									handler.sendMessage(msg);
									if (datacount == 0) {
										Message message = Message.obtain();
										message.arg1 = 1;
										handler.sendMessage(message);
									}
								}
							}
							// 有行没能存入时 datacount 到不了 0，也要结束对话框
							if (datacount != 0) {
								Message message = Message.obtain();
								message.arg1 = 1;
								handler.sendMessage(message);
							}
						}
					}).start();

				} else {
					// With no rows there is nothing to save, so loading ends at once.
					Message message = Message.obtain();
					message.arg1 = 1;
					handler.sendMessage(message);
				}
			}

			@Override
			public void onError(int code, String msg) {
				// On query failure the dialog closes and the user stays on this screen.
				dialog.cancel();
				ToastUtil.toast(Login.this, R.string.data_load_Defeated);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back opens the main list every time, whether or not a user is signed in.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(Login.this, ExListMainView.class);
			startActivity(intent);
		}
		// Back opens the main list instead of closing this screen; other keys keep their default
		// handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing in onStop ends this activity whenever it leaves the screen, so coming back
		// goes through onCreate again.
		finish();
	}
}
