package com.braletec.cashier.mvc;

/**
 * 冲正流水重复
 */
public class DuplicatedReverseWaterException extends Exception {

    public DuplicatedReverseWaterException(String msg) {
        super(msg);
    }
}
