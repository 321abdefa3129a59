/*
 * Runs a card balance inquiry over a serial-port MIS link. Each step is a Runnable passed to
 * addStep in order: a once-per-day bank login check, creation of the shared misBean, an init
 * exchange with timeout 3, the balance request with timeout 30 carrying tag FF50, and then
 * unPackRsp. Both exchanges go to MisSerialPortCtrlActivity under RESCODE_MIS_COMM.
 * onActivityResult replaces misBean with the bean the port screen returns, so unPackRsp reads the
 * response of the latest exchange. A cancelled exchange or a null returned bean ends the activity
 * with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.mis;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.MisBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.TimeUtils;
import com.braletec.utils.ToastUtils;

public class MisBalanceActivity extends TransBaseActivity{

	private String TAG = "MisBalanceActivity";
	private static int RESCODE_TRANS_DOING = 1;
	private static int RESCODE_PRINT_WATER = 2;

    /**
     * Request code shared by both serial-port exchanges, so onActivityResult handles the init and
     * balance replies the same way.
     */
    private static int RESCODE_MIS_COMM = 0;

	/**
	 * Shared across steps: created in the second step, sent by the third and fourth, and replaced
	 * by the returned copy in onActivityResult.
	 */
	private MisBean misBean;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
 
        super.onCreate(savedInstanceState);
       
    }
    
    protected void addTxnSteps() {

        addStep(new Runnable() {
			public void run() {
				
				// Bank login is required once per day
				boolean isLogin = ParamsUtil.getBoolean("is_bank_login", false);
				String login_time = ParamsUtil.getString("bank_login_time");
				// Login is skipped only when the flag is set and the stored date equals today's
				// date, so a date stored on an earlier day opens MisLoginActivity again.
				if(!(isLogin && login_time.equals(TimeUtils.getCurrentDate()))){
					Intent i = new Intent(MisBalanceActivity.this, MisLoginActivity.class);
		            startActivity(i, 100);     
				}  
			}
        });

        addStep(new Runnable() {
			public void run() {
				initPubBean();
				pubBean.setTransType(AppConstant.TransType.BALANCE);
				
				// A fresh bean for each run; its session id, port and baud rate are logged as
				// MisBean sets them on construction.
				misBean = new MisBean();				
				LoggerUtils.d(TAG + " misBean.session:" + misBean.getSessionId());
				LoggerUtils.d(TAG + " misBean.port:" + misBean.getCommPort() + ", rate:" + misBean.getBaudrate());
			}
        });

        addStep(new Runnable() {
			public void run() {
				
				// Init exchange: path PATH_INIT_B2P, CUP POS type, timeout 3, with "99" as its
				// data item.
				misBean.setPath(MisBean.MisConstant.PATH_INIT_B2P);;
				misBean.setType(MisBean.MisConstant.POS_TYPE_CUP);
				misBean.setTimeOut(3);
				
				misBean.addData("99");				
				
				Intent portIntent = new Intent(MisBalanceActivity.this, MisSerialPortCtrlActivity.class);				
				portIntent.putExtra("MISBEAN", misBean);				
				MisBalanceActivity.this.startActivity(portIntent, RESCODE_MIS_COMM);
			}
        });

        addStep(new Runnable() {
            public void run() {

            	// Works on the bean returned from the init exchange, because onActivityResult
            	// replaced misBean, and switches it to the bank path with the longer timeout of
            	// 30.
            	misBean.setPath(MisBean.MisConstant.PATH_BANK_B2P);
				misBean.setTimeOut(30);
				misBean.setDownload(0);
				
				// Presets the response code to FF and clears the content left from the init
				// exchange before the FF50 balance tag is added.
				misBean.setRspCode("FF"); 
				misBean.clearCont();
				misBean.addTlvData("FF50", MisBean.MisConstant.FF50_BALANCE);
				misBean.setPayChannel("card");
				
                Intent i = new Intent(MisBalanceActivity.this, MisSerialPortCtrlActivity.class);
                i.putExtra("MISBEAN", misBean);
                startActivity(i, RESCODE_MIS_COMM); 
                
            }
        });
        
        addStep(new Runnable() {
            public void run() {            	
            	
            	/*------------解析响应数据---------------*/
                unPackRsp();
                
            }
        });
        
        
    }

    
    /**
     * Copies TLV tags from the response bean into pubBean, each only when present. 8A and FF80 are
     * read first, so the result code and message are set before the success check; the other tags
     * are read only on a "00" result. Tags read with getString are kept as text, and those read
     * with bytesToHex become hex digit strings, e.g. PAN, expiry, amount, time, date, trace,
     * invoice and batch numbers.
     */
    private void unPackRsp(){

		if(misBean.getTlvData("8A") != null){
			pubBean.setResCode(BytesUtils.getString(misBean.getTlvData("8A")));
		}
		if(misBean.getTlvData("FF80") != null){
			pubBean.setField44(BytesUtils.getString(misBean.getTlvData("FF80")));
		}		
		// A missing 8A leaves the earlier result code, so anything but "00", including null,
		// counts as failure.
		if(!"00".equals(pubBean.getResCode())){			
			ToastUtils.show(this, "交易失败：" + pubBean.getResCode() + "-" + pubBean.getField44());
			finish(RESULT_CANCELED);
			return;
		}
		if(misBean.getTlvData("9F16") != null){
			pubBean.setShopID(BytesUtils.getString(misBean.getTlvData("9F16")));
		}
		if(misBean.getTlvData("9F4E") != null){
			pubBean.setShopName(BytesUtils.getString(misBean.getTlvData("9F4E")));
		}
		
		if(misBean.getTlvData("9F1C") != null){
			pubBean.setPosID(BytesUtils.getString(misBean.getTlvData("9F1C")));
		}
		
		if(misBean.getTlvData("FF46") != null){
			pubBean.setCurrentOperNo(BytesUtils.getString(misBean.getTlvData("FF46")));
		}
		
		if(misBean.getTlvData("5A") != null){
			pubBean.setPan(BytesUtils.bytesToHex(misBean.getTlvData("5A")));
		}
		if(misBean.getTlvData("5F24") != null){
			pubBean.setExpDate(BytesUtils.bytesToHex(misBean.getTlvData("5F24")));
		}

		if(misBean.getTlvData("9F02") != null){
			pubBean.setAmount(BytesUtils.bytesToHex(misBean.getTlvData("9F02")));
		}
		
		
		if(misBean.getTlvData("9F21") != null){
			pubBean.setTime(BytesUtils.bytesToHex(misBean.getTlvData("9F21")));
		}
		if(misBean.getTlvData("9A") != null){
			pubBean.setDate(BytesUtils.bytesToHex(misBean.getTlvData("9A")));
		}
		if(misBean.getTlvData("89") != null){
			pubBean.setAuthCode(BytesUtils.getString(misBean.getTlvData("89")));
		}
		if(misBean.getTlvData("FF45") != null){
			pubBean.setSystemRefNum(BytesUtils.getString(misBean.getTlvData("FF45")));
		}
		
		if(misBean.getTlvData("FF42") != null){
			pubBean.setTraceNo(BytesUtils.bytesToHex(misBean.getTlvData("FF42")));
		}
		
		if(misBean.getTlvData("FF43") != null){
			pubBean.setInvoice(BytesUtils.bytesToHex(misBean.getTlvData("FF43")));
		}
		if(misBean.getTlvData("FF44") != null){                      																										 
			pubBean.setBatchNo(BytesUtils.bytesToHex(misBean.getTlvData("FF44")));
		}
		if(misBean.getTlvData("FF58") != null){
			pubBean.setOldInvoice(BytesUtils.bytesToHex(misBean.getTlvData("FF58")));
		}
		if(misBean.getTlvData("FF5A") != null){
			pubBean.setOldRefnum(BytesUtils.bytesToHex(misBean.getTlvData("FF5A")));
		}		
		if(misBean.getTlvData("FF5B") != null){
			pubBean.setOldAuthCode(BytesUtils.getString(misBean.getTlvData("FF5B")));
		}
		if(misBean.getTlvData("FF41") != null){
			pubBean.setIssuerCode(BytesUtils.getString(misBean.getTlvData("FF41")));
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the serial-port exchanges are handled here; on RESULT_OK with a non-null bean,
        // misBean is replaced and nothing else happens, leaving the following step to read it.
        if (requestCode == RESCODE_MIS_COMM){
        	
        	if (resultCode == RESULT_OK) {
                
        		misBean = (MisBean) data.getSerializableExtra("MISBEAN");
				if(misBean == null){
					
					ToastUtils.show(this, "数据接收失败");
					pubBean.setField44("数据接收失败");
					finish(RESULT_CANCELED);
					
				}
            }else{
            	
            	ToastUtils.show(this, "用户取消");
				pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
                
            }
        }
    }

   
}
