/*
 * Runs the card-reading screen of a transaction, which waits for a swiped, inserted or tapped card
 * through the device PBOC service and returns a filled CardBean to the caller under the "CARDBEAN"
 * key. onCreate loads the bean, takes from it which card interfaces are enabled, builds the view
 * and hint, then arms one search with checkCard. Each listener callback either re-arms the search
 * with adjusted flags, switches to swipe only, or finishes with a result code. A successful swipe
 * only fills the bean and enables the OK button, while chip insertion and contactless reads finish
 * straight away. Most card events turn off the reader LEDs, stop the search and abort PBOC before
 * acting.
 */
package com.braletec.cashier.activity.trans.common;

import android.app.Activity;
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

/**
 * 读卡界面
 */
public class SeekCardActivity extends TransBaseActivity implements View.OnClickListener {

	/**
	 * Shows the PAN after an accepted swipe and carries the prompt hint; long click and input type
	 * NULL keep it display-only, so no keyboard or paste menu appears.
	 */
	private EditText cardNoEditText;

	private ImageView im_insert;
	private ImageView im_swip;
	private ImageView im_ctls;
	private Button button_ok;
	private TextView readcard_prompt;

	private TextView amountTextView, amountTitleView;
	private LinearLayout amountLinearLayout;
	/**
	 * Shared state for the whole screen: the card callbacks write PAN, tracks, mode and flags into
	 * it, and it is the object handed back on every successful finish.
	 */
	private CardBean cardBean;
    private String cardno;
	private String tips;

	private TextView titleTextView;

