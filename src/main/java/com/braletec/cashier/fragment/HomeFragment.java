/*
 * Shows the cashier home screen: a title bar, a looping banner of four bundled images, and a grid
 * of transaction menu items that each open a transaction screen. The menu is rebuilt from a JSON
 * array string stored in the parameters, picked by the bank app type (3 reads "menu_mis", 4 reads
 * "menu_autopos"), and the defaults from MainMenus are used when nothing usable is stored. A tap
 * reads the item's code and, after a fast-click check, starts the matching activity for result.
 * For many codes the activity also depends on the MIS code channel and pinpad interface
 * parameters, and these are read at tap time rather than cached. initView must run before initData
 * because the banner and menu code use the two view fields it assigns. onHiddenChanged rebuilds
 * the menu each time the fragment is shown again, and onActivityResult only logs what comes back
 * before passing it on.
 */
package com.braletec.cashier.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Constants.MainMenus;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.TestActivity;
import com.braletec.cashier.activity.trans.MultiReprintAnyActivity;
import com.braletec.cashier.activity.trans.MultiReprintLastActivity;
import com.braletec.cashier.activity.trans.RechargeActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcRefundActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcSaleActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcVoidActivity;
import com.braletec.cashier.activity.trans.bmp.hbscanpay.HbBmpScanPayActivity;
import com.braletec.cashier.activity.trans.bmp.hbscanpay.HbBmpScanPayDetailsActivity;
import com.braletec.cashier.activity.trans.bmp.hbscanpay.HbBmpScanRefundActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpBillPayActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanPayActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanRefundActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanReprintLastOnlineActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanReprintOnlineActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanVoidActivity;
import com.braletec.cashier.activity.trans.compos.ComPosBalanceActivity;
import com.braletec.cashier.activity.trans.compos.ComPosDownloadAllParmsActivity;
import com.braletec.cashier.activity.trans.compos.ComPosDownloadKekActivity;
import com.braletec.cashier.activity.trans.compos.ComPosFaceRefundActivity;
import com.braletec.cashier.activity.trans.compos.ComPosFaceSaleActivity;
import com.braletec.cashier.activity.trans.compos.ComPosLoginActivity;
import com.braletec.cashier.activity.trans.compos.ComPosRefundActivity;
import com.braletec.cashier.activity.trans.compos.ComPosSaleActivity;
import com.braletec.cashier.activity.trans.compos.ComPosScanPayActivity;
import com.braletec.cashier.activity.trans.compos.ComPosScanPayRefundActivity;
import com.braletec.cashier.activity.trans.compos.ComPosVoidActivity;
import com.braletec.cashier.activity.trans.face.ReadFaceActivity;
import com.braletec.cashier.activity.trans.mis.MisBalanceActivity;
import com.braletec.cashier.activity.trans.mis.MisFaceSaleActivity;
import com.braletec.cashier.activity.trans.mis.MisKekDownLoadActivity;
import com.braletec.cashier.activity.trans.mis.MisLoginActivity;
import com.braletec.cashier.activity.trans.mis.MisParmDownLoadActivity;
import com.braletec.cashier.activity.trans.mis.MisRefundActivity;
import com.braletec.cashier.activity.trans.mis.MisSaleActivity;
import com.braletec.cashier.activity.trans.mis.MisVoidActivity;
import com.braletec.cashier.activity.trans.misb.MisbBalanceActivity;
import com.braletec.cashier.activity.trans.misb.MisbKekDownLoadActivity;
import com.braletec.cashier.activity.trans.misb.MisbLoginActivity;
import com.braletec.cashier.activity.trans.misb.MisbParamDownLoadActivity;
import com.braletec.cashier.activity.trans.misb.MisbRefundActivity;
import com.braletec.cashier.activity.trans.misb.MisbSaleActivity;
import com.braletec.cashier.activity.trans.misb.MisbVoidActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoBalanceActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoKekDownLoadActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoLoginActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoRefundActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoSaleActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoVoidActivity;
import com.braletec.cashier.activity.web.MainWebViewActivity;
import com.braletec.cashier.adapter.MainMenuAdapter;
import com.braletec.cashier.adapter.item.MainMenuItem;
import com.braletec.cashier.bean.WebBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.view.MyGridView;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.braletec.utils.ViewUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lives inside a host that shows and hides fragments, which is why the menu refresh is tied to
 * onHiddenChanged and not only to initData.
 */
