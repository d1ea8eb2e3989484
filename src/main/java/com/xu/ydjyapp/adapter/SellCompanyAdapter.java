/*
 * Lists sell-company JSON records as numbered rows showing deposit status, credit rating and
 * participation, with alternate rows shaded. setItems must supply the list before use, because
 * getItemCount reads its size directly. Every inflated row routes clicks to the adapter's onClick.
 * onClick reads the position stored as the view tag during bind and passes it to the listener set
 * by setOnItemClickListener.
 */
package com.xu.ydjyapp.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.R;

import java.util.List;

public class SellCompanyAdapter extends RecyclerView.Adapter<SellCompanyAdapter.ViewHolder>
		implements View.OnClickListener {
	private Context context;
	private List<JSONObject> items;

	public SellCompanyAdapter(Context ctx) {
		this.context = ctx;
	}

	public void setItems(List<JSONObject> items) {
		this.items = items;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sellcompany_list_item, parent, false);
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
		// Numbering is one-based: position 0 shows as "1. " followed by the name, and position 4
		// as "5. ".
		holder.nameView.setText(String.valueOf(position + 1) + ". " + item.getString("name"));

		// The arrow shows only when depositValue is exactly "是". Every item must carry
		// depositValue, since equals is called on it. The GONE branch hides the arrow again on a
		// recycled row.
		if (item.getString("depositValue").equals("是")) {
			holder.arrowImage.setVisibility(View.VISIBLE);
		} else {
			holder.arrowImage.setVisibility(View.GONE);
		}

		// 是否交保证金
		holder.depositView.setText(item.getString("depositValue"));

		// When the "creditRating" key is absent, the label ends in "--" instead of a value.
		if (item.containsKey("creditRating"))
		{
			holder.creditRatingView.setText("信用等级：" + item.getString("creditRating"));
		}
		else
		{
			holder.creditRatingView.setText("信用等级：--");
		}
		
		holder.participationView.setText(item.getString("participation"));

		// Odd positions get list_item_bg_color and even positions get white, and both are set
		// explicitly so recycled rows are recoloured.
		if(position % 2 == 1){
			holder.contentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_bg_color));
		}else{
			holder.contentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
		}

		// This tag is read back as an Integer in onClick, so a click reports the position from
		// that row's most recent bind.
		holder.itemView.setTag(position);
	}

	@Override
	public void onClick(View view) {
		// Clicks are dropped while no listener is set.
		if (itemClickListener != null) {
			itemClickListener.onItemClick(view, (Integer) view.getTag());
		}
	}

	private OnItemClickListener itemClickListener = null;//声明点击事件接口

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public TextView nameView;
		public TextView depositView;
		public TextView creditRatingView;
		public TextView participationView; // 参与情况
		public ImageView arrowImage;

		public ViewGroup contentLayout;

		public ViewHolder(View itemView) {
			super(itemView);

			nameView = itemView.findViewById(R.id.tv_tit);
			depositView = itemView.findViewById(R.id.tv_1);
			creditRatingView = itemView.findViewById(R.id.tv_2);
			participationView = itemView.findViewById(R.id.tv_3);
			
			arrowImage = itemView.findViewById(R.id.iv_right);

			contentLayout = itemView.findViewById(R.id.ll_content);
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
