/*
 * Runs a settlement as a chain of steps. It resets the shared pubBean, packs a request into a
 * TransBmp and hands a CommBean to CommunicateActivity. It then unpacks the reply into pubBean,
 * prints a totals slip through PrinterActivity and calls WaterDb.clearWater. The steps are added
 * in that order and share state through the transBmp and commBean fields, so packing needs the
 * first step to have created both, and unpacking needs onActivityResult to have stored the
 * returned CommBean. A failing response code or an unsuccessful exchange finishes the activity
 * with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.misb;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.TransBmp;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.TimeUtils;
import com.braletec.utils.ToastUtils;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MisbSettleActivity extends TransBaseActivity {
    private String TAG = MisbSettleActivity.class.getSimpleName();

    /**
     * Left at its default of 0, which keeps the three request codes 0, 1 and 2 distinct;
     * onActivityResult here acts only on this one.
     */
    private static int RESCODE_COMM_BMP;
    private static int RESCODE_COMM_PINPAD = 1;
    private static int RESCODE_PRINT = 2;

    /**
     * Created empty in the first step, filled with send data by setPacket, then replaced in
     * onActivityResult by the bean returned from CommunicateActivity, which carries the receive
     * data.
     */
    private CommBean commBean;
    /**
     * Shared from packing through unpacking to printing: setPacket fills its fields, UnPackBmp is
     * called on it, and printTotal reads its szRawData.
     */
    private TransBmp transBmp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addTxnSteps() {

        // Resets pubBean for this run, marks it as a settlement and creates new message and
        // request objects, so each run packs from fresh objects.
        addStep(new Runnable() {
            @Override
            public void run() {

                //PubBean初始化
                initPubBean();

                pubBean.setTransType(AppConstant.TransType.SETTLEMENT);

                String oldTraceNo = pubBean.getBmpTraceNo();
                // Keeps only the last 12 characters of the trace number, e.g. "12345678901234" (14
                // characters) becomes "345678901234"; a value of 12 characters or fewer is left as
                // is.
                if (oldTraceNo.length() > 12) {
                    pubBean.setBmpTraceNo(oldTraceNo.substring(oldTraceNo.length() - 12));
                }

                //报文初始化
                transBmp = new TransBmp();

                //请求报文数据初始化
                commBean = new CommBean();


            }
        });

        //通讯
        addStep(new Runnable() {
            @Override
            public void run() {
                // setPacket must run here, after the first step created transBmp and commBean; the
                // exchange result returns through onActivityResult under RESCODE_COMM_BMP.
                setPacket();

                Intent intent = new Intent(MisbSettleActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM_BMP);
            }
        });

        //拆包
        addStep(new Runnable() {
            @Override
            public void run() {
                // Reads the commBean that onActivityResult stored, not the one built before
                // sending.
                unPacket();
            }
        });

        //打印
        addStep(new Runnable() {
            @Override
            public void run() {
                // printTotal starts no printer activity when the reply holds fewer than 30 fields.
                printTotal();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Added as the last step, after the print step.
                WaterDb.clearWater();
            }
        });
    }

    /**
     * Copies operator, counter, trace, shop and terminal values from pubBean into transBmp's fixed
     * byte arrays, packs the message and stores it as commBean's send data.
     */
    private void setPacket() {

        transBmp.TransType_2[0] = '9';
        transBmp.szPinpadType[0] = '2';
        transBmp.szPinpadType[1] = '1';

        // Each string's bytes, in the platform default charset, go to the start of the target
        // array; the byte length must not exceed that array or arraycopy throws
        // IndexOutOfBoundsException, and bytes past the copied length keep what TransBmp already
        // held.
        System.arraycopy(pubBean.getCurrentOperNo().getBytes(), 0, transBmp.OpId, 0, pubBean.getCurrentOperNo().getBytes().length);
        System.arraycopy(pubBean.getCountNo().getBytes(), 0, transBmp.szCountNo, 0, pubBean.getCountNo().getBytes().length);

        // The trace number was cut to at most 12 characters in the first step, before being copied
        // here.
        System.arraycopy(pubBean.getBmpTraceNo().getBytes(), 0, transBmp.MisTraceNo, 0, pubBean.getBmpTraceNo().getBytes().length);
        System.arraycopy(pubBean.getShopID().getBytes(), 0, transBmp.MrchId, 0, pubBean.getShopID().getBytes().length);
        System.arraycopy(pubBean.getPosID().getBytes(), 0, transBmp.TermId, 0, pubBean.getPosID().getBytes().length);


        // Only the first dataLen bytes of the packed buffer are sent; dataLen is read after
        // PackTransBmp and must not exceed the returned buffer's length, or arraycopy throws.
        byte[] req = transBmp.PackTransBmp();
        byte[] data = new byte[transBmp.dataLen];
        System.arraycopy(req, 0, data, 0, transBmp.dataLen);

        //通讯地址类型，true：WEB通道，false：TCP通道
        if (commBean.isHttp()) {
            //发送8583报文-WEB
            commBean.setSendData(addTpdu(data, ParamsUtil.getString("misTpdu") +
                    ParamsUtil.getString(AppParam.System.bus_code, "FF01")));
        } else {
            //发送8583报文-TCP
            commBean.setSendData(data);
        }
    }

    /**
     * Turns the hex string reply into bytes, unpacks it into pubBean, and ends the activity unless
     * the response code starts with "00".
     */
    private void unPacket() {
        //接收8583报文
        String recv = commBean.getRecvData();

        // Over HTTP the first 14 hex characters, that is 7 bytes, are skipped before decoding; a
        // TCP reply is decoded whole.
        byte[] data = BytesUtils.hexStringToBytes(commBean.isHttp() ? recv.substring(14) : recv);

        // Fills pubBean, which is read right after for the response code and the field 44 text.
        transBmp.UnPackBmp(data, data.length, pubBean);

        LoggerUtils.d("unPacket:" + pubBean.getResCode());
        //处理交易返回码

        if (!pubBean.getResCode().startsWith("00")) {
            // Any code not starting with "00" is shown together with the field 44 text, and the
            // activity ends as cancelled.
            ToastUtils.showLong(this, pubBean.getResCode() + "-" + pubBean.getField44());
            finish(RESULT_CANCELED);
            return;
        }

        ToastUtils.show(this, "交易成功");

    }

    /**
     * Builds the totals slip from transBmp's raw reply data and starts PrinterActivity with it as
     * a JSON array of lines.
     */
    private void printTotal() {
        // The raw bytes are read as text in the default charset, trimmed and split on single
        // spaces. Two spaces in a row give an empty token, which parseInt or BigDecimal would
        // reject with NumberFormatException.
        String[] respStr = new String(transBmp.szRawData).trim().split(" ");

        // With fewer than 30 tokens the method returns without building or printing anything.
        if (null == respStr || respStr.length < 30) {
            return;
        }

        // The 30 tokens form five groups of six (0-5, 6-11, 12-17, 18-23, 24-29), each group three
        // count/amount pairs; the slip prints the group at 24-29 before the one at 18-23.
        String xiaofeiSum = respStr[0];
        String xiaofeiAmount = respStr[1];
        String chexiaoSum = respStr[2];
        String chexiaoAmount = respStr[3];
        String tuihuoSum = respStr[4];
        String tuihuoAmount = respStr[5];
        String xiaofeiWXSum = respStr[6];
        String xiaofeiWXAmount = respStr[7];
        String chexiaoWXSum = respStr[8];
        String chexiaoWXAmount = respStr[9];
        String tuikuanWXSum = respStr[10];
        String tuikuanWXAmount = respStr[11];
        String xiaofeiZFBSum = respStr[12];
        String xiaofeiZFBAmount = respStr[13];
        String chexiaoZFBSum = respStr[14];
        String chexiaoZFBAmount = respStr[15];
        String tuikuanZFBSum = respStr[16];
        String tuikuanZFBAmount = respStr[17];
        String QQxiaofeiSum = respStr[18];
        String QQxiaofeiAmount = respStr[19];
        String QQchexiaoSum = respStr[20];
        String QQchexiaoAmount = respStr[21];
        String QQtuihuoSum = respStr[22];
        String QQtuihuoAmount = respStr[23];
        String yinlianxiaofeiSum = respStr[24];
        String yinlianxiaofeiAmount = respStr[25];
        String yinlianchexiaoSum = respStr[26];
        String yinlianchexiaoAmount = respStr[27];
        String yinlianthSum = respStr[28];
        String yinlianthAmount = respStr[29];

        // For each group the count subtotal adds all three counts, while the amount subtotal
        // subtracts the second and third amounts from the first; e.g. counts 5, 1, 2 and amounts
        // 100.00, 20.00, 10.50 give 8 and 69.50.
        int xiaoji_total =
                Integer.parseInt(xiaofeiSum) + Integer.parseInt(chexiaoSum);//交易笔数小计
        int xiaoji_total1 = Integer.parseInt(tuihuoSum);//交易笔数小计
        BigDecimal amtxiaoji_total =
                new BigDecimal(xiaofeiAmount).subtract(new BigDecimal(chexiaoAmount));//交易金额小计
        BigDecimal amtxiaoji_total1 = new BigDecimal(tuihuoAmount);//交易金额小计
        // The first group is built in two halves, the first two kinds and then the third, and
        // joined here to the same add-counts, subtract-amounts result as the other groups.
        int xiaoji_total2 =
                (xiaoji_total + xiaoji_total1);
        BigDecimal amtxiaoji_total2 =
                (amtxiaoji_total.subtract(amtxiaoji_total1));

        int xiaoji_total4 =
                Integer.parseInt(xiaofeiWXSum) + Integer.parseInt(chexiaoWXSum) + Integer.parseInt(tuikuanWXSum);//交易笔数小计
        BigDecimal amtxiaoji_total4 =
                new BigDecimal(xiaofeiWXAmount).subtract(new BigDecimal(chexiaoWXAmount)).subtract(new BigDecimal(tuikuanWXAmount));//交易金额小计

        int xiaoji_total6 =
                Integer.parseInt(xiaofeiZFBSum) + Integer.parseInt(chexiaoZFBSum) + Integer.parseInt(tuikuanZFBSum);//交易笔数小计
        BigDecimal amtxiaoji_total6 =
                new BigDecimal(xiaofeiZFBAmount).subtract(new BigDecimal(chexiaoZFBAmount)).subtract(new BigDecimal(tuikuanZFBAmount));//交易金额小计

        int xiaoji_total7 =
                //交易笔数小计
                Integer.parseInt(yinlianxiaofeiSum) + Integer.parseInt(yinlianchexiaoSum) + Integer.parseInt(yinlianthSum);
        BigDecimal amtxiaoji_total7 =
                //交易金额小计
                new BigDecimal(yinlianxiaofeiAmount).subtract(new BigDecimal(yinlianchexiaoAmount)).subtract(new BigDecimal(yinlianthAmount));

        int xiaoji_total8 =
                Integer.parseInt(QQxiaofeiSum) + Integer.parseInt(QQchexiaoSum) + Integer.parseInt(QQtuihuoSum);//交易笔数小计
        BigDecimal amtxiaoji_total8 =
                new BigDecimal(QQxiaofeiAmount).subtract(new BigDecimal(QQchexiaoAmount)).subtract(new BigDecimal(QQtuihuoAmount));//交易金额小计

        // Each array element is one printed line with "type" 0 and a text "value"; only the first
        // two lines also set "font" and "align".
        JSONArray json = new JSONArray();
        try {


            json.put(new JSONObject()
                    .put("type", 0)
                    .put("font", 1)
                    .put("align", 1)
                    .put("value", "中国农业银行交易总计结算单"));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("font", 1)
                    .put("align", 0)
                    .put("value", "商户名称：" + ParamsUtil.getString(AppParam.System.shopName)));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "商户编号：" + ParamsUtil.getString(AppParam.System.shopId)));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "终端编号：" + ParamsUtil.getString(AppParam.System.posId)));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "款 台 号：" + ParamsUtil.getString(AppParam.System.countno)));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "打印时间：" + TimeUtils.getTimeNow()));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "类型/TYPE---笔数/SUM---金额/AMT"));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "------------------------------"));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "消费      " + xiaofeiSum + "    " + xiaofeiAmount));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "撤销      " + chexiaoSum + "    " + chexiaoAmount));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "退货      " + tuihuoSum + "    " + tuihuoAmount));
            // Counts and amounts of single kinds are printed as received, but subtotals go through
            // %.2f, which rounds the BigDecimal half-up to two decimals.
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "小计      " + xiaoji_total2 + "    " + String.format("%.2f", amtxiaoji_total2)));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "------------------------------"));


            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "微信对平"));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "消费      " + xiaofeiWXSum + "    " + xiaofeiWXAmount));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "撤销      " + chexiaoWXSum + "    " + chexiaoWXAmount));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "退款      " + tuikuanWXSum + "    " + tuikuanWXAmount));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "小计      " + xiaoji_total4 + "    " + String.format("%.2f", amtxiaoji_total4)));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "------------------------------"));


            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "支付宝对平"));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "消费      " + xiaofeiZFBSum + "    " + xiaofeiZFBAmount));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "撤销      " + chexiaoZFBSum + "    " + chexiaoZFBAmount));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "退款      " + tuikuanZFBSum + "    " + tuikuanZFBAmount));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "小计      " + xiaoji_total6 + "    " + String.format("%.2f", amtxiaoji_total6)));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "------------------------------"));


            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "银联条码对平"));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "消费      " + yinlianxiaofeiSum + "    " + yinlianxiaofeiAmount));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "撤销      " + yinlianchexiaoSum + "    " + yinlianchexiaoAmount));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "退款      " + yinlianthSum + "    " + yinlianthAmount));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "小计      " + xiaoji_total7 + "    " + String.format("%.2f", amtxiaoji_total7)));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "------------------------------"));


            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "QQ条码对平"));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "消费      " + QQxiaofeiSum + "    " + QQxiaofeiAmount));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "撤销      " + QQchexiaoSum + "    " + QQchexiaoAmount));
            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "退款      " + QQtuihuoSum + "    " + QQtuihuoAmount));

            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "小计      " + xiaoji_total8 + "    " + String.format("%.2f", amtxiaoji_total8)));

            json.put(new JSONObject()
                    .put("type", 0)
                    .put("value", "----------X----------X---------\n"));
        } catch (JSONException e) {
            // On a JSONException only the stack trace is logged; the lines already added are still
            // sent to the printer.
            e.printStackTrace();
        }
        PrinterBean printerBean = new PrinterBean();
        // Print type 9 and print number 1 are passed through unchanged to PrinterActivity, whose
        // result arrives under RESCODE_PRINT and is left to the base class.
        printerBean.setPrintType(9);
        printerBean.setPrintNum(1);
        printerBean.setJsonData(json.toString());
        Intent intent = new Intent(MisbSettleActivity.this, PrinterActivity.class);
        intent.putExtra("PRINTERBEAN", printerBean);
        startActivity(intent, RESCODE_PRINT);
    }


    /**
     * Handles only the communication result. On RESULT_OK the returned CommBean replaces the field
     * so unPacket can read the reply; a missing bean or any other result code sets field 44 to a
     * message and finishes as cancelled. Other request codes reach only the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_COMM_BMP) {
            if (resultCode == RESULT_OK) {
                // Relies on RESULT_OK coming with an Intent; the bean inside is the one holding
                // the receive data.
                this.commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }
}
