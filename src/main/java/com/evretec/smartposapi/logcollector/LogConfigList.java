/*
 * Keeps at most one LogConfig per collector type, sorted by ascending collector type, with
 * synchronized methods guarding the list. innerList gives out clones for the remote setup call.
 */
package com.evretec.smartposapi.logcollector;

import com.evretec.aidl.logger.LogConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * SDK和App统一传输日志列表的载体
 */
public class LogConfigList {

    /**
     * Orders by the difference of collector types; e.g. types 3 and 1 give 2, so 1 sorts first.
     */
    private static Comparator collectTypeComparator = new Comparator() {
        @Override
        public int compare(Object left, Object right) {
            return compareByCollectorType((LogConfig) left, (LogConfig) right);
        }

        public int compareByCollectorType(LogConfig left, LogConfig right) {
            return left.getCollectorType() - right.getCollectorType();
        }
    };

    private List<LogConfig> logConfigs = new ArrayList<>();

    /**
     * A config whose type is already present is refused with false and the stored one is kept; the
     * list is re-sorted after every insert.
     */
    public synchronized boolean add(LogConfig config) {
        for (LogConfig logConfig : logConfigs) {
            if (logConfig.getCollectorType() == config.getCollectorType()) {
                return false;
            }
        }

        logConfigs.add(config);
        Collections.sort(logConfigs, collectTypeComparator);
        return true;
    }

    public synchronized boolean remove(int collectType) {
        for (LogConfig config : logConfigs) {
            if (config.getCollectorType() == collectType) {
                // Returns straight after removing, so the loop never continues over the changed
                // list.
                return logConfigs.remove(config);
            }
        }
        return false;
    }

    public synchronized void addAll(List<LogConfig> list) {
        // Duplicates, whether within the list or already stored, are skipped without notice.
        for (LogConfig config : list) {
            add(config);
        }
    }

    public synchronized List<LogConfig> innerList() {
        return deepCopy(logConfigs);
    }

    public synchronized int size() {
        return logConfigs.size();
    }

    public synchronized LogConfig get(int position) {
        return logConfigs.get(position);
    }

    public synchronized void clear() {
        logConfigs.clear();
    }

    /**
     * Not synchronized and returns the live list's iterator, unlike innerList; an add or remove on
     * another thread during iteration can end in ConcurrentModificationException.
     */
    public Iterator<LogConfig> iterator() {
        return logConfigs.iterator();
    }

    @Override
    public synchronized String toString() {
        return logConfigs.toString();
    }

    private List<LogConfig> deepCopy(List<LogConfig> logConfigs) {
        List<LogConfig> copy = new ArrayList<>(logConfigs.size());
        for (LogConfig logConfig : logConfigs) {
            LogConfig configCopy;
            // A clone failure stops the copy, so the result keeps only the entries before it.
            try {
                configCopy = (LogConfig)logConfig.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                break;
            }
            copy.add(configCopy);
        }
        return copy;
    }

}
