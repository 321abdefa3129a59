/*
 * Runs a bank card sale through a MIS device and records it as a local transaction ("water")
 * record. addTxnSteps registers its steps in this order: login check, purging old records with a
 * count cap and duplicate-session check, amount entry, MIS handshake, saving a pending record, the
 * sale request, a follow-up query by invoice, then updating the record, printing, and an optional
 * e-invoice. The steps share misBean as the outgoing request and incoming response, pubBean as the
 * accumulated transaction data, and water as the stored record. onActivityResult feeds
 * child-activity results back into these fields, and unPackRsp copies MIS response tags into
 * pubBean.
 */
package com.braletec.cashier.activity.trans.mis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.GetElecInvoiceActivity;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.MisBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.TimeUtils;
import com.braletec.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

// MIS消费
public class MisSaleActivity extends TransBaseActivity {
    /**
     * Raw amount from the "amt" extra; when present it is parsed as a long and the amount-entry
     * screen is skipped.
     */
    private String amount;// 消费金额
    /**
     * Optional external session ID; when non-null it must not match an existing record's session
     * and is stored on pubBean.
     */
    private String sessionId;// 会话ID
    /**
     * Replaced by the bean returned from MisSerialPortCtrlActivity, so each later step reuses and
     * reconfigures the last response bean.
     */
    private MisBean misBean;
    /**
     * Holds the pending record re-read by invoice after insertion, so the final update works on
     * the stored record.
     */
    private Water water;
    private String TAG = "MisSaleActivity";

