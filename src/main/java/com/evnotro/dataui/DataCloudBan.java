/*
 * Adds a banner ad to a container view of the hosting screen and starts loading it. The stored
 * context must be an Activity, because initView casts it for both the view lookup and the banner.
 */
package com.evnotro.dataui;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.evnotro.util.DataCloudId;
import com.qq.e.ads.banner.BannerView;

/**
 * 在界面的广告容器中放入横幅广告并加载。
 */
public class DataCloudBan {
	Context context;

	public DataCloudBan(Context context) {
		this.context = context;
	}

	// id 为放横幅的 ViewGroup
	public void initView(int id) {
		ViewGroup bannerContainer = (ViewGroup) ((Activity) context).findViewById(id);
		BannerView bv = new BannerView((Activity) context, DataCloudId.APPID, DataCloudId.BannerPosID);
		bannerContainer.addView(bv);
		bv.loadAD();
	}
}
