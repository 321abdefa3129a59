/*
 * Holds the app-wide constants of the cashier: file paths under the app's external storage area,
 * the targets of other apps' activities, numeric codes for devices, payment types, printer states,
 * PIN pad keys and transaction kinds, service endpoints, and display-name maps keyed by some of
 * those codes. Nothing here has behavior; other classes read these values and compare against
 * them. Most fields are compile-time constants that the compiler copies into callers, but
 * SEPARATOR, INVOKE_CASHIER_PKG, the PathConst paths and the maps are built when their class is
 * first initialized. Several code groups reuse the same numbers, so a value only means something
 * together with the group of fields it came from.
 */
package com.braletec.cashier.Constants;

import com.braletec.cashier.MyApplication;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * Initializing this class runs MyApplication.getInstance().getPackageName() for
 * INVOKE_CASHIER_PKG, so code that first touches SEPARATOR, INVOKE_CASHIER_PKG or a map must run
 * after the application instance is available.
 */
public class AppConstant {

    /**
     * Initialized on its own, at first use, apart from AppConstant; reading SEPARATOR here
     * initializes AppConstant first, so SEPARATOR already holds File.separator even though it is
     * declared further down.
     */
    public static class PathConst{
        /**
         * Parent of the external cache directory plus a separator: a parent of /x/data gives
         * /x/data/. External storage must be available at first use, since the whole path hangs on
         * getExternalCacheDir().
         */
        public static final String SDCARD_PATH = MyApplication.getInstance().getExternalCacheDir().getParent() + SEPARATOR;
        /**
         * Subfolders of SDCARD_PATH, each ending in a separator so a file name can be appended
         * directly: /x/data/ gives /x/data/LOG/ here and /x/data/UPDATE/ below.
         */
        public static final String LOGS_PATA = SDCARD_PATH +"LOG"+SEPARATOR;
        public static final String UPDATE_PATA = SDCARD_PATH +"UPDATE"+SEPARATOR;
    }

    /**
     * Each *_PKG pairs with the *_CLS that follows it to name one activity of another installed
     * app by package and class.
     */
    public static final String INVOKE_PKG = "com.abc.sytadex.bankpay";
    public static final String INVOKE_CLS = "com.abc.sytadex.bankpay.ui.MainActivity";
    public static final String INVOKE_HEB_PKG = "com.abc.hebei.bankpay";
    public static final String INVOKE_HEB_CLS = "com.abc.hebei.bankpay.ui.MainActivity";
    public static final String INVOKE_MPOS_PKG = "com.landicorp.mispos.abc.app";
    public static final String INVOKE_MPOS_CLS = "com.landicorp.mispos.abc.app.MainActivity";
    /** Held only by apps signed as this one: the app's receivers take broadcasts from no other app. */
    public static final String BROADCAST_PERMISSION = "com.braletec.cashier.permission.BROADCAST";
    /**
     * Read from the running app at class initialization, so it follows the package the app is
     * actually installed under; pairs with INVOKE_CASHIER_CLS.
     */
    public static final String INVOKE_CASHIER_PKG = MyApplication.getInstance().getPackageName();
    public static final String INVOKE_CASHIER_CLS = "com.braletec.cashier.activity.InvokeActivity";
    /**
     * Not a compile-time constant, because File.separator is a runtime field; any read of it
     * therefore initializes AppConstant.
     */
    public static final String SEPARATOR = File.separator;

    public static final int TIMEOUT = 60;

    /**
     * Status strings, to be compared with equals rather than ==.
     */
    public static final String SUCCESS = "succ";
    public static final String FAIL = "fail";


    public static final int SYS_UNIX = 0;
    public static final int SYS_WINDOWS = 1;

    /**
     * Numbered 0 to 5; CASHIER_VANKE and CASHIER_POSIN below reuse 4 and 5, so a stored number
     * must be read against the group it was saved from.
     */
    public static final int ABC_BANKPAY = 0;
    public static final int ABC_MPOS = 1;
    public static final int ABC_HEBEI = 2;
    public static final int ABC_MISPOS = 3;
    public static final int ABC_AUTOPOS = 4;
    public static final int ABC_POS = 5;

