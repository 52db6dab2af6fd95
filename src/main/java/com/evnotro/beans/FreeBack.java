/*
 * Feedback object saved to the cloud; it has setters only, so the tests read its fields by
 * reflection.
 */
package com.evnotro.beans;

import cn.bmob.v3.BmobObject;

/**
 * 用户反馈：反馈内容和反馈用户的名称（未登录时为空）。
 */
public class FreeBack extends BmobObject {
	private String content;
	private String userName;

	public void setContent(String content) {
		this.content = content;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
