/*
 * Loads bitmaps for image views on one background thread started by the constructor. loadBitmap
 * queues a task per view and marks any not-yet-started earlier task for that view as stopped; the
 * worker polls the queue and runs each live task. A task waits while the loader is paused, decodes
 * the file named by NameUtils.generateKey(url) under path, and downloads it first if that fails.
 * It then caches the bitmap and calls onFinish or onError on every registered listener. cleanCache
 * evicts the cache and ends the worker loop.
 */
package com.evnotro.newImagtool;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class BitmapLoader {
	/**
	 * Monitor that running tasks wait on while paused; setPause(false) wakes them all.
	 */
	public static final Object LOCKWHENSCROLL = new Object();
	private BitmapLruCache cache = null;
	private boolean isPause = false;
	private String path = "";
	private int defaultWidth = 100;
	private int defaultHeight = 100;
	private volatile boolean isStop = false;
	private Thread loadingThread = null;
	private ArrayList<LoadBitmapListener> listeners = null;
	/**
	 * Latest task queued for each view, used to cancel a superseded one that has not started.
	 */
	private HashMap<ImageView,LoadingTask> views = null;
	private LinkedBlockingDeque<LoadingTask> tasks = null;

	public BitmapLoader(BitmapLruCache cache, String path, int defaultWidth,
			int defaultHeight) {
		listeners = new ArrayList<BitmapLoader.LoadBitmapListener>();
		views = new HashMap<ImageView, BitmapLoader.LoadingTask>();
		tasks = new LinkedBlockingDeque<BitmapLoader.LoadingTask>();
		this.cache = cache;
		this.path = path;
		this.defaultWidth = defaultWidth;
		this.defaultHeight = defaultHeight;
		loadingThread = new Thread(new Worker());
		loadingThread.start();
	}
	
	public void setPause(boolean isPause){
		this.isPause = isPause;
		if (!isPause){
			synchronized (LOCKWHENSCROLL) {
				LOCKWHENSCROLL.notifyAll();
			}
		}
	}

	public synchronized void loadBitmap(ImageView view, String url,
			LoadBitmapListener listener) {
		synchronized (views) {
			LoadingTask oldTask = views.get(view);
			// A task already decoding or downloading is left to finish; only a queued one is
			// skipped.
			if (oldTask != null && !oldTask.isWorking) {
				oldTask.isStop = true;
			}
		}
		synchronized (listeners) {
			// Listeners accumulate across calls and are removed only by cleanCache.
			listeners.add(listener);
		}
		LoadingTask task = new LoadingTask(url, view);
		synchronized (views) {
			views.put(view, task);
		}
		try {
			// The deque is unbounded, so put does not block here.
			tasks.put(task);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private SafeBitmap loadLocal(String url) {
		SafeBitmap safeBitmap = new SafeBitmap();
		// Decodes at the screen size given to the constructor, in RGB_565; the config is stored so
		// the cache can size the entry.
		safeBitmap.bitmap = BitmapDecodeTool.decodeBitmap(path + File.separator
				+ NameUtils.generateKey(url), defaultWidth, defaultHeight,
				3, Bitmap.Config.RGB_565, false);
		safeBitmap.config = Bitmap.Config.RGB_565;
		return safeBitmap;
	}

	public SafeBitmap getCache(String key) {
		return cache.get(key);
	}

	public void cleanCache(boolean isRecycle) {
		cache.isRecycleWhenRemove = isRecycle;
		cache.evictAll();
		// Volatile, so the worker loop sees it and exits after its current task.
		isStop = true;
		synchronized (views) {
			views.clear();
		}
		synchronized (listeners) {
			listeners.clear();
		}
	}

	public class Worker implements Runnable {
		@Override
		public void run() {
			while (!isStop) {
				// poll returns null at once on an empty deque, so the loop keeps polling until
				// isStop is set.
				LoadingTask task = tasks.poll();
				if (task != null && !task.isStop) {
					task.run();
				}
			}
		}
	}

	class LoadingTask implements Runnable {
		private String url = "";
		private ImageView view = null;
		public boolean isWorking = false;
		public boolean isStop = false;

		public LoadingTask(String url, ImageView view) {
			super();
			this.url = url;
			this.view = view;
		}

		@Override
		public void run() {
			synchronized (LOCKWHENSCROLL) {
				// Rechecking in a loop keeps the task waiting if it wakes while the loader is
				// still paused.
				while (isPause){
					try {
						LOCKWHENSCROLL.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			isWorking = true;
			SafeBitmap safeBitmap = loadLocal(url);
			if (safeBitmap != null && safeBitmap.bitmap != null) {
				synchronized (cache) {
					cache.put(NameUtils.generateKey(url), safeBitmap);
				}
				synchronized (listeners) {
					for (LoadBitmapListener l : listeners) {
						l.onFinish(view, safeBitmap.bitmap);
					}
				}
			} else {
				// Not decodable locally: the file is downloaded to path under the same key, then
				// decoded again.
				HttpDownloadPic download = new HttpDownloadPic();
				File cacheFile = new File(path, NameUtils.generateKey(url));
				try {
					download.downloadPic(cacheFile, url);
					if (cacheFile != null && cacheFile.exists()) {
						safeBitmap = loadLocal(url);
						if (safeBitmap != null && safeBitmap.bitmap != null) {
							synchronized (cache) {
								cache.put(NameUtils.generateKey(url),
										safeBitmap);
							}
							synchronized (listeners) {
								for (LoadBitmapListener l : listeners) {
									l.onFinish(view, safeBitmap.bitmap);
								}
							}
						} else {
							synchronized (listeners) {
								for (LoadBitmapListener l : listeners) {
									l.onError(view);
								}
							}
						}
					} else {
						synchronized (listeners) {
							for (LoadBitmapListener l : listeners) {
								l.onError(view);
							}
						}
					}
				} catch (IOException e) {
					synchronized (listeners) {
						for (LoadBitmapListener l : listeners) {
							l.onError(view);
						}
					}
				} finally {
					// After a download attempt, successful or not, the view's task mapping is
					// dropped.
					synchronized (views) {
						views.remove(view);
					}
				}
				
			}
		}
	}

	public interface LoadBitmapListener {
		void onFinish(ImageView view, Bitmap bitmap);

		void onError(ImageView view);
	}
}
