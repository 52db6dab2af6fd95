/*
 * Reads and writes the local data table through one shared SQLDBhelper, and mirrors edits and
 * deletions to the Bmob cloud store. The helper is a static field that each constructor call
 * replaces. The static update methods therefore use the helper from the most recent DataMag, and a
 * DataMag must be built before they are called. Positional helpers map a list position to a row by
 * walking a full-table cursor. saveTOBmob changes the cloud record and, only on success, writes
 * the text fields back locally. deletToBmob touches only the cloud record.
 */
package com.evnotro.datamag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.UpdateListener;

import com.evnotro.beans.Data;
import com.evnotro.dataui.R;
import com.evnotro.util.ToastUtil;

public class DataMag {
	private static SQLDBhelper dbhelp;
	static boolean isdelete = false;
	Context context;
	public DataMag(Context context) {
		dbhelp = new SQLDBhelper(context);
		this.context=context;
	}

	String url;
	/**
	 * Looks up the row whose _id equals id. When no row matches, url keeps its earlier value, so a
	 * miss after a hit on another id returns that row's image URL; before any hit it returns null.
	 */
	public String getImageURL(String id){
		SQLiteDatabase db=dbhelp.getReadableDatabase();
		String sql = "select * from data where _id = ?";
		Cursor c = db.rawQuery(sql, new String[]{id});
		if (c.moveToFirst()) {
			url= c.getString(c.getColumnIndex(dbhelp.IMAGE_URL));
		}
		c.close();
		return url;
	}
	String file_name;
	/**
	 * Same lookup as getImageURL, reading image_name, with the same carry-over of the last value
	 * when no row matches.
	 */
	public String getFileName(String id){
		SQLiteDatabase db=dbhelp.getReadableDatabase();
		String sql = "select * from data where _id = ?";
		Cursor c = db.rawQuery(sql, new String[]{id});
		if (c.moveToFirst()) {
			file_name= c.getString(c.getColumnIndex(dbhelp.IMAGE_NAME));
		}
		c.close();
		return file_name;
	}
	String disk_file_path;
	/**
	 * Same lookup pattern, reading disk_filepath, which only upDataImage ever writes.
	 */
	public String getDisk_FilePath(String id){
		SQLiteDatabase db=dbhelp.getReadableDatabase();
		String sql = "select * from data where _id = ?";
		Cursor c = db.rawQuery(sql, new String[]{id});
		if (c.moveToFirst()) {
			disk_file_path= c.getString(c.getColumnIndex(dbhelp.DISK_IMAGE));
		}
		c.close();
		return disk_file_path;
	}
	String del_file_url;
	/**
	 * Same lookup pattern, reading del_file_url, with the previous value returned on a miss.
	 */
	public String getDel_file_url(String id){
		SQLiteDatabase db=dbhelp.getReadableDatabase();
		String sql = "select * from data where _id = ?";
		Cursor c = db.rawQuery(sql, new String[]{id});
		if (c.moveToFirst()) {
			del_file_url= c.getString(c.getColumnIndex(dbhelp.DEL_FILE_URL));
		}
		c.close();
		return del_file_url;
	}
	/*
	 * 删除表单
	 */
	public void delTable(){
		// Drops the table, which removes every row, and then recreates it empty.
		String del="DROP TABLE "+dbhelp.TABLE_NAME;
		SQLiteDatabase db = dbhelp.getWritableDatabase();
		db.execSQL(del);
		// The column list must match SQLDBhelper.onCreate, or a recreated table would differ from
		// a newly installed one.
		String createTable = "create table " + dbhelp.TABLE_NAME + " ( "+ dbhelp.ID + " integer primary key autoincrement,"
				+ dbhelp.TITLE + " varchar(100)," + dbhelp.CONTENT + " varchar(150)," 
				+ dbhelp.REMARK + " varchar(150)," + dbhelp.DATA_ID + " varchar(150)," 
				+ dbhelp.DATE_TIME + " varchar(150)," + dbhelp.UPDATA_TIME + " varchar(150),"
				+ dbhelp.IMAGE_URL + " varchar(150),"+ dbhelp.IMAGE_NAME + " varchar(150),"
				+ dbhelp.DISK_IMAGE + " varchar(150),"
				+ dbhelp.DEL_FILE_URL + " varchar(150))";
		db.execSQL(createTable);
	}

