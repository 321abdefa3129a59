/*
 * Runs a bank-card void over a MIS serial link as a chain of steps registered on the base
 * activity, in the order added: make sure the bank login is from today, purge old records and
 * check capacity and the session ID, get the original voucher or reference number, send an init
 * message, store a pending local record, send the void request, ask for the result details, then
 * mark the record done and print a receipt. Steps that need another screen start it with a request
 * code. onActivityResult stores the returned text or MisBean so that later steps can read it. The
 * shared misBean and pubBean carry data from step to step, and any failure ends the flow with
 * finish(RESULT_CANCELED).
 */
package com.braletec.cashier.activity.trans.mis;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.MisBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.TimeUtils;
import com.braletec.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * MIS撤销
 */

public class MisVoidActivity extends TransBaseActivity {

    private String TAG = "MisVoidActivity";

    /**
     * This field has no initializer, so Java gives it 0. Steps 4, 6 and 8 all share it, so
     * onActivityResult handles every serial-port exchange the same way and cannot tell them apart.
     */
    private static int RESCODE_MIS_COMM;
    /**
     * Request codes must differ from each other and from RESCODE_MIS_COMM, because
     * onActivityResult branches only on their values.
     */
    private static int RESCODE_INPUT_INVOICE = 1;
    private static int RESCODE_PRINT_WATER = 2;

    /**
     * 交易报文
     */
    private MisBean misBean;

    /**
     * 原交易流水号
     */
    private String orgTraceNo;

    /**
     * 原交易参考号
     */
    private String orgRefNo;

    /**
     * 交易会话
     */
    private String sessionId;

    /**
     * 本次交易流水记录
     */
    private Water water;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * If an extra is missing, the field stays null. Steps 2 and 3 test for null to decide whether
     * to check the session and how to find the original transaction.
     */
    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();

