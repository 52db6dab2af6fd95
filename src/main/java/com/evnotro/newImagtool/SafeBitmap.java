/*
 * Public holder pairing a Bitmap with a Bitmap.Config, returned by the loader's getCache.
 */
package com.evnotro.newImagtool;

import android.graphics.Bitmap;

public class SafeBitmap {

	public Bitmap.Config config;
	public Bitmap bitmap;
}
