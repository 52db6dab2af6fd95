/*
 * Provides two static methods, each taking a Context and returning without effect.
 */
package com.evnotro.datamag;

import android.content.Context;

public class Gao {
	
	public static void sendP(Context context){
		
	}

	public static void sendB(Context context){
		
	}

}
