/*
 * Shows a list of JSON message records, each row filling time, type and title text and colouring
 * the type text by the record's read flag. The caller must hand in the list with setItems before
 * the adapter is used, because getItemCount reads its size without a null check. One adapter-wide
 * click handler is attached to every inflated row. onBindViewHolder stores the row's position as
 * the view tag, and onClick reads that tag back and forwards it to the listener registered through
 * setOnItemClickListener.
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

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder>
		implements View.OnClickListener {

	private Context context;
	private List<JSONObject> items;

	public MessageAdapter(Context ctx) {
		this.context = ctx;
	}

	public void setItems(List<JSONObject> items) {
		this.items = items;
	}

	@Override
	public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_list_item, parent, false);
		MessageViewHolder vh = new MessageViewHolder(view);
		// The adapter itself handles clicks for every row, so click routing is set once per
		// inflated view rather than on each bind.
		view.setOnClickListener(this);
		return vh;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(final MessageViewHolder holder, final int position) {
		final JSONObject item = items.get(position);
		holder.timeView.setText(item.getString("releaseTime"));
		holder.typeView.setText(item.getString("type"));
		holder.titleView.setText(item.getString("title"));

		// Checks containsKey first so a row without "read" shows the layout's blue type colour;
		// only the value "1" turns it to the default colour.
		if (item.containsKey("read") && item.getString("read").equals("1")) {
			holder.typeView.setTextColor(context.getResources().getColor(R.color.textcolor_default));
		} else {
			holder.typeView.setTextColor(context.getResources().getColor(R.color.blue));
		}

		// onClick casts this tag to Integer, so a row is only clickable after it has been bound,
		// and the position reported is the one stored at the latest bind.
		holder.itemView.setTag(position);
	}

	@Override
	public void onClick(View view) {
		// While no listener is registered, clicks are ignored.
		if (itemClickListener != null) {
			itemClickListener.onItemClick(view, (Integer) view.getTag());
		}
	}

	/**
	 * Stays null until setOnItemClickListener is called; a later call replaces it.
	 */
	private MessageAdapter.OnItemClickListener itemClickListener = null;//声明点击事件接口

	static class MessageViewHolder extends RecyclerView.ViewHolder {

		TextView timeView;
		TextView typeView;
		TextView titleView;
		TextView extraTextView;

		ViewGroup contentLayout;

		public MessageViewHolder(View itemView) {
			super(itemView);

			timeView = itemView.findViewById(R.id.tv_msgTime);
			typeView = itemView.findViewById(R.id.tv_msgType);
			titleView = itemView.findViewById(R.id.tv_msgTit);

			contentLayout = itemView.findViewById(R.id.ll_content);
		}
	}

	public void setOnItemClickListener(MessageAdapter.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	//创建监听接口
	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}
}
