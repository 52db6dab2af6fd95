/*
 * Image picker screen that walks the whole external storage tree to collect jpg, jpeg and png
 * paths, shows them in a grid, and returns the tapped path before finishing. The path list is
 * filled once, before the adapter is set. The adapter and the click listener both index into it by
 * position, so a grid position maps directly to a path.
 */
package com.evnotro.imageload;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.evnotro.dataui.R;
import com.evnotro.newImagtool.BitmapDecodeTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择图片：以网格显示sd卡上的所有图片，点击一张后以结果码20返回它的路径（"uri"）
 */
public class SelectImageView extends Activity {

	private List<String> images = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The scan runs on the main thread before the grid appears, so a large storage tree delays
		// opening the screen.
		findImages(Environment.getExternalStorageDirectory());
		GridView gridView = (GridView) findViewById(R.id.id_gridView);
		gridView.setAdapter(new ImageAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("uri", images.get(position));
				setResult(20, intent);
				finish();
			}
		});
	}

	/**
	 * 递归查找目录下的jpg、jpeg、png图片
	 */
	private void findImages(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null for unreadable directories, so those are skipped instead of
		// ending the scan with an exception.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				findImages(f);
			} else {
				// Lower-casing makes the extension check case-insensitive, so a name ending in
				// .JPG also matches.
				String name = f.getName().toLowerCase();
				if (name.endsWith(".jpg") || name.endsWith(".jpeg")
						|| name.endsWith(".png")) {
					images.add(f.getAbsolutePath());
				}
			}
		}
	}

	class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectImageView.this)
						.inflate(R.layout.grid_item, parent, false);
			}
			// Every bind decodes the file again with no cache, fitting it within 100x100 as
			// RGB_565 with no retry on out-of-memory. A null result clears whatever image a
			// recycled view was showing.
			ImageView image = (ImageView) convertView
					.findViewById(R.id.id_item_image);
			// 缩略图
			image.setImageBitmap(BitmapDecodeTool.decodeBitmap(
					images.get(position), 100, 100, 0,
					Bitmap.Config.RGB_565, false));
			return convertView;
		}
	}
}
