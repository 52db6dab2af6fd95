/*
 * Drives the record screens end to end under Robolectric and checks both copies of each record:
 * the local SQLite "data" table through col and rows, and the cloud table through cloud and
 * records. Both cloud helpers rely on BmobQuery calling its listener before it returns, so the
 * holder they fill is ready on the next line. recordWithPicture sets up one signed-up user with
 * one pictured record and fills the shared ImageDataURL.imageUrls[0]. The detail, full-screen,
 * delete and edit tests start from it and reach each next screen through the intent returned by
 * next. Every test that builds an ActivityController pauses, stops and destroys it before
 * returning.
 */
package com.evnotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;

import com.evnotro.beans.Data;
import com.evnotro.beans.User;
import com.evnotro.datamag.CityData;
import com.evnotro.datamag.DataMag;
import com.evnotro.datamag.SQLDBhelper;
import com.evnotro.dataui.AlterView;
import com.evnotro.dataui.CreateData;
import com.evnotro.dataui.ExListMainView;
import com.evnotro.dataui.InfoView;
import com.evnotro.dataui.R;
import com.evnotro.imageload.SelectImageView;
import com.evnotro.newImagtool.BigImageActivity;
import com.evnotro.newImagtool.ImageDataURL;
import com.evnotro.newImagtool.ImagesListActivity;
import com.evnotro.newImagtool.NameUtils;
import com.evnotro.util.SharedPreferencesUtils;

import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** 记录：新建、选图、详情、大图、删除、修改、InfoView */
public class RecordTest extends AppTest {

	/**
	 * Reads one column of the local row whose _id is id; returns null when no row has that id, and
	 * the cursor and database are closed before returning.
	 */
	private String col(String id, String name) {
		SQLiteDatabase db = new SQLDBhelper(app).getReadableDatabase();
		Cursor c = db.rawQuery("select * from data where _id = ?", new String[] { id });
		String v = c.moveToFirst() ? c.getString(c.getColumnIndex(name)) : null;
		c.close();
		db.close();
		return v;
	}

	/**
	 * Counts every row of the local "data" table, whatever user or record it belongs to.
	 */
	private long rows() {
		SQLiteDatabase db = new SQLDBhelper(app).getReadableDatabase();
		long n = DatabaseUtils.queryNumEntries(db, "data");
		db.close();
		return n;
	}

	/**
	 * A one-element array carries the result out of the anonymous listener, which can only capture
	 * effectively final locals; getObject runs the listener before returning, so out[0] is set by
	 * the time it is read.
	 */
	private Data cloud(String objectId) {
		final Data[] out = { null };
		new BmobQuery<Data>().getObject(app, objectId, new GetListener<Data>() {
			@Override
			public void onSuccess(Data o) {
				out[0] = o;
			}

			// A missing object goes to onFailure, which leaves out[0] null; tests use that null to
			// prove a cloud delete happened.
			@Override
			public void onFailure(int code, String msg) {
			}
		});
		return out[0];
	}

	/**
	 * Turns a stored file: URL (image_url or del_file_url) back into a File; URI.create and new
	 * File(URI) throw on text that is not an absolute file URI.
	 */
	private static File stored(String url) {
		return new File(URI.create(url));
	}