    /**
     * Terminal kinds numbered 4 to 11; these keys, plus 99, are the ones terminalTypeMap gives
     * labels to.
     */
    public static final int CASHIER_VANKE = 4;
    public static final int CASHIER_POSIN = 5;
    public static final int CASHIER_CSM30 = 6;
    public static final int SELF_SENDINFO = 7;//深大自助机
    public static final int SELF_FPT301 = 8;//创捷自助机
    public static final int CASHIER_SUNMI = 9;//商米
    public static final int CASHIER_HISENSE = 10;//海信
    public static final int CASHIER_YIJIETONG = 11;//易捷通

    /**公共实体文件名**/
    public static final String PUBBEAN = "PUBBEAN";
    /**网络实体文件名**/
    public static final String WEBBEAN = "WEBBEAN";
    /**打印实体文件名**/
    public static final String PRINTERBEAN = "PRINTERBEAN";
    /**金额实体文件名**/
    public static final String AMOUNTBEAN = "AMOUNTBEAN";
    /**报文实体文件名**/
    public static final String TEXTMSGBEAN = "TEXTMSGBEAN";
    /**卡片信息实体**/
    public static final String CARDBEAN = "CARDBEAN";
    /***密码实体**/
    public static final String PASSWORDBEAN = "PASSWORDBEAN";
    /***密码键盘实体**/
    public static final String PINPADBEAN = "PINPADBEAN";
    /**
     * Like the other entity file names, the value is the constant's own name.
     */
    public static final String COMMBEAN = "COMMBEAN";
    /**
     * MIS双板pos实体**/
    public static final String MISBEAN = "MISBEAN";

    /**
     * File name of a certificate bundle in PEM format.
     */
    public static final String PEM_CERT = "cacert.pem";

    /** 密码键盘接口类型 **/
    public static final int PINPAD_INTERFACE_NOMAL_COM = 0;
    public static final int PINPAD_INTERFACE_HNT = 1;
    public static final int PINPAD_INTERFACE_BLUETOOTH = 2;
    public static final int PINPAD_INTERFACE_BMPC_MQTT = 3;
    /**
     * USB takes 4, after the Bluetooth and MQTT kinds, yet pinpadInterfaceMap lists it second,
     * right after the serial standard keypad.
     */
    public static final int PINPAD_INTERFACE_NOMAL_USB = 4;



    /**
     * Card-read failure codes: 1 to 5 for the magnetic, contact and contactless paths, then 99 and
     * 100 for service and request failures, leaving 6 to 98 unused.
     */
    public static final class Card {
        
        /** 磁条卡刷卡出错 */
        public static final int MAG_SWIPE_ERROR = 1;
        
        /** IC卡插卡出错 */
        public static final int IC_INSERT_ERROR = 2;
        
        /** IC卡上电失败 */
        public static final int IC_POWERUP_ERROR = 3;
        
        /** 非接业务错误 */
        public static final int RF_PASS_ERROR = 4;
        
        /** 非接激活出错 */
        public static final int RF_ACTIVATE_ERROR = 5;
        
        /** 请求异常 */
        public static final int REQUEST_EXCEPTION = 100;
        
        /** 服务崩溃 */
        public static final int SERVICE_CRASH = 99;
        
    }

    /**
     * Holds several number spaces at once: status codes 0x00 and 0xE0 to 0xFC, print-job kinds 0
     * to 9, and layout codes for font, alignment and copy starting at 0 or 1. Values clash across
     * these groups, so a code must be matched against the group it came from.
     */
    public static final class PrinterStatus {
        /** 正常 */
        public static final int ERROR_NONE = 0x00;
        /** 缺纸 */
        public static final int ERROR_PAPERENDED = 0xF0;
        /** 硬件错误 */
        public static final int ERROR_HARDERR = 0xF2;

