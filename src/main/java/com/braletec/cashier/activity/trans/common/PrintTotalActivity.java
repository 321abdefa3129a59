/*
 * Prints a summary of transaction counts and amounts for each payment channel. Its single step
 * either reloads totals saved by an earlier run or recounts them from stored transaction records,
 * optionally limited to a date range given in the intent, and may save the fresh counts for a
 * later reprint. The counters are instance fields shared between getTotalData, which fills them,
 * and printTotal, which turns them into a JSON list of receipt lines handed to PrinterActivity
 * inside a PrinterBean. The intent extras printFlag, startTime and endTime steer both phases, and
 * the code relies on onCreate having read them before the step runs.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintTotalActivity extends TransBaseActivity {
    /**
     * Records loaded by getWaters, replaced on every call; stays an empty list when a date string
     * fails to parse.
     */
    private List<Water> waters;
    // 1-统计并保存汇总，2-打印已保存的汇总
    private String printFlag = "0";
    /**
     * Each count includes refunds and voids as well as payments, while each amount is a net value
     * with reversals subtracted, so an amount can be negative.
     */
    private int bankNum;// 刷卡笔数
    private long bankAmt;// 刷卡金额
    private int wechatNum;// 微信笔数
    private long wechatAmt;// 微信金额
    private int alipayNum;// 支付宝笔数
    private long alipayAmt;// 支付宝金额
    private int unionNum;// 银联笔数
    private long unionAmt;// 银联金额
    private int qbcpNum;// 数字人民币笔数
    private long qbcpAmt;// 数字人民币金额
    private int precardNum;// 储值卡笔数
    private long precardAmt;// 储值卡金额
    /**
     * The totals are sums of the six channel counters above, not a separate tally of the records.
     */
    private int totalNum;// 总笔数
    private long totalAmt;// 总金额
    /**
     * Optional range bounds in yyyy-MM-dd form; the range is used for the query and printed only
     * when both are non-empty.
     */
    private String startTime;
    private String endTime;

    /**
     * Request code for the printer launch; onActivityResult here does not branch on it.
     */
    private static int RESCODE_PRINT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing extras come back as null; a null start or end time simply means no date range.
        printFlag = getIntent().getStringExtra("printFlag");
        startTime = getIntent().getStringExtra("startTime");
        endTime = getIntent().getStringExtra("endTime");
        LoggerUtils.d("PrintTotalActivity: startTime" + startTime + ", endTime:" + endTime + ", printFlag:" + printFlag);
        // Any value other than "1" or "2", including this default, recounts the records without
        // saving them.
        if (printFlag == null)
            printFlag = "0";
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                printTotal();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getWaters() {
        waters = new ArrayList<>();
        try {
            if(!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)){
                // SimpleDateFormat is lenient by default, so an out-of-range day or month rolls
                // over into a later date instead of failing to parse.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date start = simpleDateFormat.parse(startTime);
                Date end = simpleDateFormat.parse(endTime);
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyyMMdd");
                // Each bound is reformatted from yyyy-MM-dd to the same day in yyyyMMdd form
                // before being passed to the query.
                waters = WaterDb.findWaters(null, null, simpleDateFormat2.format(start), simpleDateFormat2.format(end), "ID");
            }else {
                // Without a full range, every record is fetched, with the same trailing "ID"
                // argument as the ranged query.
                waters = WaterDb.findWaters(null, null, null, null, "ID");
            }
        } catch (ParseException p) {
          p.printStackTrace();
        }
        LoggerUtils.d("waterService getWaterCount:" + WaterDb.getWaterCount());
        LoggerUtils.d("newWaters size:" + waters.size());
    }

    // 获取汇总
    private void getTotalData() {
        //初始化变量
        bankNum = 0;// 刷卡笔数
        // Every counter is zeroed first so a repeated call never adds onto earlier totals.
        bankAmt = 0;// 刷卡金额
        wechatNum = 0;// 微信笔数
        wechatAmt = 0;// 微信金额
        alipayNum = 0;// 支付宝笔数
        alipayAmt = 0;// 支付宝金额
        unionNum = 0;// 银联笔数
        unionAmt = 0;// 银联金额
        qbcpNum = 0;// 数字人民币笔数
        qbcpAmt = 0;// 数字人民币金额
        precardNum = 0;// 储值卡笔数
        precardAmt = 0;// 储值卡金额
        totalNum = 0;// 总笔数
        totalAmt = 0;// 总金额

        // 读取已保存的汇总数据
        if ("2".equals(printFlag)) {
            // Flag "2" reprints the summary saved by an earlier flag-"1" run: every counter,
            // totals included, comes from the stored parameters, falling back to 0 for a key that
            // was never written, and no records are read.
            bankNum = ParamsUtil.getInt(AppParam.Settle.bankNum, 0);
            bankAmt = ParamsUtil.getLong(AppParam.Settle.bankAmt, 0);
            wechatNum = ParamsUtil.getInt(AppParam.Settle.wechatNum, 0);
            wechatAmt = ParamsUtil.getLong(AppParam.Settle.wechatAmt, 0);
            alipayNum = ParamsUtil.getInt(AppParam.Settle.alipayNum, 0);
            alipayAmt = ParamsUtil.getLong(AppParam.Settle.alipayAmt, 0);
            unionNum = ParamsUtil.getInt(AppParam.Settle.unionNum, 0);
            unionAmt = ParamsUtil.getLong(AppParam.Settle.unionAmt, 0);
            qbcpNum = ParamsUtil.getInt(AppParam.Settle.qbcpNum, 0);
            qbcpAmt = ParamsUtil.getLong(AppParam.Settle.qbcpAmt, 0);
            precardNum = ParamsUtil.getInt(AppParam.Settle.precardNum, 0);
            precardAmt = ParamsUtil.getLong(AppParam.Settle.precardAmt, 0);
            totalNum = ParamsUtil.getInt(AppParam.Settle.totalNum, 0);
            totalAmt = ParamsUtil.getLong(AppParam.Settle.totalAmt, 0);
            return;
        }

        // Otherwise the counters are rebuilt from the records; this covers flags "0" and "1".
        getWaters();
        for (int i = 0; i < waters.size(); i++) {
            Water water = waters.get(i);
            // Records with a status of zero or below are left out of every counter.
            if (water.getStatus() <= 0)
                continue;
            // The stored type is used as an ordinal into TransType, so it must follow the enum's
            // declaration order; a value outside 0 to values().length - 1 throws
            // ArrayIndexOutOfBoundsException, which nothing here catches.
            AppConstant.TransType transType = AppConstant.TransType.values()[water.getTransType()];
            // Each branch adds one to its channel's count whatever the direction, while payments
            // add the amount and reversals subtract it. For example, a card sale of 1000 and a
            // refund of 300 leave bankNum at 2 and bankAmt at 700. Types matched by no branch are
            // not counted.
            if ((AppConstant.TransType.SALE == transType)
                    || (AppConstant.TransType.INSTALMENT == transType)) {
                bankNum++;
                bankAmt += water.getAmount();
            } else if ((AppConstant.TransType.VOID == transType)
                    || (AppConstant.TransType.REFUND == transType)
                    || (AppConstant.TransType.INSTALMENTVOID == transType)) {
                bankNum++;
                bankAmt -= water.getAmount();
            } else if ((AppConstant.TransType.SCAN_PAY_BILL_WEIXIN == transType)
                    || (AppConstant.TransType.SCAN_PAY_WEIXIN == transType)
                    || (AppConstant.TransType.ZH_WEIXIN_BILL == transType)
                    || (AppConstant.TransType.ZH_WEIXIN_SCAN == transType)) {
                wechatNum++;
                wechatAmt += water.getAmount();
            } else if ((AppConstant.TransType.SCAN_WEIXIN_REFUND == transType)
                    || (AppConstant.TransType.ZH_WEIXIN_REFUND == transType)) {
                wechatNum++;
                wechatAmt -= water.getAmount();
            } else if ((AppConstant.TransType.SCAN_PAY_BILL_ZHIFUBAO == transType)
                    || (AppConstant.TransType.SCAN_PAY_ZHIFUBAO == transType)
                    || (AppConstant.TransType.ZH_ALIPAY_BILL == transType)
                    || (AppConstant.TransType.ZH_ALIPAY_SCAN == transType)) {
                alipayNum++;
                alipayAmt += water.getAmount();
            } else if ((AppConstant.TransType.SCAN_ZHIFUBAO_REFUND == transType)
                    || (AppConstant.TransType.ZH_ALIPAY_REFUND == transType)) {
                alipayNum++;
                alipayAmt -= water.getAmount();
            } else if ((AppConstant.TransType.SCAN_PAY_YINLIAN == transType)
                    || (AppConstant.TransType.ZH_YINLIAN_BILL == transType)
                    || (AppConstant.TransType.ZH_YINLIAN_SCAN == transType)) {
                unionNum++;
                unionAmt += water.getAmount();
            } else if ((AppConstant.TransType.SCAN_YINLIAN_REFUND == transType)
                    || (AppConstant.TransType.ZH_YINLIAN_REFUND == transType)) {
                unionNum++;
                unionAmt -= water.getAmount();
            } else if ((AppConstant.TransType.ZH_QBCP_BILL == transType)
                    || (AppConstant.TransType.ZH_QBCP_SCAN == transType)) {
                qbcpNum++;
                qbcpAmt += water.getAmount();
            } else if (AppConstant.TransType.ZH_QBCP_REFUND == transType) {
                qbcpNum++;
                qbcpAmt -= water.getAmount();
            } else if (AppConstant.TransType.PRE_SALE == transType) {
                precardNum++;
                precardAmt += water.getAmount();
            } else if ((AppConstant.TransType.PRE_VOID == transType)
                    || (AppConstant.TransType.PRE_REFUND == transType)) {
                precardNum++;
                precardAmt -= water.getAmount();
            }
            // XJ_HOUSE_PAY matches none of the branches above, so it is routed by the record's pay
            // type. It is only ever added, never subtracted, and a pay type other than the four
            // checked leaves it uncounted.
            int payType = water.getPayType();
            if (AppConstant.TransType.XJ_HOUSE_PAY == transType) {
                if (payType == AppConstant.PAYTYPE_BANKCARD) {
                    bankNum++;
                    bankAmt += water.getAmount();
                } else if (payType == AppConstant.PAYTYPE_WECHATPAY) {
                    wechatNum++;
                    wechatAmt += water.getAmount();
                } else if (payType == AppConstant.PAYTYPE_ALIPAY) {
                    alipayNum++;
                    alipayAmt += water.getAmount();
                } else if (payType == AppConstant.PAYTYPE_UNIONPAY) {
                    unionNum++;
                    unionAmt += water.getAmount();
                }
            }
        }
        // Because the totals derive from the channel counters, a refund raises totalNum while
        // lowering totalAmt.
        totalNum = bankNum + wechatNum + alipayNum + unionNum + qbcpNum + precardNum;
        totalAmt = bankAmt + wechatAmt + alipayAmt + unionAmt + qbcpAmt + precardAmt;

        // Only flag "1" persists the counters, together with the current time as the settle date
        // that a later flag-"2" print shows as its print date.
        if ("1".equals(printFlag)) {
            ParamsUtil.setInt(AppParam.Settle.bankNum, bankNum);// 刷卡笔数
            ParamsUtil.setLong(AppParam.Settle.bankAmt, bankAmt);// 刷卡金额
            ParamsUtil.setInt(AppParam.Settle.wechatNum, wechatNum);// 微信笔数
            ParamsUtil.setLong(AppParam.Settle.wechatAmt, wechatAmt);// 微信金额
            ParamsUtil.setInt(AppParam.Settle.alipayNum, alipayNum);// 支付宝笔数
            ParamsUtil.setLong(AppParam.Settle.alipayAmt, alipayAmt);// 支付宝金额
            ParamsUtil.setInt(AppParam.Settle.unionNum, unionNum);// 银联笔数
            ParamsUtil.setLong(AppParam.Settle.unionAmt, unionAmt);// 银联金额
            ParamsUtil.setInt(AppParam.Settle.qbcpNum, qbcpNum);// 数字人民币笔数
            ParamsUtil.setLong(AppParam.Settle.qbcpAmt, qbcpAmt);// 数字人民币金额
            ParamsUtil.setInt(AppParam.Settle.precardNum, precardNum);// 储值卡笔数
            ParamsUtil.setLong(AppParam.Settle.precardAmt, precardAmt);// 储值卡金额
            ParamsUtil.setInt(AppParam.Settle.totalNum, totalNum);// 总笔数
            ParamsUtil.setLong(AppParam.Settle.totalAmt, totalAmt);// 总金额
            ParamsUtil.setString(AppParam.Settle.settleDate, TimeUtils.getTimeNow());// 结算日期
        }
    }

    // 打印汇总小票
    private void printTotal() {
        // The counters must be filled before any line is built; this is the only caller of
        // getTotalData.
        getTotalData();

        // Each receipt line is one JSONObject with a type and a value string, plus optional font
        // and align keys; lines are added in the order they are meant to print.
        JSONArray jsonArray = new JSONArray();

        try {
            JSONObject printObj = new JSONObject();
            // 标题
            printObj.put("type", 0);
            printObj.put("font", 2);
            printObj.put("align", 1);
            printObj.put("value", "汇总统计单");
            jsonArray.put(printObj);

            // 商户名称
            printObj = new JSONObject();
            printObj.put("type", 0);
            printObj.put("font", 1);
            printObj.put("align", 0);
            printObj.put("value", "商户名称：" + ParamsUtil.getString(AppParam.System.shopName));
            jsonArray.put(printObj);

            // 商户代码
            printObj = new JSONObject();
            printObj.put("type", 0);
            printObj.put("value", "商户编号：" + ParamsUtil.getString(AppParam.System.shopId));
            jsonArray.put(printObj);

            // 终端代码
            printObj = new JSONObject();
            printObj.put("type", 0);
            printObj.put("value", "终端编号：" + ParamsUtil.getString(AppParam.System.posId));
            jsonArray.put(printObj);

            // 打印日期
            printObj = new JSONObject();
            printObj.put("type", 0);
            // A reprint shows when the summary was saved, not when it is printed again.
            if("2".equals(printFlag)){
                printObj.put("value", "打印日期：" + ParamsUtil.getString(AppParam.Settle.settleDate));
            }else {
                printObj.put("value", "打印日期：" + TimeUtils.getTimeNow());
            }
            jsonArray.put(printObj);

            //如果有时间段
            if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)) {
                //时间段
                printObj = new JSONObject();
                // This uses the same both-bounds-present condition that getWaters used to decide
                // whether to filter.
                printObj.put("type", 0);
                printObj.put("value", "时间段：" + startTime + "至" + endTime);
                jsonArray.put(printObj);
            }

            // 类型----笔数----金额
            printObj = new JSONObject();
            printObj.put("type", 0);
            printObj.put("value", "类型/TYPE---笔数/SUM---金额/AMT");
            jsonArray.put(printObj);

            printObj = new JSONObject();
            printObj.put("type", 0);
            printObj.put("value", "=============================");
            jsonArray.put(printObj);

            // 刷卡
            printObj = new JSONObject();
            printObj.put("type", 0);
            // A negative amount is formatted from its absolute value with a minus sign placed in
            // front, so a net of -700 prints as "-" followed by formatAmount("700"); the same
            // pattern repeats for each channel below.
            if (bankAmt >= 0) {
                printObj.put("value", "消费" + "      " + bankNum + "    " + FormatUtils.formatAmount(String.valueOf(bankAmt)));
            } else {
                printObj.put("value", "消费" + "      " + bankNum + "    -" + FormatUtils.formatAmount(String.valueOf(Math.abs(bankAmt))));
            }
            jsonArray.put(printObj);

            // 微信
            printObj = new JSONObject();
            printObj.put("type", 0);
            if (wechatAmt >= 0) {
                printObj.put("value", "微信支付" + "  " + wechatNum + "    " + FormatUtils.formatAmount(String.valueOf(wechatAmt)));
            } else {
                printObj.put("value", "微信支付" + "  " + wechatNum + "    -" + FormatUtils.formatAmount(String.valueOf(Math.abs(wechatAmt))));
            }
            jsonArray.put(printObj);

            // 支付宝
            printObj = new JSONObject();
            printObj.put("type", 0);
            if (alipayAmt >= 0) {
                printObj.put("value", "支付宝" + "    " + alipayNum + "    " + FormatUtils.formatAmount(String.valueOf(alipayAmt)));
            } else {
                printObj.put("value", "支付宝" + "    " + alipayNum + "    -" + FormatUtils.formatAmount(String.valueOf(Math.abs(alipayAmt))));
            }
            jsonArray.put(printObj);

            // 云闪付
            printObj = new JSONObject();
            printObj.put("type", 0);
            if (unionAmt >= 0) {
                printObj.put("value", "云闪付" + "    " + unionNum + "    " + FormatUtils.formatAmount(String.valueOf(unionAmt)));
            } else {
                printObj.put("value", "云闪付" + "    " + unionNum + "    -" + FormatUtils.formatAmount(String.valueOf(Math.abs(unionAmt))));
            }
            jsonArray.put(printObj);

            // 数字人民币
            printObj = new JSONObject();
            printObj.put("type", 0);
            if (qbcpAmt >= 0) {
                printObj.put("value", "数字人民币" + "  " + qbcpNum + "    " + FormatUtils.formatAmount(String.valueOf(qbcpAmt)));
            } else {
                printObj.put("value", "数字人民币" + "  " + qbcpNum + "    -" + FormatUtils.formatAmount(String.valueOf(Math.abs(qbcpAmt))));
            }
            jsonArray.put(printObj);

            //储值卡标志
            if (precardNum > 0) {
                // 储值卡
                printObj = new JSONObject();
                // Unlike the other channels, which always print a line even when zero, the
                // stored-value card line appears only when at least one such record was counted.
                printObj.put("type", 0);
                if (precardAmt >= 0) {
                    printObj.put("value", "储值卡" + "    " + precardNum + "    " + FormatUtils.formatAmount(String.valueOf(precardAmt)));
                } else {
                    printObj.put("value", "储值卡" + "    " + precardNum + "    -" + FormatUtils.formatAmount(String.valueOf(Math.abs(precardAmt))));
                }
                jsonArray.put(printObj);
            }

            printObj = new JSONObject();
            printObj.put("type", 0);
            printObj.put("value", "=============================\n" + "\n");
            jsonArray.put(printObj);

        } catch (JSONException e) {
            // A JSON error is only logged; the lines added before it are still sent to the
            // printer.
            e.printStackTrace();
        }

        PrinterBean bean = new PrinterBean();
        // One copy with print type 9, with the receipt content carried as the JSON string rather
        // than as a transaction bean.
        bean.setPrintType(9);
        bean.setPrintNum(1);
        bean.setJsonData(jsonArray.toString());

        Intent intent = new Intent(PrintTotalActivity.this, PrinterActivity.class);
        intent.putExtra("PRINTERBEAN", bean);
        startActivity(intent, RESCODE_PRINT);
    }
}
