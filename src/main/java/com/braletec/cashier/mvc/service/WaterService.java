/*
 * Declares storage operations for water records: adding with a duplicate-trace check, deleting by
 * id, invoice or SQL text, single-record lookups by invoice, reference number, session id, bmp
 * trace or id, list lookups by type and status filters, paging, counting, updating and clearing
 * all records.
 */
package com.braletec.cashier.mvc.service;

import com.braletec.cashier.mvc.DuplicatedTraceException;
import com.braletec.cashier.mvc.model.Water;

import java.util.List;

public interface WaterService {
    long addWater(Water water) throws DuplicatedTraceException;
    int deleteById(long id);
    int deleteByInvoice(String traceNo);
    int deleteByData(String sql);
    Water findByInvoice(String invoiceNo);
    Water findByRefNum(String RefNum);
    Water findBySessionId(String sessionId);
    Water findByBmpTrace(String bmpTrace);
    Water findLastWater();
    int getWaterCount();
    List<Water> findByPage(int page, int pageSize);
    int updateWater(Water water);
    List<Water> findByTransTypeAndTransStatus(int transType, int transStatus);
    List<Water> findByPayTypeAndTransStatus(Integer payType, Integer transStatus);
    List<Water> findWaters(Integer payType, Integer transStatus,
                           String incloiceNo, String refNum, String sessionId);
    Water findById(long id);
    void clearWater();
    List<Water> findAll();
    Water findByInvoice(String oTraceNo, String s);
    List<Water> findAllLikeTrace(String traceNo);
}
