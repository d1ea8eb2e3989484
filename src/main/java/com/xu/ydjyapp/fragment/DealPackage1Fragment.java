/*
 * Shows a paged list of sale records for the login name held by CurrentUser. The records come from
 * the "trade/sell/date?" endpoint for a start and end date, taken from the fragment arguments or
 * from a search broadcast. loadPage sends the request, and its callback stores the parsed rows and
 * total in shared fields and posts a message to messageHandler, which updates the adapter and the
 * paging state. The pageIndex field at response time picks the message: 0 resets the list, 1 or -1
 * refreshes it, and any other value appends a page. Swipe refresh, the load-more footer and the
 * search receiver each set pageIndex before calling loadPage.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.adapter.YearDealAdapter;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DealPackage1Fragment extends Fragment {
    @Bind(R.id.tvUName)
    protected TextView tvUName;
    public static final int DEFAULT_TYPE = 0;
    /**
     * Rows requested per page; it is also the divisor when totalPages is derived from totalCount.
     */
    private static final int PAGE_SIZE = 15;
    /**
     * Set by this instance's latest response.
     */
    private int totalPages;
    /**
     * Total row count from the "total" field of the latest successful response; written in the
     * HTTP callback and read in messageHandler.
     */
    private int totalCount;
    /**
     * Rows from the "rows" field of the latest response; refresh and reset adopt this list as
     * dealList, and load-more appends it.
     */
    public List<JSONObject> pageRows;
    private static final int MSG_REFRESH = 0;//请求刷新
    private static final int MSG_LOAD_MORE = 1;//请请求加载
    private static final int MSG_RESET = 2;//请请重设adapter
    private static final int MSG_ERROR = 102;//请求出现异常
    /**
     * Drives both paging and message routing: 0 until the first response is handled, -1 during a
     * search, 1 after any refresh or reset, and 2 or more after load-more requests. The loadPage
     * parameter of the same name only picks the page that is requested.
     */
    private int pageIndex = 0;
    private String status;
    private String tradeType;
    public String searchKey;
    /**
     * List the adapter shows; refresh or reset replaces it with pageRows, and load-more grows it
     * in place.
     */
    private List<JSONObject> dealList;
    private PullToRefreshRecyclerView recyclerView;
    private YearDealAdapter adapter;
    private String serialNumber;
    private String dealType;
    private String startDate;
    private String endDate;
    private String typeCode;
    private LocalBroadcastManager broadcastManager;

    /**
     * Created with no Looper argument, so it runs on the thread that constructs the fragment; list
     * changes from network results happen here rather than in the HTTP callback.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message can arrive after the fragment has been removed; it is dropped then, so the
            // activity and view calls below never run on a detached fragment.
            if (!isAdded()) {
                return;
            }

            switch (msg.what) {
                case MSG_REFRESH: {
                    dealList = pageRows;
                    adapter.setItems(dealList);
                    // After a failed first load the adapter is attached here.
                    if (recyclerView.getRecyclerView().getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
                    adapter.notifyDataSetChanged();
                    recyclerView.setOnRefreshComplete();
                    recyclerView.onFinishLoading(true, false);
                    // Example: a total of 31 rows gives ceil(31 / 15.0) = 3 pages. Multiplying by
                    // 1.0 forces floating division, because 31 / 15 in ints gives 2.
                    totalPages = (int) Math.ceil(totalCount / (PAGE_SIZE * 1.0));
                    // From here the next load-more increments the field to 2, and this includes a
                    // search, which left it at -1.
                    pageIndex = 1;
                    break;
                }
                case MSG_LOAD_MORE: {
                    // The request for this page has already been sent; the page count is only
                    // checked when its response arrives. With 3 pages, a load-more at pageIndex 4
                    // shows the no-more-data toast and appends nothing.
                    if (totalPages < pageIndex) {
                        ToastUtils.showToastRes(getActivity(), R.string.nomoredata);
                        recyclerView.onFinishLoading(false, false);
                        return;
                    }
                    // Appends into the same list instance that the adapter already holds.
                    dealList.addAll(pageRows);
                    adapter.setItems(dealList);
                    adapter.notifyDataSetChanged();
                    recyclerView.onFinishLoading(true, false);
                    break;
                }
                case MSG_RESET: {
                    // Reached when the first response arrives while pageIndex is still 0.
                    dealList = pageRows;
                    adapter.setItems(dealList);
                    // The first load attaches the adapter. Later refreshes just notify it.
                    recyclerView.setAdapter(adapter);
                    recyclerView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
                    recyclerView.onFinishLoading(true, false);
                    // Same page count as a refresh; because pageIndex becomes 1, later refreshes
                    // go through MSG_REFRESH.
                    totalPages = (int) Math.ceil(totalCount / (PAGE_SIZE * 1.0));
                    pageIndex = 1;
                    break;
                }
                case MSG_ERROR:
                    // msg.obj holds the fixed server-error string set in onFailure, not the
                    // exception text.
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    recyclerView.setOnRefreshComplete();
                    recyclerView.onFinishLoading(true, false);
                    // A failed load-more asks for the same page again next time.
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    break;
            }
        }
    };
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a non-blank "sn" extra starts a search, and its value becomes both the start
            // date and the end date.
            String sn = intent.getStringExtra("sn");
            if (!CommonUtils.isBlank(sn)) {
                // -1 marks a search, so its response goes to MSG_REFRESH, which replaces the list
                // instead of appending to it.
                pageIndex = -1;
                tradeType = "2";
                startDate = sn;
                endDate = sn;
                loadPage(1);
            }
        }
    };

    /**
     * Puts the six values into the argument bundle under short keys that onCreate reads back;
     * arguments are kept when the framework recreates the fragment.
     */
    public static DealPackage1Fragment newInstance(String status, String tradeType, String serialNumber, String startDate, String endDate, String dealType) {
        DealPackage1Fragment fragment = new DealPackage1Fragment();
        Bundle args = new Bundle();
        args.putString("st", status);
        args.putString("ty", tradeType);
        args.putString("sn", serialNumber);
        args.putString("sdate", startDate);
        args.putString("edate", endDate);
        args.putString("type", dealType);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all six fields stay null, and the sdate and edate params are put as
        // null.
        if (getArguments() != null) {
            status = getArguments().getString("st");
            tradeType = getArguments().getString("ty");
            serialNumber = getArguments().getString("sn");
            startDate = getArguments().getString("sdate");
            endDate = getArguments().getString("edate");
            dealType = getArguments().getString("type");
        }
        // register searchReceiver
        registerSearchReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dealpackage, container,
                false);
        // Binding must happen before tvUName is used on the next lines.
        ButterKnife.bind(this, root);
        typeCode = CurrentUser.getInstance().getTypeCode();
        tvUName.setText(CurrentUser.getInstance().getPhone());
        // The adapter is built from the status argument; it is attached to the list only when the
        // first response is handled, not here.
        adapter = new YearDealAdapter(getActivity(), status);
        recyclerView = (PullToRefreshRecyclerView) root
                .findViewById(R.id.ptrrv_dealpackagelist);

        // Listeners, footer and empty view are set up before the first request so that its result
        // can be shown and paged.
        initRecyclerView();
        // Requests page 1 but leaves the field as it is. On a new fragment the field is 0, so the
        // response comes back as MSG_RESET; on a recreated view it keeps its old value and is
        // routed by that value.
        loadPage(1);

        return root;
    }

    private void initRecyclerView() {
        recyclerView.setSwipeEnable(true);

        DemoLoadMoreView loadMoreView = new DemoLoadMoreView(getActivity(),
                recyclerView.getRecyclerView());
        loadMoreView.setLoadingText(getString(R.string.loading));
        loadMoreView.setFooterHeight(100);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView
                .setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
                    @Override
                    public void onLoadMoreItems() {
                        // The field is incremented before the request, so the callback sees 2 or
                        // more and posts MSG_LOAD_MORE; MSG_ERROR steps it back if the request
                        // fails.
                        pageIndex++;
                        loadPage(pageIndex);
                    }
                });

        recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting 1 sends the response to MSG_REFRESH, which replaces the list and ends
                // the refresh spinner.
                pageIndex = 1;
                loadPage(pageIndex);
            }
        });
        recyclerView.getRecyclerView().addItemDecoration(
                new DividerItemDecoration(getActivity(),
                        LinearLayoutManager.VERTICAL));
        recyclerView
                .setEmptyView(View.inflate(getActivity(), R.layout.pull_empty, null));
        recyclerView.setLoadMoreFooter(loadMoreView);
    }

    /**
     * Requests one page for the current date range. The argument is the page number that is sent;
     * the pageIndex field, read when the response arrives, decides how the rows are applied.
     */
    public void loadPage(int pageIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("sellCompanyID", CurrentUser.getInstance().getLoginName());
        params.put("pageNumber", String.valueOf(pageIndex));
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        params.put("sdate", startDate);
        params.put("edate", endDate);
        HttpHelper.getWithParams(getContext(), "trade/sell/date?", params, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        // A missing or non-numeric "total" makes parseInt throw, and the catch
                        // sends that down the same path as a network failure.
                        JSONObject object = JSON.parseObject(response.body().string());
                        totalCount = Integer.parseInt(object.getString("total"));
                        // A negative total posts no message, so the list and its loading
                        // indicators are left unchanged.
                        if (totalCount >= 0) {
                            pageRows = JSON.parseArray(object.getString("rows"), JSONObject.class);
                            // The outer instance is named because the pageIndex parameter shadows
                            // the field inside loadPage.
                            if (DealPackage1Fragment.this.pageIndex == 0) {
                                messageHandler.sendEmptyMessageDelayed(
                                        MSG_RESET, 0);
                            } else if (DealPackage1Fragment.this.pageIndex == 1 || DealPackage1Fragment.this.pageIndex == -1) {
                                messageHandler.sendEmptyMessageDelayed(
                                        MSG_REFRESH, 0);
                            } else {
                                messageHandler.sendEmptyMessageDelayed(
                                        MSG_LOAD_MORE, 0);
                            }
                        }
                    } catch (Exception ex) {
                        // Calls this callback's own onFailure, so parse errors and HTTP error
                        // codes end in the same MSG_ERROR toast.
                        onFailure(call, new IOException(ex));
                    }
                } else {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
                // Closes the body on every path, including after an error status whose body was
                // never read.
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // The callback can outlive the fragment; getResources fails once the fragment is
                // detached, so nothing is posted then.
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                messageHandler.sendMessage(msg);
            }
        });
    }

    /**
     * 注册广播接收器
     */
    private void registerSearchReceiver() {
        // Runs from onCreate, when the activity is already attached; LocalBroadcastManager
        // delivers only broadcasts sent inside this app's process.
        broadcastManager = LocalBroadcastManager
                .getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BroadcastReceiver.dealSearch");
        broadcastManager.registerReceiver(searchReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Matches the registration in onCreate, so a detached fragment no longer reacts to search
        // broadcasts.
        broadcastManager.unregisterReceiver(searchReceiver);
    }
}
