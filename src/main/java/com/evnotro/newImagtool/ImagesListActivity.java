/*
 * Shows one stored record. Its text fields come from the local data table, looked up by the id
 * passed in the intent. When the record has an image URL, it also shows a list of images loaded
 * through a BitmapLoader backed by an LRU cache. initCache rebuilds the loader from showImageView,
 * onResume and onRestart; the adapter and scroll listener read it from the field, and onPause and
 * onDestroy clean it. Deleting first removes the cloud object by its stored object ID; only on
 * success does it lower the shared-preference count, delete the local row, delete the cloud image
 * file and return to the main list.
 */
package com.evnotro.newImagtool;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.DeleteListener;

import com.evnotro.beans.Data;
import com.evnotro.datamag.DataMag;
import com.evnotro.datamag.SQLDBhelper;
import com.evnotro.dataui.AlterView;
import com.evnotro.dataui.DataCloudBan;
import com.evnotro.dataui.ExListMainView;
import com.evnotro.dataui.R;
import com.evnotro.slidingmenu.MySlidingMenu;
import com.evnotro.util.OtherUtil;
import com.evnotro.util.SharedPreferencesUtils;
import com.evnotro.util.ToastUtil;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.qq.e.ads.banner.BannerView;

import java.io.File;

/**
 * 显示数据项
 */
public class ImagesListActivity extends Activity implements View.OnClickListener {

	private TextView tv_title;
	private TextView tv_createDate;
	private TextView tv_updata_time;
	private TextView tv_content;
	private TextView tv_remark;
	private ImageButton but_title_edit;
	/**
	 * Row key read from the dataId extra; it is bound into the SQL query and handed to DataMag and
	 * AlterView.
	 */
	private String id;
	private DataMag dataMag;
	private NiftyDialogBuilder dialogBuilder;
	/**
	 * Cloud file URL from getDel_file_url, assigned only in onCreate and only when getImageURL
	 * returns a non-empty value; deleteImage passes it to BmobFile.
	 */
	private String imageURL;
	private Button delete;
	/**
	 * Set from the data_ID column in setViewText; deleteText uses it as the object ID of the cloud
	 * record to delete.
	 */
	private String bmobObjectID;
	BannerView bv;
	ViewGroup myban;

