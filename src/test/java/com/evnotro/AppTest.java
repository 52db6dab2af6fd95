/*
 * Base for the Robolectric tests. Before each test it takes the application and marks external
 * storage as mounted, and it installs a Toast shadow so that toasts carry a view. Helpers start
 * activities, click views and flush the main looper, type text, read the latest toast and the next
 * started activity, poll for background work, and confirm dialogs. signUp and addRecord use the
 * same SDK calls the app uses and mirror each record into the local table, so tests can set up
 * cloud and local state without going through the screens.
 */
package com.evnotro;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.evnotro.beans.Data;
import com.evnotro.beans.User;
import com.evnotro.datamag.CityData;
import com.evnotro.datamag.DataMag;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.graphics.Bitmap;

/** 测试共用：每个测试一个新的 Application，云端替身随之为空。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ToastWithView.class)
public abstract class AppTest {
	protected Application app;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		// Marked as mounted so code that checks the storage state finds external storage
		// available; picture also writes there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** 与设备一致：targetSdk 22 的应用的 Toast 带默认视图（Robolectric 的没有），ToastUtil 要给它换背景 */
	@Implements(Toast.class)
	public static class ToastWithView extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			// Delegates to the base shadow so its own handling stays in place, then attaches a
			// TextView holding the same text.
			Toast toast = ShadowToast.makeText(context, text, duration);
			TextView view = new TextView(context);
			view.setText(text);
			toast.setView(view);
			return toast;
		}

		@Implementation
		protected static Toast makeText(Context context, int resId, int duration) {
			// Resolves the string resource first so both overloads end in the same view-adding
			// path.
			return makeText(context, context.getString(resId), duration);
		}
	}

	protected <T extends Activity> T start(Class<T> c, Intent intent) {
		// setup runs the lifecycle through resume and makes the activity visible, so the returned
		// screen is fully shown.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	protected <T extends Activity> T start(Class<T> c) {
		// The default intent targets the class itself and has no extras.
		return start(c, new Intent(app, c));
	}

	protected static void idle() {
		// Runs the pending main-looper tasks so that work posted by handlers, such as toasts and
		// view updates, completes before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(Activity a, int id) {
		// Idling after the click lets work posted by the click handler run before the caller
		// asserts.
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * setText fires text-change listeners synchronously, but anything they post still needs idle.
	 */
	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String str(int id) {
		return app.getString(id);
	}

	protected static Intent next(Activity a) {
		// getNextStartedActivity removes what it returns. Consecutive calls therefore walk through
		// the started activities in order and return null once none remain.
		return shadowOf(a).getNextStartedActivity();
	}

	/** 等待后台线程（登录、同步时写本地表），其间处理主线程消息 */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		// Makes up to 500 checks 20 ms apart, about 10 seconds in all, before failing.
		for (int i = 0; i < 500; i++) {
			idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search for the first Button in a view tree. ok depends on the confirm button
	 * being the first one found in this order.
	 */
	private static Button button(View v) {
		if (v instanceof Button) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i));
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/** 最新对话框显示中，点它的确定按钮 */
	protected static void ok() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails early if the dialog has already been dismissed, which catches flows that close it
		// before the test expects.
		assertTrue(d.isShowing());
		button(d.getWindow().getDecorView()).performClick();
		idle();
	}

	/** 在云端注册并登录 */
	protected User signUp(String name, String password, String email) {
		User user = new User();
		user.setUsername(name);
		user.setPassword(password);
		user.setEmail(email);
		// Callers read the current user right after this returns, so they rely on the listener
		// having run by then.
		user.signUp(app, new SaveListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int code, String msg) {
				fail(msg);
			}
		});
		return user;
	}

	/** 当前用户的一条云端记录（picture 可为 null），并像登录下载那样写入本地表；返回云端 objectId */
	protected String addRecord(String title, String content, String remark, File picture) {
		// Order matters. The upload sets the image and delete URL before save, save must finish
		// before the relation update and before objectId and timestamps are copied, and each step
		// assumes its listener ran before the next line.
		final Data data = new Data();
		data.setTltle(title);
		data.setContent(content);
		data.setComment(remark);
		if (picture != null) {
			final BmobFile file = new BmobFile(picture);
			file.upload(app, new UploadFileListener() {
				@Override
				public void onSuccess() {
					data.setImage(file);
					data.setDel_url(file.getUrl());
				}

				@Override
				public void onProgress(Integer value) {
				}

				@Override
				public void onFailure(int code, String msg) {
					fail(msg);
				}
			});
		}
		data.save(app, new SaveListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int code, String msg) {
				fail(msg);
			}
		});
		// Needs a logged-in user; with none, getCurrentUser gives null and setData throws.
		User user = User.getCurrentUser(app, User.class);
		BmobRelation relation = new BmobRelation();
		relation.add(data);
		user.setData(relation);
		user.update(app, new UpdateListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int code, String msg) {
				fail(msg);
			}
		});
		CityData c = new CityData();
		c.setTerminus(title);
		c.setInfo(content);
		c.setPhone(remark);
		// dataID ties the local row to its cloud objectId, and the times come from the saved
		// object.
		c.setDataID(data.getObjectId());
		c.setDateTime(data.getCreatedAt());
		c.setUpdata_time(data.getUpdatedAt());
		if (picture != null) {
			c.setImagefileUrl(data.getImage().getFileUrl(app));
			c.setImageName(data.getImage().getFilename());
			c.setDel_file_url(data.getDel_url());
		}
		new DataMag(app).addData(c);
		return data.getObjectId();
	}

	/** 外部存储上的一张 PNG 图片 */
	protected static File picture(String name, int color) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		// A 40x30 image filled with one color and saved as lossless PNG, so the file decodes back
		// to known dimensions.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
