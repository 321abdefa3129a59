/*
 * Holds integer codes and string keys for PBOC/EMV card processing: online-processing results, the
 * card interface, result and card-data keys, transaction types, electronic-cash types, qPBOC
 * outcomes and EMV error codes. The groups reuse the same small numbers. For example, 9 is both
 * CHECK_BALANCE and EMV_COMPLETE, and 11 is both SALE_VOID and EMV_ERROR. A value therefore has
 * meaning only together with the group it came from.
 */
package com.braletec.cashier.Constants;

public class PbocConstant {
    /**
     * The first two online results share the values 0 and 1 with AARESULT_TC and AARESULT_AAC. The
     * remaining online results run from 101 to 107.
     */
    public static final int ONLINE_RESULT_TC = 0;  //完成
    public static final int ONLINE_RESULT_AAC = 1;  //拒绝
    public static final int ONLINE_RESULT_OFFLINE_TC = 101; //脱机批准
    public static final int ONLINE_RESULT_SCRIPT_NOT_EXECUTE = 102;  //脚本未执行
    public static final int ONLINE_RESULT_SCRIPT_EXECUTE_FAIL = 103;   //脚本执行失败
    public static final int ONLINE_RESULT_NO_SCRIPT = 104;   //无脚本返回
    public static final int ONLINE_RESULT_TOO_MANY_SCRIPT = 105;   //多于一次卡片返回脚本
    public static final int ONLINE_RESULT_TERMINATE = 106;   //交易终止EMV
    public static final int ONLINE_RESULT_ERROR = 107;   //交易错误
    /**
     * read card定义
     */
    public static final int CARD_INSERT = 0;  //接触式卡片
    public static final int CARD_RF = 1;    //非接触式卡片

    /**
     * 交易结果定义
     */
    public static final String AARESULT = "AARESULT";
    /**
     * AARESULT is a string key, while the AARESULT_* ints are result values. ARQC (2) has no
     * counterpart among the online results.
     */
    public static final int AARESULT_TC = 0;  //完成
    public static final int AARESULT_AAC = 1;  //拒绝
    public static final int AARESULT_ARQC = 2;

    public static final String PAN = "PAN";
    public static final String TRACK1 = "TRACK1";
    public static final String TRACK2 = "TRACK2";
    public static final String TRACK3 = "TRACK3";
    public static final String CARD_HOLDER_NAME = "CARD_HOLDER_NAME";
    public static final String EXPIRED_DATE = "EXPIRED_DATE";
    public static final String SERVICE_CODE = "SERVICE_CODE";
    public static final String CARD_SN = "CARD_SN";
    public static final String CARD_ORG = "CARD_ORG";
    public static final String DATE = "DATE";
    public static final String TIME = "TIME";
    public static final String FIR_EC_BALANCE = "FIR_EC_BALANCE";
    public static final String SEC_EC_BALANCE = "SEC_EC_BALANCE";
    public static final String FIR_EC_CURRENCY = "FIR_EC_CURRENCY";
    public static final String SEC_EC_CURRENCY = "SEC_EC_CURRENCY";

    /**
     * Field names and string values differ here: TC_DATA holds "RESULT_TLV", and the other three
     * TLV keys drop the "_DATA" of their names. Any code that matches keys compares against these
     * strings, not the field names.
     */
    public static final String TC_DATA = "RESULT_TLV";
    public static final String ARQC_DATA = "ARQC_TLV";
    public static final String REVERSAL_DATA = "REVERSAL_TLV";
    public static final String SCRIPT_DATA = "SCRIPT_TLV";
    public static final String UPCARD_TLV = "UPCARD_TLV";
    public static final String ERROR = "ERROR";
    public static final String RESULT = "RESULT";

    /**
     * trans type
     */
    public static final int PURCHASE = 7;  //消费
    /**
     * Transaction types run from 7 to 11. SIMPLE_PROCESS (12) and Q_QUERY (13) continue the same
     * sequence further down.
     */
    public static final int Q_PURCHASE = 8;  //免密免签消费
    public static final int CHECK_BALANCE = 9; // 电子现金余额查询
    public static final int PRE_AUTH = 10;  //预授权
    public static final int SALE_VOID = 11; //消费撤销

