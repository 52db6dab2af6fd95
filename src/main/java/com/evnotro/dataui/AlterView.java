/*
 * Edits one record from the local SQLite `data` table, picked by the "dataId" intent extra, and
 * syncs the edits to its Bmob cloud object. The record's dates, title, content and remark fill
 * editable fields, and when the record has an image URL a list shows cached images through a
 * BitmapLoader. Saving, from the button or a confirmed back key, can upload a newly picked image
 * and delete the old cloud file, then updates the cloud object, writes the values locally through
 * DataMag and finishes. Tapping a listed image offers to delete the cloud file and clear the image
 * fields in the cloud and local copies.
 */
package com.evnotro.dataui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.evnotro.beans.Data;
import com.evnotro.beans.User;
import com.evnotro.datamag.CityData;
import com.evnotro.datamag.DataMag;
import com.evnotro.datamag.SQLDBhelper;
import com.evnotro.imageload.SelectImageView;
import com.evnotro.newImagtool.BitmapLoader;
import com.evnotro.newImagtool.BitmapLoader.LoadBitmapListener;
import com.evnotro.newImagtool.BitmapLruCache;
import com.evnotro.newImagtool.ImageDataURL;
import com.evnotro.newImagtool.NameUtils;
import com.evnotro.newImagtool.SafeBitmap;
import com.evnotro.slidingmenu.MySlidingMenu;
import com.evnotro.util.NetWorkUtil;
import com.evnotro.util.OtherUtil;
import com.evnotro.util.ToastUtil;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import java.io.File;
import java.io.FileInputStream;

public class  AlterView extends Activity implements OnClickListener {

