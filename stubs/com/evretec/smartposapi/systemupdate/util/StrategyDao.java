/*
 * Stand-in for the terminal vendor's StrategyDao (com.evretec.smartposapi.systemupdate.util; no registry serves it): the update tasks.
 */
package com.evretec.smartposapi.systemupdate.util;

import java.util.List;

public interface StrategyDao {
    List<Strategy> get();

    /** the tasks whose downloaded state is the given one ("2" to download, "0" downloaded) */
    List<Strategy> getAppTask(String downloaded);

    boolean isStrategyExists(String programid, String version, String md5);

    boolean save(Strategy strategy);

    boolean update(Strategy strategy);

    boolean delete(Strategy strategy);
}
