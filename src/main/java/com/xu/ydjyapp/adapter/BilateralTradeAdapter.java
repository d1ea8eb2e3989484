/*
 * Lists bilateral trade records, showing the counterparty's name and price from the current user's
 * side together with the traded quantity. setItems must be called before the list is displayed,
 * because getItemCount reads items directly. Each bind asks the CurrentUser singleton for its type
 * code, so the buy or sell side shown follows the user's type at bind time.
 */
package com.xu.ydjyapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.model.CurrentUser;

import java.util.List;

public class BilateralTradeAdapter extends RecyclerView.Adapter<BilateralTradeAdapter.ViewHolder> implements View.OnClickListener {
    private List<JSONObject> items;
    private Context context;
    private String userType;

    public BilateralTradeAdapter(Context context, String type) {
        this.context = context;
        this.userType = type;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindData(holder, position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.bilateral_trade_item, parent, false);
        ViewHolder holder = new ViewHolder(inflate);
        inflate.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the three text views of bilateral_trade_item so that binding avoids repeated lookups;
     * tv_dc, tv_dl and tv_dj receive the name, quantity and price in bindData.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView quantityText;
        public TextView priceText;

        public ViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_dc);
            quantityText = (TextView) itemView.findViewById(R.id.tv_dl);
            priceText = (TextView) itemView.findViewById(R.id.tv_dj);
        }
    }

    public void bindData(BilateralTradeAdapter.ViewHolder holder, int position) {
        JSONObject item = items.get(position);

        // Users with type code "15" see the sell side (sellName, sellPrice), and every other type
        // code sees the buy side; the quantity set below is the same for both.
        if (CurrentUser.getInstance().getTypeCode().equals("15")) {
            holder.nameText.setText(item.getString("sellName"));
            holder.priceText.setText("成交电价：" + item.getString("sellPrice"));
        } else {
            holder.nameText.setText(item.getString("buyName"));
            holder.priceText.setText("成交电价：" + item.getString("buyPrice"));
        }

        holder.quantityText.setText("成交电量：" + item.getString("quantity"));

        holder.itemView.setTag(position);
    }
}
