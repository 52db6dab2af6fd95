/*
 * Writes a spreadsheet in two steps: initExcel creates the file with a header row, then
 * writeObjListToExcel reopens it, copies it into a writable workbook and adds one row per bean
 * below the header. The second call depends on the file made by the first, because it writes into
 * sheet 0 of the existing workbook. Both methods print and swallow every exception, so a failure
 * shows no toast.
 */
package com.evnotro.export;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * 用jxl把数据导出为Excel表格
 */
public class JXLUtil {

	/**
	 * 新建表格：一个工作表，第一行是列名；widths覆盖到的列设置列宽
	 */
	public static void initExcel(String path, String[] colNames,
			int[] colWidths) {
		try {
			WritableWorkbook workbook = Workbook.createWorkbook(new File(path));
			WritableSheet sheet = workbook.createSheet("data", 0);
			for (int i = 0; i < colNames.length; i++) {
				sheet.addCell(new Label(i, 0, colNames[i]));
			}
			// Widths beyond the column count are ignored, and columns without a width keep the
			// default.
			for (int i = 0; i < colWidths.length && i < colNames.length; i++) {
				sheet.setColumnView(i, colWidths[i]);
			}
			workbook.write();
			workbook.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在表头下每条数据写一行：第一列是序号，后面依次是fields指定的字段
	 */
	public static void writeObjListToExcel(List<ExportBean> list, String path,
			String[] fields, Context c) {
		try {
			File file = new File(path);
			Workbook book = Workbook.getWorkbook(file);
			WritableWorkbook workbook = Workbook.createWorkbook(file, book);
			WritableSheet sheet = workbook.getSheet(0);
			for (int i = 0; i < list.size(); i++) {
				ExportBean bean = list.get(i);
				// The row is i + 1 because row 0 holds the header; for example, the third bean (i
				// = 2) lands in row 3, and its fields start in column 1.
				sheet.addCell(new Label(0, i + 1, bean.getNumber()));
				for (int j = 0; j < fields.length; j++) {
					sheet.addCell(new Label(j + 1, i + 1, getField(bean,
							fields[j])));
				}
			}
			workbook.write();
			workbook.close();
			book.close();
			Toast.makeText(c, "导出成功，文件位置：" + path, Toast.LENGTH_LONG)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String getField(ExportBean bean, String field) {
		switch (field) {
		case "title":
			return bean.getTitle();
		case "content":
			return bean.getContent();
		case "remark":
			return bean.getRemark();
		case "createTime":
			return bean.getCreateTime();
		default:
			// An unknown field name produces an empty cell rather than an error.
			return "";
		}
	}
}
