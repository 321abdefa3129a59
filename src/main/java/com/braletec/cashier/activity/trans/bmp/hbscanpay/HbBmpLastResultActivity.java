/*
 * Re-queries the host for the outcome of the last scan-code payment that still has a pending
 * reversal record, then updates the local transaction record from the reply. The steps registered
 * in addTxnSteps share pubBean, commBean and water. The first step restores the pending
 * transaction from ReverseWaterDb and finds its Water row by trace number. The second packs a TLV
 * query and hands it to CommunicateActivity, and the third unpacks the reply into pubBean. The
 * fourth continues a 05 result, cancels on any other non-00 code, or marks the record successful
 * and prints it; the fifth can fetch an electronic invoice, and screens report back through
 * onActivityResult by request code.
 */
package com.braletec.cashier.activity.trans.bmp.hbscanpay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.GetElecInvoiceActivity;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.BmpTlv;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.ReverseWaterDb;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.ReverseWater;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

/**
 * Bmp Scan 上次交易结果查询.
 */
public class HbBmpLastResultActivity extends TransBaseActivity {
	/**
	 * Log tag used by the Log.d calls in unPacket and in the electronic-invoice result branch.
	 */
	private String TAG = HbBmpLastResultActivity.class.getSimpleName();
    private static int RESCODE_INPUT_AMOUNT = 1;
    private static int RESCODE_INPUT_TEXT = 2;
    private static int RESCODE_PRINT_WATER = 3;
    /**
     * Request codes are chained so they stay distinct: print is 3, continue is 4, close is 5 and
     * electronic invoice is 6.
     */
    private static int RESCODE_CONTINUE = RESCODE_PRINT_WATER + 1;
    private static int RESCODE_CLOSE = RESCODE_CONTINUE + 1;
    /**
     * Has no initializer, so as a static int it holds 0; onActivityResult matches the
     * communication result against that 0.
     */
    private static int RESCODE_COMM;
    private static int RESCODE_PRINT_ELECINVOCE = RESCODE_CLOSE + 1;
    
    /**
     * Carries the packed request to CommunicateActivity and is replaced by the bean it returns,
     * whose received data unPacket decodes.
     */
    private CommBean commBean;
    /**
     * Local record of the pending transaction, looked up in the first step and written back in the
     * fourth.
     */
    private Water water;
    
    private String amount;
    private String sessionId;
    private String payCode;


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        // The three extras are read before any step runs.
        amount = getIntent().getStringExtra("amt");
        sessionId = getIntent().getStringExtra("sessionId");
        payCode = getIntent().getStringExtra("payCode");

