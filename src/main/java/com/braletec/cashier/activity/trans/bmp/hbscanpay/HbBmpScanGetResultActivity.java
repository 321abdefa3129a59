/*
 * Checks the stored-transaction limit and loads the saved record for the pending scan-code order
 * from the previous screen's bean. It then sends a query packet built from that bean and reads the
 * reply, retrying on failed exchanges and, when allowed, polling every 3 s while the host reports
 * the payment as unfinished. On a 00 reply it copies the result into the stored record, marks it
 * done and opens the receipt printer. The steps share pubBean, water and commBean, so the check
 * step must run before the query step, and the query step before the record-update step.
 */
package com.braletec.cashier.activity.trans.bmp.hbscanpay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.BmpTlv;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 查询扫码支付结果
 */
public class HbBmpScanGetResultActivity extends CommunicateActivity {
    private String TAG = HbBmpScanGetResultActivity.class.getSimpleName();

    /**
     * Request code for the communication screen; onActivityResult only acts on this code, and the
     * print screen's result passes straight to the superclass.
     */
    private static int RESCODE_COMM = 0;
    private static int RESCODE_PRINT_WATER = RESCODE_COMM + 1;

    private Water water;

    /**
     * When false, a reply marked unfinished ends the query at once instead of sleeping and asking
     * again.
     */
    private boolean isContinue;

    /**
     * Set only after setPacket has put a packed request into commBean, so the async step does not
     * send when packing failed.
     */
    private boolean packetReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        // The caller passes false for a one-shot query; when the extra is absent, polling is on.
        super.initDataBeforeSteps();

