/*
 * Lists entrustment relationships whose columns depend on an entrustType code fixed at
 * construction. Codes "1" and "2" show a department name, codes "3" and "4" show a user name and
 * code, and codes "2" and "4" add an end time. Rows come from entrust_list_item, alternate their
 * background color by position, and carry their position in the view tag. The adapter is the click
 * listener for every row and hands that tag to an optional OnItemClickListener. setItems must
 * supply the list before the adapter is attached.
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
import com.xu.ydjyapp.model.CurrentUser;

import java.util.List;

public class EntrustAdapter extends RecyclerView.Adapter<EntrustAdapter.ViewHolder> implements View.OnClickListener {
    private List<JSONObject> items;
    private Context context;
    private String userType;
    /**
     * Compared with the strings "1" to "4" in bindData; any other value sets no text at all.
     */
    private String entrustType;
    private OnItemClickListener itemClickListener = null;

    @Override
    public void onBindViewHolder(EntrustAdapter.ViewHolder holder, int position) {
        bindData(holder, position);
    }

    @Override
    public EntrustAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
    }

    public EntrustAdapter(Context context, String entrustType) {
        this.context = context;
        this.userType = CurrentUser.getInstance().getTypeCode();
        this.entrustType = entrustType;
    }

    public EntrustAdapter.ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.entrust_list_item, parent, false);
        EntrustAdapter.ViewHolder holder = new EntrustAdapter.ViewHolder(inflate);
        inflate.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored before setOnItemClickListener is called, or after it has been given
        // null.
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

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView codeText;
        public TextView beginTimeText;
        public TextView endTimeText;
        public ViewGroup contentLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            codeText = (TextView) itemView.findViewById(R.id.tv_1);
            beginTimeText = (TextView) itemView.findViewById(R.id.tv_2);
            endTimeText = (TextView) itemView.findViewById(R.id.tv_3);
            contentLayout = (ViewGroup) itemView.findViewById(R.id.ll_content);
        }
    }

    public void bindData(EntrustAdapter.ViewHolder holder, int position) {
        JSONObject item = items.get(position);

        // Fields hidden with GONE in one branch are never made visible again. This holds because
        // entrustType does not change after construction, so all rows take the same branch and
        // show the same set of fields.
        if (entrustType.equals("1")) {
            holder.nameText.setText("供电局名称：" + item.getString("departName"));
            holder.codeText.setVisibility(View.GONE);
            holder.beginTimeText.setText("委托开始时间：" + item.getString("begDT"));
            holder.endTimeText.setVisibility(View.GONE);
        } else if (entrustType.equals("2")) {
            // Code "2" differs from "1" only in its label and in showing endDT as an end time.
            holder.nameText.setText("售电公司名称：" + item.getString("departName"));
            holder.codeText.setVisibility(View.GONE);
            holder.beginTimeText.setText("委托开始时间：" + item.getString("begDT"));
            holder.endTimeText.setText("委托结束时间：" + item.getString("endDT"));
        } else if (entrustType.equals("3")) {
            // Codes "3" and "4" identify the party by accountName and accountid instead of
            // departName, and "4" also shows endDT.
            holder.nameText.setText("用户名称：" + item.getString("accountName"));
            holder.codeText.setText("用户代码：" + item.getString("accountid"));
            holder.beginTimeText.setText("委托开始时间：" + item.getString("begDT"));
            holder.endTimeText.setVisibility(View.GONE);
        } else if (entrustType.equals("4")) {
            holder.nameText.setText("用户名称：" + item.getString("accountName"));
            holder.codeText.setText("用户代码：" + item.getString("accountid"));
            holder.beginTimeText.setText("委托开始时间：" + item.getString("begDT"));
            holder.endTimeText.setText("委托结束时间：" + item.getString("endDT"));
        }

        // Odd positions get list_item_bg_color and even ones white, so positions 0, 1, 2 show
        // white, tinted, white; both branches set a color, so recycled holders do not keep a stale
        // background.
        if (position % 2 == 1) {
            holder.contentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_bg_color));
        } else {
            holder.contentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        // onClick casts this tag back to Integer to report the tapped position.
        holder.itemView.setTag(position);
    }

}