	private TextView alter_createDate, alter_updataTime;
	private EditText alter_title, alter_content, alter_remark;
	private ImageButton photo_but;
	private Button alter_save_but;
	/**
	 * Rebuilt on every save in publishWithoutFigure; its update callback reads getUpdatedAt() from
	 * this same instance.
	 */
	private Data data;
	/**
	 * Local row key from the "dataId" extra, used for the SQL query and every DataMag lookup; `id
	 * + ""` turns a null id into the string "null".
	 */
	private String id;
	/**
	 * Set only after a successful upload: del_file_url is the URL later used to delete the file,
	 * imagBmobUrl the URL shown in the image list.
	 */
	String imagBmobUrl, imagName, del_file_url;
	private LinearLayout ll_imgs;
	private Bitmap bitmap;
	/**
	 * Cloud object id read from the row's data_ID column; every cloud update targets this id, so
	 * it must be loaded before any save.
	 */
	private String bmobObjectID;
	CityData citydata;
	private NiftyDialogBuilder dialogBuilder;
	private Effectstype effect;
	private DataMag dataMag;
	/**
	 * Delete URL of the record's current image, read only when the record has an image; both
	 * deleteImage and a new upload delete the file at this URL.
	 */
	private String image_Del_URL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView and setFeatureInt after it, or the
		// custom title bar is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.alter_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.alter_title);
		new MySlidingMenu(AlterView.this);
		// Read before initView because setViewText, called from initView, queries the row by this
		// id.
		id = getIntent().getStringExtra("dataId");
		initView();
		new DataCloudBan(AlterView.this).initView(R.id.alter_myban);
		dataMag = new DataMag(this);
		// The image list is set up only when the stored image URL is non-empty; otherwise no
		// adapter or item-click dialog is attached.
		if (dataMag.getImageURL(id + "") != null
				&& dataMag.getImageURL(id + "").length() != 0) {
			image_Del_URL = dataMag.getDel_file_url(id);
			Log.i("图片删除URL", image_Del_URL);
			showImageView();
		}
		// Shared by the delete-image dialog and the back-key dialog, so each use reconfigures
		// title, message and both buttons.
		dialogBuilder = new NiftyDialogBuilder(this, R.style.dialog_untran);
	}
	
	
	private ListView lvImages = null;
	private ImageCacheAdapter adapter = null;
	/**
	 * 显示图片
	 */
	private void showImageView() {
		lvImages = (ListView) findViewById(R.id.alter_listview);
		// The loader must exist before the adapter is attached, because getView reads and fills
		// its cache.
		initCache();
		adapter = new ImageCacheAdapter();
		lvImages.setAdapter(adapter);
		lvImages.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Pausing during a fling keeps the loader from fetching bitmaps for rows that only
				// scroll past; any other state resumes it.
				if (scrollState == SCROLL_STATE_FLING) {//SCROLL_STATE_FLING为滚动加速度状态
					loader.setPause(true);//暂停加载任务
				} else {
					loader.setPause(false);//恢复加载任务				
					
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		lvImages.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
			
				// The tapped position is not used: OK deletes the file at image_Del_URL whatever
				// row was tapped.
				effect = Effectstype.Fliph;
				dialogBuilder.withTitle(new OtherUtil(AlterView.this).getResString(R.string.del_image))
						.withTitleColor("#FFFFFF").withDividerColor("#11000000")
						.withMessage(R.string.dialog_del_message)
						.withMessageColor("#FFFFFF").withDuration(700)
						.withEffect(effect).withButton1Text("OK").setCustomView(R.layout.custom_view, AlterView.this)
						.withButton2Text("Cancel")
						.setButton1Click(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.i("objid",bmobObjectID + ">>>>>>>>>>");
								deleteImage();
							}
						}).setButton2Click(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialogBuilder.dismiss();
								
							}
						}).show();

			}
		});

	}

	/**
	 * Rows come from the static ImageDataURL.imageUrls array, so the row count is that array's
	 * length, not anything read from this record.
	 */
	class ImageCacheAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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

			ImageHolder viewHolder;
			// Views are inflated only when no recycled view is offered; the holder in the tag
			// saves a findViewById on reuse.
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

			String url = ImageDataURL.imageUrls[position];

			// A cache hit, keyed by NameUtils.generateKey(url), sets the bitmap at once; a miss
			// shows the loading placeholder and starts an asynchronous load.
			SafeBitmap safeBitmap = loader.getCache(NameUtils
					.generateKey(url) );
			if (safeBitmap != null && safeBitmap.bitmap != null) {
				viewHolder.image.setImageBitmap(safeBitmap.bitmap);
			} else {
				viewHolder.image.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.loading));
				loader.loadBitmap(viewHolder.image,
						ImageDataURL.imageUrls[position],
						new LoadBitmapListener() {
							@Override
							public void onFinish(final ImageView view, final Bitmap bitmap) {
								// 当图片加载完成之后，替换图片
								handler.post(new Runnable() {
									@Override
									public void run() {
										view.setImageBitmap(bitmap);
									}
								});
							}

							@Override
							public void onError(final ImageView view) {
								handler.post(new Runnable() {
									@Override
									public void run() {
									view.setImageBitmap(BitmapFactory.decodeResource(
											getResources(), R.drawable.loading_error));
									}
								});
							}
						});
			}
			return convertView;
		}

		public class ImageHolder {
			public ImageView image;
		}

	}

	
	private void initView() {
		alter_createDate = (TextView) findViewById(R.id.alter_creatdate);
		alter_updataTime = (TextView) findViewById(R.id.alter_updatatime);
		alter_title = (EditText) findViewById(R.id.alter_title);
		alter_content = (EditText) findViewById(R.id.alter_content);
		alter_remark = (EditText) findViewById(R.id.alter_remark);
		alter_save_but = (Button) findViewById(R.id.alter_save_but);
		ll_imgs = (LinearLayout) findViewById(R.id.lin_img_alt);
		photo_but = (ImageButton) findViewById(R.id.alter_photo);
		photo_but.setOnClickListener(this);
		alter_save_but.setOnClickListener(this);
		setViewText();
	}

	/**
	 * Fills the views from the first matching row only; with no match the fields keep their layout
	 * text and bmobObjectID stays null. The cursor and database are closed on both paths.
	 */
	private void setViewText() {
		SQLDBhelper dbhelp = new SQLDBhelper(this);
		SQLiteDatabase db = dbhelp.getReadableDatabase();
		String sql = "select * from data where _id = ?";
		Cursor c = db.rawQuery(sql, new String[] { id });
		if (c.moveToFirst()) {
			alter_createDate.setText(getResources().getString(R.string.create_to) + c.getString(c.getColumnIndex("date_time")));
			alter_updataTime
					.setText(getResources().getString(R.string.updata_to)+ c.getString(c.getColumnIndex("up_time")));
			alter_title.setText(c.getString(c.getColumnIndex("title")));
			alter_content.setText(c.getString(c.getColumnIndex("content")));
			alter_remark.setText(c.getString(c.getColumnIndex("remark")));
			bmobObjectID = c.getString(c.getColumnIndex("data_ID"));
		}
		c.close();
		db.close();
	}
	
	
	/**
	 * 图片插件
	 */
	public final static String PATH = "/DataCloud/";
	private BitmapLoader loader = null;// 图片加载
	private String imageFilePath = "";//图片路径

	/**
	 * 把BitmapLoader放在OnCreate() 或onResume()里
	 */
	private void initCache() {
		// Any previous loader's memory cache is cleared before a new loader replaces it, since
		// onResume calls this on every resume.
		if (loader != null) {
			loader.cleanCache(false);
		}
		// 初始化 帮助类
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() >> 12);

		BitmapLruCache lruCache = new BitmapLruCache(maxMemory);

		// 初始化BitmapLoader 
		loader = new BitmapLoader(lruCache, STORE_PATH, getResources()
				.getDisplayMetrics().widthPixels, 100);
	}
	
	private Handler handler = new Handler();
	
	@Override
	protected void onDestroy() {
		if (loader != null) {
			// onDestroy passes true to cleanCache while onPause passes false; a new loader is
			// built on the next onResume.
			loader.cleanCache(true);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if (loader != null) {
			loader.cleanCache(false);
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Runs for every record, even one with no image, so the loader exists whenever the
		// activity is in the foreground.
		initCache();
		super.onResume();
	}
	
	
	//磁盘存储路径
	public static String STORE_PATH = "";

	static {
		// Runs once when the class loads: STORE_PATH becomes the storage root plus "DataCloud",
		// and the directory is created if missing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File file = Environment.getExternalStorageDirectory();
			String absolutePath = file.getPath();
			File storeFile = new File(absolutePath, PATH);
			STORE_PATH = storeFile.getPath();
			if (!storeFile.exists()) {
				storeFile.mkdirs();
			}
		} 
	}


	

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.alter_save_but:
			publish();
			break;
		case R.id.alter_photo:

			Intent intent = new Intent();
			intent.setClass(this, SelectImageView.class);
			// Request code 100 is not checked later; onActivityResult reacts only to result code
			// 20.
			startActivityForResult(intent, 100);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 20 is treated as carrying a readable file path in the "uri" extra; a read or
		// decode failure only shows a toast.
		if (resultCode == 20) {
			try {
				// The old preview is removed first, so showImgs' limit of at most one existing
				// child always lets the new one through.
				ll_imgs.removeAllViews();
				String uri = data.getExtras().getString("uri");
				FileInputStream fis = new FileInputStream(uri);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
				showImgs(bitmap,false);
				// Set only after decoding and previewing succeed; publish uploads only when this
				// path is non-empty.
				imageFilePath = uri;
				
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.toast(AlterView.this, "图片读取失败");
			}

		}

		super.onActivityResult(requestCode, resultCode, data);

	}
	
	
	ProgressDialog dialog;
	private void publish() {
		// The non-cancelable progress dialog stays up until an upload or update callback dismisses
		// it.
		dialog = new ProgressDialog(this);
		dialog.setTitle("保存数据");
		dialog.setIcon(R.drawable.icon);
		dialog.setMessage("上传中..");
		dialog.setCancelable(false);
		dialog.show();
		// With no picked image only the text fields are updated and the stored image is left as it
		// is.
		if (imageFilePath.length() != 0) {
			final BmobFile figureFile = new BmobFile(new File(imageFilePath));
			figureFile.upload(AlterView.this, new UploadFileListener() {

				@Override
				public void onProgress(Integer arg0) {
				}

				@Override
				public void onSuccess() {
					/**
					 * 新增图片时删除原始图片文件；记录的图片字段由下面的更新换成新图片
					 */
					BmobFile oldFile = new BmobFile();
					oldFile.setUrl(image_Del_URL);
					oldFile.delete(AlterView.this, new DeleteListener() {

						@Override
						public void onFailure(int arg0, String arg1) {
						}

						@Override
						public void onSuccess() {
						}
					});
					Log.i("BmobFile删除文件链接", figureFile.getUrl());
					del_file_url = figureFile.getUrl();
					imagBmobUrl = figureFile.getFileUrl(AlterView.this);
					// The cloud update runs asynchronously, so the lines below run before it
					// completes; its success handler later overwrites imageUrls[0] again.
					publishWithoutFigure(figureFile);
					ImageDataURL.imageUrls[0] = imagBmobUrl;
					imagName = figureFile.getFilename();
					ToastUtil.toast(AlterView.this, "上传成功");
					//删除本地图片
					File file = new File(imageFilePath);
					if (file.exists()) {
						file.delete();
					}
					dialog.dismiss();
				}

				@Override
				public void onFailure(int arg0, String arg1) {
					dialog.dismiss();
				}
			});
		} else {
			publishWithoutFigure(null);
		}
	}
	
	/**
	 * 更新后上传Bmob服务器
	 * 
	 * @param figureFile
	 */
	private void publishWithoutFigure(final BmobFile figureFile) {

		// The new Data carries only the user, title, content and comment, plus image and delete
		// URL when a file was uploaded, and updates the object at bmobObjectID.
		User user = BmobUser.getCurrentUser(this, User.class);
		data = new Data();
		data.setUser(user);
		data.setTltle(alter_title.getText().toString());
		data.setContent(alter_content.getText().toString());
		data.setComment(alter_remark.getText().toString());
		if (figureFile != null) {
			data.setImage(figureFile);
			data.setDel_url(del_file_url);
		}

		data.update(this, bmobObjectID, new UpdateListener() {

			@Override
			public void onSuccess() {

				// With an uploaded file the local row also gets the new image and delete URLs
				// through upCityDataImage; otherwise upCityData writes the text fields only.
				if (figureFile != null) {
					data.setImage(figureFile);
					ToastUtil.toast(AlterView.this, "更新成功");
					
					
					citydata = new CityData();
					citydata.setTerminus(alter_title.getText().toString());
					citydata.setInfo(alter_content.getText().toString());
					citydata.setPhone(alter_remark.getText().toString());
					citydata.setDel_file_url(del_file_url);
					citydata.setImagefileUrl(imagBmobUrl);
					citydata.setId(id);
					citydata.setDataID(bmobObjectID);
					citydata.setUpdata_time(data.getUpdatedAt());
					DataMag.upCityDataImage(citydata);
					dialog.dismiss();
				} else {
					ToastUtil.toast(AlterView.this, "更新成功");
					citydata = new CityData();
					citydata.setTerminus(alter_title.getText().toString());
					citydata.setInfo(alter_content.getText().toString());
					citydata.setPhone(alter_remark.getText().toString());
					citydata.setUpdata_time(data.getUpdatedAt());
					citydata.setDataID(bmobObjectID);
					citydata.setId(id);
					DataMag.upCityData(citydata);
					dialog.dismiss();
				}
				//取出原始图片URL
				ImageDataURL.imageUrls[0] = dataMag.getImageURL(id + "");
				// The activity closes only after a successful update; on failure the dialog is
				// dismissed and the edits stay on screen.
				AlterView.this.finish();

			}

			@Override
			public void onFailure(int arg0, String arg1) {
				dialog.dismiss();
			}
		});

	}

	private void showImgs(Bitmap bitmap, boolean isSysUp) {
		// Adds a preview only while the strip holds at most one child; tapping a preview recycles
		// its bitmap and removes it.
		if (ll_imgs.getChildCount() <= 1) {

			Bitmap _bitmap = compressionBigBitmap(bitmap, isSysUp);
			final ImageView im = new ImageView(this);
			im.setPadding(10, 0, 0, 0);
			im.setImageBitmap(_bitmap);
			ll_imgs.addView(im);
			im.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) im.getDrawable();
					if (bitmapDrawable != null && !bitmapDrawable.getBitmap().isRecycled()) {
						bitmapDrawable.getBitmap().recycle();
					}
					ll_imgs.removeView(im);
				}
			});
		}

	}

	/**
	 * 压缩大图片
	 * 
	 * @param bitmap
	 * @param isSysUp
	 * @return
	 */
	private Bitmap compressionBigBitmap(Bitmap bitmap, boolean isSysUp) {

		// Images wider than 100 pixels are scaled to width 100, keeping the aspect ratio; narrower
		// ones are returned as they are and never rotated.
		if (bitmap.getWidth() > 100) {
			float scalevalue = (float) 100 / bitmap.getWidth();
			System.out.println("缩放比例---->" + scalevalue);
			Matrix matrix = new Matrix();
			if (isSysUp) {
				// Rotation is applied before scaling: a 400x300 image gives scale 0.25, is rotated
				// to 300x400, then scaled to 75x100.
				matrix.setRotate(90f);
			}
			matrix.postScale(scalevalue, scalevalue); // 长和宽放大缩小的比例

			Bitmap destbitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			int widthTemp = destbitmap.getWidth();
			int heightTemp = destbitmap.getHeight();
			Log.i("sample.user", "压缩后的宽高----> width: " + heightTemp
					+ " height:" + widthTemp);
			return destbitmap;
		}

		return bitmap;
	}
	
	
	
	
	/**
	 * 删除图片
	 */
	private void deleteImage() {
		// Only after the cloud file is deleted are the cloud object's image fields cleared, the
		// list hidden and the local image fields set to empty strings; on failure the dialog stays
		// open.
		BmobFile bmobFile = new BmobFile();
		bmobFile.setUrl(image_Del_URL);
		bmobFile.delete(this, new DeleteListener() {

			@Override
			public void onFailure(int arg0, String arg1) {

			}

			@Override
			public void onSuccess() {
				upDataBmob();
				lvImages.setVisibility(View.GONE);
				dataMag.upDataImage(id, "", "", "", "");
				dialogBuilder.dismiss();
			}
		});

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed: OK saves only when the network is connected and
		// otherwise leaves the dialog open, while Cancel closes without saving.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			effect = Effectstype.Fliph;
			dialogBuilder.withTitle(new OtherUtil(this).getResString(R.string.save)).withTitleColor("#FFFFFF")
					.withDividerColor("#11000000")
					.withMessage(R.string.issave).withMessageColor("#FFFFFF").withDuration(700).withEffect(effect)
					.withButton1Text("确定").setCustomView(R.layout.custom_view, this)
					.withButton2Text("取消")
					.setButton1Click(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							NetWorkUtil netWorkUtil = new NetWorkUtil();
							if (netWorkUtil.isNetworkConnected(AlterView.this)) {
								publish();
							}
						}
					}).setButton2Click(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialogBuilder.dismiss();
							AlterView.this.finish();
							
						}
					}).show();
			// 由对话框决定是否退出
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * 更新云端数据
	 */
	public void upDataBmob() {
		// Runs without waiting for the local clear in deleteImage; success is silent and only a
		// failure shows a toast.
		Data data = new Data();
		// Removing the image and clearing the delete URL on the cloud object keeps it from pointing
		// at the file just deleted.
		data.remove("image");
		data.setDel_url("");
		data.update(this, bmobObjectID, new UpdateListener() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				ToastUtil.toast(AlterView.this, R.string.data_updataDefeated);
			}

		});
	}
	

}
