/*
 * Feeds a list widget one text row per entry, reading each row's text either from the "val" key of
 * a list of JSON objects or from a plain string array. The constructor that is called decides the
 * source: it stores only that source and sets the mode that getCount and getView check.
 */
package com.xu.ydjyapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.R;

import java.util.List;

public class TextListAdapter extends BaseAdapter {
    private List<JSONObject> items;
    private String[] labels;
    private Context context;
    private int mode;       // 1-使用JSON列表数据源 2-使用数组数据源

    public TextListAdapter(Context context, List<JSONObject> items) {
        this.context = context;
        this.items = items;
        mode = 1;
    }

    public TextListAdapter(Context context, String[] labels) {
        this.context = context;
        this.labels = labels;
        mode = 2;
    }
    @Override
    public int getCount() {
        // The count comes only from the source chosen by the constructor, because the other field
        // stays null and reading it would throw a NullPointerException.
        if (mode == 1)
            return items.size();
        else
            return labels.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so the layout is inflated only when the list has no
        // spare row to hand over.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.textview_list_item, parent, false);
        }

        // ViewFinder keeps the found views in the row's tag, so findViewById runs once per row
        // view rather than once per bind.
        TextView tv1 = ViewFinder.findCachedView(convertView, R.id.text1);

        if (mode == 1) {
            JSONObject item = items.get(position);
            tv1.setText(item.getString("val"));
        } else {
            tv1.setText(labels[position]);
        }

        return convertView;
    }
}