	/**
	 * These defaults are always replaced by the bean's values in initData before they are read.
	 */
	private boolean supportMag = false;
	private boolean supportIC = true;
	private boolean supportRF = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_card);
		// 获取基本需要的信息
		cardBean = (CardBean) getIntent().getSerializableExtra("cardBean");
		// initData must run before initView, because initView reads the bean's timeout, title,
		// amount and content and the three support flags that initData fills in.
		initData();
		initView();
		// 支持的卡类型
		checkCard(supportMag, supportIC, supportRF);
	}

	private void initData() {
		// A missing extra yields a fresh CardBean, so no later code has to null-check cardBean.
		cardBean = (CardBean) getIntent().getSerializableExtra("CARDBEAN");
		if (cardBean == null) {
			cardBean = new CardBean();
		}
		supportMag = cardBean.getSupportMag();
		supportIC = cardBean.getSupportIc();
		supportRF = cardBean.getSupportRF();
	}

	private void initView() {
		setTimeOut(cardBean.getTimeOut());
		View titleBarView = findViewById(R.id.title_bar);
		// An empty title falls back to the default swipe prompt.
		if (StringUtils.isEmpty(cardBean.getTitle())) {
			((TextView) titleBarView.findViewById(R.id.tv_title)).setText("请刷卡");
		} else {
			((TextView) titleBarView.findViewById(R.id.tv_title)).setText(cardBean.getTitle());
		}
		// The title-bar back arrow goes through onBackPressed, so it also stops the reader before
		// cancelling.
		titleBarView.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		im_swip = (ImageView) findViewById(R.id.im_swip);
		im_insert = (ImageView) findViewById(R.id.im_insert);
		im_ctls = (ImageView) findViewById(R.id.im_ctls);
		amountLinearLayout = (LinearLayout) findViewById(R.id.amount_ll);
		amountTextView = (TextView) findViewById(R.id.purchase_amount_tv);
		amountTitleView = (TextView) findViewById(R.id.readcard_amttitle_prompt);
		readcard_prompt = (TextView) findViewById(R.id.readcard_prompt);
		cardNoEditText = (EditText) findViewById(R.id.read_cardno);
		cardNoEditText.setLongClickable(false);
		cardNoEditText.setInputType(InputType.TYPE_NULL);

		button_ok = (Button) findViewById(R.id.bu_card_ok);
		// OK stays disabled until onCardSwiped accepts a swipe; the chip and contactless paths
		// finish without it.
		button_ok.setEnabled(false);
		button_ok.setOnClickListener(this);

		// The amount shows only when it is non-null and above zero; null, zero or a negative value
		// hides both the amount title and the amount text.
		if (cardBean.getAmount() != null && cardBean.getAmount() > 0) {
			amountTextView.setTextSize(21);
			amountTextView.setText("￥" + FormatUtils.formatAmount(String.valueOf(cardBean.getAmount())));
		} else {
			amountTextView.setTextSize(1);
			amountTitleView.setVisibility(View.GONE);
			amountTextView.setVisibility(View.GONE);
		}

		if (!StringUtils.isEmpty(cardBean.getContent())) {
			// A content string from the bean replaces the generated hint entirely.
			cardNoEditText.setHint(cardBean.getContent());
		} else {
			// 设置提示内容
			String hint = "请在设备上";
			// flag records that an earlier part was added, so "/" goes only between parts; with
			// swipe off and chip and contactless on, the hint becomes "请在设备上插卡/挥卡". With all three
			// off it stays "请在设备上".
			boolean flag = false;

			if (supportMag) {
				hint += "刷卡";
				flag = true;
			}
			if (supportIC) {
				if (flag) {
					hint += "/";
				}
				hint += "插卡";
				flag = true;
			}
			if (supportRF) {
				if (flag) {
					hint += "/";
				}
				hint += "挥卡";
			}
			cardNoEditText.setHint(hint);
		}
        // Each icon is hidden when its interface is off, matching the hint.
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
     * Touches a view, so callers on a Binder thread post it through runOnUiThread, as onCardSwiped
     * does.
     */
    public void refreshHint(final String hint) {
        cardNoEditText.setHint(hint);
    }

    /**
     * Arms one search with the given flags. Inside the listener the names supportMag, supportIC
     * and supportRF refer to these parameters, not the fields, so each re-arm's flags become the
     * next listener's flags. Any exception while arming shows its message and cancels the screen.
     */
    public void checkCard(final boolean supportMag, final boolean supportIC, final boolean supportRF) {
        Bundle bundle= new Bundle();
        bundle.putBoolean("supportMagCard",supportMag);
        bundle.putBoolean("supportICCard",supportIC);
        bundle.putBoolean("supportRFCard",supportRF);
        try {
            // 寻卡30秒超时
            Led.turnOnRFCardLedForProcess(true);
            // The listener is a Binder stub, so its callbacks can arrive off the main thread; view
            // changes are posted with runOnUiThread or toastOnUiThread.
            DeviceHelper.getPBOC().checkCard(bundle, 30, new CheckCardListener.Stub() {

                @Override
                public void onTimeout() throws RemoteException {
                    // On timeout only the LEDs are turned off before the screen cancels; the
                    // search is not stopped here.
                    Log.i("checkCard", "onTimeout ");
                    Led.turnOffRfCardLedAll();
                    ToastUtils.toastOnUiThread(SeekCardActivity.this, "读卡超时");
                    finish(Activity.RESULT_CANCELED);
                }

                @Override
                public void onError(int error, String message) throws RemoteException {
                    Log.i("inputcard", "onError, error=" + error + ",message=" + message);
                    // The search is stopped and PBOC aborted before the error is handled; a
                    // DeviceSecurityException here is only logged and the switch still runs.
                    try {
                        Led.turnOffRfCardLedAll();
                        DeviceHelper.getPBOC().stopCheckCard();
                        DeviceHelper.getPBOC().abortPBOC();
                    } catch (DeviceSecurityException e) {
                        e.printStackTrace();
                    }

                    // Codes 2 and 3 may fall back to swipe, codes 4 and 5 always end in failure
                    // because onFallback gets false, and every other code except 1 cancels.
                    switch (error) {
                        case 1:
                            SeekCardActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(SeekCardActivity.this, "刷卡失败，请重试!");
                                }
                            });
                            Beeper.doubleBeep();
                            // Error 1 restarts the search with swipe enabled, even when supportMag is
                            // false; chip and contactless keep this search's flags.
                            checkCard(true, supportIC, supportRF);
                            break;
                        case 2:
                        case 3:
                            onFallback(true);
                            break;
                        case 4:
                        case 5:
                            onFallback(false);
                            break;
                        default:
                            // Both branches cancel, so 99, 100 and any unlisted code behave the
                            // same.
                            switch (error) {
                                case 99:
                                case 100:
                                    finish(Activity.RESULT_CANCELED);
                                    return;
                                default:
                                    finish(Activity.RESULT_CANCELED);
                            }
                    }
                }

                @Override
                public void onCardSwiped(Bundle bundle) throws RemoteException {
                    Log.i("checkCard", "onCardSwiped ");
                    // Stopping the search before parsing means every outcome that keeps reading
                    // must re-arm it through checkCard.
                    try {
                        Led.turnOffRfCardLedAll();
                        DeviceHelper.getPBOC().stopCheckCard();
                        DeviceHelper.getPBOC().abortPBOC();
                    } catch (DeviceSecurityException e) {
                        e.printStackTrace();
                    }
                    // 获得刷卡信息
                    String track2 = bundle.getString("TRACK2");
                    String track3 = bundle.getString("TRACK3");
                    String track1 = bundle.getString("SERVICE_CODE");
                    String expairyDate = bundle.getString("EXPIRED_DATE");

                    // SERVICE_CODE is read into track1. An empty value rejects the swipe and
                    // restarts the search with swipe enabled and this search's chip and
                    // contactless flags. This check must stay ahead of isICCard, which
                    // reads charAt(0) and would throw on an empty string.
                    if (TextUtils.isEmpty(track1)) {
                        ToastUtils.toastOnUiThread(SeekCardActivity.this, "请使用您的卡片");
                        Beeper.doubleBeep();
                        checkCard(true, supportIC, supportRF);
                        return;
                    }
                    // check trackCard 2
                    int idx = track2 == null ? -1 : track2.indexOf('=');
                    if (idx > 0) {
                        // A chip card swiped while chip or contactless is enabled is refused, and
                        // the next search turns swipe off so it must be inserted or tapped. After
                        // a fallback this check is skipped, so the swipe is accepted.
                        if ((supportIC || supportRF) && !isFallback() && isICCard(track1)) {
                            Beeper.doubleBeep();
                            SeekCardActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshHint("请插卡/挥卡");
                                }
                            });
                            checkCard(false, supportIC, supportRF);
                            return;
                        }
                        // The PAN is everything before the first '=' in track 2.
                        String pan = track2.split("=")[0];
                        // A PAN of wrong length re-arms with this search's flags unchanged.
                        if (!checkPan(pan)) {
                            ToastUtils.toastOnUiThread(SeekCardActivity.this, "请使用您的卡片");
                            Beeper.doubleBeep();
                            checkCard(supportMag, supportIC, supportRF);
                            return;
                        }
                        Beeper.beep();
                        cardBean.setPan(pan);
                        cardBean.setTk2(track2);
                        // Track 3 is stored only when present and non-empty, with every '=' turned
                        // into 'D', so "123=456" is stored as "123D456".
                        if (track3 != null && !track3.isEmpty()) {
                            cardBean.setTk3(track3.replace('=', 'D'));
                        }
                        cardBean.setExpDate(expairyDate);
                        // The mode written to the bean differs by path: "902" for a swipe, "052"
                        // for chip insertion and "072" for a contactless read.
                        cardBean.setMod("902");
                        // The swipe path does not finish; the bean is returned only when the user
                        // presses OK.
                        SeekCardActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cardNoEditText.setText(cardBean.getPan());
                                button_ok.setEnabled(true);
                            }

                        });

                    } else {
                        ToastUtils.toastOnUiThread(SeekCardActivity.this, "刷卡失败，请重新刷卡!");
                        checkCard(supportMag, supportIC, supportRF);
                        Beeper.doubleBeep();
                    }

                }

                private boolean isFallback() {
                    // Reads the flag that onFallback sets on the bean, so it stays set across
                    // re-armed searches on this screen.
                    return cardBean.getFallBack();
                }

                // 检验卡号长度是否在允许范围内
                private boolean checkPan(String pan) {
                    // Both bounds are inclusive; with a minimum of 13 and a maximum of 19, a
                    // 16-digit PAN passes and a 12-digit one fails.
                    return pan.length() >= cardBean.getInputMinLen() && pan.length() <= cardBean.getInputMaxLen();
                }

                @Override
                public void onCardPowerUp() throws RemoteException {
                    // The PAN and tracks are not set on this path; the bean goes back with only
                    // the mode changed.
                    Log.i("checkCard", "onCardPowerUp CARD_INSERT");
                    try {
                        Led.turnOffRfCardLedAll();
                        DeviceHelper.getPBOC().stopCheckCard();
                        DeviceHelper.getPBOC().abortPBOC();
                        // Any DeviceSecurityException from stopping, aborting or powering up skips
                        // the result and cancels with a power-up failure toast.
                        DeviceHelper.getInsertCardReader().powerUp();
                        cardBean.setMod("052");
                        Intent intent = new Intent();
                        intent.putExtra("CARDBEAN", cardBean);
                        finish(RESULT_OK, intent.getExtras());
                    } catch (DeviceSecurityException e) {
                        e.printStackTrace();
                        ToastUtils.toastOnUiThread(SeekCardActivity.this, "IC卡上电失败");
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
                        // Starts a second search on the contactless reader; its callbacks decide
                        // the outcome.
                        DeviceHelper.getRFCardReader().searchCard(new RFSearchListener.Stub() {

                            @Override
                            public void onCardPass(int cardType) throws RemoteException {
                                Log.i("getRFCardReader", "onCardPass:" + cardType);
                                // Only card type 0 is read; types 1 to 4, and any type not listed,
                                // reach the cancel after the switch.
                                switch (cardType) {
                                    case 0:
                                        // Buffer that activate fills, logged as hex on success.
                                        byte[] aryAtr = new byte[100];
                                        try {
                                            int nRet = DeviceHelper.getRFCardReader().activate("S50", aryAtr);
                                            if (nRet == 0) {
                                                LoggerUtils
                                                        .d("rf activate: " + BytesUtils.bytesToHex(aryAtr));
                                                // Twelve hex characters give a 6-byte key, used for
                                                // the sector and all three block authentications.
                                                byte[] keyAry = BytesUtils.hexStringToBytes("AAAAAAAAAAAA");
                                                int nSta = DeviceHelper.getRFCardReader().authSector(1, 1,
                                                        keyAry);
                                                LoggerUtils.d("rf authSector: " + nSta);
                                                // A non-zero status from any authentication or read
                                                // cancels the screen at once.
                                                if (0 != nSta) {
                                                    finish(RESULT_CANCELED);
                                                    return;
                                                }
                                                // 依次读取块4、5、6，拼成磁道二数据
                                                byte[] aryBody = new byte[16];
                                                {
                                                    // Each block is authenticated before it is read, and
                                                    // each of the two calls is checked separately.
                                                    nSta = DeviceHelper.getRFCardReader().authBlock(4, 1,
                                                            keyAry);
                                                    LoggerUtils.d("rf authBlock: " + nSta);
                                                    if (0 != nSta) { finish(RESULT_CANCELED); return; }

                                                    nSta = DeviceHelper.getRFCardReader().readBlock(4,
                                                            aryBody);
                                                    LoggerUtils.d("rf readBlock: " + nSta);
                                                    if (0 != nSta) { finish(RESULT_CANCELED); return; }

                                                }
                                                byte[] aryTk2 = new byte[16];
                                                {
                                                    nSta = DeviceHelper.getRFCardReader().authBlock(5, 1,
                                                            keyAry);
                                                    LoggerUtils.d("rf authBlock: " + nSta);
                                                    if (0 != nSta) { finish(RESULT_CANCELED); return; }

                                                    nSta = DeviceHelper.getRFCardReader().readBlock(5,
                                                            aryTk2);
                                                    LoggerUtils.d("rf readBlock: " + nSta);
                                                    if (0 != nSta) { finish(RESULT_CANCELED); return; }
                                                }

                                                byte[] valueAry1 = new byte[16];
                                                {
                                                    nSta = DeviceHelper.getRFCardReader().authBlock(6, 1,
                                                            keyAry);
                                                    LoggerUtils.d("rf authBlock: " + nSta);
                                                    if (0 != nSta) { finish(RESULT_CANCELED); return; }

                                                    nSta = DeviceHelper.getRFCardReader().readBlock(6,
                                                            valueAry1);
                                                    LoggerUtils.d("rf readBlock: " + nSta);
                                                    if (0 != nSta) { finish(RESULT_CANCELED); return; }
                                                }

                                                // The three blocks are placed in order: block 4 at
                                                // bytes 0 to 15, block 5 at 16 to 31 and block 6 at
                                                // 32 to 47.
                                                byte[] m_tk2Ary = new byte[16 * 3];
                                                System.arraycopy(aryBody, 0, m_tk2Ary, 0, 16);
                                                System.arraycopy(aryTk2, 0, m_tk2Ary, 16, 16);
                                                System.arraycopy(valueAry1, 0, m_tk2Ary, 16 * 2, 16);

                                                String tk2 = BytesUtils.getString(m_tk2Ary);
                                                // Without any '=' in the text, split returns the
                                                // whole string as the PAN.
                                                String pan = tk2.split("=")[0];

                                                // A PAN of wrong length re-arms the main search with
                                                // this search's flags.
                                                if (!checkPan(pan)) {
                                                    ToastUtils.toastOnUiThread(SeekCardActivity.this,
                                                            "请使用您的卡片");
                                                    Beeper.doubleBeep();
                                                    checkCard(supportMag, supportIC, supportRF);
                                                    return;
                                                }
                                                Beeper.beep();
                                                // A contactless read is marked as an IC card of type
                                                // 3 and returned at once, with no OK button step.
                                                cardBean.setIcCard(true);
                                                cardBean.setCardType(3);// rf 卡类型
                                                cardBean.setPan(pan);
                                                cardBean.setTk2(tk2);
                                                cardBean.setMod("072");
                                                Intent intent = new Intent();
                                                intent.putExtra("CARDBEAN", cardBean);
                                                finish(RESULT_OK, intent.getExtras());
                                                return;

                                            } else {
                                                ToastUtils.toastOnUiThread(SeekCardActivity.this, "IC卡激活失败");
                                                finish(RESULT_CANCELED);
                                            }
                                        } catch (DeviceSecurityException e) {
                                            e.printStackTrace();
                                            ToastUtils.toastOnUiThread(SeekCardActivity.this, "IC卡激活失败");
                                            finish(RESULT_CANCELED);
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        break;
                                }
                                // Reached by any card type other than 0, and also after a failed
                                // activation in case 0.
                                finish(RESULT_CANCELED);
                            }

                            @Override
                            public void onFail(int errorCode, String subError) throws RemoteException {
                                Log.i("getRFCardReader", "onFail");
                                ToastUtils.toastOnUiThread(SeekCardActivity.this, "IC卡上电失败");
                                // Any contactless search failure cancels, whatever the error code.
                                finish(RESULT_CANCELED);
                            }
                        });

                    } catch (DeviceSecurityException e) {
                        Log.i("getRFCardReader", "DeviceSecurityException");
                        e.printStackTrace();
                        ToastUtils.toastOnUiThread(SeekCardActivity.this, "IC卡上电失败");
                        // Covers failures while stopping the first search, aborting PBOC or
                        // starting the contactless search.
                        finish(RESULT_CANCELED);
                    }
                }

                // 服务代码以2或6开头表示芯片卡
                protected boolean isICCard(String track1) {
                    return track1.charAt(0) == '2' || track1.charAt(0) == '6';
                }

                protected void onFallback(boolean fallbackToMag) {
                    // Uses this listener's supportMag parameter, not the field. With it true and
                    // fallbackToMag true, error 2 starts a swipe-only search and marks the bean as
                    // fallback so the next chip-card swipe is accepted; otherwise the screen
                    // cancels.
                    if (supportMag && fallbackToMag) {
                        SeekCardActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.toastOnUiThread(SeekCardActivity.this, "读IC卡错，请刷磁条卡!");
                            }
                        });
                        cardBean.setFallBack(true);
                        SeekCardActivity.this.checkCard(true, false, false);
                        Beeper.doubleBeep();
                        Led.turnOffRfCardLedAll();
                    } else {
                        ToastUtils.toastOnUiThread(SeekCardActivity.this, "读IC卡失败");
                        finish(Activity.RESULT_CANCELED);
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(SeekCardActivity.this, e.getMessage());
            finish(RESULT_CANCELED);
        }
    }

    @Override
	protected void addTxnSteps() {
	}

	@Override
	public void onClick(View v) {
		// Only the OK button is handled; it is enabled only after a swipe has filled the bean.
		switch (v.getId()) {
			case R.id.bu_card_ok:
				Intent intent = new Intent();
				intent.putExtra("CARDBEAN", cardBean);
				finish(Activity.RESULT_OK,intent.getExtras());
				break;
		}

	}

	@Override
	public void onBackPressed() {
		try {
			// The card search is stopped and PBOC aborted before leaving so the reader does not
			// stay in a transaction. Failures are only logged, and the screen still cancels.
			Led.turnOffRfCardLedAll();
			DeviceHelper.getPBOC().stopCheckCard();
			DeviceHelper.getPBOC().abortPBOC();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (DeviceSecurityException e) {
			e.printStackTrace();
		}
		finish(Activity.RESULT_CANCELED);
	}
}
