/*
 * Builds and parses the messages exchanged over a MIS pinpad link. A request is made by setting
 * the header fields, appending TLV elements to the cont buffer with addTlvData or addData, and
 * then taking getSendData, getSendDataWith2Len or getComSendData for as much framing as the link
 * needs. A reply goes through setRecvData and then unPackRecvData, which overwrites the header
 * fields and replaces cont with the reply body so that getTlvData can read values by tag. Request
 * and reply share the same header and buffer state, and connection settings are read from
 * ParamsUtil whenever an instance is created.
 */
package com.braletec.cashier.bean;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.TlvUtils;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.TimeUtils;

import java.io.Serializable;

public class MisBean implements Serializable {
    private String TAG = "MisBean";

    /**
     * The class only stores timeOut and never reads it itself, so how the value of 180 is used,
     * and in what units, is up to callers.
     */
    private int timeOut = 180;
    /**
     * These initializers run on every construction and copy the values into fields, so changes
     * made to the stored parameters later do not reach instances that already exist.
     */
    private String commPort = ParamsUtil.getString(AppParam.Comm.MIS_PINPAD_PORT);
    private int baudrate = ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_BAUDRATE);
    private String ip = ParamsUtil.getString("hostIp");
    private int port = ParamsUtil.getInt("hostPort");
    private boolean isHttp = ParamsUtil.getBoolean("isHttps");
    private String url = ParamsUtil.getString("brurl", "https://payment.example/upaybr/UPTP.ebf");
    private String payChannel;
    /**
     * Holds only compile-time constants, so they can be read as MisBean.MisConstant.X without any
     * instance. Within each _B2P/_P2B pair the two values differ only in the 0x80 bit, e.g. 0x02
     * and 0x82.
     */
    public class MisConstant implements Serializable {

        public static final int PATH_INIT_B2P = 0x01;
        public static final int PATH_INIT_P2B = 0x81;

        public static final int PATH_BANK_B2P = 0x02;
        public static final int PATH_BANK_P2B = 0x82;

        public static final int PATH_ONLINE_P2B = 0x03;
        public static final int PATH_ONLINE_B2P = 0x83;

        public static final int PATH_ECR_B2P = 0x04;
        public static final int PATH_ECR_P2B = 0x84;

        public static final int PATH_ECRC_B2P = 0x05;
        public static final int PATH_ECRC_P2B = 0x85;

        public static final int PATH_ESIGN_B2P = 0x06;
        public static final int PATH_ESIGN_P2B = 0x86;

        public static final int PATH_TMS_B2P = 0x10;
        public static final int PATH_TMS_P2B = 0x90;

        /**
         * These reuse the TMS values 0x10 and 0x90, so a path byte alone cannot tell the TMS pair
         * from the TMS-online pair.
         */
        public static final int PATH_TMSONLINE_B2P = 0x10;
        public static final int PATH_TMSONLINE_P2B = 0x90;

        public static final int POS_TYPE_CUP = 0x61;
        public static final int POS_TYPE_ABC = 0x68;


        /**
         * Seven-character codes kept as strings. No method in MisBean refers to them, so where
         * they go in a message is up to callers.
         */
        public static final String FF50_GET_PARAM = "0190010";
        public static final String FF50_LOGIN = "0083130";
        public static final String FF50_BALANCE = "0113110";
        public static final String FF50_SALE = "0121110";
        public static final String FF50_COUPON_SALE = "0121111";
        public static final String FF50_CARD_SALE = "0121112";
        public static final String FF50_SMALL_TAKEN = "0121120";
        public static final String FF50_PHONE_PAY = "0221110";
        public static final String FF50_PHONE_RECHACK = "0221111";
        public static final String FF50_ELE_PAY = "0221120";
        public static final String FF50_ELE_RECHACK = "0221121";
        public static final String FF50_SCAN_PAY = "0122910";
        public static final String FF50_VOID = "0132110";
        public static final String FF50_REFUND = "0132111";
        public static final String FF50_CARD_SALE_VOID = "0132112";
        public static final String FF50_CARD_SALE_REFUND = "0132113";
        public static final String FF50_PROMOTION_REFUDN = "0132114";
        public static final String FF50_TRANSFER_PAY = "0121140";
        public static final String FF50_UNION_BILL_PAY = "0122140";
        public static final String FF50_WECHAT_BILL_PAY = "0122130";
        public static final String FF50_ALIPAY_BILL_PAY = "0122120";

        public static final String FF50_WECHAT_HB_BILL_PAY = "0123130";
        public static final String FF50_UNION_HB_BILL_PAY = "0123140";
        public static final String FF50_ALIPAY_HB_BILL_PAY = "0123120";

        public static final String FF50_EC_SGIN_UP = "0154110";
        public static final String FF50_EC_BALANCE = "0113120";
        public static final String FF50_EC_LOAD = "0161110";

        public static final String FF50_EC_SALE = "0121130";
        public static final String FF50_EC_DETAILS = "0113130";

        public static final String FF50_RESPONSE = "0180110";

        public static final String FF50_PRINT_WATER = "0170120";
        public static final String FF50_PRINT_SETTLE = "0170140";
        public static final String FF50_GET_SETTLE_INFO = "0180130";
        public static final String FF50_GET_WATER_INFO = "0180120";
        public static final String FF50_GET_PRINTER_STATUS = "0200050";

        public static final String FF50_COUNON_LOGIN = "0183122";
        public static final String FF50_KEK_DOWN = "0183151";
        public static final String FF50_AID_DOWN = "0183120";
        public static final String FF50_PUBK_DOWN = "0183121";
        public static final String FF50_PARAM_DOWN = "0183150";
        public static final String FF50_OFFLINE_UPLOAD = "0153120";
        public static final String FF50_SETTLE = "0153110";
        public static final String FF50_SCAN_PAY_RESULT = "0122191";
        public static final String FF50_SCAN_HE_LAST = "0123191";
        public static final String FF50_SCAN_ORDER_CLOSE = "0122190";

        public static final String FF50_SCAN_REFUND = "0132130";
        public static final String FF50_SCAN_HB_REFUND = "0133130";
        public static final String FF50_SCAN_REFUND_RESULT = "0132121";
        public static final String FF50_SCAN_HB_PAY = "0123110";
        public static final String FF50_HELP_CASH_REMIT = "0121121";
        public static final String FF50_HELP_TRANSFER = "0121122";
        public static final String FF50_RECHECK = "0121131";
        public static final String FF50_PRINT_INFO = "0180140";
        public static final String FF50_CLEAR_WATERS = "0183180";
        public static final String FF50_GET_CAN_VOID_WATERS = "0113310";
        public static final String FF50_GET_FAIL_DETAILS = "0183170";
        public static final String FF50_GET_DETAILS = "0183160";

        /**
         * Tag names are written as upper-case hex text. getTlvData compares them with equals
         * against BytesUtils.bytesToHex of the parsed tag bytes, so a lookup matches only when the
         * letter case agrees with what bytesToHex produces.
         */
        public static final String TAG_4F = "4F";
        public static final String TAG_50 = "50";
        public static final String TAG_9A = "9A";
        public static final String TAG_9F21 = "9F21";
        public static final String TAG_FF01 = "FF01";
        public static final String TAG_FF02 = "FF02";
        public static final String TAG_FF03 = "FF03";
        public static final String TAG_FF04 = "FF04";
        public static final String TAG_FF05 = "FF05";
        public static final String TAG_FF06 = "FF06";
        public static final String TAG_FF07 = "FF07";
        public static final String TAG_FF08 = "FF08";
        public static final String TAG_FF11 = "FF11";
        public static final String TAG_FF12 = "FF12";
        public static final String TAG_FF13 = "FF13";
        public static final String TAG_FF14 = "FF14";
        public static final String TAG_FF15 = "FF15";
        public static final String TAG_FF16 = "FF16";
        public static final String TAG_FF17 = "FF17";
        public static final String TAG_FF18 = "FF18";
        public static final String TAG_FF1E = "FF1E";

        public static final String TAG_FF21 = "FF21";
        public static final String TAG_FF22 = "FF22";
        public static final String TAG_FF23 = "FF23";
        public static final String TAG_FF24 = "FF24";
        public static final String TAG_FF25 = "FF25";
        public static final String TAG_FF26 = "FF26";
        public static final String TAG_FF27 = "FF27";
        public static final String TAG_FF28 = "FF28";

        public static final String TAG_FF29 = "FF29";
        public static final String TAG_FF2A = "FF2A";
        public static final String TAG_FF2B = "FF2B";
        public static final String TAG_FF2C = "FF2C";


        public static final String TAG_FF41 = "FF41";
        public static final String TAG_FF42 = "FF42";
        public static final String TAG_FF43 = "FF43";
        public static final String TAG_FF44 = "FF44";
        public static final String TAG_FF45 = "FF45";
        public static final String TAG_FF46 = "FF46";
        public static final String TAG_FF47 = "FF47";

        public static final String TAG_FF4B = "FF4B";
        public static final String TAG_FF4C = "FF4C";
        public static final String TAG_FF4D = "FF4D";
        public static final String TAG_FF4E = "FF4E";

        public static final String TAG_FF50 = "FF50";
        public static final String TAG_FF51 = "FF51";
        public static final String TAG_FF56 = "FF56";
        public static final String TAG_FF57 = "FF57";
        public static final String TAG_FF58 = "FF58";
        public static final String TAG_FF59 = "FF59";

        public static final String TAG_FF5A = "FF5A";
        public static final String TAG_FF5B = "FF5B";
        public static final String TAG_FF5C = "FF5C";
        public static final String TAG_FF5D = "FF5D";
        public static final String TAG_FF5E = "FF5E";

        public static final String TAG_FF63 = "FF63";
        public static final String TAG_FF64 = "FF64";

        public static final String TAG_FF80 = "FF80";
        public static final String TAG_FF90 = "FF90";
        public static final String TAG_FF91 = "FF91";

        public static final String TAG_9F16 = "9F16";
        public static final String TAG_9F36 = "9F36";
        public static final String TAG_5F34 = "5F34";
        public static final String TAG_9F4E = "9F4E";

        public static final String TAG_9F02 = "9F02";
        public static final String TAG_95 = "95";
        public static final String TAG_5F24 = "5F24";
        public static final String TAG_5F20 = "5F20";
        public static final String TAG_9B = "9B";
        public static final String TAG_89 = "89";
        public static final String TAG_8A = "8A";
        public static final String TAG_9F26 = "9F26";
        public static final String TAG_5A = "5A";
        public static final String TAG_9F1C = "9F1C";
        public static final String TAG_DF31 = "DF31";
    }


    /**
     * Path 1 equals PATH_INIT_B2P, so an instance whose path is never changed builds the short
     * 8-byte header in getSendData.
     */
    private int path = 1;
    /**
     * 104 is 0x68, the same value as POS_TYPE_ABC. Only the low 8 bits of path and type go into
     * their header bytes.
     */
    private int type = 104;
    private int contLen = 0;
    private int recvLen = 0;
    private int download = 0;
    /**
     * Only the first two encoded bytes of rspCode are sent, in header positions 9 and 10. The
     * default "FF" gives two ASCII bytes, and a value that encodes to fewer than two bytes makes
     * the copy in getSendData throw.
     */
    private String rspCode = "FF";
    /**
     * Taken once at construction. getSendData sends the first six bytes of its hex decoding, and
     * unPackRecvData accepts a reply only when this string equals the hex of reply bytes 2 to 7,
     * so it must be exactly those 12 hex digits in the case bytesToHex yields.
     */
    private String sessionId = TimeUtils.getAbsoluteTime();
    /**
     * contLen, not cont.length, marks how much of this buffer is valid; bytes past contLen may be
     * left over from earlier content.
     */
    private byte[] cont = new byte[1024];

    private byte[] recvData;

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public String getCommPort() {
        return commPort;
    }

    public void setCommPort(String commPort) {
        this.commPort = commPort;
    }

    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public boolean isHttp() {
        return isHttp;
    }

    public void setHttp(boolean http) {
        isHttp = http;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPath() {
        return path;
    }

    public void setPath(int path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getRspCode() {
        return rspCode;
    }

    public void setRspCode(String rspCode) {
        this.rspCode = rspCode;
    }


    public int getContLen() {
        return contLen;
    }

    public void setContLen(int contLen) {
        this.contLen = contLen;
    }

    /**
     * Copies the input into cont from offset 0 and sets contLen to the input length, so it
     * replaces the body rather than appending to it. cont is grown only when the input is longer
     * than it. Null or empty input returns early and leaves both cont and contLen as they were.
     */
    public void setCont(byte[] cont) {
        if (cont == null || cont.length == 0) {
            return;
        }
        if (cont.length > this.cont.length) {
            this.cont = new byte[cont.length];
        }
        System.arraycopy(cont, 0, this.cont, 0, cont.length);
        this.contLen = cont.length;
    }

    public byte[] getCont() {
        return cont;
    }

    /**
     * Also drops any buffer that setCont grew beyond 1024 bytes.
     */
    public void clearCont() {
        contLen = 0;
        cont = new byte[1024];
    }

    public void addData(String data) {
        addData(BytesUtils.getBytes(data));
    }

    /**
     * Appends at contLen without growing cont, so the total must stay within cont.length. For
     * example, with contLen 1000 and a 1024-byte buffer, a 30-byte array makes System.arraycopy
     * throw IndexOutOfBoundsException before contLen changes.
     */
    public void addData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        System.arraycopy(data, 0, cont, contLen, data.length);
        contLen += data.length;
    }

    /**
     * Encodes the element with TlvUtils.makeTlv and appends it at contLen, with the same no-growth
     * limit as addData. Null or empty data adds nothing, and a null result from makeTlv is skipped
     * without error.
     */
    public void addTlvData(String tag, String data) {
        if (data == null || data.length() == 0) {
            return;
        }
        byte[] tlv = TlvUtils.makeTlv(tag, data);
        if (tlv != null) {
            System.arraycopy(tlv, 0, cont, contLen, tlv.length);
            contLen += tlv.length;
        }
    }

    public void addTlvData(String tag, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        byte[] tlv = TlvUtils.makeTlv(tag, data);
        if (tlv != null) {
            System.arraycopy(tlv, 0, cont, contLen, tlv.length);
            contLen += tlv.length;
        }
    }

    /**
     * Scans cont from the start, one element at a time, and returns a new array holding the value
     * of the first element whose tag hex equals tag. It returns null for a blank tag, an empty
     * body or no match. It also stops and returns null at the first element whose tag or length
     * would run past the end, so elements after a malformed one are never reached.
     */
    public byte[] getTlvData(String tag) {
        if (tag == null || tag.length() == 0) {
            return null;
        } else if (cont == null || cont.length == 0) {
            return null;
        } else if (contLen <= 0) {
            return null;
        } else {
            int pos = 0;
            // end is capped by cont.length, so a contLen larger than the buffer cannot make the
            // scan index past it.
            int end = Math.min(contLen, cont.length);
            for (int i = 0; i < end; ) {
                if (pos + 2 > end) {
                    break;
                }
                byte[] tmptag = new byte[2];
                System.arraycopy(cont, pos, tmptag, 0, 2);
                // TlvUtils.getTagLen decides the tag length from the first two bytes. The strict
                // >= test below also requires at least one byte after the tag to hold the length.
                int len = TlvUtils.getTagLen(tmptag);
                if (len <= 0 || pos + len >= end) {
                    break;
                }
                tmptag = new byte[len];
                System.arraycopy(cont, pos, tmptag, 0, len);
                pos += len;
                // long-form length: 0x81 -> one extra length byte, 0x82 -> two
                byte[] lengthBytes = null;
                // Example: with a 2-byte tag followed by 0x82, the element uses three length bytes
                // and its value starts at offset 5; with a single plain length byte the value
                // starts at offset 3.
                if (cont[pos] == (byte) 0x81) {
                    if (pos + 2 > end) {
                        break;
                    }
                    lengthBytes = new byte[2];
                    System.arraycopy(cont, pos, lengthBytes, 0, 2);
                    pos += 2;
                } else if (cont[pos] == (byte) 0x82) {
                    if (pos + 3 > end) {
                        break;
                    }
                    lengthBytes = new byte[3];
                    System.arraycopy(cont, pos, lengthBytes, 0, 3);
                    pos += 3;
                } else {
                    lengthBytes = new byte[1];
                    System.arraycopy(cont, pos, lengthBytes, 0, 1);
                    pos += 1;
                }
                len = TlvUtils.getLengthLen(lengthBytes);
                // A length that would read past end stops the scan instead of throwing.
                if (len < 0 || len > end - pos) {
                    break;
                }
                byte[] tmpvalue = new byte[len];
                System.arraycopy(cont, pos, tmpvalue, 0, len);
                pos += len;
                // i only mirrors pos, so the loop ends once pos reaches end.
                i = pos;
                if (tag.equals(BytesUtils.bytesToHex(tmptag))) {
                    LoggerUtils.d("getTlvData: tag=" + tag + ",len=" + len + ",value=" + BytesUtils.bytesToHex(tmpvalue));
                    return tmpvalue;
                }
            }
        }
        return null;
    }

    /**
     * Header layout: byte 0 path, byte 1 type, bytes 2 to 7 the decoded session id, byte 8
     * download, bytes 9 and 10 rspCode. All 11 bytes are filled every time, and the init path just
     * sends the first 8. Example: a 20-byte body gives 31 bytes, or 28 when path is PATH_INIT_B2P.
     */
    public byte[] getSendData() {
        int headLen = 11;
        byte[] header = new byte[headLen];
        header[0] = (byte) path;
        header[1] = (byte) type;
        System.arraycopy(BytesUtils.hexStringToBytes(sessionId), 0, header, 2, 6);
        header[8] = (byte) download;
        System.arraycopy(rspCode.getBytes(), 0, header, 9, 2);
        // init packets carry no download flag or response code
        if (path == MisConstant.PATH_INIT_B2P) {
            headLen = 8;
        }
        byte[] sendData = new byte[headLen + contLen];
        System.arraycopy(header, 0, sendData, 0, headLen);
        System.arraycopy(cont, 0, sendData, headLen, contLen);
        LoggerUtils.d(TAG + "len:" + sendData.length + ", getSendData:" + BytesUtils.bytesToHex(sendData));
        return sendData;
    }

    /**
     * Prefixes the packet with its length as two big-endian bytes, e.g. 300 bytes gives 0x01 0x2C.
     * The byte casts keep only the low 8 bits of each half, so only lengths up to 65535 fit.
     */
    public byte[] getSendDataWith2Len() {
        byte[] sendData = getSendData();
        byte[] lenToSend = new byte[2 + sendData.length];
        lenToSend[0] = (byte) (sendData.length / 256);
        lenToSend[1] = (byte) (sendData.length % 256);
        System.arraycopy(sendData, 0, lenToSend, 2, sendData.length);
        LoggerUtils.d(TAG + "len:" + lenToSend.length + " getSendDataWith2Len:" + BytesUtils.bytesToHex(lenToSend));
        return lenToSend;
    }

    // frame: STX(0x02) + length-prefixed data + ETX(0x03) + LRC
    public byte[] getComSendData() {
        // getSendDataWith2Len runs twice, once for the size and once for the bytes, so the packet
        // is built and logged twice. Example: a 31-byte packet becomes 33 bytes with the length,
        // 34 with ETX, and 36 with STX and the LRC.
        int sendLen = getSendDataWith2Len().length;
        byte[] data = new byte[sendLen + 1];
        System.arraycopy(getSendDataWith2Len(), 0, data, 0, sendLen);
        data[sendLen] = 3;
        byte[] sendData = new byte[data.length + 2];
        sendData[0] = 2;
        System.arraycopy(data, 0, sendData, 1, data.length);
        // The LRC covers the length prefix, the payload and ETX, but not the leading STX.
        sendData[sendData.length - 1] = TlvUtils.getLrc(data, data.length);
        LoggerUtils.d(TAG + "len:" + sendData.length + " getComSendData:" + BytesUtils.bytesToHex(sendData));
        return sendData;
    }

    public int getRecvLen() {
        return recvLen;
    }

    public void setRecvLen(int recvLen) {
        this.recvLen = recvLen;
    }

    /**
     * Keeps its own copy of the first len bytes, so len must not exceed data.length. recvLen is
     * the count that unPackRecvData later relies on.
     */
    public void setRecvData(byte[] data, int len) {
        recvLen = len;
        recvData = new byte[len];
        System.arraycopy(data, 0, recvData, 0, len);
        LoggerUtils.d(TAG + ":recvData:" + BytesUtils.bytesToHex(recvData));
    }

    public byte[] getRecvData() {
        return recvData;
    }

    /**
     * Reads an 11-byte reply header and moves the rest into cont. Returns false for replies
     * shorter than 11 bytes or from another session; path and type are overwritten before the
     * session check, so even a rejected reply changes them. Replies are always parsed with the
     * full 11-byte header, even on the init path.
     */
    public boolean unPackRecvData() {
        if (recvLen < 11 || recvData.length < 11) {
            return false;
        }
        path = recvData[0] & 0xff;
        LoggerUtils.d(TAG + ":path:" + path);
        type = recvData[1] & 0xff;
        LoggerUtils.d(TAG + ":type:" + type);
        byte[] tempData = new byte[6];
        System.arraycopy(recvData, 2, tempData, 0, 6);
        if (!sessionId.equals(BytesUtils.bytesToHex(tempData))) {
            LoggerUtils.d(TAG + ":session err :" + sessionId + ", " + BytesUtils.bytesToHex(tempData));
            return false;
        }
        download = recvData[8] & 0xff;
        LoggerUtils.d(TAG + ":download:" + download);
        tempData = new byte[2];
        System.arraycopy(recvData, 9, tempData, 0, 2);
        rspCode = BytesUtils.getString(tempData);
        LoggerUtils.d(TAG + ":rspCode:" + rspCode);
        // A reply with no body gives an empty array, which setCont ignores, so contLen is reset
        // first and the body reads as empty.
        tempData = new byte[recvLen - 11];
        System.arraycopy(recvData, 11, tempData, 0, tempData.length);
        contLen = 0;
        setCont(tempData);
        return true;
    }

}
