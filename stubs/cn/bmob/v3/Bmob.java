// Stand-in for the Bmob cloud SDK: in-process replacement (the cloud runs in this process), see README.
package cn.bmob.v3;

import android.content.Context;

public class Bmob {
	/** The in-process cloud needs no app id; this only makes sure the application's store exists. */
	public static void initialize(Context context, String appId) {
		Store.of(context);
	}
}
