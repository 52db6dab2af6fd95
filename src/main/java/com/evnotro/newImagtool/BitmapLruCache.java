/*
 * An LRU cache of decoded bitmaps whose entry sizes come from BitmapDecodeTool.sizeOfBitmap, and
 * which can recycle bitmaps as they are evicted.
 */
package com.evnotro.newImagtool;

import android.support.v4.util.LruCache;

public class BitmapLruCache extends LruCache<String, SafeBitmap> {
	public boolean isRecycleWhenRemove = false;

	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected void entryRemoved(boolean evicted, String key,
			SafeBitmap oldValue, SafeBitmap newValue) {
		super.entryRemoved(evicted, key, oldValue, newValue);
		// Only evictions recycle, and only while isRecycleWhenRemove is set; evictAll counts as
		// eviction, but replacing a key with put passes evicted false, so the old bitmap is left
		// as is.
		if (evicted && oldValue != null && isRecycleWhenRemove) {
			if (oldValue.bitmap != null && !oldValue.bitmap.isRecycled()) {
				oldValue.bitmap.recycle();
			}
		}
	}

	@Override
	protected int sizeOf(String key, SafeBitmap value) {
		return BitmapDecodeTool.sizeOfBitmap(value.bitmap, value.config);
	}

}
