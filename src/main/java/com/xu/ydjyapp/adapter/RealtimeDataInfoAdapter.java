/*
 * Lists real-time trade records as rows of time, price and quantity, shading alternate rows. The
 * list comes from setItems and must be set before getItemCount runs, since its size is read
 * without a check. The time is cut from the record's "match_time" string. The price and quantity
 * strings go through CommonUtils.formatDecimal with different precision arguments, 5 and 4.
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
import com.xu.ydjyapp.util.CommonUtils;

import java.util.List;

public class RealtimeDataInfoAdapter extends RecyclerView.Adapter<RealtimeDataInfoAdapter.ViewHolder> {
    private Context context;
    private List<JSONObject> items;

    public RealtimeDataInfoAdapter(Context ctx) {
        this.context = ctx;
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.realtimedatainfo_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final JSONObject item = items.get(position);

        String matchTime = item.getString("match_time");
        // When the string is longer than 11 characters, the first 11 are dropped, so a
        // 19-character value keeps only its last 8 characters. A value of 11 characters or fewer
        // is shown whole. If "match_time" is absent this line throws, because length() is called
        // on null.
        String timeStr = matchTime.length() > 11 ? matchTime.substring(11) : matchTime;
        holder.timeView.setText(timeStr);// 成交时间
        holder.priceView.setText(CommonUtils.formatDecimal(item.getString("price"),5));//成交电价
        holder.quantityView.setText(CommonUtils.formatDecimal(item.getString("qty"),4));//成交电量

        // Odd positions get list_item_bg_color and even positions get white. Setting the colour in
        // both branches clears the shade left on a recycled row.
        if(position % 2 == 1){
            holder.contentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_bg_color));
        }else{
            holder.contentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        holder.itemView.setTag(position);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView timeView;
        public TextView priceView;
        public TextView quantityView;

        public ViewGroup contentLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            timeView = itemView.findViewById(R.id.tv_time);
            priceView = itemView.findViewById(R.id.tv_cjdj);
            quantityView = itemView.findViewById(R.id.tv_cjdl);

            contentLayout = itemView.findViewById(R.id.ll_content);
        }
    }
}
