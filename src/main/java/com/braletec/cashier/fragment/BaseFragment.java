/*
 * Base class for fragments that fixes the setup order: onCreate keeps the host activity as
 * context, onCreateView uses whatever initView returns, and initData runs once the activity is
 * created. Subclasses can therefore use context in initView and fill views in initData.
 */
package com.braletec.cashier.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {
    public Context context;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return initView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    /**
     * 初始化控件
     */
    public abstract View initView();

    /**
     * 初始化数据
     */
    public void initData() {}
}
