/*
 * Fills each row of a ListView with one Water record from the inherited mDataList: a status text
 * and colour, an icon, the transaction name, a formatted time and a signed amount. getView reuses
 * convertView when one is given, keeping the looked-up child views in a ViewHolder stored as the
 * view's tag. The status is mapped first. Then the transaction type, decoded from an ordinal,
 * picks the icon, decides whether the amount gets a minus sign and, for a few types, overrides the
 * status text. Time and amount are formatted through FormatUtils, and the name comes from
 * TransUtils.
 */
package com.braletec.cashier.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.R;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.TransUtils;
import com.braletec.utils.FormatUtils;

import java.util.List;

/**
 * 付款历史log
 */

public class WaterListAdapter extends BaseListViewAdapter<Water> {

    public WaterListAdapter(Context context, List<Water> dataList) {
        super(context, dataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row inflates item_water and caches its five child views in the holder. A recycled
        // row gets them back from its tag, so findViewById runs only once per row view.
        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_water,null);
            holder.iv_trans_icon = (ImageView) convertView.findViewById(R.id.iv_trans_icon);
            holder.tv_trans_name = (TextView) convertView.findViewById(R.id.tv_trans_name);
            holder.tv_trans_time = (TextView) convertView.findViewById(R.id.tv_trans_time);
            holder.tv_trans_money = (TextView) convertView.findViewById(R.id.tv_trans_money);
            holder.tv_trans_status = (TextView) convertView.findViewById(R.id.tv_trans_status);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // A null status shows the failed text in red. Otherwise the numeric status picks both the
        // text and its colour.
        if(mDataList.get(position).getStatus() !=null) {
            switch (mDataList.get(position).getStatus()) {
                case 1://成功
                    // Every case sets both the colour and the text, because a recycled row still
                    // carries the previous record's values.
                    holder.tv_trans_status.setTextColor(context.getResources().getColor(R.color.BLUE));
                    holder.tv_trans_status.setText("交易成功");
                    break;
                case 0://取消
                    holder.tv_trans_status.setTextColor(context.getResources().getColor(R.color.gray));
                    holder.tv_trans_status.setText("交易取消");
                    break;
                case 3://退货
                    holder.tv_trans_status.setTextColor(context.getResources().getColor(R.color.RED));
                    holder.tv_trans_status.setText("已退货");
                    break;
                case 2://撤销
                    holder.tv_trans_status.setTextColor(context.getResources().getColor(R.color.RED));
                    holder.tv_trans_status.setText("已撤销");
                    break;
                case 9://通知
                    holder.tv_trans_status.setTextColor(context.getResources().getColor(R.color.BLUE));
                    holder.tv_trans_status.setText("已通知");
                    break;
                // Reached for any non-null status other than 0, 1, 2, 3 and 9.
                default:
                    holder.tv_trans_status.setTextColor(context.getResources().getColor(R.color.BLUE));
                    holder.tv_trans_status.setText("未知状态");
                    break;
            }
        }else{
            holder.tv_trans_status.setTextColor(context.getResources().getColor(R.color.RED));
            holder.tv_trans_status.setText("交易失败");
        }

        // Stays empty for sale-type rows. Refund and void branches set it to "-", and it is later
        // put in front of the formatted amount.
        String sign = "";
        AppConstant.TransType transType = null;
        try {
            // The stored type is an index into the declaration order of TransType, so a stored 0
            // means the first constant; reordering or inserting constants changes which type every
            // stored record shows.
            transType = AppConstant.TransType.values()[mDataList.get(position).getTransType()];
        }catch (Exception e){
            e.printStackTrace();
        }
        // Every branch up to ZH_QBCP_REFUND uses the same rule: exactly status 0 picks the "2"
        // drawable and any other status picks the other one. A null status also picks the other
        // one, because Integer.valueOf(0).equals(null) returns false instead of throwing. Types
        // not named in any case leave the icon unchanged.
        if(transType != null)
            switch (transType){
                // These card types share the yinlian icons and keep an empty sign.
                case SALE:
                case PREAUTH:
                case ADDPREAUTH:
                case PREAUTHCOMPLETE:
                case INSTALMENT:
                case BONUSSALE:
                case TRANSFERPAY:
                case TRANSFEROUT:
                case TRANSFERC2C:

                    // For example, a record with status 0 shows yinlian2, while status 1 or null
                    // shows yinlian1.
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.yinlian2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.yinlian1);
                    }

