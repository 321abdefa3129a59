/*
 * Stand-in for QMUI 1.x's list popup (com.qmuiteam.qmui.widget.popup.QMUIListPopup; Maven Central
 * only has the androidx 2.x line): a PopupWindow holding a ListView of the adapter's items, opened
 * below its anchor.
 */
package com.qmuiteam.qmui.widget.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

public class QMUIListPopup extends PopupWindow {
    private final Context mContext;
    private final BaseAdapter mAdapter;

    /**
     * direction: where the popup opens; the stand-in always opens it below the anchor.
     */
    public QMUIListPopup(Context context, int direction, BaseAdapter adapter) {
        super(context);
        mContext = context;
        mAdapter = adapter;
    }

    public void create(int width, int height, AdapterView.OnItemClickListener onItemClickListener) {
        ListView listView = new ListView(mContext);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(onItemClickListener);
        setContentView(listView);
        setWidth(width);
        setHeight(height);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
