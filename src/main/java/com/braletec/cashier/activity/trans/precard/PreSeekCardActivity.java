/*
 * Runs the card-reading screen of a transaction. It takes a CardBean from the launching intent,
 * shows the accepted card types, the amount and a prompt, then starts a device card search through
 * DeviceHelper.getPBOC().checkCard with one listener. That listener handles a swipe, a chip
 * insertion, a contactless tap, a timeout or an error, and may restart the search with changed
 * flags. It fills cardBean with the PAN, track data and an entry code, then closes through finish
 * with RESULT_OK and the bean under "CARDBEAN", or with RESULT_CANCELED. A swipe result waits for
 * the confirm button, while chip and contactless results return at once.
 */
package com.braletec.cashier.activity.trans.precard;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.CardBean;
import com.braletec.cashier.device.abcpos.Beeper;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.cashier.device.abcpos.DeviceSecurityException;
import com.braletec.cashier.device.abcpos.Led;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.zacloud.deviceservice.aidl.CheckCardListener;
import com.zacloud.deviceservice.aidl.RFSearchListener;

/**读取刷卡、插卡、挥卡
 */
public class PreSeekCardActivity extends TransBaseActivity implements View.OnClickListener {

	private TextView titleTextView;
	private TextView amountTextView;
	private TextView amountTitleView;
	private TextView readcard_prompt;
	private LinearLayout amountLinearLayout;
	private EditText cardNoEditText;
	private Button button_ok;
	
	private String tips;
	
	/**
	 * These defaults are replaced in initData by the bean's flags before the first search, and
	 * they decide both the visible icons and the prompt.
	 */
	private boolean supportMag=false;
	private boolean supportIC=true;
	private boolean supportRF=true;
	private String cardno;
	private CardBean cardBean;

