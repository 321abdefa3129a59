/*
 * Runs the result stage of a scan-code refund: it reloads the original transaction record by
 * invoice number, sends a refund request and checks the reply, then on success updates the stored
 * record and opens the printer screen. The steps added in addTxnSteps share the pubBean, water and
 * commBean fields. setPacket builds the signed JSON request, commAndWaitForResult sends it with
 * retries, and unPacket copies the reply into pubBean and checks its RSA signature. Any failure
 * along the way shows a toast and calls finish(0).
 */
package com.braletec.cashier.activity.trans.bmp.zhscanpay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.Base64Util;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.RSAUtils;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state beyond the fields below and what CommunicateActivity provides; pubBean is
 * replaced by the original transaction's bean before any request is built.
 */
public class BmpScanRefundResultActivity extends CommunicateActivity {

    private String TAG = BmpScanRefundResultActivity.class.getSimpleName();
    /**
     * Read from the "isContinue" intent extra and true when the extra is absent; when false,
     * commAndWaitForResult gives up after the first non-"00" reply instead of retrying.
     */
    private boolean isContinue;
    private static int RESCODE_PRINT_WATER = 1;
    /**
     * Stored record of the original sale, found in the first step and rewritten in the last step
     * once the refund succeeds.
     */
    private Water water;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        isContinue = getIntent().getBooleanExtra("isContinue", true);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes the back key so it cannot close the screen while the refund is in progress; all
        // other keys go to the normal handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void addTxnSteps() {

        addStep(new Runnable() {
            @Override
            public void run() {
                // The refund request is built from the original transaction's data, so without
                // oldPubBean or its stored record nothing is sent.
                if (oldPubBean != null) {
                    pubBean = oldPubBean;
                    LoggerUtils.e( "oldPubBean trace:" + pubBean.getTraceNo() );
                    LoggerUtils.e( "oldPubBean invoice:" + pubBean.getInvoice() );
                    try {
                        // A null result is turned into an exception so that a missing record and a
                        // lookup error end in the same failure path.
                        water = findWaterByInvoice( pubBean.getInvoice() );
                        if (water == null) throw new Exception( "交易流水为空" );
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show( BmpScanRefundResultActivity.this, "交易失败" );
                        finish( 0 );
                        return;
                    }
                } else {
                    LoggerUtils.e( "oldPubBean is null !" );
                    ToastUtils.show( BmpScanRefundResultActivity.this, "交易失败" );
                    finish( 0 );
                    return;
                }
            }
        });

        //通讯
        addAsyncStep( new Runnable() {
            @Override
            public void run() {
                // The packet must be built before each communication attempt reads commBean's send
                // data; the retries in commAndWaitForResult resend this same packet.
                setPacket();
                if (!commAndWaitForResult()) {
                    finish( 0 );
                    return;
                }
            }
        } );

