/*
 * Wraps a RecyclerView in pull-to-refresh and adds paging, an empty view and a single header. The
 * constructor places the list in a FrameLayout, where the empty and header views are stacked over
 * it. A scroll listener moves the header with the list and calls checkLoadMore, which asks the
 * PagingableListener for the next page once the last item is visible. It then holds isLoading
 * until the caller reports back through onFinishLoading, which also records hasMoreItems and shows
 * or hides the footer decoration. An adapter observer keeps the empty view in step with the item
 * count.
 */
package com.xu.library.ptrrv;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xu.library.ptrrv.footer.BaseLoadMoreView;
import com.xu.library.ptrrv.header.Header;
import com.xu.library.ptrrv.util.LayoutManagerUtil;

/**
 * 下拉刷新、上拉加载更多的RecyclerView。
 * A SwipeRefreshLayout around a FrameLayout that holds the RecyclerView, the empty view and the header view.
 */
public class PullToRefreshRecyclerView extends SwipeRefreshLayout {

    private FrameLayout rootLayout;
    private RecyclerView recyclerView;
    private View emptyView;
    private View headerView;
    private Header header = new Header();
    private BaseLoadMoreView loadMoreFooter;
    private PagingableListener pagingableListener;
    private LayoutManagerUtil layoutManagerUtil = new LayoutManagerUtil();

    /**
     * 是否正在加载更多
     */
    private boolean isLoading;
    /**
     * 是否还有更多数据，onFinishLoading设置
     */
    private boolean hasMoreItems;

    /**
     * Refreshes the empty view on onChanged, the callback that notifyDataSetChanged raises.
     */
    private RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }
    };

    public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootLayout = new FrameLayout(context);
        recyclerView = new RecyclerView(context);
        rootLayout.addView(recyclerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(rootLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // headerView is null until addHeaderView runs. The scroll offset is the distance
                // scrolled from the top, so a 120px scroll moves the header 120px up, keeping it
                // over the space that Header reserves above the first item.
                if (headerView != null) {
                    //header跟随列表滚动
                    headerView.setTranslationY(-view.computeVerticalScrollOffset());
                }
                // Runs on every scroll callback; the guards in checkLoadMore limit this to one
                // request per page.
                checkLoadMore();
            }
        });
    }

    /**
     * 下拉时先判断列表能否继续上滑
     */
    @Override
    public boolean canChildScrollUp() {
        // SwipeRefreshLayout starts a pull only when this returns false, that is, when the list is
        // already at its top.
        return recyclerView.canScrollVertically(-1);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setSwipeEnable(boolean enable) {
        setEnabled(enable);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // The old adapter is unregistered first, so it stops driving the empty view once it is
        // replaced.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().unregisterAdapterDataObserver(emptyObserver);
        }
        recyclerView.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        // Applies the empty state at once, because attaching an adapter raises no onChanged.
        updateEmptyView();
    }

    /**
     * 没有数据时显示的视图
     */
    public void setEmptyView(View view) {
        // Only one empty view is kept; an earlier one is removed before the new one is layered
        // over the list.
        if (emptyView != null) {
            rootLayout.removeView(emptyView);
        }
        emptyView = view;
        rootLayout.addView(emptyView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        updateEmptyView();
    }

    /**
     * 添加头部视图，只保留一个，再次添加时替换原来的
     */
    public void addHeaderView(View view) {
        if (headerView != null) {
            rootLayout.removeView(headerView);
        }
        headerView = view;
        rootLayout.addView(headerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measures the header now so its height is known before layout. Before the first layout
        // getWidth is 0, so the width is left UNSPECIFIED; the height is always unspecified.
        headerView.measure(MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 0),
                getWidth() > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Header reserves this height above the first item; it is read only here, when the header
        // is added.
        header.setHeaderHeight(headerView.getMeasuredHeight());
        //Header在第一个条目上方留出header的高度
        recyclerView.removeItemDecoration(header);
        // Removing it first keeps a repeated addHeaderView from adding the same decoration twice.
        recyclerView.addItemDecoration(header);
        // Places a new header at the list's current scroll position instead of waiting for the
        // next scroll.
        headerView.setTranslationY(-recyclerView.computeVerticalScrollOffset());
    }

    public void setLoadMoreFooter(BaseLoadMoreView loadMoreView) {
        loadMoreFooter = loadMoreView;
    }

    public void setPagingableListener(PagingableListener listener) {
        pagingableListener = listener;
    }

    /**
     * 刷新完成，停止刷新动画
     */
    public void setOnRefreshComplete() {
        // Only stops the spinner; isLoading and hasMoreItems are untouched.
        setRefreshing(false);
    }

    /**
     * 加载完成
     *
     * @param hasMoreItems     是否还有更多数据，false时不再加载更多
     * @param needSetSelection 调用方都传false，这里不用
     */
    public void onFinishLoading(boolean hasMoreItems, boolean needSetSelection) {
        // hasMoreItems starts false, so no page is requested until onFinishLoading(true, …) has
        // run once.
        this.hasMoreItems = hasMoreItems;
        // The footer decoration is always removed first, so it is present at most once and is gone
        // when no pages remain.
        if (loadMoreFooter != null) {
            //还有更多数据时在最后一个条目下面显示footer
            recyclerView.removeItemDecoration(loadMoreFooter);
            if (hasMoreItems) {
                recyclerView.addItemDecoration(loadMoreFooter);
            }
        }
        // Clearing isLoading lets the next scroll to the end request another page.
        isLoading = false;
    }

    /**
     * 最后一个条目可见并且还有更多数据时，加载下一页
     */
    private void checkLoadMore() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // No request without a listener, while one is outstanding, after the last page, or for a
        // missing or empty adapter.
        if (pagingableListener == null || isLoading || !hasMoreItems || adapter == null
                || adapter.getItemCount() == 0) {
            return;
        }
        // With 20 items, paging starts when position 19 is the last one visible. A layout manager
        // that LayoutManagerUtil cannot read gives -1, which never matches.
        if (layoutManagerUtil.findLastVisibleItemPosition(recyclerView.getLayoutManager()) == adapter.getItemCount() - 1) {
            // Set before the callback, so a scroll during the request cannot start a second one.
            isLoading = true;
            pagingableListener.onLoadMoreItems();
        }
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            emptyView.setVisibility(adapter == null || adapter.getItemCount() == 0 ? VISIBLE : GONE);
        }
    }

    /**
     * 加载更多的回调
     */
    public interface PagingableListener {
        /**
         * Called from the scroll listener. The implementer loads the next page and must then call
         * onFinishLoading; otherwise isLoading stays set and paging stops.
         */
        void onLoadMoreItems();
    }
}
