/*
 * Android instrumentation tests around image files on external storage. Under JUnit 3 naming only
 * testJpeg runs as a test; getFileURL and getFileName just log what DataMag returns for id "1".
 * testJpeg decodes abc.jpg from the storage root and writes three JPEGs at quality 50 into the
 * YYYYYYY folder: bbb.jpg through Bitmap.compress, and aaa.jpg and ccc.jpg through NativeUtil with
 * optimization on and off, so the outputs can be compared. deleteFile removes a named file from
 * that same folder.
 */
package com.evnotro.test;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.test.AndroidTestCase;
import android.util.Log;

import com.evnotro.datamag.DataMag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.bither.util.NativeUtil;

public class Test extends AndroidTestCase {
	public void getFileURL() {
		DataMag dataMag = new DataMag(getContext());
		String path_url = dataMag.getImageURL("1");
		Log.i("path_url", path_url);
	}

	public void getFileName() {
		DataMag dataMag = new DataMag(getContext());
		String fileName = dataMag.getFileName("1");
		Log.i("FileName", fileName);
	}

	public void testJpeg() {
		int quality = 50;
		try {
			String filePath = Environment.getExternalStorageDirectory()
					.getPath() + "/abc.jpg";
			// 设置文件路径
			InputStream inputStream = new FileInputStream(filePath);
			// 文件输入流
			Bitmap bitByte = BitmapFactory.decodeStream(inputStream);
			// The stream can be closed here because the bitmap is already fully decoded.
			inputStream.close();
			// 文件输入流转换成bitmap

			String dir = Environment.getExternalStorageDirectory().toString()
					+ "/YYYYYYY/";
			// 设置保存的目录

			File file = new File(dir);
			// The target files below are written into this directory, so it must exist first.
			if (!file.exists()) {
				file.mkdirs();
				// 初始化目录
			}

			FileOutputStream fileOutStr = new FileOutputStream(new File(
					dir, "bbb.jpg"));
			// 文件输出流

			bitByte.compress(Bitmap.CompressFormat.JPEG, quality, fileOutStr);
			fileOutStr.close();

			File targetJpegFile = new File(dir, "aaa.jpg");
			File targetJpegFile2 = new File(dir, "ccc.jpg");
			// 目标地址

			NativeUtil.compressBitmap(bitByte, quality,
					targetJpegFile.getAbsolutePath(), true);
			NativeUtil.compressBitmap(bitByte, quality,
					targetJpegFile2.getAbsolutePath(), false);
			// 压缩为JPEG，true为优化压缩，会耗时更长

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing when the file is absent.
	 */
	public void deleteFile(String filename) {
		String realPath = Environment.getExternalStorageDirectory().toString()
				+ "/YYYYYYY/" + filename;
		File file = new File(realPath);
		if (file.exists()) {
			file.delete();
		}
	}

}
