/*
 * Stand-in for the terminal vendor's DBOpenHelper (com.evretec.smartposapi.systemupdate.util; no registry serves it): the MTMS database with its mtms_config table (tagname, tagval).
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
    private static DBOpenHelper instance;

    private DBOpenHelper(Context context) {
        super(context, "mtms.db", null, 1);
    }

    public static synchronized DBOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table mtms_config (tagname text primary key, tagval text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
