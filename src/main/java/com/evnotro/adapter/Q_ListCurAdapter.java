/*
 * Cursor-backed list adapter for the local data table. One constructor maps a single column to one
 * view; the other takes parallel arrays of columns and views. Any filter request ignores its text
 * and reloads all rows through SQLDBhelper.queryAll, whose helper is created on first use. newView
 * inflates list_item and fills title, content and remark. bindView lets the superclass set the
 * mapped views and then refills content and remark when a view is recycled.
 */
package com.evnotro.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnotro.datamag.SQLDBhelper;
import com.evnotro.dataui.R;

public class Q_ListCurAdapter extends SimpleCursorAdapter {

	// 上下文
	private Context context;

	// 查询帮助实例对象
	private SQLDBhelper dbHelper = null;
	
	public Q_ListCurAdapter(Context context, int layout, Cursor c,
			String from, int to, int flags) {
		super(context, layout, c, new String[] { from }, new int[] { to },
				flags);
		this.context = context;
	}

	public Q_ListCurAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
	}

	/**
	 * Every constraint, including null or empty, gives the same full-table cursor.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			return getDbHelper().queryAll();
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return null;
	}

	/**
	 * Builds the helper once and keeps it, so repeated filters share one SQLDBhelper.
	 */
	public SQLDBhelper getDbHelper() {
		if (dbHelper == null) {
			dbHelper = new SQLDBhelper(context);
		}
		return dbHelper;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.list_item, null);
		TextView list_tr = (TextView) layout.findViewById(R.id.l_tr);
		TextView list_info = (TextView) layout.findViewById(R.id.l_info);
		TextView list_phone = (TextView) layout.findViewById(R.id.l_phone);
		// The list calls newView and then bindView for a new row, so these values are set here and
		// again by bindView.
		list_tr.setText(cursor.getString(cursor
				.getColumnIndex("title")));
		list_info.setText(cursor.getString(cursor
				.getColumnIndex("content")));
		list_phone.setText(cursor.getString(cursor
				.getColumnIndex("remark")));
		return layout;
	}

	/**
	 * Views are reused for other rows, so content and remark are set again with the mapped title.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		((TextView) view.findViewById(R.id.l_info)).setText(cursor.getString(cursor
				.getColumnIndex("content")));
		((TextView) view.findViewById(R.id.l_phone)).setText(cursor.getString(cursor
				.getColumnIndex("remark")));
	}

}
