/*
 * Fills main-menu cells from MainMenuItem entries. Each cell shows the icon that MainMenus.getIcon
 * maps from the item's icon id, plus the item's name. Cell height depends on how many entries the
 * whole list holds, so short menus get taller cells.
 */
package com.braletec.cashier.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.Constants.MainMenus;
import com.braletec.cashier.R;
import com.braletec.cashier.adapter.item.MainMenuItem;
import com.braletec.utils.DisplayUtils;

import java.util.List;

public class MainMenuAdapter extends BaseListViewAdapter<MainMenuItem> {
    public MainMenuAdapter(Context context, List<MainMenuItem> dataList) {
        super(context, dataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;
        // A new cell is inflated only when there is no recycled view. Recycled views carry their
        // holder in the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_home_page, null);
            viewHolder.iv_main_icon = (ImageView) convertView.findViewById(R.id.iv_main_icon);
            viewHolder.tv_main_text = (TextView) convertView.findViewById(R.id.tv_main_text);
            viewHolder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The cast needs ll_item's parent in item_home_page to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.ll_item.getLayoutParams();
                // Lists of up to 6 entries get 150dp cells and lists of 7 or more get 100dp.
                // dip2px converts the value for the screen's density, and every cell in the list
                // gets the same height.
                if (mDataList.size() <= 6) {
                    layoutParams.height = DisplayUtils.dip2px(context, 150);
                } else {
                    layoutParams.height = DisplayUtils.dip2px(context, 100);
        }
        // Setting the params again makes a recycled cell take on the new height.
        viewHolder.ll_item.setLayoutParams(layoutParams);

        viewHolder.iv_main_icon.setImageResource(MainMenus.getIcon( mDataList.get(position).getIconID()));
        viewHolder.tv_main_text.setText(mDataList.get(position).getName());

        return convertView;
    }

    class ViewHolder {
        ImageView iv_main_icon;
        TextView tv_main_text;
        LinearLayout  ll_item;
    }

}
