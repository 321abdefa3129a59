/*
 * Lets the user pick and order the home screen menu and saves it as a JSON array in ParamsUtil,
 * under a key chosen by bankAppType: 3 uses "menu_mis" and 4 uses "menu_autopos". initData loads
 * the saved list, falling back to MainMenus.getDefaultMenus(), and hands it with the spare menus
 * to RecyclerAdapter. The title bar save button later reads the adapter's chosen list back and
 * writes it. Each array element is a string, the toString() of a MainMenuItem, which loading
 * parses one by one with Gson.
 */
package com.braletec.cashier.activity.manager;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Constants.MainMenus;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.adapter.RecyclerAdapter;
import com.braletec.cashier.adapter.item.MainMenuItem;
import com.braletec.cashier.adapter.item.RemainMenuItem;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingMainMenusActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView mRecyclerView;
    private RecyclerAdapter mRecyclerAdapter;

    private List<MainMenuItem> mainMenuItems = new ArrayList<MainMenuItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置内容
        setContentView(R.layout.activity_setting_menus);

        setTimeOut(0);

        // 初始化标题栏
        View mTitleBarView = findViewById(R.id.title_bar);
        ((TextView) mTitleBarView.findViewById(R.id.tv_title)).setText("首页菜单设置");
        ((TextView) mTitleBarView.findViewById(R.id.tv_right)).setText("保存");
        mTitleBarView.findViewById(R.id.im_left).setOnClickListener(this);
        mTitleBarView.findViewById(R.id.tv_right).setOnClickListener(this);

        // 初始化控件
        initView();

        // 初始化数据
        initData();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mRecyclerView = findViewById(R.id.rv_all_menus);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // 已配置的数据
        String mainMenus = "";
        // For any other bankAppType mainMenus stays empty, which JSONArray rejects, so the default
        // menus are shown.
        if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
            mainMenus = ParamsUtil.getString("menu_mis");
        } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
            mainMenus = ParamsUtil.getString("menu_autopos");
        }
        LoggerUtils.d("mainmenus:" + mainMenus);
        List<MainMenuItem> mainMenuItems = new ArrayList<MainMenuItem>();
        try {
            JSONArray jsonArray = new JSONArray(mainMenus);
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                String item = jsonArray.getString(i);
                Gson gson = new Gson();

                mainMenuItems.add(gson.fromJson(item, MainMenuItem.class));
            }
        } catch (JSONException e) {
            // Any JSON error drops the items read so far, so a partly read list is never shown;
            // the empty list then takes the defaults below.
            e.printStackTrace();
            mainMenuItems.clear();
        }

        if (mainMenuItems.size() == 0) {
            mainMenuItems.addAll(MainMenus.getDefaultMenus());
        }

        // 备用数据
        List<RemainMenuItem> remainMenuItems = new ArrayList<>();
        // The spare menus are passed to the adapter alongside the chosen list in one setDatas
        // call.
        remainMenuItems.addAll(MainMenus.getAllRemainMenus(this));

        mRecyclerAdapter = new RecyclerAdapter(this);
        mRecyclerAdapter.setDatas(mainMenuItems, remainMenuItems);
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_left:
                onBackPressed();
                break;

            case R.id.tv_right:
                // Saving writes what the adapter reports as chosen at this moment, in its order.
                // For a bankAppType other than 3 or 4 nothing is written.
                List<MainMenuItem> mainMenuItems = mRecyclerAdapter.getChooseMenusList();
                JSONArray jsonArray = new JSONArray();
                for (MainMenuItem item : mainMenuItems) {
                    jsonArray.put(item.toString());
                }
                if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                    ParamsUtil.setString("menu_mis", jsonArray.toString());
                } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                    ParamsUtil.setString("menu_autopos", jsonArray.toString());
                }
                ToastUtils.show(this, "保存成功");
                break;
        }
    }
}
