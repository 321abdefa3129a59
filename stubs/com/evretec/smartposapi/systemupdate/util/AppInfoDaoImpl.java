/*
 * Stand-in for the terminal vendor's AppInfoDaoImpl (com.evretec.smartposapi.systemupdate.util; no registry serves it): the installed programs, kept in memory for the process.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppInfoDaoImpl implements AppInfoDao {
    private static final List<AppInfo> ROWS = new ArrayList<AppInfo>();

    public AppInfoDaoImpl(Context context) {
    }

    @Override
    public synchronized List<AppInfo> get() {
        return new ArrayList<AppInfo>(ROWS);
    }

    @Override
    public synchronized AppInfo getByProgramId(String programid, String type) {
        for (AppInfo a : ROWS) {
            if (programid.equals(a.getProgramid()) && type.equals(a.getType())) {
                return a;
            }
        }
        return null;
    }

    @Override
    public synchronized boolean save(AppInfo appInfo) {
        return ROWS.add(appInfo);
    }

    @Override
    public synchronized boolean update(AppInfo appInfo) {
        return ROWS.contains(appInfo);
    }
}
