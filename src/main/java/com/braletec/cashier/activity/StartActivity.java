/*
 * Serves as the splash screen: it binds the ComPos service, writes default terminal, host, device
 * and printer parameters through ParamsUtil on first launch, asks for storage permission, and then
 * sends the user to another screen after about one second. The routing works through a Handler.
 * Message 1 opens MainActivity and message 2 opens SignInActivity, and either one finishes this
 * activity. createHandler must run before login, because login and requestLogin post straight to
 * the handler field. onDestroy clears any pending messages so that a destroyed splash screen
 * cannot start another screen later.
 */
package com.braletec.cashier.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.MyApplication;
import com.braletec.cashier.R;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.TimeUtils;

/**
 * 启动界面
 */
public class StartActivity extends BaseActivity {
    /**
     * Stays null until createHandler assigns it, so any message posted before that point in
     * onCreate would throw.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        MyApplication.getInstance().bindComPosService();
        // Runs before the permission check and before routing, so every launch sees the parameters
        // already in storage.
        initParam();
        checkAppPermission();
        createHandler();
        login();
    }



    /**
     * 初始化参数（仅首次运行时写入默认值）
     */
    private void initParam() {
        // The default of true means a missing flag counts as a first run, so the whole block runs
        // on a fresh install. The block sets the flag to false itself, so later launches skip it
        // entirely.
        if (ParamsUtil.getBoolean(AppParam.System.isFirstRun, true)) {
            ParamsUtil.setString(AppParam.System.posId, "12306097");
            ParamsUtil.setString(AppParam.System.shopId, "103130154419999");// 默认商户号
            ParamsUtil.setString(AppParam.System.shopName, "测试商户");
            ParamsUtil.setString(AppParam.System.traceNo, "000001");// 流水号:
            ParamsUtil.setString(AppParam.System.batchNo, "000001");// 批次号
            ParamsUtil.setString(AppParam.System.invoice, "000001");// 日志号
            ParamsUtil.setString(AppParam.System.oper_no, "01");// 操作员号
            ParamsUtil.setString(AppParam.System.oper_pwd, "0000");// 操作员密码
            ParamsUtil.setString(AppParam.System.sys_no, "00");// 系统管理员号
            ParamsUtil.setString(AppParam.System.sys_pwd, "123456");// 系统管理员密码
            ParamsUtil.setString(AppParam.System.sys_no, "99");// 厂商登录号(原生)
            ParamsUtil.setString(AppParam.System.sys_pwd, "99999999");// 厂商密码(原生)
            ParamsUtil.setString(AppParam.System.security_pwd, "888888");// 安全密码
            ParamsUtil.setString(AppParam.System.MAX_TRANS_COUNT, "1000");
            ParamsUtil.setBoolean(AppParam.System.isMisPrint, true);   //是否用Mis小票机打印
            ParamsUtil.setBoolean(AppParam.System.isExternPrinter, false); //是否外接打印
            ParamsUtil.setString(AppParam.System.print_num, "1");// 打印副联
            ParamsUtil.setString(AppParam.System.print_qrnum, "1");// 打印二维码
            ParamsUtil.setString(AppParam.System.air_code, "50");// 原生航空代码
            ParamsUtil.setString(AppParam.System.bus_code, "FF01");// 原生公交代码
            ParamsUtil.setInt(AppParam.System.print_font, 1);// 打印字体大小
            ParamsUtil.setBoolean(AppParam.System.isPlaySound, false); // 激活语音
            ParamsUtil.setInt(AppParam.System.firmPosType, 99);// 公交一卡通厂家机具类型(原生)
            ParamsUtil.setInt(AppParam.System.bankAppType, 3);// 厂商识别标识
            ParamsUtil.setString(AppParam.System.countno, "12000001");// 户头代码
            ParamsUtil.setBoolean(AppParam.System.isSendWaterToBmp, false);//是否发送交易流水到BMP
            ParamsUtil.setBoolean(AppParam.System.isMisBio, false); // 是否使用生物识别仪
            ParamsUtil.setBoolean(AppParam.System.isElecInvoce, false); // 是否电子发票
            ParamsUtil.setString(AppParam.System.commodityName, "餐饮");// 商品名称
            ParamsUtil.setString(AppParam.System.commodityCode, "1010101030000000000");// 商品代码
            ParamsUtil.setBoolean(AppParam.System.isLogin, false);// 是否登录
            ParamsUtil.setString(AppParam.System.mkeyIndex, "1"); // 密钥序号
            ParamsUtil.setString(AppParam.System.EMVCAPKVer,"01010101");  // CAPK参数参数版本号
            ParamsUtil.setString(AppParam.System.EmvParamVer,"010101000000"); // IC参数版本号
            ParamsUtil.setString(AppParam.System.EmvRFParamVer,"010101000000"); // RF参数版本号
            ParamsUtil.setBoolean(AppParam.System.isUpdateEmvCAPK,true);
            ParamsUtil.setBoolean(AppParam.System.isUpdateEmvICParam,true);
            ParamsUtil.setBoolean(AppParam.System.isUpdateEmvAIDParam,true);
            ParamsUtil.setBoolean(AppParam.System.isUpdateParam,true); // 更新银行参数和IC参数
            ParamsUtil.setBoolean(AppParam.System.isInquireEmvParam,true);
            ParamsUtil.setBoolean(AppParam.System.isSensitiveDataEncrypt,true);
            ParamsUtil.setString(AppParam.System.CAKeyNum,"0");
            ParamsUtil.setString(AppParam.System.AIDNum,"0");
            // The settlement date starts at the current time from TimeUtils and is not left empty.
            ParamsUtil.setString(AppParam.Settle.settleDate, TimeUtils.getTimeNow());
            ParamsUtil.setString("hostIp","server.example");   // 后台IP
            ParamsUtil.setString("hostPort","5005"); // 后台IP Port
            ParamsUtil.setBoolean("hostMisMode",false);   // 是否走mis模式
            ParamsUtil.setString("hostScanIp","server.example");  // 扫码后台IP
            ParamsUtil.setString("hostScanPort","15014"); // 扫码后台IP Port

            ParamsUtil.setString("bankTpdu","6000080000"); // 银行后台Tpdu
            ParamsUtil.setString("bmpTpdu","6000650000"); // BMP后台Tpdu
            ParamsUtil.setString("misTpdu","6000700000"); // MIS后台Tpdu

            ParamsUtil.setString("wechatTpdu","6002610000"); // 微信
            ParamsUtil.setString("alipayTpdu","6002620000"); // 支付宝
            ParamsUtil.setString("qqTpdu","6002630000"); // QQ
            ParamsUtil.setString("unionTpdu","6002640000"); // 云闪付

            ParamsUtil.setString("timeOut","30");// 超时时间
            ParamsUtil.setString("isSsl","0"); // 是否SSL
            ParamsUtil.setString("isHttps","1"); // 是否https


            ParamsUtil.setString("url","https://uptp.abchina.com/upay/UPTP.ebf"); // 农行码交易地址
            ParamsUtil.setString("brurl","https://uptp.abchina.com/upaybr/UPTP.ebf"); // 农行掉单查询接口地址
            ParamsUtil.setString("isHeader","1"); // 不为0.信任头

            ParamsUtil.setString("precardUrl","http://203.0.113.20:9000/bmps-cwgc"); // 预付卡地址
            //FTP地址
            ParamsUtil.setString(AppParam.Comm.FTP_SYSTEM, "0");
            ParamsUtil.setString(AppParam.Comm.FTP_IP, "server.example");
            ParamsUtil.setString(AppParam.Comm.FTP_PORT, "8421");
            ParamsUtil.setString(AppParam.Comm.FTP_USER, "ftp_user");
            ParamsUtil.setString(AppParam.Comm.FTP_PASSWORD, "<FTP_PASSWORD>");

            // Comm Param IC Pinpad pinpad
            ParamsUtil.setString(AppParam.Comm.MIS_PINPAD_PORT, "/dev/ttyS1"); //密码键盘串口地址
            ParamsUtil.setString(AppParam.Comm.MIS_PINPAD_BAUDRATE, "115200"); //密码键盘串口波特率
            // Comm Param IC Pinpad CardReader
            ParamsUtil.setString(AppParam.Comm.MIS_CARDREADER_PORT, "/dev/ttyS2"); //读卡器串口地址
            ParamsUtil.setString(AppParam.Comm.MIS_CARDREADER_BAUDRATE, "115200"); //读卡器串口波特率
            // Comm Param IC Pinpad Printer
            ParamsUtil.setString(AppParam.Comm.MIS_PRINTER_COMPORT, "/dev/ttyS3"); //打印机串口地址
            ParamsUtil.setString(AppParam.Comm.MIS_PRINTER_BAUDRATE, "115200"); //打印机串口波特率

            // Comm Param bmpc scan
            ParamsUtil.setString(AppParam.Comm.MIS_BMPC_BANKCARD_CHANNEL, "0002"); //银行卡通道

            ParamsUtil.setString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL, "0004"); //扫码通道



            ParamsUtil.setBoolean(AppParam.Comm.COMPOS_ISCOMPOS, false); // 是否ComPos
            ParamsUtil.setInt(AppParam.Comm.COMPOS_MODE, 2); // 串口通信模式
            // This write sits partway through the block. If the process dies between here and the
            // block's first write, the next launch will seed everything again.
            ParamsUtil.setBoolean(AppParam.System.isFirstRun, false);// 是否首次安装
            ParamsUtil.setInt(AppParam.System.autoRun, 0);//自启方式
            ParamsUtil.setBoolean(AppParam.System.isRefundByBills, true);   //扫码退货是否与流水关联
            ParamsUtil.setBoolean(AppParam.System.isCanClose, true);   //是否可以关机
            ParamsUtil.setString(AppParam.System.rechargeSwitch, "1100000000");   //充值开关
            ParamsUtil.setString("loading_style", "0"); //加载样式
            // These writes come after the general defaults, so for province code 2 they replace
            // them. For example, print_num ends as "2" instead of "1". If this block moved above
            // the general writes, the general values would win.
            if(MyApplication.getInstance().getProvinceCode() == 2)   // 省份代码为2时的参数
            {
                ParamsUtil.setString(AppParam.System.shopId, "113110053111429");
                // firmPosType becomes 10 here, replacing the 99 written above.
                ParamsUtil.setInt(AppParam.System.firmPosType, 10);// 公交一卡通设备类型(原生)
                ParamsUtil.setString(AppParam.System.print_num, "2");//打印副联
                ParamsUtil.setString(AppParam.System.print_qrnum, "2");//打印二维码
                ParamsUtil.setString(AppParam.System.air_code, "11");// 原生航空代码
                // MIS_CODE_CHANNEL is only written for province code 2. Other provinces leave it
                // unset at first run.
                ParamsUtil.setInt(AppParam.Comm.MIS_CODE_CHANNEL, 2);
                ParamsUtil.setString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL,"0004"); //扫码通道
                //密码键盘
                ParamsUtil.setString(AppParam.Comm.MIS_PINPAD_PORT, "/dev/ttyS2"); //密码键盘串口地址
                ParamsUtil.setString(AppParam.Comm.MIS_PINPAD_BAUDRATE, "115200"); //密码键盘串口波特率

                ParamsUtil.setString("hostIp","203.0.113.10");   // 后台IP
                ParamsUtil.setString("hostPort","15017"); // 后台IP Port
                ParamsUtil.setString("hostScanIp","203.0.113.10");  // 扫码后台IP
                ParamsUtil.setString("hostScanPort","15017"); // 扫码后台IP Port
                ParamsUtil.setString("isSsl","1"); // 是否SSL
                ParamsUtil.setString("isHttps","0"); // 是否https
                ParamsUtil.setString("isHeader","0"); // 不为0.信任头
                ParamsUtil.setString("loading_style","2"); // 加载样式
            }
        }
    }

    private void checkAppPermission() {
        //动态申请存储权限
        String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        // The result is compared with 0, Android's PERMISSION_GRANTED value. Only the write
        // permission is checked, but if it is missing both read and write are requested together,
        // with request code 1.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            ActivityCompat.requestPermissions(this, perms, 1);
        }
    }

    private void createHandler() {
        // This Handler is created without a Looper argument, so it binds to the Looper of the
        // thread running onCreate, which is the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 1 leads to the main screen. finish() removes the splash screen, so
                // pressing Back there does not return to it.
                if (msg.what == 1) {
                    startActivity(new Intent(StartActivity.this, MainActivity.class));
                    StartActivity.this.finish();
                }
                // Message 2 leads to sign-in. The two checks are separate ifs, but each message
                // carries only one what value, so only one screen is started.
                if (msg.what == 2) {
                    startActivity(new Intent(StartActivity.this, SignInActivity.class));
                    StartActivity.this.finish();
                }
            }
        };
    }

    private void login() {
        // Both flags default to false when never stored, so on a fresh install the user goes to
        // sign-in.
        boolean loginStatus = ParamsUtil.getBoolean("login_status", false);
        boolean isRememberPassword = ParamsUtil.getBoolean("login_is_remember_password", false);
        // Outcomes: login_status false leads to sign-in. login_status true with remember-password
        // false also leads to sign-in. Both true hands the decision to requestLogin. Every path
        // posts exactly one message delayed by 1000 ms.
        if (loginStatus) {
            if (isRememberPassword) { //请求登录
                requestLogin();
            } else {
                Message message = handler.obtainMessage(2);
                handler.sendMessageDelayed(message, 1 * 1000);
            }
        } else {
            Message message = handler.obtainMessage(2);
            handler.sendMessageDelayed(message, 1 * 1000);
        }
    }

    /**
     * 请求登录
     */
    private void requestLogin() {
        // An empty stored name, which is the default when none was saved, sends the user to
        // sign-in. The return makes sure only one message is posted.
        String username = ParamsUtil.getString("login_name", "");
        if (TextUtils.isEmpty(username)) {
            Message message = handler.obtainMessage(2);
            handler.sendMessageDelayed(message, 1 * 1000);
            return;
        }
        // The same rule applies to the password: an empty value leads to sign-in.
        String password = ParamsUtil.getString("login_password", "");
        if (TextUtils.isEmpty(password)) {
            Message message = handler.obtainMessage(2);
            handler.sendMessageDelayed(message, 1 * 1000);
            return;
        }
        //登录成功
        ParamsUtil.setBoolean("login_status", true);
        //启动首页
        Message message = handler.obtainMessage(1);
        // The stored name and password are only checked for being non-empty. When both are
        // present, login_status is written as true and the main screen opens after one second.
        handler.sendMessageDelayed(message, 1 * 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing both message codes stops a delayed launch when the activity is destroyed within
        // the one-second wait.
        handler.removeMessages(1);
        handler.removeMessages(2);
    }
}
