/*
 * Shows a list of attachment JSON objects as file names in a RecyclerView and starts a download
 * flow when a name is tapped. The owner supplies the list through setItems before the view asks
 * for item counts, since getItemCount reads items directly. onCreateViewHolder inflates
 * attach_item and caches its name TextView. onBindViewHolder strips the filename prefix, shows the
 * rest, and wires a per-row tap handler that builds a FileDownloader from the row's id.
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
import com.xu.ydjyapp.util.FileDownloader;

import java.util.List;

public class AttachAdapter extends RecyclerView.Adapter<AttachAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * Supplied by setItems and read on every count and bind; it must be set before the adapter is
     * attached, because getItemCount calls size() on it without a null check.
     */
    private List<JSONObject> items;
    private Context context;

    @Override
    public void onBindViewHolder(AttachAdapter.ViewHolder holder, int position) {
        bindData(holder, position);
    }

    @Override
    public AttachAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
    }

    public AttachAdapter(Context context) {
        this.context = context;
    }

    public AttachAdapter.ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.attach_item, parent, false);
        AttachAdapter.ViewHolder holder = new AttachAdapter.ViewHolder(inflate);
        inflate.setOnClickListener(this);
        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView fileName;

        public ViewHolder(View itemView) {
            super(itemView);
            fileName = (TextView) itemView.findViewById(R.id.tv_fname);
        }
    }

    public void bindData(AttachAdapter.ViewHolder holder, final int position) {
        // If the filename has no full-width colon, indexOf returns -1 and the substring starts at
        // 0, so the whole name is shown; for "附件：a.pdf" only "a.pdf" remains.
        final JSONObject item = items.get(position);
        // Display name is the part after the full-width colon
        final String fileName = item.getString("filename").substring(item.getString("filename").indexOf("：") + 1);
        holder.fileName.setText(fileName);

        // The listener sits on the name TextView rather than on the row, so only taps on the name
        // start a download; item and fileName are captured as finals, so each row's handler uses
        // its own values.
        holder.fileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new downloader is built on each tap from the captured row id; the url is a
                // relative path carrying the id as fileId, and the display name is reused as the
                // file name.
                FileDownloader downloader = new FileDownloader(context);
                downloader.setUrl("userFile/download?fileId=" + item.getString("id"));
                downloader.setFileName(fileName);
                downloader.showConfirmDialog();
            }
        });

        holder.itemView.setTag(position);
    }

    @Override
    public void onClick(View v) {

    }
}