        orgTraceNo = getIntent().getStringExtra("orgTraceNo");
        sessionId = getIntent().getStringExtra("sessionId");
        orgRefNo = getIntent().getStringExtra("orgRefNo");
        LoggerUtils.d(TAG+": orgTraceNo"+orgTraceNo+", sessionId:"+ sessionId + "orgRefNo" + orgRefNo);
    }

    @Override
    protected void addTxnSteps() {
        //Step 1：登录
        addStep(new Runnable() {
            @Override
            public void run() {
                // The login screen opens if the login flag is false or the stored login date is
                // not today's date. For example, a login made yesterday forces a new login even
                // when the flag is still true.
                boolean isBankLogin = ParamsUtil.getBoolean("is_bank_login", false);
                String loginTime = ParamsUtil.getString("bank_login_time");
                if (!isBankLogin || !loginTime.equals(TimeUtils.getCurrentDate())) {
                    //未登录或者登录时间非当天，需要登录
                    Intent intent = new Intent(MisVoidActivity.this, MisLoginActivity.class);
                    // Request code 100 has no branch in this class's onActivityResult, so its
                    // result is handled only by the superclass.
                    startActivity(intent, 100);
                }
            }
        });

        //Step 2：参数初始化，判断是否可以正常交易
        addStep(new Runnable() {
            @Override
            public void run() {
                int maxTransCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                //删除超过保存天数的交易记录
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                // Subtracting MAX_TRANS_DAYS (default 7) days from now gives the cutoff date as
                // yyyyMMdd, and that string is passed to deleteByDate. The purge runs before the
                // count check, so expired records don't count toward the limit.
                calendar.add(Calendar.DAY_OF_MONTH, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(format.format(calendar.getTime()));
                //流水超过一定条数不能再交易，需先结算
                if (maxTransCount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(MisVoidActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                // A fresh MisBean is made here. After each serial exchange it is replaced by the
                // bean that onActivityResult gets back.
                misBean = new MisBean();
                LoggerUtils.d(TAG + " misBean.session:" + misBean.getSessionId());
                LoggerUtils.d(TAG + " misBean.port:" + misBean.getCommPort() + ", rate:" + misBean.getBaudrate());
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.VOID);
                pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);

                //判断会话ID是否已经存在
                if (sessionId != null) {
                    // Any exception from the lookup is swallowed. A failed lookup is treated like
                    // "no duplicate", and the session ID is still set.
                    try {
                        Water water1 = findWaterBySessionId(sessionId);
                        if(water1!=null){
                            ToastUtils.show(MisVoidActivity.this,"交易会话ID重复");
                            // The flow is cancelled when a record with this session ID already
                            // exists, so the same external session cannot be voided twice.
                            finish(RESULT_CANCELED);
                            return;
                        }
                    }catch (Exception e){}
                    pubBean.setSessionId(sessionId);
                }
            }
        });

        //Step 3:输入原凭证号
        addStep(new Runnable() {
            @Override
            public void run() {
                //优先级：1、传过来的原流水号；2、传过来的原参考号；3、输入原凭证号
                if (orgTraceNo != null) {
                    pubBean.setOldInvoice(orgTraceNo);
                } else if (orgRefNo != null) {
                    pubBean.setOldRefnum(orgRefNo);
                } else {
                    //输入原凭证号
                    TextMsgBean bean = new TextMsgBean("撤销", "请输入原凭证号", false);
                    Intent intent = new Intent(MisVoidActivity.this, InputTextActivity.class);
                    intent.putExtra("TEXTMSGBEAN", bean);
                    startActivity(intent, RESCODE_INPUT_INVOICE);
                }
            }
        });

        //Step 4:发送MIS通讯报文
        addStep(new Runnable() {
            @Override
            public void run() {
                // The init exchange uses a 3-second timeout and the single data item "99". Its
                // reply only has to come back OK; nothing from it is parsed.
                misBean.setPath(MisBean.MisConstant.PATH_INIT_B2P);
                misBean.setType(MisBean.MisConstant.POS_TYPE_CUP);
                misBean.setTimeOut(3);
                misBean.addData("99");

                Intent intent = new Intent(MisVoidActivity.this, MisSerialPortCtrlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });

        //Step 5:生成交易记录
        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    // The local record is written before the void request goes out, so a pending
                    // record exists even if the exchange fails later. Step 10 then sets its status
                    // to 1.
                    addInvoiceNo();
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);
                    // Read back by invoice so that step 10 updates the stored record. An exception
                    // here cancels the void before anything is sent.
                    water = findWaterByInvoice(pubBean.getInvoice());
                } catch (Exception e) {
                    e.printStackTrace();
                    finish(RESULT_CANCELED);
                }
            }
        });

        //Step 6:发送请求报文
        addStep(new Runnable() {
            @Override
            public void run() {
                misBean.setPath(MisBean.MisConstant.PATH_BANK_B2P);
                // The 180-second timeout gives the card terminal time to finish the void with the
                // cardholder. The response code is reset to "FF" so a code left over from the init
                // exchange is not read as the result.
                misBean.setTimeOut(180);
                misBean.setDownload(0);
                misBean.setRspCode("FF"); // 初始化响应码为FF

                // The TLV content is cleared so tags from the previous exchange are not sent
                // again.
                misBean.clearCont();
                misBean.addTlvData("FF50", MisBean.MisConstant.FF50_VOID);
                // Whichever of the original voucher or reference number step 3 or onActivityResult
                // filled in is converted from a hex string to bytes and sent as FF58 or FF5A. If
                // both are null, only the FF50 transaction type is sent.
                if (pubBean.getOldInvoice() != null) {
                    misBean.addTlvData("FF58", BytesUtils.hexStringToBytes(pubBean.getOldInvoice()));
                }
                if (pubBean.getOldRefnum() != null) {
                    misBean.addTlvData("FF5A", BytesUtils.hexStringToBytes(pubBean.getOldRefnum()));

                }
                misBean.setPayChannel("card");

                Intent intent = new Intent(MisVoidActivity.this, MisSerialPortCtrlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });

        //Step 7:解析请求报文中返回的关键信息
        addStep(new Runnable() {
            @Override
            public void run() {
                // Parses the void reply. On a non-"00" code the flow is cancelled here; otherwise
                // pubBean takes the terminal's invoice, amounts and IDs.
                unPackRsp();
            }
        });

        //Step 8:发送交易结束报文
        addStep(new Runnable() {
            @Override
            public void run() {
                misBean.setPath(MisBean.MisConstant.PATH_BANK_B2P);
                misBean.setTimeOut(5);
                misBean.setDownload(0);
                misBean.setRspCode("FF"); // 初始化响应码为FF

                misBean.clearCont();
                // Asks for the details of the transaction just voided. FF43 uses pubBean's
                // invoice, which step 7 may have overwritten with the terminal's FF43 value.
                misBean.addTlvData("FF50", MisBean.MisConstant.FF50_GET_WATER_INFO);
                misBean.addTlvData("FF43", BytesUtils.hexStringToBytes(pubBean.getInvoice()));
                misBean.setPayChannel("card");

                Intent intent = new Intent(MisVoidActivity.this, MisSerialPortCtrlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });

        //Step 9:解析交易结束报文中返回的关键信息
        addStep(new Runnable() {
            @Override
            public void run() {
                // The details reply is parsed the same way, and it can overwrite fields set in
                // step 7.
                unPackRsp();
            }
        });

        //Step 10:更新交易结果并打印交易小票
        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    LoggerUtils.d("updateWater");
                    // The record read back in step 5 is overwritten with the parsed reply and
                    // marked with status 1. If any exception happens, it is only logged, and the
                    // receipt is still printed from pubBean.
                    pubBeanToWater(water, pubBean);
                    water.setStatus(1);
                    updateWater(water);
                    //交易成功，显示交易结果
                    ToastUtils.show(MisVoidActivity.this, "交易成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //打印交易小票
                PrinterBean printerBean = new PrinterBean();
                printerBean.setPubBean(pubBean);
                // The receipt uses print type 8 and prints print_num copies, default 2.
                printerBean.setPrintType(8);
                printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
                Intent intent = new Intent(MisVoidActivity.this, PrinterActivity.class);
                intent.putExtra("PRINTERBEAN", printerBean);
                startActivity(intent, RESCODE_PRINT_WATER);
            }
        });
    }

    /**
     * Copies TLV tags from the latest misBean into pubBean. A tag that is missing leaves the
     * earlier pubBean value unchanged. Text-like tags are decoded with getString, and numeric or
     * BCD tags with bytesToHex. For example, 9F02 bytes 00 00 00 00 10 00 become amount
     * "000000001000".
     */
    private void unPackRsp() {
        //Mis交易响应码
        if (misBean.getTlvData("8A") != null) {
            pubBean.setResCode(BytesUtils.getString(misBean.getTlvData("8A")));
        }
        //Mis交易错误码
        if (misBean.getTlvData("FF80") != null) {
            pubBean.setField44(BytesUtils.getString(misBean.getTlvData("FF80")));
        }
        //"00"表示交易成功，其他表示各种错误码
        if (!"00".equals(pubBean.getResCode())) {
            //交易失败，显示交易结果并结束交易流程
            ToastUtils.show(MisVoidActivity.this, "交易失败：" + pubBean.getResCode() + "-" + pubBean.getField44());
            finish(RESULT_CANCELED);
            return;
        }
        //商户编号
        if (misBean.getTlvData("9F16") != null) {
            pubBean.setShopID(BytesUtils.getString(misBean.getTlvData("9F16")));
        }
        //商户名称
        if (misBean.getTlvData("9F4E") != null) {
            pubBean.setShopName(BytesUtils.getString(misBean.getTlvData("9F4E")));
        }
        //终端编号
        if (misBean.getTlvData("9F1C") != null) {
            pubBean.setPosID(BytesUtils.getString(misBean.getTlvData("9F1C")));
        }
        //操作员号
        if (misBean.getTlvData("FF46") != null) {
            pubBean.setCurrentOperNo(BytesUtils.getString(misBean.getTlvData("FF46")));
        }
        //卡号
        if (misBean.getTlvData("5A") != null) {
            pubBean.setPan(BytesUtils.bytesToHex(misBean.getTlvData("5A")));
        }
        //卡有效期
        if (misBean.getTlvData("5F24") != null) {
            pubBean.setExpDate(BytesUtils.bytesToHex(misBean.getTlvData("5F24")));
        }
        //金额
        if (misBean.getTlvData("9F02") != null) {
            pubBean.setAmount(BytesUtils.bytesToHex(misBean.getTlvData("9F02")));
        }
        //交易时间
        if (misBean.getTlvData("9F21") != null) {
            pubBean.setTime(BytesUtils.bytesToHex(misBean.getTlvData("9F21")));
        }
        //交易日期
        if (misBean.getTlvData("9A") != null) {
            pubBean.setDate(BytesUtils.bytesToHex(misBean.getTlvData("9A")));
        }
        //授权码
        if (misBean.getTlvData("89") != null) {
            pubBean.setAuthCode(BytesUtils.getString(misBean.getTlvData("89")));
        }
        //系统参考号
        if (misBean.getTlvData("FF45") != null) {
            pubBean.setSystemRefNum(BytesUtils.getString(misBean.getTlvData("FF45")));
        }
        //交易流水号
        if (misBean.getTlvData("FF42") != null) {
            pubBean.setTraceNo(BytesUtils.bytesToHex(misBean.getTlvData("FF42")));
        }
        //交易凭证号
        if (misBean.getTlvData("FF43") != null) {
            pubBean.setInvoice(BytesUtils.bytesToHex(misBean.getTlvData("FF43")));
        }
        //交易批次号
        if (misBean.getTlvData("FF44") != null) {
            pubBean.setBatchNo(BytesUtils.bytesToHex(misBean.getTlvData("FF44")));
        }
        //原凭证号
        if (misBean.getTlvData("FF58") != null) {
            pubBean.setOldInvoice(BytesUtils.bytesToHex(misBean.getTlvData("FF58")));
        }
        //原参考号
        if (misBean.getTlvData("FF5A") != null) {
            pubBean.setOldRefnum(BytesUtils.bytesToHex(misBean.getTlvData("FF5A")));
        }
        //原授权码
        if (misBean.getTlvData("FF5B") != null) {
            pubBean.setOldAuthCode(BytesUtils.getString(misBean.getTlvData("FF5B")));
        }
        //发卡行代码
        if (misBean.getTlvData("FF41") != null) {
            pubBean.setIssuerCode(BytesUtils.getString(misBean.getTlvData("FF41")));
        }
    }

    /**
     * 操作完以后会把操作结果返回到该函数统一进行处理
     *
     * @param requestCode 该参数对应于startActivityForResult中的requestCode
     *                    参数，是每次启动Activity的标识
     * @param resultCode  该参数对应于setResult函数中的resultCode参
     *                    数，表示结果标识
     * @param data        该参数对应于setResult函数中的data参数，是返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A user who confirms input but sends back no TextMsgBean leaves oldInvoice unset, and the
        // void request is then sent without FF58.
        if (requestCode == RESCODE_INPUT_INVOICE) {
            if (resultCode == RESULT_OK) {
                //获取输入文本信息
                TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null) {
                    pubBean.setOldInvoice(textMsgBean.getContent());
                }
            } else {
                //放弃输入，结束交易流程
                ToastUtils.show(MisVoidActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_MIS_COMM) {
            if (resultCode == RESULT_OK) {
                // The returned bean replaces the shared misBean, so later steps and unPackRsp read
                // the terminal's reply tags from it.
                misBean = (MisBean) data.getSerializableExtra("MISBEAN");
                //如果返回为空，显示提示，并返回结果信息
                if (misBean == null) {
                    ToastUtils.show(MisVoidActivity.this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    // finish is called without a return, but nothing else follows in this branch.
                    finish(RESULT_CANCELED);
                }
            } else {
                //用户取消了交易
                ToastUtils.show(MisVoidActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }
}
