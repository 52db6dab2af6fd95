/*
 * Decodes image files at a power-of-two sample size. A bounds-only pass reads the dimensions, a
 * loop picks the sample size, and then the real decode runs, doubling the size after each
 * out-of-memory error. sizeOfBitmap estimates the memory of a decoded image from its pixel count
 * and config.
 */
package com.evnotro.newImagtool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * 按需要的尺寸解码图片文件
 */
public class BitmapDecodeTool {

	/**
	 * 以2的幂为采样率解码path处的图片，使其放得进width x height；文件不存在或无法解码时返回null。
	 * maxRetries: 内存不足时采样率加倍重试的次数；cover: true时采样后两边都不小于width x height，false时放得进width x height。
	 */
	public static Bitmap decodeBitmap(String path, int width, int height,
			int maxRetries, Bitmap.Config config, boolean cover) {
		if (!new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		if (cover) {
			// Cover example: a 400x300 image for 100x100 goes to 2 (200x150) and stops there,
			// because at 4 the height would be 300/4 = 75, below 100.
			while (options.outWidth / (sampleSize * 2) >= width
					&& options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
		} else {
			// Fit example: a 400x300 image for 100x100 goes 1, 2, 4, stopping at 4 because 100x75
			// no longer exceeds either bound.
			while (options.outWidth / sampleSize > width
					|| options.outHeight / sampleSize > height) {
				sampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = config;
		// maxRetries of 0 means a single attempt.
		for (int i = 0; i <= maxRetries; i++) {
			options.inSampleSize = sampleSize;
			try {
				return BitmapFactory.decodeFile(path, options);
			} catch (OutOfMemoryError e) {
				sampleSize *= 2;
			}
		}
		return null;
	}

	/**
	 * 图片占用的内存，单位KB（至少为1）；bitmap为null时返回0
	 */
	public static int sizeOfBitmap(Bitmap bitmap, Bitmap.Config config) {
		if (bitmap == null) {
			return 0;
		}
		int bytesPerPixel = 4;
		if (config == Bitmap.Config.ALPHA_8) {
			bytesPerPixel = 1;
		} else if (config == Bitmap.Config.RGB_565
				|| config == Bitmap.Config.ARGB_4444) {
			bytesPerPixel = 2;
		}
		// Example: 100x100 at RGB_565 is 20000 bytes, which integer division turns into 19 KB;
		// very small images are raised to 1.
		int size = bitmap.getWidth() * bitmap.getHeight() * bytesPerPixel / 1024;
		return Math.max(size, 1);
	}
}
