/*
 * Drives the account screens under Robolectric. Helpers start Login, fill its fields and click,
 * and the tests then check the latest toast, the next started activity, the current cloud user,
 * the default preferences and the local table. Each test creates its own users and records through
 * the base class helpers. Feedback objects are read back with a cloud query, and their private
 * fields are read by reflection because the bean has no getters.
 */
package com.evnotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import com.evnotro.beans.FreeBack;
import com.evnotro.datamag.CityData;
import com.evnotro.datamag.DataMag;
import com.evnotro.dataui.ExListMainView;
import com.evnotro.dataui.Login;
import com.evnotro.dataui.R;
import com.evnotro.dataui.Sign;
import com.evnotro.dataui.UserInfo;
import com.evnotro.util.SharedPreferencesUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** 账号：注册、登录、账户页、邮箱与密码、退出、反馈 */
public class AccountTest extends AppTest {

	/**
	 * next removes the intent it returns, so each call consumes one started activity. If none was
	 * started it returns null, and this helper then throws.
	 */
	private static String nextClass(Activity a) {
		return next(a).getComponent().getClassName();
	}

	/**
	 * Reaches the sign-up screen as a user does, through Login's button, so Sign receives the
	 * intent Login actually built.
	 */
	private Sign sign(String name, String p1, String p2) {
		Login login = start(Login.class);
		click(login, R.id.signs);
		Sign s = start(Sign.class, next(login));
		type(s, R.id.sig_user, name);
		type(s, R.id.sig_password, p1);
		type(s, R.id.sig_password_notarize, p2);
		click(s, R.id.sign_but);
		return s;
	}

	/**
	 * Starts a fresh Login screen and submits the form; the returned activity lets the caller
	 * inspect what it started.
	 */
	private Login login(String name, String password) {
		Login a = start(Login.class);
		type(a, R.id.userName, name);
		type(a, R.id.password, password);
		click(a, R.id.login);
		return a;
	}

