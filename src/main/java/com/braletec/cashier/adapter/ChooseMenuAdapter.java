/*
 * Shows chosen menu entries in a RecyclerView. Each row has an icon that MainMenus.getIcon maps
 * from the item's icon id, the item's name and a close control. A tap on the close control passes
 * the row's position to an optional OnCloseViewClickListener set by the owner. The adapter itself
 * removes nothing.
 */
package com.braletec.cashier.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletec.cashier.Constants.MainMenus;
import com.braletec.cashier.R;
import com.braletec.cashier.adapter.item.MainMenuItem;

public class ChooseMenuAdapter extends BaseRecycleViewAdapter<MainMenuItem> {

    public static interface OnCloseViewClickListener {
        public void onCloseViewClick(int position);
    }

    /**
     * Null until setOnCloseViewClickListener is called; close taps are ignored while it is null.
     */
    public OnCloseViewClickListener mOnCloseViewClickListener;

    public void setOnCloseViewClickListener(OnCloseViewClickListener listener) {
        this.mOnCloseViewClickListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_text;
        public TextView tv_close;
        public ImageView iv_icon;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_text = (TextView) itemView.findViewById(R.id.tv_main_text);
            tv_close = (TextView) itemView.findViewById(R.id.tv_main_close);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_main_icon);
        }
    }

    private View initItemLayoutInflater(ViewGroup parent, int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    public ChooseMenuAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is a single row layout, so viewType is not used. attachToRoot is false because the
        // RecyclerView attaches the row itself.
        return new ViewHolder(initItemLayoutInflater(parent, R.layout.item_menu_choose));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        ViewHolder vh = (ViewHolder) holder;
        vh.iv_icon.setImageResource(MainMenus.getIcon(mDatas.get(position).getIconID()));
        vh.tv_text.setText(mDatas.get(position).getName());
        // A new listener is set on every bind and captures the position from that bind. If the
        // list changes without a rebind, the listener reports the old position.
        vh.tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCloseViewClickListener != null) {
                    mOnCloseViewClickListener.onCloseViewClick(position);
                }
            }
        });
    }

}
