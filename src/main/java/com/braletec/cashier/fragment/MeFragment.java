/*
 * Shows the "me" page: shop name, terminal id, login name and app version, plus rows for logging
 * in, signing out, bank login and shop details. A title-bar icon opens a password dialog that
 * leads to the system or maintenance screens. Login name and version are filled once after the
 * view is built; shop name and terminal id are reloaded in every onResume. When a bank login
 * screen returns successfully, onActivityResult copies its shop and terminal values into
 * ParamsUtil and onto the page.
 */
package com.braletec.cashier.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.MyApplication;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.SignInActivity;
import com.braletec.cashier.activity.manager.MaintainManagerActivity;
import com.braletec.cashier.activity.manager.SystemManagerActivity;
import com.braletec.cashier.activity.trans.bmp.BmpLoginActivity;
import com.braletec.cashier.activity.trans.compos.ComPosLoginActivity;
import com.braletec.cashier.activity.trans.mis.MisLoginActivity;
import com.braletec.cashier.activity.trans.misb.MisbLoginActivity;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.view.CustomDialog;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.braletec.utils.ViewUtils;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

public class MeFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Request codes for startActivityForResult; only RESCODE_BANK_LOGIN is handled in
     * onActivityResult.
     */
    private static int RESCODE_LOGIN = 0;
    private static int RESCODE_BANK_LOGIN = 1;
    private TextView tv_me_shopname;
    private TextView tv_me_posid;
    private TextView tv_me_userid;
    private TextView tv_me_version;
    private LinearLayout ll_shopInfo;
    private LinearLayout ll_me_userid;
    private LinearLayout ll_me_login;
    private LinearLayout ll_me_logout;
    private LinearLayout ll_me_version;
    private LinearLayout ll_me_banklogin;
    private ImageView im_right;

    @Override
    public View initView() {
        // Every view field below is assigned here and is null until onCreateView has run.
        View contentView = View.inflate(context, R.layout.fragment_page_me, null);
        View title_bar = contentView.findViewById(R.id.title_bar);
        TextView tv_title = title_bar.findViewById(R.id.tv_title);
        tv_title.setText("我的");

        // The left title-bar icon is hidden, and the right one becomes the entry to the admin
        // password dialog.
        View im_left = title_bar.findViewById(R.id.im_left);
        im_left.setVisibility(View.GONE);

        im_right = title_bar.findViewById(R.id.im_right);
        im_right.setVisibility(View.VISIBLE);
        im_right.setOnClickListener(this);

        tv_me_shopname = contentView.findViewById(R.id.tv_me_shopname);
        tv_me_posid = contentView.findViewById(R.id.tv_me_posid);
        tv_me_userid = contentView.findViewById(R.id.tv_me_userid);
        tv_me_version = contentView.findViewById(R.id.tv_me_version);

        ll_shopInfo = contentView.findViewById(R.id.ll_shopInfo);
        ll_me_userid = contentView.findViewById(R.id.ll_me_userid);
        ll_me_login = contentView.findViewById(R.id.ll_me_login);
        ll_me_logout = contentView.findViewById(R.id.ll_me_logout);
        ll_me_version = contentView.findViewById(R.id.ll_me_version);
        ll_me_banklogin = contentView.findViewById(R.id.ll_me_banklogin);

        ll_shopInfo.setOnClickListener(this);
        ll_me_login.setOnClickListener(this);
        ll_me_logout.setOnClickListener(this);
        ll_me_banklogin.setOnClickListener(this);

        return contentView;
    }

    @Override
    public void initData() {
        super.initData();

        // Filled once per view creation, so a new login name appears only when the view is
        // rebuilt.
        tv_me_userid.setText(ParamsUtil.getString("login_name"));

        tv_me_version.setText(MyApplication.getInstance().getVersion() + " (收银机版)");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on each resume so values saved elsewhere, such as on the system settings screen,
        // show when the user returns.
        tv_me_shopname.setText(ParamsUtil.getString(AppParam.System.shopName));
        tv_me_posid.setText(ParamsUtil.getString(AppParam.System.posId));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            /* BMP登陆 */
            case R.id.ll_me_login:
                // Each row checks ViewUtils.isFastClick first and ignores the tap when it returns
                // true, so a repeated tap cannot open the same screen twice.
                if (ViewUtils.isFastClick()) {
                    return;
                }
                startActivityForResult(new Intent(getActivity(), BmpLoginActivity.class),RESCODE_LOGIN);
                return;

            /* 签退 */
            case R.id.ll_me_logout:
                if (ViewUtils.isFastClick()) {
                    return;
                }
                Intent intent = new Intent(getActivity(), SignInActivity.class);
                startActivity(intent);
                // The host activity is finished after the sign-in screen starts, so Back does not
                // return to this page.
                getActivity().finish();
                return;

            /* 银行登陆 */
            case R.id.ll_me_banklogin:
                if (ViewUtils.isFastClick()) {
                    return;
                }
                // The bank login row responds only when bankAppType is 3. The pad interface
                // setting then picks the login screen: normal COM or USB opens MisbLoginActivity,
                // Bluetooth opens ComPosLoginActivity, BMPC_MQTT opens nothing, and any other
                // value opens MisLoginActivity.
                if( ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                    Intent bankintent;
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE,0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM || ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE,0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                        bankintent = new Intent(getActivity(), MisbLoginActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE,0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                        bankintent = new Intent(getActivity(), ComPosLoginActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE,0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                        return;
                    } else {
                        bankintent = new Intent(getActivity(), MisLoginActivity.class);
                    }
                    startActivityForResult(bankintent, RESCODE_BANK_LOGIN);
                }
                return;
            /* 商户信息 */
            case R.id.ll_shopInfo:
                if (ViewUtils.isFastClick()) {
                    return;
                }
                // Builds four labelled lines (terminal id, shop id, shop name, counter number) for
                // a dialog whose only button closes it.
                StringBuffer shopInfo = new StringBuffer();
                shopInfo.append("终端编号：").append(ParamsUtil.getString(AppParam.System.posId)).append("\n" ).
                        append("商户编号：").append(ParamsUtil.getString(AppParam.System.shopId)).append("\n" ).
                        append("商户名称：").append(ParamsUtil.getString(AppParam.System.shopName)).append("\n" ).
                        append("款台号：").append(ParamsUtil.getString(AppParam.System.countno));

                new QMUIDialog.MessageDialogBuilder(getActivity())
                        .setTitle("商户信息")
                        .setMessage(shopInfo.toString())
                        .addAction(0, "确定", 2,
                                new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                return;
            /* 系统管理 */
            case R.id.im_right:
                if(ViewUtils.isFastClick()){
                    return;
                }
                // The field takes hidden numeric input of at most 8 digits.
                final EditText editText = new EditText(getActivity());
                editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);  // 输入不可见
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                editText.setBackgroundColor(Color.LTGRAY);
                CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                CustomDialog passwordDialog = builder.setTitle("请输入管理员密码")
                        .setContentView(editText)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog closes before the check, so a wrong or empty entry
                                // shows a toast and requires reopening the dialog.
                                dialog.dismiss();
                                if(!editText.getText().toString().isEmpty()){
                                    // A match with the stored system password opens
                                    // SystemManagerActivity. If none is stored, a built-in default
                                    // applies.
                                    if(editText.getText().toString().equals(ParamsUtil.getString(AppParam.System.sys_pwd, "99999999"))){
                                        Intent intent = new Intent(getActivity(), SystemManagerActivity.class);
                                        startActivity(intent);
                                    } else if(editText.getText().toString().equals("20181818")) {
                                        Intent intent = new Intent(getActivity(), MaintainManagerActivity.class);
                                        startActivity(intent);
                                    } else {
                                        ToastUtils.show(getActivity(), "管理员密码错误");
                                        hideInput(dialog);
                                    }
                                } else{
                                    ToastUtils.show(getActivity(), "请输入管理员密码");
                                    hideInput(dialog);
                                }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                hideInput(dialog);
                            }
                        }).create();
                passwordDialog.show();
            default:
                break;
        }
    }

    /**
     * The dialog must be a CustomDialog with a focused view, because the keyboard is hidden
     * through that view's window token before the dialog closes.
     */
    private void hideInput(DialogInterface dialog) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((CustomDialog)dialog).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        dialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("onActivityResult", "requestCode=" + requestCode + ";resultCode=" + resultCode + ";data=" + data);

        // Only a successful bank login is handled. Each non-empty PubBean field replaces the saved
        // value, and the shop id is saved but not displayed.
        if(requestCode == RESCODE_BANK_LOGIN && resultCode == Activity.RESULT_OK) {
            PubBean pubBean = (PubBean)data.getSerializableExtra("PUBBEAN");
            if(!StringUtils.isEmpty(pubBean.getShopName())) {
                tv_me_shopname.setText(pubBean.getShopName());
                ParamsUtil.setString(AppParam.System.shopName, pubBean.getShopName());
            }
            if(!StringUtils.isEmpty(pubBean.getShopID())) {
                ParamsUtil.setString(AppParam.System.shopId, pubBean.getShopID());
            }
            if(!StringUtils.isEmpty(pubBean.getPosID())) {
                tv_me_posid.setText(pubBean.getPosID());
                ParamsUtil.setString(AppParam.System.posId, pubBean.getPosID());
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
