/*
 * Implements the water service over one WaterDao built from the Android context. Lookups by
 * invoice, reference number, session id and bmp trace each query one column through
 * findByColumnName and return the first match or null. addWater, deleteByInvoice and updateWater
 * build on findByInvoice, so invoice is the key they treat as unique. Most other methods pass
 * straight through to the DAO.
 */
package com.braletec.cashier.mvc.service.impl;

import android.content.Context;

import com.braletec.cashier.mvc.DuplicatedTraceException;
import com.braletec.cashier.mvc.dao.WaterDao;
import com.braletec.cashier.mvc.dao.impl.WaterDaoImpl;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.mvc.service.WaterService;
import com.braletec.utils.LoggerUtils;

import java.util.List;

public class WaterServiceImpl implements WaterService {
    private Context context;
    /**
     * Created once in the constructor; every DAO access in this class goes through this instance.
     */
    private WaterDao waterDao;

    public WaterServiceImpl(Context context) {
        this.context = context;
        waterDao = new WaterDaoImpl(context);
    }

    @Override
    public long addWater(Water water) throws DuplicatedTraceException {
        // A null record or invoice is reported as an unchecked error rather than as
        // DuplicatedTraceException, since the invoice is needed for the duplicate check below.
        if (water == null || water.getInvoice() == null) {
            throw new RuntimeException("添加流水失败：null参数");
        }
        // Rejecting here keeps invoices unique, which findByInvoice relies on because it returns
        // only the first matching row.
        Water dbWater = findByInvoice(water.getInvoice());
        if (dbWater != null) {
            throw new DuplicatedTraceException("重复的流水号，添加失败:" + water.getInvoice());
        }
        long i = waterDao.insert(water);
        // The insert result is returned as the new id; a value below 1 is treated as failure and
        // thrown instead of returned.
        if (i < 1) {
            throw new RuntimeException("添加流水失败");
        }
        return i;
    }

    @Override
    public int deleteById(long id) {
        return waterDao.deleteById(id);
    }

    @Override
    public int deleteByInvoice(String traceNo) {
        // Resolves the invoice to a row first; an unknown or null invoice deletes nothing and
        // returns 0.
        Water dbWater = findByInvoice(traceNo);
        if (dbWater == null) {
            return 0;
        } else {
            return deleteById(dbWater.getId().intValue());
        }
    }

    @Override
    public int deleteByData(String sql) {

        return waterDao.deleteByData(sql);
    }

    @Override
    public Water findByInvoice(String invoiceNo) {
        if (invoiceNo == null) {
            return null;
        }
        // Queries with a parameterised where clause; when several rows match, the first one the
        // DAO returns wins.
        List<Water> waters = waterDao.findByColumnName("invoice=?", invoiceNo);
        if (waters.size() > 0) {
            return waters.get(0);
        }
        return null;
    }

    @Override
    public Water findByRefNum(String RefNum) {
        if (RefNum == null) {
            return null;
        }
        List<Water> waters = waterDao.findByColumnName("REFER_NUM=?", RefNum);
        if (waters.size() > 0) {
            return waters.get(0);
        }
        return null;
    }

    @Override
    public Water findBySessionId(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        List<Water> waters = waterDao.findByColumnName("SESSION_ID=?", sessionId);
        if (waters.size() > 0) {
            return waters.get(0);
        }
        return null;
    }

    @Override
    public Water findByBmpTrace(String bmpTrace) {
        if (bmpTrace == null) {
            return null;
        }
        List<Water> waters = waterDao.findByColumnName("ITEM_CODE=?", bmpTrace);
        if (waters.size() > 0) {
            return waters.get(0);
        }
        return null;
    }

    @Override
    public Water findLastWater() {
        return waterDao.findLastWater();
    }

    @Override
    public int getWaterCount() {
        return waterDao.getCount();
    }

    @Override
    public List<Water> findByPage(int pageSize, int pageNO) {
        return waterDao.findByPage(pageSize, pageNO);
    }

    @Override
    public int updateWater(Water water) {
        if (water == null) {
            return 0;
        }
        // A record without an id is matched by invoice and the found id is written back into the
        // caller's object before the update; null input returns 0 while an unknown invoice returns
        // -1, so callers can tell the two cases apart.
        Integer id = water.getId();
        if (id == null) {
            Water dbWater = findByInvoice(water.getInvoice());
            if (dbWater == null) {
                LoggerUtils.e("water is not exist trace no:[" + water.getInvoice() + "]");
                return -1;
            }
            id = dbWater.getId();
            water.setId(id);
        }
        return waterDao.update(water);
    }

    @Override
    public List<Water> findByTransTypeAndTransStatus(int transType, int transStatus) {
        return waterDao.findByTransTypeAndTransStatus(transType, transStatus);
    }

    @Override
    public List<Water> findByPayTypeAndTransStatus(Integer payType, Integer transStatus) {
        return waterDao.findByPayTypeAndTransStatus(payType, transStatus);
    }

    @Override
    public List<Water> findWaters(Integer payType, Integer transStatus,
                                  String incloiceNo, String refNum, String sessionId) {
        return waterDao.findWaters(payType, transStatus, incloiceNo, refNum, sessionId);
    }

    @Override
    public Water findById(long id) {
        return waterDao.findById(id);
    }

    @Override
    public void clearWater() {
        waterDao.deleteAll();
        waterDao.revertSeq();
    }

    @Override
    public List<Water> findAll() {
        return waterDao.findAll();
    }

    @Override
    public Water findByInvoice(String oTraceNo, String s) {
        // Unlike the one-argument findByInvoice, this overload looks up by trace number and the
        // second string through findByTraceNoAndTime.
        return waterDao.findByTraceNoAndTime(oTraceNo, s);
    }

    @Override
    public List<Water> findAllLikeTrace(String traceNo) {
        return null;
    }


}