	private static Bitmap bitmap(ImageView v) {
		// Throws if the view holds no BitmapDrawable, so callers only use it once a picture has
		// been set or inside waitFor.
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	private static void back(Activity a) {
		// Only the down event is sent, and straight to onKeyDown, so the activity's own back
		// handling runs without window dispatch; idle() follows before any assertion.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** 带图片的记录；返回本地 _id，并像主列表那样设置 imageUrls[0] */
	private String recordWithPicture() throws Exception {
		signUp("alice", "secret1", null);
		addRecord("水费", "三月", "已交", picture("a.png", Color.BLUE));
		// getItemInSQLID maps a list position to its _id; with a single row, position 0 is this
		// record.
		String id = String.valueOf(new DataMag(app).getItemInSQLID(0));
		// Later tests read this shared static slot back, so it must hold the local image_url
		// before any detail or full-screen screen is built.
		ImageDataURL.imageUrls[0] = col(id, "image_url");
		return id;
	}

	/**
	 * setup() takes the activity through create, start and resume, so the "dataId" extra has been
	 * read and the views filled when the controller is returned.
	 */
	private ActivityController<ImagesListActivity> detail(String id) {
		return Robolectric.buildActivity(ImagesListActivity.class,
				new Intent(app, ImagesListActivity.class).putExtra("dataId", id)).setup();
	}

	@Test
	public void createSavesRecordWithPicture() throws Exception {
		User user = signUp("alice", "secret1", null);
		File p = picture("DCIM/a.png", Color.RED);
		CreateData a = start(CreateData.class);
		type(a, R.id.add_tr, "水费");
		type(a, R.id.add_info, "三月");
		type(a, R.id.add_phone, "已交");
		click(a, R.id.photo);
		Intent pick = next(a);
		assertEquals(SelectImageView.class.getName(), pick.getComponent().getClassName());
		// Result code 20 and the "uri" extra match what SelectImageView returns in
		// pickerListsPicturesAndReturnsPath, so the form treats this as a picked picture and adds
		// one thumbnail to lin_img.
		shadowOf(a).receiveResult(pick, 20, new Intent().putExtra("uri", p.getAbsolutePath()));
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.lin_img)).getChildCount());
		click(a, R.id.save);
		List<Data> found = records(user);
		assertEquals(1, found.size());
		Data d = found.get(0);
		assertEquals("水费", d.getTltle());
		assertNotNull(d.getImage());
		String id = String.valueOf(new DataMag(app).getItemInSQLID(0));
		assertEquals(1, rows());
		assertEquals("水费", col(id, "title"));
		// The local row keeps the cloud objectId in data_ID and the uploaded picture URL in
		// image_url, which is how the two copies stay linked.
		assertEquals(d.getObjectId(), col(id, "data_ID"));
		assertEquals(d.getImage().getUrl(), col(id, "image_url"));
		// A successful save empties the form, so the same activity is reused below for three more
		// records.
		assertEquals("", text(a, R.id.add_tr));
		assertEquals("", text(a, R.id.add_phone));
		// 同一表单：下一条不选图，或选了又点掉缩略图，都不带图
		type(a, R.id.add_tr, "电费");
		// Saved with no picture picked, this becomes the second cloud record.
		click(a, R.id.save);
		click(a, R.id.photo);
		shadowOf(a).receiveResult(next(a), 20, new Intent().putExtra("uri", p.getAbsolutePath()));
		((ViewGroup) a.findViewById(R.id.lin_img)).getChildAt(0).performClick();
		type(a, R.id.add_tr, "燃气");
		click(a, R.id.save);
		found = records(user);
		assertEquals(3, found.size());
		// Indexes 1 and 2 follow the save order of "电费" and "燃气"; neither record carries an image
		// or a delete URL.
		assertNull(found.get(1).getImage());
		assertNull(found.get(1).getDel_url());
		assertNull(found.get(2).getImage());
		// 图片上传失败：进度框关闭并提示
		click(a, R.id.photo);
		shadowOf(a).receiveResult(next(a), 20, new Intent().putExtra("uri", p.getAbsolutePath()));
		// Deleting the picked file after it was picked makes the upload fail at save time.
		assertTrue(p.delete());
		type(a, R.id.add_tr, "网费");
		click(a, R.id.save);
		// The progress dialog from this save must be dismissed on the failure path as well, then
		// the add_data_Error toast shows.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(str(R.string.add_data_Error), toast());
	}

	private List<Data> records(User user) {
		final List<Data> found = new ArrayList<Data>();
		BmobQuery<Data> q = new BmobQuery<Data>();
		// Restricts the query to objects held in the user's "data" relation, so only this user's
		// records are counted.
		q.addWhereRelatedTo("data", new BmobPointer(user));
		q.findObjects(app, new FindListener<Data>() {
			@Override
			public void onSuccess(List<Data> list) {
				found.addAll(list);
			}

			// An error leaves the list empty, which fails the size assertions instead of throwing.
			@Override
			public void onError(int code, String msg) {
			}
		});
		return found;
	}

	@Test
	public void createNeedsLoginAndContentAndBackAsksToSave() {
		CreateData a = start(CreateData.class);
		// Saving with nobody signed in is refused with the please_Login toast before any content
		// check.
		click(a, R.id.save);
		assertEquals(str(R.string.please_Login), toast());
		signUp("alice", "secret1", null);
		click(a, R.id.save);
		// Empty content is refused too, and no local row is written.
		assertEquals("内容为空将不能被快速搜索到哦！", toast());
		assertEquals(0, rows());
		// 登录前打开的界面，保存时也关联到当前用户并存入本地
		type(a, R.id.add_tr, "水费");
		back(a);
		// Back on a form with content asks whether to save; ok() confirms, which writes the row.
		ok();
		assertEquals(1, rows());
		type(a, R.id.add_tr, "电费");
		back(a);
		// Back after another edit asks again; the dialog is left open, so "电费" is never saved.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pickerListsPicturesAndReturnsPath() throws Exception {
		File p1 = picture("DCIM/a.png", Color.RED);
		File p2 = picture("Pictures/b.jpg", Color.GREEN);
		// A non-image file on external storage must not appear, which is why the grid count is 2
		// and not 3.
		FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "note.txt"));
		w.write("x");
		w.close();
		SelectImageView s = start(SelectImageView.class);
		GridView grid = (GridView) s.findViewById(R.id.id_gridView);
		assertEquals(2, grid.getAdapter().getCount());
		// Compared as sets because the grid's order of the two pictures is not fixed by this test.
		assertEquals(new HashSet<Object>(Arrays.asList(p1.getAbsolutePath(), p2.getAbsolutePath())),
				new HashSet<Object>(Arrays.asList(grid.getAdapter().getItem(0), grid.getAdapter().getItem(1))));
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertTrue(s.isFinishing());
		// The picker finishes with result code 20 and the clicked path under "uri", the same pair
		// CreateData receives in the tests above.
		assertEquals(20, shadowOf(s).getResultCode());
		assertEquals(grid.getAdapter().getItem(1), shadowOf(s).getResultIntent().getStringExtra("uri"));
	}

	@Test
	public void detailShowsRecordAndDownloadsPicture() throws Exception {
		final String id = recordWithPicture();
		String url = ImageDataURL.imageUrls[0];
		ActivityController<ImagesListActivity> c = detail(id);
		ImagesListActivity a = c.get();
		assertEquals("水费", text(a, R.id.info_tv_title));
		assertEquals("三月", text(a, R.id.info_tv_content));
		assertEquals("已交", text(a, R.id.info_tv_remark));
		// The date lines prefix the create_to and updata_to strings to the local date_time and
		// up_time columns.
		assertEquals(str(R.string.create_to) + col(id, "date_time"), text(a, R.id.info_tv_create_date));
		assertEquals(str(R.string.updata_to) + col(id, "up_time"), text(a, R.id.info_tv_updata_date));
		final ImageView iv = (ImageView) ((ListView) a.findViewById(R.id.lvList)).getChildAt(0)
				.findViewById(R.id.ivItem);
		// The picture loads asynchronously, so the test waits until the row's bitmap is 40 by 30.
		waitFor(() -> bitmap(iv).getWidth() == 40 && bitmap(iv).getHeight() == 30);
		// The download is also written to disk under STORE_PATH, named by NameUtils.generateKey of
		// the URL.
		assertTrue(new File(ImagesListActivity.STORE_PATH, NameUtils.generateKey(url)).isFile());
		c.pause().stop().destroy();
	}

	@Test
	public void pictureRowOpensFullScreenThatDragsAndZooms() throws Exception {
		ActivityController<ImagesListActivity> c = detail(recordWithPicture());
		ListView lv = (ListView) c.get().findViewById(R.id.lvList);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent big = next(c.get());
		assertEquals(BigImageActivity.class.getName(), big.getComponent().getClassName());
		// The detail screen is torn down before the full-screen one is built from the captured
		// intent.
		c.pause().stop().destroy();
		ActivityController<BigImageActivity> b = Robolectric.buildActivity(BigImageActivity.class, big).setup();
		final ImageView iv = (ImageView) b.get().findViewById(R.id.bigImage);
		waitFor(() -> bitmap(iv).getWidth() == 40);
		// A one-finger drag from (10, 10) to (40, 50) moves by (30, 40), and the matrix
		// translation must show exactly that offset.
		iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		iv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 50, 0));
		float[] m = new float[9];
		iv.getImageMatrix().getValues(m);
		assertEquals(30f, m[Matrix.MTRANS_X], 0.01f);
		assertEquals(40f, m[Matrix.MTRANS_Y], 0.01f);
		// The second finger goes down with pointer index 1 shifted into the action; at half 50 the
		// fingers are 100 apart.
		iv.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
		// Moving to half 100 puts them 200 apart, a 200 / 100 = 2 ratio, so both scale values
		// become 2.
		iv.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100));
		iv.getImageMatrix().getValues(m);
		assertEquals(2f, m[Matrix.MSCALE_X], 0.01f);
		assertEquals(2f, m[Matrix.MSCALE_Y], 0.01f);
		// 离开又回来：图片还在，页面照常加载
		b.pause().resume();
		assertFalse(bitmap(iv).isRecycled());
		b.get().onPageSelected(0);
		waitFor(() -> bitmap(iv).getWidth() == 40);
		b.pause().stop().destroy();
	}

	/** 两指在 y=100 上，以 x=150 为中心，相距 2*half */
	private static MotionEvent twoFingers(int action, float half) {
		// Pointer ids 0 and 1 are fixed so the down and move events describe the same two fingers.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// With half 50 finger 0 is at x 100 and finger 1 at x 200.
			coords[i].x = 150 + (i == 0 ? -half : half);
			coords[i].y = 100;
		}
		// obtain's arguments after coords are metaState, buttonState, x and y precision 1,
		// deviceId, edgeFlags, source and flags, all 0 except the precisions.
		return MotionEvent.obtain(0, 20, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void deleteRemovesCloudRecordPictureAndRow() throws Exception {
		String id = recordWithPicture();
		String objectId = col(id, "data_ID");
		// del_file_url points at the picture file kept on the device; it must exist before delete
		// so its removal can be checked.
		File file = stored(col(id, "del_file_url"));
		assertTrue(file.isFile());
		// Seeding dataCount with "2" makes the decrement to "1" after the delete observable.
		SharedPreferencesUtils.setPrefString(app, "dataCount", "2");
		ActivityController<ImagesListActivity> c = detail(id);
		click(c.get(), R.id.info_but_delete);
		// ok() confirms the delete dialog; the cloud object, the picture file and the local row
		// all go, and the main list is started.
		ok();
		assertNull(cloud(objectId));
		assertFalse(file.exists());
		assertEquals(0, rows());
		assertEquals("1", SharedPreferencesUtils.getPrefString(app, "dataCount", "0"));
		assertEquals(ExListMainView.class.getName(), next(c.get()).getComponent().getClassName());
		c.pause().stop().destroy();
	}

	@Test
	public void editUpdatesTitleAndReplacesPicture() throws Exception {
		String id = recordWithPicture();
		String objectId = col(id, "data_ID");
		File old = stored(col(id, "del_file_url"));
		ActivityController<ImagesListActivity> c = detail(id);
		click(c.get(), R.id.new_info_title_but_editor);
		Intent edit = next(c.get());
		assertEquals(AlterView.class.getName(), edit.getComponent().getClassName());
		// The editor receives the same local _id under "dataId" that the detail screen was opened
		// with.
		assertEquals(id, edit.getStringExtra("dataId"));
		c.pause().stop().destroy();
		ActivityController<AlterView> e = Robolectric.buildActivity(AlterView.class, edit).setup();
		AlterView a = e.get();
		assertEquals("水费", text(a, R.id.alter_title));
		assertEquals("三月", text(a, R.id.alter_content));
		assertEquals("已交", text(a, R.id.alter_remark));
		type(a, R.id.alter_title, "电费");
		click(a, R.id.alter_photo);
		// The replacement picture is returned as the result of the picker intent started by
		// alter_photo.
		File p = picture("DCIM/b.png", Color.GREEN);
		shadowOf(a).receiveResult(next(a), 20, new Intent().putExtra("uri", p.getAbsolutePath()));
		click(a, R.id.alter_save_but);
		Data d = cloud(objectId);
		assertEquals("电费", d.getTltle());
		assertEquals("电费", col(id, "title"));
		// Saving with a new picture removes the old local file and stores the new URL in both the
		// cloud record and image_url.
		assertFalse(old.exists());
		assertTrue(stored(d.getImage().getUrl()).isFile());
		assertEquals(d.getImage().getUrl(), col(id, "image_url"));
		e.pause().stop().destroy();
	}

	@Test
	public void editDeletesPictureOnTapAndBackAsksToSave() throws Exception {
		String id = recordWithPicture();
		File old = stored(col(id, "del_file_url"));
		ActivityController<AlterView> e = Robolectric.buildActivity(AlterView.class,
				new Intent(app, AlterView.class).putExtra("dataId", id)).setup();
		ListView lv = (ListView) e.get().findViewById(R.id.alter_listview);
		// Tapping the picture row and confirming removes the picture at once, before any save: the
		// file is deleted and image_url becomes "" rather than null.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		ok();
		assertFalse(old.exists());
		assertEquals("", col(id, "image_url"));
		assertNull(cloud(col(id, "data_ID")).getImage());
		// The title was never saved, so back still asks whether to save.
		back(e.get());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		e.pause().stop().destroy();
	}

	@Test
	public void infoViewShowsEditsSavesAndDeletes() {
		signUp("alice", "secret1", null);
		String objectId = addRecord("水费", "三月", "已交", null);
		// queryInID takes a list position, so "0" is the only row here.
		CityData cd = new DataMag(app).queryInID("0");
		// Overriding the date on the passed CityData shows the screen displays the extra's value,
		// not a fresh database read.
		cd.setDateTime("2024-01-02 03:04:05");
		Intent i = new Intent(app, InfoView.class).putExtra("citydata", cd);
		InfoView a = start(InfoView.class, i);
		assertEquals("水费", text(a, R.id.i_tr));
		assertEquals("已交", text(a, R.id.i_phone));
		assertEquals(str(R.string.create_to) + "2024-01-02 03:04:05", text(a, R.id.i_dateTime));
		click(a, R.id.i_image);
		// Edit mode swaps the title TextView for an EditText prefilled with the same title.
		click(a, R.id.i_alter);
		assertEquals(View.VISIBLE, a.findViewById(R.id.i_edtr).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.i_tr).getVisibility());
		assertEquals("水费", text(a, R.id.i_edtr));
		type(a, R.id.i_edtr, "电费");
		click(a, R.id.i_save);
		assertEquals("电费", cloud(objectId).getTltle());
		assertEquals("电费", col(cd.getId(), "title"));
		assertEquals(objectId, col(cd.getId(), "data_ID"));
		// After saving, the local up_time equals the cloud record's updatedAt.
		assertEquals(cloud(objectId).getUpdatedAt(), col(cd.getId(), "up_time"));
		// A second InfoView is started from the same intent to test deleting the updated record.
		InfoView b = start(InfoView.class, i);
		click(b, R.id.i_delet);
		ok();
		assertNull(cloud(objectId));
		assertEquals(0, rows());
		// 云端记录已在别处删除：返回保存失败，本地行仍留着云端 ID
		String goneId = addRecord("燃气", "五月", "", null);
		// The cloud record is deleted behind the app's back, so the local row still points at a
		// missing object.
		cloud(goneId).delete(app, new DeleteListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int code, String msg) {
			}
		});
		// The earlier row was deleted, so position 0 is now the "燃气" row.
		CityData gone = new DataMag(app).queryInID("0");
		InfoView c = start(InfoView.class, new Intent(app, InfoView.class).putExtra("citydata", gone));
		click(c, R.id.i_alter);
		type(c, R.id.i_edtr, "煤气");
		// Back with an unsaved edit asks to save; confirming tries a cloud update that fails
		// because the object is gone.
		back(c);
		ok();
		assertEquals(str(R.string.data_updataDefeated), toast());
		// The failed update leaves the local row, including its data_ID, as it was.
		assertEquals(goneId, col(gone.getId(), "data_ID"));
	}
}
