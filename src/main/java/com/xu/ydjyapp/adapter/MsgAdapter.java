/*
 * Shows a list of JSON message records as time and title rows; tapping a row's content area opens
 * MessageShowActivity for that record's id. setItems must run before getItemCount is called,
 * because the list size is read without a check.
 */
package com.xu.ydjyapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.MessageShowActivity;
import com.xu.ydjyapp.R;

import java.util.List;

public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.MsgViewHolder> {

	private Context context;
	private List<JSONObject> items;

	public MsgAdapter(Context ctx) {
		this.context = ctx;
	}

	public void setItems(List<JSONObject> items) {
		this.items = items;
	}

	@Override
	public MsgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_list_item, parent, false);
		return new MsgViewHolder(view);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(MsgViewHolder holder, final int position) {
		final JSONObject item = items.get(position);
		holder.timeView.setText(item.getString("releaseTime"));
		holder.titleView.setText(item.getString("title"));
		// A new listener is set on each bind, so a recycled row always opens the item it now
		// shows. The captured item's "id" is passed to MessageShowActivity.start with the tapped
		// view's context.
		holder.contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageShowActivity.start(v.getContext(), item.getString("id"));
			}
		});
	}

	static class MsgViewHolder extends RecyclerView.ViewHolder {

		TextView timeView;
		TextView titleView;

		ViewGroup contentLayout;

		public MsgViewHolder(View itemView) {
			super(itemView);

			timeView = itemView.findViewById(R.id.tv_msgTime);
			titleView = itemView.findViewById(R.id.tv_msgTit);

			contentLayout = itemView.findViewById(R.id.ll_content);
		}
	}

}
