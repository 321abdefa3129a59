package com.braletec.cashier.activity.trans.bmp.hbscanpay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.GetPayCodeActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.activity.trans.common.ShowTextActivity;
import com.braletec.cashier.bean.BmpTlv;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

/**
 * 条码订单查询
 * 扫描或输入订单号，按订单号向 BMP 查询订单状态和明细（消息类别 E），显示明细，支付成功的订单可打印凭条。
 */
public class HbBmpScanPayDetailsActivity extends TransBaseActivity {
    private String TAG = HbBmpScanPayDetailsActivity.class.getSimpleName();

    private static int RESCODE_COMM = 0;
    private static int RESCODE_INPUT_TEXT = 1;
    private static int RESCODE_SHOW_MSG = 2;
    private static int RESCODE_PRINT_WATER = 3;

    private CommBean commBean;
    private Water water;
    private String payBank;
    private String wxOrderNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                commBean = new CommBean();
                initPubBean();
                if (pubBean.getBmpTraceNo().length() < 20) {
                    pubBean.setBmpTraceNo(StringUtils.paddingString(pubBean.getBmpTraceNo(), 20, "20", 0));
                }
                pubBean.setTransType(AppConstant.TransType.SCAN_PAY);
                pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
            }
        });

        // 输入订单号
        addStep(new Runnable() {
            @Override
            public void run() {
                TextMsgBean textMsgBean = new TextMsgBean("条码订单查询", "请扫描或输入订单号", false);
                if (ParamsUtil.getInt(AppParam.System.firmPosType) == 0 || ParamsUtil.getInt(AppParam.System.firmPosType) == 1
                        || ParamsUtil.getInt(AppParam.System.firmPosType) == 2 || ParamsUtil.getInt(AppParam.System.firmPosType) == 3) {//带扫码功能
                    textMsgBean.setAutoScan(true);
                    textMsgBean.setAutoReturn(true);
                }
                Intent intent = new Intent(HbBmpScanPayDetailsActivity.this, GetPayCodeActivity.class);
                intent.putExtra("TEXTMSGBEAN", textMsgBean);
                startActivity(intent, RESCODE_INPUT_TEXT);
            }
        });

        // 本地流水
        addStep(new Runnable() {
            @Override
            public void run() {
                String order = pubBean.getCodeOrderNo();
                LoggerUtils.d("order:" + order);
                try {
                    water = findWaterByCodeOrderNo(order);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (water != null) {
                    // 查询使用原交易的流水号
                    waterToPubBean(water, pubBean);
                    LoggerUtils.i("find water invoice:" + water.getInvoice());
                }
                // 钱包类型：订单号第 13 位 8 微信、7 支付宝、6 银联
                if (pubBean.getPayType() != AppConstant.PAYTYPE_WECHATPAY && pubBean.getPayType() != AppConstant.PAYTYPE_ALIPAY && pubBean.getPayType() != AppConstant.PAYTYPE_UNIONPAY
                        && order.length() == 16) {
                    char payType = order.charAt(12);
                    if (payType == '8') {
                        pubBean.setTransType(AppConstant.TransType.SCAN_PAY_WEIXIN);
                        pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                    } else if (payType == '7') {
                        pubBean.setTransType(AppConstant.TransType.SCAN_PAY_ZHIFUBAO);
                        pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                    } else if (payType == '6') {
                        pubBean.setTransType(AppConstant.TransType.SCAN_PAY_YINLIAN);
                        pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                    }
                }
                if (pubBean.getAmount() == null) {
                    pubBean.setAmount(0L);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // 打包
                if (!setPacket()) {
                    return;
                }
                addTraceNo();
                // 通讯
                Intent intent = new Intent(HbBmpScanPayDetailsActivity.this, CommunicateActivity.class);
                commBean.setIp(ParamsUtil.getString("hostScanIp"));
                commBean.setPort(ParamsUtil.getInt("hostScanPort"));
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // 解包
                unPacket();
            }
        });

        // 显示订单明细
        addStep(new Runnable() {
            @Override
            public void run() {
                boolean isPaid = "00".equals(pubBean.getResCode());
                if (isPaid && water != null && water.getStatus() != null && water.getStatus() == 0) {
                    try {
                        pubBeanToWater(water, pubBean);
                        water.setStatus(1);
                        water.setSendFlag(1);
                        updateWater(water);
                        LoggerUtils.i("updateWater invoice:" + water.getInvoice());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                TextMsgBean textMsgBean = new TextMsgBean("条码订单查询", isPaid ? "交易成功，确认打印凭条" : "订单未支付", false, isPaid);
                textMsgBean.setContent(getDetails(isPaid));
                Intent intent = new Intent(HbBmpScanPayDetailsActivity.this, ShowTextActivity.class);
                intent.putExtra("TEXTMSGBEAN", textMsgBean);
                startActivity(intent, RESCODE_SHOW_MSG);
            }
        });

        // 打印
        addStep(new Runnable() {
            @Override
            public void run() {
                if (!"00".equals(pubBean.getResCode())) {
                    return;
                }
                PrinterBean printerBean = new PrinterBean();
                printerBean.setPubBean(pubBean);
                printerBean.setPrintType(AppConstant.PrinterStatus.PRINT_RECORD);
                printerBean.setReprint(true);
                printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                Intent intent = new Intent(HbBmpScanPayDetailsActivity.this, PrinterActivity.class);
                intent.putExtra("PRINTERBEAN", printerBean);
                startActivity(intent, RESCODE_PRINT_WATER);
            }
        });
    }

    private boolean setPacket() {
        int msgId;
        // 每种钱包使用各自的消息类型
        if (AppConstant.PAYTYPE_WECHATPAY == pubBean.getPayType()) {
            msgId = 0x32;
        } else if (AppConstant.PAYTYPE_ALIPAY == pubBean.getPayType()) {
            msgId = 0x34;
        } else if (AppConstant.PAYTYPE_UNIONPAY == pubBean.getPayType()) {
            msgId = 0x48;
        } else {
            ToastUtils.toastOnUiThread(HbBmpScanPayDetailsActivity.this, "错误的订单号");
            pubBean.setField44("错误的订单号");
            finish(RESULT_CANCELED);
            return false;
        }

        try {
            BmpTlv tlv = new BmpTlv();
            // 001 消息类别 E 查询
            tlv.addStrData("001", "E");
            tlv.addStrData("004", pubBean.getAmountField());
            tlv.addStrData("011", pubBean.getBmpTraceNo());
            tlv.addStrData("041", pubBean.getPosID());
            tlv.addStrData("042", pubBean.getShopID());
            tlv.addStrData("801", pubBean.getCodeOrderNo());
            commBean.setSendData(tlv.pack((byte) msgId, true));
        } catch (Exception e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
            return false;
        }
        return true;
    }

    private void unPacket() {
        BmpTlv rTlv = new BmpTlv();
        byte[] rData = BytesUtils.hexStringToBytes(commBean.getRecvData());
        try {
            // 去掉前 5 字节和后 8 字节 MAC
            rTlv.parseRecvTlv(BytesUtils.subBytes(rData, 5, rData.length - 5 - 8));
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(HbBmpScanPayDetailsActivity.this, "返回数据有误！");
            finish(RESULT_CANCELED);
            return;
        }

        String rTlv039 = rTlv.getTLVFieldData("039");
        String rTlv044 = rTlv.getTLVFieldData("044");
        pubBean.setResCode(rTlv039);
        pubBean.setField44(rTlv044);

        if ("00".equals(rTlv039)) {
            pubBean.setField44("交易成功");
        } else if (rTlv044 != null && rTlv044.startsWith("05")) {
            // 订单未完成
            pubBean.setResCode("05");
        } else {
            if ("81".equals(rTlv039)) {
                ParamsUtil.setBoolean(AppParam.System.isLogin, false);
            }
            ToastUtils.toastOnUiThread(HbBmpScanPayDetailsActivity.this, rTlv039 + (StringUtils.isEmpty(rTlv044) ? "查询失败" : rTlv044));
            finish(RESULT_CANCELED);
            return;
        }

        payBank = rTlv.getTLVFieldData("071"); // 付款银行
        Log.d(TAG, "付款银行:rTlv071:" + payBank);
        String rTlv072 = rTlv.getTLVFieldData("072"); // 总金额
        Log.d(TAG, "总金额:rTlv072:" + rTlv072);
        if (!StringUtils.isEmpty(rTlv072)) {
            try {
                pubBean.setAmount(Long.valueOf(rTlv072));
            } catch (Exception e) {
            }
        }
        String rTlv073 = rTlv.getTLVFieldData("073"); // 现金券金额
        Log.d(TAG, "现金券金额:rTlv073:" + rTlv073);
        if (!StringUtils.isEmpty(rTlv073)) {
            try {
                pubBean.setPreAmount(Long.valueOf(rTlv073));
                pubBean.setRealAmount(pubBean.getAmount() - Long.valueOf(rTlv073));
            } catch (Exception e) {
            }
        }
        String rTlv075 = rTlv.getTLVFieldData("075"); // 支付完成时间
        Log.d(TAG, "支付完成时间:rTlv075:" + rTlv075);
        if (rTlv075 != null && rTlv075.length() == 14) {
            pubBean.setDate(rTlv075.substring(0, 8));
            pubBean.setTime(rTlv075.substring(8, 14));
        }
        String rTlv801 = rTlv.getTLVFieldData("801"); // 订单号
        if (!StringUtils.isEmpty(rTlv801)) {
            pubBean.setCodeOrderNo(rTlv801);
        }
        wxOrderNo = rTlv.getTLVFieldData("803"); // 微信订单号
        Log.d(TAG, "微信订单号:rTlv803:" + wxOrderNo);
    }

    private String getDetails(boolean isPaid) {
        StringBuilder sb = new StringBuilder();
        sb.append("订单号：").append(pubBean.getCodeOrderNo()).append("\n");
        String payName = "扫码支付";
        if (pubBean.getPayType() == AppConstant.PAYTYPE_WECHATPAY) {
            payName = "微信";
        } else if (pubBean.getPayType() == AppConstant.PAYTYPE_ALIPAY) {
            payName = "支付宝";
        } else if (pubBean.getPayType() == AppConstant.PAYTYPE_UNIONPAY) {
            payName = "银联二维码";
        }
        sb.append("支付方式：").append(payName).append("\n");
        sb.append("订单状态：").append(isPaid ? "支付成功" : "未支付").append("\n");
        sb.append("订单金额：").append(FormatUtils.formatAmount(pubBean.getAmountField())).append("\n");
        if (pubBean.getPreAmount() != null) {
            sb.append("优惠金额：").append(FormatUtils.formatAmount(pubBean.getPreAmountField())).append("\n");
        }
        if (pubBean.getRealAmount() != null) {
            sb.append("实付金额：").append(FormatUtils.formatAmount(pubBean.getRealAmountField())).append("\n");
        }
        if (isPaid) {
            sb.append("支付时间：").append(pubBean.getDate()).append(" ").append(pubBean.getTime()).append("\n");
        }
        if (!StringUtils.isEmpty(payBank)) {
            sb.append("付款银行：").append(payBank).append("\n");
        }
        if (!StringUtils.isEmpty(wxOrderNo)) {
            sb.append("渠道订单号：").append(wxOrderNo).append("\n");
        }
        if (water != null) {
            sb.append("凭证号：").append(water.getInvoice());
        }
        return sb.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_INPUT_TEXT) {
            if (resultCode == RESULT_OK) {
                TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null && !StringUtils.isEmpty(textMsgBean.getContent())) {
                    pubBean.setCodeOrderNo(textMsgBean.getContent().trim());
                } else {
                    ToastUtils.show(HbBmpScanPayDetailsActivity.this, "订单号为空");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(HbBmpScanPayDetailsActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(HbBmpScanPayDetailsActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(HbBmpScanPayDetailsActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_SHOW_MSG) {
            // 未支付的订单或不打印时结束
            if (resultCode != RESULT_OK || !"00".equals(pubBean.getResCode())) {
                finish(RESULT_OK);
            }
        }
    }
}
