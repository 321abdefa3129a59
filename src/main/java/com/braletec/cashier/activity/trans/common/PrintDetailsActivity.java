/*
 * Prints a transaction detail report, either for a date range passed in the launching Intent or
 * for all stored records. onCreate asks the user to confirm. On confirm, printDetails calls
 * getTotalData, which calls getWaters to load records from WaterDb and then fills the per-channel
 * counters. printDetails then turns the same record list into a JSON array of print lines for bank
 * card, barcode, stored-value card and payment sections, and hands it to PrinterActivity.
 * Whichever way the dialog or the printer screen ends, this activity finishes with RESULT_OK.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the loaded record list and the per-channel counters as instance state. printDetails must
 * run getTotalData first, because the section gates and loops read the list and counters that it
 * fills.
 */
public class PrintDetailsActivity extends TransBaseActivity {

    /**
     * Request code passed with the PrinterActivity launch; onActivityResult finishes on any
     * result, so its value is not checked.
     */
    private static int RESCODE_PRINT = 1;
    /**
     * Range bounds read from the Intent extras, expected in yyyy-MM-dd form; when either is empty,
     * the report covers all records.
     */
    private String startTime;
    private String endTime;
    /**
     * Filled by getWaters and read again by each printDetails section loop, so the printed rows
     * come from the same list the counters were built from.
     */
    private List<Water> waters;
    /**
     * Each *Num counts records in a channel, reversals included, while each *Amt holds the net
     * amount: sales add and voids or refunds subtract. For example, a 1000 sale plus a 300 refund
     * gives bankNum 2 and bankAmt 700.
     */
    private int bankNum = 0;
    private long bankAmt = 0;
    private int wechatNum = 0;
    private long wechatAmt = 0;
    private int alipayNum = 0;
    private long alipayAmt = 0;
    private int unionNum = 0;
    private long unionAmt = 0;
    private int qbcpNum = 0;
    private long qbcpAmt = 0;
    private int precardNum = 0;
    private long precardAmt = 0;
    /**
     * Not touched by getTotalData and not part of the totals computed there.
     */
    private int cashNum = 0;
    private long cashAmt = 0;
    /**
     * Sum of the six channel counters set at the end of getTotalData; cash is not included.
     */
    private int totalNum = 0;
    private long totalAmt = 0;