	/**
	 * Counts local rows with a full-table query and closes the cursor so that repeated calls leave
	 * nothing open.
	 */
	private int rows() {
		Cursor c = new DataMag(app).queryAllData();
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Returns the list as soon as findObjects returns, so it relies on the listener having already
	 * run; otherwise the list comes back empty.
	 */
	private List<FreeBack> freeBacks() {
		final List<FreeBack> out = new ArrayList<FreeBack>();
		new BmobQuery<FreeBack>().findObjects(app, new FindListener<FreeBack>() {
			@Override
			public void onSuccess(List<FreeBack> list) {
				out.addAll(list);
			}

			@Override
			public void onError(int code, String msg) {
			}
		});
		return out;
	}

	/**
	 * Always looks the field up on FreeBack's declared fields, so o must be a FreeBack.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = FreeBack.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Seeds a local row first to prove that a successful sign-up empties the local table. It then
	 * logs out and logs in again directly to confirm the account exists in the cloud.
	 */
	@Test
	public void signUpCreatesAccountClearsDataAndOpensList() {
		CityData c = new CityData();
		c.setTerminus("旧");
		new DataMag(app).addData(c);
		Sign s = sign("bobby", "secret1", "secret1");
		assertEquals(str(R.string.sign_ok), toast());
		assertEquals(ExListMainView.class.getName(), nextClass(s));
		assertEquals("bobby", BmobUser.getCurrentUser(app).getUsername());
		assertEquals("bobby", SharedPreferencesUtils.getPrefString(app, "userName", ""));
		assertEquals(0, rows());
		BmobUser.logOut(app);
		final boolean[] ok = { false };
		BmobUser u = new BmobUser();
		u.setUsername("bobby");
		u.setPassword("secret1");
		u.login(app, new SaveListener() {
			@Override
			public void onSuccess() {
				ok[0] = true;
			}

			@Override
			public void onFailure(int code, String msg) {
			}
		});
		assertTrue(ok[0]);
	}

	/**
	 * Each bad input is paired with its expected toast. An empty name and an empty password give
	 * the same message, a mismatch gets its own, and a four-character name or password gets the
	 * length message.
	 */
	@Test
	public void signRejectsBadInput() {
		sign("", "secret1", "secret1");
		assertEquals(str(R.string.userName_is_null), toast());
		sign("bobby", "", "");
		assertEquals(str(R.string.userName_is_null), toast());
		sign("bobby", "secret1", "secret2");
		assertEquals(str(R.string.two_edit_no_), toast());
		sign("abcd", "abcd", "abcd");
		assertEquals(str(R.string.userName_Leght5), toast());
		sign("bobby", "abcd", "abcd");
		assertEquals(str(R.string.userName_Leght5), toast());
		// None of the rejected inputs may have created or logged in a user.
		assertNull(BmobUser.getCurrentUser(app));
		// Registering and logging out alice first makes the next attempt collide with an existing
		// name, which the cloud refuses.
		signUp("alice", "secret1", null);
		BmobUser.logOut(app);
		sign("alice", "other12", "other12");
		assertEquals(str(R.string.sign_defeated), toast());
		assertNull(BmobUser.getCurrentUser(app));
	}

	/**
	 * Once delTable drops the local table, the records exist only in the cloud, so the two rows
	 * found afterwards must come from the download that login performs.
	 */
	@Test
	public void loginDownloadsCloudRecords() throws Exception {
		signUp("alice", "secret1", null);
		addRecord("水费", "三月", "已交", null);
		addRecord("电费", "四月", "未交", null);
		BmobUser.logOut(app);
		new DataMag(app).delTable();
		final Login a = login("alice", "secret1");
		// The test treats the started list screen as the signal that the download has finished.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(ExListMainView.class.getName(), nextClass(a));
		assertEquals(2, rows());
		assertEquals("水费", new DataMag(app).queryInID("0").getTerminus());
		// dataCount in preferences must equal the number of downloaded records.
		assertEquals("2", SharedPreferencesUtils.getPrefString(app, "dataCount", "0"));
		assertEquals("alice", BmobUser.getCurrentUser(app).getUsername());
	}

	@Test
	public void loginWrongPasswordShowsError() {
		signUp("alice", "secret1", null);
		BmobUser.logOut(app);
		Login a = login("alice", "wrong12");
		assertEquals(str(R.string.user_or_password_Error), toast());
		assertNull(BmobUser.getCurrentUser(app));
		assertNull(next(a));
	}

	/**
	 * With a user logged in, starting Login shows the account page. Its fields come from the
	 * current user and the dataCount preference, which is set to 3 here so it can be told apart
	 * from a real count.
	 */
	@Test
	public void accountPageAndUserInfoShowAccount() {
		signUp("alice", "secret1", "alice@x.cn");
		SharedPreferencesUtils.setPrefString(app, "dataCount", "3");
		Login a = start(Login.class);
		assertEquals("alice", text(a, R.id.loged_userName));
		assertEquals("alice@x.cn", text(a, R.id.user_email));
		assertEquals("3", text(a, R.id.loged_dataCount));
		ListView lv = (ListView) a.findViewById(R.id.log_list);
		// The item view is built through the adapter so performItemClick has a view. The intent it
		// starts is then used to launch UserInfo.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent i = next(a);
		assertEquals(UserInfo.class.getName(), i.getComponent().getClassName());
		UserInfo u = start(UserInfo.class, i);
		assertEquals("alice", text(u, R.id.userinfo_name));
		assertEquals("alice@x.cn", text(u, R.id.userinfo_email));
		assertEquals("3", text(u, R.id.userinfo_dataCount));
	}

	/**
	 * An invalid address only shows a toast and leaves the cloud e-mail null. The same dialog must
	 * still be showing, because ok() asserts that, and it accepts a valid address, after which
	 * both the cloud user and the label update.
	 */
	@Test
	public void setEmailChecksFormatThenUpdatesCloud() {
		signUp("alice", "secret1", null);
		Login a = start(Login.class);
		assertEquals(str(R.string.no_setEmail), text(a, R.id.user_email));
		click(a, R.id.user_email);
		EditText ed = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dia_edEmail);
		ed.setText("a@b");
		ok();
		assertEquals(str(R.string.email_FormatError), toast());
		assertNull(BmobUser.getCurrentUser(app).getEmail());
		ed.setText("alice@x.cn");
		ok();
		assertEquals("alice@x.cn", BmobUser.getCurrentUser(app).getEmail());
		assertEquals("alice@x.cn", text(a, R.id.user_email));
	}

