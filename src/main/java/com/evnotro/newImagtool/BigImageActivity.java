/*
 * Shows every URL in ImageDataURL.imageUrls as a page of a full-screen ViewPager, with one page
 * view inflated per URL up front in onCreate. Selecting a page looks its bitmap up in the loader's
 * memory cache by NameUtils.generateKey(url). On a miss it shows a loading placeholder and queues
 * the URL on the BitmapLoader, whose callbacks arrive on the worker thread and are posted back
 * through the main-thread handler. A touch listener on each image turns one-finger drags and
 * two-finger pinches into an image matrix, using the shared start point, midpoint and matrix
 * fields. onDestroy evicts the cache and stops the loader's worker.
 */
package com.evnotro.newImagtool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.evnotro.dataui.R;
import com.evnotro.util.ToastUtil;

import java.util.ArrayList;

public class BigImageActivity extends Activity implements ViewPager.OnPageChangeListener {
	public static final String OFFSET = "OFFSET";
	private BitmapLoader loader = null;
	private ViewPager pager = null;
	private BigImageAdapter adapter = null;
	private MatrixImageView imageView;
	private Handler handler = new Handler();
	/**
	 * Touch modes held in current_mode; 0 means no gesture is active.
	 */
	private static final int drag_mode = 1;
	private static final int zoom_mode = 2;
	/**
	 * Minimum finger spacing, in pixels, for a pinch to count; it keeps the scale ratio from
	 * dividing by a near-zero start distance.
	 */
	private static final float ZOOM_THRESHOLD = 10f;
	private int current_mode = 0;
	private PointF mStartPointF,mMiddlePointF;
	private float before_move_twoFingers_distance,after_move_twoFingers_distance;
	/**
	 * mCurrentMatrix is the image matrix snapshotted when a gesture starts; mMatrix is rebuilt
	 * from it on each move and applied to the view.
	 */
	private Matrix mMatrix,mCurrentMatrix;
	private ArrayList<MyViewPage> views = null;
	private int offset = 0;

