/*
 * Holds one spreadsheet row as strings. number always fills the first column, while title,
 * content, remark and createTime are looked up by name from the field keys callers pass to the
 * exporter, so those four names must match.
 */
package com.evnotro.export;

/**
 * 导出到表格的一行数据
 */
public class ExportBean {

	private String number;
	private String title;
	private String content;
	private String remark;
	private String createTime;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
