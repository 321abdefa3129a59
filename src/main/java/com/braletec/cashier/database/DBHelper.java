/*
 * Opens the app's SQLite database "payment.db" through xUtils and keeps its DbManager in a static
 * field, which the *Db helper classes read through getDb. initDb must run before any getDb caller.
 * Until then, or if opening threw, getDb returns null. On every open the User, Water and
 * ReverseWater tables are created if missing. The first creation of T_USER seeds default users,
 * and an upgrade from a version below 2 adds five Water columns.
 */
package com.braletec.cashier.database;

import android.util.Log;

import com.braletec.cashier.mvc.model.ReverseWater;
import com.braletec.cashier.mvc.model.User;
import com.braletec.cashier.mvc.model.Water;

import org.xutils.DbManager;
import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;
import org.xutils.x;

public class DBHelper {
    /**
     * The literal 2 passed to setDbVersion below matches this constant, and the upgrade listener
     * compares the stored version against 2.
     */
    public static final int DB_VERSION = 2;
    public static final String DB_NAME = "payment.db";
    private static DbManager db;

    public DBHelper() {
    }

    public static void initDb() {
        try {
            // A DbException while opening is only printed, which leaves db null, so every later
            // getDb call returns null.
            db = x.getDb((new DbManager.DaoConfig()).setDbName(DB_NAME).setDbVersion(2).setDbOpenListener(new DbManager.DbOpenListener() {
                @Override
                public void onDbOpened(DbManager db) throws DbException {
                    Log.d("DBHelper", "db onDbOpened");
                    db.getTable(User.class).createTableIfNotExists();
                    db.getTable(Water.class).createTableIfNotExists();
                    db.getTable(ReverseWater.class).createTableIfNotExists();
                }
            }).setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                @Override
                public void onUpgrade(DbManager db, int oldVersion, int newVersion) throws DbException {
                    Log.d("DBHelper", "db onUpgrade: oldVersion=" + oldVersion + ", newVersion=" + newVersion);
                    // Only databases stored at version 0 or 1 get the new columns. All five
                    // additions share one try, so the first failure skips the ones after it and is
                    // swallowed, and the upgrade still completes.
                    if (oldVersion < 2) {
                        try {
                            db.addColumn(Water.class, "TC");
                            db.addColumn(Water.class, "ATC");
                            db.addColumn(Water.class, "AID");
                            db.addColumn(Water.class, "APPLABEL");
                            db.addColumn(Water.class, "APPNAME");
                        } catch (Exception ignored) {
                            ;
                        }
                    }

                }
            }).setTableCreateListener(new DbManager.TableCreateListener() {
                @Override
                public void onTableCreated(DbManager db, TableEntity<?> table) {
                    Log.d("DBHelper", "db onTableCreated:" + table.getName());
                    // Seeding runs only inside this creation callback, so an existing T_USER table
                    // is never reseeded. Eight users are saved in order, and a DbException stops
                    // the remaining saves and is only printed.
                    if ("T_USER".equals(table.getName())) {
                        Log.d("DBHelper", "db onTableCreated:" + table.getName());

                        // 初始用户
                        try {
                            db.save(new User("01", "0000", 1));
                            db.save(new User("02", "0000", 1));
                            db.save(new User("03", "0000", 1));
                            db.save(new User("04", "0000", 1));
                            db.save(new User("05", "0000", 1));
                            db.save(new User("00", "123456", 2));
                            db.save(new User("99", "99999999", 3));
                            db.save(new User("99", "20100322", 4));
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }));
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    public static DbManager getDb() {
        return db;
    }
}
