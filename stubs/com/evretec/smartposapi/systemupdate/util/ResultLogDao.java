/*
 * Stand-in for the terminal vendor's ResultLogDao (com.evretec.smartposapi.systemupdate.util; no registry serves it): the download and update outcomes.
 */
package com.evretec.smartposapi.systemupdate.util;

public interface ResultLogDao {
    ResultLog getFirstLogByProAndType(String programid, String type, String version);

    boolean save(ResultLog log);

    boolean update(ResultLog log);
}
