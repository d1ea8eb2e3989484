/*
 * Lists JSON package-detail records as rows with a company name and two labelled quantity values,
 * shading alternate rows. setItems must supply the list before the adapter is used, since
 * getItemCount reads its size directly. Each inflated row is wired to the adapter's own onClick
 * handler, which takes no action, and is tagged with its position during bind.
 */
package com.xu.ydjyapp.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.R;

import java.util.List;

public class PackageDetailAdapter extends RecyclerView.Adapter<PackageDetailAdapter.ViewHolder> implements
        View.OnClickListener {
    private Context context;
    private List<JSONObject> items;

    public PackageDetailAdapter(Context ctx) {
        this.context = ctx;
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.packagedetail_list_item, parent, false);
        ViewHolder vh = new ViewHolder(view);
        view.setOnClickListener(this);
        return vh;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final JSONObject item = items.get(position);
        holder.nameView.setText(item.getString("usercompanyname"));
        // The raw "prequantity" and "finalquantity" strings are appended to fixed labels
        // unchanged. A key that is absent yields null, which string concatenation shows as "null".
        holder.preQuantityView.setText("预分电量："+item.getString("prequantity"));
        holder.finalQuantityView.setText("终分电量："+item.getString("finalquantity"));

        // Odd positions (1, 3, 5, that is the second, fourth and sixth rows) get
        // list_item_bg_color and even positions get white. Both branches set the colour so a
        // recycled row never keeps its previous shade.
        if(position % 2 == 1){
            holder.contentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_bg_color));
        }else{
            holder.contentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        holder.itemView.setTag(position);
    }

    @Override
    public void onClick(View view) {
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView preQuantityView;
        public TextView finalQuantityView;

        public ViewGroup contentLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.tv_tit);
            preQuantityView = itemView.findViewById(R.id.tv_1);
            finalQuantityView = itemView.findViewById(R.id.tv_2);

            contentLayout = itemView.findViewById(R.id.ll_content);
        }
    }
}
