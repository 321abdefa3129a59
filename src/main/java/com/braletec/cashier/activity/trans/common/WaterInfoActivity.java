/*
 * Shows the details of one stored payment record (pubBean) and offers follow-up actions on it:
 * void, refund, reprint and an electronic invoice, each handed to another activity.
 * initDataBeforeSteps takes the record from oldPubBean; onCreate then binds the views, fills them
 * in initData and wires the buttons in initListener. The target activity for each action depends
 * on the system params bankAppType, MIS_PINPAD_INTERFACE and MIS_CODE_CHANNEL, together with the
 * record's pay type and transaction type. addTxnSteps registers two background steps: one
 * re-queries a record stored with status 0, and one sends a finished record to bmp.
 * onActivityResult reloads the screen when a re-query returns an updated PubBean.
 */
package com.braletec.cashier.activity.trans.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.GetElecInvoiceActivity;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.bmp.SendWaterToBmpActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcGetResultActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcRefundActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcVoidActivity;
import com.braletec.cashier.activity.trans.bmp.hbscanpay.HbBmpScanGetResultActivity;
import com.braletec.cashier.activity.trans.bmp.hbscanpay.HbBmpScanRefundActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpBillGetResultActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanGetResultActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanRefundActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanRefundResultActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanVoidActivity;
import com.braletec.cashier.activity.trans.compos.ComPosFaceRefundActivity;
import com.braletec.cashier.activity.trans.compos.ComPosGetTransResultActivity;
import com.braletec.cashier.activity.trans.compos.ComPosRefundActivity;
import com.braletec.cashier.activity.trans.compos.ComPosScanPayRefundActivity;
import com.braletec.cashier.activity.trans.compos.ComPosVoidActivity;
import com.braletec.cashier.activity.trans.mis.MisRefundActivity;
import com.braletec.cashier.activity.trans.mis.MisVoidActivity;
import com.braletec.cashier.activity.trans.misb.MisbPrintWaterActivity;
import com.braletec.cashier.activity.trans.misb.MisbRefundActivity;
import com.braletec.cashier.activity.trans.misb.MisbVoidActivity;
import com.braletec.cashier.activity.trans.pos.PosScanRefundActivity;
import com.braletec.cashier.activity.trans.precard.PreRefundActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoRefundActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoVoidActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.TransUtils;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

/**
 * 交易流水详情
 */
@SuppressWarnings("Duplicates")
public class WaterInfoActivity extends TransBaseActivity {

    /**
     * Request codes passed with each launched activity. onActivityResult matches only
     * RESCODE_RESPONSE and RESCODE_GETTRANS, so those two must keep values that differ from every
     * other code here, or a print or void result would be treated as a query result.
     */
    private static int RESCODE_PAY_VOID = 0, RESCODE_PAY_REFUND = 1,
            RESCODE_PRINT_WATER = 2, RESCODE_PRINT_ELECINVOCE = 3,
            RESCODE_PRINT_BILLS = 4, RESCODE_RESPONSE = 5,
            RESCODE_GETTRANS = 6, RESCODE_UPDATE_WATER = 7;

    /**
     * Status line at the top. initData fills it from getStatus(), or from the response code and
     * field 44 on failure, and hides it in display-only mode.
     */
    private TextView tv_trans_message;
    private TextView tv_water_shopname;//商户名称
    private TextView tv_water_shopid;//商户号
    private TextView tv_water_posid;//终端号
    /**
     * Holds the card number after it has been starred and spaced. The row ll_water_pan is hidden
     * when the record has no PAN.
     */
    private TextView tv_water_pan;
    private TextView tv_water_issuer;
    private TextView tv_water_codeNo;
    private TextView tv_water_voucher;//凭证号
    private TextView tv_water_transtype;
    private TextView tv_water_paytype;
    private TextView tv_water_authcode;
    private TextView tv_water_refno;//系统参考号
    private TextView tv_water_datetime;
    private TextView tv_water_amount;
    /**
     * Wrapper rows for the optional fields. initData sets each row to GONE when its pubBean value
     * is empty, so the field's label disappears along with the value.
     */
    private LinearLayout ll_water_pan;
    private LinearLayout ll_water_issuer;
    private LinearLayout ll_water_codeNo;
    private LinearLayout ll_water_authcode;
    private LinearLayout ll_water_refno;
    /**
     * Action buttons. initData decides which of them are visible from the status, the transaction
     * type and the system params; initListener routes each one to its follow-up activity.
     */
    private Button bu_water_ok;
    private Button bu_water_print;
    private Button bu_water_void;
    private Button bu_water_refund;
    private Button bu_water_elecInvice;
    private Button bu_water_print_bills;
    private Button bu_water_response;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run after setContentView, and initData after initView. initData writes
        // into the views that initView looks up, so a changed order would throw inside initData,
        // and its catch would close the screen with the error toast.
        setContentView(R.layout.activity_water_info);