	/**
	 * Stays empty when external storage was not mounted at class load; it is passed to
	 * BitmapLoader as its storage directory.
	 */
	public static String STORE_PATH = "";
	public static final String PATH = "/DataCloud/"; // 存储文件路径
	/**
	 * Read once when the class loads, so the checks in the static block and in onCreate both see
	 * that same state.
	 */
	static String status = Environment.getExternalStorageState();
	// 判断sd卡是否存在
	static {
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			File path = Environment.getExternalStorageDirectory();
			String p = path.getPath();
			File imgPath = new File(p, PATH);
			STORE_PATH = imgPath.getPath();
			if (!imgPath.exists()) {
				imgPath.mkdirs();
			}

		}
	}
	private ListView lvImages = null;
	private ImageCacheAdapter adapter = null;
	private Handler handler = new Handler();

	/**
	 * Replaced on every initCache call; callers read the field each time rather than holding their
	 * own reference.
	 */
	private BitmapLoader loader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.new_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.new_info_title);

		// 判断sd卡是否存在
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			File path = Environment.getExternalStorageDirectory();
			String p = path.getPath();
			File imgPath = new File(p, PATH);
			STORE_PATH = imgPath.getPath();
			if (!imgPath.exists()) {
				imgPath.mkdirs();
			}

		}

		new MySlidingMenu(ImagesListActivity.this);
		// -----显示dialog
		dialogBuilder = new NiftyDialogBuilder(this, R.style.dialog_untran);

		Intent intent = getIntent();
		// 获取主ListView点击列表项的id值
		id = intent.getStringExtra("dataId");
		initView();
		new DataCloudBan(ImagesListActivity.this)
				.initView(R.id.info_myban);
		dataMag = new DataMag(ImagesListActivity.this);
		// The image list is shown only when getImageURL returns a non-empty string, while the URL
		// kept for deletion comes from a different call, getDel_file_url.
		if (dataMag.getImageURL(id + "") != null
				&& dataMag.getImageURL(id + "").length() != 0) {
			imageURL = dataMag.getDel_file_url(id);
			Log.i("图片删除URL", imageURL);
			showImageView();

		}

	}

	private void showImageView() {
		lvImages = (ListView) findViewById(R.id.lvList);
		// initCache must run before the adapter is attached, because getView calls the loader as
		// soon as rows are laid out.
		initCache();
		adapter = new ImageCacheAdapter();
		lvImages.setAdapter(adapter);
		lvImages.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// setPause(true) is sent only during a fling; both idle and touch scrolling send
				// false.
				if (scrollState == SCROLL_STATE_FLING) {
					loader.setPause(true);
				} else {
					loader.setPause(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		lvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {

				// Only the row position is passed on, as the index of the tapped image.
				BigImageActivity.launchSelf(ImagesListActivity.this, pos);

			}
		});
	}

	/**
	 * 初始化控件设置文本
	 */
	private void initView() {
		tv_createDate = (TextView) findViewById(R.id.info_tv_create_date);
		tv_updata_time = (TextView) findViewById(R.id.info_tv_updata_date);
		tv_title = (TextView) findViewById(R.id.info_tv_title);
		tv_content = (TextView) findViewById(R.id.info_tv_content);
		tv_remark = (TextView) findViewById(R.id.info_tv_remark);
		delete = (Button) findViewById(R.id.info_but_delete);
		but_title_edit = (ImageButton) findViewById(R.id.new_info_title_but_editor);
		delete.setOnClickListener(this);
		but_title_edit.setOnClickListener(this);
		setViewText();

	}

	/**
	 * 查询数据信息的数据表 ，为各文本控件设置文本信息
	 */
	private void setViewText() {
		// 获取可读的数据库实例
		SQLDBhelper dbhelp = new SQLDBhelper(this);
		SQLiteDatabase db = dbhelp.getReadableDatabase();
		String sql = "select * from data where _id = ?";
		// id is bound as a query parameter. Only the first matching row is read; with no match the
		// views keep their text and bmobObjectID keeps its previous value, null on first load.
		Cursor c = db.rawQuery(sql, new String[] { id });
		// 第一行的值
		if (c.moveToFirst()) {
			// 各个时间
			tv_createDate.setText(getResources().getString(R.string.create_to)
					+ c.getString(c.getColumnIndex("date_time")));
			Log.i("创建时间",
					getResources().getString(R.string.create_to)
							+ c.getString(c.getColumnIndex("date_time")));
			tv_updata_time.setText(getResources().getString(R.string.updata_to)
					+ c.getString(c.getColumnIndex("up_time")));
			// 标题、内容、备注
			tv_title.setText(c.getString(c.getColumnIndex("title")));
			Log.i("标题", c.getString(c.getColumnIndex("title")));
			tv_content
					.setText(c.getString(c.getColumnIndex("content")));
			Log.i("内容", c.getString(c.getColumnIndex("content")));
			tv_remark.setText(c.getString(c.getColumnIndex("remark")));
			Log.i("备注", c.getString(c.getColumnIndex("remark")));
			// 获取bombObject的ID值
			bmobObjectID = c
					.getString(c.getColumnIndex("data_ID"));
			Log.i("BombObjectID",
					c.getString(c.getColumnIndex("data_ID")));
		}
		// Cursor and database are closed whether or not a row matched.
		c.close();
		db.close();

	}

	/******************* 图片异步加载处理开始 *******************************/

	private void initCache() {

		if (loader != null) {
			// The previous loader is cleaned with false before being replaced; on the first call
			// the field is null and this is skipped.
			loader.cleanCache(false);
		}
		final long maxMemory = Runtime.getRuntime().maxMemory();
		// Shifting right by 12 divides the heap limit by 4096, and the long is widened to float
		// for Math.round, which yields an int. Example: a 64 MB heap, 67108864 bytes, gives 16384.
		final int maxSize = Math.round(maxMemory >> 12);
		BitmapLruCache cache = new BitmapLruCache(maxSize);
		// Passes the screen width in pixels and a fixed 100 along with the cache and the storage
		// path.
		loader = new BitmapLoader(cache, STORE_PATH,
				getResources().getDisplayMetrics().widthPixels, 100);

	}

	@Override
	protected void onPause() {
		Log.i("onPause", "onPause");
		if (loader != null) {
			// 清理缓存
			loader.cleanCache(false);
		}
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Log.i("onRestart", "onRestart");
		// Re-reads the record, which AlterView may have changed, and rebuilds the image list with
		// a fresh adapter; onResume runs after this and builds yet another loader.
		initView();
		if (dataMag.getImageURL(id + "") != null
				&& dataMag.getImageURL(id + "").length() != 0) {
			showImageView();
		}
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.i("onResume", "onResume");
		// On first start this replaces the loader built in showImageView, whose worker initCache
		// stops. The adapter and scroll listener read the field when called, so they use the
		// newest loader.
		initCache();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.i("onDestroy", "onDestroy");
		if (loader != null) {
			// 清理缓存
			loader.cleanCache(true);
		}
		super.onDestroy();
	}

	class ImageCacheAdapter extends BaseAdapter {
		public class ImageHolder {
			public ImageView image;
		}

		@Override
		public int getCount() {
			// The count is the fixed length of the shared array, one, whatever the record holds.
			return ImageDataURL.imageUrls.length;
		}

		@Override
		public Object getItem(int position) {
			return ImageDataURL.imageUrls[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageHolder viewHolder = null;
			// Rows are reused: a new row is inflated and its ImageView stored in the tag only when
			// convertView is null.
			if (convertView == null) {
				viewHolder = new ImageHolder();
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.image_list_item, null);
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.ivItem);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ImageHolder) convertView.getTag();
			}
			final ImageView view = viewHolder.image;
			// ---- begin
			String url = ImageDataURL.imageUrls[position];
			Log.i("-----url_load", url);

			// The cache is keyed by NameUtils.generateKey of the URL, and a hit counts only when
			// both the wrapper and its bitmap are non-null.
			SafeBitmap safeBmp = loader.getCache(NameUtils.generateKey(url));

			if (safeBmp != null && safeBmp.bitmap != null) { // 缓存中得到
				view.setImageBitmap(safeBmp.bitmap);
			} else { // 异步加载
				// 缺省图片
				view.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.loading));
				// 加载图片
				loader.loadBitmap(view, ImageDataURL.imageUrls[position],
						new BitmapLoader.LoadBitmapListener() {

							@Override
							public void onFinish(final ImageView view,
									final Bitmap bitmap) {
								// Results are posted through handler, created along with the
								// activity on its main thread, so the ImageView is changed only on
								// that thread, whichever thread calls back.
								handler.post(new Runnable() {

									@Override
									public void run() {
										view.setImageBitmap(bitmap);
									}
								});
							}

							@Override
							public void onError(final ImageView view) {
								// On error the error drawable replaces the placeholder, posted the
								// same way.
								handler.post(new Runnable() {
									@Override
									public void run() {
										view.setImageBitmap(BitmapFactory
												.decodeResource(getResources(),
														R.drawable.loading_error));
									}
								});
							}
						});
			}
			return convertView;
		}
	}

	/******************* 图片异步加载处理结束 *******************************/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_but_delete:
			// effect must be set here before withEffect reads it below.
			effect = Effectstype.Fliph;

			dialogBuilder
					.withTitle(new OtherUtil(this).getResString(R.string.dialog_title))
					.withTitleColor("#FFFFFF")
					.withDividerColor("#11000000")
					.withMessage(R.string.dialog_del_message)
					.withMessageColor("#FFFFFF")
					.withIcon(getResources().getDrawable(R.drawable.icon))
					.isCancelableOnTouchOutside(true).withDuration(700)
					.withEffect(effect).withButton1Text("OK")
					.withButton2Text("Cancel")
					.setCustomView(R.layout.custom_view, this)
					.setButton1Click(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// OK starts the delete chain in deleteText; only Cancel dismisses the
							// dialog here.
							deleteText();
						}
					}).setButton2Click(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogBuilder.dismiss();
						}
					}).show();

			break;
		case R.id.new_info_title_but_editor:
			Intent intent = new Intent();
			intent.setClass(ImagesListActivity.this, AlterView.class);
			// The editor gets the same row id; when this activity restarts, onRestart reloads the
			// text.
			intent.putExtra("dataId", id);
			startActivity(intent);

		}

	}

	private Effectstype effect;

	/**
	 * 删除与 ObjectID相同的文本，并删除数据库相应的数据
	 */
	private void deleteText() {

		Data data = new Data();
		data.setObjectId(bmobObjectID);

		data.delete(ImagesListActivity.this, new DeleteListener() {

			@Override
			public void onSuccess() {

				// Reads the stored count as a string with default "0" and writes back one less.
				// With no stored value the result is -1, and a non-numeric value makes parseInt
				// throw.
				int dataCount = Integer
						.parseInt(SharedPreferencesUtils.getPrefString(
						ImagesListActivity.this,
								"dataCount", "0"));
				dataCount--;
				SharedPreferencesUtils.setPrefString(
						ImagesListActivity.this,
						"dataCount", dataCount + "");

				// The local row is removed only after the cloud delete succeeds, so a failed cloud
				// call leaves both copies in place.
				dataMag.deletData(id);

				ToastUtil.toast(ImagesListActivity.this,
						R.string.delete);

				// finish does not end this method: the image delete and the jump to the main list
				// still run after it.
				finish();

				deleteImage();
				Intent intent = new Intent();
				intent.setClass(ImagesListActivity.this, ExListMainView.class);
				startActivity(intent);
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				Log.i("删除数据失败", arg1);
			}
		});

	}

	/**
	 * 删除云端对应的图片文件
	 */
	private void deleteImage() {

		// The file is identified only by the URL stored in onCreate; success needs no action and
		// failure is only logged.
		BmobFile bmobFile = new BmobFile();
		bmobFile.setUrl(imageURL);
		bmobFile.delete(ImagesListActivity.this, new DeleteListener() {

			@Override
			public void onSuccess() {

			}

			@Override
			public void onFailure(int arg0, String arg1) {
				Log.i("删除图片失败", arg1);
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back opens the main list activity explicitly and finishes this one, and the key is
		// reported as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(ImagesListActivity.this, ExListMainView.class);
			startActivity(intent);
			finish();
		}
		// Other keys keep their default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);

	}
}
