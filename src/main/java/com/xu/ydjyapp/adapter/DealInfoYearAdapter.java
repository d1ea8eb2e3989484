/*
 * Shows trade summary rows for a year, month or day view, chosen once by the dateType passed to
 * the constructor. Each JSON item supplies a type string, a type name, and quantity and price
 * figures. In month and day views it also supplies a declared quantity, a declared price and a
 * deal proportion. Rows alternate between two background colors by position. setItems must be
 * called before display, because the count and bind steps read items without a null check.
 */
package com.xu.ydjyapp.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.R;

import java.util.List;

public class DealInfoYearAdapter extends RecyclerView.Adapter<DealInfoYearAdapter.ViewHolder> implements View.OnClickListener {
    private List<JSONObject> items;
    private Context context;
    /**
     * Expected to be "year", "month" or "day"; any other value leaves the title empty but still
     * fills the declared fields.
     */
    private String dateType;

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindData(holder, position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public DealInfoYearAdapter(Context context, String dateType) {
        this.context = context;
        this.dateType = dateType;
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
    }



    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.dealinfoyear_list_item, parent, false);
        ViewHolder holder = new ViewHolder(inflate);
        inflate.setOnClickListener(this);
        return holder;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView quantityText;
        public TextView priceText;
        public LinearLayout declaredLayout;
        public TextView declaredQuantityText;
        public TextView declaredPriceText;
        public TextView proportionText;
        public ViewGroup contentLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.tv_daytit);
            quantityText = (TextView) itemView.findViewById(R.id.tv_cjdl);
            priceText = (TextView) itemView.findViewById(R.id.tv_cjdj);
            declaredLayout = (LinearLayout) itemView.findViewById(R.id.ll_sb);
            declaredQuantityText = (TextView) itemView.findViewById(R.id.tv_sbdl);
            declaredPriceText = (TextView) itemView.findViewById(R.id.tv_sbdj);
            proportionText = (TextView) itemView.findViewById(R.id.tv_cjbl);
            contentLayout = (ViewGroup) itemView.findViewById(R.id.ll_content);
        }
    }

    public void bindData(ViewHolder holder, int position) {

        JSONObject item = items.get(position);

        String title = "", type = item.getString("type");

        if (dateType.equals("year")) {
            // The year view takes characters 1–4 of type as the year, so type "a2018" gives
            // "2018"; type needs at least 5 characters here, or substring throws.
            title = String.format("%s年%s交易信息", type.substring(1, 5),  item.getString("typeName"));
        }else if (dateType.equals("month")) {
            // The month view also takes characters 5–6 as the month, so "a201805" gives year
            // "2018" and month "05"; type needs at least 7 characters here.
            title = String.format("%s年%s月%s交易信息",type.substring(1, 5), type.substring(5, 7), item.getString("typeName"));
        } else if(dateType.equals("day")) {
            title = item.getString("typeName");
        }

        holder.titleText.setText(title);
        holder.quantityText.setText("成交电量：" + item.getString("quantity"));
        holder.priceText.setText("成交电价：" + item.getString("price"));
        // Because dateType is fixed for the adapter's lifetime, every row takes the same branch,
        // so views hidden here never need to be made visible again on recycled holders.
        if (dateType.equals("year")) {
            holder.declaredLayout.setVisibility(View.GONE);
            holder.proportionText.setVisibility(View.GONE);
        } else {
            holder.declaredQuantityText.setText("申报电量：" + item.getString("dealQuantity"));
            holder.declaredPriceText.setText("申报电价：" + item.getString("dbprice"));
            // The proportion is shown as received, with a percent sign appended; no arithmetic is
            // done on it.
            holder.proportionText.setText("成交比例：" + item.getString("proportion") + "%");
        }

        // Both branches set a color, so a recycled holder never keeps the previous row's
        // background; odd positions get list_item_bg_color and even ones white.
        if (position % 2 == 1) {
            holder.contentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_bg_color));
        } else {
            holder.contentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        holder.itemView.setTag(position);
    }

    @Override
    public void onClick(View v) {

    }
}
