/*
 * Opens the usage database at the absolute path it is given, at version 1, and creates the table
 * through UsageDao.UsageTable.createTable the first time.
 */
package com.evretec.smartposapi.device.usagerecord;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UsageRecordOpenHelper extends SQLiteOpenHelper {

    public UsageRecordOpenHelper(Context context, String path) {
        this(context, path, null, 1);//版本必须大于等于1
    }

    public UsageRecordOpenHelper(Context context,
                                 String path, SQLiteDatabase.CursorFactory factory,
                                 int version) {
        super(context, path, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database is first created; onUpgrade is empty.
        UsageDao.UsageTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