    /**
     * Request codes that onActivityResult uses to tell child results apart; RESCODE_MIS_COMM is
     * shared by every MIS exchange.
     */
    private static int RESCODE_INPUT_AMOUNT = 1;
    private static int RESCODE_PRINT_WATER = 2;
    private static int RESCODE_MIS_COMM = 0;
    private static int RESCODE_PRINT_ELECINVOCE = 6;//电子发票流程

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * 初始化数据
     */
    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        amount = getIntent().getStringExtra("amt");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d("MisSaleActivity: amount" + amount + ", sessionId:" + sessionId);
    }

    /**
     * 构建交易流程
     */
    @Override
    protected void addTxnSteps() {
        //登录
        addStep(new Runnable() {
            @Override
            public void run() {
                // Login counts as valid only when the flag is set and the stored login date equals
                // today's date; otherwise MisLoginActivity is started with request code 100.
                boolean isLogin = ParamsUtil.getBoolean("is_bank_login", false);
                String loginTime = ParamsUtil.getString("bank_login_time");
                if (!isLogin || !loginTime.equals(TimeUtils.getCurrentDate())) {
                    Intent mLoginIntent = new Intent(MisSaleActivity.this, MisLoginActivity.class);
                    MisSaleActivity.this.startActivity(mLoginIntent, 100);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // 清理过期流水; 交易流水数量不能超过设定上限, 需要先结算
                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                // Cutoff is today minus MAX_TRANS_DAYS, which defaults to 7, formatted as yyyyMMdd
                // and passed to WaterDb.deleteByDate before the count check.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                cal.add(Calendar.DAY_OF_MONTH, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(dateFormat.format(cal.getTime()));
                // The sale is refused when the stored count has reached the cap, for example
                // maxCount 500 with 500 records, so the count is taken after the purge.
                if (maxCount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(MisSaleActivity.this, "交易流水已满，请先结算");
                    MisSaleActivity.this.finish(Activity.RESULT_CANCELED);
                    return;
                }

                //初始化MisBean
                misBean = new MisBean();
                LoggerUtils.d(TAG + " misBean.session:" + misBean.getSessionId());
                LoggerUtils.d(TAG + " misBean.port:" + misBean.getCommPort() + ", rate:" + misBean.getBaudrate());

                //初始化pubbean
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SALE);// 交易类型
                pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);// 支付类型

                //外部传入会话ID时校验是否重复
                if (sessionId != null) {
                    try {
                        if (findWaterBySessionId(sessionId) != null) {
                            ToastUtils.show(MisSaleActivity.this, "交易会话ID重复");
                            MisSaleActivity.this.finish(Activity.RESULT_CANCELED);
                            return;
                        }
                    } catch (Exception e) {
                    }
                    pubBean.setSessionId(sessionId);
                }
            }
        });

        //获取输入金额
        addStep(new Runnable() {
            @Override
            public void run() {
                // A non-null amount is parsed with Long.valueOf, so "100" becomes 100L; a null
                // amount opens InputAmountActivity instead.
                if (amount != null) {
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(MisSaleActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    MisSaleActivity.this.startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });

        // 与MIS设备建立通讯
        addStep(new Runnable() {
            @Override
            public void run() {
                // Handshake request: init path, CUP POS type, timeout 3 and a single data item,
                // sent before any sale data.
                misBean.setPath(MisBean.MisConstant.PATH_INIT_B2P);
                misBean.setType(MisBean.MisConstant.POS_TYPE_CUP);
                misBean.setTimeOut(3);
                misBean.addData("99");
                Intent intent = new Intent(MisSaleActivity.this, MisSerialPortCtrlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });

        // 保存流水
        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    // The invoice number is advanced before building the record so the pending
                    // record carries a new invoice; the record is then re-read by that invoice.
                    TransBaseActivity.addInvoiceNo();
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);
                    water = findWaterByInvoice(pubBean.getInvoice());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while saving cancels the whole transaction before the device is
                    // asked to charge.
                    finish(RESULT_CANCELED);
                }
            }
        });

        // 发起刷卡消费
        addStep(new Runnable() {
            @Override
            public void run() {
                // Sale request: the bean from the handshake is reset (bank path, 180 timeout,
                // response code "FF", content cleared) before the sale TLVs are added.
                misBean.setPath(MisBean.MisConstant.PATH_BANK_B2P);
                misBean.setTimeOut(180);
                misBean.setDownload(0);
                misBean.setRspCode("FF");
                misBean.clearCont();
                misBean.addTlvData("FF50", MisBean.MisConstant.FF50_SALE);
                //9F02 交易金额
                misBean.addTlvData("9F02", BytesUtils.hexStringToBytes(pubBean.getAmountField()));
                misBean.setPayChannel("card");
                Intent intent = new Intent(MisSaleActivity.this, MisSerialPortCtrlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Reads the sale response; a response code other than "00" cancels the activity
                // here.
                unPackRsp();
            }
        });

        // 以凭证号发起后续请求
        addStep(new Runnable() {
            @Override
            public void run() {
                // Follow-up query keyed by tag FF43 with pubBean's invoice, which the previous
                // unPackRsp may have replaced with the device's own FF43 value.
                misBean.setPath(MisBean.MisConstant.PATH_BANK_B2P);
                misBean.setTimeOut(5);
                misBean.setDownload(0);
                misBean.setRspCode("FF");
                misBean.clearCont();
                misBean.addTlvData("FF50", MisBean.MisConstant.FF50_GET_WATER_INFO);
                misBean.addTlvData("FF43", BytesUtils.hexStringToBytes(pubBean.getInvoice()));
                Intent intent = new Intent(MisSaleActivity.this, MisSerialPortCtrlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Second unpack: fields present in the query response overwrite those from the
                // sale response, and a non-"00" code cancels again.
                unPackRsp();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    LoggerUtils.d("updateWater");
                    // Response data is copied into the pending record and status 1 is set; a
                    // failure here is only logged, and printing still starts.
                    pubBeanToWater(water, pubBean);
                    water.setStatus(1);
                    updateWater(water);
                    ToastUtils.show(MisSaleActivity.this, "交易成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                PrinterBean printerBean = new PrinterBean();
                printerBean.setPubBean(pubBean);
                // Prints with type 8 and the configured copy count, which defaults to 2.
                printerBean.setPrintType(8);
                printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
                Intent intent = new Intent(MisSaleActivity.this, PrinterActivity.class);
                intent.putExtra("PRINTERBEAN", printerBean);
                MisSaleActivity.this.startActivity(intent, RESCODE_PRINT_WATER);
            }
        });

        //电子发票
        addStep(new Runnable() {
            @Override
            public void run() {
                // Runs only when the e-invoice flag is on, passing the current invoice as
                // orgTraceNo.
                if (ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false)) {
                    Intent intent = new Intent(MisSaleActivity.this, GetElecInvoiceActivity.class);
                    intent.putExtra("orgTraceNo", pubBean.getInvoice());//发票号
                    startActivity(intent, RESCODE_PRINT_ELECINVOCE);
                }
            }
        });
    }

    /**
     * Response code comes from tag 8A and the message from FF80 into field44; if 8A is absent, the
     * code left from an earlier call is kept, so a missing 8A after a "00" still passes.
     */
    private void unPackRsp() {
        if (misBean.getTlvData("8A") != null) {
            pubBean.setResCode(BytesUtils.getString(misBean.getTlvData("8A")));
        }
        if (misBean.getTlvData("FF80") != null) {
            pubBean.setField44(BytesUtils.getString(misBean.getTlvData("FF80")));
        }

        // On failure only the code and message are taken; the tags below are copied only after a
        // "00" response.
        if (!"00".equals(pubBean.getResCode())) {
            //交易失败
            ToastUtils.show(MisSaleActivity.this, "交易失败：" + pubBean.getResCode() + "-" + pubBean.getField44());
            MisSaleActivity.this.finish(Activity.RESULT_CANCELED);
            return;
        }
        // Text-like tags (merchant ID, name, terminal, operator, auth code, reference number,
        // issuer) are decoded with getString.
        if (misBean.getTlvData("9F16") != null) {
            pubBean.setShopID(BytesUtils.getString(misBean.getTlvData("9F16")));
        }
        if (misBean.getTlvData("9F4E") != null) {
            pubBean.setShopName(BytesUtils.getString(misBean.getTlvData("9F4E")));
        }
        if (misBean.getTlvData("9F1C") != null) {
            pubBean.setPosID(BytesUtils.getString(misBean.getTlvData("9F1C")));
        }
        if (misBean.getTlvData("FF46") != null) {
            pubBean.setCurrentOperNo(BytesUtils.getString(misBean.getTlvData("FF46")));
        }
        // Numeric tags (PAN, expiry, amount, time, date, trace, invoice, batch, original invoice
        // and reference number) are stored as the hex digits of their bytes.
        if (misBean.getTlvData("5A") != null) {
            pubBean.setPan(BytesUtils.bytesToHex(misBean.getTlvData("5A")));
        }
        if (misBean.getTlvData("5F24") != null) {
            pubBean.setExpDate(BytesUtils.bytesToHex(misBean.getTlvData("5F24")));
        }
        if (misBean.getTlvData("9F02") != null) {
            // Overwrites the amount with the device-reported value as a hex-digit string, using a
            // different setter than the long form used on input.
            pubBean.setAmount(BytesUtils.bytesToHex(misBean.getTlvData("9F02")));
        }
        if (misBean.getTlvData("9F21") != null) {
            pubBean.setTime(BytesUtils.bytesToHex(misBean.getTlvData("9F21")));
        }
        if (misBean.getTlvData("9A") != null) {
            pubBean.setDate(BytesUtils.bytesToHex(misBean.getTlvData("9A")));
        }
        if (misBean.getTlvData("89") != null) {
            pubBean.setAuthCode(BytesUtils.getString(misBean.getTlvData("89")));
        }
        if (misBean.getTlvData("FF45") != null) {
            pubBean.setSystemRefNum(BytesUtils.getString(misBean.getTlvData("FF45")));
        }
        if (misBean.getTlvData("FF42") != null) {
            pubBean.setTraceNo(BytesUtils.bytesToHex(misBean.getTlvData("FF42")));
        }
        if (misBean.getTlvData("FF43") != null) {
            pubBean.setInvoice(BytesUtils.bytesToHex(misBean.getTlvData("FF43")));
        }
        if (misBean.getTlvData("FF44") != null) {
            pubBean.setBatchNo(BytesUtils.bytesToHex(misBean.getTlvData("FF44")));
        }
        if (misBean.getTlvData("FF58") != null) {
            pubBean.setOldInvoice(BytesUtils.bytesToHex(misBean.getTlvData("FF58")));
        }
        if (misBean.getTlvData("FF5A") != null) {
            pubBean.setOldRefnum(BytesUtils.bytesToHex(misBean.getTlvData("FF5A")));
        }
        if (misBean.getTlvData("FF5B") != null) {
            pubBean.setOldAuthCode(BytesUtils.getString(misBean.getTlvData("FF5B")));
        }
        if (misBean.getTlvData("FF41") != null) {
            pubBean.setIssuerCode(BytesUtils.getString(misBean.getTlvData("FF41")));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on the request code; codes with no branch here are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                // A null AmountBean leaves the amount unset without cancelling.
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                // Any non-OK result from amount entry is treated as a user cancel and recorded in
                // field44.
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                MisSaleActivity.this.finish(Activity.RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_MIS_COMM) {
            {
                if (resultCode == Activity.RESULT_OK) {
                    // On success the returned bean becomes misBean for later steps; a null bean
                    // cancels with a receive-failure message.
                    misBean = (MisBean) data.getSerializableExtra("MISBEAN");
                    if (misBean == null) {
                        ToastUtils.show(MisSaleActivity.this, "数据接收失败");
                        pubBean.setField44("数据接收失败");
                        MisSaleActivity.this.finish(Activity.RESULT_CANCELED);
                    }
                } else {
                    // Any non-OK result from a MIS exchange is treated as a user cancel.
                    ToastUtils.show(MisSaleActivity.this, "用户取消");
                    pubBean.setField44("用户取消");
                    MisSaleActivity.this.finish(Activity.RESULT_CANCELED);
                }
            }
        } else if (requestCode == RESCODE_PRINT_ELECINVOCE) {//电子发票
            if (resultCode == Activity.RESULT_OK) {
                // An OK result without data is ignored.
                if (data == null)
                    return;
                PubBean puBean = (PubBean) data.getSerializableExtra("PUBBEAN");
                if (puBean != null) {
                    String elecInvoiceStr = puBean.getElecInvoiceStr();
                    // Only a non-empty e-invoice string is copied into pubBean; an empty one
                    // leaves the existing value.
                    if (!StringUtils.isEmpty(elecInvoiceStr)) {
                        pubBean.setElecInvoiceStr(elecInvoiceStr);
                        Log.d(TAG, "getElecInvoiceStr =" + pubBean.getElecInvoiceStr());
                    }
                }

            }
        }
    }
}
