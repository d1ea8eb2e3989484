/*
 * A DefaultLoadMoreView for the given list, built with the parent constructor's third flag set to
 * true.
 */
package com.xu.ydjyapp.PullToRefreshRecycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.xu.library.ptrrv.footer.DefaultLoadMoreView;

/**
 * 列表底部的加载更多视图：进度圈加文字
 */
public class DemoLoadMoreView extends DefaultLoadMoreView {

    public DemoLoadMoreView(Context context, RecyclerView recyclerView) {
        super(context, recyclerView, true);
    }
}
