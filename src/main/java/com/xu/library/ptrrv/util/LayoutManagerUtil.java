/*
 * Finds the last visible adapter position for linear and grid layout managers; any other manager,
 * or null, gives -1.
 */
package com.xu.library.ptrrv.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * 根据不同的LayoutManager找出最后一个可见条目的位置
 */
public class LayoutManagerUtil {

    /**
     * @return 最后一个可见条目的位置，找不到时返回-1
     */
    public int findLastVisibleItemPosition(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            // GridLayoutManager extends LinearLayoutManager
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return -1;
    }
}
