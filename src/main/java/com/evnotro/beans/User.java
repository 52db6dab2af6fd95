/*
 * Cloud user account extended with a relation to that user's records; only a setter is provided.
 */
package com.evnotro.beans;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobRelation;

/**
 * 用户。data 是该用户的记录（Data）的关系字段，查询时用 addWhereRelatedTo("data", ...)。
 */
public class User extends BmobUser {
	private BmobRelation data;

	public void setData(BmobRelation data) {
		this.data = data;
	}
}
