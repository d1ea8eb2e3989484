/*
 * Lists JSON settlement records; each row shows a name and labelled node time, status, quantity,
 * amount and contact fields. setItems must supply the list before use, since getItemCount reads
 * its size directly. onCreateViewHolder makes the adapter the click handler of every row, and
 * onBindViewHolder tags each row with its position. onClick then passes that position to the
 * listener from setOnItemClickListener.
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

public class SettlementAdapter extends RecyclerView.Adapter<SettlementAdapter.ViewHolder> implements View.OnClickListener {

	private Context context;
	private List<JSONObject> items;

	public void setItems(List<JSONObject> items) {
		this.items = items;
	}

	public SettlementAdapter(Context ctx) {
		this.context = ctx;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settlement_list_item, parent, false);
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
		holder.nameView.setText(item.getString("name"));
		holder.pointTimeView.setText("节点时间：" + item.getString("pointdata"));
		holder.pointView.setText("所处节点：" + item.getString("status"));
		// Quantity and amount are shown as raw strings between fixed prefix and unit text, with no
		// number formatting. An absent key appears as "null".
		holder.quantityView.setText("结算电量：" + item.getString("quantity") + "万千万时");
		holder.amountView.setText("结算合计：" + item.getString("amount") + "元");
		holder.contactView.setText("联 系 人：" + item.getString("linkman"));

		// onClick casts this tag back to Integer, so the reported position is the one from the
		// row's latest bind.
		holder.itemView.setTag(position);
	}


	@Override
	public void onClick(View view) {
		// When no listener is registered, the click is ignored.
		if (itemClickListener != null) {
			itemClickListener.onItemClick(view, (Integer) view.getTag());
		}
	}

	/**
	 * Null until setOnItemClickListener is called; a later call replaces it, and passing null
	 * stops click delivery.
	 */
	private OnItemClickListener itemClickListener = null;//声明点击事件接口

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public TextView nameView;
		public TextView pointTimeView;
		public TextView pointView;
		public TextView quantityView;
		public TextView amountView;
		public TextView contactView;

		public ViewHolder(View itemView) {
			super(itemView);

			nameView = itemView.findViewById(R.id.tv_jsdlc);
			pointTimeView = itemView.findViewById(R.id.tv_jdsj);
			pointView = itemView.findViewById(R.id.tv_jsdjd);
			quantityView = itemView.findViewById(R.id.tv_jsddl);
			amountView = itemView.findViewById(R.id.tv_jsdhj);
			contactView = itemView.findViewById(R.id.tv_jdlxr);
		}
	}

	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	//创建监听接口
	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}
}
