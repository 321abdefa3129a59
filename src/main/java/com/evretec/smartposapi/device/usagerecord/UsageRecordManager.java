/*
 * Keeps device usage counters in the UsageDao table. Fixed key strings hold the card, print, boot
 * and shutdown counters, and package names hold per-application print lengths. Every read opens a
 * new UsageDao with the context from Transfer and closes it in finally. When there is no context
 * or an error occurs, a read returns 0 or an empty list. addCount does a read, add and write on a
 * background thread. IC and magnetic card failures are worked out as operations minus successes,
 * while RF failures are stored under their own key.
 */
package com.evretec.smartposapi.device.usagerecord;

import com.evretec.command.Transfer;
import com.evretec.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备使用记录管理
 */

public class UsageRecordManager {
    /**
     * Created lazily by getInstance. The class keeps no other state, so all counts live only in
     * the database.
     */
    private static UsageRecordManager instance;

    private UsageRecordManager() {
    }

    public static UsageRecordManager getInstance() {
        if (instance == null) {
            instance = new UsageRecordManager();
        }
        return instance;
    }

    public int getIcCardSuccCounts() {
        return getUsageNumber(icCardSuccKey);
    }

    public int getIcCardOptCounts() {
        return getUsageNumber(icCardOptKey);
    }

    public int getIcCardFailCounts() {
        // Operation count minus success count, clamped at 0.
        return getIcCardOptCounts() - getIcCardSuccCounts() < 0 ? 0
                : (getIcCardOptCounts() - getIcCardSuccCounts());
    }

    public int getMagCardFindCounts() {
        return getUsageNumber(magCardFindKey);
    }

    public int getMagCardSuccFindCounts() {
        return getUsageNumber(magCardSuccKey);
    }

    /**
     * Magnetic card finds minus successes, clamped at 0: 10 finds and 4 successes give 6. Each
     * term is a separate query, so one call can open the database up to four times.
     */
    public int getMagCardFailCounts() {
        return getUsageNumber(magCardFindKey) - getMagCardSuccFindCounts() < 0 ? 0
                : (getUsageNumber(magCardFindKey) - getMagCardSuccFindCounts());
    }

    public int getRfCardFindCounts() {
        return getUsageNumber(rfCardFindKey);
    }

    public int getRfCardSuccFindCounts() {
        return getUsageNumber(rfCardSuccKey);
    }

    /**
     * Read straight from its own stored key rather than worked out from finds and successes.
     */
    public int getRfCardFailCounts() {
        return getUsageNumber(rfCardFailKey);
    }

    public int getPrintLength() {
        return getUsageNumber(allPrintLengthKey);
    }

    public int getBootEntryCount() {
        return getUsageNumber(bootEntryKey);
    }

    public int getShutdownCount() {
        return getUsageNumber(shutdownCountKey);
    }

    /**
     * @param packageName 包名
     * @return 记录数据
     */
    public int getUsageNumber(String packageName) {
        // Stays 0 when there is no context, no row for the name, or an exception.
        int number = 0;
        UsageDao dao = null;
        try {
            dao = openDao();
            if (dao != null) {
                Usage usage = dao.queryUsage(packageName);
                if (usage != null) {
                    Log.d("UsageRecordManager", "usage =" + usage.toString());
                    number = usage.getNumber();
                } else {
                    Log.d("UsageRecordManager", "usage =" + usage);
                }
            } else {
                Log.d("UsageRecordManager", "dao =" + dao);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dao != null)
                dao.close2();
        }
        return number;
    }

    public List<Usage> getAllUsages() {

        // If queryAllUsages returns null, the for loop throws, the catch prints the error, and
        // this empty list is returned.
        List<Usage> lists = new ArrayList<Usage>();
        UsageDao dao = null;
        try {
            dao = openDao();
            if (dao != null) {

                List<Usage> list = dao.queryAllUsages();
                for (Usage usage : list) {
                    // Drops the counter keys listed in isTrackedKey.
                    if (!isTrackedKey(usage))
                        lists.add(usage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dao != null)
                dao.close2();
        }
        return lists;

    }

    /**
     * True for the ten counter keys below, so getAllUsages returns only the other names, the
     * per-application print lengths.
     */
    private boolean isTrackedKey(Usage usage) {
        String key = usage.getPackageName();
        switch (key) {
            case allPrintLengthKey:
            case icCardSuccKey:
            case icCardOptKey:
            case rfCardFindKey:
            case rfCardSuccKey:
            case rfCardFailKey:
            case magCardFindKey:
            case magCardSuccKey:
            case bootEntryKey:
            case shutdownCountKey:
                return true;
            default:
                return false;

        }
    }

    /**
     * Returns null when Transfer has no context, and callers then treat every count as 0.
     */
    private UsageDao openDao() {
        if (Transfer.getInstance().getmContext() != null)
            return new UsageDao(Transfer.getInstance()
                    .getmContext());
        else
            return null;

    }

    /**
     * Returns at once, and the read-add-write runs on a new thread, serialized on the class lock.
     */
    public synchronized void addCount(final String packageName, final int count) {
        // The method's own lock only covers starting the thread. Readers take no lock, so calling
        // addCount(k, 3) and then getUsageNumber(k) at once can still return the old value.
        new Thread() {
            @Override
            public void run() {
                super.run();
                synchronized (UsageRecordManager.class) {
                UsageDao dao = null;
                try {
                    dao = openDao();
                    if (dao != null) {
                        // An existing row is increased, for example 5 plus 3 gives 8. A missing
                        // row is inserted with the count itself, and a negative count lowers the
                        // total.
                        Usage usage = dao.queryUsage(packageName);
                        if (usage != null) {
                            usage.setNumber(usage.getNumber() + count);
                            dao.updateUsage(usage);
                        } else {
                            dao.insertUsage(new Usage(packageName, count));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (dao != null)
                        dao.close2();
                }
                }
            }

            ;
        }.start();
    }

    /**
     * These keys share the packageName column with real package names.
     */
    public static final String icCardSuccKey = "IcCardSuccCounts";
    public static final String icCardOptKey = "IcCardOptCounts";

    public static final String rfCardFindKey = "RfCardFindCounts";
    public static final String rfCardSuccKey = "RfCardSuccFindCounts";
    public static final String rfCardFailKey = "RfCardFailCounts";

    public static final String magCardFindKey = "MagCardFindCounts";
    public static final String magCardSuccKey = "MagCardSuccFindCounts";

    public static final String bootEntryKey = "bootEntry";
    public static final String shutdownCountKey = "normal_shuntdown_counts";

    public static final String allPrintLengthKey = "allPrintLen";
}
