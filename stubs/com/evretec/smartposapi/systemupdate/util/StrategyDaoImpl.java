/*
 * Stand-in for the terminal vendor's StrategyDaoImpl (com.evretec.smartposapi.systemupdate.util; no registry serves it): the update tasks, kept in memory for the process.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StrategyDaoImpl implements StrategyDao {
    private static final List<Strategy> ROWS = new ArrayList<Strategy>();

    public StrategyDaoImpl(Context context) {
    }

    @Override
    public synchronized List<Strategy> get() {
        return new ArrayList<Strategy>(ROWS);
    }

    @Override
    public synchronized List<Strategy> getAppTask(String downloaded) {
        List<Strategy> out = new ArrayList<Strategy>();
        for (Strategy s : ROWS) {
            if (downloaded.equals(s.getDownloaded())) {
                out.add(s);
            }
        }
        return out;
    }

    @Override
    public synchronized boolean isStrategyExists(String programid, String version, String md5) {
        for (Strategy s : ROWS) {
            if (programid.equals(s.getProgramid()) && version.equals(s.getVersion()) && md5.equals(s.getMd5())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean save(Strategy strategy) {
        return ROWS.add(strategy);
    }

    @Override
    public synchronized boolean update(Strategy strategy) {
        return ROWS.contains(strategy);
    }

    @Override
    public synchronized boolean delete(Strategy strategy) {
        return ROWS.remove(strategy);
    }
}
