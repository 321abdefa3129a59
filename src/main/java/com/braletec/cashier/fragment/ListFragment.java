/*
 * Shows the terminal's stored transaction records from WaterDb in two modes, a pull-to-refresh
 * detail list and a summary panel of counts and net amounts per payment channel. Both modes read
 * the same shared filter fields: a yyyy-MM-dd date range and optional type and status values,
 * which popups write through callbacks and which are re-applied when each popup is dismissed.
 * isDispDetail records which mode is on screen, so reappearing, closing a filter popup and
 * printing all pick the matching view. The title-bar menu switches mode, starts settlement or
 * reprints, and onActivityResult re-queries whenever a launched screen returns.
 */
package com.braletec.cashier.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant.TransType;
import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcSettleActivity;
import com.braletec.cashier.activity.trans.common.PrintDetailsActivity;
import com.braletec.cashier.activity.trans.common.PrintTotalActivity;
import com.braletec.cashier.activity.trans.common.WaterInfoActivity;
import com.braletec.cashier.activity.trans.compos.ComPosSettleActivity;
import com.braletec.cashier.activity.trans.mis.MisSettleActivity;
import com.braletec.cashier.activity.trans.misb.MisbSettleActivity;
import com.braletec.cashier.adapter.WaterListAdapter;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.view.TimePopwindow;
import com.braletec.cashier.view.TypePopwindow;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.TimeUtils;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.popup.QMUIListPopup;
import com.qmuiteam.qmui.widget.pullRefreshLayout.QMUIPullRefreshLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult. onActivityResult only tells RESCODE_BANK_SETTLE
     * apart from the others, and every other code leads to the same re-query.
     */
    private static int RESCODE_BANK_SETTLE = 0;
    private static int RESCODE_PRINT = 1;
    private static int RESCODE_WATERINFO = 2;
    private static int RESCODE_REPRINT = 3;
    private static int RESCODE_UPDATE_WATER = 4;
    private ImageView im_right;
    private LinearLayout ll_flow_time;
    private LinearLayout ll_flow_type;
    private LinearLayout ll_flow_prompt;
    private LinearLayout ll_flow_print;
    private TextView tv_flow_time;
    private TextView tv_flow_type;
    private TextView tv_flow_print;
    private ImageView iv_flow_time;
    private ImageView iv_flow_type;
    private ListView lv_flow_listview;
    private QMUIPullRefreshLayout refreshLayout;
    private ScrollView ll_totle;
    private TextView tv_total_title;
    private TextView tv_total_bankNum;
    private TextView tv_total_bankAmt;
    private TextView tv_total_wechatNum;
    private TextView tv_total_wechatAmt;
    private TextView tv_total_alipayNum;
    private TextView tv_total_alipayAmt;
    private TextView tv_total_unionNum;
    private TextView tv_total_unionAmt;
    private TextView tv_total_qbcpNum;
    private TextView tv_total_qbcpAmt;
    private TextView tv_total_precardNum;
    private TextView tv_total_precardAmt;
    private TextView tv_total_totalNum;
    private TextView tv_total_totalAmt;

    /**
     * Result of the latest query. getWaters replaces it on each load, refreshData wraps it in a
     * fresh adapter, and the fragment drops the reference when it is hidden.
     */
    private List<Water> waters;
    private WaterListAdapter adapter;
    /**
     * Date range in yyyy-MM-dd form. initData sets both ends to today. If either end is empty,
     * getWaters queries without any date bounds.
     */
    private String startTime;
    private String endTime;
    /**
     * Optional filters written by TypePopwindow and handed to WaterDb.findWaters as they are.
     * showTotal sets both back to null before summing, so a filter chosen in detail mode is lost
     * once the summary is opened.
     */
    private Integer transType;
    private Integer status;
    /**
     * Per-channel accumulators, reset at the start of getTotalData. Each count includes both
     * payments and reversals, while each amount is the net of adds and subtracts, kept as a long
     * in the unit returned by Water.getAmount.
     */
    private int bankNum;
    private long bankAmt;
    private int wechatNum;
    private long wechatAmt;
    private int alipayNum;
    private long alipayAmt;
    private int unionNum;
    private long unionAmt;
    private int qbcpNum;
    private long qbcpAmt;
    private int precardNum;
    private long precardAmt;
    private int totalNum;
    private long totalAmt;

    /**
     * True while the detail list is shown and false while the summary is shown. It decides which
     * view onHiddenChanged, the popup dismiss handlers and the print button refresh or print.
     */
    private boolean isDispDetail = true;

    /**
     * Only inflates the layout, binds views and sets click listeners; no data is loaded here.
     * initData's showDetails uses refreshLayout, ll_totle and the list view found here, so these
     * lookups must be done before it runs.
     */
    @Override
    public View initView() {
        View view = View.inflate(context, R.layout.fragment_page_list, null);
        View titlebar = view.findViewById(R.id.title_bar);

        ((TextView) titlebar.findViewById(R.id.tv_title)).setText("账单");
        (titlebar.findViewById(R.id.im_left)).setVisibility(View.GONE);
        // The right-hand title-bar icon opens the mode, settlement and reprint menu handled in
        // onClick.
        im_right = titlebar.findViewById(R.id.im_right);
        im_right.setVisibility(View.VISIBLE);
        im_right.setImageResource(R.drawable.tishi2);
        im_right.setOnClickListener(this);

        ll_flow_time = view.findViewById(R.id.ll_flow_time);
        ll_flow_type = view.findViewById(R.id.ll_flow_type);
        ll_flow_prompt = view.findViewById(R.id.ll_flow_prompt);
        ll_flow_print = view.findViewById(R.id.ll_flow_print);

        tv_flow_time = view.findViewById(R.id.tv_flow_time);
        tv_flow_type = view.findViewById(R.id.tv_flow_type);
        tv_flow_print = view.findViewById(R.id.tv_flow_print);

        iv_flow_time = view.findViewById(R.id.iv_flow_time);
        iv_flow_type = view.findViewById(R.id.iv_flow_type);

        lv_flow_listview = view.findViewById(R.id.lv_flow_listview);
        refreshLayout = view.findViewById(R.id.pull_refreshLayout);

        ll_totle = view.findViewById(R.id.ll_totle);
        tv_total_title = view.findViewById(R.id.tv_total_title);

        tv_total_bankNum = view.findViewById(R.id.tv_total_bankNum);
        tv_total_bankAmt = view.findViewById(R.id.tv_total_bankAmt);
        tv_total_wechatNum = view.findViewById(R.id.tv_total_wechatNum);
        tv_total_wechatAmt = view.findViewById(R.id.tv_total_wechatAmt);
        tv_total_alipayNum = view.findViewById(R.id.tv_total_alipayNum);
        tv_total_alipayAmt = view.findViewById(R.id.tv_total_alipayAmt);
        tv_total_unionNum = view.findViewById(R.id.tv_total_unionNum);
        tv_total_unionAmt = view.findViewById(R.id.tv_total_unionAmt);
        tv_total_qbcpNum = view.findViewById(R.id.tv_total_qbcpNum);
        tv_total_qbcpAmt = view.findViewById(R.id.tv_total_qbcpAmt);
        tv_total_precardNum = view.findViewById(R.id.tv_total_precardNum);
        tv_total_precardAmt = view.findViewById(R.id.tv_total_precardAmt);
        tv_total_totalNum = view.findViewById(R.id.tv_total_num);
        tv_total_totalAmt = view.findViewById(R.id.tv_total_amt);

        // The prompt layout replaces the list whenever the adapter has no rows, for example when a
        // query returns nothing or a date fails to parse.
        lv_flow_listview.setEmptyView(ll_flow_prompt);

        ll_flow_time.setOnClickListener(this);
        ll_flow_type.setOnClickListener(this);
        ll_flow_print.setOnClickListener(this);
        return view;
    }

    @Override
    public void initData() {
        super.initData();
        // Both ends set to the same day, so the first screen lists only today's records.
        startTime = endTime = TimeUtils.getTimeNow("yyyy-MM-dd");
        showDetails();
        // Tapping a row converts its Water into a PubBean for the detail screen. That screen
        // returns with RESCODE_WATERINFO, which onActivityResult answers with refreshData.
        lv_flow_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // This uses the adapter field that refreshData last set, so index matches the list
                // currently on screen.
                Water w = (Water) adapter.getItem(index);
                PubBean pubBean = new PubBean();
                TransBaseActivity.waterToPubBean(w, pubBean);

                //调用交易详情页
                Intent intent = new Intent(getActivity(), WaterInfoActivity.class);
                intent.putExtra("PUBBEAN", pubBean);
                startActivityForResult(intent, RESCODE_WATERINFO);
            }

        });
        refreshLayout.setOnPullListener(new QMUIPullRefreshLayout.OnPullListener() {
            @Override
            public void onMoveTarget(int offset) {

            }

            @Override
            public void onMoveRefreshView(int offset) {

            }

            @Override
            public void onRefresh() {
                LoggerUtils.d("onRefresh");
                refreshData();
            }
        });

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible the current mode is rebuilt from the database, so records added
        // while the fragment was hidden appear. On hiding, only the list reference is dropped.
        if (!hidden) {
            if (isDispDetail) {
                showDetails();
            } else {
                showTotal();
            }
        } else {
            waters = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_right:
                // Menu positions match the switch cases below: 0 shows details, 1 shows the
                // summary, 2 settles and 3 reprints the settlement slip.
                final String[] items = new String[]{"交易明细", "交易汇总", "结算", "重打印结算单"};
                // This local ArrayAdapter hides the adapter field within this case only; the
                // row-click handler in initData still reads the field.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList(items)));
                final QMUIListPopup popup = new QMUIListPopup(context, 1, adapter);
                popup.create(QMUIDisplayHelper.dp2px(context, 250), QMUIDisplayHelper.dp2px(context, 200), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        popup.dismiss();
                        switch (i) {
                            case 0: {
                                showDetails();
                                break;
                            }
                            case 1: {
                                showTotal();
                                break;
                            }
                            case 2: {
                                settle();
                                break;
                            }
                            case 3: {
                                // Reprint is offered only when bankAppType is 3. With any other
                                // value the popup closes and nothing else happens. printFlag "2"
                                // selects the reprint behaviour of PrintTotalActivity, where the
                                // print button's summary path passes "0".
                                if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                                    Intent intent = new Intent(getActivity(), PrintTotalActivity.class);
                                    intent.putExtra("printFlag", "2");
                                    startActivityForResult(intent, RESCODE_REPRINT);
                                }
                                break;
                            }
                        }
                    }
                });
                popup.show(im_right);
                break;
            case R.id.ll_flow_print:
                // Prints whichever mode is showing. Only the date range is passed, so the type and
                // status filters do not reach the print screens.
                if (isDispDetail) {
                    Intent intent = new Intent(getActivity(), PrintDetailsActivity.class);
                    intent.putExtra("startTime", startTime);
                    intent.putExtra("endTime", endTime);
                    startActivityForResult(intent, RESCODE_PRINT);
                } else {
                    Intent intent = new Intent(getActivity(), PrintTotalActivity.class);
                    intent.putExtra("startTime", startTime);
                    intent.putExtra("endTime", endTime);
                    intent.putExtra("printFlag", "0");
                    startActivityForResult(intent, RESCODE_PRINT);
                }
                break;
            case R.id.ll_flow_time:
                // Highlights the time selector while its popup is open; onDismiss restores the
                // arrow icon and colour.
                iv_flow_time.setImageResource(R.drawable.up3);
                tv_flow_time.setTextColor(context.getResources().getColor(R.color.bottomColor));
                TimePopwindow timePopwindow = new TimePopwindow(getActivity(), startTime, endTime);
                // The callbacks only store the chosen dates. Nothing reloads until the popup is
                // dismissed, so several changes lead to a single query.
                timePopwindow.setCallBack(new TimePopwindow.CallBack() {
                    @Override
                    public void setStartTime(String time) {
                        startTime = time;
                    }

                    @Override
                    public void setEndTime(String time) {
                        endTime = time;
                    }
                });
                timePopwindow.showPopupWindow(ll_flow_time);
                // On dismiss, whether or not anything changed, the current mode is rebuilt with
                // the stored dates.
                timePopwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        iv_flow_time.setImageResource(R.drawable.xia);
                        tv_flow_time.setTextColor(context.getResources().getColor(R.color.colorQueren));
                        if (isDispDetail) {
                            showDetails();
                        } else {
                            showTotal();
                        }
                    }

                });
                break;
            case R.id.ll_flow_type:
                iv_flow_type.setImageResource(R.drawable.up3);
                tv_flow_type.setTextColor(context.getResources().getColor(R.color.bottomColor));

                // The popup receives the current filters so it can show them as selected. Either
                // value may be null, for example right after showTotal has cleared them.
                TypePopwindow typePopwindow = new TypePopwindow(getActivity(), transType, status);
                typePopwindow.setCallBack(new TypePopwindow.CallBack() {
                    @Override
                    public void setFangShi(Integer transType) {
                        // The qualified this is needed because the parameter has the same name as
                        // the field; a bare assignment would only change the parameter.
                        ListFragment.this.transType = transType;
                    }

                    @Override
                    public void setZhuangtai(Integer status) {
                        ListFragment.this.status = status;
                    }
                });
                typePopwindow.showPopupWindow(ll_flow_type);
                typePopwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        iv_flow_type.setImageResource(R.drawable.xia);
                        tv_flow_type.setTextColor(context.getResources().getColor(R.color.colorQueren));
                        LoggerUtils.d("TypePopwindow: " + String.valueOf(transType) + String.valueOf(status));
                        // In summary mode showTotal clears the type and status that were just
                        // chosen, so this popup only affects what the detail mode shows.
                        if (isDispDetail) {
                            showDetails();
                        } else {
                            showTotal();
                        }
                    }

                });
                break;
        }

    }

    /**
     * Re-queries, builds a new adapter and calls finishRefresh. It is also called from showDetails
     * and onActivityResult, so finishRefresh runs even when no pull is in progress.
     */
    private void refreshData() {

        getWaters();
        LoggerUtils.d("Waters size:" + waters.size());
        adapter = new WaterListAdapter(context, waters);
        lv_flow_listview.setAdapter(adapter);

        refreshLayout.finishRefresh();

    }

    private void getWaters() {
        // Starts from an empty list so that, if a date fails to parse, the list and totals come
        // out empty instead of keeping earlier results.
        waters = new ArrayList<Water>();
        try {
            // The UI holds dates in dashed yyyy-MM-dd form, while the query takes the compact
            // yyyyMMdd form. Each end is therefore parsed and reformatted; a dashed day becomes
            // the same eight digits without separators.
            if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date from = simpleDateFormat.parse(startTime);
                Date to = simpleDateFormat.parse(endTime);
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
                String startDate = sdf2.format(from);
                String endDate = sdf2.format(to);
                waters = WaterDb.findWaters(transType, status, startDate, endDate, "ID");
            } else {
                // When no date range is set, the query is bounded only by the type and status
                // filters.
                waters = WaterDb.findWaters(transType, status, null, null, "ID");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Logs the total record count next to the filtered count, to tell when a filter rather
        // than an empty table caused an empty result.
        LoggerUtils.d("waterService getWaterCount:" + WaterDb.getWaterCount());
        LoggerUtils.d("newWaters size:" + waters.size());
    }

    /**
     * Zeroes the accumulators and then runs the same filtered query as the detail list. Because
     * showTotal has just set type and status to null, in practice only the date range applies.
     */
    private void getTotalData() {
        bankNum = 0;
        bankAmt = 0;
        wechatNum = 0;
        wechatAmt = 0;
        alipayNum = 0;
        alipayAmt = 0;
        unionNum = 0;
        unionAmt = 0;
        qbcpNum = 0;
        qbcpAmt = 0;
        precardNum = 0;
        precardAmt = 0;
        totalNum = 0;
        totalAmt = 0;

        getWaters();

        for (int i = 0; i < waters.size(); i++) {
            Water water = waters.get(i);
            // Only records with a status above zero are counted. Records with status zero or below
            // add nothing to any count or amount.
            if (water.getStatus() > 0) {
                // The stored trans type is used as an index into the TransType constants.
                // Reordering the enum would therefore misclassify records already saved, and a
                // stored value outside the range throws ArrayIndexOutOfBoundsException.
                TransType transType = TransType.values()[water.getTransType()];
                // Payment types add to a channel and their reversals subtract, but both raise the
                // count. For example, a bank sale of 10000 and a refund of 3000 give bankNum 2 and
                // bankAmt 7000.
                if (TransType.SALE == transType || TransType.INSTALMENT == transType ) {
                    bankNum++;
                    bankAmt += water.getAmount();
                } else if (TransType.VOID == transType || TransType.REFUND == transType || TransType.INSTALMENTVOID == transType) {
                    bankNum++;
                    bankAmt -= water.getAmount();
                } else if (TransType.SCAN_PAY_BILL_WEIXIN == transType || TransType.SCAN_PAY_WEIXIN == transType || TransType.ZH_WEIXIN_BILL == transType || TransType.ZH_WEIXIN_SCAN == transType) {
                    wechatNum++;
                    wechatAmt += water.getAmount();
                } else if (TransType.SCAN_WEIXIN_REFUND == transType || TransType.ZH_WEIXIN_REFUND == transType) {
                    wechatNum++;
                    wechatAmt -= water.getAmount();
                } else if (TransType.SCAN_PAY_BILL_ZHIFUBAO == transType || TransType.SCAN_PAY_ZHIFUBAO == transType || TransType.ZH_ALIPAY_BILL == transType || TransType.ZH_ALIPAY_SCAN == transType) {
                    alipayNum++;
                    alipayAmt += water.getAmount();
                } else if (TransType.SCAN_ZHIFUBAO_REFUND == transType || TransType.ZH_ALIPAY_REFUND == transType) {
                    alipayNum++;
                    alipayAmt -= water.getAmount();
                } else if (TransType.SCAN_PAY_YINLIAN == transType || TransType.ZH_YINLIAN_BILL == transType || TransType.ZH_YINLIAN_SCAN == transType) {
                    unionNum++;
                    unionAmt += water.getAmount();
                } else if (TransType.SCAN_YINLIAN_REFUND == transType || TransType.ZH_YINLIAN_REFUND == transType) {
                    unionNum++;
                    unionAmt -= water.getAmount();
                } else if (TransType.ZH_QBCP_BILL == transType || TransType.ZH_QBCP_SCAN == transType) {
                    qbcpNum++;
                    qbcpAmt += water.getAmount();
                } else if (TransType.ZH_QBCP_REFUND == transType) {
                    qbcpNum++;
                    qbcpAmt -= water.getAmount();
                } else if (TransType.PRE_SALE == transType) {
                    precardNum++;
                    precardAmt += water.getAmount();
                } else if (TransType.PRE_VOID == transType || TransType.PRE_REFUND == transType) {
                    precardNum++;
                    precardAmt -= water.getAmount();
                }

                // XJ_HOUSE_PAY matches none of the branches above, so it is placed by the payment
                // method stored on the record. Any other payType, and any trans type not listed at
                // all, is left out of every total.
                int payType = water.getPayType();
                if (TransType.XJ_HOUSE_PAY == transType) {
                    if (payType == AppConstant.PAYTYPE_BANKCARD) {
                        bankNum++;
                        bankAmt += water.getAmount();
                    } else if (payType == AppConstant.PAYTYPE_WECHATPAY) {
                        wechatNum++;
                        wechatAmt += water.getAmount();
                    } else if (payType == AppConstant.PAYTYPE_ALIPAY) {
                        alipayNum++;
                        alipayAmt += water.getAmount();
                    } else if (payType == AppConstant.PAYTYPE_UNIONPAY) {
                        unionNum++;
                        unionAmt += water.getAmount();
                    }
                }
            }
        }
        // The grand totals are the sums of the six channels, so records skipped above do not
        // appear here either.
        totalNum = bankNum + wechatNum + alipayNum + unionNum + qbcpNum + precardNum;
        totalAmt = bankAmt + wechatAmt + alipayAmt + unionAmt + qbcpAmt + precardAmt;
    }

    /**
     * Switches to the list view and re-queries. The type and status filters are kept as they are,
     * unlike in showTotal.
     */
    private void showDetails() {
        isDispDetail = true;
        refreshLayout.setVisibility(View.VISIBLE);
        ll_totle.setVisibility(View.GONE);
        refreshData();
    }

    /**
     * Switches to the summary, clears the type and status filters, recomputes every channel and
     * fills the text views.
     */
    private void showTotal() {
        isDispDetail = false;
        refreshLayout.setVisibility(View.GONE);
        ll_totle.setVisibility(View.VISIBLE);
        transType = null;
        status = null;
        getTotalData();
        // 账单汇总页面
        if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)) {
            tv_total_title.setText("汇总：" + startTime + "至" + endTime);
        } else {
            tv_total_title.setText("汇总：全部交易");
        }

        tv_total_bankNum.setText("银行卡交易笔数：" + bankNum);
        // formatAmount is always given a non-negative value, and the minus sign is written after
        // the currency symbol. A net of -2500 is shown as the symbol, a minus sign, and
        // formatAmount("2500").
        if (0 <= bankAmt) {
            tv_total_bankAmt.setText("银行卡交易金额：￥" + FormatUtils.formatAmount(String.valueOf(bankAmt)));
        } else {
            tv_total_bankAmt.setText("银行卡交易金额：￥-" + FormatUtils.formatAmount(String.valueOf(Math.abs(bankAmt))));
        }

        tv_total_wechatNum.setText("微信交易笔数：" + wechatNum);
        if (0 <= wechatAmt) {
            tv_total_wechatAmt.setText("微信交易金额：￥" + FormatUtils.formatAmount(String.valueOf(wechatAmt)));
        } else {
            tv_total_wechatAmt.setText("微信交易金额：￥-" + FormatUtils.formatAmount(String.valueOf(Math.abs(wechatAmt))));
        }

        tv_total_alipayNum.setText("支付宝交易笔数：" + alipayNum);
        if (0 <= alipayAmt) {
            tv_total_alipayAmt.setText("支付宝交易金额：￥" + FormatUtils.formatAmount(String.valueOf(alipayAmt)));
        } else {
            tv_total_alipayAmt.setText("支付宝交易金额：￥-" + FormatUtils.formatAmount(String.valueOf(Math.abs(alipayAmt))));
        }

        tv_total_unionNum.setText("云闪付交易笔数：" + unionNum);
        if (0 <= unionAmt) {
            tv_total_unionAmt.setText("云闪付交易金额：￥" + FormatUtils.formatAmount(String.valueOf(unionAmt)));
        } else {
            tv_total_unionAmt.setText("云闪付交易金额：￥-" + FormatUtils.formatAmount(String.valueOf(Math.abs(unionAmt))));
        }

        tv_total_qbcpNum.setText("数字人民币交易笔数：" + qbcpNum);
        if (0 <= qbcpAmt) {
            tv_total_qbcpAmt.setText("数字人民币交易金额：￥" + FormatUtils.formatAmount(String.valueOf(qbcpAmt)));
        } else {
            tv_total_qbcpAmt.setText("数字人民币交易金额：￥-" + FormatUtils.formatAmount(String.valueOf(Math.abs(qbcpAmt))));
        }

        tv_total_precardNum.setText("储值卡交易笔数：" + precardNum);
        if (0 <= precardAmt) {
            tv_total_precardAmt.setText("储值卡交易金额：￥" + FormatUtils.formatAmount(String.valueOf(precardAmt)));
        } else {
            tv_total_precardAmt.setText("储值卡交易金额：￥-" + FormatUtils.formatAmount(String.valueOf(Math.abs(precardAmt))));
        }

        tv_total_totalNum.setText("交易总笔数：" + totalNum);
        if (0 <= totalAmt) {
            tv_total_totalAmt.setText("交易总金额：￥" + FormatUtils.formatAmount(String.valueOf(totalAmt)));
        } else {
            tv_total_totalAmt.setText("交易总金额：￥-" + FormatUtils.formatAmount(String.valueOf(Math.abs(totalAmt))));
        }

    }

    /**
     * Asks for confirmation before settling. Cancel only closes the dialog.
     */
    private void settle() {
        new QMUIDialog.MessageDialogBuilder(context)
                .setTitle("结算")
                .setMessage("确定结算吗？")
                .addAction("取消", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                })
                .addAction("确定", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(final QMUIDialog dialog, final int index) {
                        dialog.dismiss();
                        // Settlement is started only when bankAppType is 3. With any other value
                        // the confirm button just closes the dialog.
                        if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                            Intent intent = null;
                            // The pinpad interface setting, 0 when unset, selects the settle
                            // screen: normal COM or USB opens MisbSettleActivity, Bluetooth opens
                            // ComPosSettleActivity, BMPC MQTT opens BmpcSettleActivity, and any
                            // other value opens MisSettleActivity.
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) != AppConstant.PINPAD_INTERFACE_NOMAL_COM && ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) != AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                                if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                    intent = new Intent(getActivity(), ComPosSettleActivity.class);
                                } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                    intent = new Intent(getActivity(), BmpcSettleActivity.class);
                                } else {
                                    intent = new Intent(getActivity(), MisSettleActivity.class);
                                }
                            } else {
                                intent = new Intent(getActivity(), MisbSettleActivity.class);
                            }
                            // The request code makes onActivityResult go back to the detail list
                            // once settlement returns.
                            startActivityForResult(intent, RESCODE_BANK_SETTLE);
                        }
                    }
                })
                .create().show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every request code and ignores both resultCode and data, so a cancelled print
        // or settlement still leads to a fresh query.
        super.onActivityResult(requestCode, resultCode, data);
        // 结算后回到明细页，其余情况刷新数据
        if (requestCode == RESCODE_BANK_SETTLE) {
            showDetails();
        } else {
            refreshData();
        }
    }

}
