/*
 * Exports all locally stored records to an .xls spreadsheet in a DataCloud folder on external
 * storage. The button checks that storage is mounted, then initData reads every row of queryAll
 * into ExportBean objects, sets up the sheet through JXLUtil, writes the rows and closes the
 * cursor. Back opens the main list, and the screen finishes once stopped.
 */
package com.evnotro.dataui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.evnotro.datamag.SQLDBhelper;
import com.evnotro.export.ExportBean;
import com.evnotro.export.JXLUtil;
import com.evnotro.slidingmenu.MySlidingMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 导出数据
 */
public class Export extends Activity {

	private SQLDBhelper sqldBhelper;
	File file;// 表格所在父目录文件夹

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.export_data);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.export_title);
		Button but_export = (Button) findViewById(R.id.but_export);
		DataCloudBan cloudBan = new DataCloudBan(this);
		cloudBan.initView(R.id.expoer_myban);
		but_export.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 没有挂载外部存储时无处可写
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(Export.this, "SD卡不可用！", Toast.LENGTH_SHORT).show();
					return;
				}
				sqldBhelper = new SQLDBhelper(Export.this);
				Cursor c = sqldBhelper.queryAll();
				initData(c);
				// initData has already closed the cursor, so only the helper is left to close.
				sqldBhelper.close();
			}
		});
		new MySlidingMenu(this);
	}

	/**
	 * Creates missing ancestors first, parent before child, then the folder itself. If /sd exists,
	 * makeDir(/sd/DataCloud) creates only DataCloud. mkdir results are not checked, and an
	 * existing folder is left as it is.
	 */
	public static void makeDir(File dir) {
		if (!dir.getParentFile().exists()) {
			makeDir(dir.getParentFile());
		}
		dir.mkdir();
	}

	public void initData(Cursor c) {
		// With a storage root of /storage/emulated/0, the file is
		// /storage/emulated/0/DataCloud/data.xls.
		file = new File(getSDPath() + "/DataCloud");
		makeDir(file);
		final String FILE_PATH = file.toString() + "/data.xls";
		// The sheet is set up with the five FIELD_ARR1 headers and COLWIDTH_ARR widths before any
		// row is written.
		JXLUtil.initExcel(FILE_PATH, FIELD_ARR1, COLWIDTH_ARR);
		List<ExportBean> objList = new ArrayList<ExportBean>();
		while (c.moveToNext()) {
			ExportBean bean = new ExportBean();
			// moveToNext starts before the first row, so every row is read. The number is the
			// zero-based position, so the first record gets "0".
			bean.setNumber(c.getPosition() + "");
			bean.setTitle(c.getString(c.getColumnIndex("title")));
			bean.setContent(c.getString(c.getColumnIndex("content")));
			bean.setRemark(c.getString(c.getColumnIndex("remark")));
			bean.setCreateTime(c.getString(c.getColumnIndex("date_time")));
			Log.i("time",
					c.getString(c.getColumnIndex("date_time"))
							+ "");
			objList.add(bean);
		}
		c.close();
		// Rows are written with the four FIELD_ARR fields, without number, to the same path built
		// again from getSDPath.
		JXLUtil.writeObjListToExcel(objList, getSDPath()
				+ "/DataCloud/data.xls", FIELD_ARR, this);
	}

	public static final String[] COLNAME_ARR = { "序号", "第一列", "第二列" };
	public static final int[] COLWIDTH_ARR = { 5, 15, 30 };
	public static final String[] FIELD_ARR = new String[] { "title", "content",
			"remark", "createTime" };
	public static final String[] FIELD_ARR1 = new String[] { "number", "title",
			"content", "remark", "createTime" };

	/**
	 * 获取SD卡路径
	 * 
	 * @return
	 */
	public String getSDPath() {
		// The click handler checks the mount state before any call reaches here.
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory(); // 获取跟目录
		}
		String sdpath = sdDir.toString();
		return sdpath;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the main list instead of finishing; other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(this, ExListMainView.class);
			startActivity(intent);
		}
		// For Back, the super call is skipped, so the default finish does not run; onStop finishes
		// this screen once the main list covers it.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}
}
