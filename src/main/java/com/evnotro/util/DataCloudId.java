/*
 * Holds app-wide constant identifiers: an app ID and a banner position ID.
 */
package com.evnotro.util;

public class DataCloudId {
	public static final String APPID = "YOUR_APP_ID";
	public static final String BannerPosID = "YOUR_BANNER_POS_ID";
}