	private ImageView im_swip;
	private ImageView im_insert;
	private ImageView im_ctls;
	/**
	 * Left empty, so this screen adds no transaction steps of its own.
	 */
	@Override
	protected void addTxnSteps() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_card);
		cardBean=(CardBean)getIntent().getSerializableExtra("cardBean");
		
		// initData reads the bean again under the "CARDBEAN" key and keeps that one, or a new
		// empty bean if the extra is absent, so the value set just above does not survive.
		initData();
		initView();
		
		// The first search uses the flags initData copied from the bean.
		checkCard(supportMag, supportIC, supportRF);
	}

	private void initData() {
		cardBean = (CardBean) getIntent().getSerializableExtra("CARDBEAN");
		
		if (cardBean == null) {
			cardBean = new CardBean();
		}
		supportMag=cardBean.getSupportMag();
		supportIC=cardBean.getSupportIc();
		supportRF=cardBean.getSupportRF();
	}

	private void initView() {
		// The screen timeout comes from the bean.
		setTimeOut(cardBean.getTimeOut());
		View titleLayout = this.findViewById(R.id.title_bar);
		if(StringUtils.isEmpty(cardBean.getTitle())){
			((TextView) titleLayout.findViewById(R.id.tv_title)).setText("请刷卡");
		}else{
			((TextView) titleLayout.findViewById(R.id.tv_title)).setText(cardBean.getTitle());
		}

		// The title bar's back arrow takes the same path as the back key, so the search is stopped
		// before closing.
		titleLayout.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		im_swip = (ImageView) findViewById(R.id.im_swip);
		im_insert = (ImageView)findViewById(R.id.im_insert);
		im_ctls = (ImageView)findViewById(R.id.im_ctls);

		amountLinearLayout = (LinearLayout)findViewById(R.id.amount_ll);
		amountTextView = (TextView)findViewById(R.id.purchase_amount_tv);
		amountTitleView = (TextView)findViewById(R.id.readcard_amttitle_prompt);
		readcard_prompt = (TextView)findViewById(R.id.readcard_prompt);
		cardNoEditText = (EditText)findViewById(R.id.read_cardno);
		cardNoEditText.setLongClickable(false);//设置禁止长按
		// TYPE_NULL keeps the soft keyboard away, so the card number only appears when code sets
		// it after a swipe.
		cardNoEditText.setInputType(InputType.TYPE_NULL);
		//确认按钮
		button_ok = (Button) this.findViewById(R.id.bu_card_ok);
		//初始状态为不可点击，只有刷卡认证通过后才可以点击
		button_ok.setEnabled(false);
		button_ok.setOnClickListener(this);

		//金额不为空则显示金额，否则隐藏金额
		if (cardBean.getAmount()!=null&&cardBean.getAmount()>0) {
			// An amount such as 12.5 is shown as "￥" plus FormatUtils.formatAmount of "12.5".
			amountTextView.setTextSize(21);
			amountTextView.setText("￥" + FormatUtils.formatAmount(String.valueOf(cardBean.getAmount())));
		} else {
			// With no positive amount the text is shrunk and both amount views are hidden.
			amountTextView.setTextSize(1);
			amountTitleView.setVisibility(View.GONE);
			amountTextView.setVisibility(View.GONE);
		}

		//刷卡内容
		if (!StringUtils.isEmpty(cardBean.getContent())){
			cardNoEditText.setHint(cardBean.getContent());
		}else{
			//请刷卡/插卡/划卡（提示语）
			boolean ishg=false;
			// Example: with swipe off and chip and contactless on, the hint becomes "请在设备上插卡/挥卡";
			// ishg adds "/" only after an earlier card type.
			String hint = "请在设备上";
			if (supportMag) {
				hint += "刷卡";
				ishg=true;
			}
			if (supportIC) {
				if (ishg){
					hint+="/";
				}
				hint += "插卡";
				ishg=true;
			}
			if (supportRF) {
				if (ishg){
					hint+="/";
				}
				hint += "挥卡";
			}
			cardNoEditText.setHint(hint);
		}

		if (!supportMag) {
			im_swip.setVisibility(View.GONE);
		}
		if (!supportIC) {
			im_insert.setVisibility(View.GONE);
		}
		if (!supportRF) {
			im_ctls.setVisibility(View.GONE);
		}
	}

	/**
	 * Used by the listener to change the prompt, for example after a chip card is swiped.
	 */
	public void refreshHint(String hint){
		cardNoEditText.setHint(hint);
	}
	
	/**
	 * Inside the listener, supportMag, supportIC and supportRF are this call's parameters, which
	 * shadow the fields, so each restart carries its own flags into the next search.
	 */
	public void checkCard(boolean supportMag,boolean supportIC,boolean supportRF){
		Bundle param = new Bundle();
		param.putBoolean("supportMagCard", supportMag);
		param.putBoolean("supportICCard", supportIC);
		param.putBoolean("supportRFCard", supportRF);
		try {
			// The contactless LEDs stay on while searching; each listener callback turns them off.
			Led.turnOnRFCardLedForProcess(true);
			// AIDL stub callbacks arrive on a binder thread, so view changes below are posted to
			// the UI thread.
			DeviceHelper.getPBOC().checkCard(param, 30, new CheckCardListener.Stub(){

				@Override
				public void onCardSwiped(Bundle data) throws RemoteException {
					Log.i("checkCard", "onCardSwiped ");
					try {
						// The search is stopped and the PBOC flow aborted before the track data is
						// used; a DeviceSecurityException is only printed and handling goes on.
						Led.turnOffRfCardLedAll();
						DeviceHelper.getPBOC().stopCheckCard();
						DeviceHelper.getPBOC().abortPBOC();
					} catch (DeviceSecurityException e1) {
						e1.printStackTrace();
					}
					String track2 = data.getString("TRACK2");
					String track3 = data.getString("TRACK3");
					String serviceCode = data.getString("SERVICE_CODE");
					String expiredDate = data.getString("EXPIRED_DATE");
					if(TextUtils.isEmpty(serviceCode)){
						ToastUtils.toastOnUiThread(PreSeekCardActivity.this,"请使用您的卡片");
						Beeper.doubleBeep();

						// After a swipe without a service code, the search restarts with swipe
						// enabled and the chip and contactless flags of this search kept.
						checkCard(true, supportIC, supportRF);
					} else{
						// pos is -1 for a null track 2, and it must be above 0 so at least one PAN
						// digit precedes the '=' separator.
						int pos = track2 == null ?-1: track2.indexOf('=');
						if(pos > 0){
							// A swipe is accepted when this search has no chip or contactless
							// reading, when the bean is in fallback, or when the service code does
							// not start with 2 or 6; e.g. code "201" with chip allowed is refused,
							// code "101" is accepted.
							if((!supportIC&&!supportRF)||isFallback()||!isICCard(serviceCode)){
								String pan = track2.split("=")[0];
								if(!checkPan(pan)){
									ToastUtils.toastOnUiThread(PreSeekCardActivity.this,"请使用您的卡片");
									Beeper.doubleBeep();
									checkCard(supportMag, supportIC, supportRF);
									return;
								}
								Beeper.beep();

								cardBean.setPan(pan);
								cardBean.setTk2(track2);
								if(track3!=null&&!track3.isEmpty()){
									// Any '=' separator in track 3 is stored as 'D'.
									track3 = track3.replace('=', 'D');
									cardBean.setTk3(track3);
								}
								cardBean.setExpDate(expiredDate);
								cardBean.setMod("902");
								// The swipe does not finish the screen; it shows the PAN and
								// enables the confirm button, whose click returns the bean.
								PreSeekCardActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										cardNoEditText.setText(cardBean.getPan());
										button_ok.setEnabled(true);
									}
								});
							} else{
								// A chip card was swiped, so the prompt asks for insert or tap and
								// the search restarts with swipe turned off.
								Beeper.doubleBeep();
								PreSeekCardActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										refreshHint("请插卡/挥卡");
									}
								});
								checkCard(false, supportIC, supportRF);
							}
						} else{
							// A track 2 without a separator after the PAN counts as a failed
							// swipe, and the same search is restarted.
							ToastUtils.toastOnUiThread(PreSeekCardActivity.this,"刷卡失败，请重新刷卡!");
							checkCard(supportMag, supportIC, supportRF);
							Beeper.doubleBeep();
						}
					}
				}

				// Reflects the bean's fallback flag, which onFallback sets before its swipe-only
				// search.
				private boolean isFallback() {
					if(cardBean.getFallBack()){
						return true;
					} else{
						return false;
					}
				}

				@Override
				public void onCardPowerUp() throws RemoteException {
					Log.i("checkCard", "onCardPowerUp CARD_INSERT");
					try {
						Led.turnOffRfCardLedAll();
						DeviceHelper.getPBOC().stopCheckCard();
						DeviceHelper.getPBOC().abortPBOC();
						// The chip is powered up here and the screen returns at once with mode
						// "052"; a DeviceSecurityException at any step cancels instead.
						DeviceHelper.getInsertCardReader().powerUp();
						
						cardBean.setMod("052");
						Intent intent = new Intent();
						intent.putExtra("CARDBEAN", cardBean);
						finish(RESULT_OK,intent.getExtras());
					} catch (DeviceSecurityException e) {
						e.printStackTrace();
						ToastUtils.toastOnUiThread(PreSeekCardActivity.this,"IC卡上电失败");
						finish(RESULT_CANCELED);
					}
				}

				@Override
				public void onCardActivate() throws RemoteException {
					Log.i("checkCard", "onCardActivate CARD_RF");
					try {
						Led.turnOffRfCardLedAll();
						DeviceHelper.getPBOC().stopCheckCard();
						DeviceHelper.getPBOC().abortPBOC();
						// The PBOC search is stopped, and a second search on the RF reader decides
						// the result through its own callbacks.
						DeviceHelper.getRFCardReader().searchCard(new RFSearchListener.Stub() {
							
							@Override
							public void onFail(int error, String message) throws RemoteException {
								Log.i("getRFCardReader", "onFail");
								ToastUtils.toastOnUiThread(PreSeekCardActivity.this,"IC卡上电失败");
								finish(RESULT_CANCELED);
							}
							
							@Override
							public void onCardPass(int cardType) throws RemoteException {
								Log.i("getRFCardReader", "onCardPass:"+cardType);
								// Only card type 0 is read, as an S50 card; every other type
								// reaches the cancel after the switch.
								switch (cardType) {
								case 0:
									try{
										// The 100-byte buffer receives the activation response,
										// which is only logged in hex.
										byte[] data = new byte[100];
										int ret = DeviceHelper.getRFCardReader().activate("S50", data);
										if(ret == 0){
											LoggerUtils.d("rf activate: " + BytesUtils.bytesToHex(data));
											byte[] keyA = BytesUtils.hexStringToBytes("AAAAAAAAAAAA");
											// Sector 1 is authenticated with a fixed key A; if
											// that fails, the screen cancels without reading.
											ret = DeviceHelper.getRFCardReader().authSector(1, 1, keyA);
											LoggerUtils.d("rf authSector: " + ret);
											if(ret == 0){
												// 磁道二数据存放在块4~6
												byte[] block4 = new byte[16];
												// Blocks 4, 5 and 6 are each authenticated and read
												// into their own 16-byte buffer, with return codes
												// logged.
												ret = DeviceHelper.getRFCardReader().authBlock(4, 1, keyA);
												LoggerUtils.d("rf authBlock: " + ret);
												ret = DeviceHelper.getRFCardReader().readBlock(4, block4);
												LoggerUtils.d("rf readBlock: " + ret);
												
												byte[] block5 = new byte[16];
												ret = DeviceHelper.getRFCardReader().authBlock(5, 1, keyA);
												LoggerUtils.d("rf authBlock: " + ret);
												ret = DeviceHelper.getRFCardReader().readBlock(5, block5);
												LoggerUtils.d("rf readBlock: " + ret);
												
												byte[] block6 = new byte[16];
												ret = DeviceHelper.getRFCardReader().authBlock(6, 1, keyA);
												LoggerUtils.d("rf authBlock: " + ret);
												ret = DeviceHelper.getRFCardReader().readBlock(6, block6);
												LoggerUtils.d("rf readBlock: " + ret);
												
												// 48 bytes hold the three 16-byte blocks in order:
												// block 4 at offset 0, 5 at 16 and 6 at 32.
												byte[] tk2Bytes = new byte[48];
												System.arraycopy(block4, 0, tk2Bytes, 0, 16);
												System.arraycopy(block5, 0, tk2Bytes, 16, 16);
												System.arraycopy(block6, 0, tk2Bytes, 32, 16);
												// The joined bytes go through BytesUtils.replaceZero
												// before they become the track-2 string.
												tk2Bytes = BytesUtils.replaceZero(tk2Bytes);
												String track2 = BytesUtils.getString(tk2Bytes);
												// The PAN is the text before the first '='; without
												// one, the whole string is taken.
												String pan = track2.split("=")[0];
												if(!checkPan(pan)){
													ToastUtils.toastOnUiThread(PreSeekCardActivity.this,"请使用您的卡片");
													Beeper.doubleBeep();
													checkCard(supportMag, supportIC, supportRF);
													return;
												}
												Beeper.beep();
												
												// A contactless read is returned at once, marked as
												// IC with card type 3 and mode "072".
												cardBean.setIcCard(true);
												cardBean.setCardType(3);
												cardBean.setPan(pan);
												cardBean.setTk2(track2);
												cardBean.setMod("072");
												Intent result = new Intent();
												result.putExtra("CARDBEAN", cardBean);
												finish(RESULT_OK, result.getExtras());
												return;
											} else {
												finish(RESULT_CANCELED);
												return;
											}
											
										} else {
											ToastUtils.toastOnUiThread(PreSeekCardActivity.this, "IC卡激活失败");
											finish(RESULT_CANCELED);
										}
										break;
									}catch (DeviceSecurityException e) {
										e.printStackTrace();
										ToastUtils.toastOnUiThread(PreSeekCardActivity.this,"IC卡激活失败");
										finish(RESULT_CANCELED);
									}
								default:
									break;
								}
								finish(RESULT_CANCELED);
							}
						});
						
					} catch (DeviceSecurityException e) {
						Log.i("getRFCardReader", "DeviceSecurityException");
						e.printStackTrace();
						ToastUtils.toastOnUiThread(PreSeekCardActivity.this,"IC卡上电失败");
						finish(RESULT_CANCELED);
					}
				}

				// Only the LEDs are turned off here before the screen closes cancelled.
				@Override
				public void onTimeout() throws RemoteException {
					Log.i("checkCard", "onTimeout ");
					Led.turnOffRfCardLedAll();
					ToastUtils.toastOnUiThread(PreSeekCardActivity.this, "读卡超时");
					finish(RESULT_CANCELED);
				}

				@Override
				public void onError(int error, String message) throws RemoteException {
					Log.i("inputcard", "onError, error="+error+",message="+message);
					try {
						Led.turnOffRfCardLedAll();
						DeviceHelper.getPBOC().stopCheckCard();
						DeviceHelper.getPBOC().abortPBOC();
					} catch (DeviceSecurityException e) {
						e.printStackTrace();
					}
					// Error 1 restarts the search with swipe enabled; 99, 100 and any unlisted code
					// close the screen as cancelled.
					switch (error) {
						case 1://刷卡不成功，异常
							PreSeekCardActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastUtils.show(PreSeekCardActivity.this, "刷卡失败，请重试!");
								}
							});
							Beeper.doubleBeep();
							checkCard(true, supportIC, supportRF);
							break;
						// Codes 2 and 3 may fall back to swipe; codes 4 and 5 reach onFallback
						// with false, which cancels.
						case 2:
						case 3:
							this.onFallback(true);
							break;
						case 4:
						case 5:
							this.onFallback(false);
							break;
						case 99:
						case 100:
							finish(RESULT_CANCELED);
							break;
						default:
							finish(RESULT_CANCELED);
					}
				}

				// Only reached with a non-empty service code, since the swipe handler checks for
				// an empty code first; a leading 2 or 6 marks a card with a chip.
				protected boolean isICCard(String serviceCode) {
					return serviceCode.charAt(0)=='2'||serviceCode.charAt(0)=='6';
				}

				// Both bounds come from the bean and are inclusive; with a minimum of 13 and a
				// maximum of 19, a 16-digit PAN passes and a 12-digit one fails.
				private boolean checkPan(String pan) {
					if (pan.length()  < cardBean.getInputMinLen() || pan.length() > cardBean.getInputMaxLen()) {
						return false;
							
					}
					return true;
				}

				protected void onFallback(boolean isInsert) {
					// Fallback needs swipe allowed in the current search and a chip-read error
					// (code 2 or 3); otherwise the screen cancels.
					boolean isValid = supportMag && isInsert;
					if(isValid){
						PreSeekCardActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.toastOnUiThread(PreSeekCardActivity.this, "读IC卡错，请刷磁条卡!");
							}
						});
						cardBean.setFallBack(true);
						// The next search is swipe only, so with both chip flags false the swipe
						// handler accepts even a card whose service code marks a chip.
						checkCard(true,false, false);
						Beeper.doubleBeep();
						Led.turnOffRfCardLedAll();
					} else{
						ToastUtils.toastOnUiThread(PreSeekCardActivity.this, "读IC卡失败");
						finish(RESULT_CANCELED);
					}
				}
			});
		} catch (Exception e) {
			// Any exception while starting the search shows its message and cancels the screen.
			e.printStackTrace();
			ToastUtils.show(this,e.getMessage());
			finish(RESULT_CANCELED);
		}
	}

	/**
	 * The button is enabled only after an accepted swipe, so it returns the bean filled by the
	 * swipe handler.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bu_card_ok:
			Intent intent = new Intent();
			intent.putExtra("CARDBEAN", cardBean);
			finish(RESULT_OK, intent.getExtras());
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// The card search is stopped and any running PBOC flow aborted first; exceptions are
			// only logged, so the screen always closes cancelled.
			Led.turnOffRfCardLedAll();
			DeviceHelper.getPBOC().stopCheckCard();
			DeviceHelper.getPBOC().abortPBOC();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (DeviceSecurityException e) {
			e.printStackTrace();
		}
		finish(RESULT_CANCELED);
	}

}
