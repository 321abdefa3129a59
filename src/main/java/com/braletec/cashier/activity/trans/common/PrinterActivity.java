/*
 * Prints transaction slips, or JSON print items carried in a PrinterBean, on the receipt printer
 * that the terminal configuration selects, and writes each job to two files on external storage.
 * On creation it reads the bean from the launching intent, writes print.txt (JSON items) and
 * record.txt (plain text) under the cashier folder, and then picks a Printer implementation from
 * the external-printer flag and the device type. onResume starts the job. Print type 8 lays out
 * one slip copy at a time on a worker thread, and print type 9 replays the JSON items. The printer
 * reports back through onPrintFinish and onPrintError. Between slip copies a main-thread Handler
 * shows a tear-off prompt, and the shared printVoucherCount decides whether another copy follows
 * or the activity finishes.
 */
package com.braletec.cashier.activity.trans.common;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.device.CSM30.CSM30PrintImpl;
import com.braletec.cashier.device.Printer;
import com.braletec.cashier.device.abcpos.AbcPrinterImpl;
import com.braletec.cashier.device.fpt301k.Fpt301PrintImpl;
import com.braletec.cashier.device.haoshun.HaoShunPrintImpl;
import com.braletec.cashier.device.hisense.HisensePrinterImpl;
import com.braletec.cashier.device.posin.PosinPrintImpl;
import com.braletec.cashier.device.sunmi.SunmiPrintImpl;
import com.braletec.cashier.device.vanke.VankePrintImpl;
import com.braletec.cashier.interfaces.DialogTimeOutListener;
import com.braletec.cashier.interfaces.PrintListener;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.TransUtils;
import com.braletec.cashier.view.CustomDialog;
import com.braletec.utils.FileUtils;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself to each printer factory in initData and implements PrintListener.
 * Completion and failure reach it through onPrintFinish and onPrintError, which onResume,
 * printRecord and the dialogs in this class also call directly.
 */
public class PrinterActivity extends TransBaseActivity implements View.OnClickListener, PrintListener {




    /**
     * Prefix for the log lines written by startPrint, onPrintFinish and onPrintError.
     */
    public String TAG = "PrinterActivity";
    /**
     * Job description read from the intent extra "PRINTERBEAN": print type, copy count, reprint
     * flag, JSON data and the transaction bean. When it is null, createPrintFile writes nothing
     * and startPrint reports error -1.
     */
    private PrinterBean printerBean;
    /**
     * Stays null when initData finds no case for the configured device type or external printer
     * type. onResume then finishes without printing.
     */
    private Printer printer;
    /**
     * Set by startPrint once its checks pass, and cleared only on the non-paper branch of
     * onPrintError. While it is set, onResume does not start a second job and the back key is
     * ignored.
     */
    private boolean isPrinting = false;
    private ImageView im_print_succ;
    private TextView tv_print_msg;
    /**
     * Bound to the main looper, so the tear-off dialog built for message 1 is shown on the UI
     * thread even when onPrintFinish runs on a printer or worker thread. It is created only after
     * initData has chosen a printer.
     */
    private Handler handler;
    /**
     * Slip copies still to print for print type 8. startPrint loads it from getPrintNum,
     * printRecord decrements it once per copy, and onPrintFinish keeps going while it is non-zero.
     * The exit buttons and the paper-out timeout set it to zero to stop the job.
     */
    private int printVoucherCount = 0;

    @Override
    protected void addTxnSteps() {

    }

