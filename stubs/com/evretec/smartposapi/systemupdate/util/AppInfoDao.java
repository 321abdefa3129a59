/*
 * Stand-in for the terminal vendor's AppInfoDao (com.evretec.smartposapi.systemupdate.util; no registry serves it): the installed programs.
 */
package com.evretec.smartposapi.systemupdate.util;

import java.util.List;

public interface AppInfoDao {
    List<AppInfo> get();

    AppInfo getByProgramId(String programid, String type);

    boolean save(AppInfo appInfo);

    boolean update(AppInfo appInfo);
}
