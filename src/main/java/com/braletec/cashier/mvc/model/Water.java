package com.braletec.cashier.mvc.model;

import java.util.Calendar;
import java.util.Locale;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 数据库交易流水类
 */
@Table(name = "t_water", onCreated = "")
public class Water {

    /**
     * 表中主键，自增，唯一ID
     */
    @Column(name = "ID", isId = true, autoGen = true, property = "NOT NULL")
    private Integer id;

    /**
     * 交易类型
     */
    @Column(name = "TRANS_TYPE")
    private Integer transType;

    /**
     * 支付方式标识
     */
    @Column(name = "PAY_TYPE")
    private Integer payType;

    /**
     * 原交易类型
     */
    @Column(name = "OLD_TRANS_TYPE")
    private Integer oldTransType;

    /**
     * 交易属性
     */
    @Column(name = "TRANS_ATTR")
    private Integer transAttr;

    /**
     * 交易状态
     */
    @Column(name = "STATUS")
    private Integer status;

    /**
     * 是否为其他卡（第三方支付）
     */
    @Column(name = "IS_OTHER_CARD")
    private String isOtherCard;

    /**
     * The NUM column is held as a String and has no format rules here; getNum and setNum copy it
     * unchanged.
     */
    @Column(name = "NUM")
    private String num;

    /**
     * 二维码订单号
     */
    @Column(name = "CODE_ORDERNO")
    private String codeOrderNo;

    /**
     * 二维码退货订单号
     */
    @Column(name = "CODE_REFUND_ORDERNO")
    private String codeRefundOrderNo;

    /**
     * emv交易状态
     */
    @Column(name = "EMV_STATUS")
    private Integer emvStatus;

    /**
     * 会话ID
     */
    @Column(name="SESSION_ID")
    private String sessionId;

    /**
     * 签名标识
     */
    @Column(name = "SIGNATURE_FLAG")
    private Boolean signatureFlag;
    /**
     * 签名发送标识
     */
    @Column(name = "SIGN_SEND_FLAG")
    private Integer signSendFlag;

    /**
     * 主账号
     */
    @Column(name = "PAN")
    private String pan;

    /**
     * 交易金额
     */
    @Column(name = "AMOUNT")
    private Long amount;

    /**
     * 交易流水号
     */
    @Column(name = "TRACE")
    private String trace;

    /**
     * 交易时间
     */
    @Column(name = "TIME")
    private String time;

    /**
     * 交易日期
     */
    @Column(name = "DATE")
    private String date;

    /**
     * 卡有效期
     */
    @Column(name = "EXP_DATE")
    private String expDate;

    /**
     * 清算日期
     */
    @Column(name = "SETTLE_DATE")
    private String settleDate;

    /**
     * 输入模式
     */
    @Column(name = "INPUT_MODE")
    private String inputMode;

    /**
     * 卡片序列号
     */
    @Column(name = "CARD_SERIAL_NO")
    private String cardSerialNo;

    /**
     * 二磁道数据
     */
    @Column(name = "TRACK2")
    private String track2;

    /**
     * 三磁道数据
     */
    @Column(name = "TRACK3")
    private String track3;

    /**
     * 检索参考号
     */
    @Column(name = "REFER_NUM")
    private String referNum;

    /**
     * 授权码
     */
    @Column(name = "AUTH_CODE")
    private String authCode;

    /**
     * 响应码
     */
    @Column(name = "RESP_CODE")
    private String respCode;

    /**
     * 批次号
     */
    @Column(name = "BATCH_NUM")
    private String batchNum;

    /**
     * 功能码
     */
    @Column(name = "FUNC_CODE")
    private String funcCode;

    /**
     * 原批次号
     */
    @Column(name = "OLD_BATCH")
    private String oldBatch;

    /**
     * 原交易流水
     */
    @Column(name = "OLD_TRACK")
    private String oldTrace;

    /**
     * 原交易授权码
     */
    @Column(name = "OLD_AUTH_CODE")
    private String oldAuthCode;

    /**
     * 原交易参考号
     */
    @Column(name = "OLD_REF_NUM")
    private String oldRefNum;

    /**
     * 操作员
     */
    @Column(name = "OPER")
    private String oper;

    /**
     * 小费
     */
    @Column(name = "TIP_AMOUNT")
    private Long tipAmount;

    /**
     * IIS账户信息
     */
    @Column(name = "IIS_INFO")
    private String iisInfo;

