/*
 * Prints a summary slip of transaction totals per payment channel, optionally followed by
 * per-record details, by building a JSON array of print lines and handing it to PrinterActivity.
 * The intent extras "printFlag", "startTime" and "endTime" pick the mode and the date range. The
 * single transaction step calls printTotalAndDetails, which first fills the count and amount
 * fields through getTotalData and then reads them while building the lines. With printFlag "1" the
 * freshly computed totals are also cached in ParamsUtil, and with "2" those cached totals are
 * printed instead of recomputing, with no detail section.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant.TransType;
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

public class PrintTotalAndDetailsActivity extends TransBaseActivity {
    /**
     * Request code passed with the printer intent; onActivityResult does nothing with it beyond
     * calling super.
     */
    private static int RESCODE_PRINT = 1;
    /**
     * Any other value, including the "0" default set in onCreate, recomputes the totals from the
     * records without caching them.
     */
    private String printFlag = "0";  //1 统计后缓存汇总值 2 读取缓存的汇总值打印(不打印明细)
    private int bankNum;    //银行卡笔数
    private long bankAmt;   //银行卡金额
    private int wechatNum;    //微信笔数
    private long wechatAmt;   //微信金额
    private int alipayNum;    //支付宝笔数
    private long alipayAmt;   //支付宝金额
    private int unionNum;    //云闪付笔数
    private long unionAmt;   //云闪付金额
    /**
     * Count and net amount for the records that getTotalData sorts into the PRE_* stored-value
     * card group.
     */
    private int precardNum;
    private long precardAmt;
    /**
     * Sum of the five channel counts; getTotalData derives it and does not count records a second
     * time.
     */
    private int totalNum;    //总笔数
    private long totalAmt;   //总金额
    /**
     * Stays null until getWaters runs, which happens only when printFlag is not "2". The detail
     * section is also skipped in that mode, so it never reads a null list.
     */
    private List<Water> waters;  //交易明细
    private String startTime;  //开始时间
    private String endTime;  //截止时间

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // 获取时间段
        printFlag = getIntent().getStringExtra("printFlag");
        // Both dates are expected as yyyy-MM-dd; getWaters parses them in that format.
        startTime = getIntent().getStringExtra("startTime");
        endTime = getIntent().getStringExtra("endTime");
        LoggerUtils.d("PrintTotalAndDetailsActivity: startTime"+startTime+", endTime:"+endTime+", printFlag:"+printFlag);
        // A missing extra becomes "0", so the later equals checks against "1" and "2" see a value
        // that matches neither and the default recompute path runs.
        if(printFlag == null) {
            printFlag = "0";
        }
	}

	@Override
	protected void addTxnSteps() {
		// Registers one step whose only work is building and sending the print job.
		addStep(new Runnable() {
			@Override
			public void run() {
                printTotalAndDetails();
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No result handling follows the print screen.
		super.onActivityResult(requestCode, resultCode, data);

	}

    //获取交易数据
    private void getWaters() {
        // Starts from an empty list, so if parsing throws, the list stays empty and every total
        // comes out zero instead of failing on null.
        waters = new ArrayList<>();
        try {
            // The date filter is applied only when both ends are given; if either one is missing,
            // every record is loaded.
            if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime) ) {  //按时间段查询流水记录
                // 处理时间段
                SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd");
                Date startTime_date = sdf0.parse(startTime);
                Date endTime_date = sdf0.parse(endTime);
                // Re-emits each parsed date as yyyyMMdd, the form passed to WaterDb.findWaters as
                // the range bounds; the results are ordered by "ID".
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
                waters = WaterDb.findWaters(null, null, sdf1.format(startTime_date), sdf1.format(endTime_date), "ID");
            } else {
                waters = WaterDb.findWaters(null, null, null, null, "ID");  //取全部数据
            }
        } catch (ParseException e) {
            // A malformed date is only logged here, and printing continues with no records.
            e.printStackTrace();
        }
        // Logs the full table count next to the fetched size, so the effect of the date filter can
        // be compared.
        LoggerUtils.d("waterService getWaterCount:" + WaterDb.getWaterCount());
        LoggerUtils.d("newWaters size:" + waters.size());
    }


    /**
     * 获取交易数据大表
     */
    private void getTotalData(){
        // Every counter is reset first because the fields outlive a single call; otherwise a
        // second run in the same activity would add on top of the earlier totals.
        bankNum = 0;
        bankAmt = 0;
        wechatNum = 0;
        wechatAmt = 0;
        alipayNum = 0;
        alipayAmt = 0;
        unionNum = 0;
        unionAmt = 0;
        precardNum = 0;
        precardAmt = 0;
        totalNum = 0;
        totalAmt = 0;
        // Cached mode: each value falls back to 0 when no flag "1" run has stored it yet.
        if("2".equals(printFlag)){
            //从sharepreference读取缓存的汇总值
            bankNum = ParamsUtil.getInt(AppParam.Settle.bankNum, 0);
            bankAmt = ParamsUtil.getLong(AppParam.Settle.bankAmt, 0);
            wechatNum = ParamsUtil.getInt(AppParam.Settle.wechatNum, 0);
            wechatAmt = ParamsUtil.getLong(AppParam.Settle.wechatAmt, 0);
            alipayNum = ParamsUtil.getInt(AppParam.Settle.alipayNum, 0);
            alipayAmt = ParamsUtil.getLong(AppParam.Settle.alipayAmt, 0);
            unionNum = ParamsUtil.getInt(AppParam.Settle.unionNum, 0);
            unionAmt = ParamsUtil.getLong(AppParam.Settle.unionAmt, 0);
            precardNum = ParamsUtil.getInt(AppParam.Settle.precardNum, 0);
            precardAmt = ParamsUtil.getLong(AppParam.Settle.precardAmt, 0);
            totalNum = ParamsUtil.getInt(AppParam.Settle.totalNum, 0);
            totalAmt = ParamsUtil.getLong(AppParam.Settle.totalAmt, 0);

        }else{
            // Recompute mode loads the records and then classifies each one exactly once into a
            // channel.
            getWaters();
            //读取waters计算大表信息
            for(int i =0; i < waters.size(); i++) {
                Water water = waters.get(i);
                // Only records with status above 0 count; the detail loops below use the same
                // filter, so the summary and the detail lines agree.
                if (water.getStatus() > 0) {
                    // The stored transaction type is used as an index into TransType.values(), so
                    // it must match the enum declaration order.
                    TransType transType = TransType.values()[water.getTransType()];
                    // Sales add to the channel amount and reversals subtract, but both raise the
                    // count. Example: a sale of 10000 and a refund of 3000 give bankNum 2 and
                    // bankAmt 7000.
                    if (TransType.SALE == transType || TransType.INSTALMENT == transType) {  //消费
                        bankNum++;
                        bankAmt += water.getAmount();
                    } else if (TransType.VOID == transType || TransType.REFUND == transType || TransType.INSTALMENTVOID == transType) {  //消费撤销、退货、分期消费撤销
                        bankNum++;
                        bankAmt -= water.getAmount();
                    } else if (TransType.SCAN_PAY_BILL_WEIXIN == transType || TransType.SCAN_PAY_WEIXIN == transType
                            || TransType.ZH_WEIXIN_BILL == transType || TransType.ZH_WEIXIN_SCAN == transType) {  //微信的扫码支付和主被扫
                        wechatNum++;
                        wechatAmt += water.getAmount();

                    } else if (TransType.SCAN_WEIXIN_REFUND == transType
                            || TransType.ZH_WEIXIN_REFUND == transType) {  //微信 扫码支付撤销 ，主被扫 退款
                        wechatNum++;
                        wechatAmt -= water.getAmount();

                    } else if (TransType.SCAN_PAY_BILL_ZHIFUBAO == transType || TransType.SCAN_PAY_ZHIFUBAO == transType
                            || TransType.ZH_ALIPAY_BILL == transType || TransType.ZH_ALIPAY_SCAN == transType) {  //支付宝的扫码支付和主被扫
                        alipayNum++;
                        alipayAmt += water.getAmount();

                    } else if (TransType.SCAN_ZHIFUBAO_REFUND == transType
                            || TransType.ZH_ALIPAY_REFUND == transType) {  //支付宝 扫码支付撤销 ，主被扫 退款
                        alipayNum++;
                        alipayAmt -= water.getAmount();

                    } else if (TransType.SCAN_PAY_YINLIAN == transType
                            || TransType.ZH_YINLIAN_BILL == transType ||TransType.ZH_YINLIAN_SCAN == transType) {  //云闪付 扫码支付  主被扫
                        unionNum++;
                        unionAmt += water.getAmount();

                    } else if (TransType.SCAN_YINLIAN_REFUND == transType
                            || TransType.ZH_YINLIAN_REFUND == transType) {  //云闪付 扫码支付撤销、退货  主被扫 退款
                        unionNum++;
                        unionAmt -= water.getAmount();

                    }else if (TransType.PRE_SALE == transType) {  //储值卡 消费
                        precardNum++;
                        precardAmt += water.getAmount();

                    } else if (TransType.PRE_VOID == transType || TransType.PRE_REFUND == transType) {  //储值卡 撤销、退货
                        precardNum++;
                        precardAmt -= water.getAmount();
                    }

                    // Bill-payment records carry their actual channel in payType, so they are
                    // classified in a second step. They are absent from the chain above, so no
                    // record is counted twice.
                    int payType = water.getPayType();   //获取子类型：0 银行卡， 2 微信 ,3 支付宝,4 云闪付
                    // Bill payments only ever add to an amount. A payType that matches none of the
                    // four constants leaves the record out of every total.
                    if (TransType.XJ_HOUSE_PAY == transType) {  //缴费业务
                        if(payType ==AppConstant.PAYTYPE_BANKCARD){   //银行卡
                            bankNum++;
                            bankAmt += water.getAmount();
                        }else if(payType==AppConstant.PAYTYPE_WECHATPAY) {  //微信扫码
                            wechatNum++;
                            wechatAmt += water.getAmount();
                        }else if(payType==AppConstant.PAYTYPE_ALIPAY){   //支付宝扫码
                            alipayNum++;
                            alipayAmt += water.getAmount();
                        }else if(payType==AppConstant.PAYTYPE_UNIONPAY){  //云闪付扫码
                            unionNum++;
                            unionAmt += water.getAmount();
                        }
                    }
                }
            }

            // Totals are net figures. Example: bank 2 records netting 7000 plus one WeChat payment
            // of 2000 give totalNum 3 and totalAmt 9000.
            totalNum = bankNum+wechatNum+alipayNum+unionNum+precardNum;
            totalAmt = bankAmt+wechatAmt+alipayAmt+unionAmt+precardAmt;
            // Caching happens only after recomputing, which is what later lets a flag "2" run
            // reprint the same figures without reading records.
            if("1".equals(printFlag)) {
                //写入sharepreference，printFlag为2时读取
                ParamsUtil.setInt(AppParam.Settle.bankNum, bankNum);
                ParamsUtil.setLong(AppParam.Settle.bankAmt, bankAmt);
                ParamsUtil.setInt(AppParam.Settle.wechatNum, wechatNum);
                ParamsUtil.setLong(AppParam.Settle.wechatAmt, wechatAmt);
                ParamsUtil.setInt(AppParam.Settle.alipayNum, alipayNum);
                ParamsUtil.setLong(AppParam.Settle.alipayAmt, alipayAmt);
                ParamsUtil.setInt(AppParam.Settle.unionNum, unionNum);
                ParamsUtil.setLong(AppParam.Settle.unionAmt, unionAmt);
                ParamsUtil.setInt(AppParam.Settle.precardNum, precardNum);
                ParamsUtil.setLong(AppParam.Settle.precardAmt, precardAmt);
                ParamsUtil.setInt(AppParam.Settle.totalNum, totalNum);
                ParamsUtil.setLong(AppParam.Settle.totalAmt, totalAmt);
                // The cache time is stored so that a flag "2" reprint can show when these figures
                // were computed rather than the time of reprinting.
                ParamsUtil.setString(AppParam.Settle.settleDate, TimeUtils.getTimeNow());
            }
        }

    }

    //打印汇总及明细
    private void printTotalAndDetails() {
        //1.获取相关汇总统计值
        getTotalData();

        //2.拼装json数据并打印
        JSONArray jsonObj = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();

            //汇总打印
            jsonObject.put("type", 0);
            jsonObject.put("font", 2);
            jsonObject.put("align", 1);
            jsonObject.put("value", "汇总统计单");
            jsonObj.put(jsonObject);

            // Font and align are set only on some lines; lines without them carry just type and
            // value.
            jsonObject = new JSONObject();
            jsonObject.put("type", 0);
            jsonObject.put("font", 1);
            jsonObject.put("align", 0);
            jsonObject.put("value", "商户名称："+ParamsUtil.getString(AppParam.System.shopName));
            jsonObj.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("type", 0);
            jsonObject.put("value", "商户编号："+ParamsUtil.getString(AppParam.System.shopId));
            jsonObj.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("type", 0);
            jsonObject.put("value", "终端编号："+ParamsUtil.getString(AppParam.System.posId));
            jsonObj.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("type", 0);
            // In cached mode the date shown is the stored settle time from the flag "1" run;
            // otherwise it is the current time.
            if("2".equals(printFlag)){
                jsonObject.put("value", "打印日期："+ParamsUtil.getString(AppParam.Settle.settleDate));
            }else{
                jsonObject.put("value", "打印日期："+TimeUtils.getTimeNow());
            }

            jsonObj.put(jsonObject);

            // The range line appears only when both dates were supplied, mirroring the filter
            // condition in getWaters.
            if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)) {
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("value", "时间段："+startTime+ "至"+endTime);
                jsonObj.put(jsonObject);
            }

            jsonObject = new JSONObject();
            jsonObject.put("type", 0);
            jsonObject.put("value", "类型/TYPE---笔数/SUM---金额/AMT");
            jsonObj.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("type", 0);
            jsonObject.put("value", "=============================");
            jsonObj.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("type", 0);
            // A negative net amount is printed as "-" followed by its absolute value formatted, so
            // formatAmount is always given a non-negative number. Example: bankAmt -500 prints "-"
            // plus formatAmount("500").
            if(bankAmt >= 0) {
                jsonObject.put("value", "消费      "+bankNum+"    "+FormatUtils.formatAmount(String.valueOf(bankAmt)));
            }else{
                jsonObject.put("value", "消费      "+bankNum+"    -"+FormatUtils.formatAmount(String.valueOf(Math.abs(bankAmt))));
            }
            jsonObj.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("type", 0);
            if(wechatAmt >= 0) {
                jsonObject.put("value", "微信支付  "+wechatNum+"    "+FormatUtils.formatAmount(String.valueOf(wechatAmt)));
            }else{
                jsonObject.put("value", "微信支付  "+wechatNum+"    -"+FormatUtils.formatAmount(String.valueOf(Math.abs(wechatAmt))));
            }
            jsonObj.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("type", 0);
            if(alipayAmt >= 0) {
                jsonObject.put("value", "支付宝    "+alipayNum+"    "+FormatUtils.formatAmount(String.valueOf(alipayAmt)));
            }else{
                jsonObject.put("value", "支付宝    "+alipayNum+"    -"+FormatUtils.formatAmount(String.valueOf(Math.abs(alipayAmt))));
            }
            jsonObj.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("type", 0);
            if(unionAmt >= 0) {
                jsonObject.put("value", "云闪付    "+unionNum+"    "+FormatUtils.formatAmount(String.valueOf(unionAmt)));
            }else{
                jsonObject.put("value", "云闪付    "+unionNum+"    -"+FormatUtils.formatAmount(String.valueOf(Math.abs(unionAmt))));
            }
            jsonObj.put(jsonObject);

            // The stored-value card row appears only when there are such records, while the four
            // channel rows above always print, even with zero values.
            if(precardNum >0) {
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                if(precardAmt >= 0) {
                    jsonObject.put("value", "储值卡    "+precardNum+"    "+FormatUtils.formatAmount(String.valueOf(precardAmt)));
                }else{
                    jsonObject.put("value", "储值卡    "+precardNum+"    -"+FormatUtils.formatAmount(String.valueOf(Math.abs(precardAmt))));
                }
                jsonObj.put(jsonObject);
            }

            jsonObject = new JSONObject();
            jsonObject.put("type", 0);
            jsonObject.put("value", "=============================\n\n");
            jsonObj.put(jsonObject);

            // Details are skipped in cached mode, which is also the only mode where waters was
            // never loaded.
            if(!"2".equals(printFlag)) { //非结算打印时才打印交易明细
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 1);
                jsonObject.put("value", "交易明细");
                jsonObj.put(jsonObject);

                // 添加时间段
                if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)) {
                    jsonObject = new JSONObject();
                    jsonObject.put("type", 0);
                    jsonObject.put("value", "时间段："+startTime+ "至"+endTime);
                    jsonObj.put(jsonObject);
                }

                //银行卡交易明细
                if(bankNum > 0) {
                    boolean flagBankDetail=true;
                    for(int i =0; i < waters.size(); i++) {
                        Water water = waters.get(i);
                        if (water.getStatus() > 0) {  //状态大于0的流水才打印到明细
                            String str = " ";
                            String sign = " ";
                            // The detail code and the sign follow the same sale/reversal split
                            // used in getTotalData: reversal lines get a "-" before the amount,
                            // and the amount itself stays positive.
                            TransType transType = TransType.values()[water.getTransType()];
                            if (TransType.SALE == transType) {  //消费
                                str = "S";
                            } else if (TransType.VOID == transType) {
                                str = "V";
                                sign = "-";
                            } else if (TransType.REFUND == transType) {
                                str = "R";
                                sign = "-";
                            } else if (TransType.INSTALMENT == transType) {
                                str = "I";
                            } else if (TransType.INSTALMENTVOID == transType) {
                                str = "IV";
                                sign = "-";
                            } else {
                                // Non-bank records are skipped before the header check, so the
                                // header appears only ahead of the first bank line.
                                continue;
                            }
                            // flagBankDetail starts true and is set false after the header is
                            // written; this keeps the header to one copy and later signals that at
                            // least one line was printed.
                            if(flagBankDetail){  //打印表头
                                jsonObject = new JSONObject();
                                jsonObject.put("type", 0);
                                jsonObject.put("value", "凭证号  类型  卡号  金额  授权码");
                                jsonObj.put(jsonObject);
                                jsonObject = new JSONObject();
                                jsonObject.put("type", 0);
                                jsonObject.put("value", "=======以下 银行卡明细========");
                                jsonObj.put(jsonObject);
                                flagBankDetail=false;
                            }
                            // A null authorization code is printed as an empty string instead of
                            // the text "null".
                            String authCode ="";
                            if(water.getAuthCode()!=null){
                                authCode = water.getAuthCode();
                            }
                            jsonObject = new JSONObject();
                            jsonObject.put("type", 0);
                            jsonObject.put("font", 0);
                            jsonObject.put("align", 0);
                            jsonObject.put("value", water.getInvoice() + "  " + str + "  " + FormatUtils.formatCardNoWithStar(water.getPan())
                                    + "  "+sign + FormatUtils.formatAmount(String.valueOf(water.getAmount())) + "  "+ authCode);
                            jsonObj.put(jsonObject);
                        }
                    }
                    // The legend is added only if at least one bank line was written.
                    if(!flagBankDetail) {
                        jsonObject = new JSONObject();
                        jsonObject.put("type", 0);
                        jsonObject.put("value", "\n注:S-消费 V-撤销 R-退货 I-分期消费 IV-分期消费撤销\n");
                        jsonObj.put(jsonObject);
                    }
                }
                //条码支付交易明细
                if(wechatNum+alipayNum+unionNum > 0) {
                    boolean flagCodeDetail=true;
                    for(int i =0; i < waters.size(); i++) {
                        Water water = waters.get(i);
                        if (water.getStatus() > 0) {  //状态大于0的流水才打印到明细
                            String str = " ";
                            String sign = " ";
                            TransType transType = TransType.values()[water.getTransType()];
                            // The first letter names the wallet and the second the kind: B for the
                            // merchant-presented bill, S for a customer code scanned, R for refund
                            // or void.
                            if (TransType.SCAN_PAY_BILL_WEIXIN == transType || TransType.ZH_WEIXIN_BILL == transType) {  //微信主扫
                                str = "WB";
                            }else if (TransType.SCAN_PAY_WEIXIN == transType || TransType.ZH_WEIXIN_SCAN == transType) {  //微信被扫
                                str = "WS";
                            } else if (TransType.SCAN_WEIXIN_REFUND == transType || TransType.ZH_WEIXIN_REFUND == transType) {  //微信 退货&撤销
                                str = "WR";
                                sign = "-";
                            } else if (TransType.SCAN_PAY_BILL_ZHIFUBAO == transType || TransType.ZH_ALIPAY_BILL==transType) {  //支付宝主扫
                                str = "AB";
                            }else if (TransType.SCAN_PAY_ZHIFUBAO == transType||TransType.ZH_ALIPAY_SCAN == transType) {  //支付宝被扫
                                str = "AS";
                            } else if (TransType.SCAN_ZHIFUBAO_REFUND == transType || TransType.ZH_ALIPAY_REFUND == transType) {  //支付宝退货&撤销
                                str = "AR";
                                sign = "-";
                            } else if (TransType.ZH_YINLIAN_BILL == transType) {  //云闪付主扫
                                str = "UB";
                            }else if (TransType.SCAN_PAY_YINLIAN == transType || TransType.ZH_YINLIAN_SCAN == transType) {  //云闪付被扫
                                str = "US";
                            } else if (TransType.SCAN_YINLIAN_REFUND == transType || TransType.ZH_YINLIAN_REFUND == transType) {  //云闪付撤销、退货
                                str = "UR";
                                sign = "-";
                            } else {
                                continue;
                            }
                            if(flagCodeDetail){  //打印表头
                                jsonObject = new JSONObject();
                                jsonObject.put("type", 0);
                                jsonObject.put("value", "凭证号  类型  订单号    金额");
                                jsonObj.put(jsonObject);
                                jsonObject = new JSONObject();
                                jsonObject.put("type", 0);
                                jsonObject.put("value", "=======以下 条码支付明细======");
                                jsonObj.put(jsonObject);
                                flagCodeDetail=false;
                            }
                            jsonObject = new JSONObject();
                            jsonObject.put("type", 0);
                            jsonObject.put("font", 0);
                            jsonObject.put("align", 0);
                            // QR lines show the order number in place of a masked card number.
                            jsonObject.put("value", water.getInvoice() + " "
                                    + str + " " + water.getCodeOrderNo() + " " +sign + FormatUtils.formatAmount(String.valueOf(water.getAmount())));
                            jsonObj.put(jsonObject);
                        }
                    }
                    // The legend is printed only when at least one QR line was written, just as
                    // for the bank section.
                    if(!flagCodeDetail) {
                        jsonObject = new JSONObject();
                        jsonObject.put("type", 0);
                        jsonObject.put("value", "\n注:WS-微信被扫 WB-微信主扫 WR-微信退货 AS-支付宝被扫 AB-支付宝主扫 AR-支付宝退货 US-云闪付被扫 UB-云闪付主扫 UR-云闪付退货");
                        jsonObj.put(jsonObject);
                    }
                }

                //储值卡交易明细
                if(precardNum > 0) {
                    boolean flagPrecardDetail=true;
                    for(int i =0; i < waters.size(); i++) {
                        Water water = waters.get(i);
                        if (water.getStatus() > 0) {  //状态大于0的流水才打印到明细
                            String str = " ";
                            String sign = " ";
                            TransType transType = TransType.values()[water.getTransType()];
                            if (TransType.PRE_SALE == transType) {  //储值卡消费
                                str = "PS";
                            } else if (TransType.PRE_VOID == transType) {  //储值卡撤销
                                str = "PV";
                                sign = "-";
                            } else if (TransType.PRE_REFUND == transType) {  //储值卡退货
                                str = "PR";
                                sign = "-";
                            } else {
                                continue;
                            }
                            if(flagPrecardDetail){  //打印表头
                                jsonObject = new JSONObject();
                                jsonObject.put("type", 0);
                                jsonObject.put("value", "凭证号  类型  卡号    金额");
                                jsonObj.put(jsonObject);
                                jsonObject = new JSONObject();
                                jsonObject.put("type", 0);
                                jsonObject.put("value", "=======以下 储值卡明细======");
                                jsonObj.put(jsonObject);
                                flagPrecardDetail=false;
                            }
                            jsonObject = new JSONObject();
                            jsonObject.put("type", 0);
                            jsonObject.put("font", 0);
                            jsonObject.put("align", 0);
                            jsonObject.put("value", water.getInvoice() + " " + str + " "+ FormatUtils.formatCardNoWithStar(water.getPan())
                                    +" " +sign + FormatUtils.formatAmount(String.valueOf(water.getAmount())));
                            jsonObj.put(jsonObject);
                        }
                    }
                    if(!flagPrecardDetail) {
                        jsonObject = new JSONObject();
                        jsonObject.put("type", 0);
                        jsonObject.put("value", "\n注:PS-消费 PV-撤销 PR-退货");
                        jsonObj.put(jsonObject);
                    }
                }


                //缴费业务交易明细
                boolean flagXServiceDetail=true;
                for(int i =0; i < waters.size(); i++) {
                    Water water = waters.get(i);
                    if (water.getStatus() > 0) {  //状态大于0的流水才打印到明细
                        // Every bill-payment line uses type code "S" with no sign, matching
                        // getTotalData, where these records only add.
                        String str = "S";
                        TransType transType = TransType.values()[water.getTransType()];
                        if (TransType.XJ_HOUSE_PAY == transType) {  //缴费业务
                            if(flagXServiceDetail){  //打印表头
                                jsonObject = new JSONObject();
                                jsonObject.put("type", 0);
                                jsonObject.put("value", "凭证号  类型  卡号    金额");
                                jsonObj.put(jsonObject);
                                jsonObject = new JSONObject();
                                jsonObject.put("type", 0);
                                jsonObject.put("value", "=======以下 缴费业务明细========");
                                jsonObj.put(jsonObject);
                                flagXServiceDetail=false;
                            }
                            String ptype="";  //支付类型为0时打印卡号，否则打印订单号
                            // The reference column shows the masked card number for bank-card
                            // payments and the order number for every other payType.
                            if(water.getPayType()==AppConstant.PAYTYPE_BANKCARD) ptype =FormatUtils.formatCardNoWithStar(water.getPan());
                            else ptype =water.getCodeOrderNo();
                            jsonObject = new JSONObject();
                            jsonObject.put("type", 0);
                            jsonObject.put("font", 0);
                            jsonObject.put("align", 0);
                            jsonObject.put("value", water.getInvoice() + " " + str + " " +ptype+ "  "
                                    + FormatUtils.formatAmount(String.valueOf(water.getAmount())));
                            jsonObj.put(jsonObject);
                        }
                    }
                }

            }

            // A closing separator ends every slip, in both cached and detail modes.
            jsonObject = new JSONObject();
            jsonObject.put("type", 0);
            jsonObject.put("value", "----------X----------X---------\n");
            jsonObj.put(jsonObject);

        } catch (JSONException e) {
            // On a JSON error the lines built so far are still sent to the printer below.
            e.printStackTrace();
        }
        // 打印
        PrinterBean printerBean = new PrinterBean();
        // One copy is printed; the JSON text travels inside the bean under the "PRINTERBEAN" extra
        // key.
        printerBean.setPrintType(9);
        printerBean.setPrintNum(1);
        printerBean.setJsonData(jsonObj.toString());
        Intent intent = new Intent(PrintTotalAndDetailsActivity.this, PrinterActivity.class);
        intent.putExtra("PRINTERBEAN", printerBean);
        startActivity(intent, RESCODE_PRINT);
    }
}
