/*
 * Displays entrustment records as rows of labelled text: company, time, relation, quantity, price
 * and relation type. The owner passes the list through setItems before the adapter is attached,
 * since getItemCount and bindData use it without a null check. Row clicks reach onClick, which
 * reads the position that bindData stored in the tapped view's tag. It forwards that position to
 * the OnItemClickListener if one was set.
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

import java.util.List;

public class DelegationAdapter extends RecyclerView.Adapter<DelegationAdapter.ViewHolder> implements View.OnClickListener {
    private List<JSONObject> items;
    private Context context;
    /**
     * Optional; while it is null, row taps are ignored.
     */
    private OnItemClickListener itemClickListener = null;

    @Override
    public void onBindViewHolder(DelegationAdapter.ViewHolder holder, int position) {
        bindData(holder, position);
    }

    @Override
    public DelegationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
    }

    public DelegationAdapter(Context context) {
        this.context = context;
    }

    public DelegationAdapter.ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.delegation_list_item, parent, false);
        DelegationAdapter.ViewHolder holder = new DelegationAdapter.ViewHolder(inflate);
        // The adapter registers itself on the row root, so the whole row is the tap target, and
        // onClick receives that root view, whose tag bindData sets.
        inflate.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(v, (Integer) v.getTag());
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Implemented by the screen that hosts the list to react to a tapped row; position is the
     * adapter position at the row's last bind.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView companyText;
        public TextView entrustTimeText;
        public TextView relationText;
        public TextView quantityText;
        public TextView priceText;
        public TextView typeText;

        public ViewHolder(View itemView) {
            super(itemView);
            companyText = (TextView) itemView.findViewById(R.id.tv_wtgs);
            entrustTimeText = (TextView) itemView.findViewById(R.id.tv_wtsj);
            relationText = (TextView) itemView.findViewById(R.id.tv_wtgx);
            quantityText = (TextView) itemView.findViewById(R.id.tv_wtdl);
            priceText = (TextView) itemView.findViewById(R.id.tv_wtjg);
            typeText = (TextView) itemView.findViewById(R.id.tv_wtnx);
        }
    }

    public void bindData(DelegationAdapter.ViewHolder holder, int position) {
        JSONObject item = items.get(position);

        holder.companyText.setText("委托公司：" + item.getString("companyname"));
        // The entrust time comes from the JSON key "data"; the quantity and price below are shown
        // as strings with fixed unit suffixes appended.
        holder.entrustTimeText.setText("委托时间：" + item.getString("data"));
        holder.relationText.setText("委托关系：" + item.getString("relation"));
        holder.quantityText.setText("委托电量：" + item.getString("quantity") + "万千万时");
        holder.priceText.setText("委托电价：" + item.getString("price") + "元/千万时");
        holder.typeText.setText("委托类型：" + item.getString("relationtype"));


        // Updated on every bind so that a recycled row reports its current position when tapped.
        holder.itemView.setTag(position);
    }

}
