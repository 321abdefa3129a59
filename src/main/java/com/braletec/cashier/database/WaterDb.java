/*
 * Queries and updates Water transaction records through DBHelper's shared DbManager. Single-record
 * lookups filter on one column and return the first match. List lookups combine optional filters
 * with AND. Every method prints a DbException and returns false, 0 or null, so a null from a
 * findFirst lookup means either no match or a failed query.
 */
package com.braletec.cashier.database;

import com.braletec.cashier.mvc.model.Water;
import com.braletec.utils.StringUtils;

import java.util.List;

import org.xutils.db.Selector;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class WaterDb {
    public WaterDb() {
    }

    public static boolean addWater(Water data) {
        try {
            DBHelper.getDb().save(data);
            return true;
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * true only means no DbException was raised, not that a row with this id existed and was
     * removed.
     */
    public static boolean deleteById(long id) {
        try {
            DBHelper.getDb().deleteById(Water.class, id);
            return true;
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }

    // 删除指定日期之前的流水
    public static int deleteByDate(String date) {
        try {
            // Builds WHERE DATE < date, so rows whose DATE equals the given value are kept. The
            // result is the count returned by the delete, or 0 on error, which looks the same as
            // nothing deleted.
            WhereBuilder builder = WhereBuilder.b();
            builder.and("DATE", "<", date);
            return DBHelper.getDb().delete(Water.class, builder);
        } catch (DbException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean clearWater() {
        try {
            DBHelper.getDb().delete(Water.class);
            return true;
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int getWaterCount() {
        try {
            // Loads every Water row only to count it; a null list counts as 0.
            List<Water> waters = DBHelper.getDb().findAll(Water.class);
            return waters == null ? 0 : waters.size();
        } catch (DbException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static List<Water> findAll() {
        try {
            return DBHelper.getDb().findAll(Water.class);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes the primary key as a String, while deleteById takes a long.
     */
    public static Water findById(String id) {
        try {
            return (Water)DBHelper.getDb().findById(Water.class, id);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Water findByTrace(String trace) {
        try {
            Selector<Water> selector = DBHelper.getDb().selector(Water.class);
            // No order is set, so if several rows share a TRACE value, findFirst returns whichever
            // one the query yields first.
            selector.where("TRACE", "=", trace);
            return (Water)selector.findFirst();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Water findByInvoice(String invoice) {
        try {
            Selector<Water> selector = DBHelper.getDb().selector(Water.class);
            selector.where("INVOICE", "=", invoice);
            return (Water)selector.findFirst();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Water findByRefNum(String referNum) {
        try {
            Selector<Water> selector = DBHelper.getDb().selector(Water.class);
            selector.where("REFER_NUM", "=", referNum);
            return (Water)selector.findFirst();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Water findBySessionId(String sessionId) {
        try {
            Selector<Water> selector = DBHelper.getDb().selector(Water.class);
            selector.where("SESSION_ID", "=", sessionId);
            return (Water)selector.findFirst();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }
    //按 ITEM_CODE 字段查询
    public static Water findByBmpTrace(String itemCode) {
        try {
            Selector<Water> e = DBHelper.getDb().selector(Water.class);
            e.where("ITEM_CODE", "=", itemCode);
            return (Water)e.findFirst();
        } catch (DbException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    //条码交易查询（client订单号）
    public static List<Water> findByCodeOrderNo(String codeOrderNo) {
        try {
            Selector<Water> e = DBHelper.getDb().selector(Water.class);
            e.where("CODE_ORDERNO", "=", codeOrderNo);
            // Unlike the single-row lookups, this returns every match, so all records sharing one
            // client order number come back.
            List<Water> wList = e.findAll();
            return wList;
        } catch (DbException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    //条码交易查询(退款流水号)
    public static Water findByRefundCodeOrderNo(String refundCodeOrderNo) {
        try {
            Selector<Water> e = DBHelper.getDb().selector(Water.class);
            // Returns only the first row with this refund order number, or null when none matches
            // or the query fails.
            e.where("CODE_REFUND_ORDERNO", "=", refundCodeOrderNo);
            Water w = (Water) e.findFirst();
            return w;
        } catch (DbException ex) {
            ex.printStackTrace();
            return null;
        }
    }


    public static Water findLastWater() {
        try {
            Selector<Water> selector = DBHelper.getDb().selector(Water.class);
            // Sorting ID descending makes findFirst return the row with the largest ID, or null
            // for an empty table.
            selector.orderBy("ID", true);
            return (Water)selector.findFirst();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<Water> findByTransTypeAndTransStatus(int transType, int status) {
        try {
            // Both filters always apply here; the int arguments are boxed for the selector.
            Selector<Water> selector = DBHelper.getDb().selector(Water.class).where("TRANS_TYPE", "=", Integer.valueOf(transType)).and("STATUS", "=", Integer.valueOf(status));
            return selector.findAll();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<Water> findByPayTypeAndTransStatus(Integer payType, Integer status) {
        try {
            WhereBuilder builder = WhereBuilder.b();
            // A null argument adds no condition for its column, so passing null for both leaves
            // the builder with no conditions.
            if (payType != null) {
                builder.and("PAY_TYPE", "=", payType);
            }

            if (status != null) {
                builder.and("STATUS", "=", status);
            }

            Selector<Water> selector = DBHelper.getDb().selector(Water.class).where(builder);
            return selector.findAll();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<Water> findWaters(Integer payType, Integer status, String startDate, String endDate, String orderBy) {
        try {
            WhereBuilder builder = WhereBuilder.b();
            if (payType != null) {
                builder.and("PAY_TYPE", "=", payType);
            }

            if (status != null) {
                builder.and("STATUS", "=", status);
            }

            // The date range applies only when both ends are non-empty; if one end is missing, no
            // date filter is used at all. Both bounds are inclusive, so equal startDate and
            // endDate keep the rows whose DATE equals that value.
            if (!StringUtils.isEmpty(startDate) && !StringUtils.isEmpty(endDate)) {
                builder.and("DATE", ">=", startDate);
                builder.and("DATE", "<=", endDate);
            }

            // Always sorts descending on the caller-given column; the overload below lets the
            // caller choose the direction.
            Selector<Water> selector = DBHelper.getDb().selector(Water.class).where(builder).orderBy(orderBy, true);
            return selector.findAll();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same filters as the five-argument overload, with descending choosing the direction passed to
     * orderBy.
     */
    public static List<Water> findWaters(Integer payType, Integer status, String startDate, String endDate, String orderBy, boolean descending) {
        try {
            WhereBuilder builder = WhereBuilder.b();
            if (payType != null) {
                builder.and("PAY_TYPE", "=", payType);
            }

            if (status != null) {
                builder.and("STATUS", "=", status);
            }

            if (!StringUtils.isEmpty(startDate) && !StringUtils.isEmpty(endDate)) {
                builder.and("DATE", ">=", startDate);
                builder.and("DATE", "<=", endDate);
            }

            Selector<Water> selector = DBHelper.getDb().selector(Water.class).where(builder).orderBy(orderBy, descending);
            return selector.findAll();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * true only means no DbException occurred.
     */
    public static boolean update(Water water) {
        try {
            DBHelper.getDb().update(water);
            return true;
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }
}
