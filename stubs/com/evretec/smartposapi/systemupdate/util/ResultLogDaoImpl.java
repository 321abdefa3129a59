/*
 * Stand-in for the terminal vendor's ResultLogDaoImpl (com.evretec.smartposapi.systemupdate.util; no registry serves it): the download and update outcomes, kept in memory for the process.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ResultLogDaoImpl implements ResultLogDao {
    private static final List<ResultLog> ROWS = new ArrayList<ResultLog>();

    public ResultLogDaoImpl(Context context) {
    }

    @Override
    public synchronized ResultLog getFirstLogByProAndType(String programid, String type, String version) {
        for (ResultLog r : ROWS) {
            if (programid.equals(r.getProgramid()) && type.equals(r.getType()) && version.equals(r.getVersion())) {
                return r;
            }
        }
        return null;
    }

    @Override
    public synchronized boolean save(ResultLog log) {
        return ROWS.add(log);
    }

    @Override
    public synchronized boolean update(ResultLog log) {
        return ROWS.contains(log);
    }
}
