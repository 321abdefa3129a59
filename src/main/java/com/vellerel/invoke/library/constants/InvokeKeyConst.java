/*
 * String key names for invoke parameters and result fields, almost all with an i_ prefix, plus the
 * two plain values FALSE and TRUE. Keys are matched as exact, case-sensitive strings, so mixed
 * casing such as i_AuthorizationCode, i_DiscountAmount and i_extOrderNO must be kept exactly as
 * written. Two pairs of constants share one key string, so writing either member of a pair into
 * the same map replaces the other's entry.
 */
package com.vellerel.invoke.library.constants;

/**
 * Invoke参数键值
 */
public final class InvokeKeyConst {

    public static final String TERM_ID = "i_terminalId";
    public static final String TRANS_NAME = "i_transName";
    public static final String SCAN_TYPE = "i_scanType";
    public static final String INVOKE_EXT_PARAM = "i_invokeExtParam";
    public static final String MERCHANT_ORDER_NO = "i_merchantOrderNo";
    public static final String INVOKE_TARGET_PACKAGE = "i_invokeTargetPackage";
    public static final String INVOKE_TARGET_CLASS = "i_invokeTargetClass";
    /**
     * The key has an upper-case A, while AUTH_CODE below uses i_authCode, so the two are separate
     * entries that differ only in spelling.
     */
    public static final String AUTHORIZATION_CODE = "i_AuthorizationCode";
    public static final String AMOUNT = "i_amount";
    public static final String PROJECT_TAG = "i_projectTag";//工程 TAG
    public static final String PRINT_REMARK_INFO = "i_printRemarkInfo";//固定备注的字符串
    public static final String DISCOUNTS_FLAG = "i_discounts_flag";//优惠标志
    public static final String PRINT_CONTENT = "i_printContent";
    public static final String BATCH_NO = "i_batchNo";
    public static final String TRACE_NO = "i_traceNo";
    public static final String USE_DEFAULT_USER = "i_useDefaultUser";
    public static final String USER_NAME = "i_userName";
    public static final String USER_PASSWORD = "i_userPassword";
    public static final String ACTIVITY_AMOUNT = "i_activityAmount";
    public static final String BALANCE = "i_balance";
    public static final String PAY_CODE_NO = "i_payCodeNo";
    public static final String DISCOUNT_DESCRIPTION = "i_discount_description";
    public static final String CARD_NO = "i_cardNo";
    public static final String PAY_CHANNEL = "i_payChannel";
    public static final String CARD_ISSUE = "i_issue";
    public static final String CARD_TYPE = "i_type";
    public static final String EXTEND_FIELD = "i_extend";
    public static final String EXTEND_RET_FIELD = "i_extend_ret";
    public static final String OPERATOR_ID = "i_operatorId";
    public static final String PAY_TYPE = "i_payType";
    public static final String EXT_ORDER_NO = "i_extOrderNO";
    public static final String OLD_EXT_ORDER_NO = "i_oldExtOrderNO";
    public static final String OLD_TRANS_TIME = "i_oldTransTime";
    public static final String OLD_TERM_ID = "i_oldTerminalId";
    public static final String MERCHANT_ID = "i_merchantId";
    public static final String MERCHANT_NAME = "i_merchantName";
    public static final String TRANS_TIME = "i_transTime";
    public static final String TRANS_DATE = "i_transDate";
    /**
     * Same string as TRANS_DATE. Putting a date under TRANS_DATE and then a year under TRANS_YEAR
     * leaves only the year stored.
     */
    public static final String TRANS_YEAR = "i_transDate";
    public static final String ACCOUNT_ID = "i_accountId";
    public static final String RESULT_CODE = "i_resultCode";
    public static final String RESULT_STATUS = "i_resultStatus";
    /**
     * Keys mix snake_case, as in i_res_code, with camelCase, as in i_resultCode, so RESULT_CODE
     * and BUS_RES_CODE are distinct keys despite their similar names.
     */
    public static final String BUS_RES_CODE = "i_res_code";
    public static final String BUS_RES_MSG = "i_res_msg";
    public static final String AUTH_CODE = "i_authCode";
    public static final String OLD_AUTH_CODE = "i_oldAuthCode";
    public static final String OLD_AUTHORIZATION_CODE = "i_oldAuthorizationCode";
    public static final String FACE_CODE="i_faceCode";
    public static final String CHECK_NO = "i_checkNo";
    public static final String REFERENCE_NO = "i_referenceNo";
    public static final String OLD_REFERENCE_NO = "i_oldReferenceNo";
    /**
     * The value is i_oldTrace, not a form built from TRACE_NO's i_traceNo, so code must use this
     * constant and not derive the key by adding a prefix.
     */
    public static final String OLD_TRACE_NO = "i_oldTrace";
    public static final String OLD_PAY_CODE_NO = "i_oldPayCodeNo";
    public static final String OLD_TRANS_DATE = "i_oldTransDate";
    /**
     * Same string as OLD_TRANS_DATE, so the two overwrite each other in one map.
     */
    public static final String OLD_TRANS_YEAR = "i_oldTransDate";
    public static final String OLD_DATE = "i_oldDate";
    public static final String OLD_TRANS_NAME = "i_oldTransName";


    public static final String EXP_DATE = "i_exp_date";
    public static final String SET_PWD = "i_setPwd";
    public static final String AUTH_PAY_CODE = "i_authPayCode";
    public static final String APP_ID = "i_appId";
    public static final String OUT_TRANS_NAME = "i_outTransName";
    public static final String REASON = "i_reason";
    public static final String APP_NAME = "i_appName";
    public static final String SAFE_PWD = "i_safePwd";
    public static final String IS_SHOW_INFO = "i_show_info";
    /**
     * Unlike the entries around them, these are values, not keys, and have no i_ prefix.
     * Comparisons against them are exact and case-sensitive, so True does not match TRUE.
     */
    public static final String FALSE = "false";
    public static final String TRUE = "true";
    public static final String INSTALLMENT_TYPE = "i_installmentType";//分期类型
    public static final String INSTALLMENT_PERIOD = "i_installmentPeriod";//分期期数
    public static final String POINT_TRAN_TIME = "i_point_tran_time";//积分消费交易时间
    public static final String POINT_TRAN_DATE = "i_point_tran_date";//积分消费交易日期
    /**
     * This key mixes camel casing inside an otherwise snake_case name, unlike i_point_tran_time
     * and i_point_tran_date above.
     */
    public static final String POINT_TRAN_DATETIME = "i_point_tran_DateTime";//积分查询交易日期时间
    public static final String POINT_TRACE_NO = "i_point_trace_no";
    public static final String PROJECT_CODE = "i_projectCode";//项目标识
    public static final String CAMERA_TYPE = "i_cameraType";//摄像头类型
    public static final String CONSUME_POINT = "i_consume_point";
    public static final String NON_DISCOUNT_AMOUNT = "i_nonDiscountAmount";
    /**
     * After the prefix the key starts with an upper-case D, unlike NON_DISCOUNT_AMOUNT's
     * i_nonDiscountAmount.
     */
    public static final String DISCOUNT_AMOUNT = "i_DiscountAmount";
    public static final String OLD_AMOUNT = "i_oldAmount";
    public static final String PAY_AMOUNT = "i_payAmount";
    public static final String PAYABLE_AMOUNT = "i_payableAmount";
    public static final String THIRD_ORDER_NO = "i_third_order_no";
    public static final String LAST_TRANS = "i_last";
    public static final String PAYMENT_PRINT_RECEIPT="i_printReceipt";
    public static final String LAST_OF_CARD_NO = "i_lastOfCardNo";
}
