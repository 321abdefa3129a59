/*
 * Declares operations on a reverse-water record: read it, add one (which may fail as a duplicate),
 * change field 39, field 55 or its error code, description and body, and delete it.
 */
package com.braletec.cashier.mvc.service;

import com.braletec.cashier.mvc.DuplicatedReverseWaterException;
import com.braletec.cashier.mvc.model.ReverseWater;

public interface ReverseWaterService {
    ReverseWater getReverseWater();
    long add(ReverseWater reverseWater) throws DuplicatedReverseWaterException;
    int changeField39Result(String field_39);
    int changeReverseWater(String errCode,String errDes,String bodyData);
    int delete();
    int changeField55(String field_55);
}
