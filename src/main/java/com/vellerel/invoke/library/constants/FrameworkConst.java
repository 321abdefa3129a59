/*
 * Holds shared integer result codes, integer application codes and the String keys under which a
 * result code and message are stored. ThirdInvoke uses INVOKE_RESULT_CODE, INVOKE_RESULT_MSG and
 * RESULT_CODE_INVOKE_ADAPTER_ERROR to build the error Bundle it sends when a forwarded call
 * throws.
 */
package com.vellerel.invoke.library.constants;

/**
 * 服务通用常量
 */
public final class FrameworkConst {

    /**
     * Result codes run from 0 to 10 with no gaps, and 0 is the only one named OK; a new code must
     * not reuse a taken value.
     */
    public static final int RESULT_CODE_OK = 0;
    public static final int RESULT_CODE_NO_PARAM = 1;
    public static final int RESULT_CODE_APP_CODE_ERROR = 2;
    public static final int RESULT_CODE_START_ACTIVITY_FAIL = 3;
    public static final int RESULT_CODE_BIND_SERVICE_FAIL = 4;
    public static final int RESULT_CODE_REQUEST_PARAM_ERROR = 5;
    public static final int RESULT_CODE_INVOKE_ERROR = 6;
    /**
     * ThirdInvoke sends this value, 7, when calling init or startTrans throws an exception.
     */
    public static final int RESULT_CODE_INVOKE_ADAPTER_ERROR = 7;
    public static final int RESULT_CODE_REPEAT_ON_CREATE = 8;
    public static final int RESULT_CODE_NO_INIT_ERROR = 9;
    public static final int RESULT_CODE_LIMIT = 10;

    /**
     * APP_CODE
     */
    public static final int APP_CODE_UNION_PAY = 1;
    public static final int APP_CODE_ICBC_PAY = 2;
    public static final int APP_CODE_ABC_PAY = 3;
    public static final int APP_CODE_BCM_PAY = 4;
    public static final int APP_CODE_BOC_PAY = 5;
    public static final int APP_CODE_CCB_PAY = 6;
    public static final int APP_CODE_ALLINPAY_PAY = 7;
    public static final int APP_CODE_PAB_PAY = 8;
    public static final int APP_CODE_CMB_PAY = 9;
    public static final int APP_CODE_GUILINBANK_PAY = 10;
    public static final int APP_CODE_YRRCB_PAY = 11;
    public static final int APP_CODE_ALLINPAY_VSP = 12;
    public static final int APP_CODE_SYB_PAY = 13;
    public static final int APP_CODE_ALI_PAY = 14;
    public static final int APP_CODE_WECHAT_PAY = 15;
    public static final int APP_CODE_FUIOU_PAY = 16;
    public static final int APP_CODE_HXB_PAY = 17;
    public static final int APP_CODE_SPDB_PAY = 18;
    public static final int APP_CODE_XIAOMI_PAY = 19;
    public static final int APP_CODE_BJ_BCM_PAY = 20;
    public static final int APP_CODE_BOC_YADA_PAY = 21;
    public static final int APP_CODE_PSBC_PAY = 22;
    public static final int APP_CODE_WORTHTECH_PAY = 23;
    public static final int APP_CODE_ALLINPAY_USDK = 24;
    public static final int APP_CODE_GSNXBANK_PAY = 25;
    public static final int APP_CODE_AHCIB_PAY = 26;
    public static final int APP_CODE_UNIONCODE_PAY = 27;
    public static final int APP_CODE_UMS_PAY = 28;
    public static final int APP_CODE_SCNXBANK_PAY = 29;
    public static final int APP_CODE_FFT_PAY = 30;
    public static final int APP_CODE_UNION_FACE_PAY = 31;
    public static final int APP_CODE_UNION_COMPREHENSIVE_PAY = 32;
    public static final int APP_CODE_SPMATE_CLOUD_PAY = 33;
    public static final int APP_CODE_GSBANK_PAY = 34;
    public static final int APP_CODE_SANWING_PAY = 35;
    public static final int APP_CODE_CCB_JFD_PAY = 36;
    public static final int APP_CODE_BOC_SCANERDCC_PAY = 37;
    public static final int APP_CODE_UMS_MISPOS_PAY = 38;
    /**
     * 39 is not assigned, and the codes continue at 40 and then 101, so a check such as 1 to 38 or
     * a fixed-size table would not cover every application code.
     */
    public static final int APP_CODE_BCM_ZW_PAY = 40;
    public static final int APP_CODE_ARKE_VAS_PAY = 101;
    /**
     * 命令常量
     */
    public static final String INVOKE_RESULT_CODE = "INVOKE_RESULT_CODE";
    public static final String INVOKE_RESULT_MSG = "INVOKE_RESULT_MSG";

    public static final String INVOKE_MARK = "INVOKE_MARK";

    public static final String INVOKE_APP_CODE = "INVOKE_APP_CODE";

    public static final String INVOKE_DEVICE_SN="INVOKE_DEVICE_SN";
}
