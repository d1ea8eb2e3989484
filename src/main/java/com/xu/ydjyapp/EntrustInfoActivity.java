/*
 * Shows a paged list of commission records for the current user, fetched 15 at a time from a
 * server path chosen by the user's type code. loadData asks for page 1, pull-to-refresh asks for
 * page 1 again, and scrolling to the end asks for the next page. Each HTTP callback stores the
 * parsed total and rows in fields and posts a message to a Handler, which then installs, replaces
 * or extends the list. currentPage ties these steps together: it decides whether the loading
 * dialog shows, picks the handler branch, and is rolled back when a page fails.
 */
package com.xu.ydjyapp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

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
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.adapter.EntrustAdapter;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntrustInfoActivity extends BaseActivity{
    /**
     * Static, so every instance of this activity shares it; it is set from the "total" field of
     * each response and the handler reads it to compute totalPages.
     */
    private static int totalCount;
    private String userRole;
    private EntrustAdapter adapter;
    private List<JSONObject> items;
    private PullToRefreshRecyclerView pullRefreshList;
    /**
     * Stays 0 until the first page arrives, then holds the page last asked for; the callbacks read
     * it, not their own pageNo, to pick the handler message.
     */
    private int currentPage = INITIAL_PAGE;
    private static final int MSG_REFRESH = 0;
    private static final int MSG_LOAD_MORE = 1;
    private static final int MSG_INIT = 2;
    private static final int MSG_ERROR = 102;
    /**
     * Recomputed on the first load and on each refresh; load-more stops once currentPage goes past
     * it.
     */
    private static int totalPages;
    /**
     * Rows of the latest response, written by the HTTP callback and read by the handler; each new
     * response replaces the reference.
     */
    public List<JSONObject> rows;
    private String requestPath;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_entrust_info;
    }

    @Override
    protected void onTitleText(String titleText) {
    }

    @Override
    protected void initViews() {
        userRole = CurrentUser.getInstance().getTypeCode();
        setTitleText("用户委托信息");
        rightImage.setVisibility(View.INVISIBLE);

        // Type codes "6" and "9" each pick both the endpoint and the adapter's mode string.
        if(userRole.equals("6")) {
            requestPath = "/commission/find3?";
            adapter = new EntrustAdapter(context,"3");
        }else if(userRole.equals("9")){
            requestPath = "/commission/find4?";
            adapter = new EntrustAdapter(context,"4");
        }else {
            // Any other type code leaves requestPath, adapter and the list unset and skips
            // initList.
            return;
        }
        initList();
    }

    @Override
    protected void loadData() {
        // INITIAL_PAGE + 1 is page 1; currentPage is still 0 here, so the dialog shows and the
        // reply is handled as MSG_INIT.
        loadEntrustPage(INITIAL_PAGE + 1);
    }

    private void initList() {
        //获取控件
        pullRefreshList = (PullToRefreshRecyclerView) findViewById(R.id.ptrrv_Entrustlist3);

        pullRefreshList.setSwipeEnable(true);
        DemoLoadMoreView loadMoreView = new DemoLoadMoreView(this, pullRefreshList.getRecyclerView());
        loadMoreView.setLoadingText(getString(R.string.loading));
        loadMoreView.setFooterHeight(100);
        pullRefreshList.setLayoutManager(new LinearLayoutManager(this));

        // 上拉加载更多
        pullRefreshList.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                // The page number is advanced before the request; a failed request rolls it back.
                currentPage = currentPage + 1;
                loadEntrustPage(currentPage);
            }
        });
        pullRefreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With currentPage at 1, the reply is handled as MSG_REFRESH and replaces the
                // list.
                currentPage = 1;
                loadEntrustPage(currentPage);
            }
        });

        // 加下划线
        pullRefreshList.getRecyclerView().addItemDecoration(new DividerItemDecoration(
                this, LinearLayoutManager.VERTICAL));
        pullRefreshList.setLoadMoreFooter(loadMoreView);
    }

    public void loadEntrustPage(int pageNo) {
        // Only the first load, while currentPage is still 0, shows the blocking dialog; refresh
        // and load-more use the list's own indicators.
        if (currentPage <=0 ) {
            LoadingDialogHelper.show(this);
        }
        /**公共参数*/
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("pageNumber", String.valueOf(pageNo));
        requestParams.put("pageSize", String.valueOf(PAGE_SIZE));

        HttpHelper.getWithParams(this, requestPath, requestParams, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (currentPage <=0 ) {
                    LoadingDialogHelper.dismiss(context);
                }
                // A failed load-more gives its page back, so the next one asks for it again.
                if (pageNo > 1) {
                    // Example: load-more raised currentPage from 2 to 3 and page 3 failed, so
                    // currentPage drops back to 2 and the next scroll asks for page 3 again. A
                    // failed page 1 leaves currentPage unchanged.
                    currentPage = pageNo - 1;
                }
                Message message = new Message();
                message.what = MSG_ERROR;
                message.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        responseBody = response.body().string();
                        JSONObject jsonResponse = JSON.parseObject(responseBody);
                        // The total arrives as a string; a missing or non-numeric value throws and
                        // ends in onFailure through the catch below.
                        totalCount = Integer.parseInt(jsonResponse.getString("total"));
                        if (totalCount >= 0) {
                            rows = JSON.parseArray(jsonResponse.getString("rows"), JSONObject.class);

                            // 0: 首次加载, 1: 刷新, 其余: 加载更多
                            if (currentPage == INITIAL_PAGE){
                                // A zero delay still hands rows and totalCount to the handler,
                                // which changes the views on its own thread.
                                handler.sendEmptyMessageDelayed(MSG_INIT, 0);
                            }else if ( currentPage == INITIAL_PAGE + 1){
                                handler.sendEmptyMessageDelayed(MSG_REFRESH, 0);
                            }else {
                                handler.sendEmptyMessageDelayed(MSG_LOAD_MORE, 0);
                            }
                        }
                    } catch (Exception e) {
                        onFailure(call, new IOException(e));
                    }
                } else {
                    // A non-2xx status counts as a failure, with the status code in the exception
                    // message.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }

                // Runs after every outcome, including the failure paths above.
                if (response.body() != null){
                    response.body().close();
                }
            }
        });
    }

    private static final int PAGE_SIZE = 15;
    public static final int INITIAL_PAGE = 0;
    /**
     * Built without a looper argument, so it runs on the thread that creates the activity; every
     * view change and the reset of currentPage after a load happen here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INIT:
                    items = rows;
                    adapter.setItems(items);
                    // The adapter is attached only on the first load; the later branches just swap
                    // its items and notify it.
                    pullRefreshList.setAdapter(adapter);
                    pullRefreshList.addHeaderView(View.inflate(context,R.layout.pull_header,null));
                    pullRefreshList.onFinishLoading(true,false);
                    LoadingDialogHelper.dismiss(context);
                    // Example: a total of 31 gives ceil(31 / 15.0) = ceil(2.07) = 3 pages.
                    totalPages = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
                    currentPage = 1;
                    break;
                case MSG_REFRESH:
                    items = rows;
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    pullRefreshList.addHeaderView(View.inflate(context,R.layout.pull_header,null));
                    pullRefreshList.setOnRefreshComplete();
                    pullRefreshList.onFinishLoading(true,false);
                    totalPages = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
                    currentPage = 1;
                    break;
                case MSG_LOAD_MORE:
                    // Example: with 3 pages, a scroll that raised currentPage to 4 lands here; the
                    // fetched rows are dropped, a no-more-data toast shows, and the footer is
                    // finished without adding items.
                    if (totalPages < currentPage) {
                        ToastUtils.showToastRes(context, R.string.nomoredata);
                        pullRefreshList.onFinishLoading(false,false);
                        return;
                    }

                    // 分页
                    items.addAll(rows);
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    pullRefreshList.onFinishLoading(true,false);
                    break;
                case MSG_ERROR:
                    // Stops both the refresh spinner and the load-more footer, whichever request
                    // failed.
                    pullRefreshList.setOnRefreshComplete();
                    pullRefreshList.onFinishLoading(true,false);
                    ToastUtils.showToast(context, msg.obj.toString());
                    break;
            }
        }
    };
}