public class HomeFragment extends BaseFragment {

    /**
     * Assigned once in initView; every setMenu call replaces its column count, adapter and click
     * listener, so the current values always belong to the newest menu list.
     */
    private MyGridView home_gridview;
    /**
     * Assigned in initView and configured once by banner_lunbo; the banner keeps turning on its
     * own after that.
     */
    private ConvenientBanner cb_banner;

    @Override
    public View initView() {
        // Inflates with no parent view, using the context field inherited from BaseFragment; both
        // fields below must be looked up from this returned view before initData runs.
        View view = View.inflate(context, R.layout.fragment_page_home, null);
        // The title bar is an included layout, so its title text and left image are found inside
        // it rather than directly in the page.
        View titleBar = view.findViewById(R.id.title_bar);
        ((TextView) titleBar.findViewById(R.id.tv_title)).setText("首页");
        // GONE rather than INVISIBLE, so the left image takes no space in the title bar.
        titleBar.findViewById(R.id.im_left).setVisibility(View.GONE);
        cb_banner = (ConvenientBanner) view.findViewById(R.id.cb_banner);
        home_gridview = (MyGridView) view.findViewById(R.id.home_gridview);
        // Turns off focus for the grid view itself; item taps still reach the listener that
        // setMenu installs.
        home_gridview.setFocusable(false);
        return view;
    }

    @Override
    public void initData() {
        // The base setup runs before the banner and menu are built on top of the inflated views.
        super.initData();
        // Starts the banner first; neither call depends on the other, but both need the views set
        // in initView.
        banner_lunbo();//轮播
        //生成菜单
        setMenu();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the change to visible triggers a rebuild, so a menu saved in the parameters while
        // the fragment was hidden appears as soon as it is shown again.
        if (!hidden) {
            setMenu();//重新生成菜单
        }
    }