        LoggerUtils.d("ReadFaceActivity: amount:"+amount+", sessionId:"+sessionId+", payCode:"+payCode);
    }

    @Override
	protected void addTxnSteps() {
        addStep(new Runnable() {

            @Override
            public void run() {
                // Without a pending reversal flag there is nothing to query, so the activity ends
                // with RESULT_OK rather than as a failure.
                if (!getReversalFlg()) {
                    ToastUtils.toastOnUiThread(HbBmpLastResultActivity.this, "无待查询的交易");
                    finish(RESULT_OK);
                    return;
                }
                // The reversal record supplies the fields of the pending transaction, copied into
                // pubBean by reverseToPubBean.
                ReverseWater rw = ReverseWaterDb.getWater();
                commBean = new CommBean();

                initPubBean();
                // Only a trace number shorter than 20 characters is padded to 20 by
                // StringUtils.paddingString; the result is also the key for
                // WaterDb.findByBmpTrace.
                if(pubBean.getBmpTraceNo().length() < 20){
                	String bmpTraceNo = StringUtils.paddingString(pubBean.getBmpTraceNo(), 20, "20", 0);
                	pubBean.setBmpTraceNo(bmpTraceNo);
                }
            	pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
            	reverseToPubBean(rw, pubBean);
            	// The lookup uses the trace number as it stands after padding and after
            	// reverseToPubBean.
            	water = WaterDb.findByBmpTrace(pubBean.getBmpTraceNo());
            	

            }
        });

        addStep(new Runnable() {

            @Override
            public void run() {
                // 打包
                setPacket();
                // setPacket calls finish on an unknown transaction type or a packing error, so
                // this check stops the step before a trace number is added or a request is sent.
                if (finished) return;
                addTraceNo();
                // 通讯
                Intent intent = new Intent(HbBmpLastResultActivity.this, CommunicateActivity.class);
                // Host address and port come from the scan-host parameters, not from the reversal
                // record.
                commBean.setIp(ParamsUtil.getString("hostScanIp"));
                commBean.setPort(ParamsUtil.getInt("hostScanPort"));
                intent.putExtra("COMMBEAN", commBean);
                // The reply arrives in onActivityResult under RESCODE_COMM, which replaces
                // commBean with the returned bean before unPacket reads it.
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

        addStep(new Runnable() {

            @Override
            public void run() {
            	//05 继续查询.
            	if("05".equals(pubBean.getResCode())){
            		try {
            			LoggerUtils.d("updateWater");
                        // Failures while saving the record are only printed, so the follow-up
                        // query is launched even if the update throws.
                        pubBeanToWater(water, pubBean);
                        updateWater(water);
						LoggerUtils.i("updateWater Id:"+water.getId());
						LoggerUtils.i("updateWater invoice:"+water.getInvoice());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
            		
            		Intent intent = new Intent(HbBmpLastResultActivity.this, HbBmpScanGetResultOrClosePayActivity.class);
                    commBean.setIp(ParamsUtil.getString("hostScanIp"));
                    commBean.setPort(ParamsUtil.getInt("hostScanPort"));
                    commBean.setTimeOut(120);
                    intent.putExtra("COMMBEAN", commBean);
                    startActivity(intent, RESCODE_CONTINUE);
                    
                    return;
            	}
            	
            	//扫码付，只有 00 暂且判断处理.
            	if (!"00".equals(pubBean.getResCode())) {
                    // The toast joins the response code and field 44 directly, for example "51"
                    // followed by the host text.
                    ToastUtils.toastOnUiThread(HbBmpLastResultActivity.this, pubBean.getResCode()+pubBean.getField44());
                    finish(RESULT_CANCELED);
                    return;
                }
                try {
                	pubBeanToWater(water, pubBean);
                	// Status 1 and send flag 1 are set only on the 00 path, after pubBeanToWater
                	// has copied the reply fields.
                	water.setStatus(1);
                	water.setSendFlag(1);
    				LoggerUtils.i("updateWater Id:"+water.getId());
    				LoggerUtils.i("updateWater invoice:"+water.getInvoice());
					updateWater(water);
					ToastUtils.show(HbBmpLastResultActivity.this, "交易成功");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
                
                
                // 打印
                PrinterBean printerBean = new PrinterBean();
                printerBean.setPubBean(pubBean);
                // Print type 8 and a copy count from print_qrnum, defaulting to 1 when the
                // parameter is unset.
                printerBean.setPrintType(8);
                printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum,1));
                Intent intent = new Intent(HbBmpLastResultActivity.this, PrinterActivity.class);
                intent.putExtra("PRINTERBEAN", printerBean);
                startActivity(intent, RESCODE_PRINT_WATER);
            }
        });
        
        addStep(new Runnable() {
			public void run() {
				// 获取电子发票
				if(ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false)){//如果开启电子发票选项
					Intent intent = new Intent(HbBmpLastResultActivity.this, GetElecInvoiceActivity.class);
					intent.putExtra("orgTraceNo", pubBean.getInvoice());
					startActivity(intent, RESCODE_PRINT_ELECINVOCE);
				}
				
			}
		});
        
    }

    /**
     * Builds the query request from pubBean into commBean's send data. The message type byte
     * depends on the wallet family: WeChat types give 0x32, Alipay 0x34 and UnionPay QR 0x48, for
     * payments and refunds alike.
     */
    private void setPacket() {
        // 打包
        int msgType = 0;
        if (pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_WEIXIN ||
                pubBean.getTransType() == AppConstant.TransType.SCAN_WEIXIN_REFUND) { // 微信交易
            msgType = 0x32;
        } else if (pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_ZHIFUBAO ||
                pubBean.getTransType() == AppConstant.TransType.SCAN_ZHIFUBAO_REFUND) { // 支付宝交易
            msgType = 0x34;
        } else if (pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_YINLIAN ||
                pubBean.getTransType() == AppConstant.TransType.SCAN_YINLIAN_REFUND){ //银联二维码交易
            msgType = 0x48;
        } else {
            // Any other transaction type ends the activity here, and the caller sees this through
            // the finished flag.
            ToastUtils.toastOnUiThread(HbBmpLastResultActivity.this, "错误的交易类型");
            finish(RESULT_CANCELED);
            return;
        }

        try {
            BmpTlv tlv = new BmpTlv();
            // Field 001 is "J" for the three refund types and "I" for everything else.
            if(pubBean.getTransType() == AppConstant.TransType.SCAN_WEIXIN_REFUND ||
                    pubBean.getTransType() == AppConstant.TransType.SCAN_ZHIFUBAO_REFUND ||
                    pubBean.getTransType() == AppConstant.TransType.SCAN_YINLIAN_REFUND) {
                tlv.addStrData("001", "J");
            } else {
                // 001 消息类别
                tlv.addStrData("001", "I");
            }
            // 011 bmpTraceNo
            tlv.addStrData("011", pubBean.getBmpTraceNo());

            // 041 终端号
            tlv.addStrData("041", pubBean.getPosID());
            // 042 商户号
            tlv.addStrData("042", pubBean.getShopID());

            // The message type is narrowed to one byte; the three chosen values all fit.
            byte[] packet = tlv.pack((byte) msgType, true);
            commBean.setSendData(packet);
        } catch (Exception e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
            return;
        }
    }

    /**
     * Decodes the host reply into pubBean and settles the reversal state. A 00 reply clears the
     * reversal and fills amounts, date, time and order numbers; any other code ends the activity
     * with RESULT_CANCELED.
     */
    private void unPacket() {
        // 解包
        BmpTlv tlv = new BmpTlv();
        // The received data is held as a hex string and converted to bytes before parsing.
        byte[] recvdata = BytesUtils.hexStringToBytes(commBean.getRecvData());
        try {
            // A 5-byte head and an 8-byte tail are skipped, so a 100-byte reply gives 87 bytes of
            // TLV data to parse.
            byte[] tlvRecvData = BytesUtils.subBytes(recvdata, 5, recvdata.length - 5 - 8);
            tlv.parseRecvTlv(tlvRecvData);
        } catch (Exception e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
            return;
        }
        String rspCode = tlv.getTLVFieldData("039");
        String field44 = tlv.getTLVFieldData("044");

        // Code and field 44 are stored before branching, so the failure path still leaves the host
        // text in pubBean.
        pubBean.setResCode(rspCode);
        pubBean.setField44(field44);
        if (rspCode.equals("00")) {
            // 交易成功
            pubBean.setResCode(rspCode);
            // On success field 44 is replaced by a fixed success text, overriding what the host
            // sent.
            pubBean.setField44("交易成功");
            clearReversal();
            String rTlv068 = tlv.getTLVFieldData("068");//用户标识
            Log.d(TAG, "用户标识:rTlv068:" + rTlv068);
            String rTlv069 = tlv.getTLVFieldData("069");//用户是否关注公众账号
            Log.d(TAG, "用户是否关注公众账号:rTlv069:" + rTlv069);
            String rTlv070 = tlv.getTLVFieldData("070");//微信交易类型
            Log.d(TAG, "微信交易类型:rTlv070:" + rTlv070);
            String rTlv071 = tlv.getTLVFieldData("071");//付款银行
            Log.d(TAG, "付款银行:rTlv071:" + rTlv071);
            String rTlv072 = tlv.getTLVFieldData("072");//总金额
            Log.d(TAG, "总金额:rTlv072:" + rTlv072);
            if (null != rTlv072 && rTlv072.length() > 0) {
                try {
                    // A field 072 that is not a number leaves the earlier amount unchanged,
                    // because the parse error is swallowed.
                    pubBean.setAmount(Long.valueOf(rTlv072));

                } catch (Exception e) {
                    // 转longer 失败.
                }
            }

            String rTlv073 = tlv.getTLVFieldData("073");//现金券金额
            Log.d(TAG, "现金券金额:rTlv073:" + rTlv073);
            if (null != rTlv073 && rTlv073.length() > 0) {
                try {
                    pubBean.setPreAmount(Long.valueOf(rTlv073));
                    // Real amount is the total minus the voucher: with 072 = 1000 and 073 = 200 it
                    // becomes 800. If 072 was absent, the subtraction uses whatever amount pubBean
                    // already held.
                    pubBean.setRealAmount(pubBean.getAmount() - Long.valueOf(rTlv073));
                } catch(Exception e) {}
            }

            String rTlv074 = tlv.getTLVFieldData("074");//货币种类
            Log.d(TAG, "货币种类:rTlv074:" + rTlv074);

            String rTlv075 = tlv.getTLVFieldData("075");//支付完成时间
            Log.d(TAG, "支付完成时间:rTlv075:" + rTlv075);
            // Only a 14-character value is split: the first 8 characters become the date and the
            // last 6 the time; any other length leaves both untouched.
            if(null != rTlv075 && rTlv075.length() == 14){
            	pubBean.setDate(rTlv075.substring(0,8));
            	pubBean.setTime(rTlv075.substring(8,14));
            }

            String rTlv801 = tlv.getTLVFieldData("801");//订单号
            Log.d(TAG, "订单号:rTlv801:" + rTlv801);
            pubBean.setCodeOrderNo(rTlv801);

            String rTlv803 = tlv.getTLVFieldData("803");//微信订单号
            Log.d(TAG, "微信订单号:rTlv803:" + rTlv803);

            String rTlv804 = tlv.getTLVFieldData("804");//退款订单号
            Log.d(TAG, "退款订单号:rTlv804:" + rTlv804);
            pubBean.setCodeRefundOrderNo(rTlv804);
            return;
        } else {
            // Failure clears the reversal flag. Only code 81 sets it back to true and also marks
            // the terminal as logged out.
            setReversalFlg(false);
            if ("81".equals(rspCode)) {
                ParamsUtil.setBoolean(AppParam.System.isLogin, false);
                setReversalFlg(true);
            }
            ToastUtils.toastOnUiThread(HbBmpLastResultActivity.this, (rspCode + (field44 == null ? "交易失败" : field44)));
            finish(RESULT_CANCELED);
            return;
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == RESULT_OK) {
                // The two input branches keep pubBean unchanged when the returned bean is missing,
                // yet still carry on.
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                ToastUtils.show(HbBmpLastResultActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
                return;
            }
        } else if (requestCode == RESCODE_INPUT_TEXT) {
            if (resultCode == RESULT_OK) {
                TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null) {
                    pubBean.setPayCode(textMsgBean.getContent());
                }
            } else {
                ToastUtils.show(HbBmpLastResultActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
                return;
            }
        } else if (requestCode == RESCODE_COMM) {
            // 通讯
            if (resultCode == RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                // A successful result without a CommBean extra counts as a receive failure, since
                // unPacket needs its received data.
                if (commBean == null) {
                    ToastUtils.show(HbBmpLastResultActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                    return;
                }
            } else {
                ToastUtils.show(HbBmpLastResultActivity.this, "用户取消");
                finish(RESULT_CANCELED);
                return;
            }
        } else if (requestCode == RESCODE_CONTINUE) {
            if (data != null) {
                // The follow-up query screen's PubBean replaces the current one, so its field 44
                // is what the cancel toast shows.
                pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
            }
            if(resultCode != RESULT_OK){
            	ToastUtils.show(HbBmpLastResultActivity.this, pubBean.getField44());
                finish(RESULT_CANCELED);
                return;
            }
        } else if (requestCode == RESCODE_CLOSE) {
            if (resultCode == RESULT_OK) {
                // The close branch always finishes as cancelled; a successful close only changes
                // the message to the reversed text.
                pubBean.setField44("已冲正");
            }
            finish(RESULT_CANCELED);
            return;
        } else if (requestCode == RESCODE_PRINT_ELECINVOCE){
        	if(resultCode == RESULT_OK && data != null){
        		PubBean bean = (PubBean) data.getSerializableExtra("PUBBEAN");
	        	// The invoice string is copied only when the returned bean carries a non-empty
	        	// one, so an empty reply keeps any earlier value.
	        	if(bean!= null && !StringUtils.isEmpty(bean.getElecInvoiceStr())){
	        		pubBean.setElecInvoiceStr(bean.getElecInvoiceStr());
	        		Log.d(TAG, "getElecInvoiceStr =" + pubBean.getElecInvoiceStr());
	        	}
	        }
        }
    }

}