        initView();
        initData();
        // Listeners are wired last. They read pubBean and params only when clicked, so their place
        // in this order only matters for the view fields they use.
        initListener();
    }

    /**
     * Chooses the record to show. pubBean is replaced by oldPubBean. A null record ends the screen
     * with RESULT_CANCELED, because initData and every button handler dereference pubBean.
     */
    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        // Set to true while the screen is only showing the record. Each button handler sets it
        // back to false before it launches anything or closes the screen.
        isHoldActivity = true;
        pubBean = oldPubBean;
        if (pubBean == null) {
            finish(Activity.RESULT_CANCELED);
            return;
        }
    }

    private void initView() {
        // Binds the title bar and gives it a fixed title. The left icon calls onBackPressed, so
        // tapping it goes through the same back handling as the system back key.
        View title_bar = findViewById(R.id.title_bar);
        TextView tv_title = (TextView) title_bar.findViewById(R.id.tv_title);
        tv_title.setText("核对交易信息");
        title_bar.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tv_trans_message = (TextView) findViewById(R.id.tv_trans_message);
        tv_water_shopname = (TextView) findViewById(R.id.tv_water_shopname);
        tv_water_shopid = (TextView) findViewById(R.id.tv_water_shopid);
        tv_water_posid = (TextView) findViewById(R.id.tv_water_posid);
        tv_water_pan = (TextView) findViewById(R.id.tv_water_pan);
        tv_water_issuer = (TextView) findViewById(R.id.tv_water_issuer);
        tv_water_codeNo = (TextView) findViewById(R.id.tv_water_codeNo);
        tv_water_voucher = (TextView) findViewById(R.id.tv_water_voucher);
        tv_water_transtype = (TextView) findViewById(R.id.tv_water_transtype);
        tv_water_paytype = (TextView) findViewById(R.id.tv_water_paytype);
        tv_water_authcode = (TextView) findViewById(R.id.tv_water_authcode);
        tv_water_refno = (TextView) findViewById(R.id.tv_water_refno);
        tv_water_datetime = (TextView) findViewById(R.id.tv_water_datetime);
        tv_water_amount = (TextView) findViewById(R.id.tv_water_amount);
        ll_water_pan = (LinearLayout) findViewById(R.id.ll_water_pan);
        ll_water_issuer = (LinearLayout) findViewById(R.id.ll_water_issuer);
        ll_water_codeNo = (LinearLayout) findViewById(R.id.ll_water_codeNo);
        ll_water_authcode = (LinearLayout) findViewById(R.id.ll_water_authcode);
        ll_water_refno = (LinearLayout) findViewById(R.id.ll_water_refno);
        // Every button starts with its layout visibility. initData shows or hides only the buttons
        // its branches reach.
        bu_water_ok = (Button) findViewById(R.id.bu_water_ok);
        bu_water_print = (Button) findViewById(R.id.bu_water_print);
        bu_water_void = (Button) findViewById(R.id.bu_water_void);
        bu_water_refund = (Button) findViewById(R.id.bu_water_refund);
        bu_water_elecInvice = (Button) findViewById(R.id.bu_water_elecInvice);
        bu_water_print_bills = (Button) findViewById(R.id.bu_water_print_bills);
        bu_water_response = (Button) findViewById(R.id.bu_water_response);
    }

    /**
     * Fills the views from pubBean and the system params and decides which rows and buttons are
     * visible. Any exception is caught: the stack trace is printed, a toast reports bad record
     * data and the activity finishes. Examples are a null date or a null pubBean after a reload.
     * onActivityResult runs this again after a re-query, with the refreshed pubBean.
     */
    private void initData() {
        try {
            // Shop name, merchant number and terminal number come from the system params, not from
            // the record itself.
            tv_water_shopname.setText(ParamsUtil.getString(AppParam.System.shopName));
            tv_water_shopid.setText(ParamsUtil.getString(AppParam.System.shopId));
            tv_water_posid.setText(ParamsUtil.getString(AppParam.System.posId));
            if (!StringUtils.isEmpty(pubBean.getPan())) {
                // The card number is masked with stars first, and the masked string is then
                // grouped with spaces.
                String cardNo = FormatUtils.formatCardNoWithStar(pubBean.getPan());
                tv_water_pan.setText(FormatUtils.formatCardNoWithSpace(cardNo));
                ll_water_pan.setVisibility(View.VISIBLE);
            } else {
                ll_water_pan.setVisibility(View.GONE);
            }
            LoggerUtils.d("issuer:" + pubBean.getIssuerCode());
            // The issuer row appears only when getIssuerCode() is non-empty. The value is logged
            // above either way.
            if (!StringUtils.isEmpty(pubBean.getIssuerCode())) {
                tv_water_issuer.setText(pubBean.getIssuerCode());
                ll_water_issuer.setVisibility(View.VISIBLE);
            } else {
                ll_water_issuer.setVisibility(View.GONE);
            }
            // The code order number appears only for records that carry one. The refund paths for
            // code pay pass this same value on as orderNo.
            if (!StringUtils.isEmpty(pubBean.getCodeOrderNo())) {
                tv_water_codeNo.setText(pubBean.getCodeOrderNo());
                ll_water_codeNo.setVisibility(View.VISIBLE);
            } else {
                ll_water_codeNo.setVisibility(View.GONE);
            }
            // The voucher field shows getInvoice(). The same value is sent as orgTraceNo on
            // several void paths and on the invoice path, and both steps use it to find the stored
            // record.
            tv_water_voucher.setText(pubBean.getInvoice());
            // getTransName returns an array, and element 0 is the name displayed here.
            tv_water_transtype.setText(TransUtils.getTransName(pubBean.getTransType())[0]);
            // Maps the numeric pay type to a label. Codes 6, 7 and 8, and any other code not
            // listed, fall to the default label.
            switch (pubBean.getPayType()) {
                case 0:
                    tv_water_paytype.setText("银行卡");
                    break;
                case 1:
                    tv_water_paytype.setText("扫码");
                    break;
                case 2:
                    tv_water_paytype.setText("微信");
                    break;
                case 3:
                    tv_water_paytype.setText("支付宝");
                    break;
                case 4:
                    tv_water_paytype.setText("银联条码");
                    break;
                case 5:
                    tv_water_paytype.setText("预付费卡");
                    break;
                case 9:
                    tv_water_paytype.setText("现金");
                    break;
                case 10:
                    tv_water_paytype.setText("无");
                    break;
                case 11:
                    tv_water_paytype.setText("数字人民币");
                    break;
                case 12:
                    tv_water_paytype.setText("人脸支付");
                    break;
                default:
                    tv_water_paytype.setText("未知");
            }
            // Auth code and reference number rows follow the same rule: shown with their value
            // when it is non-empty, hidden otherwise.
            if (!StringUtils.isEmpty(pubBean.getAuthCode())) {
                tv_water_authcode.setText(pubBean.getAuthCode());
                ll_water_authcode.setVisibility(View.VISIBLE);
            } else {
                ll_water_authcode.setVisibility(View.GONE);
            }
            if (!StringUtils.isEmpty(pubBean.getSystemRefNum())) {
                tv_water_refno.setText(pubBean.getSystemRefNum());
                ll_water_refno.setVisibility(View.VISIBLE);
            } else {
                ll_water_refno.setVisibility(View.GONE);
            }
            LoggerUtils.d("waterinfo:" + pubBean.getDate() + "," + pubBean.getTime());
            // The date comes in three accepted lengths. A 4-character date goes to timeFormat as
            // is, together with the time. A 6-character date such as "abcdef" loses its first two
            // characters, so timeFormat also receives 4 characters, "cdef". With 8 or more
            // characters, only the first 8 are kept; they are joined to the time and passed as one
            // string to the one-argument timeFormat. Lengths 5 and 7, and lengths below 4, leave
            // the datetime view untouched.
            if (pubBean.getDate().length() == 4) {
                tv_water_datetime.setText(FormatUtils.timeFormat(pubBean.getDate(), pubBean.getTime()));
            } else if (pubBean.getDate().length() == 6) {
                tv_water_datetime.setText(FormatUtils.timeFormat(pubBean.getDate().substring(2), pubBean.getTime()));
            } else if (pubBean.getDate().length() >= 8) {
                tv_water_datetime.setText(FormatUtils.timeFormat(pubBean.getDate().substring(0, 8) + pubBean.getTime()));
            }
            // The amount view stays blank when getAmountField() is empty. Otherwise the amount is
            // formatted and prefixed with the yuan sign.
            if (!StringUtils.isEmpty(pubBean.getAmountField())) {
                tv_water_amount.setText("￥" + FormatUtils.formatAmount(pubBean.getAmountField()));
            }
            // A positive status gets a status text and the reprint button. A status of 0 or below
            // is shown as cancelled or failed, with no reprint.
            if (pubBean.getStatus() > 0) {
                // Only statuses 1, 2, 3 and 9 set a text. Any other positive status keeps whatever
                // text tv_trans_message already had.
                switch (pubBean.getStatus()) {
                    case 2:
                        tv_trans_message.setText("已撤销");
                        break;
                    case 3:
                        tv_trans_message.setText("已退货");
                        break;
                    case 1:
                        tv_trans_message.setText("交易成功");
                        break;
                    case 9:
                        tv_trans_message.setText("已通知");
                        break;
                }
                bu_water_print.setVisibility(View.VISIBLE);
                // Void and refund are offered for these three transaction types only while the
                // status is 1. A record with status 2 or 3 gets neither button. The electronic
                // invoice button additionally needs isElecInvoce, which defaults to false.
                if ((pubBean.getTransType() == AppConstant.TransType.SALE || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_SCAN
                        || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_BILL) && pubBean.getStatus() == 1) {
                    bu_water_void.setVisibility(View.VISIBLE);
                    bu_water_refund.setVisibility(View.VISIBLE);
                    if (ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false))
                        bu_water_elecInvice.setVisibility(View.VISIBLE);
                } else if (pubBean.getTransType() == AppConstant.TransType.SCAN_PAY ||
                        pubBean.getTransType() == AppConstant.TransType.BILL_PAY ||
                        pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_WEIXIN
                        || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_ZHIFUBAO
                        || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_WEIXIN
                        || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_ZHIFUBAO
                        || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_YINLIAN
                        || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_SCAN
                        || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_BILL
                        || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_SCAN
                        || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_BILL
                        || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_SCAN
                        || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_BILL) {
                    // For the scan and bill types listed above, refund is shown for any positive
                    // status, not only status 1, and no void button is offered.
                    bu_water_refund.setVisibility(View.VISIBLE);
                    if (ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false))
                        bu_water_elecInvice.setVisibility(View.VISIBLE);
                } else if (pubBean.getTransType() == AppConstant.TransType.FACE_SALE) {
                    // FACE_SALE gets the same refund and invoice buttons as the scan types.
                    bu_water_refund.setVisibility(View.VISIBLE);
                    if (ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false))
                        bu_water_elecInvice.setVisibility(View.VISIBLE);
                } else if (pubBean.getTransType() == AppConstant.TransType.PRE_SALE) {
                    // PRE_SALE offers refund only, with no invoice button.
                    bu_water_refund.setVisibility(View.VISIBLE);
                }
                // isRefundByBills defaults to true. When it is false, this hides void and refund
                // after the branches above have shown them, so it overrides every branch.
                if (!ParamsUtil.getBoolean(AppParam.System.isRefundByBills, true)) {
                    bu_water_refund.setVisibility(View.GONE);
                    bu_water_void.setVisibility(View.GONE);
                }
            } else {
                // Status 0 or below: reprint is hidden and the cancelled text is shown, unless
                // getField44() is non-empty, in which case a failure text is used instead.
                bu_water_print.setVisibility(View.GONE);
                tv_trans_message.setText("交易取消");
                // The failure text is the response code followed directly by field 44, with no
                // separator. For example, code "A1" and message "xyz" give "A1xyz" after the
                // prefix.
                if (!StringUtils.isEmpty(pubBean.getField44()))
                    tv_trans_message.setText("交易失败:" + pubBean.getResCode() + pubBean.getField44());
            }

            //仅展示模式
            if("1".equals(getIntent().getStringExtra("isDispOnly"))){
                // Display-only mode is requested with the extra isDispOnly set to "1". It runs
                // last, so it overrides every earlier visibility choice: only the OK button
                // remains and the status line is hidden. A missing extra or any other value leaves
                // the normal buttons in place.
                bu_water_ok.setVisibility(View.VISIBLE);
                bu_water_print.setVisibility(View.GONE);
                bu_water_refund.setVisibility(View.GONE);
                bu_water_void.setVisibility(View.GONE);
                bu_water_elecInvice.setVisibility(View.GONE);
                bu_water_print_bills.setVisibility(View.GONE);
                bu_water_response.setVisibility(View.GONE);
                tv_trans_message.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while filling the views ends the screen with a toast, instead of leaving
            // it half filled.
            ToastUtils.show(this, "流水数据有误");
            finish();
        }
    }

    /**
     * Wires the buttons. Void and refund pick their target from bankAppType; only the values 3 and
     * 4 do anything, and any other value returns early. The target also depends on the pay type
     * and the pinpad or code-channel params. They pass the original record's keys as extras,
     * launch the target and close this screen with RESULT_OK. Print and invoice launch their
     * activity but leave this screen open.
     */
    private void initListener() {
        bu_water_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK closes the screen with RESULT_OK. In display-only mode it is the only button
                // left visible.
                isHoldActivity = false;
                finish(Activity.RESULT_OK);
            }
        });
        bu_water_void.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isHoldActivity = false;
                Intent intent = null;
                if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                    // Under bankAppType 3, bank card voids follow the pinpad interface. COM and
                    // USB go to MisbVoidActivity keyed by the reference number as orgRefNo. The
                    // bluetooth, BMPC_MQTT and default paths are keyed by the voucher number as
                    // orgTraceNo.
                    if (pubBean.getPayType() == AppConstant.PAYTYPE_BANKCARD) {//银行卡支付
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM || ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                            intent = new Intent(WaterInfoActivity.this, MisbVoidActivity.class);
                            intent.putExtra("orgRefNo", pubBean.getSystemRefNum());
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                            intent = new Intent(WaterInfoActivity.this, ComPosVoidActivity.class);
                            intent.putExtra("orgTraceNo", pubBean.getInvoice());
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                            // paymode is "1" on this bank card path and "2" on the non-card path
                            // below; both go to the same BmpcVoidActivity.
                            intent = new Intent(WaterInfoActivity.this, BmpcVoidActivity.class);
                            intent.putExtra("paymode", "1");
                            intent.putExtra("orgTraceNo", pubBean.getInvoice());
                        } else {
                            intent = new Intent(WaterInfoActivity.this, MisVoidActivity.class);
                            intent.putExtra("orgTraceNo", pubBean.getInvoice());
                        }
                    } else {
                        // Non-card voids under bankAppType 3 are also routed by pinpad interface.
                        // Bluetooth uses ComPosScanPayRefundActivity and the default uses
                        // BmpScanVoidActivity; both receive the trace number and the reference
                        // number.
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                            intent = new Intent(WaterInfoActivity.this, ComPosScanPayRefundActivity.class);
                            intent.putExtra("orgTraceNo", pubBean.getInvoice());
                            intent.putExtra("orgRefNo", pubBean.getSystemRefNum());
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                            intent = new Intent(WaterInfoActivity.this, BmpcVoidActivity.class);
                            intent.putExtra("paymode", "2");
                            intent.putExtra("orgTraceNo", pubBean.getInvoice());
                        } else {
                            intent = new Intent(WaterInfoActivity.this, BmpScanVoidActivity.class);
                            intent.putExtra("orgTraceNo", pubBean.getInvoice());
                            intent.putExtra("orgRefNo", pubBean.getSystemRefNum());
                        }
                    }
                } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                    // bankAppType 4 has just two void targets and no pinpad check:
                    // AutoVoidActivity for bank cards, and BmpScanVoidActivity for everything
                    // else.
                    if (pubBean.getPayType() == AppConstant.PAYTYPE_BANKCARD) {//银行卡支付
                        intent = new Intent(WaterInfoActivity.this, AutoVoidActivity.class);
                        intent.putExtra("orgTraceNo", pubBean.getInvoice());
                    } else {
                        intent = new Intent(WaterInfoActivity.this, BmpScanVoidActivity.class);
                        intent.putExtra("orgTraceNo", pubBean.getInvoice());
                        intent.putExtra("orgRefNo", pubBean.getSystemRefNum());
                    }
                } else {
                    // Any other bankAppType makes the click do nothing further, although
                    // isHoldActivity has already been cleared.
                    return;
                }
                // Every branch above assigns intent, so no null check is needed here. This screen
                // closes with RESULT_OK right after the launch.
                startActivity(intent, RESCODE_PAY_VOID);
                finish(Activity.RESULT_OK);
            }
        });
        bu_water_refund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isHoldActivity = false;
                Intent intent = null;
                if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                    // Card refunds under bankAppType 3 choose their activity by pinpad interface.
                    // All four choices receive orgRefNo, which is added once after the branch.
                    if (pubBean.getPayType() == AppConstant.PAYTYPE_BANKCARD) {//银行卡支付
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM || ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                            intent = new Intent(WaterInfoActivity.this, MisbRefundActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                            intent = new Intent(WaterInfoActivity.this, ComPosRefundActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                            // Only the BMPC_MQTT card refund adds paymode "1"; the other three
                            // card targets get the reference number alone.
                            intent = new Intent(WaterInfoActivity.this, BmpcRefundActivity.class);
                            intent.putExtra("paymode", "1");
                        } else {
                            intent = new Intent(WaterInfoActivity.this, MisRefundActivity.class);
                        }
                        intent.putExtra("orgRefNo", pubBean.getSystemRefNum());
                    } else if (pubBean.getPayType() == AppConstant.PAYTYPE_SCANPAY || pubBean.getPayType() == AppConstant.PAYTYPE_WECHATPAY || pubBean.getPayType() == AppConstant.PAYTYPE_ALIPAY || pubBean.getPayType() == AppConstant.PAYTYPE_UNIONPAY || pubBean.getPayType() == AppConstant.PAYTYPE_QQPAY) {
                        // Code-pay refunds: MIS_CODE_CHANNEL is checked first. Only when the
                        // channel is neither MIS nor cloud pay do the transaction type, and then
                        // the pinpad interface, decide. Every path sends the code order number as
                        // orderNo.
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 0) == AppConstant.CODEPAY_CHANNEL_MIS) {
                            intent = new Intent(WaterInfoActivity.this, BmpScanRefundActivity.class);
                            intent.putExtra("orderNo", pubBean.getCodeOrderNo());
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 0) == AppConstant.CODEPAY_CHANNEL_CLOUDPAY) {
                            intent = new Intent(WaterInfoActivity.this, BmpcRefundActivity.class);
                            intent.putExtra("orderNo", pubBean.getCodeOrderNo());
                            intent.putExtra("paymode", "2");
                        } else if (pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_WEIXIN
                                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_ZHIFUBAO
                                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_WEIXIN
                                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_ZHIFUBAO
                                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_YINLIAN) {
                            // On that fallback channel, the SCAN_PAY_* types listed go to
                            // HbBmpScanRefundActivity whatever the pinpad interface is.
                            intent = new Intent(WaterInfoActivity.this, HbBmpScanRefundActivity.class);
                            intent.putExtra("orderNo", pubBean.getCodeOrderNo());
                        } else {
                            // Other code-pay types on the fallback channel follow the pinpad
                            // interface: bluetooth, BMPC_MQTT with paymode "2", or
                            // BmpScanRefundActivity.
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                intent = new Intent(WaterInfoActivity.this, ComPosScanPayRefundActivity.class);
                                intent.putExtra("orderNo", pubBean.getCodeOrderNo());
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                intent = new Intent(WaterInfoActivity.this, BmpcRefundActivity.class);
                                intent.putExtra("paymode", "2");
                                intent.putExtra("orderNo", pubBean.getCodeOrderNo());
                            } else {
                                intent = new Intent(WaterInfoActivity.this, BmpScanRefundActivity.class);
                                intent.putExtra("orderNo", pubBean.getCodeOrderNo());
                            }
                        }
                    } else if (pubBean.getPayType() == AppConstant.PAYTYPE_QBCP) {
                        // PAYTYPE_QBCP always refunds through BmpScanRefundActivity, whatever the
                        // channel.
                        intent = new Intent(WaterInfoActivity.this, BmpScanRefundActivity.class);
                        intent.putExtra("orderNo", pubBean.getCodeOrderNo());
                    } else if (pubBean.getPayType() == AppConstant.PAYTYPE_PRECARD) {// 预付费卡退货
                        // Prepaid card refunds send the reference number, and also getBmpTraceNo()
                        // as orderNo.
                        intent = new Intent(WaterInfoActivity.this, PreRefundActivity.class);
                        intent.putExtra("orgRefNo", pubBean.getSystemRefNum());
                        intent.putExtra("orderNo", pubBean.getBmpTraceNo());
                    } else if (pubBean.getPayType() == AppConstant.PAYTYPE_FACE) {// 人脸支付退货
                        // Face-pay refund is offered only over the bluetooth pinpad. Any other
                        // interface shows a toast and leaves intent null, so nothing is launched
                        // and the screen stays open.
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                            intent = new Intent(WaterInfoActivity.this, ComPosFaceRefundActivity.class);
                            intent.putExtra("orgRefNo", pubBean.getSystemRefNum());
                        } else {
                            ToastUtils.show(WaterInfoActivity.this, "暂不支持该交易");
                        }
                    }
                } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                    if (pubBean.getPayType() == AppConstant.PAYTYPE_BANKCARD) {//银行卡支付
                        // bankAppType 4 card refunds go to AutoRefundActivity keyed by the
                        // reference number, with no pinpad check.
                        intent = new Intent(WaterInfoActivity.this, AutoRefundActivity.class);
                        intent.putExtra("orgRefNo", pubBean.getSystemRefNum());
                    } else if (pubBean.getPayType() == AppConstant.PAYTYPE_SCANPAY || pubBean.getPayType() == AppConstant.PAYTYPE_WECHATPAY || pubBean.getPayType() == AppConstant.PAYTYPE_ALIPAY || pubBean.getPayType() == AppConstant.PAYTYPE_UNIONPAY || pubBean.getPayType() == AppConstant.PAYTYPE_QQPAY) {
                        if (pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_WEIXIN
                                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_ZHIFUBAO
                                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_WEIXIN
                                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_ZHIFUBAO
                                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_YINLIAN) {
                            // The same SCAN_PAY_* types as under bankAppType 3 use
                            // HbBmpScanRefundActivity here too.
                            intent = new Intent(WaterInfoActivity.this, HbBmpScanRefundActivity.class);
                            intent.putExtra("orderNo", pubBean.getCodeOrderNo());
                        } else {
                            // Here MIS_CODE_CHANNEL is read as a boolean with default false. A
                            // false value routes the refund to PosScanRefundActivity.
                            if (ParamsUtil.getBoolean(AppParam.Comm.MIS_CODE_CHANNEL, false)) {
                                intent = new Intent(WaterInfoActivity.this, BmpScanRefundActivity.class);
                                intent.putExtra("orderNo", pubBean.getCodeOrderNo());
                            } else {
                                intent = new Intent(WaterInfoActivity.this, PosScanRefundActivity.class);
                                intent.putExtra("orderNo", pubBean.getCodeOrderNo());
                            }
                        }
                    } else if (pubBean.getPayType() == AppConstant.PAYTYPE_PRECARD) {// 预付费卡退货
                        intent = new Intent(WaterInfoActivity.this, PreRefundActivity.class);
                        intent.putExtra("orgRefNo", pubBean.getSystemRefNum());
                        intent.putExtra("orderNo", pubBean.getBmpTraceNo());
                    }
                } else {
                    return;
                }
                // Pay types that no branch matches leave intent null, as does the face-pay toast
                // case; face pay under bankAppType 4 is one such pay type. In that case nothing is
                // launched and the screen stays open, with isHoldActivity already false.
                if (intent != null) {
                    startActivity(intent, RESCODE_PAY_REFUND);
                    finish(Activity.RESULT_OK);
                }
            }
        });
        bu_water_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isHoldActivity = false;
                // Reprint: under bankAppType 3 with isMisPrint set to false, the whole record goes
                // to MisbPrintWaterActivity. Every other case, including isMisPrint left at its
                // default of true, builds a PrinterBean. Unlike void and refund, this screen stays
                // open afterwards.
                if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                    if (ParamsUtil.getBoolean(AppParam.System.isMisPrint, true)) {
                        PrinterBean printerBean = new PrinterBean();
                        printerBean.setPubBean(pubBean);
                        // The bean carries the record, the reprint flag, print type 8 and the
                        // print count from print_num, which defaults to 2.
                        printerBean.setReprint(true);// 重打印
                        printerBean.setPrintType(8);
                        printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
                        // PrinterActivity is used without an import, so it belongs to this same
                        // package.
                        Intent intent = new Intent(WaterInfoActivity.this, PrinterActivity.class);
                        intent.putExtra("PRINTERBEAN", printerBean);
                        startActivity(intent, RESCODE_PRINT_WATER);
                    } else {
                        Intent intent = new Intent(WaterInfoActivity.this, MisbPrintWaterActivity.class);
                        intent.putExtra("PUBBEAN", pubBean);
                        startActivity(intent, RESCODE_PRINT_WATER);
                    }
                } else {
                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean(pubBean);
                    printerBean.setReprint(true);// 重打印
                    printerBean.setPrintType(8);
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
                    // This builds the same PrinterBean as the bankAppType 3 branch; a change to
                    // one should be mirrored in the other.
                    Intent intent = new Intent(WaterInfoActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", printerBean);
                    startActivity(intent, RESCODE_PRINT_WATER);
                }
            }
        });
        bu_water_elecInvice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isHoldActivity = false;
                // The electronic invoice request is keyed by the voucher number as orgTraceNo.
                Intent intent = new Intent(WaterInfoActivity.this, GetElecInvoiceActivity.class);
                intent.putExtra("orgTraceNo", pubBean.getInvoice());
                startActivity(intent, RESCODE_PRINT_ELECINVOCE);
            }
        });
        bu_water_print_bills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        bu_water_response.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Registers two steps in this order. The first re-queries a record whose stored status is 0.
     * The second sends a record to bmp when isSendWaterToBmp is on. Both look the record up by
     * voucher number, so they decide on the stored status rather than on pubBean's copy.
     */
    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // If the lookup yields null, water.getStatus() throws. The catch below only prints
                // the trace, so the step ends without launching anything.
                Water water = null;
                try {
                    water = findWaterByInvoice(pubBean.getInvoice());
                    // Only a stored status of 0 goes on to a result query; any other status
                    // returns at once.
                    if (water.getStatus() != 0) return;
                    // Before any query is launched, pubBean receives countno and the shop name,
                    // merchant number and terminal number from the params.
                    pubBean.setCountNo(ParamsUtil.getString(AppParam.System.countno));
                    pubBean.setShopName(ParamsUtil.getString(AppParam.System.shopName));
                    pubBean.setShopID(ParamsUtil.getString(AppParam.System.shopId));//商户号
                    pubBean.setPosID(ParamsUtil.getString(AppParam.System.posId));//交易终端号
                    LoggerUtils.d("water.getStatus = " + water.getStatus());
                    // Bank card records are re-queried only for the bluetooth and BMPC_MQTT
                    // interfaces; any other interface launches nothing. The BMPC_MQTT path uses a
                    // CommBean with setHttp(true), the pay channel "bmpc" and timeout 120.
                    if (pubBean.getPayType() == AppConstant.PAYTYPE_BANKCARD) {// 银行卡支付
                        CommBean commBean = new CommBean();
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                            Intent intent = new Intent(WaterInfoActivity.this, ComPosGetTransResultActivity.class);
                            startActivity(intent, RESCODE_GETTRANS);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                            commBean.setHttp(true);
                            commBean.setUrl("https://pay.example/gateway/bmpapi/postrans");
                            commBean.setPayChannel("bmpc");
                            commBean.setTimeOut(120);
                            Intent intent = new Intent(WaterInfoActivity.this, BmpcGetResultActivity.class);
                            intent.putExtra("COMMBEAN", commBean);
                            intent.putExtra("isContinue", false);
                            startActivity(intent, RESCODE_GETTRANS);
                        }
                    } else if (pubBean.getPayType() == AppConstant.PAYTYPE_SCANPAY || pubBean.getPayType() == AppConstant.PAYTYPE_WECHATPAY || pubBean.getPayType() == AppConstant.PAYTYPE_ALIPAY
                            || pubBean.getPayType() == AppConstant.PAYTYPE_QQPAY || pubBean.getPayType() == AppConstant.PAYTYPE_UNIONPAY || pubBean.getPayType() == AppConstant.PAYTYPE_QBCP) {
                        // Under the MIS code channel, the transaction type chooses the query. Scan
                        // types use BmpScanGetResultActivity with timeout 120. Bill types use
                        // BmpBillGetResultActivity with timeout 180. Refund types use
                        // BmpScanRefundResultActivity with no timeout set. Other types launch
                        // nothing.
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 0) == AppConstant.CODEPAY_CHANNEL_MIS) {
                            pubBean.setCountNo(ParamsUtil.getString(AppParam.System.countno));
                            if (pubBean.getTransType() == AppConstant.TransType.SCAN_PAY ||
                                    pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_SCAN ||
                                    pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_SCAN ||
                                    pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_SCAN ||
                                    pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_SCAN) {
                                CommBean commBean = new CommBean();
                                Intent intent = new Intent(WaterInfoActivity.this, BmpScanGetResultActivity.class);
                                commBean.setTimeOut(120);
                                intent.putExtra("COMMBEAN", commBean);
                                // isContinue is false on every query launched from this step, and
                                // each launch uses RESCODE_GETTRANS, the code onActivityResult
                                // matches in order to reload.
                                intent.putExtra("isContinue", false);
                                startActivity(intent, RESCODE_GETTRANS);
                            } else if (pubBean.getTransType() == AppConstant.TransType.BILL_PAY ||
                                    pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_BILL ||
                                    pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_BILL
                                    || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_BILL
                                    || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_BILL) {
                                CommBean commBean = new CommBean();
                                Intent intent = new Intent(WaterInfoActivity.this, BmpBillGetResultActivity.class);
                                commBean.setTimeOut(180);
                                intent.putExtra("COMMBEAN", commBean);
                                intent.putExtra("isContinue", false);
                                startActivity(intent, RESCODE_GETTRANS);
                            } else if (pubBean.getTransType() == AppConstant.TransType.SCAN_REFUND ||
                                    pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND
                                    || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND
                                    || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND) {
                                CommBean commBean = new CommBean();
                                Intent intent = new Intent(WaterInfoActivity.this, BmpScanRefundResultActivity.class);
                                intent.putExtra("COMMBEAN", commBean);
                                intent.putExtra("isContinue", false);
                                startActivity(intent, RESCODE_GETTRANS);
                            }
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 0) == AppConstant.CODEPAY_CHANNEL_CLOUDPAY) {
                            // Cloud-pay channel: ZH_QBCP_SCAN still uses BmpScanGetResultActivity.
                            // Every other type goes to BmpcGetResultActivity with the same bmpc
                            // CommBean as the card path.
                            if (pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_SCAN) {
                                CommBean commBean = new CommBean();
                                Intent intent = new Intent(WaterInfoActivity.this, BmpScanGetResultActivity.class);
                                commBean.setTimeOut(120);
                                intent.putExtra("COMMBEAN", commBean);
                                intent.putExtra("isContinue", false);
                                startActivity(intent, RESCODE_GETTRANS);
                            } else {
                                CommBean commBean = new CommBean();
                                commBean.setHttp(true);
                                commBean.setUrl("https://pay.example/gateway/bmpapi/postrans");
                                commBean.setPayChannel("bmpc");
                                commBean.setTimeOut(120);
                                Intent intent = new Intent(WaterInfoActivity.this, BmpcGetResultActivity.class);
                                intent.putExtra("COMMBEAN", commBean);
                                intent.putExtra("isContinue", false);
                                startActivity(intent, RESCODE_GETTRANS);
                            }
                        } else {
                            // Any other channel falls back to the transaction type, then the
                            // pinpad interface. Scan types try bluetooth first, then BMPC_MQTT,
                            // and otherwise the Bmp scan query with timeout 120.
                            if (pubBean.getTransType() == AppConstant.TransType.SCAN_PAY || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_SCAN
                                    || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_SCAN || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_SCAN) {
                                if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                    CommBean commBean = new CommBean();
                                    Intent intent = new Intent(WaterInfoActivity.this, ComPosGetTransResultActivity.class);
                                    startActivity(intent, RESCODE_GETTRANS);
                                } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                    CommBean commBean = new CommBean();
                                    commBean.setHttp(true);
                                    commBean.setUrl("https://pay.example/gateway/bmpapi/postrans");
                                    commBean.setPayChannel("bmpc");
                                    commBean.setTimeOut(120);
                                    Intent intent = new Intent(WaterInfoActivity.this, BmpcGetResultActivity.class);
                                    intent.putExtra("COMMBEAN", commBean);
                                    intent.putExtra("isContinue", false);
                                    startActivity(intent, RESCODE_GETTRANS);
                                } else {
                                    CommBean commBean = new CommBean();
                                    Intent intent = new Intent(WaterInfoActivity.this, BmpScanGetResultActivity.class);
                                    commBean.setTimeOut(120);
                                    intent.putExtra("COMMBEAN", commBean);
                                    intent.putExtra("isContinue", false);
                                    startActivity(intent, RESCODE_GETTRANS);
                                }
                            } else if (pubBean.getTransType() == AppConstant.TransType.BILL_PAY || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_BILL
                                    || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_BILL || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_BILL) {
                                CommBean commBean = new CommBean();
                                // Bill types are re-queried only when the pinpad is neither
                                // bluetooth nor BMPC_MQTT; on those two interfaces nothing is
                                // launched.
                                if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) != AppConstant.PINPAD_INTERFACE_BLUETOOTH
                                        && ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) != AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                    Intent intent = new Intent(WaterInfoActivity.this, BmpBillGetResultActivity.class);
                                    commBean.setTimeOut(180);
                                    intent.putExtra("COMMBEAN", commBean);
                                    intent.putExtra("isContinue", false);
                                    startActivity(intent, RESCODE_GETTRANS);
                                }
                            } else if (pubBean.getTransType() == AppConstant.TransType.SCAN_REFUND || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND
                                    || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND) {
                                // Refund types mirror the scan routing: bluetooth, then BMPC_MQTT,
                                // and otherwise BmpScanRefundResultActivity with no timeout set.
                                if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                    CommBean commBean = new CommBean();
                                    Intent intent = new Intent(WaterInfoActivity.this, ComPosGetTransResultActivity.class);
                                    startActivity(intent, RESCODE_GETTRANS);
                                } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                    CommBean commBean = new CommBean();
                                    commBean.setHttp(true);
                                    commBean.setUrl("https://pay.example/gateway/bmpapi/postrans");
                                    commBean.setPayChannel("bmpc");
                                    commBean.setTimeOut(120);
                                    Intent intent = new Intent(WaterInfoActivity.this, BmpcGetResultActivity.class);
                                    intent.putExtra("COMMBEAN", commBean);
                                    intent.putExtra("isContinue", false);
                                    startActivity(intent, RESCODE_GETTRANS);
                                } else {
                                    CommBean commBean = new CommBean();
                                    Intent intent = new Intent(WaterInfoActivity.this, BmpScanRefundResultActivity.class);
                                    intent.putExtra("COMMBEAN", commBean);
                                    intent.putExtra("isContinue", false);
                                    startActivity(intent, RESCODE_GETTRANS);
                                }
                            } else if (pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_WEIXIN
                                    || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_ZHIFUBAO
                                    || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_YINLIAN) {
                                // SCAN_PAY_WEIXIN, SCAN_PAY_ZHIFUBAO and SCAN_PAY_YINLIAN likewise
                                // run only off those two interfaces, through
                                // HbBmpScanGetResultActivity.
                                if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) != AppConstant.PINPAD_INTERFACE_BLUETOOTH && ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) != AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                    CommBean commBean = new CommBean();
                                    Intent intent = new Intent(WaterInfoActivity.this, HbBmpScanGetResultActivity.class);
                                    intent.putExtra("COMMBEAN", commBean);
                                    intent.putExtra("isContinue", false);
                                    startActivity(intent, RESCODE_GETTRANS);
                                }
                            } else if (pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_VOID) {
                                // ZH_YINLIAN_VOID is re-queried only on bluetooth or BMPC_MQTT;
                                // any other interface launches nothing.
                                if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                    CommBean commBean = new CommBean();
                                    Intent intent = new Intent(WaterInfoActivity.this, ComPosGetTransResultActivity.class);
                                    startActivity(intent, RESCODE_GETTRANS);
                                } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                    CommBean commBean = new CommBean();
                                    commBean.setHttp(true);
                                    commBean.setUrl("https://pay.example/gateway/bmpapi/postrans");
                                    commBean.setPayChannel("bmpc");
                                    commBean.setTimeOut(120);
                                    Intent intent = new Intent(WaterInfoActivity.this, BmpcGetResultActivity.class);
                                    intent.putExtra("COMMBEAN", commBean);
                                    intent.putExtra("isContinue", false);
                                    startActivity(intent, RESCODE_GETTRANS);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // This step runs only when isSendWaterToBmp is on; that flag defaults to false.
                if (ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false)) {
                    try {
                        Water water = findWaterByInvoice(pubBean.getInvoice());
                        // A record already flagged as sent (sendFlag 1) is skipped, and so is one
                        // still at status 0. As a result, only a record with a nonzero status that
                        // has not been sent reaches SendWaterToBmpActivity.
                        if (water.getSendFlag() == 1 || water.getStatus() == 0) return;
                        Intent intent = new Intent(WaterInfoActivity.this, SendWaterToBmpActivity.class);
                        intent.putExtra("orgTraceNo", pubBean.getInvoice());
                        // This launch uses startActivityForResult with RESCODE_UPDATE_WATER.
                        // onActivityResult has no branch for that code, so nothing beyond the base
                        // class handling follows.
                        startActivityForResult(intent, RESCODE_UPDATE_WATER);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_RESPONSE) {
            finish(Activity.RESULT_OK);
        } else if (requestCode == RESCODE_GETTRANS && data != null) {
            // If the extra is missing, pubBean becomes null. The first pubBean access in initData
            // then throws, and its catch shows the error toast and finishes.
            pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
            initData();
        }
    }

}
