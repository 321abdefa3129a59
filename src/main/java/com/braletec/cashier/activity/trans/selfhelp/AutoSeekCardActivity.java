/*
 * Waits for a card in a motorised reader, reads it on a worker thread as either a magnetic-stripe
 * card or an IC card, fills a CardBean and returns it as the activity result. onCreate loads the
 * bean, and initData sets the support flags and a main-thread Handler. initView builds the screen,
 * then checkCard starts the worker. The worker reports back only through handler messages, which
 * become finish calls: RESULT_OK with the bean, or RESULT_CANCELED. onDestroy raises
 * isStopCheckCard so a worker still waiting for insertion stops, then disables and closes the
 * reader.
 */
package com.braletec.cashier.activity.trans.selfhelp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.CardBean;
import com.braletec.cashier.device.crt310r.Crt310;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;

public class AutoSeekCardActivity extends TransBaseActivity implements View.OnClickListener{
	/**
	 * These are only defaults; initData replaces all three from the CardBean before onCreate
	 * passes them to checkCard.
	 */
	private boolean supportMag=false;
	private boolean supportIC=true;

	private boolean supportRF=true;
	private Crt310 crt310;
	private EditText cardNoEditText;//卡号
	private Handler handler;
	/**
	 * Volatile because onDestroy writes it on the main thread while the worker reads it in its
	 * polling loop.
	 */
	private volatile boolean isStopCheckCard;
	private CardBean cardBean;
	private Activity myActivity;
	private Thread thread;
	private LinearLayout amountLinearLayout;
	private TextView titleTextView;
	private TextView amountTextView;
	private TextView amountTitleView;
	private TextView readcard_prompt;
	private ImageView im_swip;
	private ImageView im_insert;
	private ImageView im_ctls;
	private Button  button_ok;
	private String cardno;
	private String tips;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_card);
		// initData reads the bean again under "CARDBEAN" and overwrites this field, so the rest of
		// the activity uses that value or a fresh empty CardBean.
		cardBean=(CardBean) getIntent().getSerializableExtra("cardBean");
		initData();
		initView();
		// initData must run first, because initView and checkCard both need cardBean, crt310 and
		// handler.
		checkCard(supportMag,supportIC,supportRF);
	}

	@Override
	protected void addTxnSteps() {
	}
	@SuppressLint("HandlerLeak")
	private void initData() {
		myActivity = this;
		isStopCheckCard = false;
		crt310=new Crt310();
		cardBean=(CardBean) getIntent().getSerializableExtra("CARDBEAN");
		if(cardBean==null)
		{
			cardBean=new CardBean();
		}
		supportMag=cardBean.getSupportMag();
		supportIC=cardBean.getSupportIc();
		supportRF=cardBean.getSupportRF();
		// Created on the main thread, so finish is called there even though the messages are sent
		// from the worker thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG.MSG_CHECK_CARD_OK:
					Intent intent = new Intent();
					intent.putExtra("CARDBEAN", cardBean);
					finish(Activity.RESULT_OK, intent.getExtras());
					break;
				case MSG.MSG_CHECK_CARD_ERROR:
					finish(Activity.RESULT_CANCELED);
					break;
				case MSG.MSG_CHECK_CARD_TIMEOUT:
					finish(Activity.RESULT_CANCELED);
				default:
					break;
				}
			}

		};
	}
	
	private   void  initView(){
		setTimeOut(cardBean.getTimeOut());
		View ll= findViewById(R.id.title_bar);
		//标题如果存在，采用cardBean传进来的标题
		   if(StringUtils.isEmpty(cardBean.getTitle())){
				((TextView)ll.findViewById(R.id.tv_title)).setText("请刷卡");
		   }else{
				((TextView)ll.findViewById(R.id.tv_title)).setText(cardBean.getTitle());
		  }
			ll.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			im_swip=(ImageView) findViewById(R.id.im_swip);
			im_insert=(ImageView) findViewById(R.id.im_insert);
			im_ctls=(ImageView) findViewById(R.id.im_ctls);
	        amountLinearLayout=(LinearLayout) findViewById(R.id.amount_ll);
	        amountTextView=(TextView) findViewById(R.id.purchase_amount_tv);
	        amountTitleView=(TextView) findViewById(R.id.readcard_amttitle_prompt);
	        readcard_prompt=(TextView) findViewById(R.id.readcard_prompt);
	        cardNoEditText=(EditText) findViewById(R.id.read_cardno);
	        cardNoEditText.setLongClickable(false);
	        cardNoEditText.setInputType(0);
			button_ok=(Button)findViewById(R.id.bu_card_ok);
			button_ok.setEnabled(false);
			button_ok.setOnClickListener(this);
			//如果金额存在
			if (cardBean.getAmount()!=null&&cardBean.getAmount()>0){
				amountTextView.setTextSize(21f);
				amountTitleView.setVisibility(View.VISIBLE);
				amountTextView.setText("￥"+FormatUtils.formatAmount(String.valueOf(cardBean.getAmount())));
			}else{
				amountTextView.setTextSize(1f);
				amountTitleView.setVisibility(View.GONE);
				amountTextView.setVisibility(View.GONE);
			}
			
			readcard_prompt.setVisibility(View.VISIBLE);
			if(!StringUtils.isEmpty(cardBean.getContent())){
				cardNoEditText.setText(cardBean.getContent());
			}else{
				cardNoEditText.setText("请插入您的银行卡");
			}
			
			// Only the insert image is shown, whatever the support flags say.
			im_swip.setVisibility(View.GONE);
			im_insert.setVisibility(View.VISIBLE);
			im_ctls.setVisibility(View.GONE);
			
	}

	public void refreshHint(String text) {
		cardNoEditText.setText(text);
	}
	
	/**
	 * The whole reader session runs on a new thread. Every failure path sends MSG_CHECK_CARD_ERROR
	 * and calls CloseDev; every successful read sends MSG_CHECK_CARD_OK.
	 */
	public void checkCard(final boolean supportMag, final boolean supportIC, boolean supportRF) {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Fixed one-second pauses come before and after Init, and Open is not
					// attempted until both have passed.
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(crt310 != null){
					crt310.Init();
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Open, Reset and EnableCardIn must run in this order, and each must return 0; the
				// first nonzero status ends the session.
				int openStatus =crt310.Open(ParamsUtil.getString(AppParam.Comm.MIS_CARDREADER_PORT));
				if (openStatus != 0) {
					handler.sendEmptyMessage(MSG.MSG_CHECK_CARD_ERROR);
					CloseDev();
					return;
				}
				int resetStatus = crt310.Reset();
				if (resetStatus != 0) {
					handler.sendEmptyMessage(MSG.MSG_CHECK_CARD_ERROR);
					CloseDev();
					return;
				}
				int enableStatus = crt310.EnableCardIn();
				if (enableStatus != 0) {
					handler.sendEmptyMessage(MSG.MSG_CHECK_CARD_ERROR);
					CloseDev();
					return;
				}
				
				// Polls GetStatus with no delay until it returns 2, checking the stop flag on each
				// pass so onDestroy can end the wait.
				do{
					if (isStopCheckCard) {//check for activity is canceled 
						handler.sendEmptyMessage(MSG.MSG_CHECK_CARD_ERROR);
						CloseDev();
						return;
					}
				}while(crt310.GetStatus() != 2);
				
				// The hint is posted to the UI thread because the worker thread must not touch
				// views.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						refreshHint("正在读卡, 请稍后..");
					}
				});
				
				crt310.MoveCardIc();
				
				try {
					// A nonzero chip reset result sends the read down the magnetic-stripe path; 0
					// takes the IC path.
					int temp=crt310.CpuCardReset();
					if(temp!=0){ //读磁条：
						System.out.println("读磁条卡：");
						byte[] track2=new byte[38];
						byte[] track3=new byte[105];
						byte[] factpan=new byte[21];
						crt310.ReadTrack(track2, track3, factpan);
						// length is the index of the first terminator, or the buffer size if none
						int tl2=track2.length;
						// Spaces are turned into NUL before the test, so a space ends the data
						// too; for example, bytes "6222 1" give tl2 = 4.
						for(int i=0;i<track2.length;i++){
							if(track2[i]==' ')
								track2[i]='\0';
							if(track2[i]=='\0'){
								tl2=i; break;
							}
						}
						int panLen=factpan.length;
						for(int i=0;i<factpan.length;i++){
							if(factpan[i]==' ')
								factpan[i]='\0';
							if(factpan[i]=='\0'){
								panLen=i; break;
							}
						}
						int tl3=track3.length;
						for(int i=0;i<track3.length;i++){
							if(track3[i]==' ')
								track3[i]='\0';
							if(track3[i]=='\0'){
								tl3=i; break;
							}
						}
						// Track 2 must have 1 to 37 characters, track 3 must end inside its
						// 105-byte buffer, and the PAN must have 16 to 20 digits.
						if(tl2<1 || tl2>37){
							handler.sendEmptyMessage(MSG.MSG_CHECK_CARD_ERROR);
							CloseDev();
							return;
						}
						if(tl3>=105){
							handler.sendEmptyMessage(MSG.MSG_CHECK_CARD_ERROR);
							CloseDev();
							return;
						}
						if(panLen<16||panLen>20){
							handler.sendEmptyMessage(MSG.MSG_CHECK_CARD_ERROR);
							CloseDev();
							return;
						}
						
						cardBean.setIcCard(false);
						cardBean.setMod("0901");
						cardBean.setTk2(new String(track2).trim());
						// Track 3 is stored only when its first byte is not a terminator.
						if(tl3>0)
							cardBean.setTk3(new String(track3).trim());
						cardBean.setPan(new String(factpan).trim());
						
						handler.sendEmptyMessage(MSG.MSG_CHECK_CARD_OK);
					}else{//读IC卡：
						System.out.println("读IC卡:");
						String macKey="";
						String decNumber = "";
						String amount="000000000000";
						if (cardBean.getAmount()!=null){
							// The amount is zero-padded to 12 digits; for example, 1500 becomes
							// "000000001500".
							amount=String.format("%012d", cardBean.getAmount());
						}
						LoggerUtils.d("seekcard amount:"+amount);
						byte[] fld=new byte[255];
						int[] track2=new int[255];
						int [] panSerial=new int[255];
						String panSerialString="";
						crt310.GetIcInfo(macKey, decNumber, fld, amount, track2, panSerial);
						String strTrack2="";
						LoggerUtils.d("seekcard Track2:"+strTrack2);
						// first element holds the number of track 2 bytes that follow
						int icTranslen=track2[0];
						// Each of the icTranslen values becomes two lowercase hex digits; for
						// example, 0x62, 0x22 gives "6222".
						for (int i=1;i<=icTranslen;i++){
							String string=Integer.toHexString(track2[i]&0xff);
							if (string.length()==1){
								string="0"+string;
							}
							strTrack2+=string;
						}
						// Separator nibbles become "=" and everything from the first pad "f" is
						// cut; for example, "6222d2512f" becomes "6222=2512".
						strTrack2=strTrack2.replace('d','=');
						strTrack2=strTrack2.replace('D','=');
						if (strTrack2.indexOf("f") != -1) {
							strTrack2 = strTrack2.substring(0, strTrack2.indexOf("f"));
						} else if (strTrack2.indexOf("F") != -1) {
							strTrack2 = strTrack2.substring(0, strTrack2.indexOf("F"));
						}
						// All 255 entries are converted, so the sequence number is always 510 hex
						// characters, however many the reader filled.
						for (int i=0;i<panSerial.length;i++){
							String string=Integer.toHexString(panSerial[i]&0xff);
							if (string.length()==1){
								string="0"+string;
							}
							panSerialString+=string;
						}
						if(strTrack2.length()<1 || strTrack2.length()>37){
							CloseDev();
							handler.sendEmptyMessage(MSG.MSG_CHECK_CARD_ERROR);
							return;
						}
						// Without an "=", indexOf returns -1 and substring throws; the catch below
						// then closes the device and reports an error.
						String pan=strTrack2.substring(0,strTrack2.indexOf("="));
						if(pan.length()<16||pan.length()>20){
							CloseDev();
							handler.sendEmptyMessage(MSG.MSG_CHECK_CARD_ERROR);
							return;
						}
						
						cardBean.setIcCard(true);
						cardBean.setPan(pan);

						cardBean.setTk2(strTrack2.trim());
						// Field 55 keeps the first 216 hex characters, which are the first 108
						// bytes of the fld buffer.
						cardBean.setFld55(BytesUtils.bytesToHex(fld).substring(0,216));

						cardBean.setMod("0051");
						cardBean.setSeqNo(panSerialString);
						handler.sendEmptyMessage(MSG.MSG_CHECK_CARD_OK);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CloseDev();
					handler.sendEmptyMessage(MSG.MSG_CHECK_CARD_ERROR);
					return;
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Ejects the card, stops further insertion and closes the port. Every failure path in the
	 * worker calls it.
	 */
	private void CloseDev(){
		crt310.MoveCardOut();
		crt310.DisableCardIn();
		crt310.Close();
	}

	/**
	 * Codes shared by the worker thread, which sends them, and the handler, which maps them to
	 * finish results.
	 */
	private class MSG {
		private static final int MSG_CHECK_CARD_TIMEOUT = 3;
		private static final int MSG_CHECK_CARD_ERROR = 2;
		private static final int MSG_CHECK_CARD_OK = 1;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bu_card_ok:
				Intent intent = new Intent();
				intent.putExtra("CARDBEAN", cardBean);
				finish(Activity.RESULT_OK, intent.getExtras());
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Both the system back key and the title-bar left icon end here with RESULT_CANCELED.
		finish(Activity.RESULT_CANCELED);
	}
	
	@Override
	protected void onDestroy() {
		myActivity = null;
		// If the worker is still waiting for a card, this flag makes its loop send an error and
		// call CloseDev.
		isStopCheckCard = true;
		crt310.DisableCardIn();
		crt310.Close();
		super.onDestroy();
	}
}
