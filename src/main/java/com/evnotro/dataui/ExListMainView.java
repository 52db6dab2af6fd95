/*
 * Shows the local records as a two-level expandable list over a database cursor, filters it by the
 * search box, and reloads the local table from the current user's records in the Bmob cloud.
 * onCreate opens the first cursor and adapter. Each change to the search text posts eChanged,
 * which closes the old cursor and helper and binds the list to a new query. The refresh button
 * runs findData: on success it empties the table and saves the downloaded records on a background
 * thread, reporting to handler, whose final message requeries and clears the search text so
 * eChanged rebuilds the list.
 */
package com.evnotro.dataui;

import android.annotation.SuppressLint;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;

import com.evnotro.adapter.ExListAdapter;
import com.evnotro.beans.Data;
import com.evnotro.beans.User;
import com.evnotro.datamag.CityData;
import com.evnotro.datamag.DataMag;
import com.evnotro.datamag.SQLDBhelper;
import com.evnotro.newImagtool.ImageDataURL;
import com.evnotro.newImagtool.ImagesListActivity;
import com.evnotro.slidingmenu.MySlidingMenu;
import com.evnotro.util.MyDialog;
import com.evnotro.util.NetWorkUtil;
import com.evnotro.util.SharedPreferencesUtils;
import com.evnotro.util.ToastUtil;

import java.util.List;

@SuppressLint("HandlerLeak")
/**
 * 可二级扩展列表项
 */
