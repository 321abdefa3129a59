/*
 * Persists User rows through DBHelper's shared DbManager; although the methods are named for
 * Water, every one of them reads or writes the User table. Errors are printed and returned as
 * false, 0 or null. DBHelper.initDb must have run first, because a null manager throws
 * NullPointerException, which no method here catches.
 */
package com.braletec.cashier.database;

import com.braletec.cashier.mvc.model.User;

import java.util.List;

import org.xutils.ex.DbException;

public class UserDb {
    public UserDb() {
    }

    public static boolean addWater(User data) {
        try {
            DBHelper.getDb().save(data);
            return true;
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean clearWater() {
        try {
            // Removes every user, including the defaults seeded when T_USER was created. They come
            // back only if the table itself is created again.
            DBHelper.getDb().delete(User.class);
            return true;
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int getWaterCount() {
        try {
            List<User> users = DBHelper.getDb().findAll(User.class);
            return users == null ? 0 : users.size();
        } catch (DbException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static List<User> findAll() {
        try {
            return DBHelper.getDb().findAll(User.class);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static User findById(String id) {
        try {
            return (User)DBHelper.getDb().findById(User.class, id);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean update(User data) {
        try {
            DBHelper.getDb().update(data);
            return true;
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }
}
