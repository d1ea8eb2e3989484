/*
 * Binds a list of JSON deal records into rows that show a retail company name, a package name, a
 * deal quantity and a deal price, each after a Chinese label. Rows are inflated from
 * entrust_list_item, and the four TextViews are looked up once per holder. Each bound row stores
 * its adapter position as the view tag. The adapter is itself the row's click listener and
 * forwards that tag to an optional OnItemClickListener, so a click reports the position captured
 * at the row's last bind.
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

public class BagAdapter extends RecyclerView.Adapter<BagAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * Must be provided through setItems before the adapter is used; getItemCount and bindData read
     * it without a null check.
     */
    private List<JSONObject> items;
    private Context context;
    private String userType;
    private String entrustType;
    private OnItemClickListener itemClickListener = null;

    @Override
    public void onBindViewHolder(BagAdapter.ViewHolder holder, int position) {
        bindData(holder, position);
    }

    @Override
    public BagAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
    }

    public BagAdapter(Context context, String entrustType) {
        this.context = context;
        this.userType = CurrentUser.getInstance().getTypeCode();
        this.entrustType = entrustType;
    }

    public BagAdapter.ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.entrust_list_item, parent, false);
        BagAdapter.ViewHolder holder = new BagAdapter.ViewHolder(inflate);
        inflate.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is registered; the tag read here is the Integer
        // position stored by bindData.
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
     * Callback for row taps, receiving the tapped row view and the position stored in its tag.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView powerName;
        public TextView packageName;
        public TextView dealQuantity;
        public TextView dealPrice;

        public ViewHolder(View itemView) {
            super(itemView);
            powerName = (TextView) itemView.findViewById(R.id.tv_powername);
            packageName = (TextView) itemView.findViewById(R.id.tv_packagename);
            dealQuantity = (TextView) itemView.findViewById(R.id.tv_dealquantity);
            dealPrice = (TextView) itemView.findViewById(R.id.tv_dealprice);
        }
    }

    public void bindData(BagAdapter.ViewHolder holder, int position) {
        JSONObject item = items.get(position);
        holder.powerName.setText("售电公司名称：" + item.getString("powername"));
        holder.packageName.setText("包名称：" + item.getString("packagename"));
        holder.dealQuantity.setText("成交量：" + item.getString("dealquantity"));
        holder.dealPrice.setText("成交价：" + item.getString("dealprice"));

        // Stored so onClick can map the tapped view back to its position; rebinding a recycled
        // holder overwrites the old value.
        holder.itemView.setTag(position);
    }

}
