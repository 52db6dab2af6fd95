/*
 * Lets a signed-in user fill in a title, content and remark, optionally attach one picked image,
 * and store the result as a record in the Bmob cloud with a local copy. Saving runs as a chain of
 * asynchronous callbacks: the optional image upload, then saving the Data object, then adding that
 * object to the current User's relation, then querying the newest linked record and handing it to
 * DataMag. The imageFilePath field carries the chosen image from picking to publishing, with the
 * empty string meaning no image. The data field carries the saved object from the save step into
 * the relation step. The progress dialog opened in publish is dismissed by the upload or save
 * callbacks.
 */
package com.evnotro.dataui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.evnotro.OtherFlag.Flag;
import com.evnotro.beans.Data;
import com.evnotro.beans.User;
import com.evnotro.datamag.CityData;
import com.evnotro.datamag.DataMag;
import com.evnotro.imageload.SelectImageView;
import com.evnotro.slidingmenu.MySlidingMenu;
import com.evnotro.util.DeleteFile;
import com.evnotro.util.NetWorkUtil;
import com.evnotro.util.OtherUtil;
import com.evnotro.util.ToastUtil;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CreateData extends Activity implements OnClickListener {
	private EditText ed_title, ed_content, ed_remark;
	private Button save;
	private ImageButton photo;
	private LinearLayout ll_imgs;
	private DataMag dataMag;
	/**
	 * Replaced with a fresh Data in publishWithoutFigure; addDataToUser then adds this same object
	 * to the user's relation, so it must not be reassigned between those two steps.
	 */
	private Data data = new Data();
	private ProgressDialog dialog;

	private Bitmap bitmap;

	private final int SYS_INTENT_REQUEST = 65281;
	private final int CAMERA_INTENT_REQUEST = 65282;
	/**
	 * Local path of the selected image. The empty string means no image, and publish uses that to
	 * skip the upload. It is set in onActivityResult and reset to empty by tapping the thumbnail
	 * and by clearTextView.
	 */
	private String imageFilePath = "";
	NetWorkUtil netUtil = new NetWorkUtil();
	private String del_file_url; // 用于删除上传的文件
	private String imagBmobUrl;
	private String imagName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, and setFeatureInt must come
		// after it, or the title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.add_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.add_title);
		initView();
		new DataCloudBan(CreateData.this).initView(R.id.create_myban);
		user = BmobUser.getCurrentUser(this, User.class);
		dialogBuilder = new NiftyDialogBuilder(this, R.style.dialog_untran);
		save.setOnClickListener(this);
		photo.setOnClickListener(this);
		dataMag = new DataMag(this);
		new MySlidingMenu(this);
	}

	public void initView() {
		ed_title = (EditText) findViewById(R.id.add_tr);
		ed_content = (EditText) findViewById(R.id.add_info);
		ed_remark = (EditText) findViewById(R.id.add_phone);
		save = (Button) findViewById(R.id.save);
		photo = (ImageButton) findViewById(R.id.photo);
		ll_imgs = (LinearLayout) findViewById(R.id.lin_img);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			// Saving needs a logged-in user; otherwise a toast asks the user to log in and nothing
			// is sent.
			BmobUser bmobUser = BmobUser.getCurrentUser(this);
			if (bmobUser != null) {
				save();
			} else {
				ToastUtil.toast(CreateData.this, R.string.please_Login);
			}
			break;
		case R.id.photo:
			systemPhoto();
			break;
		default:
			break;
		}
	}

	/**
	 * 从图片选择界面获取图片
	 */
	private void systemPhoto() {
		Intent intent = new Intent();
		intent.setClass(this, SelectImageView.class);
		// The result is handled in onActivityResult, which reacts only to result code 20 and
		// ignores this request code.
		startActivityForResult(intent, 100);
	}

	/**
	 * 拍照获取图片
	 */
	private void cameraPhoto() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {// 检查sd卡是否可用
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			startActivityForResult(intent, CAMERA_INTENT_REQUEST);
		} else {
			Toast.makeText(this, "SD卡不可用！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 20 carries the chosen file path in the "uri" extra; any other result leaves
		// the current image as it is.
		if (resultCode == 20) {
			try {
				
				// Clearing the strip first makes the new picture replace any earlier thumbnail, so
				// at most one is shown.
				ll_imgs.removeAllViews();
				String uri = data.getExtras().getString("uri");

				FileInputStream fis = new FileInputStream(uri);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
				showImgs(bitmap, false);
				// The path is stored only after the file was read and shown. If opening or
				// decoding throws, the stack trace is printed and the path is not updated.
				imageFilePath = uri;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 
	 * 保存图片到sd卡
	 * 
	 */
	private void SavePicInLocal(Bitmap bitmap) {
		ByteArrayOutputStream baos = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {

			baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100,
					baos);// 压缩图片

			byte[] datas = baos.toByteArray();
			String saveDir = Environment.getExternalStorageDirectory()
					+ "/DataCloud/pic";
			File dir = new File(saveDir);
			if (!dir.exists())
				dir.mkdir(); // 创建照片的存储目录
			imageFilePath = saveDir + "/" + System.currentTimeMillis() + ".JPG";
			File file = new File(imageFilePath); // 给新照的照片文件命名
			file.delete();
			if (!file.exists()) {
				file.createNewFile();
				Log.e("PicDir", file.getPath());
				Toast.makeText(this, imageFilePath, Toast.LENGTH_LONG).show();
			}
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(datas);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Bitmap compressionBigBitmap(Bitmap bitmap, boolean isSysUp) {
		// Only images wider than 100 px are scaled, by a factor that maps the width to 100 and
		// keeps the aspect ratio. For example, 400x300 gives 0.25 and a 100x75 thumbnail, while an
		// 80 px wide image is returned as the same object.
		if (bitmap.getWidth() > 100) {
			float scaleValue = 100f / bitmap.getWidth();
			Matrix matrix = new Matrix();
			// With isSysUp the image is first turned 90 degrees, so 400x300 ends as 75x100. The
			// call in onActivityResult passes false.
			if (isSysUp) {
				matrix.setRotate(90f);
			}
			matrix.postScale(scaleValue, scaleValue); // 长和宽放大缩小的比例
			Bitmap destBitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			bitmap = destBitmap;
		}

		return bitmap;
	}

	private void showImgs(Bitmap bitmap, boolean isSysUp) {

		if (ll_imgs.getChildCount() > 1) {
			Toast.makeText(this, "最多上传一张张图片，可点击删除已选择的图片！",
					Toast.LENGTH_SHORT).show();
		} else {
			bitmap = compressionBigBitmap(bitmap, isSysUp);
			// Each thumbnail gets its own click handler, which removes it again.
			final ImageView im = new ImageView(this);
			im.setPadding(10, 0, 0, 0);
			im.setImageBitmap(bitmap);
			ll_imgs.addView(im);
			im.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tapped thumbnail's bitmap is recycled before the view is removed, and
					// its path is cleared so the record is saved without it.
					BitmapDrawable bd = (BitmapDrawable) im.getDrawable();
					if (bd != null && !bd.getBitmap().isRecycled()) {
						bd.getBitmap().recycle();
					}
					ll_imgs.removeView(im);
					imageFilePath = "";
				}

			});
		}
	}

	private void save() {
		// Saving is refused only when all three fields are empty. One non-empty field is enough,
		// and an image alone does not count.
		if (ed_title.getText().length() == 0
				&& ed_content.getText().length() == 0
				&& ed_remark.getText().length() == 0) {
			ToastUtil.toast(CreateData.this, "内容为空将不能被快速搜索到哦！");
		} else {
			publish();
		}
	}

	private void publish() {
		// The dialog is not cancelable, so it stays up while the asynchronous upload and save run.
		dialog = new ProgressDialog(this);
		dialog.setTitle("保存数据");
		dialog.setIcon(R.drawable.icon);
		dialog.setMessage("上传中..");
		dialog.setCancelable(false);
		dialog.show();

		// With an image, the file is uploaded first and the record is saved only from the upload's
		// success callback, so a failed upload saves nothing. Without one, the record is saved at
		// once.
		if (imageFilePath.length() != 0) {
			final BmobFile figureFile = new BmobFile(new File(this.imageFilePath));
			figureFile.upload(this, new UploadFileListener() {

				@Override
				public void onSuccess() {
					Log.i("BmobFile删除文件链接", figureFile.getUrl());
					// This must be set before publishWithoutFigure, which copies it into the
					// record.
					del_file_url = figureFile.getUrl();
					publishWithoutFigure(figureFile);
					imagBmobUrl = figureFile.getFileUrl(CreateData.this);
					imagName = figureFile.getFilename();
					ToastUtil.toast(CreateData.this, "上传成功");
					// After a successful upload, the DataCloudPhoto directory on external storage
					// is deleted if it exists.
					DeleteFile deleteFile = new DeleteFile();
					String dirFile = Environment
							.getExternalStorageDirectory().toString()
							+ "/DataCloudPhoto/";
					File file = new File(dirFile);
					if (file.exists()) {
						deleteFile.deleteDir(file);
					}

					dialog.dismiss();
				}

				@Override
				public void onProgress(Integer arg0) {

				}

				@Override
				public void onFailure(int arg0, String arg1) {
					dialog.dismiss();
					ToastUtil.toast(CreateData.this, R.string.add_data_Error);
				}
			});
		} else {
			publishWithoutFigure(null);
		}
	}

	private void publishWithoutFigure(BmobFile figureFile) {
		// The user is read again at save time, so the record belongs to whoever is logged in now.
		User user = BmobUser.getCurrentUser(this, User.class);
		data = new Data();
		data.setUser(user);// 设置数据所属的用户
		data.setTltle(ed_title.getText().toString());
		data.setContent(ed_content.getText().toString());
		data.setComment(ed_remark.getText().toString());
		// Image and delete URL are set only when an upload happened; otherwise the record has no
		// image fields.
		if (figureFile != null) {
			data.setImage(figureFile);
			data.setDel_url(del_file_url);
		}

		data.save(this, new SaveListener() {

			@Override
			public void onSuccess() {
				// RESULT_OK is reported to the caller. Linking to the user starts only here,
				// because it needs the saved data object.
				setResult(RESULT_OK);
				dialog.dismiss();
				addDataToUser();
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				dialog.dismiss();
				ToastUtil.toast(CreateData.this, R.string.add_data_Error);
			}
		});
	}

	User user;

	protected void addDataToUser() {
		// 界面可能在登录前打开，以保存时的当前用户为准
		user = BmobUser.getCurrentUser(this, User.class);
		// The relation adds the just-saved record to the user; getLastData later queries through
		// this link with the "data" key.
		BmobRelation bmobRelation = new BmobRelation();
		bmobRelation.add(data);
		try {
			user.setData(bmobRelation);
		} catch (Exception e) {
			e.printStackTrace();
			// If setData throws, the stack trace is printed and the user is not updated, so
			// neither the local copy nor the form clearing happens.
			return;
		}
		user.update(this, new UpdateListener() {

			@Override
			public void onSuccess() {
				// This shared flag is set to 1 only after the record is linked to the user.
				Flag.flashFlag = 1;
				ToastUtil.toast(CreateData.this, R.string.netWorkDataAddTrue);
				// The local copy is made only once the cloud link succeeded; the form is cleared
				// here and again in getLastData's callback.
				getLastData();
				clearTextView();
			}

			@Override
			public void onFailure(int arg0, String arg1) {

				ToastUtil.toast(CreateData.this, R.string.add_data_Error);
			}
		});
	}

	/**
	 * Snapshot of the current form and image path as a CityData, without any cloud IDs or
	 * timestamps.
	 */
	public CityData getCityData() {
		CityData cityData = new CityData();
		cityData.setTerminus(ed_title.getText().toString());
		cityData.setInfo(ed_content.getText().toString());
		cityData.setPhone(ed_remark.getText().toString());
		cityData.setImagePath(imageFilePath);
		return cityData;
	}

	public String getSystemTime() {
		Date date = new Date(System.currentTimeMillis()); // 获取系统当前时间
		// Pattern is year-month-day then 24-hour hours:minutes:seconds, taken from the device
		// clock in its default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = dateFormat.format(date); // 格式转换
		return time;

	}

	// 返回确定窗口
	private NiftyDialogBuilder dialogBuilder;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the title decides: with a non-empty title, Back asks whether to save. Text only
			// in content or remark leaves without asking.
			if(ed_title.getText().length() != 0){
			effect = Effectstype.Fliph;
			dialogBuilder
					.withTitle(new OtherUtil(this).getResString(R.string.save))
					.withTitleColor("#FFFFFF").withDividerColor("#11000000")
					.withMessage(R.string.issave).withMessageColor("#FFFFFF")
					.withIcon(getResources().getDrawable(R.drawable.icon))
					.isCancelableOnTouchOutside(true).withDuration(700)
					.withEffect(effect).withButton1Text("OK")
					.withButton2Text("Cancel")
					.setCustomView(R.layout.custom_view, this)
					.setButton1Click(new OnClickListener() {

						@Override
						public void onClick(View v) {
							BmobUser bmobUser = BmobUser
									.getCurrentUser(CreateData.this);
							if (bmobUser != null) {

								// OK publishes only when a user is logged in and the network is
								// connected. In either failing case a toast appears and the dialog
								// stays open.
								if (netUtil
										.isNetworkConnected(getApplicationContext())) {
									publish();
									dialogBuilder.dismiss();
								} else {
									ToastUtil.toast(CreateData.this,
											R.string.noNetWork);
								}

							} else {
								ToastUtil.toast(CreateData.this,
										R.string.please_Login);
							}
						}

					}).setButton2Click(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Cancel closes the screen and drops the unsaved input.
							finish();
							dialogBuilder = null;
						}
					}).show();
			}else{
				// With an empty title, Back opens ExListMainView and closes this screen.
				Intent intent = new Intent();
				intent.setClass(this, ExListMainView.class);
				startActivity(intent);
				finish();
			}
		}

		// Back is consumed; other keys keep their default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	String dateTime;
	private Effectstype effect;

	public void getLastData() {// 获取最新一条数据并加入本地数据

		User user = BmobUser.getCurrentUser(this, User.class);
		BmobQuery<Data> query = new BmobQuery<Data>();
		// Fetches the Data objects linked to the current user through the "data" relation, newest
		// first via "-createdAt", so index 0 is the record just linked.
		query.addWhereRelatedTo("data", new BmobPointer(user));
		query.order("-createdAt");
		query.findObjects(this, new FindListener<Data>() {

			@Override
			public void onError(int arg0, String arg1) {
			}

			@Override
			public void onSuccess(List<Data> list) {
				CityData c = new CityData();
				c.setDataID(list.get(0).getObjectId());
				c.setDateTime(list.get(0).getCreatedAt());
				c.setTerminus(list.get(0).getTltle());
				c.setInfo(list.get(0).getContent());
				c.setPhone(list.get(0).getComment());
				c.setUpdata_time(list.get(0).getUpdatedAt());

				// Image fields are copied only when the record has an image with a non-empty file
				// URL.
				if (list.get(0).getImage() != null
						&& list.get(0).getImage().getFileUrl(CreateData.this)
								.length() != 0) {
					c.setDel_file_url(list.get(0).getDel_url());
					c.setImagefileUrl(list.get(0).getImage().getFileUrl(CreateData.this));
					c.setImageName(list.get(0).getImage().getFilename());

				}
				// Once the newest record is stored locally, the form and the thumbnail strip are
				// cleared.
				dataMag.addData(c);
				clearTextView();
				ll_imgs.removeAllViews();
			}
		});
	}

	public void clearTextView() {
		ed_title.setText("");
		ed_content.setText("");
		ed_remark.setText("");
		// Resetting the path keeps the next publish from uploading the previous image again.
		imageFilePath = "";
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics is told the screen resumed so it can track the session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
