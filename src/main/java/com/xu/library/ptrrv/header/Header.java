/*
 * Reserves headerHeight pixels above the item at adapter position 0 and leaves every other item
 * unchanged.
 */
package com.xu.library.ptrrv.header;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;

public class Header extends BaseHeader {
    @Override
    public void getItemOffsets(final Rect outRect, int itemPosition, RecyclerView parent) {
        if (itemPosition == 0) {
            outRect.set(0, headerHeight, 0, 0);
        }
    }
}
