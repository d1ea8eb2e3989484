/*
 * Renders a fixed list of twenty day-ahead trade rows whose texts are built from constant labels,
 * the current date and the row index. The constructor fills items with the strings "0" to "19",
 * and no setter replaces them, so getItemCount is always 20. Taps on a row go through the
 * adapter's own click handler, which reads the position stored in the row's tag and passes it to
 * an optional listener.
 */
package com.xu.ydjyapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xu.ydjyapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DayDealAdapter extends RecyclerView.Adapter<DayDealAdapter.ViewHolder> implements View.OnClickListener {
    private List<String> items = new ArrayList<>();
    private Context context;
    /**
     * Captured once when the adapter is created, so every title shows that creation date even if
     * the list stays on screen past midnight.
     */
    Calendar calendar = Calendar.getInstance();

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindData(holder, position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public DayDealAdapter(Context context) {
        this.context = context;
        // Each entry is its index as text, so the value appended to every label equals the row
        // position.
        for (int i = 0; i < 20; i++) {
            items.add("" + i);
        }
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.daydeal_list_item, parent, false);
        ViewHolder holder = new ViewHolder(inflate);
        inflate.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(v, (Integer) v.getTag());
        }
    }

    /**
     * Null until setOnItemClickListener is called; onClick checks it, so taps are ignored until
     * then.
     */
    private OnItemClickListener itemClickListener = null;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView volumeText;
        public TextView priceText;
        public TextView declaredVolumeText;
        public TextView declaredPriceText;
        public TextView proportionText;

        public ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.tv_daytit);
            volumeText = (TextView) itemView.findViewById(R.id.tv_cjdl);
            priceText = (TextView) itemView.findViewById(R.id.tv_cjdj);
            declaredVolumeText = (TextView) itemView.findViewById(R.id.tv_sbdl);
            declaredPriceText = (TextView) itemView.findViewById(R.id.tv_sbdj);
            proportionText = (TextView) itemView.findViewById(R.id.tv_cjbl);
        }
    }

    public void bindData(ViewHolder holder, int position) {
        // Calendar.MONTH is zero-based, hence the +1: on 5 March it yields 2, and the title reads
        // 3月5日.
        String title = String.format("%d年%d月%d日日前交易信息", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));

        // Appending the item makes each title distinct, e.g. row 7 ends with "7".
        holder.titleText.setText(title + items.get(position));
        holder.volumeText.setText("成交电量：XXXX" + items.get(position));
        holder.priceText.setText("成交电价：XXXX" + items.get(position));
        holder.declaredVolumeText.setText("申报电量：XXXX" + items.get(position));
        holder.declaredPriceText.setText("申报电价：XXXX" + items.get(position));
        holder.proportionText.setText("成交比例：XXXX" + items.get(position));

        // Read back by onClick to report which row was tapped.
        holder.itemView.setTag(position);
    }
}
