/*
 * Runs a face-payment sale as a chain of steps that share pubBean and water. It first applies the
 * transaction log's retention and capacity limits and rejects a duplicate session id. It takes the
 * amount from the intent or an input screen, writes a log record under a new invoice number and
 * hands off to MisStartFaceSaleActivity. It then stores the result with status 1, prints, and
 * optionally fetches an electronic invoice and sends the record out. onActivityResult feeds the
 * amount and the sale outcome back into pubBean, and ends the activity with RESULT_CANCELED on a
 * cancel or on any sale result other than "0".
 */
package com.braletec.cashier.activity.trans.mis;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.GetElecInvoiceActivity;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.bmp.SendWaterToBmpActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MisFaceSaleActivity extends TransBaseActivity{

	/**
	 * Request codes that onActivityResult dispatches on, one per child screen.
	 */
	private static int RESCODE_TRANS_DOING = 1;
	private static int RESCODE_READ_FACE = 3;
	private static int RESCODE_PRINT_WATER = 2;
	private static int RESCODE_INPUT_AMOUNT = 0;
	private static int RESCODE_PRINT_ELECINVOCE = 4;
	private static int RESCODE_UPDATE_WATER = 5;
	
	/**
	 * amount and sessionId come from the launching intent's "amt" and "sessionId" extras; either
	 * may be null when the extra is absent.
	 */
	private String amount;
	private String sessionId;
	private String picBase64;
	private String bioResult;
	/**
	 * The log record for this sale: inserted in the third step, re-read by invoice, then updated
	 * with the result and the send flag.
	 */
	private Water water;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
	/**
	 * Runs before the steps, so a null amount here sends the second step to the amount input
	 * screen.
	 */
	protected void initDataBeforeSteps(){
		super.initDataBeforeSteps();
		amount = getIntent().getStringExtra("amt");
		sessionId = getIntent().getStringExtra("sessionId");
		LoggerUtils.d("ReadFaceActivity: amount" + amount + ", sessionId:" + sessionId);
	}

    protected void addTxnSteps() {

    	addStep(new Runnable() {
            public void run() {
            	int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
        		int maxDays = ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS,
        				7);
        		Calendar cld = Calendar.getInstance();;
        		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");		
        		// The cutoff is today minus maxDays, formatted yyyyMMdd; with the default of 7 it
        		// is the date seven days ago.
        		cld.add(Calendar.DAY_OF_MONTH, 0 - maxDays);
        		
        		// Drop records older than the retention period before checking capacity
        		WaterDb.deleteByDate(df.format(cld.getTime()));
        		
        		// Capacity is checked after the purge, so only records inside the retention window
        		// count; reaching maxCount stops the sale.
        		if (maxCount <= WaterDb.getWaterCount()) {
        			ToastUtils.show(MisFaceSaleActivity.this, "交易流水已满，请先结算");
        			finish(RESULT_CANCELED);
        			return;
        		}

            	initPubBean();
            	pubBean.setTransType(AppConstant.TransType.FACE_SALE);
            	pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
            	// A null sessionId skips the duplicate check; if the lookup throws, the exception
            	// is ignored and the id is still set.
            	if(sessionId != null){
            		try {
            			Water existWater = findWaterBySessionId(sessionId);
            			if(existWater != null){
            				ToastUtils.show(MisFaceSaleActivity.this, "交易会话ID重复");
            				finish(RESULT_CANCELED);
            				return;
            			}
            		} catch (Exception e) {
            		}
            		pubBean.setSessionId(sessionId);
            	}        	
            		
            }
    	});

        addStep(new Runnable() {
            public void run() {
            	
            	if(amount != null){
                	// The intent amount is parsed with Long.valueOf, so it must be plain digits;
                	// when it is absent, InputAmountActivity supplies it through onActivityResult.
                	pubBean.setAmount(Long.valueOf(amount));
                }else{
                	
                	AmountBean amountBean = new AmountBean();
 		        	Intent i = new Intent(MisFaceSaleActivity.this, InputAmountActivity.class);
 		        	i.putExtra("AMOUNTBEAN", amountBean);
 		        	startActivity(i, RESCODE_INPUT_AMOUNT);   
 		        	
                } 
            }
        });
    	
    	addStep(new Runnable() {
            public void run() {
            	try {
					
            		// The invoice number is assigned first so the inserted record can be fetched
            		// back by it; the re-read copy replaces water, so later updates act on the
            		// stored record.
            		addInvoiceNo();
					
            		LoggerUtils.d("addwater");
					water = getWater(pubBean);
					addWater(water);				
					water = findWaterByInvoice(pubBean.getInvoice());
					
				} catch (Exception e) {
					e.printStackTrace();
					finish(RESULT_CANCELED);
				}
            }
        });      
        
    	addStep(new Runnable() {
            public void run() {
            	Intent i = new Intent(MisFaceSaleActivity.this, MisStartFaceSaleActivity.class);
				// The sale result arrives in onActivityResult under RESCODE_TRANS_DOING; only
				// i_resultCode "0" returns there without calling finish(RESULT_CANCELED).
				startActivity(i, RESCODE_TRANS_DOING);
            }
        });        

        addStep(new Runnable() {
            public void run() {
            	try {
            		LoggerUtils.d("updateWater");
            		// Copies the outcome into the record and sets status 1 before printing; a
            		// failure here is only logged, and printing still goes ahead.
            		pubBeanToWater(water, pubBean);
            		water.setStatus(1);
            		updateWater(water);
            		ToastUtils.show(MisFaceSaleActivity.this, "交易成功");
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
            			            	
				PrinterBean printerBean = new PrinterBean();
				printerBean.setPubBean(pubBean);
				// Prints pubBean with print type 8 and print_num copies, or 2 copies when the
				// setting is unset.
				printerBean.setPrintType(8);;
				printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));

				Intent i = new Intent(MisFaceSaleActivity.this, PrinterActivity.class);
				i.putExtra("PRINTERBEAN", printerBean);
				MisFaceSaleActivity.this.startActivity(i, RESCODE_PRINT_WATER);
            }
        });
        
        addStep(new Runnable() {
            public void run() {
            	
            	// Runs only when the isElecInvoce setting is on; the invoice number ties the
            	// request to this sale.
            	if(true == ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false)){
					Intent i = new Intent(MisFaceSaleActivity.this, GetElecInvoiceActivity.class);
					i.putExtra("orgTraceNo", pubBean.getInvoice());
					MisFaceSaleActivity.this.startActivity(i, RESCODE_PRINT_ELECINVOCE);
				}
            	
            }
        });
        
        addStep(new Runnable() {
            public void run() {
            	
            	// When sending to BMP is off, the record's send flag is set to 1 here instead.
            	if(true == ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false)){
					Intent i = new Intent(MisFaceSaleActivity.this, SendWaterToBmpActivity.class);
					i.putExtra("orgTraceNo", pubBean.getInvoice());
					MisFaceSaleActivity.this.startActivity(i, RESCODE_UPDATE_WATER);
				}else{
					try {
						water.setSendFlag(1);
						updateWater(water);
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

        if (requestCode == RESCODE_INPUT_AMOUNT){
        	
        	if (resultCode == RESULT_OK) {
                
        		// The amount is copied only from a non-null AmountBean; cancelling the input
        		// screen ends the sale.
        		AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
				if(amountBean != null){
					pubBean.setAmount(amountBean.getAmount());
				}
            }else{
            	
            	ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
                
            }
        }else if (requestCode == RESCODE_TRANS_DOING){
        	
        	if (resultCode == RESULT_OK) {
				if (data != null) {
					Bundle b = data.getExtras();
					// i_resultCode "0" becomes result code "00" and returns before the cancel
					// below. Any other outcome falls through with a message taken from i_reason,
					// resultMsg or a fixed text.
					if("0".equals(b.getString("i_resultCode"))){
						pubBean.setResCode("00");
						pubBean.setField44("交易成功");
						return;
					}else{
						String rspMsg = b.getString("i_reason");
						pubBean.setField44(rspMsg);
					}
				}else{
					pubBean.setField44("返回交易数据有误");
				} 
				
			}else{
				if (data != null) {
					Bundle b = data.getExtras();
					Log.d("resultMsg", "resultMsg =" + b.getString("resultMsg"));
					pubBean.setField44(b.getString("resultMsg"));
				} else {
					pubBean.setField44("交易失败");
				}
			}
			
			ToastUtils.show(this, pubBean.getField44());
			finish(RESULT_CANCELED);
			
		}else if (requestCode == RESCODE_PRINT_WATER){
			
			
		}else if(requestCode == RESCODE_PRINT_ELECINVOCE){
			
			if (resultCode == RESULT_OK){

				// The electronic invoice string is copied only when the returned PubBean is
				// present and its string is non-empty; any other result is ignored.
				if(null != data){

					PubBean pubbean = (PubBean) data
							.getSerializableExtra("PUBBEAN");

					if (pubbean != null
							&& !StringUtils.isEmpty(pubbean
									.getElecInvoiceStr())) {

						pubBean.setElecInvoiceStr(pubbean
								.getElecInvoiceStr());

						Log.d(TAG, "getElecInvoiceStr ="
								+ pubBean.getElecInvoiceStr());
					}
				}
					
			}
		}else if(requestCode == RESCODE_UPDATE_WATER){
			
		}
       	
    }
}
