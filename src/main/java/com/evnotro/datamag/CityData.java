/*
 * Plain holder for one row of the local table, with every value kept as a string, including the
 * cloud objectId in dataID, the creation and update times, and the image's file URL, name and
 * delete URL. The tests build it from a cloud record by copying title into terminus, content into
 * info and remark into phone, so those pairs must stay aligned. imagePath has a setter but no
 * getter, so nothing here reads it back.
 */
package com.evnotro.datamag;

import java.io.Serializable;

/**
 * 一条本地记录：终点为标题，信息为内容，电话为备注。
 */
public class CityData implements Serializable {
	/**
	 * Fixed serialization version; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String terminus;
	private String info;
	private String phone;
	private String dataID;
	private String dateTime;
	private String updata_time;
	private String imagefileUrl;
	private String imageName;
	private String del_file_url;
	private String imagePath;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTerminus() {
		return terminus;
	}

	public void setTerminus(String terminus) {
		this.terminus = terminus;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getDataID() {
		return dataID;
	}

	public void setDataID(String dataID) {
		this.dataID = dataID;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getUpdata_time() {
		return updata_time;
	}

	public void setUpdata_time(String updata_time) {
		this.updata_time = updata_time;
	}

	public String getImagefileUrl() {
		return imagefileUrl;
	}

	public void setImagefileUrl(String imagefileUrl) {
		this.imagefileUrl = imagefileUrl;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getDel_file_url() {
		return del_file_url;
	}

	public void setDel_file_url(String del_file_url) {
		this.del_file_url = del_file_url;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
