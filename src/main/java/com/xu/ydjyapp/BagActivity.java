/*
 * Shows a paged list of package records fetched over HTTP, with pull-to-refresh and load-more.
 * loadPage sends pageNumber and pageSize, parses total and rows on OkHttp's callback thread, and
 * posts a message to handler, which updates the adapter on the main thread. Which message is sent
 * depends on currentPage when the reply arrives: 0 for the first load, 1 for a refresh, anything
 * higher for load-more. Failures roll currentPage back and post MSG_ERROR.
 */
package com.xu.ydjyapp;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.adapter.BagAdapter;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BagActivity extends BaseActivity {

    private static final int MSG_REFRESH = 0;
    private static final int MSG_LOAD_MORE = 1;
    private static final int MSG_LOAD_FIRST = 2;
    private static final int MSG_ERROR = 102;
    public static final int INITIAL_PAGE = 0; //初始化页
    private static final int PAGE_SIZE = 15; //每页请求15条数据
    /**
     * Static, so the last reply's totals are shared by every instance of this activity; totalPages
     * is recomputed only on a first load or a refresh.
     */
    private static int totalPages;
    private static int totalCount;
    private int currentPage = INITIAL_PAGE;
    private PullToRefreshRecyclerView pullToRefreshView;
    private BagAdapter adapter;
    private List<JSONObject> items;
    public List<JSONObject> rows;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bag;
    }

    @Override
    protected void onTitleText(String titleText) {
    }

    @Override
    protected void initViews() {
        setTitleText("售电公司-包信息");
        rightImage.setVisibility(View.INVISIBLE);
        adapter = new BagAdapter(context, "");
        initList();
    }

    @Override
    protected void loadData() {
        // currentPage is still INITIAL_PAGE here, so this request shows the loading dialog and
        // ends as MSG_LOAD_FIRST, which attaches the adapter.
        loadPage(1);
    }

    private void initList() {
        pullToRefreshView =
                (PullToRefreshRecyclerView) findViewById(R.id.ptrrv_baglist);
        pullToRefreshView.setSwipeEnable(true);
        DemoLoadMoreView loadMoreView = new DemoLoadMoreView(this, pullToRefreshView.getRecyclerView());
        loadMoreView.setLoadingText(getString(R.string.loading));
        loadMoreView.setFooterHeight(100);
        pullToRefreshView.setLayoutManager(new LinearLayoutManager(this));
        pullToRefreshView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                // The page advances before the request; a failed request rolls it back.
                currentPage++;
                loadPage(currentPage);
            }
        });
        pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reset before the request so the reply is handled as MSG_REFRESH, replacing the
                // list rather than appending to it.
                currentPage = 1;
                loadPage(currentPage);
            }
        });
        pullToRefreshView.getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        pullToRefreshView.setLoadMoreFooter(loadMoreView);
    }

    public void loadPage(final int page) {
        // Only the first load, before currentPage reaches 1, shows the blocking dialog; refreshes
        // and load-more rely on the list's own indicators.
        if (currentPage <= INITIAL_PAGE) {
            LoadingDialogHelper.show(this);
        }
        Map<String,String> param = new HashMap<>();
        param.put("companyid", "");
        param.put("packageid", "");
        param.put("pageNumber", String.valueOf(page));
        param.put("pageSize", String.valueOf(PAGE_SIZE));
        HttpHelper.getWithParams(this,"/commission/find/page?", param, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        responseBody = response.body().string();
                        final JSONObject jsonBody = JSON.parseObject(responseBody);
                        // A missing or non-numeric "total" throws; the catch reports it as a failure.
                        totalCount = Integer.parseInt(jsonBody.getString("total"));
                        if (totalCount >= 0) {
                            rows = JSON.parseArray(jsonBody.getString("rows"), JSONObject.class);
                            // The branch follows currentPage, not the page argument, so it
                            // reflects the state at the moment the reply arrives.
                            if (currentPage == INITIAL_PAGE)
                                handler.sendEmptyMessageDelayed(MSG_LOAD_FIRST, 0);
                            else if (currentPage == 1){
                                handler.sendEmptyMessageDelayed(MSG_REFRESH, 0);
                            }else {
                                handler.sendEmptyMessageDelayed(MSG_LOAD_MORE, 0);
                            }
                        }
                    } catch (Exception e) {
                        // Parse errors and HTTP errors both go through onFailure, so they get the
                        // same rollback and error message; the body is still closed below.
                        onFailure(call, new IOException(e));
                    }
                } else {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }
            @Override
            public void onFailure(Call call, IOException e) {
                // Dismisses the dialog only in the first-load state, matching when loadPage showed
                // it.
                if (currentPage <= INITIAL_PAGE) {
                    LoadingDialogHelper.dismiss(context);
                }
                // A failed load-more gives its page back, so the next one asks for it again.
                if (page > 1) {
                    currentPage = page - 1;
                }
                Message errMessage = new Message();
                errMessage.what = MSG_ERROR;
                errMessage.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(errMessage);
            }
        });
    }
    
    /**
     * Created with the activity, so it handles messages on the main thread, where the views and
     * adapter are updated.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH:
                    // The list takes the new rows as they are, dropping everything loaded before.
                    items = rows;
                    adapter.setItems(items);
                    //通知子View展示下拉刷新
                    pullToRefreshView.addHeaderView(View.inflate(context, R.layout.pull_header, null));
                    adapter.notifyDataSetChanged();
                    pullToRefreshView.setOnRefreshComplete();//刷新完成，收齐RecyclerView.ItemDecoration加入的Header
                    pullToRefreshView.onFinishLoading(true, false);
                    //完成刷新后，currentPage还原成1
                    totalPages = (int) Math.ceil(((double) totalCount) / PAGE_SIZE);
                    currentPage = 1;
                    break;
                case MSG_LOAD_MORE:
                    // A page past the last one, e.g. page 4 of 3, appends nothing, shows the
                    // no-more-data toast and passes false instead of true to onFinishLoading.
                    if (totalPages < currentPage) {
                        ToastUtils.showToastRes(context, R.string.nomoredata);
                        pullToRefreshView.onFinishLoading(false, false);
                    } else {
                        // items is the same list object as the first page's rows, so each later
                        // page's rows are appended to it in place.
                        items.addAll(rows);
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                        pullToRefreshView.onFinishLoading(true, false);
                    }
                    break;
                case MSG_LOAD_FIRST:
                    items = rows;
                    adapter.setItems(items);
                    // Only the first load sets the adapter on the view; later loads just notify it
                    // of changes.
                    pullToRefreshView.setAdapter(adapter);
                    //通知子View展示下拉刷新
                    pullToRefreshView.addHeaderView(View.inflate(context, R.layout.pull_header, null));
                    pullToRefreshView.onFinishLoading(true, false);
                    // Closes the dialog that loadPage opened for this first request.
                    LoadingDialogHelper.dismiss(context);
                    totalPages = (int) Math.ceil(((double) totalCount) / PAGE_SIZE);
                    currentPage = 1;
                    break;
                case MSG_ERROR:
                    // Clears both the refresh and the load-more state, whichever one the failed
                    // request came from, before showing the server error text.
                    pullToRefreshView.setOnRefreshComplete();
                    pullToRefreshView.onFinishLoading(true, false);
                    ToastUtils.showToast(context, msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };
}
