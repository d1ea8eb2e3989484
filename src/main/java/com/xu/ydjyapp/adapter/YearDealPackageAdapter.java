/*
 * Lists package trade records (JSON objects) in a RecyclerView, using the same row layout and
 * holder shape as the yearly deal list. setItems must be called before the list asks for its
 * count. Each row shows the package name, deal quantity and deal price exactly as received, and
 * always hides the declare section and proportion. A row opens PackageDetailActivity with the
 * package's id and name only when its packageid contains "pk". Rows alternate between two
 * background colours.
 */
package com.xu.ydjyapp.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.PackageDetailActivity;
import com.xu.ydjyapp.R;

import java.util.List;

/**
 * 套餐交易信息列表
 */
public class YearDealPackageAdapter extends RecyclerView.Adapter implements View.OnClickListener{
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView dayTitle;
        public TextView dealQuantityText;
        public TextView declareQuantityText;
        public TextView dealPriceText;
        public TextView declarePriceText;
        public TextView dealProportionText;    // 成交比例
        public LinearLayout declareLayout;
        public ImageView arrowIcon;
        public ViewGroup contentLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            dayTitle = (TextView) itemView.findViewById(R.id.tv_daytit);
            dealQuantityText = (TextView) itemView.findViewById(R.id.tv_cjdl);
            dealPriceText = (TextView) itemView.findViewById(R.id.tv_cjdj);
            declareLayout = itemView.findViewById(R.id.ll_sb);
            declareQuantityText = (TextView) itemView.findViewById(R.id.tv_sbdl);
            declarePriceText = (TextView) itemView.findViewById(R.id.tv_sbdj);
            dealProportionText = (TextView) itemView.findViewById(R.id.tv_cjbl);
            arrowIcon = itemView.findViewById(R.id.iv_right);
            contentLayout = itemView.findViewById(R.id.ll_content);
        }
    }

    private List<JSONObject> items;
    private Context context;

    public YearDealPackageAdapter(Context context) {
        this.context = context;

    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
    }

    public ViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.daydeal_list_item, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);

        v.setOnClickListener(this);

        return vh;
    }

    @Override
    public int getItemCount() {
        // Needs a non-null list from setItems.
        return items.size();
    }

    public void bindItem(ViewHolder holder, final int position) {
        // Marked final so the anonymous click listener below can capture it.
        final JSONObject item = items.get(position);

        holder.dayTitle.setText(item.getString("packagename"));
        holder.dealQuantityText.setText("成交电量：" + item.getString("dealquantity"));
        // The price goes into the text as the raw string, with no four-decimal formatting.
        holder.dealPriceText.setText("成交电价：" + item.getString("dealprice"));
        // Hidden on every bind, so recycled rows never show declare data.
        holder.declareLayout.setVisibility(View.GONE);
        holder.dealProportionText.setVisibility(View.GONE);

        // Only package IDs containing "pk" open the detail screen.
        if (item.getString("packageid").contains("pk")) {
            // "contains" matches "pk" anywhere in the ID, so both "pk01" and "apk" open details. A
            // missing packageid returns null and the call throws.
            holder.arrowIcon.setVisibility(View.VISIBLE);
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PackageDetailActivity.launch(context, item.getString("packageid"), item.getString("packagename"));
                }
            });
        } else {
            // Clearing the listener stops a recycled holder from still opening the previous
            // package's details.
            holder.arrowIcon.setVisibility(View.GONE);
            holder.contentLayout.setOnClickListener(null);
        }

        // The same striping as the yearly deal list: odd positions are tinted and even positions
        // are white.
        if (position % 2 == 1)
            holder.contentLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.list_item_bg_color));
        else
            holder.contentLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.white));

        // The tag holds the position that was bound, not a live adapter position.
        holder.itemView.setTag(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder)holder, position);
    }

    @Override
    public void onClick(View v) {
    }
}
