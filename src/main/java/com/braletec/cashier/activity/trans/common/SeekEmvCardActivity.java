/*
 * Waits for a bank card to be swiped, inserted or tapped, gathers its number and track data into a
 * CardBean, and returns that bean to the caller under "CARDBEAN". onCreate reads the bean from the
 * intent, sets which card types are accepted and shown, and then starts checkCard. checkCard's
 * listener handles a swipe itself and hands an inserted or tapped card to
 * PbocController.startPBOC. The PBOC flow then calls back into the PBOCCallBack methods here
 * (amount, application choice, card info, PIN request, fallback), and these fill the same bean.
 * The swipe, insert, tap and error callbacks stop the search and abort any PBOC flow before they
 * restart the search, start the flow or close the screen.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.DialogInterface;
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
import com.braletec.cashier.device.abcpos.Led;
import com.braletec.cashier.device.pboc.PbocController;
import com.braletec.cashier.interfaces.PBOCCallBack;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.utils.Utils;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.zacloud.deviceservice.aidl.CheckCardListener;

import java.util.List;

public class SeekEmvCardActivity extends TransBaseActivity implements View.OnClickListener, PBOCCallBack {

    /**
     * Built in initData with this activity, which is both the Context and the PBOCCallBack
     * implemented below.
     */
    private PbocController pbocController;

    /**
     * Shared by every callback and every restarted search. Card data from a swipe or from the PBOC
     * flow is written here and returned to the caller, and its fallback flag changes how later
     * swipes are treated.
     */
    private CardBean cardBean;

    /**
     * These defaults are replaced from the bean in initData before any view or search uses them.
     */
    private boolean supportMag = false;
    private boolean supportIC = true;
    private boolean supportRF = true;

    private TextView titleTextView;
    private LinearLayout amountLinearLayout;
    private TextView amountTextView;
    private String cardno;
    private EditText cardNoEditText;
    private TextView amountTitleView;
    private Button button_ok;
    private ImageView im_ctls;
    private ImageView im_insert;
    private ImageView im_swip;
    private TextView readcard_prompt;
    private String tips;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_read_card);

        // initData must run before initView, which reads cardBean and the support flags. The
        // search starts last because its callbacks write to cardNoEditText and button_ok.
        initData();

        initView();

        checkCard(supportMag, supportIC, supportRF);
    }

    private void initData() {

        // Without an incoming bean a fresh CardBean is used, so the screen still runs on that
        // object's defaults.
        cardBean = (CardBean) getIntent().getSerializableExtra("CARDBEAN");
        if (cardBean == null) {
            cardBean = new CardBean();
        }

        supportMag = cardBean.getSupportMag();
        supportIC = cardBean.getSupportIc();
        supportRF = cardBean.getSupportRF();
        pbocController = new PbocController(this);
    }

    private void initView() {

        setTimeOut(cardBean.getTimeOut());

        View titleBar = findViewById(R.id.title_bar);
        if(StringUtils.isEmpty(cardBean.getTitle())){
            ((TextView) titleBar.findViewById(R.id.tv_title)).setText("请刷卡");
        }else{
            ((TextView) titleBar.findViewById(R.id.tv_title)).setText(cardBean.getTitle());
        }
        titleBar.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        im_swip = (ImageView) findViewById(R.id.im_swip);
        im_insert = (ImageView) findViewById(R.id.im_insert);
        im_ctls = (ImageView) findViewById(R.id.im_ctls);

        amountLinearLayout = findViewById(R.id.amount_ll);
        amountTextView = findViewById(R.id.purchase_amount_tv);
        amountTitleView = findViewById(R.id.readcard_amttitle_prompt);
        readcard_prompt = (TextView) findViewById(R.id.readcard_prompt);

        cardNoEditText = findViewById(R.id.read_cardno);
        cardNoEditText.setLongClickable(false);
        // TYPE_NULL together with disabled long click keeps the field read-only: it only shows the
        // card number found by a swipe or by the PBOC flow.
        cardNoEditText.setInputType(InputType.TYPE_NULL);

        button_ok = (Button) findViewById(R.id.bu_card_ok);
        // OK stays disabled until a card number has been put in the field, so the button cannot
        // return the bean before a card is read.
        button_ok.setEnabled(false);
        button_ok.setOnClickListener(this);

        // getAmount is a boxed value that may be null. A null or non-positive amount hides the
        // amount row, and the text size of 1 shrinks the view as well.
        if(null != cardBean.getAmount() && cardBean.getAmount() > 0) {
            amountTextView.setTextSize(21);
            amountTextView.setText("￥" + FormatUtils.formatAmount(String.valueOf(cardBean.getAmount())));
        }else {
            amountTextView.setTextSize(1);
            amountTitleView.setVisibility(View.GONE);
            amountTextView.setVisibility(View.GONE);
        }
        
        if(!StringUtils.isEmpty(cardBean.getContent())){
            cardNoEditText.setHint(cardBean.getContent());
        }else {
            // flag records that a card type is already in the hint, so "/" is placed only between
            // entries. Example: swipe off and chip and tap on gives "请在设备上插卡/挥卡"; with nothing
            // supported the hint stays at the prefix alone.
            boolean flag = false;
            String str = "请在设备上";

            if(supportMag){
                str += "刷卡";
                flag = true;
            }
            if(supportIC){
                if(flag){
                    str += "/";
                }
                str += "插卡";
                flag = true;
            }
            if(supportRF){
                if(flag){
                    str += "/";
                }
                str += "挥卡";
            }
            cardNoEditText.setHint(str);
        }
        // Only the icons of the accepted card types stay visible.
        if(!supportMag){
            im_swip.setVisibility(View.GONE);
        }
        if(!supportIC){
            im_insert.setVisibility(View.GONE);
        }
        if(!supportRF){
            im_ctls.setVisibility(View.GONE);
        }
    }

    /**
     * Changes only the hint. Callers on a listener thread wrap it in runOnUiThread.
     */
    public void refreshHint(String str){
        cardNoEditText.setHint(str);
    }

    /**
     * 检卡
     */
    public void checkCard(final boolean supportMagCard, final boolean supportICCard,final boolean supportRFCard) {

        // 检卡参数
        Bundle bundle = new Bundle();
        // Which card types this search accepts. A fallback retry is mag-only; a retry after a
        // failed swipe adds swipe and keeps chip and contactless.
        bundle.putBoolean("supportMagCard",supportMagCard);
        bundle.putBoolean("supportICCard", supportICCard);
        bundle.putBoolean("supportRFCard", supportRFCard);
        try {
            // 打开指示灯
            Led.turnOnRFCardLedForProcess(true);
            // Each restart from inside the listener calls checkCard again and builds a new Stub
            // that captures its own three flags, while cardBean is shared by all of them. The
            // value 30 goes to the controller unchanged and is separate from the bean's timeout
            // given to setTimeOut.
            pbocController.checkCard(bundle, 30, new CheckCardListener.Stub() {
                @Override
                public void onTimeout() throws RemoteException {
                    Log.d("checkCard", "onTimeout ");
                    // 超时 关闭寻卡灯
                    Led.turnOffRfCardLedAll();
                    ToastUtils.toastOnUiThread(SeekEmvCardActivity.this, "读卡超时");
                    finish(RESULT_CANCELED);
                }

                @Override
                public void onError(int errCode, String message)
                        throws RemoteException {

                    Log.d("inputcard","onError, error="+ errCode+",message="+message);
                    // Stopping the search and aborting the flow first leaves the reader idle
                    // before any branch below starts a new search.
                    pbocController.stopCheckCard();
                    pbocController.abortPBOC();
                    // 关闭指示灯
                    Led.turnOffRfCardLedAll();

                    // Code 1 retries with swipe added. Codes 2 and 3 call onFallback(true), 4 and 5
                    // call onFallback(false). Any other code, including 99 and 100, ends the
                    // screen with 0.
                    switch (errCode) {
                        case 1:
                            ToastUtils.toastOnUiThread(SeekEmvCardActivity.this, "刷卡失败，请重试!");
                            Beeper.doubleBeep();
                            checkCard(true, supportICCard, supportRFCard);
                            break;
                        case 2:
                        case 3:
                            onFallback(true);
                            break;
                        case 4:
                        case  5:
                            onFallback(false);
                            break;
                        case 99:
                        case 100:
                        default:
                            finish(RESULT_CANCELED);
                            break;
                    }
                }

                @Override
                public void onCardSwiped(Bundle bundle) throws RemoteException {
                    Log.d("checkCard", "onCardSwiped ");
                    pbocController.stopCheckCard();
                    pbocController.abortPBOC();
                    // 关闭指示灯
                    Led.turnOffRfCardLedAll();
                    //根据此域判断是否可以刷卡
                    String tk2 = bundle.getString("TRACK2");
                    // The service code is required below: its first character decides whether the
                    // card must be read by chip instead of by swipe.
                    String tk3 = bundle.getString("TRACK3");
                    String serviceCode = bundle.getString("SERVICE_CODE");
                    String expDate = bundle.getString("EXPIRED_DATE");

                    // A swipe without a service code is rejected and the search restarts with swipe
                    // added.
                    if (TextUtils.isEmpty(serviceCode)) {
                        ToastUtils.toastOnUiThread(SeekEmvCardActivity.this, "请使用您的银行卡");
                        Beeper.doubleBeep();
                        checkCard(true, supportICCard, supportRFCard);
                        return;
                    }

                    // 61 is the character code of '=', the track 2 separator. The check needs '='
                    // present and not in the first position, so that there are digits before it to
                    // use as the PAN. Track 2 without it counts as a failed read, and the same
                    // search restarts.
                    if ((tk2 != null?tk2.indexOf(61):-1) > 0) {

                        // A chip card swiped while chip or tap is accepted is refused, and the
                        // search restarts without swipe. After a fallback, or when neither chip
                        // nor tap is accepted, the swipe is used as read.
                        if ((supportICCard || supportRFCard) && !isFallback() && isICCard(serviceCode)) {
                            // IC卡须插卡或挥卡
                            Beeper.doubleBeep();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshHint("请插卡/挥卡");
                                }
                            });
                            checkCard(false, supportICCard, supportRFCard);
                            return;
                        } else {
                            // The PAN is the part of track 2 before the first '='. Its length must
                            // fall within the bean's input limits.
                            String pan = tk2.split("=")[0];
                            if (checkPan(pan)) {
                                Beeper.beep();
                                cardBean.setPan(pan);
                                cardBean.setTk2(tk2);
                                if (tk3 != null && !tk3.isEmpty()) {
                                    // Track 3 is stored with 'D' in place of '=', the reverse of
                                    // the conversion saveQPBOCDATA applies to track 2.
                                    cardBean.setTk3(tk3.replace('=', 'D'));
                                }
                                cardBean.setExpDate(expDate);
                                // The swipe path sets mode "902"; insert and tap set "052" and
                                // "072" below.
                                cardBean.setMod("902");
                                // Listener callbacks may arrive off the main thread, so view
                                // updates are posted. The user then confirms the number with OK.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cardNoEditText.setText(cardBean.getPan());
                                        button_ok.setEnabled(true);
                                    }
                                });
                            }else {
                                ToastUtils.toastOnUiThread(SeekEmvCardActivity.this, "请使用您的银行卡");
                                Beeper.doubleBeep();
                                checkCard(supportMagCard, supportICCard,supportRFCard);
                            }
                            return;
                        }
                    } else {
                        ToastUtils.toastOnUiThread(SeekEmvCardActivity.this, "刷卡失败，请重新刷卡!");
                        checkCard(supportMagCard, supportICCard,supportRFCard);
                        Beeper.doubleBeep();
                    }
                }

                // Reads the flag from the shared bean, so a fallback set by onFallback or
                // onPBOCFallBack during an earlier search still applies here.
                private boolean isFallback() {
                    return cardBean.getFallBack();
                }

                /**
                 * 是否IC卡
                 */
                protected boolean isICCard(String serviceCode) {
                    // Only the first character is checked: '2' or '6' makes the swipe count as a
                    // chip card. serviceCode is non-empty here because onCardSwiped rejects an
                    // empty code first.
                    return serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6';
                }

                /**
                 * 检查卡号
                 */
                private boolean checkPan(String pan) {
                    // Both bounds are inclusive. With limits 13 and 19, a 16-digit PAN passes and
                    // a 12-digit one fails.
                    return pan.length() >= cardBean.getInputMinLen()
                            && pan.length() <= cardBean.getInputMaxLen();
                }

                @Override
                public void onCardPowerUp() throws RemoteException {
                    Log.d("checkCard", "onCardPowerUp CARD_INSERT");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshHint("正在读卡，请勿移卡");
                        }
                    });
                    pbocController.stopCheckCard();
                    pbocController.abortPBOC();
                    // 关闭指示灯
                    Led.turnOffRfCardLedAll();
                    cardBean.setMod("052");
                    // An inserted card goes through startPBOC(0), and a tapped card below goes
                    // through startPBOC(1). The amount is passed only when it is positive, and any
                    // exception while starting ends the screen with RESULT_CANCELED.
                    try {
                        if(null != cardBean.getAmount() && cardBean.getAmount() > 0) {
                            pbocController.setAmount(String.valueOf(cardBean.getAmount()));
                        }
                        pbocController.setTransType(cardBean.getTransType());
                        pbocController.startPBOC(0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        finish(RESULT_CANCELED);
                    }
                }

                @Override
                public void onCardActivate() throws RemoteException {
                    Log.d("checkCard", "onCardActivate CARD_RF");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshHint("正在读卡，请勿移卡");
                        }
                    });
                    pbocController.stopCheckCard();
                    pbocController.abortPBOC();
                    // 关闭指示灯
                    Led.turnOffRfCardLedAll();
                    cardBean.setMod("072");
                    try {
                        if(null != cardBean.getAmount() && cardBean.getAmount() > 0) {
                            pbocController.setAmount(String.valueOf(cardBean.getAmount()));
                        }
                        pbocController.setTransType(cardBean.getTransType());
                        pbocController.startPBOC(1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        finish(RESULT_CANCELED);
                    }
                }

                protected void onFallback(boolean contact) {
                    // Only a contact failure on a search that accepted swipe falls back. It marks
                    // the bean as fallback, so the chip check in onCardSwiped is skipped, and then
                    // restarts with swipe alone. Otherwise the screen ends with RESULT_CANCELED.
                    if (supportMagCard && contact) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(SeekEmvCardActivity.this, "读IC卡错，请刷磁条卡!");
                                refreshHint("请刷磁条卡");
                            }
                        });
                        cardBean.setFallBack(true);
                        checkCard(true, false,false);
                        Beeper.doubleBeep();
                        // 关闭指示灯
                        Led.turnOffRfCardLedAll();
                    } else {
                        ToastUtils.toastOnUiThread(SeekEmvCardActivity.this, "读IC卡失败");
                        finish(RESULT_CANCELED);
                    }
                }
            });
        } catch (Exception e) {
            // An exception while starting the search, including from the LED call, shows its
            // message and ends the screen.
            e.printStackTrace();
            ToastUtils.show(this, e.getMessage());
            finish(RESULT_CANCELED);
        }
    }

    @Override
    protected void addTxnSteps() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bu_card_ok:
                //确认卡号，继续操作
                pbocController.importCardConfirmResult(true);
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
        // Stops the card search and aborts any PBOC flow before returning RESULT_CANCELED. The
        // title bar back icon also comes here.
        pbocController.stopCheckCard();
        pbocController.abortPBOC();
        finish(RESULT_CANCELED);
    }

    @Override
    public void onPBOCRequestAmount() {
        Log.d(TAG, "PBOCCallBack onPBOCRequestAmount.");

        // A null amount throws on unboxing and is caught, so 0 is sent in that case.
        long amt = 0;
        try {
            amt = cardBean.getAmount();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "importAmount, but get trans amount fail");
        }
        pbocController.importAmount(amt);
    }

    @Override
    public void onPBOCConfirmCardInfo(Bundle pbocData) {
        Log.d(TAG, "PBOCCallBack onPBOCConfirmCardInfo.");
        // 缓存 QPBOC 数据
        saveQPBOCDATA(pbocData);

        if(finished){
            Log.d("ReadCard","onPBOCConfirmCardInfo, already confirm cardno, so no need to confirm,exit");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Beeper.beep();
                cardNoEditText.setText(cardBean.getPan());
                button_ok.setEnabled(true);
            }
        });

    }

    @Override
    public void onPBOCRequestInputPIN() {
        Log.d(TAG, "PBOCCallBack onPBOCRequestInputPIN.");
        // 缓存 QPBOC 数据
        saveQPBOCDATA();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("CARDBEAN", cardBean);
                finish(RESULT_OK, intent.getExtras());
            }
        });


    }

    @Override
    public void onPBOCSelectApplication(List<String> aidList) {
        Log.d(TAG, "PBOCCallBack onPBOCSelectApplication.");
        // With more than one application the user picks one from a dialog. Otherwise, including a
        // null or empty list, the first is chosen. The value sent is 1-based: picking the second
        // entry (index 1) sends 2.
        if (aidList != null && aidList.size() > 1) {
            String[] items = new String[aidList.size()];
            for (int i = 0; i < aidList.size(); i++) {
                items[i] = aidList.get(i);
            }
            //显示应用选择对话框
            new QMUIDialog.CheckableDialogBuilder(this)
                    .setTitle("请选择应用:")
                    .addItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int index) {
                            //点击应用，继续操作
                            pbocController.importAppSelect(index + 1);
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else {
            //自动选择应用，继续操作
            pbocController.importAppSelect(1);
        }
    }

    /**
     * 如果没激活成功之后，回调该方法进行降级
     */
    @Override
    public void onPBOCFallBack() {
        Log.d(TAG, "PBOCCallBack onPBOCFallBack.");
        // Unlike onFallback in the listener, this restarts with swipe alone without checking
        // whether the earlier search accepted swipe.
        cardBean.setFallBack(true);
        checkCard(true, false,false);
    }

    /**
     * 缓存复合PBOC数据
     */
    private void saveQPBOCDATA(Bundle data) {
        // A field is overwritten only by a non-empty value, so data already in the bean is kept
        // when the bundle lacks it. A null bundle changes nothing.
        if (data == null) {
            return;
        }
        String pan = data.getString("PAN");
        String cardSerial = data.getString("CARD_SN");
        String expireDate = data.getString("EXPIRED_DATE");
        String tk2 = null;

        try{
            tk2 = data.getString("TRACK2");
            if(!StringUtils.isEmpty(tk2)){
                if(tk2.length()>37){
                    tk2= tk2.substring(0,37);//去掉乱码部分，只取37位有效数据
                }
                // After the cut to 37 characters, each 'D' becomes '=', the separator that
                // onCardSwiped splits swiped track 2 on.
                tk2 = tk2.replace('D', '=');
                LoggerUtils.d("saveQPBOCDATA1 track2 length:"+tk2.length());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if (!StringUtils.isEmpty(pan)) {
            LoggerUtils.d("saveQPBOCDATA1 pan length:"+pan.length());
            cardBean.setPan(Utils.trimChar(pan,'F'));
        }
        if (!StringUtils.isEmpty(cardSerial)) {
            cardBean.setSeqNo(cardSerial);
        }
        if (!StringUtils.isEmpty(expireDate)) {
            cardBean.setExpDate(expireDate);
        }
        if (!StringUtils.isEmpty(tk2)) {
            cardBean.setTk2(tk2);
        }
    }

    /**
     * 缓存复合PBOC数据
     */
    private void saveQPBOCDATA() {
        String pan = null;
        String cardSerial = null;
        String expireDate = null;
        String tk2 = null;
        pan = pbocController.getPBOCData("PAN");
        cardSerial = pbocController.getPBOCData("CARD_SN");
        expireDate = pbocController.getPBOCData("EXPIRED_DATE");
        try{
            tk2 = pbocController.getPBOCData("TRACK2");
            if(!StringUtils.isEmpty(tk2)){
                if(tk2.length()>37){
                    tk2= tk2.substring(0,37);//去掉乱码部分，只取37位有效数据
                }
                tk2 = tk2.replace('D', '=');
                LoggerUtils.d("saveQPBOCDATA track2 length:"+tk2.length());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if (!StringUtils.isEmpty(pan)) {
            LoggerUtils.d("saveQPBOCDATA pan length:"+pan.length());
            cardBean.setPan(Utils.trimChar(pan,'F'));
        }
        if (!StringUtils.isEmpty(cardSerial)) {
            cardBean.setSeqNo(cardSerial);
        }
        if (!StringUtils.isEmpty(expireDate)) {
            cardBean.setExpDate(expireDate);
        }
        if (!StringUtils.isEmpty(tk2)) {
            cardBean.setTk2(tk2);
        }
    }
}
