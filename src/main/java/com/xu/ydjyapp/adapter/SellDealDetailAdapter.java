/*
 * Lists JSON deal records for a sell company, building each row's title from the date type and
 * date value passed to the constructor. Row text and visibility are set only for users whose
 * CurrentUser type code is "9". Alternate-row shading and the position tag are applied to every
 * row. setItems must supply the list before getItemCount is called. Rows route clicks to the
 * adapter's onClick, which takes no action.
 */
package com.xu.ydjyapp.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.util.CommonUtils;

import java.util.List;

public class SellDealDetailAdapter extends RecyclerView.Adapter<SellDealDetailAdapter.ViewHolder>
		implements View.OnClickListener {

	private Context context;
	private List<JSONObject> items;

	// 查询日期类型：year 年； month 月；day 日
	private String dateType;
	private String dealKey;
	private String dateValue;

	/**
	 * dateType must be non-null, since onBindViewHolder calls equals on it for every row.
	 * dateValue is inserted into the month and day titles.
	 */
	public SellDealDetailAdapter(Context ctx, String dateType, String dealKey, String dateValue) {
		this.context = ctx;

		this.dateType = dateType;
		this.dealKey = dealKey;
		this.dateValue = dateValue;
	}

	public void setItems(List<JSONObject> items) {
		this.items = items;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selldealdetail_list_item, parent, false);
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
		// The title stays empty when dateType is none of "year", "month" or "day".
		String title = "";

		// A "year" title is the buyer name alone. "month" and "day" both add dateValue and a fixed
		// suffix, so buyer "A" with dateValue "X" gives "A X交易信息".
		if (dateType.equals("year")) {
			title = item.getString("buyName");
		} else if (dateType.equals("month")) {
			title = String.format("%s %s交易信息", item.getString("buyName"), dateValue);
		} else if (dateType.equals("day")) {
			title = String.format("%s %s交易信息", item.getString("buyName"), dateValue);
		}


		// Rows are filled and the declare layout and ratio are hidden only when the user's type code
		// is "9". For other users none of these views are set here.
		if (CurrentUser.getInstance().getTypeCode().equals("9")) {
			holder.quantityView.setText("成交电量：" + item.getString("quantity"));
			// The value returned by CommonUtils.parseFloatSafe is printed with four decimal
			// places, so 0.35 shows as "0.3500".
			holder.priceView.setText("成交电价：" + String.format("%.4f", CommonUtils.parseFloatSafe(item.getString("buyPrice"))));

			holder.dateTitleView.setText(title);

			holder.declareLayout.setVisibility(View.GONE);
			holder.dealRatioView.setVisibility(View.GONE);

		}

		// Odd positions get list_item_bg_color and even positions get white. Both branches run for
		// every user, so shading is correct even on rows whose text is left unset.
		if (position % 2 == 1) {
			holder.contentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_bg_color));
		} else {
			holder.contentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
		}

		holder.itemView.setTag(position);
	}

	@Override
	public void onClick(View view) {
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public TextView dateTitleView;

		public TextView quantityView; // 成交电量
		public TextView priceView; // 成交电价

		public LinearLayout declareLayout;
		public TextView declareQuantityView; // 申报电量
		public TextView declarePriceView; // 申报电价
		public TextView dealRatioView; // 成交比例

		public ViewGroup contentLayout;

		public ViewHolder(View itemView) {
			super(itemView);

			dateTitleView = itemView.findViewById(R.id.tv_daytit);

			quantityView = itemView.findViewById(R.id.tv_cjdl);
			priceView = itemView.findViewById(R.id.tv_cjdj);

			declareLayout = itemView.findViewById(R.id.ll_sb);
			declareQuantityView = itemView.findViewById(R.id.tv_sbdl);
			declarePriceView = itemView.findViewById(R.id.tv_sbdj);
			dealRatioView = itemView.findViewById(R.id.tv_cjbl);

			contentLayout = itemView.findViewById(R.id.ll_content);
		}
	}
}