        /** 打印过热 */
        public static final int ERROR_OVERHEAT = 0xF3;
        /** 打印机电压过低 检查适配器 */
        public static final int ERROR_LOWVOL = 0xE1;

        /** 纸将尽 */
        public static final int ERROR_PAPERENDING = 0xF4;

        /** 切纸位置错误 */
        public static final int ERROR_CUTPOSITIONERR = 0xE2;
        /** 远程调用异常 */
        public static final int ERROR_REMOTE_EXCEPTION = 0xE4;
        /** 打印机没找到 */
        public static final int ERROR_PENOFOUND = 0xFC;
        /** 黑标有问题 */
        public static final int ERROR_BMBLACK = 0xF8;

        public static final int ERROR_WORKON = 0xE6;

        /**
         * Job kinds 1 to 9, with PRINT_LAST_RECORD at 0 declared apart; 0 is also the value of
         * ERROR_NONE, FONT_SMALL and LEFT.
         */
        public static final int PRINT_THE_RECORD = 1;
        public static final int PRINT_DETAIL = 2;
        public static final int PRINT_TOTAL = 3;
        public static final int PRINT_SETTLE = 4;
        public static final int PRINT_FAIL = 5;
        public static final int PRINT_EMV = 6;
        public static final int PRINT_FAIL_SIGNDATA = 7;
        /**支持重打印历史流水*单笔小票**/
        public static final int PRINT_RECORD = 8;
        /**直接通过json字符串打印小票**/
        public static final int PRINT_JSONDATA = 9;

        public static final int PRINT_LAST_RECORD = 0;

        /** 卡纸 */
        public static final int ERROR_PAPERJAM = 0xEE;
        /** 打印头抬起 */
        public static final int ERROR_LIFTHEAD = 0xE0;
        /** 打印机忙 */
        public static final int ERROR_BUSY = 0xF7;
        /** 缓冲区溢出 */
        public static final int ERROR_BUFOVERFLOW = 0xF5;
        /** 未找到黑标 */
        public static final int ERROR_NOBM = 0xF6;
        /** 电机故障 */
        public static final int ERROR_MOTORERR = 0xFB;
        /** 温度过低 */
        public static final int ERROR_LOWTEMP = 0xE3;

        /**
         * Flags for whether a printed line ends with a feed; they are plain true and false.
         */
        public static final boolean LINE_FEED_TRUE = true;
        public static final boolean LINE_FEED_FALSE = false;

        public static final int FONT_SMALL = 0;
        public static final int FONT_NORMAL = 1;
        public static final int FONT_LARGE = 2;

        public static final int LEFT = 0;
        public static final int CENTER = 1;
        public static final int RIGHT = 2;

        /**
         * CUSTOMER, MERCHANT and BANK run from 1 to 3, unlike the font and alignment codes that
         * start at 0.
         */
        public static final int CUSTOMER = 1;
        public static final int MERCHANT = 2;
        public static final int BANK = 3;
    }

    public static final class Pinpad {

        public static final int CAP_ID = 5;
        /**
         * PINKEY_ID, MACKEY_ID and TDKEY_ID all equal 0 and only MASTERKEY_ID is 1, so these ids
         * alone do not tell the working keys apart; the type codes below do.
         */
        public static final int PINKEY_ID = 0;
        public static final int MASTERKEY_ID = 1;
        public static final int MACKEY_ID = 0;
        public static final int TDKEY_ID = 0;

        /**
         * Key type codes 0 to 3 are distinct: one for the master key and one for each working key.
         */
        public static final int KEY_TYPE_MASTERKEY = 0;
        public static final int WKEY_TYPE_MAK = 1;
        public static final int WKEY_TYPE_PIK = 2;
        public static final int WKEY_TYPE_TDK = 3;

        public static final int ECB = 0;

        public static final int CANCEL = 0;
        public static final int CONFIRM = 1;

    }

