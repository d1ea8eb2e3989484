/*
 * Lists JSON credit-rating records for a sell company, one row per period, showing its date text
 * and its rating. setItems must supply the list before the adapter is used, since getItemCount
 * reads its size without a check. Rows register no click handling.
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

/**
 * 售电公司信用等级
 */
public class SellCompanyCreditAdapter extends RecyclerView.Adapter<SellCompanyCreditAdapter.CreditViewHolder> {
	private Context context;
	private List<JSONObject> items;

	public SellCompanyCreditAdapter(Context ctx) {
		this.context = ctx;
	}

	public void setItems(List<JSONObject> items) {
		this.items = items;
	}

	@Override
	public CreditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sellcompany_credit_list_item, parent, false);
		return new CreditViewHolder(view);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(final CreditViewHolder holder, final int position) {
		final JSONObject item = items.get(position);

		// The raw "dates" string is shown with "季度" appended; a missing key appears as "null"
		// before the suffix.
		holder.dateView.setText(item.getString("dates") + "季度");

		holder.creditRatingView.setText(item.getString("creditRating"));
	}

	static class CreditViewHolder extends RecyclerView.ViewHolder {

		TextView dateView;
		TextView creditRatingView;

		public CreditViewHolder(View itemView) {
			super(itemView);

			dateView = itemView.findViewById(R.id.tv_1);
			creditRatingView = itemView.findViewById(R.id.tv_2);
		}
	}
}