public class ExListMainView extends ExpandableListActivity implements
		View.OnClickListener {

	SimpleAdapter adapter;
	ExListAdapter exAdapter;
	ImageView add_but;
	MySlidingMenu slid;
	EditText eSearch;
	// 删除输入框内容按钮
	ImageView ivDeleteText;
	/**
	 * The cursor the list is bound to; eChanged and handler replace it. Being static, it is shared
	 * by every instance of this activity.
	 */
	private static Cursor c;
	/**
	 * Posts eChanged to the main thread's queue, so the requery runs after the text watcher
	 * callback has returned.
	 */
	Handler myhandler = new Handler();
	// 数据库帮助对象
	DataMag dataMag;
	private SQLDBhelper sqlhelper;
	ImageView flashData;
	private ProgressDialog dialog;
	User user = new User();
	ImageView titleImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.exlistview_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.main_title);
		// Runs before the BmobUser and BmobQuery calls below, which go through this SDK.
		Bmob.initialize(this, "YOUR_BMOB_APP_ID");
		// 初始化dialog
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(R.string.lodingData);
		dialog.setMessage("Loading");
		dialog.setIcon(R.drawable.icon);
		// The dialog cannot be dismissed by the user; only handler's completion message or onError
		// closes it.
		dialog.setCancelable(false);
		dialog.setIndeterminate(false);
		// 数据库帮助类
		dataMag = new DataMag(ExListMainView.this);
		sqlhelper = new SQLDBhelper(ExListMainView.this);
		c = sqlhelper.queryAll();
		init();
		slid = new MySlidingMenu(this);
		DataCloudBan cloudBan = new DataCloudBan(this);
		cloudBan.initView(R.id.main_myban);
		// Removes the default expand arrow from the group rows.
		getExpandableListView().setGroupIndicator(null);
		setExAdapter(c);
		set_eSearch_TextChanged();
		set_ivDeleteText_OnClick();
		titleImage.setOnClickListener(this);
		flashData.setOnClickListener(this);
		add_but.setOnClickListener(this);
		// 获得当前用户
		user = BmobUser.getCurrentUser(ExListMainView.this, User.class);
		getExpandableListView().setOnChildClickListener(
				new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// The child id goes as a string to the DataMag image lookup and to the
						// next screen as dataId. When no URL is found, slot 0 of the shared
						// ImageDataURL.imageUrls keeps its previous value. Returning false leaves
						// the click unconsumed.
						if (dataMag.getImageURL(id + "") != null
								&& dataMag.getImageURL(id + "").length() != 0) {
							String url = dataMag.getImageURL(id + "");
							ImageDataURL.imageUrls[0] = url;
						}
						Intent i = new Intent();
						i.setClass(ExListMainView.this,
								ImagesListActivity.class);
						i.putExtra("dataId", id + "");
						Log.i("主界面的数据库id", id + "");
						startActivity(i);
						return false;
					}
				});

	}

	@Override
	public ExpandableListView getExpandableListView() {
		return super.getExpandableListView();
	}

	/* 初始化控件 */
	public void init() {
		titleImage = (ImageView) findViewById(R.id.loginImage);
		add_but = (ImageView) findViewById(R.id.add_but);
		flashData = (ImageView) findViewById(R.id.flashData);
	}

	/**
	 * Builds a new adapter each time it is called. The groups layout is passed for both group
	 * layout arguments. Group rows show title and date_time, and child rows map date_time, title,
	 * content and remark, in that order, onto the four view ids.
	 */
	public void setExAdapter(Cursor c) {
		exAdapter = new ExListAdapter(ExListMainView.this, c,
				R.layout.groups, // 组布局
				R.layout.groups,
				new String[] { "title", "date_time" }, // 组布局中的控件
				new int[] { R.id.group, R.id.group_time }, //
				R.layout.childs, // 子项布局文件
				new String[] { "date_time", "title", "content", "remark" }, // 子项布局中的控件
				new int[] { R.id.chi_date, R.id.chi_tr, R.id.chi_info,
						R.id.chi_phone });
		// 列出列表项
		setListAdapter(exAdapter);
	}

	/**
	 * Maps a local record id to the cloud objectId that findData stored with setDataID.
	 */
	public String getCityDataBmobID(String dataID) {
		dataMag = new DataMag(ExListMainView.this);
		CityData cityData = dataMag.queryInID(dataID);
		return cityData.getDataID();
	}

	// 查询内容改变事件监听方法
	private void set_eSearch_TextChanged() {
		// 获取文本查询编辑框
		eSearch = (EditText) findViewById(R.id.etSearch);
		eSearch.addTextChangedListener(new TextWatcher() {

			// 当输入框中文本发生改变时触发该事件处理方法
			@Override
			public void afterTextChanged(Editable s) {
				// The delete button is shown only while the search box holds text.
				if (s.length() == 0) {
					ivDeleteText.setVisibility(View.GONE);
				} else {
					ivDeleteText.setVisibility(View.VISIBLE);
				}
				myhandler.post(eChanged);
			}

			// 当输入框中文本发生改变前触发该事件处理方法
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// 当输入框中文本发生改变时触发该事件处理方法
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});
	}

	Runnable eChanged = new Runnable() {

		// Empty text selects queryAll and any other text selects query(data). The list is then
		// shown through the fresh adapter built by setExAdapter.
		public void run() { // 当文本框内容改变时加载数据库信息
			// 换下的游标（同步结束时查的也在 c 里）、列表正用的游标和旧的帮助类都先关掉
			c.close();
			exAdapter.changeCursor(null);
			sqlhelper.close();
			sqlhelper = new SQLDBhelper(ExListMainView.this);
			String data = eSearch.getText().toString();
			if (data.length() == 0) {
				c = sqlhelper.queryAll();
			} else {
				c = sqlhelper.query(data);
			}
			exAdapter.notifyDataSetChanged();
			setExAdapter(c);
		}

	};

	// 设置文本编辑框删除文本方法
	private void set_ivDeleteText_OnClick() {
		// 获取删除按钮控件
		ivDeleteText = (ImageView) findViewById(R.id.ivDeleteText);
		ivDeleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged, which hides this button and reloads
				// the full list.
				eSearch.setText("");

			}
		});
	}

	@Override
	protected void onRestart() {
		// Clearing the search box makes the watcher reload the full list.
		eSearch.setText("");
		super.onRestart();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {

		// 跳转到创建数据界面
		case R.id.add_but:
			intent.setClass(ExListMainView.this, CreateData.class);
			startActivity(intent);
			break;
		case R.id.loginImage:
			slid.toggle();
			break;
		case R.id.flashData:
			NetWorkUtil netWorkUtil = new NetWorkUtil();
			// A refresh starts only with a network connection and a logged-in user; otherwise the
			// click does nothing. Exceptions thrown while starting the query open the error
			// dialog, and later failures arrive in onError.
			if (netWorkUtil.isNetworkConnected(this)) {
				BmobUser user = BmobUser.getCurrentUser(ExListMainView.this);
				if (user != null) {
					try {
						dialog.show();
						findData();
					} catch (Exception e) {
						new MyDialog(ExListMainView.this).ErrorDialog();
					}
				}
			}
			break;
		}

	}

	/**
	 * datacount counts the records still to be saved and falls to zero on the last one.
	 * dialogCount counts the saved records for the progress text. The save thread changes both,
	 * and handler reads dialogCount.
	 */
	private int datacount = 0;// 统计所有数据的数量
	private int dialogCount = 0;// dialog中显示的数量

	/**
	 * 从云端下载全部数据
	 * 
	 * @throws Exception
	 */
	private void findData() throws Exception {
		// 查询用户的所有数据
		user = BmobUser.getCurrentUser(getApplicationContext(), User.class);
		BmobQuery<Data> datas = new BmobQuery<Data>();
		// 1024 * 1024 = 1048576 is the row limit, so one query is meant to return all related
		// records.
		datas.setLimit(1024 * 1024);
		// Selects the Data objects held in the user's "data" relation.
		datas.addWhereRelatedTo("data", new BmobPointer(user));
		datas.findObjects(ExListMainView.this, new FindListener<Data>() {

			@Override
			public void onSuccess(final List<Data> list) {
				// 清空数据库：查询成功后才换掉本地数据
				dataMag.delTable();
				// 获得数据的数量
				datacount = list.size();
				SharedPreferencesUtils.setPrefString(ExListMainView.this,
						"dataCount", list.size() + "");
				// 将从云端查询到的数据保存到本地数据库
				if (list.size() != 0) {
					// Saves on a worker thread so the main thread stays free to show progress. For
					// 3 records that all save, datacount goes 3, 2, 1, 0, and the third save also
					// sends the completion message.
					new Thread(new Runnable() {
						@Override
						public void run() {
							for (Data sqlData : list) {
								CityData cityData = new CityData();
								cityData.setTerminus(sqlData.getTltle());
								cityData.setInfo(sqlData.getContent());
								cityData.setPhone(sqlData.getComment());
								cityData.setDataID(sqlData.getObjectId());
								cityData.setDateTime(sqlData.getCreatedAt());
								cityData.setUpdata_time(sqlData.getUpdatedAt());
								Log.i("updatatime",
										sqlData.getUpdatedAt() + ">>>>>>>>>>>>>>>>");
								// Image fields are filled only when the record has an image with a
								// non-empty URL; otherwise they stay unset.
								if (sqlData.getImage() != null
										&& sqlData.getImage().getFileUrl(
												ExListMainView.this).length() != 0) {
									// 保存图片删除需要的参数值id
									cityData.setDel_file_url(sqlData
											.getDel_url());
									// 获得图片的参数
									// 图片的url
									cityData.setImagefileUrl(sqlData.getImage()
											.getFileUrl(ExListMainView.this));
									// 图片的名字
									cityData.setImageName(sqlData.getImage()
											.getFilename());
								}
								if (dataMag.addData(cityData)) {
									Message m = Message.obtain();
									// arg1 stays 0 here, so handler treats this as progress; obj
									// carries the total count shown after the slash.
									m.arg2 = 0;
									m.obj = list.size();
									handler.sendMessage(m);
									datacount--;
									dialogCount++;
									if (datacount == 0) {
										Message m1 = Message.obtain();
										m1.arg1 = 1;
										handler.sendMessage(m1);
									}
								}
							}
						}
					}).start();
				}
				// 没有数据时直接结束加载
				else {
					// The table was already cleared, so the completion message is sent at once to
					// dismiss the dialog and show the empty list.
					Message message = Message.obtain();
					message.arg1 = 1;
					handler.sendMessage(message);
				}
			}

			@Override
			public void onError(int arg0, String arg1) {
				// The table is only cleared in onSuccess, so the local records stay as they were.
				dialog.dismiss();
				ToastUtil.toast(ExListMainView.this,
						R.string.data_load_Defeated);
			}
		});
	}

	// 异步消息处理，提示同步线程结束
	Handler handler = new Handler() {
		// Runs on the main thread. The completion check on arg1 comes first. A progress message
		// with 2 saved out of 5 shows "Loading...\n2/5".
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				dialogCount = 0;
				dialog.dismiss();
				c = sqlhelper.queryAll();
				// Clearing the text fires the watcher, and eChanged rebinds the list to the newly
				// loaded rows.
				eSearch.setText("");
			} else if (msg.arg2 == 0) {
				dialog.setMessage("Loading...\n" + dialogCount + "/"
						+ msg.obj);
			}
		}
	};

	// ******************按两次Back键退出程序******************
	private long exitTime;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// A press at t shows the toast. Another press at t+1500 ms finishes the screen and
			// ends the process, while one at t+2500 ms shows the toast again and resets the time.
			// Back is always consumed.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The activity finishes whenever it stops, so returning to the list creates a new
		// instance.
		finish();
	}
}
