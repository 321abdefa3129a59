/*
 * Runs a bank-card refund as a chain of steps queued in addTxnSteps. It checks today's bank login,
 * prunes old records and rejects a full record store or a repeated session ID. It gets the amount
 * and original reference number from intent extras or input screens, then talks to the card
 * terminal through MisSerialPortCtrlActivity. It saves a pending record, sends the refund, parses
 * the reply, queries the result back by invoice, then marks the record done and prints. pubBean
 * gathers the transaction fields, misBean carries each request out and its reply back, and
 * onActivityResult and unPackRsp move child results into them.
 */
package com.braletec.cashier.activity.trans.mis;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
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

public class MisRefundActivity extends TransBaseActivity {
    
    private String TAG = "MisRefundActivity";

    //数据对象
    private Water  water;
    /**
     * Replaced by the copy returned from each terminal exchange in onActivityResult, so unPackRsp
     * and later steps read the reply from it, not from the object that was sent.
     */
    private MisBean     misBean;
    
    /**
     * Request codes are matched in onActivityResult; the three terminal exchanges share code 0 and
     * so get the same handling there.
     */
    private static int RESCODE_MIS_COMM = 0;      //通信
    private static int RESCODE_INPUT_AMOUNT = 1;     //输入金额
    private static int RESCODE_INPUT_REFNO = 2;   //输入原参考号
    private static int RESCODE_PRINT_WATER = 3;   //打印交易Flow
    
    
    /**
     * These three extras are optional; a null amount or reference number makes the matching step
     * open an input screen, and a null sessionId skips the duplicate check.
     */
    private String amount;      //外部参数
    private String orgRefNo;    //外部参数
    private String sessionId;   //外部参数

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        amount = getIntent().getStringExtra("amt");      //外部参数
        orgRefNo = getIntent().getStringExtra("orgRefNo");    //外部参数
        sessionId = getIntent().getStringExtra("sessionId");   //外部参数
        LoggerUtils.d(TAG + ": orgRefNo" + orgRefNo +", amount:" + amount 
                + ", sessionId:" + sessionId);
    }
    
    @Override
    protected void addTxnSteps() {
      //判断银联是否已经登录
        addStep(new Runnable() {
            public void run() {
                // A login counts only if the flag is set and the stored login date equals today's
                // date; a login flagged true but dated yesterday still opens MisLoginActivity.
                boolean isLogin = ParamsUtil.getBoolean("is_bank_login", false);
                String loginTime = ParamsUtil.getString("bank_login_time");
                //已登陆且登陆日期为当日
                if( !(isLogin && loginTime.equals(TimeUtils.getCurrentDate()) )) {
                    //未登录先登录
                    Intent intent = new Intent(MisRefundActivity.this, MisLoginActivity.class);
                    // Request code 100 is not one of the codes handled in this class's
                    // onActivityResult.
                    startActivity(intent, 100);
                }
            }
        });
        
        //检查数据是否满
        addStep(new Runnable() {
            public void run() {
                
                //判断流水是否满
                int maxCnt = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar curDate = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // The cutoff is today minus MAX_TRANS_DAYS, 7 when unset, formatted as yyyyMMdd;
                // records dated before it are deleted before the count check, so pruning can free
                // room.
                curDate.add(Calendar.DATE, -ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));

                WaterDb.deleteByDate(sdf.format(curDate.getTime()));
                // Equality already counts as full, so with maxCnt 500 and 500 stored records the
                // refund is refused.
                if (maxCnt <= WaterDb.getWaterCount()) {
                    ToastUtils.show(MisRefundActivity.this, "交易流水已满，请先结算");
                    MisRefundActivity.this.finish(RESULT_CANCELED);
                    return;
                }
                
                // Created here rather than in a field initializer so each refund starts from a
                // fresh terminal bean.
                misBean = new MisBean();
                LoggerUtils.d(TAG + " misBean.session:" + misBean.getSessionId());
                LoggerUtils.d(TAG + " misBean.port:" + misBean.getCommPort() + ", rate:" + misBean.getBaudrate());
                
                // pubBean must be initialised before its type, pay type and session ID are set,
                // and every later step writes into it.
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.REFUND);
                pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
                
                if (sessionId != null) {
                    // A failure while looking up the session ID is ignored, and the ID is still
                    // stored on pubBean.
                    try {
                        if (findWaterBySessionId(sessionId) != null) {
                            ToastUtils.show(MisRefundActivity.this, "交易会话ID重复");
                            MisRefundActivity.this.finish(RESULT_CANCELED);
                            return;
                        }
                    } catch (Exception ex) {}
                    pubBean.setSessionId(sessionId);
                }
            }
        });
        
        //设置交易金额
        addStep(new Runnable() {
            public void run() {
              
                if(amount != null) {
                    // The amount extra must be a plain integer string, for example "1500" becomes
                    // 1500L; other text makes Long.valueOf throw.
                    pubBean.setAmount(Long.valueOf(amount));
                    return;
                }

                AmountBean mAmountBean = new AmountBean();

                Intent intent = new Intent(MisRefundActivity.this, InputAmountActivity.class);
                intent.putExtra("AMOUNTBEAN", mAmountBean);
                startActivity(intent, RESCODE_INPUT_AMOUNT);
            }
        });
        
        //输入原交易参考号
        addStep(new Runnable() {
            public void run() {
                if(orgRefNo != null) {
                    pubBean.setOldRefnum(orgRefNo);
                    return;
                }
                // The final false is passed to TextMsgBean along with the title and prompt; the
                // entered text comes back in onActivityResult under the same TEXTMSGBEAN key.
                TextMsgBean mTextMsgBean = new TextMsgBean("退货", "请输入原交易参考号", false);
                Intent intent = new Intent(MisRefundActivity.this, InputTextActivity.class);
                intent.putExtra("TEXTMSGBEAN", mTextMsgBean);
                startActivity(intent, RESCODE_INPUT_REFNO);
            }
        });

        //银联交易
        addStep(new Runnable() {
            public void run() {
                // First exchange with the terminal, using the init path, a timeout of 3 and data
                // "99", before any transaction fields are packed.
                misBean.setPath(MisBean.MisConstant.PATH_INIT_B2P);
                misBean.setType(MisBean.MisConstant.POS_TYPE_CUP);
                misBean.setTimeOut(3);
                misBean.addData("99");
                
                Intent intent = new Intent(MisRefundActivity.this, MisSerialPortCtrlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                //该Activity返回一个交易完成的错误码
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });

        //预先生成流水
        addStep(new Runnable() {
            public void run() {
                try {
                    // The invoice number is assigned before the record is built so the record can
                    // be looked up again by that invoice.
                    addInvoiceNo();
                    LoggerUtils.d("addwater");
                    
                    //提前产生流水，防止意外中断，未形成流水
                    water = getWater(pubBean);
                    addWater(water);
                    // Re-reading by invoice keeps the stored record in water, and the final step
                    // updates that same record.
                    water = findWaterByInvoice(pubBean.getInvoice());
                } catch(Exception e) {
                    e.printStackTrace();
                    // On any failure the refund ends here, before the refund request is sent to
                    // the terminal.
                    finish(RESULT_CANCELED);
                }
            }
        });


        //银联交易
        addStep(new Runnable() {
            public void run() {
                
                misBean.setPath(MisBean.MisConstant.PATH_BANK_B2P);
                // The refund exchange allows 180 for its timeout, against 3 and 5 for the other
                // exchanges.
                misBean.setTimeOut(180);
                misBean.setDownload(0);
                // Download flag, response code and content are reset before each request so
                // nothing from the previous exchange is resent.
                misBean.setRspCode("FF");
                misBean.clearCont();
                
                //将相关交易字段打包进入
                misBean.addTlvData("FF50", MisBean.MisConstant.FF50_REFUND);
                // Amount and original reference number go out as hex-decoded bytes, each pair of
                // hex digits becoming one byte, so both strings must hold hex digits only.
                misBean.addTlvData("9F02", BytesUtils.hexStringToBytes(pubBean.getAmountField()));   //金额
                misBean.addTlvData("FF5A", BytesUtils.hexStringToBytes(pubBean.getOldRefnum()));   //原参考号
                
                misBean.setPayChannel("card");
                
                Intent intent = new Intent(MisRefundActivity.this, MisSerialPortCtrlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                //该Activity返回一个交易完成的错误码
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });

        //解交易响应
        addStep(new Runnable() {
            public void run() {
                // Reads the refund reply that onActivityResult stored in misBean; a non-"00"
                // result code ends the activity here.
                unPackRsp();
            }
        });

        //交易确认
        addStep(new Runnable() {
            public void run() {
                misBean.setPath(MisBean.MisConstant.PATH_BANK_B2P);
                misBean.setTimeOut(5);
                misBean.setDownload(0);
                misBean.setRspCode("FF");
                misBean.clearCont();
                
                misBean.addTlvData("FF50", MisBean.MisConstant.FF50_GET_WATER_INFO);   //交易类型
                // Uses the invoice now on pubBean, which unPackRsp may have just replaced with the
                // terminal's FF43 value.
                misBean.addTlvData("FF43", BytesUtils.hexStringToBytes(pubBean.getInvoice()));   //票据号
                
                Intent intent = new Intent(MisRefundActivity.this, MisSerialPortCtrlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                //该Activity返回一个交易完成的错误码
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });
        
        //解确认响应
        addStep(new Runnable() {
            public void run() {
                unPackRsp();
            }
        });
        
        //写流水
        addStep(new Runnable() {
            public void run() {
                try {
                    LoggerUtils.d("updateWater");
                    // Copies the parsed reply onto the record saved before the refund and sets
                    // status 1; a failure here is only logged, and the receipt is still printed.
                    pubBeanToWater(water, pubBean);
                    water.setStatus(1);
                    updateWater(water);
                    ToastUtils.show(MisRefundActivity.this, "交易成功" );
                } catch(Exception e) {
                    e.printStackTrace();
                }
                //打印小票
                PrinterBean mPrinterBean = new PrinterBean();
                mPrinterBean.setPubBean(pubBean);
                // Print copies come from the print_num setting and default to 2 when unset.
                mPrinterBean.setPrintType(8);
                mPrinterBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
                Intent intent = new Intent(MisRefundActivity.this, PrinterActivity.class);
                intent.putExtra("PRINTERBEAN", mPrinterBean);
                startActivity(intent, RESCODE_PRINT_WATER);
        
            }
        });
        
    }
    
    /**
     * Copies reply tags from misBean onto pubBean. Each field is set only when its tag is present,
     * so earlier values such as an amount from the intent survive when the terminal omits a tag.
     * Result code comes from 8A and message text from FF80; any code other than "00" shows both,
     * ends the activity and skips the remaining tags. Card number, dates, amount, trace, invoice,
     * batch and original invoice and reference are taken with bytesToHex, while names, IDs and
     * authorisation codes are taken with getString.
     */
    private void unPackRsp() {
        
        if (misBean.getTlvData("8A") != null) {
            pubBean.setResCode(BytesUtils.getString(misBean.getTlvData("8A")));
        }
        
        if (misBean.getTlvData("FF80") != null) {
            pubBean.setField44(BytesUtils.getString(misBean.getTlvData("FF80")));
        }

        // Comparing against the literal also treats a missing result code, null, as failure.
        if(!"00".equals(pubBean.getResCode())){
            ToastUtils.show(this, "交易失败：" + pubBean.getResCode() + "-" + pubBean.getField44());
            finish(RESULT_CANCELED);
            return;
        }
        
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
        
        if (misBean.getTlvData("5A") != null) {
            pubBean.setPan(BytesUtils.bytesToHex(misBean.getTlvData("5A")));
        }
        
        if (misBean.getTlvData("5F24") != null) {
            pubBean.setExpDate(BytesUtils.bytesToHex(misBean.getTlvData("5F24")));
        }
        
        if (misBean.getTlvData("9F02") != null) {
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
        // Each branch only fills pubBean or misBean or ends the activity; any other request code,
        // such as the login's 100, passes through untouched.
        super.onActivityResult(requestCode, resultCode, data);
        
        if(requestCode == RESCODE_INPUT_AMOUNT) {
            if(resultCode == RESULT_OK){
                AmountBean bean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                // A missing bean on an OK result returns without setting the amount and without
                // finishing.
                if (bean == null) 
                    return;
                
                pubBean.setAmount(bean.getAmount());
                
            } else{
                ToastUtils.show(this, "用户取消");
                // Field 44 records the cancel reason, the same field unPackRsp fills with the
                // terminal's message text.
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_INPUT_REFNO) {
            if(resultCode == RESULT_OK){
                TextMsgBean bean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (bean == null) 
                    return;
                
                pubBean.setOldRefnum(bean.getContent());
                
            } else{
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_MIS_COMM) {
            if(resultCode == RESULT_OK){
                // Overwrites the outgoing bean with the returned one so its reply data can be read
                // by unPackRsp or reused by the next request.
                misBean = (MisBean) data.getSerializableExtra("MISBEAN");
                
                // A null bean here ends the refund, since later steps read and write misBean
                // directly.
                if (misBean == null) {
                    ToastUtils.show(this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else{
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        }
        
        
    }
}