	/**
	 * pos becomes the OFFSET extra, which onCreate uses as the first page shown.
	 */
	public static void launchSelf(Context context, int pos) {
		Intent bigIntent = new Intent(context, BigImageActivity.class);
		bigIntent.putExtra(OFFSET, pos);
		context.startActivity(bigIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_big);
		initCache();
		mMatrix = new Matrix();
		mCurrentMatrix = new Matrix();
		mStartPointF = new PointF();
		pager = (ViewPager) findViewById(R.id.imagePager);
		views = new ArrayList<MyViewPage>(ImageDataURL.imageUrls.length);
		adapter = new BigImageAdapter();
		// Pages are built once for all URLs and reused by the adapter, so views.get(i) always
		// matches imageUrls[i].
		for (int i = 0; i < ImageDataURL.imageUrls.length; i++) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.big_image_item, null);
			imageView = (MatrixImageView) view.findViewById(R.id.bigImage);
			MyViewPage page = new MyViewPage();
			page.view = view;
			page.image = imageView;
			imageView.setOnTouchListener(new TouchListenerImpl());
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ToastUtil.toast(BigImageActivity.this, "click");
				}
			});
			views.add(page);
		}
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		Bundle bundel = getIntent().getExtras();
		if (bundel != null) {
			offset = bundel.getInt(OFFSET, 0);
		}
		// When offset is 0 the pager is already on that item, so setCurrentItem reports no page
		// change and the first image would never be requested; the explicit call covers that case.
		pager.setCurrentItem(offset);
		if (offset == 0) {
			onPageSelected(offset);
		}
	}

	private class TouchListenerImpl implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Masking drops the pointer index bits so a second finger's ACTION_POINTER_DOWN
			// matches its case.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN://这个表示按下，一根手指
					current_mode = drag_mode;
					mCurrentMatrix.set(imageView.getImageMatrix());
					mStartPointF.set(event.getX(),event.getY());
					break;
				case MotionEvent.ACTION_POINTER_DOWN://两根手指以上
					current_mode = zoom_mode;
					before_move_twoFingers_distance = getTwoPointsDistance(event);
					// Below the threshold the midpoint and snapshot are left as they were, and the
					// move branch also skips scaling until the fingers are far enough apart.
					if (before_move_twoFingers_distance > ZOOM_THRESHOLD){
						mMiddlePointF = getMiddlePoint(event);
						mCurrentMatrix.set(imageView.getImageMatrix());
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (current_mode == drag_mode){
						float distanceX = event.getX() - mStartPointF.x;
						float distanceY = event.getY() - mStartPointF.y;
						// Starting from the snapshot each time makes the offset relative to where
						// the finger went down, not summed across events: down at (100, 100) and a
						// move to (130, 90) translate the snapshot by (30, -10).
						mMatrix.set(mCurrentMatrix);
						mMatrix.postTranslate(distanceX, distanceY);
					}
					if (current_mode == zoom_mode){
						after_move_twoFingers_distance = getTwoPointsDistance(event);
						if (after_move_twoFingers_distance > ZOOM_THRESHOLD){
							// Ratio of current to starting spacing, applied about the starting
							// midpoint: fingers 100 px apart spread to 150 px give a scale of 1.5.
							float scale = after_move_twoFingers_distance / before_move_twoFingers_distance;
							mMatrix.set(mCurrentMatrix);
							mMatrix.postScale(scale, scale,mMiddlePointF.x,mMiddlePointF.y);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				// Lifting any finger ends the gesture, so later moves leave mMatrix unchanged
				// until a new ACTION_DOWN.
				case MotionEvent.ACTION_POINTER_UP:
					current_mode = 0;
					break;
			}
			// Runs for every event, so the last computed matrix is reapplied even when the action
			// changed nothing.
			imageView.setImageMatrix(mMatrix);
			return true;
		}
	}

	/**
	 * Reads pointers 0 and 1, so it needs an event with at least two pointers.
	 */
	public static float getTwoPointsDistance(MotionEvent event) {
		float disX = event.getX(1) - event.getX(0);
		float disY = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(disX * disX + disY * disY);
	}
	
	public static PointF getMiddlePoint(MotionEvent event){
		float x = (event.getX(0) + event.getX(1)) / 2;
		float y = (event.getY(0) + event.getY(1)) / 2;
		return new PointF(x, y);
	}

	private void initCache() {
		// Shifting by 12 divides the maximum heap by 4096, so a 64 MiB heap gives a cache capacity
		// of 16384, counted in whatever units BitmapDecodeTool.sizeOfBitmap returns.
		int memoryInByte = ((int) (Runtime.getRuntime().maxMemory() >> 12));
		BitmapLruCache cache = new BitmapLruCache(memoryInByte);
		// Bitmaps are read from and downloaded into ImagesListActivity.STORE_PATH and decoded
		// against the screen's pixel size.
		loader = new BitmapLoader(cache, ImagesListActivity.STORE_PATH,
				getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels);
	}

	@Override
	protected void onDestroy() {
		// Evicts and recycles the cached bitmaps and tells the loader's worker loop to end. This
		// waits for destroy: the pages still show those bitmaps when the viewer comes back.
		if (loader != null) {
			loader.cleanCache(true);
		}
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * Called by the pager and once directly from onCreate; it only fills page pos and never clears
	 * other pages.
	 */
	@Override
	public void onPageSelected(final int pos) {
		final MyViewPage page = views.get(pos);
		String url = ImageDataURL.imageUrls[pos];
		SafeBitmap safeBitmap = loader.getCache(NameUtils.generateKey(url));
		// A cache hit is shown at once and nothing is queued.
		if (safeBitmap != null && safeBitmap.bitmap != null) {
			page.image.setImageBitmap(safeBitmap.bitmap);
		} else {
			page.image.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.loading));
			adapter.notifyDataSetChanged();
			// The loader calls every listener registered so far for each finished task, passing
			// that task's view, so each listener only sets the bitmap on the view it is given.
			loader.loadBitmap(page.image, ImageDataURL.imageUrls[pos],
					new BitmapLoader.LoadBitmapListener() {
						@Override
						public void onFinish(final ImageView view,
								final Bitmap bitmap) {
							// onFinish and onError run on the loader's worker thread; posting to
							// the handler, created with the activity on the main thread, moves the
							// view update onto the UI thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									view.setImageBitmap(bitmap);
								}
							});
						}

						@Override
						public void onError(final ImageView view) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									view.setImageBitmap(BitmapFactory
											.decodeResource(getResources(),
													R.drawable.loading_error));
								}
							});
						}
					});
		}
	}

	/**
	 * Pairs a page's root view, which the adapter adds to the pager, with the image view the
	 * bitmap goes into.
	 */
	class MyViewPage {
		public View view;
		public MatrixImageView image;
	}

	class BigImageAdapter extends PagerAdapter {
		public BigImageAdapter() {
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position).view);
		}

		@Override
		public int getCount() {
			return ImageDataURL.imageUrls.length;
		}

		/**
		 * The page view is removed before it is added because pages are reused and addView rejects
		 * a child that already has a parent; removing a view the pager does not hold does nothing.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).removeView(views.get(position).view);
			((ViewPager) container).addView(views.get(position).view);
			// The view itself is the page key, so isViewFromObject compares by identity.
			return views.get(position).view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
