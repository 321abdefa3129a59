/*
 * Uploads one stored transaction record to the BMP host. The original trace number arrives as an
 * intent extra, the matching record is looked up by invoice and copied into pubBean, and setPacket
 * maps its transaction type to an operation code and name before packing the TLV fields with
 * packSendWater. The packet goes through CommunicateActivity, whose returned CommBean replaces the
 * field that unPacket reads. The last step sets the record's send flag to 1 and saves it.
 * setPacket signals failure by nulling commBean, which the send step checks before launching
 * communication.
 */
package com.braletec.cashier.activity.trans.bmp;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.bean.BmpTlv;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

public class SendWaterToBmpActivity extends TransBaseActivity {
    private String TAG = "SendWaterToBmpActivity";

    /**
     * Trace number of the record to upload, read from the orgTraceNo intent extra in
     * initDataBeforeSteps.
     */
    private String orgTraceNo;
    /**
     * Loaded in the first step and reused by the last, which sets its send flag.
     */
    private Water water;
    private CommBean commBean;
    /**
     * Request code for the CommunicateActivity launch, matched in onActivityResult.
     */
    private static int RESCODE_COMM =0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        orgTraceNo = getIntent().getStringExtra("orgTraceNo");
        LoggerUtils.d("SaleVoidActivity: orgTraceNo"+ orgTraceNo);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            public void run() {
                // An empty or missing trace number cancels before any lookup, since no record
                // could be matched.
                if (StringUtils.isEmpty(orgTraceNo)) {
                    ToastUtils.toastOnUiThread(SendWaterToBmpActivity.this, "数据有误！");
                    finish(RESULT_CANCELED);
                    return;
                }
                initPubBean();
                pubBean.setInvoice(orgTraceNo);

                try {
                    // The trace number is stored as the invoice and the record is found by that
                    // invoice; a missing record, or an exception in the lookup or the copy into
                    // pubBean, cancels the flow.
                    water  = findWaterByInvoice(pubBean.getInvoice());
                    if (water == null) {
                        ToastUtils.toastOnUiThread(SendWaterToBmpActivity.this, "数据有误！");
                        finish(RESULT_CANCELED);
                        return;
                    }
                    waterToPubBean(water,pubBean);
                }catch (Exception e){
                    e.printStackTrace();
                    finish(RESULT_CANCELED);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                //打包发送
                commBean = new CommBean();
                // A fresh CommBean is built each time; setPacket nulls it on an unsupported type
                // or packing error after calling finish, so the check below keeps the request from
                // being sent.
                setPacket();
                if (commBean == null) {
                    return;
                }
                Intent intent = new Intent(SendWaterToBmpActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                SendWaterToBmpActivity.this.startActivity(intent,RESCODE_COMM);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                //解包处理
                unPacket();
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure while saving the flag is only logged and does not cancel the
                    // transaction.
                    water.setSendFlag(1);
                    updateWater(water);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    private void setPacket() {
        String  str_001 ;
        // Maps the transaction type to operation code 001 and overwrites pubBean's name, later
        // sent in field 061: SALE 0, PREAUTH and scan payments 1, PREAUTHCOMPLETE 2, REFUND 4,
        // VOID and scan or wallet refunds 5, ZH_YINLIAN_VOID 10; any other type toasts, nulls
        // commBean and cancels.
        if (pubBean.getTransType() == AppConstant.TransType.SALE) {
            str_001 = "0";
            pubBean.setTransName("消费");
        } else if (pubBean.getTransType() == AppConstant.TransType.VOID) {
            str_001 = "5";
            pubBean.setTransName("撤销");
        } else if (pubBean.getTransType() == AppConstant.TransType.REFUND) {
            str_001 = "4";
            pubBean.setTransName("退货");
        } else if (pubBean.getTransType() == AppConstant.TransType.PREAUTH) {
            str_001 = "1";
            pubBean.setTransName("预授权");
        } else if (pubBean.getTransType() == AppConstant.TransType.PREAUTHCOMPLETE) {
            str_001 = "2";
            pubBean.setTransName("预授权完成");
        } else if (pubBean.getTransType() == AppConstant.TransType.BILL_PAY|| pubBean.getTransType() == AppConstant.TransType.SCAN_PAY) {
            str_001 = "1";
            pubBean.setTransName("扫码支付");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_SCAN ||pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_WEIXIN) {
            str_001 = "1";
            pubBean.setTransName("微信被扫");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_SCAN ||pubBean.getTransType() == AppConstant.TransType.SCAN_PAY_ZHIFUBAO) {
            str_001 = "1";
            pubBean.setTransName("支付宝被扫");
        }else if (pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_SCAN) {
            str_001 = "1";
            pubBean.setTransName("云闪付被扫");
        }else if (pubBean.getTransType() ==  AppConstant.TransType.ZH_QBCP_SCAN) {
            str_001 = "1";
            pubBean.setTransName("数字钱包被扫");
        } else if (pubBean.getTransType() == AppConstant.TransType.SCAN_REFUND) {
            str_001 = "5";
            pubBean.setTransName("扫码退款");
        }else if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND ||pubBean.getTransType() == AppConstant.TransType.SCAN_WEIXIN_REFUND) {
            str_001 = "5";
            pubBean.setTransName("微信退款");

        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND ||pubBean.getTransType() == AppConstant.TransType.SCAN_ZHIFUBAO_REFUND) {
            str_001 = "5";
            pubBean.setTransName("支付宝退款");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND ) {
            str_001 = "5";
            pubBean.setTransName("云闪付退款");
        }else if (pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_VOID ) {
            str_001 = "10";
            pubBean.setTransName("云闪付撤销");
        }else if (pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_REFUND ) {
            str_001 = "5";
            pubBean.setTransName("数字钱包退款");
        }else {
            ToastUtils.toastOnUiThread(this, "不支持的交易类型");
            commBean = null;
            finish(RESULT_CANCELED); //结束整个流程
            return;
        }
        try {
            BmpTlv tlv = new BmpTlv();
            tlv.addStrData("001", str_001);//操作类型
            tlv.addStrData("002", pubBean.getPan());//卡号/二维码
            tlv.addStrData("004", pubBean.getAmountField());//金额
            tlv.addStrData("011", pubBean.getTraceNo());//凭证号
            tlv.addStrData("012", pubBean.getTime());//本地时间
            tlv.addStrData("013", pubBean.getDate());//本地日期
            // The expiry field is optional: empty values are left out and longer values are cut to
            // their first four characters, so 123456 is sent as 1234.
            if (!StringUtils.isEmpty(pubBean.getExpDate())) {
                if(pubBean.getExpDate().length()>4){
                    tlv.addStrData("014", pubBean.getExpDate().substring(0,4));//有效期
                }else{
                    tlv.addStrData("014", pubBean.getExpDate());//有效期
                }
            }
            tlv.addStrData("022", pubBean.getInternationOrg());
            tlv.addStrData("037", pubBean.getSystemRefNum());//系统参考号
            tlv.addStrData("038", pubBean.getAuthCode());//授权号
            tlv.addStrData("039", pubBean.getResCode());//响应码
            // Field 040 always carries the fixed success text, alongside the stored response code
            // in 039.
            tlv.addStrData("040","交易成功");//响应信息
            tlv.addStrData("041", pubBean.getPosID());//posid
            tlv.addStrData("042", pubBean.getShopID());
            tlv.addStrData("044", pubBean.getIssuerCode());
            // Only ZH_WEIXIN_REFUND, ZH_ALIPAY_REFUND and ZH_YINLIAN_REFUND send the refund order
            // number in 048 and the original order number in 071; every other type sends the order
            // number in 048 and no 071.
            if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND ||pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND
                    ||pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND) {
                tlv.addStrData("048", pubBean.getCodeRefundOrderNo());
            }else{
                tlv.addStrData("048", pubBean.getCodeOrderNo());
            }
            tlv.addStrData("060", pubBean.getBatchNo());
            tlv.addStrData("061", pubBean.getTransName());
            tlv.addStrData("062", pubBean.getCountNo());
            tlv.addStrData("063", pubBean.getSessionId() );//终端会话ID
            // Fields 064 and 065 are added only when getPreAmount or getRealAmount is non-null,
            // using the matching Field getter for the value.
            if (pubBean.getPreAmount() != null)
                tlv.addStrData("064", pubBean.getPreAmountField());
            if (pubBean.getRealAmount() != null)
                tlv.addStrData("065", pubBean.getRealAmountField());
            tlv.addStrData("066", "01");//版本号"01秘钥版本"
            tlv.addStrData("067", pubBean.getInvoice());//冲正原交易流水
            tlv.addStrData("068", pubBean.getOldInvoice());//旧流水
            tlv.addStrData("069", pubBean.getBatchNo());
            tlv.addStrData("070", pubBean.getOldRefnum());//原交易系统参考号
            if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND ||pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND
                    ||pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND) {
                tlv.addStrData("071", pubBean.getCodeOrderNo());//原订单号
            }
            tlv.addStrData("072", pubBean.getOldDate());//原交易日期
            tlv.addStrData("073", pubBean.getPayType()+"");//支付类型
            tlv.addStrData("074", pubBean.getCodeStr());//支付条码
            // Packed with packSendWater rather than the pack call the key download and login use.
            byte[] send = tlv.packSendWater();
            commBean.setSendData(send);

        } catch (Exception e) {
            e.printStackTrace();
            // Nulling commBean is how the send step learns that packing failed.
            commBean = null;
            finish(RESULT_CANCELED);
        }

    }

    private void unPacket(){

        BmpTlv tlv = new BmpTlv();
        byte[] recvTlv = BytesUtils.hexStringToBytes(commBean.getRecvData());
        try {
            // Unlike the key download and login replies, the whole decoded reply is parsed from
            // offset 0.
            tlv.parseRecvTlv(BytesUtils.subBytes(recvTlv,0,recvTlv.length));

        } catch (Exception e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
            return;
        }

        String code =  tlv.getTLVFieldData("039");
        // Comparing from the literal treats a missing 039 as failure; the error text comes from
        // field 040 here rather than 044.
        if(!"00".equals(code)){
            String msg = tlv.getTLVFieldData("040");

            ToastUtils.showLong(this, code+"-"+(msg==null?"交易失败":msg));
            finish(RESULT_CANCELED);
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result, or an OK result without a CommBean extra, toasts and cancels; otherwise
        // the returned bean replaces the one sent.
        if(requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if(commBean==null) {
                    ToastUtils.show(SendWaterToBmpActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(SendWaterToBmpActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        }

    }
}
