package com.braletec.cashier.mvc;

/**
 * 流水号重复
 */
public class DuplicatedTraceException extends Exception {

    public DuplicatedTraceException(String msg) {
        super(msg);
    }
}
