package com.braletec.cashier.mvc.dao;

import com.braletec.cashier.mvc.model.Water;

import java.util.List;

/**
 * 流水数据访问
 */
public interface WaterDao {
    List<Water> findAll();

    Water findLastWater();

    Water findById(long entityId);

    List<Water> findByColumnName(String columnName, Object columnValue);

    int deleteAll();

    int deleteById(long entityId);

    int deleteByData(String date);

    int getCount();

    List<Water> findByPage(int page, int pageSize);

    Water findByTraceNoAndTime(String traceNo, String time);

    List<Water> findByTransTypeAndTransStatus(int transType, int status);

    List<Water> findByPayTypeAndTransStatus(Integer payType, Integer transStatus);

    List<Water> findWaters(Integer payType, Integer transStatus, String startTime, String endTime, String orderBy);

    long insert(Water water);

    int update(Water water);

    void revertSeq();
}