    public static class PinMode {
        /**
         * PIN MODE Type: '0': 未指定 '1': 可输转联机密码 '2': 不可输转联机无密 '9': 不可输转联机签密
         */
        public static final char PIN_MODE_TYPE_UNSPECIFID = '0';
        /**
         * These type codes are char values, so they compare with == against a single character,
         * not against a String.
         */
        public static final char PIN_MODE_TYPE_PIN_INPUTABLE = '1';
        public static final char PIN_MODE_TYPE_PIN_UNINPUTABLE = '2';
        public static final char PIN_MODE_TYPE_CDCVM = '9';
        /** PIN MODE Code: 01手输卡号 05 插入式IC卡 07非接触式命令 90磁条卡 */
        public static final String PIN_MODE_CODE_MANUAL = "01";
        public static final String PIN_MODE_CODE_INSERT = "05";
        public static final String PIN_MODE_CODE_COMMAND = "07";
        public static final String PIN_MODE_CODE_SWING = "90";

        /**
         * One-letter entry marks; the first four mirror the MANUAL, INSERT, COMMAND and SWING
         * codes above, while FALLBACK has no two-digit code.
         */
        public static final String PIN_MODE_CHAR_MANUAL = "M";
        public static final String PIN_MODE_CHAR_INSERT = "I";
        public static final String PIN_MODE_CHAR_COMMAND = "C";
        public static final String PIN_MODE_CHAR_SWING = "S";
        public static final String PIN_MODE_CHAR_FALLBACK = "F";


    }

    /**
     * Connection kinds numbered 0 to 4 without gaps.
     */
    public static final int COMPOS_WIFI = 0;
    public static final int COMPOS_BLUETOOTH = 1;
    public static final int COMPOS_MQTT = 2;
    public static final int COMPOS_RS232BLUETOOTH = 3;
    public static final int COMPOS_RS232 = 4;

    /**
     * Broker URI with the ssl scheme, which MQTT clients take as a TLS connection; MQTT_USER and
     * MQTT_PASSWORD are the login pair sent to it.
     */
    public static final String MQTT_URL = "ssl://203.0.113.10:18831";
    public static final String MQTT_USER = "mqtt_user";
    public static final String MQTT_PASSWORD = "MQTT_PASSWORD_PLACEHOLDER";

    /**
     * Payment kinds numbered 0 to 12 without gaps, so a new kind would take 13.
     */
    public static final int PAYTYPE_BANKCARD = 0;
    public static final int PAYTYPE_SCANPAY = 1;
    public static final int PAYTYPE_WECHATPAY = 2;
    public static final int PAYTYPE_ALIPAY = 3;
    public static final int PAYTYPE_UNIONPAY = 4;
    public static final int PAYTYPE_PRECARD = 5;
    public static final int PAYTYPE_QQPAY = 6;
    public static final int PAYTYPE_HEB_SCANPAY = 7;
    public static final int PAYTYPE_PROMOTION = 8;
    public static final int PAYTYPE_CASE = 9;
    public static final int PAYTYPE_NO = 10;
    public static final int PAYTYPE_QBCP = 11;
    public static final int PAYTYPE_FACE = 12;

    /**
     * Constants keep their declaration order, so adding one anywhere but the end shifts ordinal()
     * and compareTo results for every constant after it.
     */
    static public enum TransType {
        /** 无交易类型 */
        NOTRANS,
        /** 签到 */
        LOGON,
        /** 消费 */
        SALE,
        /** 余额 */
        BALANCE,
        /** 消费撤消 */
        VOID,
        /** 退货 */
        REFUND,
        
        /** 预授权 */
        PREAUTH,
        /** 预授权完成 */
        PREAUTHCOMPLETE,        
        /** 预授权完成撤销 */
        PREAUTHENDVOID,
        /**电子签名上传*/
        ESIGNUPLOAD,
        /**预授权补单*/
        ADDPREAUTH,
        /**预授权撤销*/
        PREAUTHVOID,
        /**批结*/
        SETTLEMENT,
        
        
        /** 分期付款 */
        INSTALMENT,
        /** 分期付款撤销 */
        INSTALMENTVOID,
        
        /** 积分消费 */
        BONUSSALE,
        /** 积分撤消 */
        BONUSVOID,
        /** 积分查询 */
        BONUSQUERY,