    /**
     * Builds the item list, picks the column count and sets a fresh adapter and click listener.
     * The listener closes over this call's list and adapter, so an older listener never sees a
     * newer menu.
     */
    private void setMenu() {
        final List<MainMenuItem> mainMenuItems = new ArrayList<>();
        // Any bank app type other than 3 or 4 leaves this initial value in place and never reads a
        // saved menu.
        String str = "";
        // The app type is read again for each comparison, so both checks use the value stored at
        // that moment.
        if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
            str = ParamsUtil.getString("menu_mis");
        } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
            str = ParamsUtil.getString("menu_autopos");
        }
        try {
            // Each array element is read as text and mapped by Gson onto MainMenuItem, so the
            // stored field names must match that class.
            JSONArray jsonArray = new JSONArray(str);
            for (int i = 0; i < jsonArray.length(); i++) {
                // On Android, getString also returns the JSON text of an object element. That text
                // is what Gson parses here.
                String itemJson = jsonArray.getString(i);
                Gson gson = new Gson();
                MainMenuItem mainMenuItem = gson.fromJson(itemJson, MainMenuItem.class);
                mainMenuItems.add(mainMenuItem);
            }
        } catch (JSONException e) {
            LoggerUtils.d("没有保存的菜单项，使用缺省菜单");
            // Clearing drops items already parsed before the failure. If the third element is
            // broken, the first two are discarded too and the defaults below are shown.
            mainMenuItems.clear();
        }
        // Also covers a valid but empty array such as "[]", so the grid is never left without
        // items.
        if (mainMenuItems.size() == 0) {
            mainMenuItems.addAll(MainMenus.getDefaultMenus());
        }
        final MainMenuAdapter adapter = new MainMenuAdapter(context, mainMenuItems);

        // The column count follows the item count. For example, 2 items gives 1 column, 5 items
        // gives 2 columns, and 7 items gives 3 columns.
        if (mainMenuItems.size() <= 2) {
            home_gridview.setNumColumns(1);
        } else if (mainMenuItems.size() <= 6) {
            home_gridview.setNumColumns(2);
        } else {
            home_gridview.setNumColumns(3);
        }
        // The adapter is created on every call, so the grid always shows the list built in this
        // call.
        home_gridview.setAdapter(adapter);
        // Replaces any listener from an earlier setMenu call; the codes it switches on come from
        // the adapter set just above.
        home_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > mainMenuItems.size()) {
                    return;
                }
                // The code drives the switch below and is also passed as the request code to
                // startActivityForResult, so onActivityResult logs it as requestCode.
                int code = ((MainMenuItem) adapter.getItem(position)).getCode();

                // 按菜单编码启动对应的交易界面
                Intent intent;
                // Placing default first does not change matching in Java. Codes with no case label
                // show the "not supported" toast and start nothing.
                switch (code) {
                    default:
                        // Unknown codes, including ones from a saved menu that this switch does
                        // not handle, end here with a toast.
                        ToastUtils.show(getActivity(), "暂不支持该交易！");
                        break;

                    case MainMenus.MENU_AUTO_SALE:
                        // Each branch runs its own fast-click check; a tap that is too quick
                        // starts nothing and shows no message.
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), AutoSaleActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    case MainMenus.MENU_AUTO_VOID:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), AutoVoidActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    case MainMenus.MENU_AUTO_REFUND:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), AutoRefundActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    // Codes 0, 100, 200, 300, 400 and 500 all open the same recharge screen.
                    case MainMenus.MENU_POS_CASHIER:
                    case MainMenus.MENU_MPOS_CASHIER:
                    case MainMenus.MENU_HEB_CASHIER:
                    case MainMenus.MENU_MIS_CASHIER:
                    case MainMenus.MENU_AUTO_CASHIER:
                    case MainMenus.MENU_8583POS_CASHIER:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), RechargeActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    case MainMenus.MENU_AUTO_BALANCE:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), AutoBalanceActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    case MainMenus.MENU_AUTO_LOGIN:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), AutoLoginActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    case MainMenus.MENU_AUTO_KEK_DOWNLOAD:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), AutoKekDownLoadActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    case MainMenus.MENU_MISZ_BILL_PAY:
                        if (!ViewUtils.isFastClick()) {
                            // The code channel defaults to 1 and the pinpad interface to 0 when
                            // unset. Bill pay opens only on the MIS channel, or on the normal
                            // channel with a COM, USB or HNT pinpad. Any other combination falls
                            // through both checks, so the tap does nothing and no toast appears.
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_MIS) {
                                intent = new Intent(getActivity(), BmpBillPayActivity.class);
                                startActivityForResult(intent, code);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_NOMAL && (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM || ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB || ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_HNT)) {
                                intent = new Intent(getActivity(), BmpBillPayActivity.class);
                                startActivityForResult(intent, code);
                            }
                        }
                        break;

                    case MainMenus.MENU_MISZ_SCAN_PAY:
                        // The checks run in a fixed order: the code channel first, then the pinpad
                        // interface. With the cloud-pay channel, the cloud sale screen opens
                        // whatever the interface is. With a channel that is neither MIS nor cloud
                        // pay and a Bluetooth pinpad, the ComPos screen opens. If nothing matches,
                        // the MIS scan screen opens.
                        if (!ViewUtils.isFastClick()) {
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_MIS) {
                                intent = new Intent(getActivity(), BmpScanPayActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_CLOUDPAY) {
                                intent = new Intent(getActivity(), BmpcSaleActivity.class);
                                // Across this switch, the Bmpc screens get paymode "2" for scan
                                // flows, "1" for card sale, void and refund, and "3" for face
                                // flows. These screens tell the flows apart only by this extra.
                                intent.putExtra("paymode", "2");
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                intent = new Intent(getActivity(), ComPosScanPayActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                intent = new Intent(getActivity(), BmpcSaleActivity.class);
                                intent.putExtra("paymode", "2");
                            } else {
                                intent = new Intent(getActivity(), BmpScanPayActivity.class);
                            }
                            // Every branch above assigns intent, so one start call serves them
                            // all.
                            startActivityForResult(intent, code);
                        }
                        break;
                    case MainMenus.MENU_MISZ_SCAN_REFUND:
                        // Uses the same channel-then-interface order as scan pay, but opens the
                        // refund screens.
                        if (!ViewUtils.isFastClick()) {
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_MIS) {
                                intent = new Intent(getActivity(), BmpScanRefundActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_CLOUDPAY) {
                                intent = new Intent(getActivity(), BmpcRefundActivity.class);
                                intent.putExtra("paymode", "2");
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                intent = new Intent(getActivity(), ComPosScanPayRefundActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                intent = new Intent(getActivity(), BmpcRefundActivity.class);
                                intent.putExtra("paymode", "2");
                            } else {
                                intent = new Intent(getActivity(), BmpScanRefundActivity.class);
                            }
                            startActivityForResult(intent, code);
                        }
                        break;
                    case MainMenus.MENU_MISZ_SCAN_VOID:
                        // Again the code channel is checked before the pinpad interface; the
                        // cloud-pay and MQTT routes both open the Bmpc void screen with paymode
                        // "2".
                        if (!ViewUtils.isFastClick()) {
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_MIS) {
                                intent = new Intent(getActivity(), BmpScanVoidActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_CLOUDPAY) {
                                intent = new Intent(getActivity(), BmpcVoidActivity.class);
                                intent.putExtra("paymode", "2");
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                intent = new Intent(getActivity(), ComPosScanPayRefundActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                intent = new Intent(getActivity(), BmpcVoidActivity.class);
                                intent.putExtra("paymode", "2");
                            } else {
                                intent = new Intent(getActivity(), BmpScanVoidActivity.class);
                            }
                            startActivityForResult(intent, code);
                        }
                        break;
                    // A bare code with no MainMenus constant. It opens the web view on a page
                    // bundled in the app assets, passed as a WebBean under the "WEBBEAN" extra.
                    case 998:
                        if (!ViewUtils.isFastClick()) {
                            // The asset path is case-sensitive, so it must match the folder name
                            // in assets exactly.
                            WebBean webBean = new WebBean("webTest", "file:///android_asset/WWW/deviceTest.html");
                            intent = new Intent(getActivity(), MainWebViewActivity.class);
                            intent.putExtra("WEBBEAN", webBean);
                            startActivityForResult(intent, code);
                        }
                        break;

                    // Picks the login screen by pinpad interface only: COM or USB opens the Misb
                    // screen, Bluetooth opens ComPos, and any other value, including the unset
                    // default 0, opens the Mis screen. KEK download, parameter download, sale,
                    // void, refund and balance below follow the same order.
                    case MainMenus.MENU_MIS_LOGIN:
                        if (!ViewUtils.isFastClick()) {
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM || ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                                intent = new Intent(getActivity(), MisbLoginActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                intent = new Intent(getActivity(), ComPosLoginActivity.class);
                            } else
                                intent = new Intent(getActivity(), MisLoginActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    // Follows the same interface order as login, with no MQTT branch, so an MQTT
                    // pinpad ends on the Mis KEK screen.
                    case MainMenus.MENU_MIS_KEK_DOWNLOAD:
                        if (!ViewUtils.isFastClick()) {
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM || ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                                intent = new Intent(getActivity(), MisbKekDownLoadActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                intent = new Intent(getActivity(), ComPosDownloadKekActivity.class);
                            } else
                                intent = new Intent(getActivity(), MisKekDownLoadActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    // An MQTT pinpad again falls through to the final else here.
                    case MainMenus.MENU_MIS_ALLPARM_DOWNLOAD:
                        if (!ViewUtils.isFastClick()) {
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM || ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                                intent = new Intent(getActivity(), MisbParamDownLoadActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                intent = new Intent(getActivity(), ComPosDownloadAllParmsActivity.class);
                            } else
                                intent = new Intent(getActivity(), MisParmDownLoadActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;

                    // Sale adds an MQTT branch before the final else. That branch sends the cloud
                    // sale screen paymode "1", so it handles a card sale rather than a scan.
                    case MainMenus.MENU_MIS_SALE:
                        if (!ViewUtils.isFastClick()) {
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM || ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                                intent = new Intent(getActivity(), MisbSaleActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                intent = new Intent(getActivity(), ComPosSaleActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                intent = new Intent(getActivity(), BmpcSaleActivity.class);
                                intent.putExtra("paymode", "1");
                            } else
                                intent = new Intent(getActivity(), MisSaleActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    // Uses the same four-way interface order as sale.
                    case MainMenus.MENU_MIS_VOID:
                        if (!ViewUtils.isFastClick()) {
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM || ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                                intent = new Intent(getActivity(), MisbVoidActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                intent = new Intent(getActivity(), ComPosVoidActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                intent = new Intent(getActivity(), BmpcVoidActivity.class);
                                intent.putExtra("paymode", "1");
                            } else
                                intent = new Intent(getActivity(), MisVoidActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    // Uses the same four-way interface order as sale, opening the refund screens.
                    case MainMenus.MENU_MIS_REFUND:
                        if (!ViewUtils.isFastClick()) {
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM || ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                                intent = new Intent(getActivity(), MisbRefundActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                intent = new Intent(getActivity(), ComPosRefundActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                intent = new Intent(getActivity(), BmpcRefundActivity.class);
                                intent.putExtra("paymode", "1");
                            } else
                                intent = new Intent(getActivity(), MisRefundActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    // Balance has no MQTT branch, so an MQTT pinpad falls through to the Mis
                    // balance screen.
                    case MainMenus.MENU_MIS_BALANCE:
                        if (!ViewUtils.isFastClick()) {
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM || ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                                intent = new Intent(getActivity(), MisbBalanceActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                intent = new Intent(getActivity(), ComPosBalanceActivity.class);
                            } else
                                intent = new Intent(getActivity(), MisBalanceActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    // There is no COM or USB branch for face sale, so those interfaces fall
                    // through to the Mis face sale screen.
                    case MainMenus.MENU_MIS_FACE_SALE:
                        if (!ViewUtils.isFastClick()) {
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                intent = new Intent(getActivity(), ComPosFaceSaleActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                intent = new Intent(getActivity(), BmpcSaleActivity.class);
                                // paymode "3" tells the cloud sale screen to run a face payment
                                // instead of a card or scan payment.
                                intent.putExtra("paymode", "3");
                            } else
                                intent = new Intent(getActivity(), MisFaceSaleActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    // Opens face capture directly, whatever the pinpad interface is.
                    case MainMenus.MENU_MIS_GET_FACE:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), ReadFaceActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    // Face refund is offered only for Bluetooth or MQTT pinpads. Any other
                    // interface shows the toast, and return leaves onItemClick at once, so the
                    // start call below is skipped.
                    case MainMenus.MENU_MIS_FACE_REFUND:
                        if (!ViewUtils.isFastClick()) {
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                intent = new Intent(getActivity(), ComPosFaceRefundActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                intent = new Intent(getActivity(), BmpcRefundActivity.class);
                                intent.putExtra("paymode", "3");
                            } else {
                                ToastUtils.show(getActivity(), "暂不支持该交易！");
                                return;
                            }
                            // Reached only from the Bluetooth and MQTT branches, which are the
                            // only ones that assign intent here.
                            startActivityForResult(intent, code);
                        }
                        break;

                    // Both reprint screens open whatever the channel and interface are.
                    case MainMenus.MENU_MISZ_REPRINT_ANY:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), MultiReprintAnyActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    case MainMenus.MENU_MISZ_REPRINT_LAST:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), MultiReprintLastActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    // Another bare code with no MainMenus constant; it opens the test screen.
                    case 999:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), TestActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;

                    // Unlike the MISZ codes above, these AUTO codes always open the MIS-channel
                    // Bmp screens and never read the channel or interface parameters.
                    case MainMenus.MENU_AUTO_BILL_PAY:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), BmpBillPayActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    case MainMenus.MENU_AUTO_SCAN_PAY:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), BmpScanPayActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    case MainMenus.MENU_AUTO_SCAN_REFUND:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), BmpScanRefundActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    case MainMenus.MENU_AUTO_SCAN_VOID:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), BmpScanVoidActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    // A MIS code and an AUTOH code share this scan pay screen; the two are told
                    // apart only by the request code the screen is started with.
                    case MainMenus.MENU_MIS_SCAN_PAY:
                    case MainMenus.MENU_AUTOH_SCAN_PAY:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), HbBmpScanPayActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    // The refund screen is shared the same way, with the menu code as the request
                    // code.
                    case MainMenus.MENU_MIS_SCAN_REFUND:
                    case MainMenus.MENU_AUTOH_SCAN_REFUND:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), HbBmpScanRefundActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    // The result and details codes both open the same details screen.
                    case MainMenus.MENU_MIS_SCAN_RESULT:
                    case MainMenus.MENU_AUTOH_SCAN_DETAILS:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), HbBmpScanPayDetailsActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    // The AUTO reprints open the Bmp online reprint screens, while the MISZ
                    // reprints above open the Multi screens.
                    case MainMenus.MENU_AUTO_REPRINT_ANY:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), BmpScanReprintOnlineActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;
                    case MainMenus.MENU_AUTO_REPRINT_LAST:
                        if (!ViewUtils.isFastClick()) {
                            intent = new Intent(getActivity(), BmpScanReprintLastOnlineActivity.class);
                            startActivityForResult(intent, code);
                        }
                        break;

                }

            }
        });

    }

    /**
     * Sets up the banner with four bundled drawables, automatic turning, a centred dot indicator
     * and swiping by hand. It runs once from initData.
     */
    private void banner_lunbo() {
        // Holds drawable resource ids, and each id is handed to LocalImageHolderView.UpdateUI as
        // data for its page.
        ArrayList<Integer> localImages = new ArrayList<>();
        localImages.add(R.drawable.ad1);
        localImages.add(R.drawable.ad2);
        localImages.add(R.drawable.ad3);
        localImages.add(R.drawable.ad4);

        // setPages returns the banner itself, so the settings below chain on the same object; the
        // creator gives each page its own holder.
        cb_banner.setPages(new CBViewHolderCreator() {
            @Override
            public Object createHolder() {
                return new LocalImageHolderView();
            }
        }, localImages)
                .setPointViewVisible(true)
                .startTurning(2000)
                .setPageIndicator(new int[]{R.drawable.yuan2, R.drawable.yuan1})
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
                .setManualPageable(true);
    }

    /**
     * Binds one banner page: createView makes the ImageView once, and UpdateUI later sets the
     * drawable for the page position. Each holder keeps its own view, so holders must not be
     * shared between pages.
     */
    private class LocalImageHolderView implements Holder<Integer> {
        private ImageView imageView;

        @Override
        public View createView(Context context) {
            // Uses the context the banner passes in, so each page view belongs to the banner's
            // context.
            imageView = new ImageView(context);
            // FIT_XY stretches each ad image to fill the page exactly and does not keep its aspect
            // ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, final int position, Integer data) {
            // data is a drawable id from localImages; imageView is non-null here only because the
            // banner calls createView before UpdateUI.
            imageView.setImageResource(data);
        }
    }

    /**
     * Only logs the request code, which is the menu code, along with the result code and every
     * extra. No screen state changes after a transaction finishes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("HomeFragment", "requestCode=" + requestCode + ";resultCode=" + resultCode + ";data=" + data);
        // Screens may finish without a result intent, or with one that has no extras, so both
        // checks come before the key loop.
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                for (String str : bundle.keySet()) {
                    // Uses the generic Bundle.get, so extras of any type are logged through their
                    // string form.
                    Log.d("data", str + "=" + bundle.get(str));
                }
            }
        }

        // Called after logging so the base class handling still runs for every result.
        super.onActivityResult(requestCode, resultCode, data);


    }


}
