/*
 * Outcome statuses are one-character strings, so they are compared with equals, not as ints.
 */
package com.vellerel.invoke.library.constants;

public class ResultStatus {
    //交易成功
    public static final String SUCCESS = "0";
    //交易失败
    public static final String FAILURE = "1";
    //状态未知
    public static final String UNKNOW = "2";
}