    /**
     * CUP账户信息
     */
    @Column(name = "CUP_INFO")
    private String cupInfo;
    /**
     * 商户收单机构信息
     */
    @Column(name = "MER_ACQ_INFO")
    private String merAcqInfo;

    /**
     * 终端信息
     */
    @Column(name = "TERM_INFO")
    private String termInfo;

    /**
     * 脱机上送
     */
    @Column(name = "OFF_SEND_FLAG")
    private Integer offSendFlag;


    /**
     * EMV_ADDITION and the ADDITION column below are two separate text columns, and neither is
     * parsed or checked by this class.
     */
    @Column(name = "EMV_ADDITION")
    private String emvAddition;

    @Column(name = "ADDITION")
    private String addition;


    /**
     * This CURRENCY column is separate from DCC_CURRENY further down, and setting one never
     * changes the other.
     */
    @Column(name = "CURRENCY")
    private String currency;

    /**
     * setOldDate stores its argument as given, without the length padding that setDate applies to
     * date. A date and an oldDate for related records may therefore differ in length, for example
     * eight characters against four.
     */
    @Column(name = "OLD_DATE")
    private String oldDate;

    /**
     * The EMV_AUTH_RESP column and the EMV columns after it are plain strings that this class only
     * stores; their contents are built and read elsewhere.
     */
    @Column(name = "EMV_AUTH_RESP")
    private String emvAuthResp;

    @Column(name = "TC")
    private String tc;

    @Column(name = "ATC")
    private String atc;

    @Column(name = "TVR")
    private String tvr;

    @Column(name = "TSI")
    private String tsi;

    @Column(name = "AID")
    private String aid;

    @Column(name = "APPLABEL")
    private String appLabel;

    @Column(name = "APPNAME")
    private String appName;

    /**
     * FIELD55 is kept as a single string, and any encoding of its content is left to the code that
     * sets it.
     */
    @Column(name = "FIELD55")
    private String field55;

    /**
     * EC_BALANCE and the BALANCE column below are separate Long columns; both stay null until set,
     * and neither is derived from the other.
     */
    @Column(name = "EC_BALANCE")
    private Long ecBalance;

    /**
     * OLD_TERMINALID is stored as given, with no link to the current terminal data in termInfo.
     */
    @Column(name = "OLD_TERMINALID")
    private String oldTerminalId;

    @Column(name = "BALANCE")
    private Long balance;

    @Column(name = "CARDNO_TRANS_IN")
    private String cardNoTransIn;

    /**
     * The Java name cardHolderTelphone differs from the column name CARDHOLDER_TEL. Queries
     * written against the table must use the column name.
     */
    @Column(name = "CARDHOLDER_TEL")
    private String cardHolderTelphone;

    /**
     * ELEC_INVOICE is a String column that is distinct from INVOICE and OLD_INVOICE; the three
     * never update each other.
     */
    @Column(name = "ELEC_INVOICE")
    private String elecInvoice;

    /**
     * sendFlag, offSendFlag and signSendFlag are three independent Integer columns, and this class
     * places no limit on the values they hold.
     */
    @Column(name = "SEND_FLAG")
    private Integer sendFlag;

    /**
     * Unlike the other Long amounts, a missing adjustment reads as 0 through getAdjustAmount
     * rather than as null.
     */
    @Column(name = "ADJUST_AMOUNT")
    private Long adjustAmount;
    /**
     * 票据号
     */
    @Column(name = "INVOICE")
    private String invoice;
    /**
     * 银联标识
     */
    @Column(name = "INTER_ORG")
    private String interOrg;
    /**
     * 分期数
     */
    @Column(name = "installment_num")
    private String installmentNum;


    /**
     * 电子签名
     */
    @Column(name = "ELECSIGN")
    private String elecSign;

    /**
     * The field name DCCAmt differs from its column DCC_AMOUNT; getDCCAmt and setDCCAmt are its
     * accessors.
     */
    @Column(name = "DCC_AMOUNT")
    private Long DCCAmt; // DCC换汇时原币种换汇金额


    /**
     * 是否为单笔免密交易
     */
    @Column(name = "IS_VISA_VEPS")
    private String isVisaVeps;


    /**
     * 是否为单笔免密交易
     */
    @Column(name = "IS_UNION_VEPS")
    private String isUnionVeps;

    /**
     * CARD_HOLD is a plain String column with no accessor logic.
     */
    @Column(name = "CARD_HOLD")
    private String cardHold;

    /**
     * 是否是DCC交易
     */
    @Column(name = "ISDCC")
    private Boolean isDCC;

