/*
 * Lists every row of a cursor handed in by the caller. Each list_item row is filled with title,
 * content, remark and date_time. getView moves the shared cursor to the requested position before
 * reading it. getCount reads the cursor's size directly, so the cursor must stay open while the
 * adapter is in use.
 */
package com.evnotro.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnotro.dataui.R;

public class Q_ListAdapter extends BaseAdapter {

	LinearLayout layout;
	
	public Context context;
	
	public Cursor cursor;
	
	public Q_ListAdapter(Context context, Cursor cursor) {
		
		this.context = context;
		this.cursor = cursor;

	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		return cursor.getPosition();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row view is inflated on every call, and convertView is not used.
		layout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.list_item, null);
		TextView la_tr = (TextView) layout.findViewById(R.id.l_tr);
		TextView la_info = (TextView) layout.findViewById(R.id.l_info);
		TextView la_phone = (TextView) layout.findViewById(R.id.l_phone);
		TextView la_dateTime = (TextView) layout.findViewById(R.id.l_time);		
        // Must come before the reads below because one cursor serves all rows; for example,
        // position 3 reads the fourth row.
        cursor.moveToPosition(position);
        String tre = cursor.getString(cursor.getColumnIndex("title"));
        String info = cursor.getString(cursor.getColumnIndex("content"));
        String phone = cursor.getString(cursor.getColumnIndex("remark"));
        String time = cursor.getString(cursor.getColumnIndex("date_time"));
		la_tr.setText(tre);
		la_info.setText(info);
		la_phone.setText(phone);
		la_dateTime.setText(time);
		return layout;
	}

}
