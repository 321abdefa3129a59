/*
 * Stores key/value configuration rows in the mtms_config table, with columns tagname and tagval,
 * through a DBOpenHelper obtained from the context. Every method is synchronized on the instance,
 * catches and logs its own exceptions, and reports failure by returning null or false. Each write
 * runs its SQL and then calls CommonHelper.flush(). The map and array variants wrap their
 * statements in one transaction, so a failure undoes all of them.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evretec.utils.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class MtmsConfigDaoImpl implements MtmsConfigDao{

	private final Logger logger = Logger.getLogger(MtmsConfigDaoImpl.class);
	private DBOpenHelper openHelper;
	private Context context;
	public MtmsConfigDaoImpl(Context context){
		this.context=context;
		openHelper =DBOpenHelper.getInstance(this.context);
	}
	@Override
	public synchronized Map<String, String> get() {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor cursor = null;
		Map<String, String> map = null;
		try{
			cursor = db.rawQuery("select tagname, tagval from mtms_config", new String[]{});
			// Returns null, not an empty map, both when the table has no rows and when the query
			// throws, so callers must null-check. If a tagname occurs in several rows, the later
			// row's value overwrites the earlier one in the map.
			if(cursor != null && cursor.getCount() > 0){
				map = new HashMap<String, String>();
				while(cursor.moveToNext()){
					map.put(cursor.getString(0), cursor.getString(1));
				}
			}
		}catch(Exception e){
			logger.error("得到mtms_config表中的所有数据出现异常", e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return map;
	}
    @Override
	public synchronized String get(String tagname){
    	Cursor cursor = null;
    	String tagval = null;
		try{
			cursor = openHelper.getReadableDatabase().rawQuery("select tagval from mtms_config where tagname=?", new String[]{tagname});
			// If several rows share the tagname, only the first one returned is used; no matching
			// row or an error gives null.
			if(cursor != null && cursor.getCount() > 0){
				if(cursor.moveToFirst()){
					tagval = cursor.getString(0);
				}
			}
		}catch(Exception e){  
			logger.error("得到mtms_config数据异常", e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return tagval;
	}
	
	@Override
	public synchronized boolean save(String tagname, String tagval) {
		// getWritableDatabase is called outside the try, so a failure to open the database
		// propagates to the caller instead of returning false.
		SQLiteDatabase db = openHelper.getWritableDatabase();
		boolean succ = true;
		try{
			// A plain insert: whether an existing tagname is rejected or stored twice depends on
			// the table's constraints; update is the method that changes an existing value.
			db.execSQL("insert into mtms_config(tagname, tagval) values(?,?)", new Object[]{tagname, tagval});
			// This call is inside the try, so a flush failure returns false even though the row
			// was already inserted.
			CommonHelper.flush();
		}catch(Exception e){
			logger.error("保存MtmsConfig异常", e);
			succ = false;
		}
		return succ;
	}

	@Override
	public synchronized boolean save(Map<String, String> parameters) {
		SQLiteDatabase db = null;
		try{
			db = openHelper.getWritableDatabase();
			db.beginTransaction();
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				db.execSQL("insert into mtms_config(tagname, tagval) values(?,?)", 
						new Object[]{entry.getKey(), entry.getValue()});
			}
			// Without this mark, endTransaction in the finally rolls back every insert made so
			// far, which makes the batch all or nothing.
			db.setTransactionSuccessful();
		}catch(Exception e){
			logger.error("批量保存MtmsConfig异常", e);
			return false;
		}finally{
			if(db != null){
				db.endTransaction();
			}
		}
		try{
			// Flush runs after the commit; its failure is only logged and the method still returns
			// true.
			CommonHelper.flush();
		}catch(Exception e){
			logger.error("批量保存MtmsConfig异常", e);
		}
		return true;
	}
	

	@Override
	public synchronized boolean update(String tagname, String tagval) {
		boolean succ = true;
		try{
			SQLiteDatabase db = openHelper.getWritableDatabase();
			// Updating a tagname that has no row changes nothing and still returns true.
			db.execSQL("update mtms_config set tagval=? where tagname=?", new Object[]{tagval,tagname});
			CommonHelper.flush();
		}catch(Exception e){
			logger.error("更新MtmsConfig异常", e);
			succ = false;
		}
		return succ;
	}
	@Override
	public synchronized boolean update(Map<String, String> parameters) {
		SQLiteDatabase db = null;
		try{
			db = openHelper.getWritableDatabase();
			db.beginTransaction();
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				db.execSQL("update mtms_config set tagval=? where tagname=?", 
						new Object[]{entry.getValue(), entry.getKey()});
			}
			// Same all-or-nothing pattern as the batch save; a key with no row simply updates
			// nothing.
			db.setTransactionSuccessful();
		}catch(Exception e){
			logger.error("批量更新MtmsConfig异常", e);
			return false;
		}finally{
			if(db != null){
				db.endTransaction();
			}
		}
		try{
			CommonHelper.flush();
		}catch(Exception e){
			logger.error("批量更新MtmsConfig异常", e);
		}
		return true;
	}
	@Override
	public synchronized boolean delete(String tagname) {
		boolean succ = false;
		try{
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.execSQL("delete from mtms_config where tagname=?", new Object[]{tagname});
			CommonHelper.flush();
			succ = true;
		}catch(Exception e){
			logger.error("删除MtmsConfig异常", e);
		}
		return succ;
	}
	@Override
	public synchronized boolean delete(String[] tagnames) {
		SQLiteDatabase db = null;
		try{
			db = openHelper.getWritableDatabase();
			db.beginTransaction();
			// A null array throws inside the try, which is caught and reported as false with
			// nothing deleted.
			for (String s : tagnames) {
				db.execSQL("delete from mtms_config where tagname=?", new Object[]{s});
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			logger.error("批量删除MtmsConfig异常", e);
			return false;
		}finally{
			if(db != null){
				db.endTransaction();
			}
		}
		try{
			CommonHelper.flush();
		}catch(Exception e){
			logger.error("批量删除MtmsConfig异常", e);
		}
		return true;
	}
	@Override
	public synchronized boolean delete() {
		boolean succ = false;
		try{
			SQLiteDatabase db = openHelper.getWritableDatabase();
			// Empties the whole table; it returns true on success even if the table was already
			// empty.
			db.execSQL("delete from mtms_config", new Object[]{});
			CommonHelper.flush();
			succ = true;
		}catch(Exception e){
			logger.error("删除MtmsConfig表所有数据异常", e);
		}
		return succ;
	}
}
