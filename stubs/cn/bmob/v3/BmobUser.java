// Stand-in for the Bmob cloud SDK: in-process replacement (the cloud runs in this process), see README.
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.listener.ResetPasswordListener;
import cn.bmob.v3.listener.SaveListener;

/** A user of the "_User" table; the logged-in one is kept by the application's store. */
public class BmobUser extends BmobObject {
	private String username;
	private String password;
	private String email;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/** Fails for a taken user name; otherwise stores the user and logs it in. */
	public void signUp(Context context, SaveListener listener) {
		Store store = Store.of(context);
		synchronized (store) {
			if (byField(store, "username", username) != null) {
				listener.onFailure(202, "username '" + username + "' already taken.");
				return;
			}
			// An empty address is no address.
			if ("".equals(email)) {
				email = null;
			}
			store.insert(this);
			store.currentUserId = getObjectId();
		}
		listener.onSuccess();
	}

	/** Succeeds for a stored name and password: fills this object and makes it the current user. */
	public void login(Context context, SaveListener listener) {
		Store store = Store.of(context);
		synchronized (store) {
			Store.Row row = byField(store, "username", username);
			if (row == null || password == null || !password.equals(row.values.get("password"))) {
				listener.onFailure(101, "username or password incorrect.");
				return;
			}
			Store.fill(this, row.values);
			store.currentUserId = getObjectId();
		}
		listener.onSuccess();
	}

	public static void logOut(Context context) {
		Store.of(context).currentUserId = null;
	}

	public static BmobUser getCurrentUser(Context context) {
		return getCurrentUser(context, BmobUser.class);
	}

	/** A copy of the current user as that class, or null when nobody is logged in. */
	public static <T> T getCurrentUser(Context context, Class<T> c) {
		Store store = Store.of(context);
		synchronized (store) {
			Store.Row row = store.row("_User", store.currentUserId);
			return row == null ? null : Store.make(c, row);
		}
	}

	/** Succeeds only for an email a stored user has; no mail is sent. */
	public static void resetPassword(Context context, String email, ResetPasswordListener listener) {
		Store store = Store.of(context);
		boolean found;
		synchronized (store) {
			found = email != null && email.length() != 0 && byField(store, "email", email) != null;
		}
		if (found) {
			listener.onSuccess();
		} else {
			listener.onFailure(205, "no user found with email " + email);
		}
	}

	private static Store.Row byField(Store store, String key, String value) {
		for (Store.Row row : store.table("_User").values()) {
			if (value != null && value.equals(row.values.get(key))) {
				return row;
			}
		}
		return null;
	}
}