	/**
	 * 添加地点。
	 */
	public boolean addData(CityData c) {
		// Returns true once insert has been called. insert reports a rejected row by returning -1
		// rather than throwing, so such a row still gives true.
		boolean flag = false;
		SQLiteDatabase db = dbhelp.getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put(dbhelp.TITLE, c.getTerminus()); // 存入终点
			cv.put(dbhelp.CONTENT, c.getInfo()); // 存入信息
			cv.put(dbhelp.REMARK, c.getPhone()); // 存入电话
			cv.put(dbhelp.DATA_ID, c.getDataID()); //存入云端ID
			cv.put(dbhelp.DATE_TIME, c.getDateTime());//存入系统时间
			cv.put(dbhelp.IMAGE_URL, c.getImagefileUrl());//存入访问图片的路径
			cv.put(dbhelp.IMAGE_NAME,c.getImageName());//存入图片在云端的名称
			cv.put(dbhelp.DEL_FILE_URL,c.getDel_file_url());//删除图片在云端的名称
			cv.put(dbhelp.UPDATA_TIME,c.getUpdata_time());//存入更新时间
			// disk_filepath is not set here and stays null until upDataImage writes it.
			db.insert(dbhelp.TABLE_NAME, null, cv);
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
			return flag;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return flag;
	}

	/**
	 * 查询所有地点。
	 * 
	 * @return 获得指向qureyAll的游标cur
	 */
	public Cursor queryAllData() {
		// The database is left open because the returned cursor reads from it; the caller must
		// close the cursor.
		SQLiteDatabase db = dbhelp.getReadableDatabase();
		Cursor cur = db.query(dbhelp.TABLE_NAME, null, null, null, null, null, null);   
		return cur;
	}

	/**
	 *通过ID搜索数据
	 ***/
	public CityData queryInID(String itemID){	
		// itemID is a list position, not an _id; for example, "2" selects the third row this
		// cursor yields. A non-numeric or out-of-range value is caught, and the returned CityData
		// keeps null fields. Only _id, title, content, remark and data_ID are filled in.
		SQLiteDatabase db=null;
		Cursor cursors=null;
		CityData cityData=null;
		try{
			cityData=new CityData();
			db=dbhelp.getWritableDatabase();
			cursors= db.query(dbhelp.TABLE_NAME, new String[]{
					dbhelp.ID,dbhelp.TITLE,dbhelp.CONTENT,
					dbhelp.REMARK,dbhelp.DATA_ID},
					null, null, null, null, null);
            cursors.moveToPosition(Integer.parseInt(itemID));
            String id=cursors.getString(cursors.getColumnIndex(dbhelp.ID));
            String tr =cursors.getString(cursors.getColumnIndex(dbhelp.TITLE));  
            String info =cursors.getString(cursors.getColumnIndex(dbhelp.CONTENT));  
            String phone=cursors.getString(cursors.getColumnIndex(dbhelp.REMARK));  
            String data_ID=cursors.getString(cursors.getColumnIndex(dbhelp.DATA_ID));  
            cityData.setId(id);
            cityData.setTerminus(tr);
            cityData.setInfo(info);
            cityData.setPhone(phone);
            cityData.setDataID(data_ID);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.close();
			cursors.close();
		}
		return cityData;
	}
	/**
	 * 删除地点
	 **/
	public boolean deletData(String id) {
		// Deletes by _id, not by position. Returns false when the delete throws.
		SQLiteDatabase db = null;
		try {
			String sql = "delete from " + dbhelp.TABLE_NAME + " where "
					+ dbhelp.ID + " = ?";
			db = dbhelp.getWritableDatabase();
			// The id is bound as an argument. An id that matches no row deletes nothing and still
			// returns true.
			db.execSQL(sql, new Object[] { id });
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.close();
		}
		return true;
	}

	/**
	 * Turns a list position into that row's _id by stepping an unfiltered cursor; a position past
	 * the end makes getInt throw.
	 */
	public int getItemInSQLID(int itemId){
		SQLiteDatabase db = dbhelp.getWritableDatabase();
		Cursor cursors = db.query(dbhelp.TABLE_NAME, new String[]{
				dbhelp.ID},
				null, null, null, null, null);
		cursors.moveToPosition(itemId);
	     int id=cursors.getInt(cursors.getColumnIndex(dbhelp.ID)); 
	     cursors.close();
	     db.close();
	     Log.d("itemID", id+"");
		return id;
	}
	/**
	 * 更新数据，只更新文字数据
	 **/
	public static boolean upCityData(CityData c) {
		// Overwrites only the text columns and up_time of the row whose _id equals c.getId().
		// Image columns and date_time keep their values. A missing row changes nothing and still
		// returns true.
		SQLiteDatabase db = null;
		try {
			db = dbhelp.getWritableDatabase();
			ContentValues cv = new ContentValues();
            cv.put(dbhelp.TITLE, c.getTerminus());
            cv.put(dbhelp.CONTENT, c.getInfo());
            cv.put(dbhelp.REMARK, c.getPhone());
            cv.put(dbhelp.DATA_ID, c.getDataID());
            cv.put(dbhelp.UPDATA_TIME,c.getUpdata_time());
            String where = dbhelp.ID + "=?";
            db.update(dbhelp.TABLE_NAME, cv, where, new String[]{c.getId()+""});

            System.out.println(c.getId());

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.close();
		}
		return true;
	}
	
