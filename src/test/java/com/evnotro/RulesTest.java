/*
 * Tests the local table through DataMag and SQLDBhelper and the picture loader directly, without
 * any screen. The local tests show that rows are reached by list position but deleted by _id, that
 * a local update keeps the image columns, and that clearing the database removes its file. The
 * loader test uses file URLs and a cache directory to prove that a picture already on disk is used
 * before any download.
 */
package com.evnotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.evnotro.datamag.CityData;
import com.evnotro.datamag.DataMag;
import com.evnotro.datamag.SQLDBhelper;
import com.evnotro.newImagtool.BitmapLoader;
import com.evnotro.newImagtool.BitmapLruCache;
import com.evnotro.newImagtool.NameUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** 本地表的查询与增删规则，图片先读本地缓存、再下载 */
public class RulesTest extends AppTest {

	/**
	 * Maps the test's title, content and remark to the terminus, info and phone fields that back
	 * the title, content and remark columns.
	 */
	private static CityData row(String title, String content, String remark, String dataId) {
		CityData c = new CityData();
		c.setTerminus(title);
		c.setInfo(content);
		c.setPhone(remark);
		c.setDataID(dataId);
		return c;
	}

	@Test
	public void searchMatchesTitleContentOrRemark() {
		DataMag mag = new DataMag(app);
		mag.addData(row("水费", "三月", "已交", "a"));
		mag.addData(row("电费", "水表", "未交", "b"));
		mag.addData(row("房租", "五月", "水电另算", "c"));
		mag.addData(row("网费", "六月", "100%", "d"));
		SQLDBhelper helper = new SQLDBhelper(app);
		// "水" hits one title, one content and one remark, giving 3; an empty search matches every
		// row.
		assertEquals(3, helper.query("水").getCount());
		assertEquals(1, helper.query("网费").getCount());
		assertEquals(0, helper.query("燃气").getCount());
		assertEquals(4, helper.query("").getCount());
		assertEquals(4, helper.queryAll().getCount());
	}

	@Test
	public void rowsAreFoundByPositionAndDeletedById() {
		DataMag mag = new DataMag(app);
		assertTrue(mag.addData(row("一", "1", "r1", "a")));
		mag.addData(row("二", "2", "r2", "b"));
		mag.addData(row("三", "3", "r3", "c"));
		assertTrue(mag.deletData("1"));
		// After deleting _id 1 the rows are 2 and 3, so position 1 maps to _id 3.
		assertEquals(3, mag.getItemInSQLID(1));
		CityData first = mag.queryInID("0");
		assertEquals("2", first.getId());
		assertEquals("二", first.getTerminus());
		assertEquals("b", first.getDataID());
		// An out-of-range position yields an empty CityData rather than null.
		assertNull(mag.queryInID("9").getTerminus());
		mag.delTable();
		assertEquals(0, mag.queryAllData().getCount());
		mag.addData(row("四", "4", "r4", "d"));
		// After delTable a new row gets _id 1 again, so ids restart with the table.
		assertEquals(1, mag.getItemInSQLID(0));
	}

	@Test
	public void localCopyUpdatesKeepTheOtherColumns() {
		DataMag mag = new DataMag(app);
		CityData c = row("一", "1", "r1", "a");
		c.setImagefileUrl("file:/x.png");
		c.setDel_file_url("file:/x.png");
		mag.addData(c);
		CityData edit = row("改", "2", "r2", "a");
		edit.setId("1");
		// The edit carries no image URLs, yet image_url stays as first saved, so this update
		// leaves the image columns alone.
		DataMag.upCityData(edit);
		assertEquals("file:/x.png", mag.getImageURL("1"));
		assertEquals("改", mag.queryInID("0").getTerminus());
		// Passing empty strings clears the image columns to "", not null.
		mag.upDataImage("1", "", "", "", "");
		assertEquals("", mag.getImageURL("1"));
		assertTrue(DataMag.clearDataBase(app));
		assertFalse(app.getDatabasePath(SQLDBhelper.DB_NAME).exists());
	}

	private Bitmap load(BitmapLoader loader, String url) throws Exception {
		final Bitmap[] got = new Bitmap[1];
		final boolean[] error = new boolean[1];
		loader.loadBitmap(new ImageView(app), url, new BitmapLoader.LoadBitmapListener() {
			@Override
			public void onFinish(ImageView view, Bitmap bitmap) {
				got[0] = bitmap;
			}

			@Override
			public void onError(ImageView view) {
				error[0] = true;
			}
		});
		// Returns null when the loader reports an error instead of a bitmap.
		waitFor(() -> got[0] != null || error[0]);
		return got[0];
	}

	@Test
	public void loaderReadsCacheFirstThenDownloads() throws Exception {
		File store = new File(app.getCacheDir(), "store");
		File source = picture("p.png", Color.RED);
		String url = source.toURI().toString();
		BitmapLoader loader = new BitmapLoader(new BitmapLruCache(1024), store.getPath(), 100, 100);
		try {
			assertNotNull(load(loader, url));
			File cached = new File(store, NameUtils.generateKey(url));
			assertTrue(cached.exists());
			assertNotNull(loader.getCache(NameUtils.generateKey(url)));
			assertTrue(source.delete());
			String gone = url + "?gone";
			// The source is gone, so "?gone" can only load from the copy placed on disk under its
			// key, proving the disk cache is read before downloading.
			Files.copy(cached.toPath(), new File(store, NameUtils.generateKey(gone)).toPath());
			assertNotNull(load(loader, gone));
			// A URL with neither a source nor a cached file ends in onError and a null result.
			assertNull(load(loader, url + "?missing"));
		} finally {
			loader.cleanCache(true);
		}
	}
}
