/*
 * Reads and deletes Water records by delegating to the inherited BaseDao query, delete and count
 * methods. Filter methods build a where clause with ? placeholders alongside a list of string
 * values in the same order, so each placeholder binds to its matching value. Single-record lookups
 * keep the first row of the result and return null when it is empty.
 */
package com.braletec.cashier.mvc.dao.impl;

import android.content.Context;

import com.braletec.cashier.mvc.dao.BaseDao;
import com.braletec.cashier.mvc.dao.WaterDao;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 流水处理
 *
 */
public class WaterDaoImpl extends BaseDao<Water> implements WaterDao{

	public WaterDaoImpl(Context context) {
		super(context);
	}
	
	
	/**
	 * 查询所有订单
	 * 
	 * @return
	 */
	@Override
	public List<Water> findAll(){
		return super.findAll();
	}
	
	/**
	 * 查询最新一条记录
	 * 
	 * @return
	 */
	@Override
	public Water findLastWater() {
		// The first element of the result is taken as the latest record, and null comes back when
		// the list is empty.
		List<Water> waters = super.query(" id desc", "1");
		if (waters.size() > 0) {
			return waters.get(0);
		}
		return null;
	}

	/**
	 * 根据id主键查询
	 * 
	 * @param entityId
	 * @return
	 */
	@Override
	public Water findById(long entityId) {
		return super.findById(entityId);
	}

	/**
	 * 根据列名以及值查询订单流水
	 * 
	 * @param columnName String 列名
	 * @param columnValue Object
	 * @return
	 */
	@Override
	public List<Water> findByColumnName(String columnName, Object columnValue) {
		// columnName is used as the whole where argument with one bound value, so it must hold a
		// clause with a single ? placeholder; a null columnValue throws NullPointerException from
		// toString.
		return super.query(columnName, new String[] { columnValue.toString() },
				null);
	}


	/**
	 *  清空所有交易流水
	 * @return
	 */
	@Override
	public int deleteAll() {
		return super.delete("", new String[] {});
	}

	/**
	 * 根据ID删除订单流水
	 * 
	 * @param entityId
	 */
	@Override
	public int deleteById(long entityId) {
		return super.delete(entityId);
	}
	
	/**
	 * 删除指定日期以前的交易流水
	 * @return
	 */
	@Override
	public int deleteByData(String date){
		String where = "";
		List<String> values = new ArrayList<String>();
		
		if (date != null) {
			where +=  where + " datetime(DATE) < datetime(?)";
			values.add(String.valueOf(date));
		}
		// With a null date the clause stays empty and no values are bound, the same arguments
		// deleteAll passes.
		return super.delete(where, 
				values.toArray(new String[values.size()]));
	}
	
	/**
	 * 得到订单流水总数
	 * 
	 * @return
	 */
	@Override
	public int getCount() {
		return super.getRowCount();
	}

	/**
	 * 查询所有订单流水用于分页显示
	 * 
	 * @param page
	 *            第几页
	 * @param pageSize
	 *            每页显示的条数
	 * @return
	 */
	@Override
	public List<Water> findByPage(int page, int pageSize) {
		int pagesize = 0;
		int pagenum = 0;
		// A size below 1 becomes 10 and a page below 1 becomes 1, so findByPage(0, 0) asks for
		// page 1 of 10 rows, while findByPage(3, 20) passes through unchanged.
		if (pageSize < 1) {
			pagesize = 10;
		} else {
			pagesize = pageSize;
		}
		if (page < 1) {
			pagenum = 1;
		} else {
			pagenum = page;
		}

		return super.query(new Water(), " id" + " desc",
				pagesize, pagenum);
	}

	@Override
	public Water findByTraceNoAndTime(String traceNo, String time) {
		// traceNo is matched against the INVOICE column; if several rows match, only the first
		// returned is kept.
		List<Water> trans = super.query("INVOICE=? and TIME=?", new String[] { traceNo, time}, null);
		if (trans != null && !trans.isEmpty()) {
			return trans.get(0);
		}
		return null;
	}


	@Override
	public List<Water> findByTransTypeAndTransStatus(int transType, int status) {
		return super.query("TRANS_TYPE=? and STATUS=?", 
				new String[] {String.valueOf(transType), String.valueOf(status)}, 
				null);
	}


	@Override
    public List<Water> findByPayTypeAndTransStatus(Integer payType, Integer transStatus) {

        LoggerUtils.d("payType :" + payType +  ", transStatus:" + transStatus);
	    String where = "";

        List<String> values = new ArrayList<String>();

	    // Each non-null filter adds a clause and a value in the same order: payType 2 with status
	    // 1 gives "PAY_TYPE=? and STATUS=?" with ["2", "1"], status alone gives " STATUS=?", and
	    // both null leave an empty clause.
	    if (payType != null) {
	        where = where + "PAY_TYPE=?";
	        values.add(String.valueOf(payType));
        }

        if (transStatus != null) {
	        // " and" is added only after an earlier clause, so the string never begins with a
	        // conjunction.
	        if (where.length() > 0) {
	            where = where + " and";
            }

            where = where + " STATUS=?";

            values.add(String.valueOf(transStatus));

        }

	    return super.query(where,
                values.toArray(new String[values.size()]), null);
    }

	@Override
	public List<Water> findWaters(Integer payType, Integer transStatus, String startTime, String endTime, String orderBy) {
	    LoggerUtils.d("findWaters:payType :" + payType +  ", transStatus:" + transStatus);
        LoggerUtils.d("findWaters:startTime :" + startTime +  ", endTime:" + endTime);

        String where = "";

        List<String> values = new ArrayList<String>();

        if (payType != null) {
            where = where + "PAY_TYPE=?";
            values.add(String.valueOf(payType));
        }

        if (transStatus != null) {
            if (where.length() > 0) {
                where = where + " and";
            }

            where = where + " STATUS=?";

            values.add(String.valueOf(transStatus));

        }

            // The range applies only when both ends are non-empty, so a single bound is ignored;
            // BETWEEN includes both endpoints.
            if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)) {
                if (where.length() > 0) {
                    where = where + " and";
                }
                where = where + " datetime(DATE) between datetime(?) and datetime(?)";
                values.add(String.valueOf(startTime));
                values.add(String.valueOf(endTime));
            }

        return super.query(where,values.toArray(new String[values.size()]),orderBy);

    }
}