    /**
     * 消息类别
     * field 0
     */
    @Column(name = "MSG_ID")
    private String msgId;

    /**
     * 交易处理码
     * field 3
     */
    @Column(name = "PROCCODE")
    private String procCode;

    /**
     * 服务点条件代码
     */
    @Column(name = "SERVER_CODE")
    private String serCode24;

    @Column(name = "OLD_INVOICE") //原票据号
    private String oldInvoice;

    /**
     * 原交易金额
     */
    @Column(name = "OLD_AMOUNT")
    private Long oldAmount;

    /**
     * DOWN_PAYMENT and FEE are Long columns that are never checked against amount or against each
     * other.
     */
    @Column(name = "DOWN_PAYMENT")
    private Long downPayment;

    @Column(name = "FEE")
    private Long fee;

    /**
     * The field name style differs from its column FEE_STYLE. It holds a single Character, or null
     * when unset, and is reached through getStyle and setStyle.
     */
    @Column(name = "FEE_STYLE")
    private Character style;

    /**
     * The English and Chinese card descriptions are stored side by side in two columns, and
     * neither one is derived from the other.
     */
    @Column(name = "CARD_INFO_EN")
    private String cardInfoEn;
    @Column(name = "CARD_INFO_CN")
    private String cardInfoCn;

    /**
     * ADD_MERCHANT_ID is a String and is unrelated to the integer primary key id, despite the
     * parameter name used by its setter.
     */
    @Column(name = "ADD_MERCHANT_ID")
    private String addMerchantId;

    @Column(name = "DCC_CURRENY")
    private String DCCCurreny; //DCC换汇币种的数字代码

    @Column(name = "RATE")
    private String rate; //DCC 换汇币种和标准币种之间的汇率

    @Column(name = "COUNT_FLAG")
    private Character countFlag; //免密小额免签总金额是否纳入累计的标识

    @Column(name = "REQ_AMT")
    private Long reqAmt; //所请求的交易金额

    /**
     * ITEM_CODE is a plain String column with no accessor logic.
     */
    @Column(name = "ITEM_CODE")
    private String itemCode;

    /**
     * field 44
     */
    @Column(name = "FIELD44")
    private String field44;

    /**
     * The field names realPayAmount and preferentialAmount differ from their columns REAL_AMOUNT
     * and PREF_AMOUNT. No sum or difference with amount is enforced here.
     */
    @Column(name="REAL_AMOUNT")
    private Long realPayAmount;

    @Column(name="PREF_AMOUNT")
    private Long preferentialAmount;

    public Integer getId() {
        return id;
    }
    /**
     * Assigning an id by hand targets an existing primary key, because the column is unique.
     */
    public void setId(Integer id) {
        this.id = id;
    }
    public Integer getTransType() {
        return transType;
    }
    public void setTransType(Integer transType) {
        this.transType = transType;
    }
    public Integer getPayType() {
        return payType;
    }
    public void setPayType(Integer payType) {
        this.payType = payType;
    }
    public Integer getOldTransType() {
        return oldTransType;
    }
    public void setOldTransType(Integer oldTransType) {
        this.oldTransType = oldTransType;
    }
    public Integer getTransAttr() {
        return transAttr;
    }
    public void setTransAttr(Integer transAttr) {
        this.transAttr = transAttr;
    }
    public Integer getStatus() {
        return status;
    }
    public void setStatus(Integer status) {
        this.status = status;
    }
    public Integer getEmvStatus() {
        return emvStatus;
    }
    public void setEmvStatus(Integer emvStatus) {
        this.emvStatus = emvStatus;
    }
    public String getPan() {
        return pan;
    }
    public void setPan(String pan) {
        this.pan = pan;
    }
    /**
     * The amount is held as a whole Long, and the class does no scaling or currency handling on
     * it.
     */
    public Long getAmount() {
        return amount;
    }
    public void setAmount(Long amount) {
        this.amount = amount;
    }
    public String getTrace() {
        return trace;
    }
    public void setTrace(String trace) {
        this.trace = trace;
    }
    public String getTime() {
        return time;
    }
    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    /**
     * This normalizes a date to eight characters by filling in the year part from the device's
     * current calendar year. The argument must not be null, because its length is read first.
     */
    public void setDate(String date) {
        // Eight-character input, and any length other than 6 or 4, is stored unchanged. For
        // example, an empty string or a seven-character string is saved exactly as passed.
        if (date.length()!=8) { // 读取长度不正确
            // For a six-character YYMMDD value, only the first two digits of the current
            // four-digit year are added in front: 2 + 6 = 8 characters.
            if (date.length()==6) { //YYMMDD
                // The year comes from the current moment, not from the transaction, so a record
                // dated near a century boundary takes the century in force when it is saved.
                date = String.valueOf(Calendar.getInstance(Locale.CHINA).get(Calendar.YEAR)).substring(0,2) + date;
            } else if (date.length()==4) { //MMDD
                // For a four-character MMDD value, all four digits of the current year are added
                // in front: 4 + 4 = 8 characters. Around a year change, a record made late in one
                // year but saved early in the next takes the newer year.
                date = String.valueOf(Calendar.getInstance(Locale.CHINA).get(Calendar.YEAR)) + date;
            }
        }
        // The possibly padded value is assigned here, so every path, including lengths that were
        // left alone, ends up stored.
        this.date = date;
    }

