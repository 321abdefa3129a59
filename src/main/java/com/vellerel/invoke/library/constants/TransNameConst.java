/*
 * Transaction names are Chinese display strings, each different from the others, so a transaction
 * is identified by exact string equality. Several values are prefixes of others, which rules out
 * startsWith or contains matching and means any change to a character changes which transaction
 * matches.
 */
package com.vellerel.invoke.library.constants;

/**
 * 交易标识字符串常量
 */
public final class TransNameConst {

    /**
     * Example: CONSUME is 消费 and REVOKE is 消费撤销, so a prefix test for CONSUME would also accept a
     * revoke.
     */
    public static final String CONSUME = "消费";
    public static final String PREFERENTIAL_REDUCE = "优惠立减";
    /**
     * This value is the leading part of PRE_AUTH_REVOKE, AUTH_COMPLETE, AUTH_COMPLETE_NOTIFY and
     * AUTH_COMPLETE_REVOKE, and AUTH_COMPLETE is in turn the leading part of the last two.
     */
    public static final String PRE_AUTH = "预授权";
    public static final String QR_CONSUME = "条码支付";
    public static final String AUTH_COMPLETE = "预授权完成";
    /**
     * REFUND is the leading part of REFUND_QUERY.
     */
    public static final String REFUND = "退货";
    public static final String REFUND_QUERY = "退货查询";
    public static final String CONSUME_BY_PASSWORD = "凭密消费";
    public static final String CANCEL_REMOTE_TRANS = "取消交易";
    public static final String QUERY_BY_EXT_ORDER_NO = "按外部订单号查询";
    public static final String QUERY_BY_TRACE_NO = "按凭证号查询";
    public static final String QUERY_EXCEPTION_ORDER = "异常订单查询";
    public static final String REPRINT_LAST = "重打印上一笔";
    public static final String REPRINT_ANY = "重打印任意一笔";
    public static final String PRE_AUTH_REVOKE = "预授权撤销";
    public static final String INSTALLMENT = "分期付款";
    public static final String INSTALLMENT_REVOKE = "分期付款撤销";
    /**
     * FACE_PRE_AUTH is the leading part of both entries that follow it.
     */
    public static final String FACE_PRE_AUTH = "刷脸预授权";
    public static final String FACE_PRE_AUTH_REVOKE = "刷脸预授权撤销";
    public static final String FACE_AUTH_COMPLETE = "刷脸预授权完成";
    public static final String REVOKE = "消费撤销";
    public static final String FACE_PAY = "人脸支付";
    public static final String FACE_PAY_REVOKE = "人脸支付撤销";
    public static final String FACE_PAY_REFUND = "人脸支付退款";
    public static final String FACE_DETECT = "人脸识别";
    public static final String SCAN_REFUND = "扫码消费退货";
    public static final String SCAN_QUERY = "扫码交易查询";
    /**
     * This value differs from QR_CONSUME's by its first character, so the two names are separate
     * transactions.
     */
    public static final String SCAN_CONSUME = "扫码支付";
    public static final String SCAN_REVOKE = "扫码消费撤销";
    public static final String QUERY_BALANCE = "余额查询";
    public static final String READ_MEMBER_CARD_NO = "读取会员卡号";
    public static final String READ_MEMBER_PASSWORD = "读取会员密码";
    public static final String SETTLE = "结算";
    public static final String OPEN_CASH_BOX = "打开钱箱";
    public static final String REPRINT_SETTLE = "重打印结算单";
    /**
     * REPRINT is only 打印, which also begins REPRINT_SUMMARY and REPRINT_DETATIL.
     */
    public static final String REPRINT = "打印";
    public static final String REPRINT_SUMMARY = "打印交易汇总";
    public static final String REPRINT_DETATIL = "打印交易明细";
    public static final String SIGN = "签到";
    public static final String PARAM_SETUP = "参数设置";
    public static final String TRANSACTION_QUERY = "交易查询";
    public static final String TRANSACTION_QUERY_SUMMARY = "交易汇总查询";
    public static final String SYSTEM_ADMIN_PWD = "系统管理员密码";
    public static final String GET_PRINT_CONTENT = "获取签购单";
    public static final String TH_CONSUME = "特惠消费";
    public static final String SCAN_SUPPLEMENT ="扫码补单";
    public static final String SCAN_FAILURE_DETAIL ="扫码失败明细";
    public static final String SCAN_QUERY_LAST = "扫码末笔查询";

    public static final String CLOSE_ORDER="关闭订单";
    public static final String PARAM_QUERY="参数查询";
    public static final String PARAM_MENU="主菜单";

    //移动支付
    public static final String CCB_LONG_CONSUME="建行龙支付";
    /**
     * CCB_LONG_CONSUME, just above, is the leading part of this value and of CCB_LONG_REFUND.
     */
    public static final String CCB_LONG_QUERY="建行龙支付异常查询";
    public static final String CCB_LONG_REFUND="建行龙支付退货";

    public static final String AUTH_COMPLETE_NOTIFY = "预授权完成通知";
    public static final String AUTH_COMPLETE_REVOKE = "预授权完成撤销";
}