        addStep(new Runnable() {
            @Override
            public void run() {
                // pubBean's response code was set by unPacket during the communication step.
                if ("00".equals( pubBean.getResCode() )) {//交易成功，更新流水

                    try {
                        LoggerUtils.d( "updateWater" );
                        // Copies the reply fields from pubBean into the original record before
                        // status and send flag are set, so the values set here are not
                        // overwritten.
                        TransBaseActivity.pubBeanToWater( water, pubBean );
                        pubBean.setStatus( 1 );
                        water.setStatus( 1 );
                        water.setSendFlag( 1 );
                        //保存流水
                        updateWater( water );
                        ToastUtils.show( BmpScanRefundResultActivity.this, "交易成功" );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean( pubBean );
                    printerBean.setPrintType( 8 );
                    // The number of copies comes from the print_qrnum parameter and defaults to 1.
                    printerBean.setPrintNum( ParamsUtil.getInt( AppParam.System.print_qrnum, 1 ) );
                    Intent intent = new Intent(BmpScanRefundResultActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", printerBean);
                    startActivity(intent, RESCODE_PRINT_WATER);
                } else {//交易失败
                    // The toast shows the response code followed by the reply's "result" text,
                    // which unPacket stored in field 44.
                    ToastUtils.toastOnUiThread( BmpScanRefundResultActivity.this, pubBean.getResCode() + pubBean.getField44() );
                    finish( 0 );
                }
            }
        });
    }

    /**
     * 通讯
     */
    private boolean commAndWaitForResult() {
        // Makes at most three attempts. A failed send moves straight to the next attempt, and a
        // non-"00" reply waits 2 seconds first when retrying is allowed.
        for (int i = 0; i < 3; i++) {
            // Clears the previous reply so that unPacket never parses data left over from an
            // earlier attempt.
            commBean.setRecvData( "" );
            if (commSendAndRecv()) {
                unPacket();
                // unPacket calls finish when the reply cannot be decoded or fails signature
                // checking, so those cases stop without any retry.
                if (finished) {
                    return false;
                }
                if ("00".equals( pubBean.getResCode() )) {
                    ToastUtils.toastOnUiThread( BmpScanRefundResultActivity.this, "退款成功" );
                    return true;
                } else {
                    ToastUtils.toastOnUiThread( BmpScanRefundResultActivity.this, pubBean.getResCode() + pubBean.getField44() );
                    if ( !isContinue ) {
                        return false;
                    }
                    try {
                        Thread.sleep( 2000 );
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Reached after three failed sends, or after three non-"00" replies when isContinue is
        // true.
        return false;
    }

    /**
     * 打包
     */
    private void setPacket() {
        JsonObject sendJson = new JsonObject();
        sendJson.addProperty( "transtype", "6" ); //交易类型
        sendJson.addProperty( "countno", pubBean.getCountNo() );
        sendJson.addProperty( "terminal_serialno", pubBean.getBmpTraceNo() ); //终端流水
        sendJson.addProperty( "orderid", pubBean.getCodeOrderNo() ); //订单号
        try {
            // The signed text is the transaction type, the literal "0.00" and the terminal serial
            // number. For example, serial "000123" gives "60.00000123", which is then encrypted
            // with the server public key and Base64-encoded.
            byte[] sourceByte = (sendJson.get( "transtype" ).getAsString() + "0.00" + sendJson.get( "terminal_serialno" ).getAsString()).getBytes();
            //用服务器公钥加密
            String encoded = Base64Util.encode( RSAUtils.encryptByPublicKey( sourceByte, BmpSecretKey.getServerPublicKey() ) );
            // If encryption throws, the request is still sent, just without a macdata field.
            sendJson.addProperty( "macdata", encoded ); //签名
        } catch (Exception e) {
            e.printStackTrace();
        }

        String sendData = sendJson.toString();
        LoggerUtils.d( "sendData:" + sendData );

        // HTTP mode prefixes the hex payload with the misTpdu and bus_code parameters and marks
        // "HQ" before the JSON. add2Len is set to true here, as it is in host MIS mode.
        if (commBean.isHttp()) {
            commBean.setAdd2Len( true );
            commBean.setSendData(
                    ParamsUtil.getString( "misTpdu" ) +
                            ParamsUtil.getString( AppParam.System.bus_code, "FF01" ) +
                            BytesUtils.bytesToHex( BytesUtils.getBytes( "HQ" + sendData ) ) );
        } else {
            boolean hostMisEnable = ParamsUtil.getBoolean( "hostMisMode", false );
            if (hostMisEnable) {
                sendData = ("HQ" + sendData);
                commBean.setAdd2Len( true );
                commBean.setSendData( BytesUtils.bytesToHex( BytesUtils.getBytes( sendData ) ) );
            } else {
                commBean.setIp( ParamsUtil.getString( "hostScanIp" ) );
                commBean.setPort( ParamsUtil.getInt( "hostScanPort" ) );
                // The plain TCP path prefixes the JSON with its character length padded to six
                // digits. For example, a 57-character body is sent as "000057" followed by the
                // JSON.
                String lenStr = String.format( "%06d", sendData.length() );
                sendData = lenStr + sendData;

                commBean.setAdd2Len( false );
                commBean.setSendData( BytesUtils.bytesToHex( BytesUtils.getBytes( sendData ) ) );
            }
        }
    }

    /**
     * 解包
     */
    private void unPacket() {
        String recvData = commBean.getRecvData();
        if (commBean.isHttp()) {
            // Skips the first 14 hex characters (7 bytes) of the HTTP reply, then decodes the rest
            // as GBK text.
            byte[] src = BytesUtils.hexStringToBytes( recvData.substring( 14 ) );
            try {
                recvData = new String( src, "GBK" );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                recvData = null;
            }
        } else {
            // In host MIS mode the reply is hex and is decoded as GBK. In the plain TCP mode
            // recvData is parsed as it arrives.
            boolean hostMisEnable = ParamsUtil.getBoolean( "hostMisMode", false );
            if (hostMisEnable) {
                byte[] src = BytesUtils.hexStringToBytes( recvData );
                try {
                    recvData = new String( src, "GBK" );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    recvData = null;
                }
            }
        }
        // recvData is null only when GBK decoding failed above.
        if (recvData == null) {
            ToastUtils.toastOnUiThread( BmpScanRefundResultActivity.this, "交易失败, " + "返回数据错误" );
            finish( 0 );
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject( recvData );
            if (jsonObject.has( "respcode" )) {
                pubBean.setResCode( jsonObject.getString( "respcode" ) );
            }
            if (jsonObject.has( "result" )) {
                pubBean.setField44( jsonObject.getString( "result" ) );
            }
            if (jsonObject.has( "transname" )) {
                pubBean.setTransName( jsonObject.getString( "transname" ) );
            }
            if (jsonObject.has( "merchant_code" )) {
                pubBean.setShopID( jsonObject.getString( "merchant_code" ) );
            }
            if (jsonObject.has( "terminal_code" )) {
                pubBean.setPosID( jsonObject.getString( "terminal_code" ) );
            }
            if (jsonObject.has( "transdate" )) {
                pubBean.setDate( jsonObject.getString( "transdate" ) );
            }
            if (jsonObject.has( "transtime" )) {
                pubBean.setTime( jsonObject.getString( "transtime" ) );
            }
            if (jsonObject.has( "abctraceno" )) {
                pubBean.setTraceNo( jsonObject.getString( "abctraceno" ) );
            }
            if (jsonObject.has( "abcbatchno" )) {
                pubBean.setBatchNo( jsonObject.getString( "abcbatchno" ) );
            }
            if (jsonObject.has( "rrn" )) {
                pubBean.setSystemRefNum( jsonObject.getString( "rrn" ) );
            }
            if (jsonObject.has( "channelno" )) {
                // Maps the channel number to a pay type and refund transaction type. Channel 3
                // sets only the pay type, and any other value leaves both unchanged.
                switch (jsonObject.getInt( "channelno" )) {
                    case 1:
                        pubBean.setPayType( 2 );
                        pubBean.setTransType( AppConstant.TransType.ZH_WEIXIN_REFUND );
                        break;
                    case 2:
                        pubBean.setPayType( 3 );
                        pubBean.setTransType( AppConstant.TransType.ZH_ALIPAY_REFUND );
                        break;
                    case 3:
                        pubBean.setPayType( 6 );
                        break;
                    case 4:
                        pubBean.setPayType( 4 );
                        pubBean.setTransType( AppConstant.TransType.ZH_YINLIAN_REFUND );
                        break;
                    default:
                        break;
                }
            }
            if (jsonObject.has( "orderid" )) {
                pubBean.setCodeRefundOrderNo( jsonObject.getString( "orderid" ) );
            }
            if (jsonObject.has( "origorderid" )) {
                pubBean.setCodeOrderNo( jsonObject.getString( "origorderid" ) );
            }
            if (jsonObject.has( "payamount" )) {
                try {
                    String field14 = jsonObject.getString( "payamount" );
                    // The decimal point is removed to give an amount in minor units. For example,
                    // "12.34" becomes 1234, and a value that does not parse is ignored, leaving
                    // realAmount as it was.
                    pubBean.setRealAmount( Long.valueOf( field14.replace( ".", "" ) ) );
                } catch (Exception e) {
                }
            }
            // Verification runs when the reply carries macdata or reports success. The macdata is
            // decrypted with the client private key, and any exception inside, such as a missing
            // field, fails verification.
            if (jsonObject.has( "macdata" ) || "00".equals( pubBean.getResCode() )) {//校验签名
                try {
                    byte[] decryptedData = RSAUtils.decryptByPrivateKey( Base64Util.decode( jsonObject.getString( "macdata" ) ), BmpSecretKey.getClientPrivateKey() );
                    // The expected text is "6", the reply's amount, the terminal serial number
                    // sent in the request, and the reply code. For example, amount "10.00", serial
                    // "000123" and code "00" give "610.0000012300".
                    String block = "6" + jsonObject.getString( "amount" ) + pubBean.getBmpTraceNo() + jsonObject.getString( "respcode" );
                    LoggerUtils.d( "block:" + block );
                    LoggerUtils.d( "decryptedData:" + new String( decryptedData ) );
                    // On a mismatch, the response code is cleared so that a "00" reply is no
                    // longer treated as success by the later steps.
                    if (!block.equals( new String( decryptedData ) )) {
                        pubBean.setResCode( "" );
                        ToastUtils.toastOnUiThread( BmpScanRefundResultActivity.this, "数据校验失败!" );
                        finish( 0 );
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.toastOnUiThread( BmpScanRefundResultActivity.this, "数据校验失败!" );
                    finish( 0 );
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Clearing the response code keeps a reply that cannot be parsed from counting as
            // success.
            pubBean.setResCode( "" );
            ToastUtils.toastOnUiThread( BmpScanRefundResultActivity.this, "交易失败, " + "返回数据有误!" );
            finish( 0 );
            return;
        }
    }

}
