package com.braletec.cashier.Constants;

/**
 * 参数名，ParamsUtil 以此为键读写 SharedPreferences
 */
public class AppParam {

    /**
     * 系统参数
     */
    public static final class System {
        public static final String AIDNum = "AIDNum";
        public static final String Bmp_MainKey = "Bmp_MainKey";
        public static final String Bmp_WorkKey = "Bmp_WorkKey";
        public static final String Bmpc_MacKey = "Bmpc_MacKey";
        public static final String CAKeyNum = "CAKeyNum";
        public static final String CTLSTransFlag = "CTLSTransFlag";
        public static final String DccFlag = "DccFlag";
        public static final String DefaultTrans = "DefaultTrans";
        public static final String EMVCAPKVer = "EMVCAPKVer";
        public static final String EmvParamVer = "EmvParamVer";
        public static final String EmvRFParamVer = "EmvRFParamVer";
        public static final String MAX_TRANS_COUNT = "MAX_TRANS_COUNT";
        public static final String MAX_TRANS_DAYS = "MAX_TRANS_DAYS";
        public static final String MacType = "MacType";
        public static final String MaxInputAmount = "MaxInputAmount";
        public static final String MaxOffLineAuth = "MaxOffLineAuth";
        public static final String MaxOfflineUploadTimes = "MaxOfflineUploadTimes";
        public static final String MaxPinErrTimes = "MaxPinErrTimes";
        public static final String MaxReSendTimes = "MaxReSendTimes";
        public static final String MaxRefundAmt = "MaxRefundAmt";
        public static final String MaxRefundSendTimes = "MaxRefundSendTimes";
        public static final String MerchantMCC = "MerchantMCC";
        public static final String OnlineLogOnFlag = "OnlineLogOnFlag";
        public static final String ParamVer = "ParamVer";
        public static final String PreDialFlag = "PreDialFlag";
        public static final String RefundNeedPinFlag = "RefundNeedPinFlag";
        public static final String SoftwareAddress = "SoftwareAddress";
        public static final String SoftwareVer = "SoftwareVer";
        public static final String TransCap = "TransCap";
        public static final String VoidNeedPinFlag = "VoidNeedPinFlag";
        public static final String air_code = "air_code";
        public static final String autoRun = "autoRun";
        public static final String bankAppType = "bankAppType";
        public static final String batchNo = "batchNo";
        public static final String bus_code = "bus_code";
        public static final String commodityCode = "commodityCode";
        public static final String commodityName = "commodityName";
        public static final String countno = "countno";
        public static final String dir_pwd = "dir_pwd";
        public static final String externPrinterAddress = "externPrinterAddress";
        public static final String externPrinterType = "externPrinterType";
        public static final String firmPosType = "firmPosType";
        public static final String invoice = "invoice";
        public static final String isCanClose = "isCanClose";
        public static final String isElecInvoce = "isElecInvoce";
        public static final String isExternPrinter = "isExternPrinter";
        public static final String isFirstRun = "isFirstRun";
        public static final String isInquireEmvParam = "isInquireEmvParam";
        public static final String isLogin = "isLogin";
        public static final String isMisBio = "isMisBio";
        public static final String isMisPrint = "isMisPrint";
        public static final String isPlaySound = "isPlaySound";
        public static final String isRefundByBills = "isRefundByBills";
        public static final String isSendWaterToBmp = "isSendWaterToBmp";
        public static final String isSensitiveDataEncrypt = "isSensitiveDataEncrypt";
        public static final String isUpdateEmvAIDParam = "isUpdateEmvAIDParam";
        public static final String isUpdateEmvCAPK = "isUpdateEmvCAPK";
        public static final String isUpdateEmvICParam = "isUpdateEmvICParam";
        public static final String isUpdateParam = "isUpdateParam";
        public static final String loopAmt = "loopAmt";
        public static final String mkeyIndex = "mkeyIndex";
        public static final String oper_no = "oper_no";
        public static final String oper_pwd = "oper_pwd";
        public static final String posId = "posId";
        public static final String print_font = "print_font";
        public static final String print_num = "print_num";
        public static final String print_qrnum = "print_qrnum";
        public static final String rechargeSwitch = "rechargeSwitch";
        public static final String security_pwd = "security_pwd";
        public static final String shopId = "shopId";
        public static final String shopName = "shopName";
        public static final String sys_no = "sys_no";
        public static final String sys_pwd = "sys_pwd";
        public static final String traceNo = "traceNo";
    }

    /**
     * 通讯参数
     */
    public static final class Comm {
        public static final String COMPOS_BTMAC = "COMPOS_BTMAC";
        public static final String COMPOS_BTNAME = "COMPOS_BTNAME";
        public static final String COMPOS_ISCOMPOS = "COMPOS_ISCOMPOS";
        public static final String COMPOS_MODE = "COMPOS_MODE";
        public static final String COMPOS_OLDSUBTOPIC = "COMPOS_OLDSUBTOPIC";
        public static final String COMPOS_PUBTOPIC = "COMPOS_PUBTOPIC";
        public static final String COMPOS_STATUSTOPIC = "COMPOS_STATUSTOPIC";
        public static final String COMPOS_SUBTOPIC = "COMPOS_SUBTOPIC";
        public static final String FTP_IP = "FTP_IP";
        public static final String FTP_PASSWORD = "FTP_PASSWORD";
        public static final String FTP_PORT = "FTP_PORT";
        public static final String FTP_SYSTEM = "FTP_SYSTEM";
        public static final String FTP_USER = "FTP_USER";
        public static final String MIS_BMPC_BANKCARD_CHANNEL = "MIS_BMPC_BANKCARD_CHANNEL";
        public static final String MIS_BMPC_SCANPAY_CHANNEL = "MIS_BMPC_SCANPAY_CHANNEL";
        public static final String MIS_CARDREADER_BAUDRATE = "MIS_CARDREADER_BAUDRATE";
        public static final String MIS_CARDREADER_PORT = "MIS_CARDREADER_PORT";
        public static final String MIS_CODE_CHANNEL = "MIS_CODE_CHANNEL";
        public static final String MIS_PINPAD_BAUDRATE = "MIS_PINPAD_BAUDRATE";
        public static final String MIS_PINPAD_INTERFACE = "MIS_PINPAD_INTERFACE";
        public static final String MIS_PINPAD_PORT = "MIS_PINPAD_PORT";
        public static final String MIS_PRINTER_BAUDRATE = "MIS_PRINTER_BAUDRATE";
        public static final String MIS_PRINTER_COMPORT = "MIS_PRINTER_COMPORT";
    }

    /**
     * 结算统计
     */
    public static final class Settle {
        public static final String alipayAmt = "alipayAmt";
        public static final String alipayNum = "alipayNum";
        public static final String bankAmt = "bankAmt";
        public static final String bankNum = "bankNum";
        public static final String precardAmt = "precardAmt";
        public static final String precardNum = "precardNum";
        public static final String qbcpAmt = "qbcpAmt";
        public static final String qbcpNum = "qbcpNum";
        public static final String settleDate = "settleDate";
        public static final String totalAmt = "totalAmt";
        public static final String totalNum = "totalNum";
        public static final String unionAmt = "unionAmt";
        public static final String unionNum = "unionNum";
        public static final String wechatAmt = "wechatAmt";
        public static final String wechatNum = "wechatNum";
    }
}
