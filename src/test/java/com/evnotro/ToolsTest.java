/*
 * Covers the export to a spreadsheet, the background service, the three list adapters over the
 * local table, and the shared dialog and toast helpers. Records are added through the inherited
 * signUp and addRecord helpers and read back through a SQLDBhelper on the same database.
 */
package com.evnotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnotro.adapter.Q_AutoAdapter;
import com.evnotro.adapter.Q_ListAdapter;
import com.evnotro.adapter.Q_ListCurAdapter;
import com.evnotro.datamag.SQLDBhelper;
import com.evnotro.dataui.Export;
import com.evnotro.dataui.R;
import com.evnotro.service.FlashDataService;
import com.evnotro.util.MyDialog;
import com.evnotro.util.OtherUtil;
import com.evnotro.util.ToastUtil;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 导出、后台服务、列表适配器、对话框与提示 */
public class ToolsTest extends AppTest {

	/**
	 * Reads a TextView from a list row; it overloads the inherited text helper with a View
	 * parameter instead of an activity.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void exportWritesHeaderAndOneRowPerRecord() throws Exception {
		signUp("alice", "secret1", null);
		addRecord("水费", "三月", "已交", null);
		addRecord("电费", "四月", "未交", null);
		Export a = start(Export.class);
		click(a, R.id.but_export);
		File xls = new File(Environment.getExternalStorageDirectory(), "DataCloud/data.xls");
		Workbook book = Workbook.getWorkbook(xls);
		Sheet sheet = book.getSheet(0);
		// Three rows: a header row plus one row per record.
		assertEquals(3, sheet.getRows());
		assertEquals("title", sheet.getCell(1, 0).getContents());
		// jxl's getCell takes column then row, so this is the first column of the first record's
		// row, and (3, 2) is the second record's remark.
		assertEquals("0", sheet.getCell(0, 1).getContents());
		assertEquals("水费", sheet.getCell(1, 1).getContents());
		assertEquals("未交", sheet.getCell(3, 2).getContents());
		assertTrue(sheet.getCell(4, 2).getContents().length() > 0);
		book.close();
		assertTrue(toast().contains(xls.getPath()));
		// With external storage unmounted, export is refused with a toast instead of writing the
		// file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(a, R.id.but_export);
		assertEquals("SD卡不可用！", toast());
	}

	@Test
	public void serviceToastsOnCreate() {
		Robolectric.setupService(FlashDataService.class);
		assertEquals("service OnCreate", toast());
	}

	@Test
	public void adaptersShowTheLocalTable() {
		signUp("alice", "secret1", null);
		addRecord("水费", "三月", "已交", null);
		addRecord("电费", "四月", "水电另算", null);
		SQLDBhelper helper = new SQLDBhelper(app);
		Q_AutoAdapter auto = new Q_AutoAdapter(app, R.layout.autolist_item, helper.queryAll(), "title", R.id.a_listtrm, 0);
		// "水电" appears only in the second record's remark, so exactly one suggestion comes back,
		// and convertToString gives its title.
		Cursor found = auto.runQueryOnBackgroundThread(new SpannableStringBuilder("水电"));
		assertEquals(1, found.getCount());
		found.moveToFirst();
		assertEquals("电费", auto.convertToString(found).toString());
		View suggestion = auto.newView(app, found, new LinearLayout(app));
		assertEquals("水电另算", text(suggestion, R.id.a_listphone));
		Cursor other = auto.runQueryOnBackgroundThread("已交");
		other.moveToFirst();
		// Rebinding the same row view to another cursor replaces every field with that row's
		// values.
		auto.bindView(suggestion, app, other);
		assertEquals("三月", text(suggestion, R.id.a_listinfo));
		assertEquals("已交", text(suggestion, R.id.a_listphone));

		Q_ListAdapter list = new Q_ListAdapter(app, helper.queryAll());
		assertEquals(2, list.getCount());
		// Position 1 is the second record added, "电费".
		View row = list.getView(1, null, new LinearLayout(app));
		assertEquals("电费", text(row, R.id.l_tr));
		assertEquals("四月", text(row, R.id.l_info));
		assertTrue(text(row, R.id.l_time).length() > 0);

		Cursor all = helper.queryAll();
		Q_ListCurAdapter cur = new Q_ListCurAdapter(app, R.layout.list_item, all, "title", R.id.l_tr, 0);
		assertEquals(2, cur.getCount());
		all.moveToFirst();
		View curRow = cur.newView(app, all, new LinearLayout(app));
		assertEquals("水费", text(curRow, R.id.l_tr));
		assertEquals("已交", text(curRow, R.id.l_phone));
		// 换游标后行数跟着变，复用的行换上新行的内容
		Cursor one = helper.query("四月");
		// changeCursor swaps in the one-row search result, so the count follows the new cursor.
		cur.changeCursor(one);
		assertEquals(1, cur.getCount());
		one.moveToFirst();
		cur.bindView(curRow, app, one);
		assertEquals("电费", text(curRow, R.id.l_tr));
		assertEquals("水电另算", text(curRow, R.id.l_phone));
	}

	@Test
	public void dialogsAndToastsShow() {
		Export a = start(Export.class);
		// ShowLoadDialog returns a dialog that is already shown, while OtherUtil.ShowDialog below
		// returns one the caller still has to show.
		assertTrue(new MyDialog(a).ShowLoadDialog(a, "导出中").isShowing());
		Dialog dialog = new OtherUtil(a).ShowDialog("标题", R.string.issave);
		dialog.show();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(android.R.id.content));
		ToastUtil.toast(a, R.string.data_updataSucced);
		assertEquals(str(R.string.data_updataSucced), toast());
		// The toast uses a view with a background set, not the plain platform toast.
		assertNotNull(ShadowToast.getLatestToast().getView().getBackground());
	}
}