    /**
     * clearTimeout runs before the job is loaded. An exception thrown anywhere in initData
     * releases isHoldActivity and closes the activity with RESULT_OK, so a broken job never leaves
     * the screen open.
     */
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer);
        clearTimeout();
        initView();
        try {
            initData();
        }catch(Exception e){
            e.printStackTrace();
            isHoldActivity = false;
            finish(RESULT_OK);
        }
    }

    /**
     * Order matters here. The bean must be read before createPrintFile, which returns early when
     * the bean is null. The printer must be chosen before the handler is built. An unsupported
     * type returns before the handler is built, which leaves both printer and handler null.
     */
    private void initData() {
        // The finish paths in onCreate, onPrintFinish and onPrintError set this back to false
        // before calling finish.
        isHoldActivity = true;
        printerBean = (PrinterBean) this.getIntent().getSerializableExtra("PRINTERBEAN");
        LoggerUtils.d("PrintActivity initData");
        createPrintFile();

        // With the external-printer flag on (it defaults to false), only type 0 is recognised. Any
        // other value returns at once with no printer, and onResume then closes the activity.
        if(ParamsUtil.getBoolean(AppParam.System.isExternPrinter,false)) {
            switch(ParamsUtil.getInt(AppParam.System.externPrinterType)){
                case 0:{


                    printer = HaoShunPrintImpl.getInstance(this,this);

                }
                break;
                default:
                    return;
            }
        }else {
            // Built-in device types 0, 1 and 2 all map to the same single-argument implementation.
            // The named AppConstant values each get their own singleton, and an unknown value
            // returns with printer still null.
            switch (ParamsUtil.getInt(AppParam.System.firmPosType)) {
                case 0: {
                    printer = AbcPrinterImpl.getInstance(this);
                }
                break;
                case 1: {
                    printer = AbcPrinterImpl.getInstance(this);
                }
                break;
                case 2: {
                    printer = AbcPrinterImpl.getInstance(this);
                }
                break;
                case AppConstant.CASHIER_VANKE: {
                    printer = VankePrintImpl.getInstance(this, this);
                }
                break;
                case AppConstant.CASHIER_POSIN: {
                    printer = PosinPrintImpl.getInstance(this, this);
                }
                break;
                case AppConstant.CASHIER_CSM30: {
                    printer = CSM30PrintImpl.getInstance(this, this);
                }
                break;
                case AppConstant.SELF_FPT301: {
                    // This case and the next one use the same implementation and call
                    // getUsbDriverService on it straight after getInstance. onDestroy later
                    // disconnects its USB link and unregisters its mUsbReceiver when that field is
                    // set.
                    printer = Fpt301PrintImpl.getInstance(this, this);
                    ((Fpt301PrintImpl) printer).getUsbDriverService();
                }
                break;
                case AppConstant.CASHIER_YIJIETONG: {
                    printer = Fpt301PrintImpl.getInstance(this, this);
                    ((Fpt301PrintImpl) printer).getUsbDriverService();
                }
                break;
                case AppConstant.CASHIER_SUNMI: {
                    printer = SunmiPrintImpl.getInstance(this, this);
                }
                break;
                case AppConstant.CASHIER_HISENSE: {
                    printer = HisensePrinterImpl.getInstance(this);
                }
                break;
                default:
                    return;
            }
        }

        // Only message 1 is handled. onPrintFinish sends it when copies remain, so the prompt
        // appears between copies and never after the last one.
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The dialog asks the operator to tear off the printed slip. Both the "print next
                // copy" button and the 3-second timeout call printRecord, so the next copy starts
                // even if nobody taps anything.
                if(msg.what == 1){
                    TextView tv = new TextView(PrinterActivity.this);
                    tv.setText("请撕下票据");
                    tv.setTextSize(18);
                    new CustomDialog.Builder(PrinterActivity.this)
                            .setTitle("打印签购单")
                            .setContentView(tv)
                            .setTimeOut(3, true, new DialogTimeOutListener() {
                                @Override
                                public void onTimeOut(DialogInterface dialog) {
                                    dialog.dismiss();
                                    // printRecord starts its own worker thread, so calling it from
                                    // this UI-thread callback does not block the dialog's
                                    // dismissal.
                                    printRecord();
                                }
                            })
                            .setPositiveButton("打印下一联", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    printRecord();
                                }
                            })
                            .setNegativeButton("退出打印", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Zeroing the count first makes onPrintFinish take its finish
                                    // branch instead of posting message 1 again, which would
                                    // reopen this dialog.
                                    printVoucherCount = 0;
                                    onPrintFinish();
                                }
                            })
                            .create().show();
                }
            }
        };

    }

    /**
     * Mirrors the job into two files in the cashier folder on external storage. print.txt receives
     * the JSON items and record.txt receives their text rendering. Neither file is read back by
     * this class.
     */
    private void createPrintFile() {
        if (printerBean == null)
            return;

        //检测权限
        String[] PERMISSIONS_STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE };

        // requestPermissions returns at once and the answer arrives later. The writes below
        // therefore run in this same call, whatever the user decides.
        int permission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    1
            );
        }
        // The folder path is the external storage root plus "/cashier", and FileUtils.createFile
        // is given the folder and the file name separately.
        String path = Environment.getExternalStorageDirectory() + "/cashier";
        LoggerUtils.d("printFile:" + path);

        File file = FileUtils.createFile(path, "print.txt");
        String content = "";
        // Type 8 serialises the slip with addPrintRecordToFile. Type 9 concatenates the bean's
        // JSON string once per copy, so two copies give two arrays back to back. Any other type
        // keeps content "" and writes an empty print.txt.
        switch (printerBean.getPrintType()) {
            case 8:
                content = addPrintRecordToFile();
                break;
            case 9:

                content = "";
                for (int i = 0; i < printerBean.getPrintNum(); i++) {
                    content += printerBean.getJsonData();
                }
                break;
        }
        FileUtils.write(0, content.getBytes(), file.getPath());

        File record = FileUtils.createFile(path, "record.txt");
        // record.txt holds the text lines of the type-0 items. When content is "", the JSON parse
        // in printDataToRecord throws and is caught, so an empty string is written here as well.
        String contentStr = printDataToRecord(content);
        FileUtils.write(0, contentStr.getBytes(), record.getPath());
    }

    /**
     * finished comes from the base class. Skipping while a job is running means a later resume,
     * for example after the permission dialog closes, does not queue the same slips a second time.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (finished || isPrinting){
            return;
        }
        if (printer != null)
            startPrint();
        else {
            LoggerUtils.d("printer is null!");
            // With no printer, printVoucherCount is still 0, so onPrintFinish releases the hold
            // and finishes with RESULT_OK without touching the null handler.
            onPrintFinish();
        }
    }


    /**
     * Checks the data and the printer state, marks the job as running, then dispatches on print
     * type. The paper-out dialog's retry button calls it again, and because type 8 reloads the
     * copy count here, a retry starts over from the first copy.
     */
    private void startPrint() {

        // Code -1 is not 240, so onPrintError shows this text as a toast and closes with
        // RESULT_CANCELED.
        if (printerBean == null) {
            onPrintError(-1, "打印数据为空");
            return;
        }

        // A non-zero status goes to onPrintError together with the printer's own text for it.
        // Status 240 gets the paper-out dialog there; any other status ends the activity.
        int status = printer.checkPrinterStatus();
        if (status != 0) {
            onPrintError(status, printer.getErrorInfo(status));
            return;
        }

        // enableButtons only stores true in isPrinting. Nothing on the screen changes.
        enableButtons(true);
        LoggerUtils.d(TAG+"getPrintType = "+  printerBean.getPrintType());
        switch (printerBean.getPrintType()) {
            case 8:
                // Example: getPrintNum 3 prints the bank copy, then the cardholder copy, then the
                // merchant copy. printRecord chooses each title from the count that is left.
                printVoucherCount = printerBean.getPrintNum();
               printRecord();
                break;
            case 2:
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                    }
                }).start();
                break;
            case 3:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).start();
                break;
            case 4:
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                    }
                }).start();
                break;
            case 9:
                // Type 9 leaves printVoucherCount at 0, so the single onPrintFinish after the job
                // closes the activity without a tear-off prompt.
                printJsonData();
                break;
        }
    }

    /**
     * Prints one slip copy off the UI thread. The remaining count picks the layout type: 3 or more
     * gives type 3 (bank copy title), 2 the cardholder copy, and 1 the merchant copy. Example with
     * count 2: the cardholder copy prints and the count drops to 1; the printer reports finish,
     * the prompt shows, and the merchant copy prints with the count at 0; the next finish closes
     * the activity. A count of 5 prints the bank copy three times before the other two.
     */
    public void printRecord(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(printVoucherCount >= 3){
                    addPrintRecord(3);
                }
                else if(printVoucherCount == 2){
                    addPrintRecord(2);
                }
                else if(printVoucherCount == 1){
                    addPrintRecord(1);
                }else{
                    // Reached only when the count is 0 or below. Setting it to 0 makes
                    // onPrintFinish take the finish branch rather than post another prompt.
                    printVoucherCount = 0;
                    onPrintFinish();
                    return;
                }
                // The count is decremented before startPrint, so when the printer calls back
                // onPrintFinish the count already excludes this copy. A value of 0 then means the
                // copy just printed was the last one.
                printVoucherCount--;
                printer.startPrint();
            }
        }).start();
    }



    /**
     * The print_font parameter chooses the layout. 0 selects the compact layout with explicit font
     * 0 and 40-character rules. Any other value, including the default 1 when unset, selects the
     * normal layout. Both build the same fields in the same order.
     */
    private void addPrintRecord(int type) {

       if(ParamsUtil.getInt(AppParam.System.print_font,1) == 0){
           addPrintRecordWithSmallFont(type);
       }else{

           addPrintRecordWithNormalFont(type);
       }
    }

    /**
     * Queues one complete slip: a heading, merchant and terminal details from ParamsUtil, card and
     * transaction fields from pubBean, a remarks block chosen by transaction type, then the
     * signature area, feed and cut. Nothing reaches paper here; printRecord calls
     * printer.startPrint after this returns.
     */
    private void addPrintRecordWithNormalFont(int type) {
        // pubBean is the base-class field. It is reloaded from the bean for every copy, so each
        // copy shows the same transaction.
        pubBean = printerBean.getPubBean();
        boolean isReprint = printerBean.isReprint();

        //新建打印队列
        printer.PrePrint();
        // In the four-argument overload the two ints are font then alignment, the same pair
        // printJsonData passes from the JSON font and align fields. This heading uses font 1 and
        // alignment 0.
        printer.addLineText(1, 0, "          中国农业银行", new Object[0]);
        String title = "";
        // Types 1 and 2 title the merchant and cardholder copies. Type 3, and any other value,
        // falls through to the bank copy.
        switch (type) {
            case 1:
                title = "商户存根";
                break;
            case 2:
                title = "持卡人存根";
                break;
            default:
                title = "银行存根";
        }
        printer.addLineText(0, 0, title, new Object[0]);
        printer.addLineText("--------------------------------");
        // Merchant name, merchant number, terminal, operator and counter number come from stored
        // parameters, not from the transaction, so they reflect the current settings even on a
        // reprint.
        printer.addLineText("商户名称: " + ParamsUtil.getString(AppParam.System.shopName));
        printer.addLineText("商户编号: " + ParamsUtil.getString(AppParam.System.shopId));

        printer.addLineText("终端编号: " + ParamsUtil.getString(AppParam.System.posId));
        printer.addLineText("操作员号: " + ParamsUtil.getString(AppParam.System.oper_no));

        printer.addLineText("款 台 号: "+ ParamsUtil.getString(AppParam.System.countno));
        printer.addLineText("--------------------------------");

        // The issuer line is skipped when the code is null or empty.
        String issuerCode = pubBean.getIssuerCode();
        if (issuerCode != null && !issuerCode.isEmpty())
            printer.addLineText("发 卡 行: " + issuerCode);

        String cardNo = FormatUtils.formatCardNoWithStar(pubBean.getPan());
        // A masked number of 4 characters or fewer after trimming is left off entirely. The first
        // two characters of the input mode add a suffix: "05" gives " I", "07" gives " C", and
        // "90" gives " S". For example, "1234****5678" with mode "051" prints as "1234****5678 I".
        // Other modes, or modes shorter than two characters, add nothing.
        if (!StringUtils.isEmpty(cardNo) && cardNo.trim().length() > 4) {
            String inputMode = pubBean.getCardInputMode();
            if(inputMode != null && inputMode.length() >= 2)
            {
                if(inputMode.substring(0,2).equals("05")){
                    cardNo = cardNo + " I";
                }else if(inputMode.substring(0,2).equals("07")){
                    cardNo = cardNo + " C";
                }else if(inputMode.substring(0,2).equals("90")){
                    cardNo = cardNo + " S";
                }
            }
            printer.addLineText("卡    号: " + cardNo);
        }
        String expDate = pubBean.getExpDate();
        if (expDate != null && !expDate.isEmpty()) {
            // The first two characters are taken as the year and the next two as the month, with
            // the century fixed at 20. So "2512" prints as "2025/12". A non-empty value must have
            // at least four characters for both substrings to work.
            expDate = "20" + expDate.substring(0, 2) + "/" + expDate.substring(2, 4);
            printer.addLineText("有 效 期: " + expDate);
        }
        // getTransName returns a pair of names; this layout prints only the first entry.
        String[] transName = TransUtils.getTransName(pubBean.getTransType());
        printer.addLineText("交易类型: " + transName[0]);

        String batchNo = pubBean.getBatchNo();
        printer.addLineText("批 次 号: " + batchNo);
        String traceNo = pubBean.getTraceNo();
        // The trace-number line appears only when the number is non-empty. The batch and voucher
        // lines always print, even when their values are null.
        if (traceNo != null && !traceNo.isEmpty())
            printer.addLineText("流 水 号: " + traceNo);
        String invoiceNo = pubBean.getInvoice();
        printer.addLineText("凭 证 号: " + invoiceNo);
        String authCode = pubBean.getAuthCode();
        if (!StringUtils.isEmpty(authCode))
            printer.addLineText("授 权 码: " + authCode);
        String systemRefNum = pubBean.getSystemRefNum();
        if (!StringUtils.isEmpty(systemRefNum))
            printer.addLineText("参 考 号: " + systemRefNum);
        String date = "";
        // The date length picks the format call. With 4 characters (for example "1231"), date and
        // time go in as two arguments. With 6 characters, the first two are dropped before the
        // same call. With 8 characters, date and time are joined into one argument. Any other
        // length prints an empty date after the label.
        if (pubBean.getDate().length() == 4) {
            date = FormatUtils.timeFormat(pubBean.getDate(), pubBean.getTime());
        } else if (pubBean.getDate().length() == 6) {
            date = FormatUtils.timeFormat(pubBean.getDate().substring(2), pubBean.getTime());
        } else if (pubBean.getDate().length() == 8) {
            date = FormatUtils.timeFormat(pubBean.getDate() + pubBean.getTime());
        }
        printer.addLineText("日期时间: " + date);
        // getAmountField is formatted by FormatUtils.formatAmount and printed after a fixed RMB
        // prefix, whatever the transaction's currency field holds.
        printer.addLineText("金    额: RMB " + FormatUtils.formatAmount(pubBean.getAmountField()));


        printer.addLineText("--------------------------------");
        printer.addLineText("备注: ");
        // The remarks depend on the transaction type. VOID and REFUND list the original voucher
        // and reference numbers. The scan and bill payment types show the paid amount when it is
        // positive, then the order number and its QR code. The scan refund types also add the
        // refund order number. PRE_SALE, PRE_VOID and PRE_REFUND show the balance, and PRE_SALE
        // alone adds the BMP trace number as the order number plus a QR code. Any other type
        // leaves the block blank.
        if(pubBean.getTransType() == AppConstant.TransType.VOID || pubBean.getTransType() == AppConstant.TransType.REFUND){
            if (!StringUtils.isEmpty(pubBean.getOldInvoice()))
                printer.addLineText("原凭证号:" + pubBean.getOldInvoice());
            if (!StringUtils.isEmpty(pubBean.getOldRefnum()))
                printer.addLineText("原参考号:" + pubBean.getOldRefnum());
        }
        else if(pubBean.getTransType() == AppConstant.TransType.SCAN_PAY
                || pubBean.getTransType() == AppConstant.TransType.BILL_PAY
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_WEIXIN
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_ZHIFUBAO
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_WEIXIN
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_ZHIFUBAO
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_YINLIAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_BILL
                || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_BILL
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_BILL
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_VOID
                || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_BILL ){
            // getRealAmount can be null. The null test comes first, so the unboxing in the > 0
            // comparison never sees null.
            if(pubBean.getRealAmount()!= null && pubBean.getRealAmount()>0)
                printer.addLineText("实付金额:RMB " + FormatUtils.formatAmount(pubBean.getRealAmountField()));
            printer.addLineText("订单号:" + pubBean.getCodeOrderNo());
            // The QR code encodes the same order number printed on the line above, so a scan of
            // the slip yields that number.
            printer.addQrCode(pubBean.getCodeOrderNo());
        }
        else if(pubBean.getTransType() == AppConstant.TransType.SCAN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.SCAN_WEIXIN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.SCAN_ZHIFUBAO_REFUND
                || pubBean.getTransType() == AppConstant.TransType.SCAN_YINLIAN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_REFUND){
            if(pubBean.getRealAmount()!= null && pubBean.getRealAmount()>0)
                printer.addLineText("实退金额:RMB " + FormatUtils.formatAmount(pubBean.getRealAmountField()));
            printer.addLineText("订单号:" + pubBean.getCodeOrderNo());
            printer.addQrCode(pubBean.getCodeOrderNo());
            printer.addLineText("退款订单号:" + pubBean.getCodeRefundOrderNo());
        }
        else if(pubBean.getTransType() == AppConstant.TransType.PRE_SALE
                 || pubBean.getTransType() == AppConstant.TransType.PRE_VOID
                || pubBean.getTransType() == AppConstant.TransType.PRE_REFUND){
            if(!StringUtils.isEmpty(pubBean.getBalance()))
                printer.addLineText("卡内余额:" + pubBean.getBalance());
            if(pubBean.getTransType() == AppConstant.TransType.PRE_SALE){
                printer.addLineText("订单号:" + pubBean.getBmpTraceNo());
                printer.addQrCode(pubBean.getBmpTraceNo());
            }
        }
        // The session ID and the reprint marker are added for every transaction type whenever they
        // are present, after the type-specific remarks.
        if(!StringUtils.isEmpty(pubBean.getSessionId()))
            printer.addLineText("会话ID:" + pubBean.getSessionId());
        if (isReprint) {
            printer.addLineText("    --重打印(REPRINT)--");
        }
        printer.addLineText("--------------------------------");
        // Only bank-card payments get the signature label, two blank lines for signing and a
        // closing rule. Other payment types go straight to the confirmation text.
        if(pubBean.getPayType() == AppConstant.PAYTYPE_BANKCARD) {
            printer.addLineText(false, "持卡人签名", new Object[0]);
            printer.addLineText(" ");
            printer.addLineText(" ");
            printer.addLineText("--------------------------------");

        }

        printer.addLineText(0, 0,"本人确认以上交易,同意将其计入本卡账户", new Object[0]);
        printer.addLineText("----------x----------x----------");

        // Four blank lines move the dashed tear line past the cutter before cutPaper runs.
        printer.feedLine(4);
        printer.cutPaper();
    }

    private void addPrintRecordWithNormalFontE(int type) {
        pubBean = printerBean.getPubBean();
        boolean isReprint = printerBean.isReprint();
        //新建打印队列
        printer.PrePrint();
        printer.addImageFromAssets(getApplication(),"ZGNH.bmp");
        printer.addLineText(" ");
        String title = "";
        switch (type) {
            case 1:
                title = "商户存根                           请妥善保管";
                break;
            case 2:
                title = "持卡人存根                         请妥善保管";
                break;
            default:
                title = "银行存根                           请妥善保管";
        }
        printer.addLineText(0, 0,title,new Object[0]);
        printer.addLineText("--------------------------------");

        printer.addLineText(1, 0, "商户名称(MERCHANT NAME):", new Object[0]);
        printer.addLineText(2, 1, ParamsUtil.getString(AppParam.System.shopName), new Object[0]);
        printer.addLineText(1, 0, "商户编号(MERCHANT NO.):", new Object[0]);
        printer.addLineText(1, 2, ParamsUtil.getString(AppParam.System.shopId), new Object[0]);

        printer.addLineText("终端编号(TERMINAL NO.): " + ParamsUtil.getString(AppParam.System.posId));
        printer.addLineText("操作员号(OPERATOR NO.):       " + ParamsUtil.getString(AppParam.System.oper_no));

        printer.addLineText("--------------------------------");

        String issuerCode = pubBean.getIssuerCode();
        if (issuerCode != null && !issuerCode.isEmpty())
            printer.addLineText(true, "发卡行(ISSUER): " + issuerCode, new Object[0]);

        String cardNo = FormatUtils.formatCardNoWithStar(pubBean.getPan());
        if (!StringUtils.isEmpty(cardNo) && cardNo.trim().length() > 4) {
            printer.addLineText("卡号(CARD NO.):");
            printer.addLineText(2, 2, cardNo, new Object[0]);
        }
        String expDate = pubBean.getExpDate();
        if (expDate != null && !expDate.isEmpty()) {
            expDate = "20" + expDate.substring(0, 2) + "/" + expDate.substring(2, 4);
            printer.addLineText("有效期(EXP. DATE):       " + expDate);
        }
        printer.addLineText(1, 0, "交易类型(TRANS TYPE):",new Object[0]);
        String[] transName = TransUtils.getTransName(pubBean.getTransType());
        printer.addLineText(1, 2, transName[0] + "/" + transName[1], new Object[0]);

        String batchNo = pubBean.getBatchNo();
        printer.addLineText(true, "批次号(BATCH NO.):        " + batchNo, new Object[0]);
        String traceNo = pubBean.getTraceNo();
        if (traceNo != null && !traceNo.isEmpty())
            printer.addLineText(true, "流水号(TRACE NO.):        " + traceNo, new Object[0]);
        String invoiceNo = pubBean.getInvoice();
        printer.addLineText(true, "凭证号(VOUCHER NO.):      " + invoiceNo, new Object[0]);
        String authCode = pubBean.getAuthCode();
        if (!StringUtils.isEmpty(authCode))
            printer.addLineText(true, "授权码(AUTH NO.):         " + authCode, new Object[0]);
        String systemRefNum = pubBean.getSystemRefNum();
        if (!StringUtils.isEmpty(systemRefNum))
            printer.addLineText(1, 0,"参考号(REF NO.):    " + systemRefNum, new Object[0]);

        String date = "";
        printer.addLineText(true, "日期/时间(DATE/TIME):",new Object[0]);
        if (pubBean.getDate().length() == 4) {
            date = FormatUtils.timeFormat(pubBean.getDate(), pubBean.getTime());
        } else if (pubBean.getDate().length() == 6) {
            date = FormatUtils.timeFormat(pubBean.getDate().substring(2), pubBean.getTime());
        } else if (pubBean.getDate().length() == 8) {
            date = FormatUtils.timeFormat(pubBean.getDate() + pubBean.getTime());
        }
        printer.addLineText(1, 2, date, new Object[0]);

        printer.addLineText(1, 0,"金额(AMOUNT):", new Object[0]);
        printer.addLineText(2, 2,"RMB " + FormatUtils.formatAmount(pubBean.getAmountField()), new Object[0]);

        printer.addLineText("--------------------------------");

        printer.addLineText(1,0,"备注(REFERENCE):",new Object[0]);

        if(pubBean.getTransType() == AppConstant.TransType.VOID || pubBean.getTransType() == AppConstant.TransType.REFUND){
            if (!StringUtils.isEmpty(pubBean.getOldInvoice()))
                printer.addLineText("原凭证号(VOUCHER NO):" + pubBean.getOldInvoice());
            if (!StringUtils.isEmpty(pubBean.getOldRefnum()))
                printer.addLineText("原参考号(REFER NO.):" + pubBean.getOldRefnum());
        }
        else if(pubBean.getTransType() == AppConstant.TransType.SCAN_PAY
                || pubBean.getTransType() == AppConstant.TransType.BILL_PAY
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_WEIXIN
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_ZHIFUBAO
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_WEIXIN
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_ZHIFUBAO
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_YINLIAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_BILL
                || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_BILL
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_BILL
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_VOID
                || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_BILL ){
            if(pubBean.getRealAmount()!= null && pubBean.getRealAmount()>0)
                printer.addLineText("实付金额(REALPAY.):RMB " + FormatUtils.formatAmount(pubBean.getRealAmountField()));
            printer.addLineText("订单号(ORDER NO.):" + pubBean.getCodeOrderNo());
            printer.addQrCode(pubBean.getCodeOrderNo());
        }
        else if(pubBean.getTransType() == AppConstant.TransType.SCAN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.SCAN_WEIXIN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.SCAN_ZHIFUBAO_REFUND
                || pubBean.getTransType() == AppConstant.TransType.SCAN_YINLIAN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_REFUND){
            if(pubBean.getRealAmount()!= null && pubBean.getRealAmount()>0)
                printer.addLineText("实退金额(REALPAY.):RMB " + FormatUtils.formatAmount(pubBean.getRealAmountField()));
            printer.addLineText("订单号(ORDER NO.):" + pubBean.getCodeOrderNo());
            printer.addQrCode(pubBean.getCodeOrderNo());
            printer.addLineText("退款订单号(REFUNDORDER NO.):" + pubBean.getCodeRefundOrderNo());
        }
        else if(pubBean.getTransType() == AppConstant.TransType.PRE_SALE
                || pubBean.getTransType() == AppConstant.TransType.PRE_VOID
                || pubBean.getTransType() == AppConstant.TransType.PRE_REFUND){
            if(!StringUtils.isEmpty(pubBean.getBalance()))
                printer.addLineText("卡内余额(BALANCE.):" + pubBean.getBalance());
            if(pubBean.getTransType() == AppConstant.TransType.PRE_SALE){
                printer.addLineText("订单号(ORDER NO.):" + pubBean.getBmpTraceNo());
                printer.addQrCode(pubBean.getBmpTraceNo());
            }
        }
        if(!StringUtils.isEmpty(pubBean.getSessionId()))
            printer.addLineText("会话ID:" + pubBean.getSessionId());
        if (isReprint) {
            printer.addLineText("--重打印(REPRINT)--");
        }
        printer.addLineText("--------------------------------");
        if(pubBean.getPayType() == AppConstant.PAYTYPE_BANKCARD) {
            printer.addLineText(false, "持卡人签名(CARDHOLDER SIGNATURE)", new Object[0]);
            printer.addLineText(" ");
            printer.addLineText(" ");
            printer.addLineText("--------------------------------");

        }

        printer.addLineText(0, 1, "本人确认以上交易,同意将其计入本卡账户", new Object[0]);
        printer.addLineText(0, 1, "I ACKNOWLEDGE SATISFACTORY RECEIPT OF", new Object[0]);
        printer.addLineText(0, 1, "RELATIVE GOODS/SERVICE", new Object[0]);


        printer.addLineText("----------x----------x----------");

        printer.feedLine(4);
        printer.cutPaper();
    }

    /**
     * Compact layout with the same fields and the same branching as the normal layout. Every text
     * line goes through the font/alignment overload with 0, 0, and the rules are 40 characters
     * wide. The reprint marker here has no English text, and the signature block opens with its
     * own rule.
     */
    private void addPrintRecordWithSmallFont(int type) {
        pubBean = printerBean.getPubBean();
        boolean isReprint = printerBean.isReprint();
        //新建打印队列
        printer.PrePrint();
        printer.addLineText(1, 0, "          中国农业银行", new Object[0]);
        String title = "";
        switch (type) {
            case 1:
                title = "商户存根";
                break;
            case 2:
                title = "持卡人存根";
                break;
            default:
                title = "银行存根";
        }
        printer.addLineText(0, 0, title, new Object[0]);
        printer.addLineText(0, 0, "----------------------------------------", new Object[0]);
        // tStr is reused as a scratch buffer for each label-plus-value line before it is passed to
        // the printer.
        String tStr = "";
        tStr = "商户名称:" + ParamsUtil.getString(AppParam.System.shopName);
        printer.addLineText(0, 0, tStr, new Object[0]);

        tStr = "商户编号:" + ParamsUtil.getString(AppParam.System.shopId);
        printer.addLineText(0, 0, tStr, new Object[0]);

        tStr = "终端编号:" + ParamsUtil.getString(AppParam.System.posId);
        printer.addLineText(0, 0, tStr, new Object[0]);


        tStr = "操作员号:" + ParamsUtil.getString(AppParam.System.oper_no);
        printer.addLineText(0, 0, tStr, new Object[0]);

        tStr = "款台号:"+ ParamsUtil.getString(AppParam.System.countno);
        printer.addLineText(0, 0, tStr, new Object[0]);


        printer.addLineText(0, 0, "----------------------------------------", new Object[0]);

        String issuerCode = pubBean.getIssuerCode();
        if (issuerCode != null && !issuerCode.isEmpty()) {
            printer.addLineText(0, 0, "发卡行:" + issuerCode, new Object[0]);
        }
        // The same masking, 4-character minimum and input-mode suffix rules as in the normal
        // layout apply here.
        String cardNo = FormatUtils.formatCardNoWithStar(pubBean.getPan());
        if (!StringUtils.isEmpty(cardNo) && cardNo.trim().length() > 4) {
            String inputMode = pubBean.getCardInputMode();
            if(inputMode != null && inputMode.length() >= 2)
            {
                if(inputMode.substring(0,2).equals("05")){
                    cardNo = cardNo + " I";
                }else if(inputMode.substring(0,2).equals("07")){
                    cardNo = cardNo + " C";
                }else if(inputMode.substring(0,2).equals("90")){
                    cardNo = cardNo + " S";
                }
            }
            printer.addLineText(0, 0, "卡号:" + cardNo, new Object[0]);
        }
        String expDate = pubBean.getExpDate();
        if (expDate != null && !expDate.isEmpty()) {
            // Here the label is joined into the same string before printing; "2512" prints as
            // "有效期:2025/12".
            expDate = "有效期:" + "20" + expDate.substring(0, 2) + "/" + expDate.substring(2, 4);
            printer.addLineText(0, 0, expDate, new Object[0]);
        }
        String[] transName = TransUtils.getTransName(pubBean.getTransType());
        tStr = "交易类型:" + transName[0];
        printer.addLineText(0, 0, tStr, new Object[0]);

        tStr = "批次号:" + pubBean.getBatchNo();
        printer.addLineText(0, 0, tStr, new Object[0]);
        // tStr is built before the check, but the line is only added when the trace number is
        // non-empty.
        tStr = "流水号:" + pubBean.getTraceNo();
        if (pubBean.getTraceNo() != null && !pubBean.getTraceNo().isEmpty())
            printer.addLineText(0, 0, tStr, new Object[0]);

        tStr = "凭证号:" + pubBean.getInvoice();
        printer.addLineText(0, 0, tStr, new Object[0]);

        if (!StringUtils.isEmpty(pubBean.getAuthCode())) {
            tStr = "授权码:" + pubBean.getAuthCode();
            printer.addLineText(0, 0, tStr, new Object[0]);
        }
        String systemRefNum = pubBean.getSystemRefNum();
        if (!StringUtils.isEmpty(systemRefNum))
            printer.addLineText(0, 0, "参考号:" + systemRefNum, new Object[0]);

        String date = "";
        // The same three date lengths as the normal layout are accepted; any other length leaves
        // only the label.
        if (pubBean.getDate().length() == 4) {
            date = FormatUtils.timeFormat(pubBean.getDate(), pubBean.getTime());
        } else if (pubBean.getDate().length() == 6) {
            date = FormatUtils.timeFormat(pubBean.getDate().substring(2), pubBean.getTime());
        } else if (pubBean.getDate().length() == 8) {
            date = FormatUtils.timeFormat(pubBean.getDate() + pubBean.getTime());
        }
        tStr = "日期时间:" + date;
        printer.addLineText(0, 0, tStr, new Object[0]);

        tStr = "金额:RMB " + FormatUtils.formatAmount(pubBean.getAmountField());
        printer.addLineText(0, 0, tStr, new Object[0]);

        printer.addLineText(0, 0, "----------------------------------------", new Object[0]);

        printer.addLineText(0, 0, "备注:", new Object[0]);
        // The remarks cover the same type groups and fields as the normal layout, each line with
        // font 0 and alignment 0.
        if(pubBean.getTransType() == AppConstant.TransType.VOID || pubBean.getTransType() == AppConstant.TransType.REFUND){
            if (!StringUtils.isEmpty(pubBean.getOldInvoice())){
                tStr = "原凭证号:" + pubBean.getOldInvoice();
                printer.addLineText(0, 0, tStr, new Object[0]);
            }

            if (!StringUtils.isEmpty(pubBean.getOldRefnum())){
                tStr = "原参考号:" + pubBean.getOldRefnum();
                printer.addLineText(0, 0, tStr, new Object[0]);
            }

        }
        else if(pubBean.getTransType() == AppConstant.TransType.SCAN_PAY
                || pubBean.getTransType() == AppConstant.TransType.BILL_PAY
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_WEIXIN
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_ZHIFUBAO
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_WEIXIN
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_ZHIFUBAO
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_YINLIAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_BILL
                || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_BILL
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_BILL
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_VOID
                || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_BILL ){
            if(pubBean.getRealAmount()!= null && pubBean.getRealAmount()>0){
                tStr = "实付金额:RMB " + FormatUtils.formatAmount(pubBean.getRealAmountField());
                printer.addLineText(0, 0, tStr, new Object[0]);
            }

            tStr = "订单号:" + pubBean.getCodeOrderNo();
            printer.addLineText(0, 0, tStr, new Object[0]);
            printer.addQrCode(pubBean.getCodeOrderNo());
        }
        else if(pubBean.getTransType() == AppConstant.TransType.SCAN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.SCAN_WEIXIN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.SCAN_ZHIFUBAO_REFUND
                || pubBean.getTransType() == AppConstant.TransType.SCAN_YINLIAN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_REFUND){
            if(pubBean.getRealAmount()!= null && pubBean.getRealAmount()>0){
                tStr = "实退金额:RMB " + FormatUtils.formatAmount(pubBean.getRealAmountField());
                printer.addLineText(0, 0, tStr, new Object[0]);
            }

            tStr = "订单号:" + pubBean.getCodeOrderNo();
            printer.addLineText(0, 0, tStr, new Object[0]);

            printer.addQrCode(pubBean.getCodeOrderNo());
            // This refund order number uses the plain addLineText overload rather than the font-0
            // overload used by the other lines of this layout.
            printer.addLineText("退款订单号:" + pubBean.getCodeRefundOrderNo());
        }
        else if(pubBean.getTransType() == AppConstant.TransType.PRE_SALE
                || pubBean.getTransType() == AppConstant.TransType.PRE_VOID
                || pubBean.getTransType() == AppConstant.TransType.PRE_REFUND){
            if(!StringUtils.isEmpty(pubBean.getBalance())){
                tStr = "卡内余额:" + pubBean.getBalance();
                printer.addLineText(0, 0, tStr, new Object[0]);
            }

            if(pubBean.getTransType() == AppConstant.TransType.PRE_SALE){
                tStr = "订单号:" + pubBean.getBmpTraceNo();
                printer.addLineText(0, 0, tStr, new Object[0]);
                printer.addQrCode(pubBean.getBmpTraceNo());
            }
        }
        if(!StringUtils.isEmpty(pubBean.getSessionId())){
            tStr = "会话ID:" + pubBean.getSessionId();
            printer.addLineText(0, 0, tStr, new Object[0]);
        }

        if (isReprint) {
            printer.addLineText(0, 0, "    --重打印--", new Object[0]);
        }

        // For bank-card payments the rule opens the signature area, and the rule after this block
        // closes it above the confirmation text.
        if (pubBean.getPayType() == AppConstant.PAYTYPE_BANKCARD) {
            printer.addLineText(0, 0, "----------------------------------------", new Object[0]);
            printer.addLineText(0, 0, "持卡人签名", new Object[0]);
            printer.addLineText(0, 0, " ", new Object[0]);
            printer.addLineText(0, 0, " ", new Object[0]);

        }
        printer.addLineText(0, 0, "----------------------------------------", new Object[0]);
        printer.addLineText(0, 0, "本人确认以上交易,同意将其计入本卡账户", new Object[0]);
        printer.addLineText(0, 0, "------------x------------x------------", new Object[0]);

        // Feed and cut match the normal layout, so both layouts end each copy the same way.
        printer.feedLine(4);
        printer.cutPaper();
    }

    private void addPrintRecordWithSmallFontE(int type) {
        pubBean = printerBean.getPubBean();
        boolean isReprint = printerBean.isReprint();
        //新建打印队列
        printer.PrePrint();
        printer.addImageFromAssets(getApplication(),"ZGNH.bmp");
        String title = "";
        switch (type) {
            case 1:
                title = "商户存根                           请妥善保管";
                break;
            case 2:
                title = "持卡人存根                         请妥善保管";
                break;
            default:
                title = "银行存根                           请妥善保管";
        }
        printer.addLineText(0, 0, title, new Object[0]);
        printer.addLineText(0, 0, "----------------------------------------", new Object[0]);
        String tStr = "";
        tStr = "商户名称(MERCHANT NAME):" + ParamsUtil.getString(AppParam.System.shopName);
        printer.addLineText(0, 0, tStr, new Object[0]);

        tStr = "商户编号(MERCHANT NO.):" + ParamsUtil.getString(AppParam.System.shopId);
        printer.addLineText(0, 0, tStr, new Object[0]);

        tStr = "终端编号(TERMINAL NO.):" + ParamsUtil.getString(AppParam.System.posId);
        printer.addLineText(0, 0, tStr, new Object[0]);

        tStr = "操作员号(OPERATOR NO.):" + ParamsUtil.getString(AppParam.System.oper_no);
        printer.addLineText(0, 0, tStr, new Object[0]);

        printer.addLineText(0, 0, "----------------------------------------", new Object[0]);

        String issuerCode = pubBean.getIssuerCode();
        if (issuerCode != null && !issuerCode.isEmpty()) {
            printer.addLineText(0, 0, "发卡行(ISSUER):" + issuerCode, new Object[0]);
        }

        String cardNo = FormatUtils.formatCardNoWithStar(pubBean.getPan());


        if (!StringUtils.isEmpty(cardNo) && cardNo.trim().length() > 4) {
            printer.addLineText(0, 0, "卡号(CARD NO.):" + cardNo, new Object[0]);
        }
        String expDate = pubBean.getExpDate();
        if (expDate != null && !expDate.isEmpty()) {
            expDate = "有效期(EXP. DATE):" + "20" + expDate.substring(0, 2) + "/" + expDate.substring(2, 4);
            printer.addLineText(0, 0, expDate, new Object[0]);
        }
        String[] transName = TransUtils.getTransName(pubBean.getTransType());
        tStr = "交易类型(TRANS TYPE):" + transName[0] + "/" + transName[1];
        printer.addLineText(0, 0, tStr, new Object[0]);

        tStr = "批次号(BATCH NO.):" + pubBean.getBatchNo();
        printer.addLineText(0, 0, tStr, new Object[0]);
        tStr = "流水号(TRACE NO.):" + pubBean.getTraceNo();
        if (pubBean.getTraceNo() != null && !pubBean.getTraceNo().isEmpty())
            printer.addLineText(0, 0, tStr, new Object[0]);

        tStr = "凭证号(VOUCHER NO.):" + pubBean.getInvoice();
        printer.addLineText(0, 0, tStr, new Object[0]);

        if (!StringUtils.isEmpty(pubBean.getAuthCode())) {
            tStr = "授权码(AUTH NO.):" + pubBean.getAuthCode();
            printer.addLineText(0, 0, tStr, new Object[0]);
        }
        String systemRefNum = pubBean.getSystemRefNum();
        if (!StringUtils.isEmpty(systemRefNum))
            printer.addLineText(0, 0, "参考号(REF NO.):    " + systemRefNum, new Object[0]);

        String date = "";
        if (pubBean.getDate().length() == 4) {
            date = FormatUtils.timeFormat(pubBean.getDate(), pubBean.getTime());
        } else if (pubBean.getDate().length() == 6) {
            date = FormatUtils.timeFormat(pubBean.getDate().substring(2), pubBean.getTime());
        } else if (pubBean.getDate().length() == 8) {
            date = FormatUtils.timeFormat(pubBean.getDate() + pubBean.getTime());
        }
        tStr = "日期/时间(DATE/TIME):" + date;
        printer.addLineText(0, 0, tStr, new Object[0]);

        tStr = "金额(AMOUNT):RMB " + FormatUtils.formatAmount(pubBean.getAmountField());
        printer.addLineText(0, 0, tStr, new Object[0]);

        printer.addLineText(0, 0, "----------------------------------------", new Object[0]);

        printer.addLineText(0, 0, "备注(REFERENCE):", new Object[0]);
        if(pubBean.getTransType() == AppConstant.TransType.VOID || pubBean.getTransType() == AppConstant.TransType.REFUND){
            if (!StringUtils.isEmpty(pubBean.getOldInvoice())){
                tStr = "原凭证号(VOUCHER NO.):" + pubBean.getOldInvoice();
                printer.addLineText(0, 0, tStr, new Object[0]);
            }

            if (!StringUtils.isEmpty(pubBean.getOldRefnum())){
                tStr = "原参考号(REFER NO.):" + pubBean.getOldRefnum();
                printer.addLineText(0, 0, tStr, new Object[0]);
            }

        }
        else if(pubBean.getTransType() == AppConstant.TransType.SCAN_PAY
                || pubBean.getTransType() == AppConstant.TransType.BILL_PAY
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_WEIXIN
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_ZHIFUBAO
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_WEIXIN
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_ZHIFUBAO
                || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_YINLIAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_BILL
                || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_BILL
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_BILL
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_VOID
                || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_SCAN
                || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_BILL ){
            if(pubBean.getRealAmount()!= null && pubBean.getRealAmount()>0){
                tStr = "实付金额(REALPAY.):RMB " + FormatUtils.formatAmount(pubBean.getRealAmountField());
                printer.addLineText(0, 0, tStr, new Object[0]);
            }

            tStr = "订单号(ORDER NO.):" + pubBean.getCodeOrderNo();
            printer.addLineText(0, 0, tStr, new Object[0]);
            printer.addQrCode(pubBean.getCodeOrderNo());
        }
        else if(pubBean.getTransType() == AppConstant.TransType.SCAN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.SCAN_WEIXIN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.SCAN_ZHIFUBAO_REFUND
                || pubBean.getTransType() == AppConstant.TransType.SCAN_YINLIAN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND
                || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_REFUND){
            if(pubBean.getRealAmount()!= null && pubBean.getRealAmount()>0){
                tStr = "实退金额(REALPAY.):RMB " + FormatUtils.formatAmount(pubBean.getRealAmountField());
                printer.addLineText(0, 0, tStr, new Object[0]);
            }

            tStr = "订单号(ORDER NO.):" + pubBean.getCodeOrderNo();
            printer.addLineText(0, 0, tStr, new Object[0]);

            printer.addQrCode(pubBean.getCodeOrderNo());
            printer.addLineText("退款订单号(REFUNDORDER NO.):" + pubBean.getCodeRefundOrderNo());
        }
        else if(pubBean.getTransType() == AppConstant.TransType.PRE_SALE
                || pubBean.getTransType() == AppConstant.TransType.PRE_VOID
                || pubBean.getTransType() == AppConstant.TransType.PRE_REFUND){
            if(!StringUtils.isEmpty(pubBean.getBalance())){
                tStr = "卡内余额(BALANCE.):" + pubBean.getBalance();
                printer.addLineText(0, 0, tStr, new Object[0]);
            }

            if(pubBean.getTransType() == AppConstant.TransType.PRE_SALE){
                tStr = "订单号(ORDER NO.):" + pubBean.getBmpTraceNo();
                printer.addLineText(0, 0, tStr, new Object[0]);
                printer.addQrCode(pubBean.getBmpTraceNo());
            }
        }
        if(!StringUtils.isEmpty(pubBean.getSessionId())){
            tStr = "会话ID:" + pubBean.getSessionId();
            printer.addLineText(0, 0, tStr, new Object[0]);
        }

        if (isReprint) {
            printer.addLineText(0, 0, "--重打印(REPRINT)--", new Object[0]);
        }

        if (pubBean.getPayType() == AppConstant.PAYTYPE_BANKCARD) {
            printer.addLineText(0, 0, "----------------------------------------", new Object[0]);
            printer.addLineText(0, 0, "持卡人签名(CARDHOLDER SIGNATURE)", new Object[0]);
            printer.addLineText(0, 0, " ", new Object[0]);
            printer.addLineText(0, 0, " ", new Object[0]);

        }
        printer.addLineText(0, 0, "----------------------------------------", new Object[0]);
        printer.addLineText(0, 1, "本人确认以上交易,同意将其计入本卡账户", new Object[0]);
        printer.addLineText(0, 1, "I ACKNOWLEDGE SATISFACTORY RECEIPT OF", new Object[0]);
        printer.addLineText(0, 1, "RELATIVE GOODS/SERVICE", new Object[0]);

        printer.addLineText(0, 0, "------------x------------x------------", new Object[0]);

        printer.feedLine(4);
        printer.cutPaper();
    }


    /**
     * Renders the slip as a JSON array string in the item format that printJsonData and
     * printDataToRecord read. Type 0 items are text with font 1, an align value and the text. Type
     * 2 items are QR codes with only a value. One complete slip is appended per copy, so
     * getPrintNum 2 gives both copies in one array and 0 gives "[]".
     */
    private String addPrintRecordToFile() {

        int ridCount = printerBean.getPrintNum();
        String str;
        // It reads the same transaction bean as the printed layouts, so the file and the paper
        // slip share their values.
        pubBean = printerBean.getPubBean();
        boolean isReprint = printerBean.isReprint();

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        for (int i = 0; i < ridCount; i++) {
            try {
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 1);
                // align 1 makes printDataToRecord indent this heading by eight spaces in
                // record.txt. All the other text items use align 0.
                jsonObject.put("value", "中国农业银行");
                jsonArray.put(jsonObject);

                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                // Titles follow the loop index: 0 is the merchant copy, 1 the cardholder copy, and
                // 2 or more the bank copy. This is the reverse of the order in which printRecord
                // prints the copies.
                if (i == 0) {
                    jsonObject.put("value", "商户存根                  请妥善保管");
                } else if (i == 1) {
                    jsonObject.put("value", "持卡人存根                请妥善保管");
                } else {
                    jsonObject.put("value", "银行存根                  请妥善保管");
                }
                jsonArray.put(jsonObject);

                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", "--------------------------------");
                jsonArray.put(jsonObject);

                str = "商户名称：" + ParamsUtil.getString(AppParam.System.shopName);
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", str);
                jsonArray.put(jsonObject);

                str = "商户编号：" + ParamsUtil.getString(AppParam.System.shopId);
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", str);
                jsonArray.put(jsonObject);

                str = "终端编号：" + ParamsUtil.getString(AppParam.System.posId);
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", str);
                jsonArray.put(jsonObject);

                str = "操作员号：" + ParamsUtil.getString(AppParam.System.oper_no);
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", str);
                jsonArray.put(jsonObject);

                str = "款 台 号：" + ParamsUtil.getString(AppParam.System.countno);
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", str);
                jsonArray.put(jsonObject);

                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", "--------------------------------");
                jsonArray.put(jsonObject);
                str = pubBean.getIssuerCode();
                if (str != null && !str.isEmpty()) {
                    jsonObject = new JSONObject();
                    jsonObject.put("type", 0);
                    jsonObject.put("font", 1);
                    jsonObject.put("align", 0);
                    jsonObject.put("value", "发卡行：" + str);
                    jsonArray.put(jsonObject);
                }
                // The same 4-character minimum for the masked number applies here, but no
                // input-mode suffix is added in the file form.
                str = FormatUtils.formatCardNoWithStar(pubBean.getPan());
                if (!StringUtils.isEmpty(str) && str.trim().length() > 4) {
                    jsonObject = new JSONObject();
                    jsonObject.put("type", 0);
                    jsonObject.put("font", 1);
                    jsonObject.put("align", 0);
                    jsonObject.put("value", "卡号：" + str);
                    jsonArray.put(jsonObject);
                }
                str = pubBean.getExpDate();
                if (str != null && !str.isEmpty()) {
                    jsonObject = new JSONObject();
                    jsonObject.put("type", 0);
                    jsonObject.put("font", 1);
                    jsonObject.put("align", 0);
                    // As on paper, the first two characters are the year after a fixed "20", so
                    // "2512" becomes "有效期：2025/12".
                    jsonObject.put("value", "有效期：20" + str.substring(0, 2) + "/" + str.substring(2, 4));
                    jsonArray.put(jsonObject);
                }

                String[] transName = TransUtils.getTransName(pubBean.getTransType());
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", "交易类型：" + transName[0]);
                jsonArray.put(jsonObject);

                str = pubBean.getBatchNo();
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", "批次号：" + str);
                jsonArray.put(jsonObject);
                str = pubBean.getTraceNo();
                if (str != null && !str.isEmpty()) {
                    jsonObject = new JSONObject();
                    jsonObject.put("type", 0);
                    jsonObject.put("font", 1);
                    jsonObject.put("align", 0);
                    jsonObject.put("value", "流水号：" + str);
                    jsonArray.put(jsonObject);
                }
                str = pubBean.getInvoice();
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", "凭证号：" + str);
                jsonArray.put(jsonObject);
                if (!StringUtils.isEmpty(pubBean.getAuthCode())) {
                    jsonObject = new JSONObject();
                    jsonObject.put("type", 0);
                    jsonObject.put("font", 1);
                    jsonObject.put("align", 0);
                    jsonObject.put("value", "授权码：" + pubBean.getAuthCode());
                    jsonArray.put(jsonObject);
                }

                String systemRefNum = pubBean.getSystemRefNum();
                if (!StringUtils.isEmpty(systemRefNum)) {
                    jsonObject = new JSONObject();
                    jsonObject.put("type", 0);
                    jsonObject.put("font", 1);
                    jsonObject.put("align", 0);
                    jsonObject.put("value", "参考号：" + systemRefNum);
                    jsonArray.put(jsonObject);
                }
                String date = "";
                // The same date-length rules as the printed layouts apply, so the file and the
                // paper show the same date string.
                if (pubBean.getDate().length() == 4) {
                    date = FormatUtils.timeFormat(pubBean.getDate(), pubBean.getTime());
                } else if (pubBean.getDate().length() == 6) {
                    date = FormatUtils.timeFormat(pubBean.getDate().substring(2), pubBean.getTime());
                } else if (pubBean.getDate().length() == 8) {
                    date = FormatUtils.timeFormat(pubBean.getDate() + pubBean.getTime());
                }
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", "日期/时间：" + date);
                jsonArray.put(jsonObject);



                String amountStr = FormatUtils.formatAmount(pubBean.getAmountField());
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", "金额：RMB " + amountStr);
                jsonArray.put(jsonObject);

                // In the file form the signature block comes before the remarks. In the printed
                // layouts it comes after them.
                if (pubBean.getPayType() == AppConstant.PAYTYPE_BANKCARD) {
                    jsonObject = new JSONObject();
                    jsonObject.put("type", 0);
                    jsonObject.put("font", 1);
                    jsonObject.put("align", 0);
                    jsonObject.put("value", "--------------------------------");
                    jsonArray.put(jsonObject);
                    jsonObject = new JSONObject();
                    jsonObject.put("type", 0);
                    jsonObject.put("font", 1);
                    jsonObject.put("align", 0);
                    jsonObject.put("value", "持卡人签名\n\n");
                    jsonArray.put(jsonObject);

                }
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", "--------------------------------");
                jsonArray.put(jsonObject);
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", "备注:");
                jsonArray.put(jsonObject);
                // The remarks branches mirror the printed layouts. They emit text items for labels
                // and numbers, and a type-2 item wherever the paper slip has a QR code.
                if (pubBean.getTransType() == AppConstant.TransType.VOID
                        || pubBean.getTransType() == AppConstant.TransType.REFUND) {
                    if (!StringUtils.isEmpty(pubBean.getOldInvoice())){
                        jsonObject = new JSONObject();
                        jsonObject.put("type", 0);
                        jsonObject.put("font", 1);
                        jsonObject.put("align", 0);
                        jsonObject.put("value", "原凭证号：" + pubBean.getOldInvoice());
                        jsonArray.put(jsonObject);
                    }

                    if (!StringUtils.isEmpty(pubBean.getOldRefnum())){
                        jsonObject = new JSONObject();
                        jsonObject.put("type", 0);
                        jsonObject.put("font", 1);
                        jsonObject.put("align", 0);
                        jsonObject.put("value", "原参考号：" + pubBean.getOldRefnum());
                        jsonArray.put(jsonObject);
                    }

                } else if (pubBean.getTransType() == AppConstant.TransType.SCAN_PAY
                        || pubBean.getTransType() == AppConstant.TransType.BILL_PAY
                        || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_WEIXIN
                        || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_ZHIFUBAO
                        || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_WEIXIN
                        || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_ZHIFUBAO
                        || pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_YINLIAN
                        || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_SCAN
                        || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_BILL
                        || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_SCAN
                        || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_BILL
                        || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_SCAN
                        || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_BILL
                        || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_VOID
                        || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_SCAN
                        || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_BILL ) {
                    if (pubBean.getRealAmount() != null && pubBean.getRealAmount() > 0) {
                        jsonObject = new JSONObject();
                        jsonObject.put("type", 0);
                        jsonObject.put("font", 1);
                        jsonObject.put("align", 0);
                        jsonObject.put("value", "实付金额：RMB " + FormatUtils.formatAmount(pubBean.getRealAmountField()));
                        jsonArray.put(jsonObject);
                    }

                    jsonObject = new JSONObject();
                    jsonObject.put("type", 0);
                    jsonObject.put("font", 1);
                    jsonObject.put("align", 0);
                    jsonObject.put("value", "订单号：" + pubBean.getCodeOrderNo());
                    jsonArray.put(jsonObject);

                    // Type 2 items carry only a value. printJsonData turns them into addQrCode
                    // calls, and printDataToRecord drops them.
                    jsonObject = new JSONObject();
                    jsonObject.put("type", 2);
                    jsonObject.put("value", pubBean.getCodeOrderNo());
                    jsonArray.put(jsonObject);
                } else if (pubBean.getTransType() == AppConstant.TransType.SCAN_REFUND
                        || pubBean.getTransType() == AppConstant.TransType.SCAN_WEIXIN_REFUND
                        || pubBean.getTransType() == AppConstant.TransType.SCAN_ZHIFUBAO_REFUND
                        || pubBean.getTransType() == AppConstant.TransType.SCAN_YINLIAN_REFUND
                        || pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND
                        || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND
                        || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND
                        || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_REFUND) {

                    if (pubBean.getRealAmount() != null && pubBean.getRealAmount() > 0){
                        jsonObject = new JSONObject();
                        jsonObject.put("type", 0);
                        jsonObject.put("font", 1);
                        jsonObject.put("align", 0);
                        jsonObject.put("value", "实退金额：RMB " + FormatUtils.formatAmount(pubBean.getRealAmountField()));
                        jsonArray.put(jsonObject);
                    }

                    jsonObject = new JSONObject();
                    jsonObject.put("type", 0);
                    jsonObject.put("font", 1);
                    jsonObject.put("align", 0);
                    jsonObject.put("value", "订单号：" + pubBean.getCodeOrderNo());
                    jsonArray.put(jsonObject);

                    jsonObject = new JSONObject();
                    jsonObject.put("type", 2);
                    jsonObject.put("value", pubBean.getCodeOrderNo());
                    jsonArray.put(jsonObject);

                    jsonObject = new JSONObject();
                    jsonObject.put("type", 0);
                    jsonObject.put("font", 1);
                    jsonObject.put("align", 0);
                    jsonObject.put("value", "退款订单号：" + pubBean.getCodeRefundOrderNo());
                    jsonArray.put(jsonObject);
                }else if(pubBean.getTransType() == AppConstant.TransType.PRE_SALE
                        || pubBean.getTransType() == AppConstant.TransType.PRE_VOID
                        || pubBean.getTransType() == AppConstant.TransType.PRE_REFUND){
                    if(!StringUtils.isEmpty(pubBean.getBalance())){
                        jsonObject = new JSONObject();
                        jsonObject.put("type", 0);
                        jsonObject.put("font", 1);
                        jsonObject.put("align", 0);
                        jsonObject.put("value", "卡内余额：" + pubBean.getBalance());
                        jsonArray.put(jsonObject);
                    }
                    if(pubBean.getTransType() == AppConstant.TransType.PRE_SALE){
                        jsonObject = new JSONObject();
                        jsonObject.put("type", 0);
                        jsonObject.put("font", 1);
                        jsonObject.put("align", 0);
                        jsonObject.put("value", "订单号：" + pubBean.getBmpTraceNo());
                        jsonArray.put(jsonObject);

                        jsonObject = new JSONObject();
                        jsonObject.put("type", 2);
                        jsonObject.put("value", pubBean.getBmpTraceNo());
                        jsonArray.put(jsonObject);
                    }
                }
                if (!StringUtils.isEmpty(pubBean.getSessionId())){
                    jsonObject = new JSONObject();
                    jsonObject.put("type", 0);
                    jsonObject.put("font", 1);
                    jsonObject.put("align", 0);
                    jsonObject.put("value", "会话ID：" + pubBean.getSessionId());
                    jsonArray.put(jsonObject);
                }


                if (isReprint) {
                    jsonObject = new JSONObject();
                    jsonObject.put("type", 0);
                    jsonObject.put("font", 1);
                    jsonObject.put("align", 0);
                    jsonObject.put("value", "--重打印--");
                    jsonArray.put(jsonObject);
                }
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", "--------------------------------");
                jsonArray.put(jsonObject);
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                jsonObject.put("value", "本人确认以上交易,同意将其计入本卡帐户");
                jsonArray.put(jsonObject);
                jsonObject = new JSONObject();
                jsonObject.put("type", 0);
                jsonObject.put("font", 1);
                jsonObject.put("align", 0);
                // Four newlines stand in for the trailing paper feed. printDataToRecord writes
                // them plus its own newline, so five line breaks follow each copy in record.txt.
                jsonObject.put("value", "\n\n\n\n");
                jsonArray.put(jsonObject);

            } catch (JSONException e) {
                // A JSONException ends only the current copy. Items already appended for that copy
                // stay in the array, and the loop goes on to the next copy.
                e.printStackTrace();
            }

        }
        return jsonArray.toString();
    }

    /**
     * Replays the bean's JSON items into the printer queue on a worker thread. PrePrint runs once,
     * then for each copy the string is parsed again and every item is queued, ending with
     * feedLine(2) and cutPaper. startPrint sends all the copies as one queue.
     */
    public void printJsonData() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                printer.PrePrint();
                try {

                    // The copy count comes from the bean. With 0, nothing is queued between
                    // PrePrint and startPrint.
                    int ridCount = printerBean.getPrintNum();

                    for (int i = 0; i < ridCount; i++) {

                        // The string is parsed inside the copy loop, so a malformed string fails
                        // on the first copy before anything reaches the printer.
                        JSONArray jsonArray = new JSONArray(printerBean.getJsonData());//获取Json串，解析成JSONArray
                        JSONObject jsonObject;

                        for (int j = 0; j < jsonArray.length(); j++) {
                            jsonObject = jsonArray.getJSONObject(j);
                            // Items are processed in array order. Any type other than 0 to 3 falls
                            // through the switch and is ignored.
                            if (!jsonObject.has("type")) //如果不包含“type”，该项数据无打印意义，跳过。
                                continue;
                            switch (jsonObject.getInt("type")) {
                                case 0:

                                    // Text defaults to font 1 and alignment 0, and values outside
                                    // 0..2 fall back to those defaults. For example, font 5
                                    // becomes 1 and align -1 becomes 0.
                                    int font = 1, tAlign = 0;
                                    if (jsonObject.has("font")) {
                                        font = jsonObject.getInt("font");
                                        if (font < 0 || font > 2)
                                            font = 1;
                                    }
                                    if (jsonObject.has("align")) {
                                        tAlign = jsonObject.getInt("align");
                                        if (tAlign < 0 || tAlign > 2)
                                            tAlign = 0;
                                    }

                                    String str = "";
                                    // A text item without a value queues no line at all, not an
                                    // empty one.
                                    if (jsonObject.has("value")) { //如果不包含“value” ，打印内容为空白，不影会后续打印。
                                        str = jsonObject.getString("value");
                                        printer.addLineText(font, tAlign, str, new Object[0]);
                                    }
                                    break;
                                case 1:
                                    str = "";
                                    if (jsonObject.has("value")) { //如果不包含“value” ，打印内容为空白，不影会后续打印。
                                        str = jsonObject.getString("value");
                                        // A barcode item passes its value to addBarCode unchanged;
                                        // this class sets no size or position for it.
                                        printer.addBarCode(str);
                                    }
                                    break;

                                case 2:
                                    str = "";
                                    if (jsonObject.has("value")) { //如果不包含“value” ，打印内容为空白，不影会后续打印。
                                        str = jsonObject.getString("value");
                                        printer.addQrCode(str);
                                    }
                                    break;

                                case 3:
                                    // For an image item, offset and width are limited to 0..384:
                                    // an out-of-range offset becomes 0 and an out-of-range width
                                    // becomes 384. Height must be positive, otherwise 100. For
                                    // example, width 500 with height 0 gives 384 and 100.
                                    int boffset = 0, bwidth = 384, bheight = 100;
                                    if (jsonObject.has("offset")) {
                                        boffset = jsonObject.getInt("offset");
                                        if (boffset < 0 || boffset > 384)
                                            boffset = 0;
                                    }
                                    if (jsonObject.has("width")) {
                                        bwidth = jsonObject.getInt("width");
                                        if (bwidth < 0 || bwidth > 384)
                                            bwidth = 384;
                                    }
                                    if (jsonObject.has("height")) {
                                        bheight = jsonObject.getInt("height");
                                        if (bheight <= 0)
                                            bheight = 100;
                                    }
                                    // An image item without a path queues nothing.
                                    if (jsonObject.has("path")) {
                                        String bpath = jsonObject.getString("path");
                                        // Read failures are caught here, so an unreadable image
                                        // file loses only that item and the copy continues.
                                        try{
                                            File file=new File(bpath);
                                            if(!file.exists()){
                                                // This break leaves the switch, not the item loop,
                                                // so a missing file skips only the image.
                                                break;
                                            }
                                            InputStream is=new FileInputStream(file);
                                            int lenght=is.available();
                                            byte[] bytes=new byte[lenght];
                                            is.read(bytes);
                                            is.close();

                                            printer.addImage(bytes, boffset, bwidth,bheight);
                                        }catch(Exception e){

                                        }
                                    }

                                    break;
                            }
                        }
                        // Each copy ends with a two-line feed and a cut, so copies come out as
                        // separate slips within a single startPrint.
                        printer.feedLine(2);
                        printer.cutPaper();

                    }
                }catch(Exception e){
                    // A parse or type error, such as a string that is not a JSON array or a
                    // non-integer type value, is reported as error -1 with the exception text.
                    // That branch shows a toast and finishes with RESULT_CANCELED, and startPrint
                    // below is never reached.
                    e.printStackTrace();
                    onPrintError(-1, e.getMessage());
                    return;
                }
                // Once the printer reports completion, onPrintFinish closes the activity, because
                // printVoucherCount is 0 for this print type.
                printer.startPrint();
            }
        }).start();

    }


    /**
     * Converts JSON print items to plain text for record.txt. Only type 0 items with a value
     * contribute, one line each; QR, barcode and image items are dropped. Align 1 adds eight
     * leading spaces and other alignments add none, so {"type":0,"align":1,"value":"A"} gives "
     * A\n". On a parse error the text gathered so far is returned, and "" yields "".
     */
    private String printDataToRecord(String data)
    {
        StringBuilder sb =  new StringBuilder();
        try {
            JSONArray jsonArray = new JSONArray(data);
            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.length(); i++)
            {
                jsonObject = jsonArray.getJSONObject(i);
                // Items without a type are skipped, as in printJsonData, so both readers accept
                // the same arrays.
                if (!jsonObject.has("type"))
                    continue;
                int type = jsonObject.getInt("type");
                switch (type)
                {
                    case 0:
                        int mAlign = 0;
                        if (jsonObject.has("align"))
                        {
                            mAlign = jsonObject.getInt("align");
                            // An out-of-range align is treated as 0, the same default
                            // printJsonData uses.
                            if (mAlign < 0
                                    || mAlign > 2)
                                mAlign = 0;
                        }
                        if (jsonObject.has("value"))
                        {
                            String value = jsonObject.getString("value");
                            if (mAlign == 1) {
                                sb.append("        " );
                            }

                            sb.append( value );
                            sb.append("\n");
                        }
                        break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sb.toString();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

    }


    /**
     * Back is ignored while isPrinting is set, which keeps a running job from losing its listener.
     * Otherwise the activity closes with RESULT_OK without calling super.
     */
    @Override
    public void onBackPressed() {
        if (!isPrinting)
            finish(RESULT_OK);
    }


    @Override
    protected void onDestroy() {
        // Printer links are released before super.onDestroy. For the implementation used by
        // SELF_FPT301 and CASHIER_YIJIETONG, the USB link is disconnected and the receiver
        // unregistered only when its mUsbReceiver field is set. For the external-printer
        // implementation, disconnectUSB is called whenever that instance is in use.
        if (printer instanceof Fpt301PrintImpl) {
            if (((Fpt301PrintImpl) printer).mUsbReceiver != null) {
                ((Fpt301PrintImpl) printer).disConnectUSB();
                unregisterReceiver(((Fpt301PrintImpl) printer).mUsbReceiver);
            }
        }else if(printer instanceof HaoShunPrintImpl){
            ((HaoShunPrintImpl) printer).disConnectUSB();
        }
        super.onDestroy();
    }

    /**
     * Only stores the running flag. The parameter has the same name as the field, which is why
     * this is needed.
     */
    protected void enableButtons(boolean isPrinting) {
        this.isPrinting = isPrinting;
    }

    private void initView() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Called by the printer after a queue finishes, and directly from onResume, printRecord and
     * the dialogs. A non-zero printVoucherCount posts message 1 to the main-thread handler, which
     * shows the tear-off prompt. Zero releases the hold and finishes with RESULT_OK.
     */
    @Override
    public void onPrintFinish() {
        LoggerUtils.d(TAG+"onPrintFinish");
        // This may run on a printer or worker thread, so the dialog is reached only through the
        // handler, never built here.
        if(printVoucherCount != 0){
            handler.sendEmptyMessage(1);
        }
        else {//judge printVoucherCount == 0
            isHoldActivity = false;
            finish(RESULT_OK);
        }

    }

    /**
     * Code 240 is the code this class treats as out of paper. Its dialog is built inside
     * runOnUiThread because errors also arrive from worker threads such as the one in
     * printJsonData. Other codes show errorInfo as a toast, clear isPrinting, release the hold and
     * close with RESULT_CANCELED.
     */
    @Override
    public void onPrintError(final int errorCode, final String errorInfo) {
        LoggerUtils.i(TAG+"onPrintError, errorCode=" + errorCode + ",errorInfo=" + errorInfo);
        if (errorCode == 240) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = "打印机缺纸，请装纸后继续";
                    TextView tv = new TextView(PrinterActivity.this);
                    tv.setText(message);
                    tv.setTextSize(18);

                    new CustomDialog.Builder(PrinterActivity.this)
                            .setTitle("打印机故障")
                            .setContentView(tv)
                            .setTimeOut(5, false, new DialogTimeOutListener() {
                                @Override
                                public void onTimeOut(DialogInterface dialog) {
                                    dialog.dismiss();
                                    printVoucherCount = 0;
                                    onPrintFinish();
                                }
                            })
                            .setPositiveButton("重新打印", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Retry runs startPrint again, which re-checks the printer
                                    // status first. For print type 8 it reloads the full copy
                                    // count, so printing restarts from the first copy.
                                    startPrint();
                                }
                            })
                            .setNegativeButton("退出打印", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    printVoucherCount = 0;
                                    onPrintFinish();
                                }
                            })
                            .create().show();
                }
            });

        }
        else {
            // The empty-string prefix turns a null errorInfo into the text "null" instead of
            // passing null to the toast.
            ToastUtils.show(PrinterActivity.this, "" + errorInfo);
            enableButtons(false);
            isHoldActivity = false;
            finish(RESULT_CANCELED);
        }
    }


}
