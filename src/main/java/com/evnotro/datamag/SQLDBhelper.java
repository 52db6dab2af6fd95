/*
 * Owns the local SQLite file datas.db at schema version 1 and its single data table. The table's
 * column names are instance constants that DataMag and the adapters build their SQL from. onCreate
 * runs when the file does not exist yet and creates the table with an autoincrement _id plus ten
 * text columns. query and queryAll return raw cursors for searching and listing, and leave the
 * database open for the caller's cursor.
 */
package com.evnotro.datamag;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLDBhelper extends SQLiteOpenHelper {

	public static  final String DB_NAME = "datas.db";
	
	public static  final int VERSION = 1;
	
	public final String TABLE_NAME = "data";
	
	/**
	 * CursorAdapter subclasses need a column named _id, so this name lets the adapters use these
	 * cursors directly.
	 */
	public final String ID = "_id";
	
	public final String TITLE = "title";
	
	public final String CONTENT = "content";
	
	public final String REMARK = "remark";

	public final String DATA_ID = "data_ID";
	
	public final String DATE_TIME= "date_time";
	
	public final String IMAGE_URL = "image_url";

	public final String IMAGE_NAME = "image_name";
	
	public final String DISK_IMAGE = "disk_filepath" ;
	
	public final String	DEL_FILE_URL = "del_file_url";
	
	public final String UPDATA_TIME = "up_time";
	

	
	public SQLDBhelper(Context context) {
		super(context, DB_NAME, null, VERSION);
		
	}

	/**
	 * Opens a database file with another name but the same schema and version.
	 */
	public SQLDBhelper(Context context, String name) {
		super(context, name, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "create table " + TABLE_NAME + " ( "+ ID + " integer primary key autoincrement,"
				+ TITLE + " varchar(100)," + CONTENT + " varchar(150)," 
				+ REMARK + " varchar(150)," + DATA_ID + " varchar(150)," 
				+ DATE_TIME + " varchar(150)," + UPDATA_TIME + " varchar(150),"
				+ IMAGE_URL + " varchar(150),"+ IMAGE_NAME + " varchar(150),"
				+ DISK_IMAGE + " varchar(150),"
				+ DEL_FILE_URL + " varchar(150))";
		db.execSQL(sql);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
	}
	
	/**
	 * 搜索功能查找
	 * **/
	public Cursor query(String name){
		 SQLiteDatabase db = getReadableDatabase();
		 String sql = "select* from data where title like ? or " +
		 		"content like ? or remark like ?";
		 // The name is wrapped in % and bound three times. For example, "bus" matches any row with
		 // bus anywhere in title, content or remark. A % or _ in the input also acts as a
		 // wildcard.
		 String pattern = "%" + name + "%";
		 return db.rawQuery(sql, new String[]{pattern, pattern, pattern});
	 }
	/**
	 * 查询所有功能查找
	 * **/ 
	public Cursor queryAll(){
		 SQLiteDatabase db = getReadableDatabase();;
		 // Has no WHERE or ORDER BY, so every row comes back in whatever order SQLite returns.
		 String sql = "select* from "+TABLE_NAME+" ";
		 return db.rawQuery(sql, null);
	 }
}
