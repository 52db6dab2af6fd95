/*
 * Builds a two-level list from a cursor over the data table, where each group's only child is the
 * same row fetched again by its _id. The context is kept so that each child query can open its own
 * database helper.
 */
package com.evnotro.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorTreeAdapter;

import com.evnotro.datamag.SQLDBhelper;

/**
 * 主界面的二级列表：每组是data表的一行，组下唯一的子项是同一行（按_id查询），
 * 所以子项的id就是该行的_id。
 */
public class ExListAdapter extends SimpleCursorTreeAdapter {

	private Context context;

	public ExListAdapter(Context context, Cursor cursor,
			int collapsedGroupLayout, int expandedGroupLayout,
			String[] groupFrom, int[] groupTo, int childLayout,
			String[] childFrom, int[] childTo) {
		super(context, cursor, collapsedGroupLayout, expandedGroupLayout,
				groupFrom, groupTo, childLayout, childFrom, childTo);
		this.context = context;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		String id = groupCursor.getString(groupCursor.getColumnIndex("_id"));
		SQLDBhelper helper = new SQLDBhelper(context);
		// Binding the id through the ? placeholder keeps it out of the SQL text.
		return helper.getReadableDatabase().rawQuery(
				"select * from data where _id = ?", new String[] { id });
	}
}
