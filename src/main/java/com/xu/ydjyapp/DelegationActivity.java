/*
 * Lists the current account's delegation records page by page in a pull-to-refresh list. loadPage
 * sends the account id, page number and PAGE_SIZE to "commission/find?". The callback stores the
 * parsed rows in dataList and the count in totalCount, then posts a message to handler, which
 * makes all list and adapter changes. The message chosen depends on currentPage when the reply
 * arrives: 0 for the first load, 1 after a swipe refresh, and higher for load-more. Failures,
 * including unreadable replies, post CODE_ERROR with a message instead.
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
import android.widget.TextView;

import butterknife.Bind;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.adapter.DelegationAdapter;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 委托信息
 *
 */
public class DelegationActivity extends BaseActivity {

    /**
     * Filled by the generated view binder; initViews shows the current user's phone number in it.
     */
    @Bind(R.id.tvUName)
    protected TextView tvUName;

    private static final int MSG_INIT_LOAD = 0;
    private static final int MSG_LOAD_MORE = 1;
    private static final int MSG_REFRESH = 2;
    /**
     * Rows requested per page; also the divisor when totalPages is computed.
     */
    private static final int PAGE_SIZE = 15;
    private PullToRefreshRecyclerView listView;
    private DelegationAdapter adapter = new DelegationAdapter(this);
    private List<JSONObject> rows;
    /**
     * Stays 0 until the first reply is handled. The code treats 0 as the first load, which shows
     * and later dismisses the loading dialog.
     */
    private int currentPage = 0;
    /**
     * Static, so both counts are shared by every instance of the activity.
     */
    private static int totalPages;
    private static int totalCount;
    /**
     * Created without a looper argument, so it runs messages on the thread that builds the
     * activity. The callback only writes fields and posts here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted by the failure callback with a message string in obj.
                case CODE_ERROR://服务器错误情况
                    listView.setOnRefreshComplete();
                    listView.onFinishLoading(true, false);
                    ToastUtils.showToast(context, msg.obj.toString());
                    break;
                case MSG_INIT_LOAD:
                    rows = dataList;
                    adapter.setItems(rows);
                    listView.addHeaderView(View.inflate(context, R.layout.pull_header, null));
                    adapter.notifyDataSetChanged();
                    listView.setOnRefreshComplete();
                    listView.onFinishLoading(true, false);
                    // Example: totalCount 31 gives 31 / 15 = 2.07, rounded up to 3 pages. The
                    // double cast keeps the fraction that integer division would drop.
                    totalPages = (int) Math.ceil((double) totalCount / PAGE_SIZE);
                    currentPage = 1;
                    break;
                case MSG_REFRESH:
                    rows = dataList;
                    adapter.setItems(rows);
                    // Unlike MSG_INIT_LOAD, this path attaches the adapter to the list, because it
                    // handles the reply to the first load. It also closes the loading dialog that
                    // loadPage opened.
                    listView.setAdapter(adapter);
                    listView.addHeaderView(View.inflate(context, R.layout.pull_header, null));
                    listView.onFinishLoading(true, false);
                    LoadingDialogHelper.dismiss(context);
                    totalPages = (int) Math.ceil((double) totalCount / PAGE_SIZE);
                    currentPage = 1;
                    break;
                case MSG_LOAD_MORE:
                    // The page was already requested by onLoadMoreItems. With 3 pages, a reply
                    // while currentPage is 4 shows the no-more-data toast and its rows are
                    // dropped.
                    if (totalPages < currentPage) {
                        ToastUtils.showToastRes(context, R.string.nomoredata);
                        listView.onFinishLoading(false, false);
                        break;
                    }
                    // Appends to the list that rows was set to when currentPage became 1, so later
                    // pages extend the first one.
                    rows.addAll(dataList);
                    adapter.setItems(rows);
                    adapter.notifyDataSetChanged();
                    listView.onFinishLoading(true, false);
                    break;
            }
        }
    };

    @Override
    protected void onTitleText(String title) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_delegation;
    }

    @Override
    protected void initViews() {
        rightImage.setVisibility(View.GONE);//无右侧按钮
        setTitleText("委托信息");

        tvUName.setText(CurrentUser.getInstance().getPhone());

        initList();
    }

    @Override
    protected void loadData() {
        // currentPage is still 0 here, so this request shows the loading dialog and its reply is
        // handled as MSG_REFRESH.
        loadPage(1);
    }

    private void initList() {
        listView = (PullToRefreshRecyclerView) findViewById(R.id.ptrrv_delegationlist);
        listView.setSwipeEnable(true);
        DemoLoadMoreView loadMoreView = new DemoLoadMoreView(this, listView.getRecyclerView());
        loadMoreView.setLoadingText(getString(R.string.loading));
        loadMoreView.setFooterHeight(100);
        listView.setLayoutManager(new LinearLayoutManager(this));

        listView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                // Incremented before the request; a failed load-more rolls it back.
                currentPage++;
                loadPage(currentPage);
            }
        });

        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting 1 before the request routes the reply to MSG_INIT_LOAD, which replaces
                // the rows instead of appending to them.
                currentPage = 1;
                loadPage(currentPage);
            }
        });
        listView.getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        listView.setLoadMoreFooter(loadMoreView);
    }

    public void loadPage(int pageIndex) {
        // Only the first load, while currentPage is 0, gets the loading dialog; refresh and
        // load-more rely on the list's own indicators.
        if (currentPage <= 0) {
            LoadingDialogHelper.show(context);
        }
        //请求参数封装好
        Map<String, String> args = new HashMap<String, String>();
        args.put("accountid", CurrentUser.getInstance().getLoginName());
        // Pages are one-based, matching currentPage after the first load.
        args.put("pageNumber", String.valueOf(pageIndex));
        args.put("pageSize", String.valueOf(PAGE_SIZE));

        HttpHelper.getWithParams(context, "commission/find?", args, new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                // Same condition under which loadPage showed the dialog.
                if (currentPage <= 0) {
                    LoadingDialogHelper.dismiss(context);
                }
                // A failed load-more gives its page back, so the next one asks for it again.
                if (pageIndex > 1) {
                    currentPage = pageIndex - 1;
                }
                Message msg = new Message();
                msg.what = CODE_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-success responses and unreadable replies go the failure way.
                if (response.isSuccessful()) {
                    try {
                        responseBody = response.body().string();
                        JSONObject json = JSON.parseObject(responseBody);
                        // A missing or non-numeric "total" throws NumberFormatException, caught
                        // below.
                        totalCount = Integer.parseInt(json.getString("total"));
                        if (totalCount >= 0) {
                            // The "rows" array becomes dataList for the handler to read. A
                            // negative total posts no message at all.
                            dataList = JSON.parseArray(json.getString("rows"), JSONObject.class);//获取到json数组

                            // currentPage is read when the reply arrives, not when the request was
                            // sent. Its value picks first-load, refresh or load-more handling.
                            if (currentPage == 0) {
                                handler.sendEmptyMessageDelayed(MSG_REFRESH, 0);

                            } else if (currentPage == 1) {
                                handler.sendEmptyMessageDelayed(MSG_INIT_LOAD, 0);
                            } else {
                                handler.sendEmptyMessageDelayed(MSG_LOAD_MORE, 0);
                            }
                        }
                    } catch (Exception e) {
                        // Parse errors and a missing body also go through onFailure, so the page
                        // rollback and the error toast apply to them.
                        onFailure(call, new IOException(e));
                    }
                } else {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }

                //关闭响应体
                if (response.body() != null) response.body().close();
            }
        });
    }
}