        /** 转账 (C to C 账户互转) */
        TRANSFERC2C,
        /** 转出(结算户向活期户转账) */
        TRANSFEROUT,
        /** 转入(结算户向活期户转账） */
        TRANSFERPAY,

        /** 缴费 */
        BILL_PAY,
        
        /** 扫码支付 */
        SCAN_PAY,
        /** 扫码退货 */
        SCAN_REFUND,
        /** 扫码下载密钥 */
        SCAN_KEY_DOWN,
        /** 扫码签到 */
        SCAN_LOGIN,
        /** 扫码微信账单下载 */
        SCAN_PAY_BILL_WEIXIN,
        /** 扫码支付宝账单下载 */
        SCAN_PAY_BILL_ZHIFUBAO,
        /** 扫码微信账单查询 */
        SCAN_PAY_BILL_WEIXIN_QUERY,
        /** 扫码支付宝账单查询 */
        SCAN_PAY_BILL_ZHIFUBAO_QUERY,
        /** 扫码微信支付 */
        SCAN_PAY_WEIXIN,
        /** 扫码支付宝支付 */
        SCAN_PAY_ZHIFUBAO,
        /**扫码银联扫码支付*/
        SCAN_PAY_YINLIAN,
        /** 扫描微信状态查询 */
        SCAN_PAY_WEIXIN_QUERY,
        /** 扫描支付宝状态查询 */
        SCAN_PAY_ZHIFUBAO_QUERY,
        /**扫码银联扫码状态查询*/
        SCAN_PAY_YINLIAN_QUERY,
        /** 钱包微信退货 */
        SCAN_WEIXIN_REFUND,
        /** 钱包支付宝退货 */
        SCAN_ZHIFUBAO_REFUND,
        /**扫码银联扫码支付退货*/
        SCAN_YINLIAN_REFUND,
        /** 钱包微信统计查询 */
        SCAN_WEIXIN_BILL_QUERY,
        /** 钱包支付宝统计查询 */
        SCAN_ZHIFUBAO_BILL_QUERY,
        /** 扫码银联扫码支付明细查询 */
        SCAN_YINLIAN_BILL_QUERY,

        /** 钱包科技微信二维码交易 */
        ZH_WEIXIN_SCAN,
        /** 钱包科技微信账单交易 */
        ZH_WEIXIN_BILL,
        /** 钱包科技微信二维码状态查询 */
        ZH_WEIXIN_SCAN_QUERY,
        /** 钱包科技微信账单状态查询 */
        ZH_WEIXIN_BILL_QUERY,
        /** 钱包科技微信二维码关单 */
        ZH_WEIXIN_SCAN_CLOSE,
        /** <p>
         *  钱包科技微信账单关单
         * </p>
         */
        ZH_WEIXIN_BILL_CLOSE,
        /** 钱包科技微信退款 */
        ZH_WEIXIN_REFUND,
        /** 钱包科技微信退款状态查询 */
        ZH_WEIXIN_REFUND_QUERY,
        /** <p>
         *  钱包科技支付宝二维码交易
         * </p>
         */
        ZH_ALIPAY_SCAN,
        /** <p>
         *  钱包科技支付宝账单交易
         * </p>
         */
        ZH_ALIPAY_BILL,
        /** <p>
         *  钱包科技支付宝二维码状态查询
         * </p>
         */
        ZH_ALIPAY_SCAN_QUERY,
        /** <p>
         *  钱包科技支付宝账单状态查询
         * </p>
         */
        ZH_ALIPAY_BILL_QUERY,
        /**
         * * <p>
         *  钱包科技支付宝二维码关单
         * </p>
         */
        ZH_ALIPAY_SCAN_CLOSE,
        /** <p>
         *  钱包科技支付宝账单关单
         * </p>
         */
        ZH_ALIPAY_BILL_CLOSE,
        /** <p>
         *  钱包科技支付宝退款
         * </p>
         */
        ZH_ALIPAY_REFUND,
        /** <p>
         *  钱包科技支付宝退款状态查询
         * </p>
         */
        ZH_ALIPAY_REFUND_QUERY,
        /** <p>
         *  钱包科技银联扫码交易
         * </p>
         */
        ZH_YINLIAN_SCAN,
        /** <p>
         *  钱包科技银联账单交易
         * </p>
         */
        ZH_YINLIAN_BILL,
        /** <p>
         *  钱包科技银联二维码状态查询
         * </p>
         */
        ZH_YINLIAN_SCAN_QUERY,
        /** <p>
         *  钱包科技银联账单状态查询
         * </p>
         */
        ZH_YINLIAN_BILL_QUERY,
        /** <p>
         *  钱包科技银联二维码关单
         * </p>
         */
        ZH_YINLIAN_SCAN_CLOSE,
        /** <p>
         *  钱包科技银联账单关单
         * </p>
         */
        ZH_YINLIAN_BILL_CLOSE,
        /** <p>
         *  钱包科技银联退款
         * </p>
         */
        ZH_YINLIAN_REFUND,
        /** <p>
         *  钱包科技银联退款状态查询
         * </p>
         */
        ZH_YINLIAN_REFUND_QUERY,

