/*
 * Shows the remaining menu entries as a RecyclerView list of text rows, each prefixed with "+ ",
 * and reports taps back by row position. onCreateViewHolder inflates item_menu_remain into a
 * ViewHolder, onBindViewHolder fills its text from the inherited mDatas list and attaches a click
 * handler, and a caller registers an OnRemainItemViewClickListener through the setter to receive
 * the tapped index.
 */
package com.braletec.cashier.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.adapter.item.MainMenuItem;

public class RemainMenuAdapter extends BaseRecycleViewAdapter<MainMenuItem>{

    /**
     * Optional; while it is null, taps on a row are ignored.
     */
    private OnRemainItemViewClickListener mOnRemainItemViewClickListener;

    public void setOnRemainItemViewClickListener(OnRemainItemViewClickListener mOnRemainItemViewClickListener) {
        this.mOnRemainItemViewClickListener = mOnRemainItemViewClickListener;
    }

    /**
     * Passing parent with attachToRoot false gives the row the layout params of the RecyclerView
     * without adding it there, because the RecyclerView adds the child itself.
     */
    private View initItemLayoutInflater(ViewGroup parent, int layoutResId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
    }

    public RemainMenuAdapter(Context context) {
        super(context);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(initItemLayoutInflater(parent, R.layout.item_menu_remain));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ViewHolder itemHolder = (ViewHolder) holder;
        // For an item named "Tea" the row reads "+ Tea".
        itemHolder.tv_menu_name.setText("+ " + mDatas.get(position).getName());

        // The handler is replaced on every bind, so a recycled holder reports the position it was
        // last bound to.
        itemHolder.tv_menu_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnRemainItemViewClickListener != null)
                    mOnRemainItemViewClickListener.onRemainItemViewClick(position);
            }
        });

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_menu_name;

        public ViewHolder(View view) {
            super(view);

            tv_menu_name = (TextView) view.findViewById(R.id.tv_menu_name);
        }
    }

    public interface OnRemainItemViewClickListener{
        void onRemainItemViewClick(int position);
    }
}