                    break;
                // Uses its own face icon pair and keeps an empty sign.
                case FACE_SALE:

                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.face2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.face1);
                    }
                    break;
                // Same icons as the first card group, but the amount is shown with a "-" prefix.
                case VOID:
                case REFUND:
                case PREAUTHVOID:
                case PREAUTHENDVOID:
                case INSTALMENTVOID:
                case BONUSVOID:

                    sign = "-";
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.yinlian2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.yinlian1);
                    }
                    break;
                // The scan and bill variants pick identical weixin icons; only the refund case
                // below adds the minus sign.
                case SCAN_PAY_WEIXIN:

                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.weixin2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.weixin1);
                    }


                    break;
                case SCAN_PAY_BILL_WEIXIN:
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.weixin2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.weixin1);
                    }

                    break;
                case SCAN_WEIXIN_REFUND:
                    sign = "-";
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.weixin2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.weixin1);
                    }
                    break;
                // Same pattern for the zhifubao pair: the scan and bill variants have no sign, and
                // the refund case has "-".
                case SCAN_PAY_ZHIFUBAO:

                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.zhifubao2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.zhifubao1);
                    }
                    break;
                case SCAN_PAY_BILL_ZHIFUBAO:

                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.zhifubao2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.zhifubao1);
                    }
                    break;
                case SCAN_ZHIFUBAO_REFUND:
                    sign="-";
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.zhifubao2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.zhifubao1);
                    }

                    break;

                // Both share the saoyisao icons, whose cancelled variant is saoyisao2 and whose
                // other variant is plain saoyisao rather than a "1" name.
                case SCAN_PAY:
                case BILL_PAY:
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.saoyisao2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.saoyisao);
                    }

                    break;
                case SCAN_REFUND:
                    sign = "-";
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.saoyisao2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.saoyisao);
                    }
                    break;
                // The ZH_ branches repeat the channel pattern. Scan and bill keep an empty sign,
                // and refund adds "-". For ZH_YINLIAN, void adds "-" as well.
                case ZH_ALIPAY_SCAN:
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.zhifubao2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.zhifubao1);
                    }
                    break;
                case ZH_ALIPAY_BILL:
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.zhifubao2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.zhifubao1);
                    }

                    break;
                case ZH_ALIPAY_REFUND:
                    sign = "-";
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.zhifubao2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.zhifubao1);
                    }
                    break;
                case ZH_WEIXIN_SCAN:

                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.weixin2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.weixin1);
                    }

                    break;
                case ZH_WEIXIN_BILL:
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.weixin2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.weixin1);
                    }
                    break;
                case ZH_WEIXIN_REFUND:
                    sign = "-";
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.weixin2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.weixin1);
                    }
                    break;
                case ZH_YINLIAN_SCAN:
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.yunshanfu2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.yunshanfu1);
                    }

                    break;
                case ZH_YINLIAN_BILL:
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.yunshanfu2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.yunshanfu1);
                    }
                    break;
                case ZH_YINLIAN_VOID:
                    sign = "-";
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.yunshanfu2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.yunshanfu1);
                    }
                    break;
                case ZH_YINLIAN_REFUND:
                    sign = "-";
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.yunshanfu2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.yunshanfu1);
                    }
                    break;
                case ZH_QBCP_SCAN:

                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.qbcp2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.qbcp1);
                    }

                    break;
                case ZH_QBCP_BILL:
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.qbcp2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.qbcp1);
                    }
                    break;
                case ZH_QBCP_REFUND:
                    sign = "-";
                    if (Integer.valueOf(0).equals(mDataList.get(position).getStatus())) {
                        holder.iv_trans_icon.setImageResource(R.drawable.qbcp2);
                    } else {
                        holder.iv_trans_icon.setImageResource(R.drawable.qbcp1);
                    }
                    break;
                // PRE_ types use the precard icon whatever the status. PRE_VOID and PRE_REFUND
                // also add the minus sign.
                case PRE_SALE:
                    holder.iv_trans_icon.setImageResource(R.drawable.precard);
                    break;
                case PRE_VOID:
                case PRE_REFUND:
                    holder.iv_trans_icon.setImageResource(R.drawable.precard);
                    sign = "-";
                    break;
                // This runs after the status switch, so a status of 1, shown above as success in
                // blue, is replaced here by the red 未完成 text. Any other status keeps the text set
                // earlier.
                case XJ_HOUSE_PAY:
                case HEB_HOUSE_PAY:
                    holder.iv_trans_icon.setImageResource(R.drawable.item19);
                    if(Integer.valueOf(1).equals(mDataList.get(position).getStatus())) {
                        holder.tv_trans_status.setTextColor(context.getResources().getColor(R.color.RED));
                        holder.tv_trans_status.setText("未完成");
                    }
                    break;

                // Same override as the house-pay types, with its own icon.
                case BJ_SPORT_SALE:
                    holder.iv_trans_icon.setImageResource(R.drawable.item23);
                    if(Integer.valueOf(1).equals(mDataList.get(position).getStatus())) {
                        holder.tv_trans_status.setTextColor(context.getResources().getColor(R.color.RED));
                        holder.tv_trans_status.setText("未完成");
                    }
                    break;
                // Only the icon is set, and the status text from the first switch stays.
                case SHX1_TRAFFIC_FINES:
                    holder.iv_trans_icon.setImageResource(R.drawable.item24);
                    break;
            }


        // Shows the first entry of the array TransUtils returns. With a null type the name view is
        // left as it was.
        if(transType != null) {
            holder.tv_trans_name.setText(TransUtils.getTransName(transType)[0]);
        }

        String time = null;
        // An 8-character date and a 6-character time are joined into one 14-character string for
        // the single-argument formatter. A 4-character date instead goes, together with the time,
        // to the two-argument overload. Any other pair of lengths leaves time null.
        if(mDataList.get(position).getDate().length() == 8 && mDataList.get(position).getTime().length() == 6){
            time = FormatUtils.timeFormat(mDataList.get(position).getDate()+mDataList.get(position).getTime());
        }else if(mDataList.get(position).getDate().length() == 4 && mDataList.get(position).getTime().length() == 6){
            time = FormatUtils.timeFormat(mDataList.get(position).getDate(),mDataList.get(position).getTime());
        }
        // When neither length pattern matched, the time view keeps the text it already had.
        if(time != null){
            holder.tv_trans_time.setText(time);
        }
        // The amount becomes a String by appending "", and the sign chosen above goes in front, so
        // a refund shows "-" before the formatted value. A null amount clears the view instead.
        if(mDataList.get(position).getAmount() != null)
            holder.tv_trans_money.setText(sign + FormatUtils.formatAmount(mDataList.get(position).getAmount()+""));//分转元
        else
            holder.tv_trans_money.setText("");

        return convertView;
    }

    /**
     * Holds the five child views of an item_water row, so getView can skip the lookups on recycled
     * views.
     */
    class ViewHolder{
        ImageView iv_trans_icon;
        TextView tv_trans_name;
        TextView tv_trans_time;
        TextView tv_trans_money;
        TextView tv_trans_status;
    }
}