        /**
         * <p>
         *     钱包科技银联撤销
         * </p>
         */
        ZH_YINLIAN_VOID,
        /**
         * <p>
         *     钱包科技人脸消费
         * </p>
         */
        FACE_SALE,

        /**
         * <p>
         *     钱包科技人脸撤销
         * </p>
         */
        FACE_VOID,

        /**
         * <p>
         *     钱包科技人脸退款
         * </p>
         */
        FACE_REFUND,

        /**
         * 预付费签到
         */
        PRE_LOGON,
        /**
         * 预付费消费
         */
        PRE_SALE,
        /**
         * 预付费卡余额查询
         */
        PRE_BALANCE,
        /**
         * 预付费撤销
         */
        PRE_VOID,
        /**
         * 预付费退货
         */
        PRE_REFUND,

        /**************钰乾太**************/
        /**钰乾太扫码支付API*/
        ZH_QBCP_SCAN,
        /**钰乾太账单支付API*/
        ZH_QBCP_BILL,
        /**钰乾太扫码支付订单查询API*/
        ZH_QBCP_SCAN_QUERY,
        /**钰乾太账单支付订单查询API*/
        ZH_QBCP_BILL_QUERY,
        /**钰乾太扫码支付订单关闭API*/
        ZH_QBCP_SCAN_CLOSE,
        /**钰乾太账单支付订单关闭API*/
        ZH_QBCP_BILL_CLOSE,
        /**钰乾太退款API*/
        ZH_QBCP_REFUND,
        /**钰乾太交易退款查询API*/
        ZH_QBCP_REFUND_QUERY,
        /**现金充入*/
        XJ_HOUSE_PAY,

        /**北京体彩本行消费**/
        BJ_SPORT_SALE,
        BJ_SPORT_VOID,
        BJ_SPORT_REFUND,

        /**河北部分业务**/
        HEB_HOUSE_PAY,
        /**
         * Last constant; a new transaction kind appended after it, with a comma added here, keeps
         * the ordinals of all existing ones.
         */
        SHX1_TRAFFIC_FINES

    };

    public static final int WATERS_DAT = 7;

    /**
     * Record states 0 to 3, then STATUS_RESPONSE at 9, so a check such as status <= STATUS_REFUND
     * leaves STATUS_RESPONSE out.
     */
    public static final class WaterStatus {
        public static final int STATUS_INIT = 0;
        public static final int STATUS_PAYMENT = 1;
        public static final int STATUS_CANCLE = 2;
        public static final int STATUS_REFUND = 3;
        public static final int STATUS_RESPONSE = 9;
    }

