/*
 * Cloud record object whose private fields are read and written as columns of the same names, so
 * renaming a field, including tltle, changes which cloud column it maps to. The user field ties a
 * record to its owner, but only a setter is provided.
 */
package com.evnotro.beans;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobFile;

/**
 * 云端的一条记录。字段名即云端列名：tltle 标题、content 内容、comment 备注、user 所属用户、
 * del_url 删除图片用的地址、image 图片。
 */
public class Data extends BmobObject {
	private String tltle;
	private String content;
	private String comment;
	private User user;
	private String del_url;
	private BmobFile image;

	public String getTltle() {
		return tltle;
	}

	public void setTltle(String tltle) {
		this.tltle = tltle;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getDel_url() {
		return del_url;
	}

	public void setDel_url(String del_url) {
		this.del_url = del_url;
	}

	public BmobFile getImage() {
		return image;
	}

	public void setImage(BmobFile image) {
		this.image = image;
	}
}