    /**
     * Adds no transaction steps; this screen is driven only by the confirmation dialog and the
     * printer result.
     */
    @Override
    protected void addTxnSteps() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_with_title);

        // Either extra may be absent, which yields null; the isEmpty checks below then take the
        // print-everything path.
        startTime = getIntent().getStringExtra("startTime");
        endTime = getIntent().getStringExtra("endTime");
        LoggerUtils.d("PrintDetailsActivity: startTime" + startTime + ", endTime:" + endTime);
        String tips = "打印全部交易流水";
        // A range is shown only when both bounds are non-empty; with only one bound, the message
        // and the query both cover all records.
        if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)) {
            tips = "打印 " + startTime + " 至 " + endTime + " 的全部交易流水";
        }

        // Printing waits for this dialog, so nothing is queried or printed until the user
        // confirms.
        new QMUIDialog.MessageDialogBuilder(PrintDetailsActivity.this)
                .setTitle("打印")
                .setMessage(tips)
                .addAction("取消", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        // Cancelling still finishes with RESULT_OK, so the caller cannot tell a
                        // cancel from a completed print by the result code.
                        PrintDetailsActivity.this.finish(RESULT_OK);
                    }
                })
                .addAction("确定", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        // Runs the whole query, tally and print-launch path on the UI thread, in
                        // the dialog's click callback.
                        printDetails();
                    }
                })
                .create().show();
    }

    /**
     * Returning from PrinterActivity, or from any other launched activity, closes this screen with
     * RESULT_OK whatever the request or result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish(RESULT_OK);
    }

    /**
     * Replaces waters with a fresh list so the counters and print loops never see records from an
     * earlier run.
     */
    private void getWaters() {
        // Starts as an empty list, so if date parsing throws, the method still logs size 0 and
        // later loops simply find nothing to print.
        waters = new ArrayList<>();
        try {
            // Same both-bounds rule as onCreate, so the dialog text and the query always agree on
            // whether a range applies.
            if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)) {
                SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
                Date begin = format1.parse(startTime);
                Date end = format1.parse(endTime);
                // Reformats the parsed dates into compact yyyyMMdd form for the query, turning a
                // ten-character dashed date into eight digits. The two null arguments and the "ID"
                // argument are passed to findWaters unchanged.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                waters = WaterDb.findWaters(null, null, format.format(begin), format.format(end), "ID");
            } else {
                waters = WaterDb.findWaters(null, null, null, null, "ID");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        LoggerUtils.d("waterService getWaterCount:" + WaterDb.getWaterCount());
        LoggerUtils.d("newWaters size:" + waters.size());
    }

    /**
     * Resets the counters it updates before reloading, so calling it again does not add to the
     * previous tallies.
     */
    private void getTotalData() {
        bankNum = 0;
        bankAmt = 0;
        wechatNum = 0;
        wechatAmt = 0;
        alipayNum = 0;
        alipayAmt = 0;
        unionNum = 0;
        unionAmt = 0;
        qbcpNum = 0;
        qbcpAmt = 0;
        precardNum = 0;
        precardAmt = 0;
        totalNum = 0;
        totalAmt = 0;

        // Loads the records here, so any caller of this method also refreshes the list that
        // printDetails later walks.
        getWaters();

        for (int i = 0; i < waters.size(); i++) {
            Water water = waters.get(i);
            // Records with a status of zero or below are excluded from the counts, and each
            // section loop applies the same filter, so counted and printed records match.
            if (water.getStatus() <= 0) {
                continue;
            }

            // Treats the stored type as the enum ordinal; a value outside values() throws
            // ArrayIndexOutOfBoundsException and aborts the whole print.
            AppConstant.TransType txnType = AppConstant.TransType.values()[water.getTransType()];
            if (AppConstant.TransType.SALE == txnType || AppConstant.TransType.INSTALMENT == txnType) {
                bankNum++;
                bankAmt += water.getAmount();
            } else if (AppConstant.TransType.VOID == txnType || AppConstant.TransType.REFUND == txnType
                        || AppConstant.TransType.INSTALMENTVOID == txnType) {
                // Voids and refunds raise the record count but lower the amount, so the Num fields
                // count activity while the Amt fields are net totals.
                bankNum++;
                bankAmt -= water.getAmount();
            } else if (AppConstant.TransType.SCAN_PAY_BILL_WEIXIN == txnType || AppConstant.TransType.SCAN_PAY_WEIXIN == txnType
                || AppConstant.TransType.ZH_WEIXIN_BILL == txnType || AppConstant.TransType.ZH_WEIXIN_SCAN == txnType) {
                wechatNum++;
                wechatAmt += water.getAmount();
            } else if (AppConstant.TransType.SCAN_WEIXIN_REFUND == txnType || AppConstant.TransType.ZH_WEIXIN_REFUND == txnType) {
                wechatNum++;
                wechatAmt -= water.getAmount();
            }  else if (AppConstant.TransType.SCAN_PAY_BILL_ZHIFUBAO == txnType || AppConstant.TransType.SCAN_PAY_ZHIFUBAO == txnType
                || AppConstant.TransType.ZH_ALIPAY_BILL == txnType || AppConstant.TransType.ZH_ALIPAY_SCAN == txnType) {
                alipayNum++;
                alipayAmt += water.getAmount();
            } else if (AppConstant.TransType.SCAN_ZHIFUBAO_REFUND == txnType || AppConstant.TransType.ZH_ALIPAY_REFUND == txnType) {
                alipayNum++;
                alipayAmt -= water.getAmount();
            }  else if (AppConstant.TransType.SCAN_PAY_YINLIAN == txnType || AppConstant.TransType.ZH_YINLIAN_BILL == txnType
                || AppConstant.TransType.ZH_YINLIAN_SCAN == txnType) {
                unionNum++;
                unionAmt += water.getAmount();
            } else if (AppConstant.TransType.SCAN_YINLIAN_REFUND == txnType || AppConstant.TransType.ZH_YINLIAN_REFUND == txnType) {
                unionNum++;
                unionAmt -= water.getAmount();
            }  else if (AppConstant.TransType.ZH_QBCP_BILL == txnType || AppConstant.TransType.ZH_QBCP_SCAN == txnType) {
                qbcpNum++;
                qbcpAmt += water.getAmount();
            }  else if (AppConstant.TransType.ZH_QBCP_REFUND == txnType) {
                qbcpNum++;
                qbcpAmt -= water.getAmount();
            }   else if (AppConstant.TransType.PRE_SALE == txnType) {
                precardNum++;
                precardAmt += water.getAmount();
            } else if (AppConstant.TransType.PRE_VOID == txnType || AppConstant.TransType.PRE_REFUND == txnType) {
                precardNum++;
                precardAmt -= water.getAmount();
            }
            int payType = water.getPayType();
            // This check is separate from the chain above; XJ_HOUSE_PAY matches none of those
            // constants, so each such record is counted once, in the channel picked by its pay
            // type. Pay types other than the four listed are left out of every counter.
            if (AppConstant.TransType.XJ_HOUSE_PAY == txnType) {
                if (payType == AppConstant.PAYTYPE_BANKCARD) { // 银行卡
                    bankNum++;
                    bankAmt += water.getAmount();
                } else if (payType == AppConstant.PAYTYPE_WECHATPAY) { // 微信
                    wechatNum++;
                    wechatAmt += water.getAmount();
                } else if (payType == AppConstant.PAYTYPE_ALIPAY) { // 支付宝
                    alipayNum++;
                    alipayAmt += water.getAmount();
                } else if (payType == AppConstant.PAYTYPE_UNIONPAY) { // 银联二维码
                    unionNum++;
                    unionAmt += water.getAmount();
                }
            }
        }
        // Both totals combine the six channels; net amounts can come out negative when reversals
        // outweigh sales.
        totalNum = bankNum + wechatNum + alipayNum + unionNum + qbcpNum + precardNum;
        totalAmt = bankAmt + wechatAmt + alipayAmt + unionAmt + qbcpAmt + precardAmt;
    }

    /**
     * Each line object carries "type" and "value", and some also carry "font" and "align";
     * PrinterActivity receives the whole array as one JSON string.
     */
    private void printDetails() {
        getTotalData();
        // Lines are added in print order: header, optional range, bank card, barcode, stored-value
        // card, payment rows, then the closing separator.
        JSONArray dataJsons = new JSONArray();
        try {
            JSONObject numberJson = new JSONObject();
            numberJson.put("type", 0);
            numberJson.put("font", 1);
            numberJson.put("align", 1);
            numberJson.put("value", "交易明细");
            dataJsons.put(numberJson);

            // The range line is added under the same both-bounds rule used for the query.
            if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)) {
                JSONObject timeJson = new JSONObject();
                timeJson.put("type", 0);
                timeJson.put("value", "时间段：" + startTime + "至" + endTime);
                dataJsons.put(timeJson);
            }

            // 银行卡
            if (bankNum > 0) {
                // The bankNum gate also counts XJ_HOUSE_PAY records paid by bank card, and those
                // are skipped in this loop. The first flag therefore adds the column header only
                // once a matching row really exists, and decides whether the legend is added.
                boolean first = true;
                for (int i = 0; i < waters.size(); i++) {
                    Water water = waters.get(i);
                    if (water.getStatus() <= 0) {
                        continue;
                    }
                    AppConstant.TransType txnType = AppConstant.TransType.values()[water.getTransType()];
                    String txnTypeName = "";
                    String symbol = " ";
                    // Single-letter codes stand in for the type on the narrow line; the legend
                    // added after the loop explains them. Reversals get a "-" before the amount,
                    // and the others get a space so columns stay aligned.
                    if (AppConstant.TransType.SALE == txnType) {
                        txnTypeName = "S";
                    } else if (AppConstant.TransType.VOID == txnType) {
                        txnTypeName = "V";
                        symbol = "-";
                    } else if (AppConstant.TransType.REFUND == txnType) {
                        txnTypeName = "R";
                        symbol = "-";
                    } else if (AppConstant.TransType.INSTALMENT == txnType) {
                        txnTypeName = "I";
                    } else if (AppConstant.TransType.INSTALMENTVOID == txnType) {
                        txnTypeName = "IV";
                        symbol = "-";
                    } else {
                        // Records from other channels are skipped without consuming the first
                        // flag.
                        continue;
                    }

                    if (first) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", 0);
                        jsonObject.put("value", "凭证号  类型  卡号  金额  授权码");
                        dataJsons.put(jsonObject);

                        JSONObject timeJson = new JSONObject();
                        timeJson.put("type", 0);
                        timeJson.put("value", "=======以下 银行卡明细========");
                        dataJsons.put(timeJson);
                        first = false;
                    }
                    // A null auth code would print as the text "null", so it is replaced with an
                    // empty string.
                    String authNo = "";
                    if (water.getAuthCode() != null) {
                        authNo = water.getAuthCode();
                    }
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("type", 0);
                    dataJson.put("font", 0);
                    dataJson.put("align", 0);
                    // Row layout follows the column header: invoice, type code, masked card
                    // number, signed amount, auth code. The amount is passed to formatAmount as a
                    // string of the raw long.
                    dataJson.put("value", water.getInvoice() + "  " + txnTypeName + "  "
                            + FormatUtils.formatCardNoWithStar(water.getPan()) + "  "
                            + symbol + FormatUtils.formatAmount(String.valueOf(water.getAmount())) + "  " + authNo);
                    dataJsons.put(dataJson);
                }
                // The legend is printed only if at least one bank row was written.
                if (!first) {
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("type", 0);
                    dataJson.put("value", "\n注:S-消费 V-撤销 R-退货 I-分期消费 IV-分期消费撤销\n");
                    dataJsons.put(dataJson);
                }
            }

            // 条码支付
            if (wechatNum + alipayNum + unionNum + qbcpNum > 0) {
                // Gated by the combined barcode counters, which can include house-pay records paid
                // by WeChat, Alipay or UnionPay QR; those are skipped below, so first again guards
                // the header.
                boolean first = true;
                for (int i = 0; i < waters.size(); i++) {
                    Water water = waters.get(i);
                    if (water.getStatus() <= 0) {
                        continue;
                    }
                    AppConstant.TransType txnType = AppConstant.TransType.values()[water.getTransType()];
                    String txnTypeName = "";
                    String symbol = " ";
                    if (AppConstant.TransType.SCAN_PAY_BILL_WEIXIN == txnType || AppConstant.TransType.ZH_WEIXIN_BILL == txnType) {
                        txnTypeName = "WB";
                    } else if (AppConstant.TransType.SCAN_PAY_WEIXIN == txnType || AppConstant.TransType.ZH_WEIXIN_SCAN == txnType) {
                        txnTypeName = "WS";
                    } else if (AppConstant.TransType.SCAN_WEIXIN_REFUND == txnType || AppConstant.TransType.ZH_WEIXIN_REFUND == txnType) {
                        txnTypeName = "WR";
                        symbol = "-";
                    } else if (AppConstant.TransType.SCAN_PAY_BILL_ZHIFUBAO == txnType || AppConstant.TransType.ZH_ALIPAY_BILL == txnType) {
                        txnTypeName = "AB";
                    } else if (AppConstant.TransType.SCAN_PAY_ZHIFUBAO == txnType || AppConstant.TransType.ZH_ALIPAY_SCAN == txnType) {
                        txnTypeName = "AS";
                    } else if (AppConstant.TransType.SCAN_ZHIFUBAO_REFUND == txnType || AppConstant.TransType.ZH_ALIPAY_REFUND == txnType) {
                        txnTypeName = "AR";
                        symbol = "-";
                    } else if (AppConstant.TransType.ZH_YINLIAN_BILL == txnType) {
                        txnTypeName = "UB";
                    } else if (AppConstant.TransType.SCAN_PAY_YINLIAN == txnType || AppConstant.TransType.ZH_YINLIAN_SCAN == txnType) {
                        txnTypeName = "US";
                    } else if (AppConstant.TransType.SCAN_YINLIAN_REFUND == txnType || AppConstant.TransType.ZH_YINLIAN_REFUND == txnType) {
                        txnTypeName = "UR";
                        symbol = "-";
                    } else if (AppConstant.TransType.ZH_QBCP_BILL == txnType) {
                        txnTypeName = "QB";
                    } else if (AppConstant.TransType.ZH_QBCP_SCAN == txnType) {
                        txnTypeName = "QS";
                    } else if (AppConstant.TransType.ZH_QBCP_REFUND == txnType) {
                        txnTypeName = "QR";
                        symbol = "-";
                    } else {
                        continue;
                    }

                    if (first) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", 0);
                        jsonObject.put("value", "凭证号  类型  订单号    金额");
                        dataJsons.put(jsonObject);

                        JSONObject timeJson = new JSONObject();
                        timeJson.put("type", 0);
                        timeJson.put("value", "=======以下 条码支付明细======");
                        dataJsons.put(timeJson);
                        first = false;
                    }
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("type", 0);
                    dataJson.put("font", 0);
                    dataJson.put("align", 0);
                    // Barcode rows show the order number in place of a card number, with single
                    // spaces between fields.
                    dataJson.put("value", water.getInvoice() + " " + txnTypeName + " " + water.getCodeOrderNo() + " "
                                + symbol + FormatUtils.formatAmount(String.valueOf(water.getAmount())));
                    dataJsons.put(dataJson);
                }
                if (!first) {
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("type", 0);
                    dataJson.put("value", "\n注:WS-微信被扫 WB-微信主扫 WR-微信退货 AS-支付宝被扫 AB-支付宝主扫 AR-支付宝退货 US-云闪付被扫 UB-云闪付主扫 UR-云闪付退货  QS-数字人民币被扫 QB-数字人民币主扫 QR-数字人民币退货");
                    dataJsons.put(dataJson);
                }
            }

            // 储值卡
            if (precardNum > 0) {
                // Stored-value section: three type codes, with the masked card number in the
                // number column.
                boolean first = true;
                for (int i = 0; i < waters.size(); i++) {
                    Water water = waters.get(i);
                    if (water.getStatus() <= 0) {
                        continue;
                    }
                    AppConstant.TransType txnType = AppConstant.TransType.values()[water.getTransType()];
                    String txnTypeName = "";
                    String symbol = " ";
                    if (AppConstant.TransType.PRE_SALE == txnType) {
                        txnTypeName = "PS";
                    } else if (AppConstant.TransType.PRE_VOID == txnType) {
                        txnTypeName = "PV";
                        symbol = "-";
                    } else if (AppConstant.TransType.PRE_REFUND == txnType) {
                        txnTypeName = "PR";
                        symbol = "-";
                    } else {
                        continue;
                    }

                    if (first) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", 0);
                        jsonObject.put("value", "凭证号  类型  卡号    金额");
                        dataJsons.put(jsonObject);

                        JSONObject timeJson = new JSONObject();
                        timeJson.put("type", 0);
                        timeJson.put("value", "=======以下 储值卡明细======");
                        dataJsons.put(timeJson);
                        first = false;
                    }
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("type", 0);
                    dataJson.put("font", 0);
                    dataJson.put("align", 0);
                    dataJson.put("value", water.getInvoice() + " " + txnTypeName + " " + FormatUtils.formatCardNoWithStar(water.getPan()) + " "
                                + symbol + FormatUtils.formatAmount(String.valueOf(water.getAmount())));
                    dataJsons.put(dataJson);
                }
                if (!first) {
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("type", 0);
                    dataJson.put("value", "\n注:PS-消费 PV-撤销 PR-退货");
                    dataJsons.put(dataJson);
                }
            }

            // 缴费
            boolean first = true;
            // The payment section has no counter gate, because XJ_HOUSE_PAY records are spread
            // across several counters; it scans the list and relies on first alone to decide
            // whether a header is printed.
            for (int i = 0; i < waters.size(); i++) {
                Water water = waters.get(i);
                if (water.getStatus() <= 0) {
                    continue;
                }
                AppConstant.TransType txnType = AppConstant.TransType.values()[water.getTransType()];
                String txnTypeName = "";
                // Every house-pay row gets code "S" and no sign, since only payments are tallied
                // for this type.
                if (AppConstant.TransType.XJ_HOUSE_PAY == txnType) {
                    txnTypeName = "S";
                } else {
                    continue;
                }

                if (first) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", 0);
                    jsonObject.put("value", "凭证号  类型  卡号    金额");
                    dataJsons.put(jsonObject);

                    JSONObject timeJson = new JSONObject();
                    timeJson.put("type", 0);
                    timeJson.put("value", "=======以下 缴费业务明细========");
                    dataJsons.put(timeJson);
                    first = false;
                }
                JSONObject dataJson = new JSONObject();
                // Bank card payments show the masked card number; every other pay type shows the
                // order number, even one that no counter includes.
                String no = water.getPayType() == AppConstant.PAYTYPE_BANKCARD ? FormatUtils.formatCardNoWithStar(water.getPan()) : water.getCodeOrderNo();
                dataJson.put("type", 0);
                dataJson.put("font", 0);
                dataJson.put("align", 0);
                dataJson.put("value", water.getInvoice() + " " + txnTypeName + " " + no + "  "
                        + FormatUtils.formatAmount(String.valueOf(water.getAmount())));
                dataJsons.put(dataJson);
            }

            // 结尾分隔线
            JSONObject dataJsonTotal = new JSONObject();
            // The closing separator is added in all cases, so an empty report still prints a title
            // and a footer.
            dataJsonTotal.put("type", 0);
            dataJsonTotal.put("value", "----------X----------X---------\n");
            dataJsons.put(dataJsonTotal);

        } catch (JSONException e) {
            // A JSON error stops adding lines, but printing still goes ahead with whatever the
            // array already holds.
            e.printStackTrace();
        }

        // 打印
        PrinterBean printerBean = new PrinterBean();
        // One copy of print type 9, carrying the JSON line array serialized to a string.
        printerBean.setPrintType(9);
        printerBean.setPrintNum(1);
        printerBean.setJsonData(dataJsons.toString());
        Intent intent = new Intent(this, PrinterActivity.class);
        intent.putExtra("PRINTERBEAN", printerBean);
        // Uses the base class's two-argument launch with RESCODE_PRINT; this activity stays open
        // until onActivityResult finishes it.
        startActivity(intent, RESCODE_PRINT);
    }

}