        //是否继续循环查询的标志
        isContinue = getIntent().getBooleanExtra("isContinue", true);
    }

    @Override
    protected void addTxnSteps() {
        // 交易前检查
        addStep(new Runnable() {
            public void run() {
                // 流水满限制
                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar c = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                //删除超过保存天数的流水，默认7天
                c.add(Calendar.DAY_OF_MONTH, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(sdf.format(c.getTime()));
                // Full means the count has reached the limit; with a limit of 500 and 500 stored
                // records the query is refused.
                if (maxCount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(HbBmpScanGetResultActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                // The query needs the bean of the order being checked; without it there is no
                // invoice to find the stored record by.
                if (oldPubBean != null) {
                    pubBean = oldPubBean;
                    LoggerUtils.i("oldPubBean trace:" + pubBean.getTraceNo());
                    LoggerUtils.i("oldPubBean invoice:" + pubBean.getInvoice());
                    try {
                        // If the record is missing or the lookup throws, the query ends here
                        // as failed, before anything is sent.
                        water = findWaterByInvoice(pubBean.getInvoice());
                        LoggerUtils.i("find water Id:" + water.getId());
                        LoggerUtils.i("find water invoice:" + water.getInvoice());
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show(HbBmpScanGetResultActivity.this, "交易失败");
                        finish(RESULT_CANCELED);
                        return;
                    }
                } else {
                    LoggerUtils.e("oldPubBean is null !");
                    ToastUtils.show(HbBmpScanGetResultActivity.this, "交易失败");
                    finish(RESULT_CANCELED);
                    return;
                }
            }
        });

        addAsyncStep(
                new Runnable() {
                    // setPacket already calls finish on its failure paths, so this step only
                    // returns when the packet is not ready.
                    public void run() {
                        setPacket();
                        if (!packetReady) {
                            return;
                        }
                        if (!commAndWaitForResult()) {
                            finish(RESULT_CANCELED);
                            return;
                        }
                    }
                });

        addStep(new Runnable() {
            public void run() {
                try {
                    // The bean now holds the fields filled from the reply by unPacket, and they
                    // are copied onto the stored record before it is marked.
                    TransBaseActivity.pubBeanToWater(water, pubBean);

                    // Status 1 and send flag 1 mark the transaction as completed and reported. Any
                    // exception in this block is only printed, so the receipt is still printed
                    // even if the record update fails.
                    pubBean.setStatus(1);
                    water.setStatus(1);
                    water.setSendFlag(1);
                    LoggerUtils.i("updateWater Id:" + water.getId());
                    LoggerUtils.i("updateWater invoice:" + water.getInvoice());
                    updateWater(water);
                    ToastUtils.show(HbBmpScanGetResultActivity.this, "交易成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                PrinterBean printerBean = new PrinterBean();
                printerBean.setPubBean(pubBean);
                //小票类型 二维码
                printerBean.setPrintType(8);
                //小票打印份数
                printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                Intent printerIntent = new Intent(HbBmpScanGetResultActivity.this, PrinterActivity.class);
                printerIntent.putExtra("PRINTERBEAN", printerBean);
                startActivity(printerIntent, RESCODE_PRINT_WATER);
            }
        });
    }


    private void setPacket() {
        byte[] data;
        int msgId;
        // Each pay type has its own query message ID: WeChat 0x32, Alipay 0x34, UnionPay 0x48; any
        // other type is rejected before packing.
        if (AppConstant.PAYTYPE_WECHATPAY == pubBean.getPayType()) {
            msgId = 0x32;
        } else if (AppConstant.PAYTYPE_ALIPAY == pubBean.getPayType()) {
            msgId = 0x34;
        } else if (AppConstant.PAYTYPE_UNIONPAY == pubBean.getPayType()) {
            msgId = 0x48;
        } else {
            // setPacket is called from the async step, so the message goes through
            // toastOnUiThread.
            ToastUtils.toastOnUiThread(HbBmpScanGetResultActivity.this, "数据有误");
            finish(RESULT_CANCELED);
            return;
        }

        BmpTlv tlv = new BmpTlv();
        try {
            // Field 001 carries the fixed value E, and the other fields repeat the amount, trace,
            // terminal, merchant and order number of the original order.
            tlv.addStrData("001", "E");
            tlv.addStrData("004", pubBean.getAmountField());
            tlv.addStrData("011", pubBean.getBmpTraceNo());
            tlv.addStrData("041", pubBean.getPosID());
            tlv.addStrData("042", pubBean.getShopID());
            tlv.addStrData("801", pubBean.getCodeOrderNo());
            //打包
            data = tlv.pack((byte) msgId, true);

            commBean.setSendData(data);
            packetReady = true;
        } catch (Exception e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
            return;
        }

    }

    private void unPacket() {
        BmpTlv rTlv = new BmpTlv();
        // The received data is held as a hex string and is turned back into bytes before parsing.
        byte[] rData = BytesUtils.hexStringToBytes(commBean.getRecvData());

        try {
            // The call passes start 5 and count rData.length - 13, so for a 40-byte reply 27 bytes
            // from index 5 are parsed. If parsing throws, the preset failure code from
            // commAndWaitForResult stays in the bean.
            rTlv.parseRecvTlv(BytesUtils.subBytes(rData, 5, rData.length - 5 - 8));
        } catch (Exception e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
            return;
        }

        // 取出其他信息
        String rTlv039 = rTlv.getTLVFieldData("039"); // 39域
        String rTlv044 = rTlv.getTLVFieldData("044"); // 返回信息（错误信息）
        pubBean.setResCode(rTlv039);
        pubBean.setField44(rTlv044);

        String rTlv068 = rTlv.getTLVFieldData("068"); // 用户标识
        Log.d(TAG, "用户标识:rTlv068:" + rTlv068);
        String rTlv069 = rTlv.getTLVFieldData("069"); // 用户是否关注公众账号
        Log.d(TAG, "用户是否关注公众账号:rTlv069:" + rTlv069);
        String rTlv070 = rTlv.getTLVFieldData("070"); // 微信交易类型
        Log.d(TAG, "微信交易类型:rTlv070:" + rTlv070);
        String rTlv071 = rTlv.getTLVFieldData("071"); // 付款银行
        Log.d(TAG, "付款银行:rTlv071:" + rTlv071);
        String rTlv072 = rTlv.getTLVFieldData("072"); // 总金额
        Log.d(TAG, "总金额:rTlv072:" + rTlv072);
        // Field 072 is parsed before 073, so the real amount below is computed from the new total.
        // A value that is not a number is ignored and the old amount is kept.
        if (null != rTlv072 && rTlv072.length() > 0) {
            try {
                pubBean.setAmount(Long.valueOf(rTlv072));
            } catch (Exception e) {
            }
        }
        String rTlv073 = rTlv.getTLVFieldData("073"); //  现金券金额
        Log.d(TAG, "现金券金额:rTlv073:" + rTlv073);
        if (null != rTlv073 && rTlv073.length() > 0) {
            try {
                pubBean.setPreAmount(Long.valueOf(rTlv073));
                //实收金额
                pubBean.setRealAmount(pubBean.getAmount() - Long.valueOf(rTlv073));
            } catch (Exception e) {
            }
        }
        String rTlv074 = rTlv.getTLVFieldData("074"); // 货币种类
        Log.d(TAG, "货币种类:rTlv074:" + rTlv074);
        String rTlv075 = rTlv.getTLVFieldData("075"); // 支付完成时间
        Log.d(TAG, "支付完成时间:rTlv075:" + rTlv075);

        // Only a 14-character value is split, the first 8 characters going to the date and the
        // last 6 to the time; any other length leaves both unchanged.
        if (null != rTlv075 && rTlv075.length() == 14) {
            pubBean.setDate(rTlv075.substring(0, 8));
            pubBean.setTime(rTlv075.substring(8, 14));
        }
        String rTlv801 = rTlv.getTLVFieldData("801"); // 订单号(商户的)
        Log.d(TAG, "订单号:rTlv801:" + rTlv801);
        // The order number is replaced with whatever field 801 returned, even when that value is
        // empty or absent.
        pubBean.setCodeOrderNo(rTlv801);
        String rTlv803 = rTlv.getTLVFieldData("803"); // 微信订单号
        Log.d(TAG, "微信订单号:rTlv803:" + rTlv803);
    }

    private boolean commAndWaitForResult() {
        // Only failed exchanges use up these three attempts; an unfinished reply with isContinue
        // true sleeps and loops without counting, so polling goes on until the reply changes or
        // mContext becomes null.
        int tmpCount = 3;
        while (tmpCount > 0) {
            if (mContext == null)
                break;

            // 清空接收到的数据
            commBean.setRecvData("");

            // 发送并接收数据
            boolean isSucc = commSendAndRecv();
            if (!isSucc) {
                tmpCount--;
                continue;
            }

            // A failure code is preset so that a reply missing or failing to parse its result
            // fields reads as failed, not as a leftover value.
            pubBean.setResCode("FF");
            pubBean.setField44("交易失败");
            // 开始顺序解析报文里的内容
            unPacket();

            // 返回码为00表示成功，44域以05开头表示未完成，继续查询
            if ("00".equals(pubBean.getResCode())) {
                return true;
            } else if (null != pubBean.getField44() && pubBean.getField44().startsWith("05")) {
                // 未完成，暂停3S后继续查询
                if (!isContinue) {
                    return false;
                }
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    ;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                // The returned CommBean replaces the one in use, and unPacket reads its received
                // data from it.
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(HbBmpScanGetResultActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(HbBmpScanGetResultActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }

}
