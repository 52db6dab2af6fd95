/*
 * Background Android service that only shows a toast when it is created and supports no binding.
 * Its private helper builds a cloud query for the Data records linked to the logged-in user
 * through the user's data relation, with a large row cap, and hands the result to a find callback.
 */
package com.evnotro.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;

import com.evnotro.beans.Data;
import com.evnotro.beans.User;
import com.evnotro.datamag.DataMag;
import com.evnotro.util.ToastUtil;

import java.util.List;

public class FlashDataService extends Service { //后台收集数据服务
	DataMag dataMag;
	User user = new User();

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null tells Android that clients cannot bind to this service.
		return null;
	}

	@Override
	public void onCreate() {
		ToastUtil.toast(getApplicationContext(), "service OnCreate");
		super.onCreate();

	}

	private void findData() {
		dataMag = new DataMag(getApplicationContext());
		user = BmobUser.getCurrentUser(getApplicationContext(), User.class);
		BmobQuery<Data> datas = new BmobQuery<Data>();
		datas.setLimit(1048576);

		datas.addWhereRelatedTo("data", new BmobPointer(user));
		datas.findObjects(this, new FindListener<Data>() {

			@Override
			public void onSuccess(List<Data> object) {

			}

			@Override
			public void onError(int code, String msg) {

			}
		});
	}
}
