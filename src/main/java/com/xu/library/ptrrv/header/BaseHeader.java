/*
 * Stores a header height in pixels for subclasses; on its own this decoration reserves and draws
 * nothing.
 */
package com.xu.library.ptrrv.header;

import android.support.v7.widget.RecyclerView;

/**
 * 头部基类
 */

public class BaseHeader extends RecyclerView.ItemDecoration {


    protected int headerHeight;

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }


}
