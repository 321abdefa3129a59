/*
 * Stores named integer counters in one SQLite table, one row per name, in a database file under
 * external storage. The constructor makes sure the directory and file exist, then opens a writable
 * database through UsageRecordOpenHelper. The insert, update, delete and query methods all use
 * that open handle. close2 releases both the handle and the helper, and after that the instance
 * cannot be used again.
 */
package com.evretec.smartposapi.device.usagerecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UsageDao {


    //表结构
    public static class UsageTable {
        //表名
        public static final String tableName = "t_user";
        //列名
        public static class Columns {
            /**
             * The query methods read these columns through the literal names "packageName" and
             * "number", so renaming a constant here also means changing those strings.
             */
            public static final String columnPackageName = "packageName";
            public static final String columnNumber = "number";

        }

        //创建表
        public static void createTable(SQLiteDatabase database) {
            // Builds "create table if not exists t_user(packageName varchar(20), number INTEGER)".
            // There is no key or unique constraint, so two inserts for the same name produce two
            // rows.
            String sqlUserTable = "create table " + "if not exists" + " " + tableName + "(" + Columns.columnPackageName + " " +
                    "varchar(20)" + "," + Columns.columnNumber + " " + " INTEGER"+ ")";
            database.execSQL(sqlUserTable);
        }
    }


    private SQLiteDatabase database;
    private UsageRecordOpenHelper dbHelper;

    public UsageDao(Context context) {
        // The database file is usageRecord.db in an evretec directory at the root of external
        // storage.
        File path = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/evretec/");
        File userInfoDB = new File(path.getAbsolutePath() + "/usageRecord"
                + ".db");
        // Failures of mkdirs or createNewFile are only printed, and the helper still opens the
        // path afterwards.
        try {
            if (!path.exists()) {
                path.mkdirs();
            }
            if (!userInfoDB.exists()) {
                userInfoDB.createNewFile();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        dbHelper = new UsageRecordOpenHelper(context, userInfoDB.getAbsolutePath());
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insertUsage(Usage usage) {
        ContentValues values = new ContentValues();
        values.put(UsageDao.UsageTable.Columns.columnPackageName, usage.getPackageName());
        values.put(UsageDao.UsageTable.Columns.columnNumber, usage.getNumber());
        return database.insert(UsageDao.UsageTable.tableName, null, values);
    }

    /**
     * Removes every row with that name and returns how many rows were deleted.
     */
    public int deleteUsage(String packageName) {
        return database.delete(UsageDao.UsageTable.tableName,UsageDao.UsageTable.Columns.columnPackageName+" = ? ",new String[]{packageName});

    }

    /**
     * Overwrites every row matching the name and returns the number changed, which is 0 when no
     * row exists.
     */
    public int updateUsage(Usage usage) {
        ContentValues values = new ContentValues();
        values.put(UsageDao.UsageTable.Columns.columnPackageName, usage.getPackageName());
        values.put(UsageDao.UsageTable.Columns.columnNumber, usage.getNumber());
        return database.update(UsageDao.UsageTable.tableName,  values,UsageDao.UsageTable.Columns.columnPackageName+" = ? ",new String[]{usage.getPackageName()});
    }

    /**
     * Returns an empty list when the table has no rows, but null if the query throws before the
     * list is created.
     */
    public List<Usage> queryAllUsages() {

        List<Usage> lists = null;
        Cursor cursor = null;
        try {
            cursor = database.query(UsageDao.UsageTable.tableName, null, null, null,null, null, null, null);
            lists=new ArrayList<Usage>();
                while (cursor.moveToNext()) {
                    String packageNmae = cursor.getString(cursor.getColumnIndex("packageName"));
                    int number = cursor.getInt(cursor.getColumnIndex("number"));

                    Usage usage = new Usage(packageNmae, number);

                    lists.add(usage);
                }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor!=null)
             cursor.close();
        }
        return lists;
    }


    public Usage queryUsage(String packageName) {
        Usage usage = null;
        Cursor cursor = null;
        try {
            cursor = database.query(UsageDao.UsageTable.tableName, null, "packageName=?", new String[]{packageName}, null, null, null, null);
            // The loop keeps the last matching row, so if a name has duplicate rows the last one
            // returned wins; the result is null when nothing matches.
            while (cursor.moveToNext()) {
                String getPackageName = cursor.getString(cursor.getColumnIndex("packageName"));
                int number = cursor.getInt(cursor.getColumnIndex("number"));
                usage = new Usage(getPackageName, number);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor!=null)
             cursor.close();
        }

        return usage;
    }

    //关闭数据库
    public void close2() {

        // Both references are set to null, so a second call does nothing, but any other method
        // called afterwards throws NullPointerException.
        if (database != null) {
            database.close();
            database = null;
        }
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }
}
