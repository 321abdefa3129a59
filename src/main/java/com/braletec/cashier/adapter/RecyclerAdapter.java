package com.braletec.cashier.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.adapter.item.MainMenuItem;
import com.braletec.cashier.adapter.item.RemainMenuItem;
import com.braletec.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页菜单设置：第一段为已选菜单（ChooseMenuAdapter，点关闭移除），
 * 其后每个备选分组一段（RemainMenuAdapter，点击加入已选菜单）
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_CHOOSE = 0;
    private static final int TYPE_REMAIN = 1;

    private Context mContext;
    private List<MainMenuItem> mChooseMenus = new ArrayList<>();
    private List<RemainMenuItem> mRemainGroups = new ArrayList<>();
    private ChooseMenuAdapter mChooseMenuAdapter;

    public RecyclerAdapter(Context context) {
        mContext = context;
        mChooseMenuAdapter = new ChooseMenuAdapter(context);
        mChooseMenuAdapter.setOnCloseViewClickListener(new ChooseMenuAdapter.OnCloseViewClickListener() {
            @Override
            public void onCloseViewClick(int position) {
                if (position >= 0 && position < mChooseMenus.size()) {
                    mChooseMenus.remove(position);
                    refreshChooseMenus();
                }
            }
        });
    }

    public void setDatas(List<MainMenuItem> chooseMenus, List<RemainMenuItem> remainGroups) {
        mChooseMenus.clear();
        if (chooseMenus != null) {
            mChooseMenus.addAll(chooseMenus);
        }
        mRemainGroups.clear();
        if (remainGroups != null) {
            mRemainGroups.addAll(remainGroups);
        }
        mChooseMenuAdapter.setData(mChooseMenus);
        notifyDataSetChanged();
    }

    public List<MainMenuItem> getChooseMenusList() {
        return mChooseMenus;
    }

    private void refreshChooseMenus() {
        mChooseMenuAdapter.setData(mChooseMenus);
        mChooseMenuAdapter.notifyDataSetChanged();
    }

    private void addChooseMenu(MainMenuItem item) {
        for (MainMenuItem chosen : mChooseMenus) {
            if (chosen.getCode() == item.getCode()) {
                ToastUtils.show(mContext, "该菜单已添加");
                return;
            }
        }
        mChooseMenus.add(item);
        refreshChooseMenus();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_CHOOSE : TYPE_REMAIN;
    }

    @Override
    public int getItemCount() {
        return 1 + mRemainGroups.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_adapter_section, parent, false);
        SectionViewHolder holder = new SectionViewHolder(view);
        holder.rv_menus.setNestedScrollingEnabled(false);
        if (viewType == TYPE_CHOOSE) {
            holder.rv_menus.setLayoutManager(new GridLayoutManager(mContext, 4));
            holder.rv_menus.setAdapter(mChooseMenuAdapter);
        } else {
            holder.rv_menus.setLayoutManager(new GridLayoutManager(mContext, 3));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SectionViewHolder vh = (SectionViewHolder) holder;
        if (position == 0) {
            vh.tv_title.setText("已选菜单");
            return;
        }
        final RemainMenuItem group = mRemainGroups.get(position - 1);
        vh.tv_title.setText(group.getTitle());
        RemainMenuAdapter remainMenuAdapter = new RemainMenuAdapter(mContext);
        remainMenuAdapter.setData(group.getMenuItems());
        remainMenuAdapter.setOnRemainItemViewClickListener(new RemainMenuAdapter.OnRemainItemViewClickListener() {
            @Override
            public void onRemainItemViewClick(int index) {
                addChooseMenu(group.getMenuItems().get(index));
            }
        });
        vh.rv_menus.setAdapter(remainMenuAdapter);
    }

    class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        RecyclerView rv_menus;

        SectionViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_section_title);
            rv_menus = itemView.findViewById(R.id.rv_section_menus);
        }
    }
}
