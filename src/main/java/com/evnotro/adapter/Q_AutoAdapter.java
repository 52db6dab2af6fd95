/*
 * Drives a type-ahead suggestion list from the local SQLite data table. As the user types,
 * runQueryOnBackgroundThread hands the text to SQLDBhelper.query, which matches it against title,
 * content and remark. The helper is created on first filter and reused after that. newView
 * inflates a three-text row and fills it from the chosen column plus content and remark. bindView
 * lets the superclass set the mapped column and then refills the other two. convertToString
 * supplies the chosen column's text for the picked row.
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

public class Q_AutoAdapter extends SimpleCursorAdapter {

	private Context context; // 上下文
	
	/**
	 * Column that feeds the mapped view, the first row text and the completion string; every
	 * cursor from query must contain it, or getColumnIndex gives -1.
	 */
	private String queryField ; // 查询关键字

	private SQLDBhelper dbHelper = null; // 查询帮助实例对象

	
	/**
	 * 构造方法
	 * @param context 上下文
	 * @param layout 布局
	 * @param c Cursor游标，查找的数据表
	 * @param from 从什么位置 查找
	 * @param to 挑选哪个显示到页面
	 */
	public Q_AutoAdapter(Context context, int layout, Cursor c, String from,int to, int flags) {
		super(context, layout, c, new String[] { from }, new int[] { to }, flags);
		this.context = context;
		this.queryField = from;
	}

	@Override
	/**
	 * 在后台线程 查找
	 */
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Only a non-null constraint runs a database query; a null one returns null without
		// creating the helper.
		if (constraint != null) {
			return getDbHelper().query(constraint.toString());
		}
		return null;
	}

	
	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(queryField));
	}

	/**
	 * Creates the helper on first use and caches it, so all later filtering shares one
	 * SQLDBhelper.
	 */
	public SQLDBhelper getDbHelper() {
		if (dbHelper == null) {
			dbHelper = new SQLDBhelper(context);
		}
		return dbHelper;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The superclass has already moved the cursor to the row being built, so these reads take
		// that row's values.
		LinearLayout a_layout = (LinearLayout) LayoutInflater
				.from(context).inflate(R.layout.autolist_item, null);
		TextView a_tv1 = (TextView) a_layout.findViewById(R.id.a_listtrm);
		TextView a_tv2 = (TextView) a_layout.findViewById(R.id.a_listinfo);
		TextView a_tv3 = (TextView) a_layout.findViewById(R.id.a_listphone);
		a_tv1.setText(cursor.getString(cursor.getColumnIndex(queryField)));
		a_tv2.setText(cursor.getString(cursor.getColumnIndex("content")));
		a_tv3.setText(cursor.getString(cursor.getColumnIndex("remark")));
		return a_layout;
	}

	/**
	 * Views are reused for other rows, so content and remark are set again with the mapped column.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		((TextView) view.findViewById(R.id.a_listinfo)).setText(cursor.getString(cursor.getColumnIndex("content")));
		((TextView) view.findViewById(R.id.a_listphone)).setText(cursor.getString(cursor.getColumnIndex("remark")));
	}

}