	/**
	 * A password reset is refused until the user has an e-mail. After one is set through the same
	 * dialog flow, the reset request succeeds.
	 */
	@Test
	public void resetPasswordNeedsEmail() {
		signUp("nomail", "secret1", null);
		Login a = start(Login.class);
		click(a, R.id.alt_passWord);
		ok();
		assertEquals(str(R.string.password_error), toast());
		click(a, R.id.user_email);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dia_edEmail)).setText("n@x.cn");
		ok();
		click(a, R.id.alt_passWord);
		ok();
		assertEquals(str(R.string.reset_password_ok), toast());
	}

	/**
	 * Pins the address rule: surrounding spaces are tolerated, a domain without a dot is rejected,
	 * and empty or null input returns false rather than throwing.
	 */
	@Test
	public void checkEmailRule() {
		assertTrue(Login.checkEmail("a.b@x-y.com"));
		assertTrue(Login.checkEmail(" a@b.cn "));
		assertFalse(Login.checkEmail("a@b"));
		assertFalse(Login.checkEmail(""));
		assertFalse(Login.checkEmail(null));
	}

	/**
	 * Logging out must clear the current user, delete the whole local database file, reset
	 * dataCount to "0" and switch the screen back to the login form. Feedback sent afterwards
	 * carries no user name.
	 */
	@Test
	public void logOutClearsUserAndDatabase() throws Exception {
		signUp("alice", "secret1", null);
		addRecord("水费", "三月", "已交", null);
		SharedPreferencesUtils.setPrefString(app, "dataCount", "1");
		Login a = start(Login.class);
		click(a, R.id.login_out);
		assertNull(BmobUser.getCurrentUser(app));
		assertFalse(app.getDatabasePath("datas.db").exists());
		assertEquals("0", SharedPreferencesUtils.getPrefString(app, "dataCount", ""));
		assertNotNull(a.findViewById(R.id.login));
		type(a, R.id.freeContent, "很好用");
		click(a, R.id.freebackBut);
		assertNull(field(freeBacks().get(0), "userName"));
	}

	/**
	 * Clicking with empty feedback text must save nothing. Non-empty text is saved with a null
	 * user name while nobody is logged in.
	 */
	@Test
	public void feedbackLoggedOutHasNoUserAndEmptySendsNothing() throws Exception {
		Login a = start(Login.class);
		click(a, R.id.freebackBut);
		assertEquals(0, freeBacks().size());
		type(a, R.id.freeContent, "很好用");
		click(a, R.id.freebackBut);
		List<FreeBack> list = freeBacks();
		assertEquals(1, list.size());
		assertEquals("很好用", field(list.get(0), "content"));
		assertNull(field(list.get(0), "userName"));
	}

	/**
	 * When a user is logged in, feedback comes from a different field and button on the account
	 * page and records that user's name.
	 */
	@Test
	public void feedbackLoggedInCarriesUserName() throws Exception {
		signUp("alice", "secret1", null);
		Login a = start(Login.class);
		type(a, R.id.loged_freebackText, "加个导入");
		click(a, R.id.logined_freebackBut);
		List<FreeBack> list = freeBacks();
		assertEquals(1, list.size());
		assertEquals("加个导入", field(list.get(0), "content"));
		assertEquals("alice", field(list.get(0), "userName"));
	}
}
