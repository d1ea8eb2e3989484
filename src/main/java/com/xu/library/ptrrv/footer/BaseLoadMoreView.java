/*
 * Draws a load-more footer under a RecyclerView's last item and keeps it animating. getItemOffsets
 * reserves footerHeight pixels below the last adapter item, and onDrawOver lets drawFooter paint
 * into that space before scheduling a delayed MSG_INVALIDATE. The handler redraws the list only
 * while the last item is still visible, which draws again and schedules the next tick. The loop
 * therefore runs every mDelay milliseconds until the last item scrolls away or detach clears
 * recyclerView.
 */
package com.xu.library.ptrrv.footer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;

import com.xu.library.ptrrv.util.LayoutManagerUtil;

public class BaseLoadMoreView extends RecyclerView.ItemDecoration {

    protected static final int MSG_INVALIDATE = 1;
    /**
     * 加载中文字
     */
    protected String loadingText;
    /**
     * 绘制中间隔时间，加载去的时候需要
     */
    protected long mDelay = 150;
    /**
     * footer视图高度
     */
    protected int footerHeight = 100;

    protected RecyclerView recyclerView;
    protected LayoutManagerUtil layoutHelper;


    public BaseLoadMoreView(Context context, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.layoutHelper = new LayoutManagerUtil();
    }

    public void setLoadingText(String loadingText) {
        this.loadingText = loadingText;
    }

    public String getLoadingText() {
        return loadingText;
    }

    public int getFooterHeight() {
        return footerHeight;
    }

    /**
     * 设置footer的高度
     */
    public void setFooterHeight(int footerHeight) {
        this.footerHeight = footerHeight;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // Dropping any pending tick first keeps at most one MSG_INVALIDATE queued, however often
        // the list is drawn.
        handler.removeMessages(MSG_INVALIDATE);
        drawFooter(c, parent);
        handler.sendEmptyMessageDelayed(MSG_INVALIDATE, mDelay);
    }

    @Override
    public void getItemOffsets(final Rect outRect, int itemPosition, RecyclerView parent) {
        // With an empty adapter lastPosition is -1, which no item position matches, so no space is
        // reserved.
        final int lastPosition = parent.getAdapter().getItemCount() - 1;
        if (itemPosition == lastPosition) {
            outRect.set(0, 0, 0, getFooterHeight());
        }
    }

    protected void drawFooter(Canvas c, RecyclerView parent) {
        // The base class draws nothing of its own; it only offers the canvas to the listener, if
        // one is set.
        if (onDrawListener != null) {
            if (onDrawListener.onDraw(c, parent))
                return;
        }
    }

    /**
     * 控制调用刷新函数，但是只在最后一个条目加载时候刷新一次
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(recyclerView==null || recyclerView.getAdapter() ==null){
                return;
            }
            // The last visible position comes from LayoutManagerUtil; e.g. with 20 items the
            // redraw happens only while position 19 is on screen.
            int lastPosition = recyclerView.getAdapter().getItemCount() - 1;
            if (layoutHelper.findLastVisibleItemPosition(recyclerView.getLayoutManager()) == lastPosition) {//在最后一个
                recyclerView.invalidate();//刷新
            }
        }
    };

    public void setOnDrawListener(OnDrawListener l) {
        onDrawListener = l;
    }

    protected OnDrawListener onDrawListener;

    public void detach() {
        // With recyclerView null the handler returns early, so the next tick does no redraw and
        // the loop ends.
        recyclerView = null;
    }

    public interface OnDrawListener {
        /**
         * @return 返回true 表示拦截
         */
        boolean onDraw(Canvas c, RecyclerView parent);
    }
}
