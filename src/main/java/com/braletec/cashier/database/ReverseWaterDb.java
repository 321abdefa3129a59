/*
 * Stores reversal records of type ReverseWater through DBHelper's shared DbManager and keeps at
 * most one row: addWater clears the table before saving, and getWater reads back the first row.
 * Each method prints a DbException and returns false, 0 or null. Because of that, an empty table
 * and a failed query look the same to callers of getWaterCount and findAll.
 */
package com.braletec.cashier.database;

import com.braletec.cashier.mvc.model.ReverseWater;

import java.util.List;

import org.xutils.ex.DbException;

public class ReverseWaterDb {
    public ReverseWaterDb() {
    }

    // 只保留一条冲正流水
    public static boolean addWater(ReverseWater data) {
        // Deleting first leaves only the new row. If the save then fails, the table is left empty
        // and false is returned.
        try {
            DBHelper.getDb().delete(ReverseWater.class);
            DBHelper.getDb().save(data);
            return true;
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean clearWater() {
        try {
            DBHelper.getDb().delete(ReverseWater.class);
            return true;
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int getWaterCount() {
        try {
            // Counts by loading every row; a null list counts as 0.
            List<ReverseWater> waters = DBHelper.getDb().findAll(ReverseWater.class);
            return waters == null ? 0 : waters.size();
        } catch (DbException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static List<ReverseWater> findAll() {
        try {
            return DBHelper.getDb().findAll(ReverseWater.class);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ReverseWater findById(String id) {
        try {
            return (ReverseWater)DBHelper.getDb().findById(ReverseWater.class, id);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ReverseWater getWater() {
        try {
            return (ReverseWater)DBHelper.getDb().findFirst(ReverseWater.class);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean update(ReverseWater water) {
        try {
            DBHelper.getDb().update(water);
            return true;
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }
}