    /**
     * Built by an anonymous LinkedHashMap subclass whose initializer block puts the entries, so
     * iteration follows insertion order 4, 5, 6, 9, 10, 11, 7, 8, 99 rather than numeric order.
     * Keys 4 to 11 equal the CASHIER_* and SELF_* codes; 99 has no named constant in this class.
     */
    public static final LinkedHashMap<Integer, String> terminalTypeMap = new LinkedHashMap<Integer, String>() {
        {
            put(4, "万科(VANKE)收银机");
            put(5, "宝盈(POSIN)收银机");
            put(6, "创识(CSM30)收银机");
            put(9, "商米(SUNMI)收银机");//商米
            put(10, "海信(HISENSE)收银机");//海信
            put(11, "易捷通(F700)收银机");//易捷通
            put(7, "深大自助机");
            put(8, "创捷自助机");
            put(99, "其他设备");
        }
    };

    /**
     * One entry, keyed by 0, the value of PRINTER_HAOSHUN_HS8015C.
     */
    public static final LinkedHashMap<Integer, String> printerTypeMap = new LinkedHashMap<Integer, String>() {
        {
            put(0, "浩顺HS-8015C(USB)");

        }
    };

    /**
     * Keys 3 and 4 have no named constants in this class.
     */
    public static final LinkedHashMap<Integer, String> paymentTypeMap = new LinkedHashMap<Integer, String>() {
        {
            put(3, "收银机应用");
            put(4, "自助设备应用");
        }
    };

    /**
     * Keys equal the PINPAD_INTERFACE_* codes; insertion order puts 4 second, so a list built from
     * this map shows both standard keypads together before the hardware-specific and
     * smart-terminal kinds.
     */
    public static final LinkedHashMap<Integer, String> pinpadInterfaceMap = new LinkedHashMap<Integer, String>() {
        {
            put(0, "标准密码键盘(串口)");
            put(4, "标准密码键盘(USB)");
            put(1, "惠农通密码键盘(串口)");
            put(2, "智能终端(蓝牙)");
            put(3, "智能终端(云推送)");
        }
    };

    public static final int CODEPAY_CHANNEL_NOMAL = 0;
    public static final int CODEPAY_CHANNEL_MIS = 1;
    public static final int CODEPAY_CHANNEL_CLOUDPAY = 2;

    /**
     * Keys equal the CODEPAY_CHANNEL_* codes 0 to 2, inserted in the same order.
     */
    public static final LinkedHashMap<Integer, String> codePayChannelMap = new LinkedHashMap<Integer, String>() {
        {
            put(0, "外接设备");
            put(1, "MIS渠道");
            put(2, "统一支付平台");
        }
    };

    /** Posmp pos类型 **/
    public static final int POS_NEWLAND_N900 = 1;
    public static final int POS_VELLEREL_A8 = 2;
    public static final int POS_HUAWING_M6180 = 3;
    /**
     * POS_VERIFONE_X990 takes 0 though declared after 1 to 3; POS_OTHER is 99, the same key
     * terminalTypeMap uses for other devices.
     */
    public static final int POS_VERIFONE_X990 = 0;
    public static final int POS_OTHER = 99;

    /** Posmp 热敏打印机型号 **/
    public static final int PRINTER_HAOSHUN_HS8015C = 0;

    /**
     * ABC_URL and ABC_BRURL share host and file name and differ only in their first path segment;
     * the three endpoints after them each use their own host and port.
     */
    public static final String ABC_URL = "https://uptp.bank.example/upay/UPTP.ebf";
    public static final String ABC_BRURL = "https://uptp.bank.example/upaybr/UPTP.ebf";
    public static final String ABC_DEBUG_URL = "http://203.0.113.11:9000/upay/UPTP.ebf";
    public static final String ABC_PRECARD_URL = "http://203.0.113.12:9000/bmps-cwgc";
    public static final String ABC_ELECINVOICE_URL = "http://203.0.113.13:8181/pos-A-INV/api/submitPosInfo";

    /**
     * The same gateway path on two hosts, the second named for debugging.
     */
    public static final String YUN_BMP_URL = "https://bjpay.vendor.example/gateway/bmpapi/postrans";
    public static final String YUN_BMP_URL_DEBUG = "https://eb.vendor.example/gateway/bmpapi/postrans";


}
