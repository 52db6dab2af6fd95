// Stand-in for the Tencent ad SDK's BannerView: an empty FrameLayout that loads and shows no ad.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

	public BannerView(Activity activity, String appId, String posId) {
		super(activity);
	}

	// 替身不请求广告
	public void loadAD() {
	}
}