	/**
	 * 更新数据。（全部更新）
	 **/
	public static boolean upCityDataImage(CityData c) {
		// Like upCityData, but also writes image_url, image_name and del_file_url. disk_filepath
		// and date_time are left as they are.
		SQLiteDatabase db = null;
		try {
			db = dbhelp.getWritableDatabase();
			ContentValues cv = new ContentValues();
            cv.put(dbhelp.TITLE, c.getTerminus());
            cv.put(dbhelp.CONTENT, c.getInfo());
            cv.put(dbhelp.REMARK, c.getPhone());
            cv.put(dbhelp.DATA_ID, c.getDataID());
            cv.put(dbhelp.IMAGE_URL, c.getImagefileUrl());
            cv.put(dbhelp.IMAGE_NAME, c.getImageName());
            cv.put(dbhelp.DEL_FILE_URL, c.getDel_file_url());
            cv.put(dbhelp.UPDATA_TIME,c.getUpdata_time());
            String where = dbhelp.ID + "=?";
            db.update(dbhelp.TABLE_NAME, cv, where, new String[]{c.getId()+""});

            System.out.println(c.getId());

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.close();
		}
		return true;
	}


	/**
	 * 更新图片
	 **/
	public boolean upDataImage(String id,String image_url,String image_name,
			String disk_filepath,String del_file_url) {
		// Writes just the four image columns for the given _id. It is the only method here that
		// sets disk_filepath.
		SQLiteDatabase db = null;
		try {
			db = dbhelp.getWritableDatabase();
			ContentValues cv = new ContentValues();
		     cv.put(dbhelp.IMAGE_URL, image_url);//存入访问图片的路径
		     cv.put(dbhelp.IMAGE_NAME,image_name);//存入图片在云端的名称
		     cv.put(dbhelp.DISK_IMAGE,disk_filepath);//增加 存入磁盘图片在路径
		     cv.put(dbhelp.DEL_FILE_URL,del_file_url);//删除图片在云端的名称
		     String where = dbhelp.ID + "=?";
	            db.update(dbhelp.TABLE_NAME, cv, where, new String[]{id+""});

			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.close();
		}
		return true;
	}
	/*
	 * 清空数据库
	 */
	public static boolean clearDataBase(Context c) {
		// Deletes the whole datas.db file, table and rows together, and returns the result of
		// deleteDatabase.
		return c.deleteDatabase(SQLDBhelper.DB_NAME);
	}

	/*
	 * 把数据保存到Bmob云端
	 */
	public static boolean saveTOBmob(final Context context,final CityData citydata, String title,
			String content, String comment) {

		// Only title, content and comment are placed on the cloud object, and the update targets
		// the record named by citydata.getDataID().
		Data data = new Data();
		data.setTltle(title);
		data.setContent(content);
		data.setComment(comment);
		// The request finishes later in the listener, so this method returns true before success
		// or failure is known.
		data.update(context, citydata.getDataID(), new UpdateListener() {

			@Override
			public void onFailure(int arg0, String arg1) {

				ToastUtil.toast(context,R.string.data_updataDefeated);

			}

			@Override
			public void onSuccess() {
				//更新本地数据库
				CityData newCityData = new CityData();
				newCityData.setTerminus(title);
				newCityData.setId(citydata.getId());
				newCityData.setDataID(citydata.getDataID());
				newCityData.setInfo(content);
				newCityData.setPhone(comment);
				// up_time takes the Data object's updatedAt value as read inside the success
				// callback.
				newCityData.setUpdata_time(data.getUpdatedAt());
				DataMag.upCityData(newCityData);
				
				ToastUtil.toast(context,R.string.data_updataSucced);

			}
		});

		return true;
	}

	/*
	 * 把数据从Bmob云端删除
	 */
	public static boolean deletToBmob(Context context,String dataid) {
		// Like saveTOBmob, returns true once the request is sent; the outcome is toasted by the
		// listener.
		Data data =new  Data();
		// isdelete records the last outcome and is set by the callbacks after this method has
		// already returned true.
		data.setObjectId(dataid);
		data.delete(context, new DeleteListener() {
			
			@Override
			public void onSuccess() {
				ToastUtil.toast(context,R.string.data_deleteSucced);
				isdelete=true;
			}
			
			@Override
			public void onFailure(int arg0, String arg1) {
				ToastUtil.toast(context,R.string.data_deleteDefeated);
				isdelete=false;
			}
		});
		
		return true;
	}
}