    public String getExpDate() {
        return expDate;
    }
    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }
    public String getSettleDate() {
        return settleDate;
    }
    public void setSettleDate(String settleDate) {
        this.settleDate = settleDate;
    }
    public String getInputMode() {
        return inputMode;
    }
    public void setInputMode(String inputMode) {
        this.inputMode = inputMode;
    }
    public String getCardSerialNo() {
        return cardSerialNo;
    }
    public void setCardSerialNo(String cardSerialNo) {
        this.cardSerialNo = cardSerialNo;
    }
    public String getTrack2() {
        return track2;
    }
    public void setTrack2(String track2) {
        this.track2 = track2;
    }
    public String getTrack3() {
        return track3;
    }
    public void setTrack3(String track3) {
        this.track3 = track3;
    }
    public String getReferNum() {
        return referNum;
    }
    public void setReferNum(String referNum) {
        this.referNum = referNum;
    }
    public String getAuthCode() {
        return authCode;
    }
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }
    public String getRespCode() {
        return respCode;
    }
    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }
    public String getBatchNum() {
        return batchNum;
    }
    public void setBatchNum(String batchNum) {
        this.batchNum = batchNum;
    }
    public String getFuncCode() {
        return funcCode;
    }
    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }
    public String getOldBatch() {
        return oldBatch;
    }
    public void setOldBatch(String oldBatch) {
        this.oldBatch = oldBatch;
    }
    public String getOldTrace() {
        return oldTrace;
    }
    public void setOldTrace(String oldTrace) {
        this.oldTrace = oldTrace;
    }
    public String getOldAuthCode() {
        return oldAuthCode;
    }
    public void setOldAuthCode(String oldAuthCode) {
        this.oldAuthCode = oldAuthCode;
    }
    public String getOldRefNum() {
        return oldRefNum;
    }
    public void setOldRefNum(String oldRefNum) {
        this.oldRefNum = oldRefNum;
    }
    public String getOper() {
        return oper;
    }
    public void setOper(String oper) {
        this.oper = oper;
    }
    public Long getTipAmount() {
        return tipAmount;
    }
    public void setTipAmount(Long tipAmount) {
        this.tipAmount = tipAmount;
    }
    public String getIisInfo() {
        return iisInfo;
    }
    public void setIisInfo(String iisInfo) {
        this.iisInfo = iisInfo;
    }
    public String getCupInfo() {
        return cupInfo;
    }
    public void setCupInfo(String cupInfo) {
        this.cupInfo = cupInfo;
    }
    public String getMerAcqInfo() {
        return merAcqInfo;
    }
    public void setMerAcqInfo(String merAcqInfo) {
        this.merAcqInfo = merAcqInfo;
    }
    public String getTermInfo() {
        return termInfo;
    }
    public void setTermInfo(String termInfo) {
        this.termInfo = termInfo;
    }
    public Integer getOffSendFlag() {
        return offSendFlag;
    }
    public void setOffSendFlag(Integer offSendFlag) {
        this.offSendFlag = offSendFlag;
    }

    public String getEmvAddition() {
        return emvAddition;
    }

    public void setEmvAddition(String emvAddition) {
        this.emvAddition = emvAddition;
    }

    public String getAddition() {
        return addition;
    }

    public void setAddition(String addition) {
        this.addition = addition;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getOldDate() {
        return oldDate;
    }

    public void setOldDate(String oldDate) {
        this.oldDate = oldDate;
    }

    public String getEmvAuthResp() {
        return emvAuthResp;
    }

    public void setEmvAuthResp(String emvAuthResp) {
        this.emvAuthResp = emvAuthResp;
    }

    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

    public String getAtc() {
        return atc;
    }

    public void setAtc(String atc) {
        this.atc = atc;
    }

    public String getTvr() {
        return tvr;
    }

    public void setTvr(String tvr) {
        this.tvr = tvr;
    }

    public String getTsi() {
        return tsi;
    }

    public void setTsi(String tsi) {
        this.tsi = tsi;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getField55() {
        return field55;
    }

    public void setField55(String field55) {
        this.field55 = field55;
    }

    public Long getEcBalance() {
        return ecBalance;
    }

    public void setEcBalance(Long ecBalance) {
        this.ecBalance = ecBalance;
    }

    public String getOldTerminalId() {
        return oldTerminalId;
    }

    public void setOldTerminalId(String oldTerminalId) {
        this.oldTerminalId = oldTerminalId;
    }

    /**
     * This returns the stored Boolean as is, so it can be null when no signature flag was ever
     * set.
     */
    public Boolean getSignatureFlag() {
        return signatureFlag;
    }

    public void setSignatureFlag(Boolean signatureFlag) {
        this.signatureFlag = signatureFlag;
    }

    public Integer getSignSendFlag() {
        return signSendFlag;
    }

    public void setSignSendFlag(Integer signSendFlag) {
        this.signSendFlag = signSendFlag;
    }

    /**
     * 获取转入卡号
     */
    public String getCardNoTransIn() {
        return cardNoTransIn;
    }

    public void setCardNoTransIn(String cardNoTransIn) {
        this.cardNoTransIn = cardNoTransIn;
    }

    public Long getBalance() {
        return balance;
    }

    public void setBalance(Long balance) {
        this.balance = balance;
    }

    public String getCardHolderTelphone() {
        return cardHolderTelphone;
    }

    public void setCardHolderTelphone(String cardHolderTelphone) {
        this.cardHolderTelphone = cardHolderTelphone;
    }

    /**
     * The setter takes a primitive boolean and boxes it, so this path can store true or false but
     * never null.
     */
    public void setDCC(boolean DCC) {
        isDCC = DCC;
    }

    /**
     * The stored Boolean is unboxed to a primitive on return. isDCC therefore needs a value, set
     * through setDCC or loaded from a non-null ISDCC column, before this is called.
     */
    public boolean getIsDCC() {
        return isDCC;
    }

    /**
     * The parameter name msgNum is only a label; the value is stored in msgId and written to the
     * MSG_ID column.
     */
    public void setMsgId (String msgNum) {
        msgId = msgNum;
    }

    public String getMsgId () {
        return msgId;
    }

    /**
     * The parameter procType is written to procCode, which maps to the PROCCODE column.
     */
    public void setProcCode(String procType) {
        procCode = procType;
    }

    public String getProcCode() {
        return procCode;
    }

    /**
     * serCode24 maps to the SERVER_CODE column, and the setter stores its argument without
     * checking it.
     */
    public void setSerCode24(String serCode) {
        serCode24 = serCode;
    }
    public String getSerCode24() {
        return serCode24;
    }

    /**
     * The parameter is named invoice, but it sets oldInvoice; the current invoice field is left
     * untouched.
     */
    public void setOldInvoice(String invoice) {
        oldInvoice = invoice;
    }
    public String getOldInvoice() {
        return oldInvoice;
    }

    /**
     * The parameter is named amount, but it sets oldAmount; the current transaction amount is left
     * untouched.
     */
    public void setOldAmount(Long amount) {
        oldAmount = amount;
    }
    public Long getOldAmount() {
        return oldAmount;
    }

    /**
     * The down payment is stored as given, with no check against the transaction amount.
     */
    public void setDownPayment (Long amount){
        downPayment = amount;
    }

    public Long getDownPayment(){
        return downPayment;
    }

    /**
     * The fee is stored as given, and null clears it.
     */
    public void setFee(Long acount){
        fee = acount;
    }
    public Long getFee(){
        return fee;
    }

    /**
     * The Character stored here is written to the FEE_STYLE column.
     */
    public void setStyle(Character styles){
        style = styles;
    }
    public Character getStyle(){
        return style;
    }
    public String getCardInfoEn() {
        return cardInfoEn;
    }
    public void setCardInfoEn(String cardEn) {
        cardInfoEn = cardEn;
    }
    public String getCardInfoCn() {
        return cardInfoCn;
    }
    public void setCardInfoCn(String cardCn) {
        cardInfoCn = cardCn;
    }

    public String getAddMerchantId() {
        return addMerchantId;
    }

    /**
     * The parameter id sets addMerchantId only; the primary key id is not changed.
     */
    public void setAddMerchantId(String id) {
        this.addMerchantId = id;
    }

    public String getDCCCurreny() {
        return DCCCurreny;
    }

    public void setDCCCurreny(String DCCCurreny) {
        this.DCCCurreny = DCCCurreny;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }
    public Character getCountFlag() {
        return countFlag;
    }

    public void setCountFlag(Character countFlag) {
        this.countFlag = countFlag;
    }
    /**
     * The requested amount is kept apart from amount, so the two can differ when a different sum
     * was approved.
     */
    public Long getReqAmt() {
        return reqAmt;
    }
    /**
     * The value is stored unchanged, with no comparison to amount.
     */
    public void setReqAmt(Long reqamt) {
        this.reqAmt = reqamt;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getField44() {
        return field44;
    }

    public void setField44(String field44) {
        this.field44 = field44;
    }

    public Long getDCCAmt() {
        return DCCAmt;
    }

    public void setDCCAmt(Long DCCAmt) {
        this.DCCAmt = DCCAmt;
    }

    public String getCardHold() {
        return cardHold;
    }

    public void setCardHold(String cardHold) {
        this.cardHold = cardHold;
    }

    public Integer getSendFlag() {
        return sendFlag;
    }

    public void setSendFlag(Integer sendFlag) {
        this.sendFlag = sendFlag;
    }

    /**
     * A null adjustment is reported as 0L, so callers can add the result to other amounts without
     * a null check. The field itself stays null.
     */
    public Long getAdjustAmount() {
        if(adjustAmount==null)
            return 0L;
        return adjustAmount;
    }

    /**
     * A null passed here is stored as null, but getAdjustAmount then reports it as 0.
     */
    public void setAdjustAmount(Long adjustAmount) {
        this.adjustAmount = adjustAmount;
    }

    public String getInvoice() {
        return invoice;
    }
    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getInterOrg() {
        return interOrg;
    }
    public void setInterOrg (String interOrg ){
        this.interOrg = interOrg;
    }
    /**
     * Unlike the other columns, this one is named in lower case, installment_num. The count is
     * kept as a String and never parsed.
     */
    public String getInstallmentNum() {
        return installmentNum;
    }
    public void setInstallmentNum(String installmentNum) {
        this.installmentNum = installmentNum;
    }

    public String getElecSign () {
        return elecSign;
    }
    public void setElecSign (String elecSign) {
        this.elecSign = elecSign;
    }

    public String getIsOtherCard() {
        return isOtherCard;
    }

    public void setIsOtherCard(String isOtherCard) {
        this.isOtherCard = isOtherCard;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getIsUnionVeps() {
        return isUnionVeps;
    }

    public void setIsUnionVeps(String isUnionVeps) {
        this.isUnionVeps = isUnionVeps;
    }

    public String getIsVisaVeps() {
        return isVisaVeps;
    }

    public void setIsVisaVeps(String isVisaVeps) {
        this.isVisaVeps = isVisaVeps;
    }

    public String getCodeOrderNo() {
        return codeOrderNo;
    }

    public void setCodeOrderNo(String codeOrderNo) {
        this.codeOrderNo = codeOrderNo;
    }

    public String getCodeRefundOrderNo() {
        return codeRefundOrderNo;
    }

    public void setCodeRefundOrderNo(String codeRefundOrderNo) {
        this.codeRefundOrderNo = codeRefundOrderNo;
    }

    /**
     * This returns null when unset, unlike getAdjustAmount, which substitutes 0.
     */
    public Long getRealPayAmount() {
        return realPayAmount;
    }

    public void setRealPayAmount(Long realPayAmount) {
        this.realPayAmount = realPayAmount;
    }

    /**
     * No relation to amount or realPayAmount is computed here; the stored value is returned as is.
     */
    public Long getPreferentialAmount() {
        return preferentialAmount;
    }

    public void setPreferentialAmount(Long preferentialAmount) {
        this.preferentialAmount = preferentialAmount;
    }

    /**
     * The session id is stored as given, and nothing in this class generates or checks it.
     */
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getElecInvoice() {
        return elecInvoice;
    }

    public void setElecInvoice(String elecInvoice) {
        this.elecInvoice = elecInvoice;
    }

}
