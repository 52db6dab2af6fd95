/*
 * Tests the main expandable list screen after seeding a cloud user and records, mirrored locally,
 * through the base class. The checks go through the list adapter's groups and children, the search
 * box, the slide menu buttons, cloud sync and child clicks. A group shows a record's title and
 * time, and its single child shows the content and remark.
 */
package com.evnotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evnotro.datamag.CityData;
import com.evnotro.datamag.DataMag;
import com.evnotro.dataui.ExListMainView;
import com.evnotro.dataui.Export;
import com.evnotro.dataui.Login;
import com.evnotro.dataui.R;
import com.evnotro.newImagtool.ImagesListActivity;
import com.evnotro.util.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** 主列表：启动、搜索、侧滑菜单、同步、打开记录 */
public class MainListTest extends AppTest {

	/**
	 * Fetched fresh on each call so that counts reflect whatever cursor the screen has installed
	 * by then.
	 */
	private ExpandableListAdapter list(ExListMainView a) {
		return a.getExpandableListView().getExpandableListAdapter();
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsLocalRowsAsGroupsAndChildren() {
		signUp("alice", "secret1", null);
		addRecord("水费", "三月", "已交", null);
		ExListMainView a = start(ExListMainView.class);
		ExpandableListView lv = a.getExpandableListView();
		assertEquals(1, list(a).getGroupCount());
		// Views are built straight from the adapter without a convert view, so no expansion or
		// layout pass is needed.
		View group = list(a).getGroupView(0, false, null, lv);
		assertEquals("水费", text(group, R.id.group));
		assertTrue(text(group, R.id.group_time).length() > 0);
		assertEquals(1, list(a).getChildrenCount(0));
		View child = list(a).getChildView(0, 0, true, null, lv);
		assertEquals("三月", text(child, R.id.chi_info));
		assertEquals("已交", text(child, R.id.chi_phone));
	}

	/**
	 * One search term matches a title and a remark, giving two hits, and another matches only a
	 * remark, giving one. Search therefore covers both columns, and each new search replaces the
	 * cursor.
	 */
	@Test
	public void searchNarrowsAndDeleteTextRestores() {
		signUp("alice", "secret1", null);
		addRecord("水费", "三月", "已交", null);
		addRecord("电费", "四月", "未交", null);
		addRecord("房租", "五月", "水电另算", null);
		ExListMainView a = start(ExListMainView.class);
		Cursor shown = ((CursorTreeAdapter) list(a)).getCursor();
		type(a, R.id.etSearch, "水");
		idle();
		assertEquals(2, list(a).getGroupCount());
		// The cursor shown before the search must be closed once it has been replaced.
		assertTrue(shown.isClosed());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ivDeleteText).getVisibility());
		type(a, R.id.etSearch, "未交");
		idle();
		assertEquals(1, list(a).getGroupCount());
		// Clearing the text hides the clear icon and restores all three rows.
		click(a, R.id.ivDeleteText);
		assertEquals("", ((TextView) a.findViewById(R.id.etSearch)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.ivDeleteText).getVisibility());
		assertEquals(3, list(a).getGroupCount());
	}

	/**
	 * The menu buttons start hidden inside a container two levels up, and tapping the login image
	 * reveals them. Each button then starts its screen, including the home button, which restarts
	 * the list screen itself.
	 */
	@Test
	public void menuOpensAndLeadsToScreens() {
		ExListMainView a = start(ExListMainView.class);
		View me = a.getWindow().getDecorView().findViewById(R.id.sligmemu_me_Button);
		assertEquals(View.GONE, ((View) me.getParent().getParent()).getVisibility());
		click(a, R.id.loginImage);
		assertTrue(me.isShown());
		me.performClick();
		assertEquals(Login.class.getName(), next(a).getComponent().getClassName());
		a.getWindow().getDecorView().findViewById(R.id.sligmemu_data_export).performClick();
		assertEquals(Export.class.getName(), next(a).getComponent().getClassName());
		a.getWindow().getDecorView().findViewById(R.id.sligmemu_home_Button).performClick();
		assertEquals(ExListMainView.class.getName(), next(a).getComponent().getClassName());
	}

	/**
	 * A local-only row makes three groups before the sync. Afterwards only the two cloud records
	 * remain, so sync replaces the table rather than merging, and dataCount follows.
	 */
	@Test
	public void syncReplacesLocalTableWithCloudRecords() throws Exception {
		signUp("alice", "secret1", null);
		addRecord("水费", "三月", "已交", null);
		addRecord("电费", "四月", "未交", null);
		CityData stale = new CityData();
		stale.setTerminus("旧记录");
		new DataMag(app).addData(stale);
		final ExListMainView a = start(ExListMainView.class);
		assertEquals(3, list(a).getGroupCount());
		click(a, R.id.flashData);
		// The sync finishes off the main thread, so the test polls the group count.
		waitFor(() -> list(a).getGroupCount() == 2);
		assertEquals("2", SharedPreferencesUtils.getPrefString(app, "dataCount", "0"));
	}

	/**
	 * Without a logged-in user, the sync button shows no dialog at all.
	 */
	@Test
	public void syncNeedsLogin() {
		ExListMainView a = start(ExListMainView.class);
		click(a, R.id.flashData);
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * With group 1 expanded and group 0 collapsed, flat position 2 is group 1's first child (0 =
	 * group 0, 1 = group 1). The detail screen must receive that group's local row id as the
	 * string extra dataId.
	 */
	@Test
	public void childClickOpensDetailWithRowId() {
		signUp("alice", "secret1", null);
		addRecord("水费", "三月", "已交", null);
		addRecord("电费", "四月", "未交", null);
		ExListMainView a = start(ExListMainView.class);
		ExpandableListView lv = a.getExpandableListView();
		lv.expandGroup(1);
		lv.performItemClick(list(a).getChildView(1, 0, true, null, lv), 2, list(a).getChildId(1, 0));
		Intent i = next(a);
		assertEquals(ImagesListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(String.valueOf(new DataMag(app).getItemInSQLID(1)), i.getStringExtra("dataId"));
	}
}
