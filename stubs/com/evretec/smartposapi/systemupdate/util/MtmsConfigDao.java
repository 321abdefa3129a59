/*
 * Stand-in for the terminal vendor's MtmsConfigDao (com.evretec.smartposapi.systemupdate.util; no registry serves it): the MTMS settings (tag name -> value).
 */
package com.evretec.smartposapi.systemupdate.util;

import java.util.Map;

public interface MtmsConfigDao {
    Map<String, String> get();

    String get(String tagname);

    boolean save(String tagname, String tagval);

    boolean save(Map<String, String> parameters);

    boolean update(String tagname, String tagval);

    boolean update(Map<String, String> parameters);

    boolean delete(String tagname);

    boolean delete(String[] tagnames);

    boolean delete();
}
