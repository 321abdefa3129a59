package com.braletec.cashier.activity.trans;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.activity.trans.precard.PreCommunicateActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.database.DBHelper;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.TransUtils;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取电子发票
 * 1、按凭证号（orgTraceNo）找到最新的流水
 * 2、将流水数据以 json 上送电子发票平台，取回开票号（billingId），组成发票查询链接
 * 3、链接存入流水，打印发票二维码，返回 PUBBEAN（elecInvoiceStr 为查询链接）
 */
public class GetElecInvoiceActivity extends TransBaseActivity {
    private String TAG = "GetElecInvoiceActivity";

    // 发票查询链接前缀，InvokeActivity 按此前缀截取开票号
    private static final String QUERY_URL = "http://invoice.example:8181/inv-api/api/queryBilling/";

    private static int RESCODE_COMM = 0;
    private static int RESCODE_PRINT_INVOICE = 1;

    private String orgTraceNo;
    private Water water;
    private CommBean commBean;
    // 流水已有发票链接时不再上送
    private boolean isNeedSubmit = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        orgTraceNo = getIntent().getStringExtra("orgTraceNo");
        LoggerUtils.d(TAG + ": orgTraceNo" + orgTraceNo);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isEmpty(orgTraceNo)) {
                    ToastUtils.toastOnUiThread(GetElecInvoiceActivity.this, "数据有误！");
                    finish(RESULT_CANCELED);
                    return;
                }
                initPubBean();
                pubBean.setInvoice(orgTraceNo);
                try {
                    // 凭证号下最新的一笔：被拒的流水（如余额不足）与其后的交易同号
                    water = DBHelper.getDb().selector(Water.class).where("INVOICE", "=", orgTraceNo).orderBy("ID", true).findFirst();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (water == null) {
                    ToastUtils.toastOnUiThread(GetElecInvoiceActivity.this, "无此交易记录！");
                    pubBean.setField44("无此交易记录");
                    finish(RESULT_CANCELED);
                    return;
                }
                waterToPubBean(water, pubBean);
                if (!StringUtils.isEmpty(pubBean.getElecInvoiceStr())) {
                    isNeedSubmit = false;
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                if (!isNeedSubmit) {
                    return;
                }
                commBean = new CommBean();
                commBean.setTitle("获取电子发票");
                // 电子发票平台上送地址，默认 AppConstant.ABC_ELECINVOICE_URL
                commBean.setUrl(ParamsUtil.getString("elecInvoiceUrl", AppConstant.ABC_ELECINVOICE_URL));
                if (!setPacket()) {
                    return;
                }
                Intent intent = new Intent(GetElecInvoiceActivity.this, PreCommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                if (isNeedSubmit) {
                    unPacket();
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // 打印电子发票二维码
                PrinterBean printerBean = new PrinterBean();
                printerBean.setPubBean(pubBean);
                printerBean.setPrintType(AppConstant.PrinterStatus.PRINT_JSONDATA);
                printerBean.setPrintNum(1);
                printerBean.setJsonData(getPrintData());
                Intent intent = new Intent(GetElecInvoiceActivity.this, PrinterActivity.class);
                intent.putExtra("PRINTERBEAN", printerBean);
                startActivity(intent, RESCODE_PRINT_INVOICE);
            }
        });
    }

    private boolean setPacket() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("merchantID", pubBean.getShopID());
            jsonObject.put("merchantName", pubBean.getShopName());
            jsonObject.put("terminalID", pubBean.getPosID());
            jsonObject.put("batchNo", pubBean.getBatchNo());
            jsonObject.put("voucherNo", pubBean.getInvoice());
            jsonObject.put("refNo", pubBean.getSystemRefNum());
            jsonObject.put("orderNo", pubBean.getCodeOrderNo());
            jsonObject.put("transDate", pubBean.getDate());
            jsonObject.put("transTime", pubBean.getTime());
            String[] transName = TransUtils.getTransName(pubBean.getTransType());
            jsonObject.put("transName", transName == null ? "" : transName[0]);
            jsonObject.put("payType", "" + pubBean.getPayType());
            jsonObject.put("amount", FormatUtils.formatAmount(pubBean.getAmountField()));
            jsonObject.put("commodityName", ParamsUtil.getString(AppParam.System.commodityName));
            jsonObject.put("commodityCode", ParamsUtil.getString(AppParam.System.commodityCode));
            commBean.setSendData(jsonObject.toString());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(this, "数据有误！");
            finish(RESULT_CANCELED);
            return false;
        }
    }

    private void unPacket() {
        String recvData = commBean.getRecvData();
        LoggerUtils.d("recvData:" + recvData);
        try {
            JSONObject jsonObject = new JSONObject(recvData);
            String resCode = jsonObject.optString("resCode");
            String resMsg = jsonObject.optString("resMsg");
            String billingId = jsonObject.optString("billingId");
            if (!"00".equals(resCode) || StringUtils.isEmpty(billingId)) {
                ToastUtils.toastOnUiThread(this, resCode + (StringUtils.isEmpty(resMsg) ? "获取电子发票失败" : resMsg));
                finish(RESULT_CANCELED);
                return;
            }
            pubBean.setElecInvoiceStr(QUERY_URL + billingId);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(this, "返回数据有误！");
            finish(RESULT_CANCELED);
            return;
        }

        try {
            water.setElecInvoice(pubBean.getElecInvoiceStr());
            updateWater(water);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发票凭条：商户、终端、凭证号、金额，及发票查询链接二维码（PrinterActivity 打印类型 9）
     */
    private String getPrintData() {
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray.put(line(2, 1, "电子发票"));
            jsonArray.put(line(1, 0, "商户名称:" + nvl(pubBean.getShopName())));
            jsonArray.put(line(1, 0, "商户编号:" + nvl(pubBean.getShopID())));
            jsonArray.put(line(1, 0, "终端编号:" + nvl(pubBean.getPosID())));
            jsonArray.put(line(1, 0, "凭 证 号:" + nvl(pubBean.getInvoice())));
            jsonArray.put(line(1, 0, "日期时间:" + nvl(pubBean.getDate()) + " " + nvl(pubBean.getTime())));
            jsonArray.put(line(1, 0, "金    额:RMB " + nvl(FormatUtils.formatAmount(pubBean.getAmountField()))));
            jsonArray.put(line(1, 1, "请扫描二维码获取电子发票"));
            JSONObject qr = new JSONObject();
            qr.put("type", 2);
            qr.put("value", pubBean.getElecInvoiceStr());
            jsonArray.put(qr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    private JSONObject line(int font, int align, String value) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", 0);
        jsonObject.put("font", font);
        jsonObject.put("align", align);
        jsonObject.put("value", value);
        return jsonObject;
    }

    private String nvl(String s) {
        return s == null ? "" : s;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(GetElecInvoiceActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(GetElecInvoiceActivity.this, "获取电子发票失败");
                finish(RESULT_CANCELED);
            }
        }
    }
}