    /**
     * 电子现金交易
     */
    public static final int TRANSFER = 2;  //转账
    /**
     * Electronic-cash types use 1–6. The value 1 is also CARD_RF, AARESULT_AAC and
     * ONLINE_RESULT_AAC.
     */
    public static final int EC_BALANCE = 1; //电子现金余额查询
    public static final int EC_LOAD = 3;   //电子现金联网自动圈存
    public static final int EC_LOAD_U = 4; // 电子现金脱机圈存
    public static final int EC_LOAD_CASH = 5;//电子现金现金圈存
    public static final int EC_LOAD_CASH_VOID = 6;//电子现金现金圈存撤销

    /**
     * 非接交易查询(主要是用于区分流程和结果处理)
     */
    public static final int Q_QUERY = 13;

    /**
     * PBOC6流程
     */
    public static final int SIMPLE_PROCESS = 12;  //简单流程处理

    /**
     * Q-pboc 返回结果
     */

    public static final int QPBOC_TC = 204;  //交易完成
    /**
     * qPBOC outcomes occupy 201–207, and completion is 204 rather than the first value of the
     * range.
     */
    public static final int QPBOC_ARQC = 201;  //联机
    public static final int QPBOC_AAC = 202;  //脱机拒绝
    public static final int QPBOC_ERROR = 203; //错误
    public static final int QPBOC_CONT = 205;//继续，fallback成IC
    public static final int QPBOC_NO_APP = 206; //无可用APP
    public static final int QPBOC_NOT_CPU_CARD = 207;   //非cpu卡

    /**
     * PBOC单独的错误
     */
    public static final int EMV_COMPLETE = 9; //完成交易流程
    /**
     * The EMV codes 9 and 11–13 coincide with CHECK_BALANCE, SALE_VOID, SIMPLE_PROCESS and
     * Q_QUERY. There is no code 10 in this group.
     */
    public static final int EMV_ERROR = 11; //系统错误
    public static final int EMV_FALLBACK = 12; //Fallback
    public static final int EMV_DATA_AUTH_FAIL = 13; //脱机数据认证失败
    /**
     * 应用锁定
     */
    public static final int EMV_APP_BLOCKED = 14;
    public static final int EMV_NOT_ECCARD = 15; // 不是电子现金卡
    public static final int EMV_UNSUPPORT_ECCARD = 16; // 电子现金不支持该项交易
    /**
     * 电子现金交易金额大于EC Trans Limit值
     */
    public static final int EMV_AMOUNT_EXCEED_ON_PURELYEC = 17;
    public static final int EMV_SET_PARAM_ERROR = 18; // PBOC 设置参数出错
    public static final int EMV_PAN_NOT_MATCH_TRACK2 = 19;//卡号和2磁不匹配
    public static final int EMV_CARD_HOLDER_VALIDATE_ERROR = 20;//IC和持卡人验证错误
    public static final int EMV_PURELYEC_REJECT = 21;//电子现金拒绝
    public static final int EMV_BALANCE_INSUFFICIENT = 22;//余额不足
    /**
     * 免密免签交易	电子现金交易金额大于RF Float Limit值
     */
    public static final int EMV_AMOUNT_EXCEED_ON_RFLIMIT_CHECK = 23;
    public static final int EMV_CARD_BIN_CHECK_FAIL = 24; //卡BIN CHECK检测不通过
    public static final int EMV_CARD_BLOCKED = 25; //卡被锁定
    public static final int EMV_MULTI_CARD_ERROR = 26; //出现多卡片
    public static final int EMV_BALANCE_EXCEED = 27; //余额超过最大限制
    /**
     * The foreign-card code 90 and the contactless failure code 60 sit outside the 9–27 run of the
     * other EMV codes.
     */
    public static final int EMV_FOREIGNCARD_NOTSUPPORT = 90; //不支持外卡
    //非接触式qpboc 初始化错误
    public static final int EMV_RFCARD_PASS_FAIL = 60; //RFCARD PASS  FAILED

}
