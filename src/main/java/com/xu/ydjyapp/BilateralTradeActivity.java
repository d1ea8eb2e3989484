/*
 * Shows a paged list of trade detail rows for one subvariety, fetched from trade/detail fifteen
 * rows at a time, with pull-to-refresh and load-more. initViews reads the current user and the
 * launch extras and builds the list, loadData asks for page 1, and each pull or scroll calls
 * loadPage after adjusting pageNumber. The HTTP callback stores the parsed rows in pageRows and
 * the row count in totalCount, then posts a message to handler, which updates the adapter on the
 * thread that created the activity. pageNumber ties these steps together: its value when the reply
 * arrives decides between first load, refresh and load-more.
 */
package com.xu.ydjyapp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.Bind;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.adapter.BilateralTradeAdapter;
import com.xu.ydjyapp.util.ToastUtils;
import com.xu.ydjyapp.util.HttpHelper;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BilateralTradeActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Sent as pageSize on each request and also the divisor for totalPages, so changing it changes
     * both.
     */
    private static final int PAGE_SIZE = 15;
    /**
     * Handler message codes; which one the callback posts depends on pageNumber when the reply
     * arrives: 0 for first load, 1 for refresh, anything higher for load-more.
     */
    private static final int MSG_REFRESH = 0;
    private static final int MSG_LOAD_MORE = 1;
    private static final int MSG_FIRST_LOAD = 2;

    /**
     * Static, so shared by every instance of this activity; handler computes it from totalCount
     * and the load-more branch reads it.
     */
    private static int totalPages;  //总页数
    private static int totalCount;  //总记录数
    /**
     * Stays 0 until the first page is shown; the first-load and refresh branches set it to 1, and
     * load-more raises it before requesting the next page.
     */
    private int pageNumber = 0;
    private PullToRefreshRecyclerView listView;
    private BilateralTradeAdapter adapter;
    private List<JSONObject> items;
    /**
     * Written by the HTTP callback and read by handler when its message arrives; it holds only the
     * latest page, never the whole list.
     */
    public List<JSONObject> pageRows;
    private String userType;

    @Bind(R.id.tvUName)
    protected TextView tvUName;
    private String userName;
    private String stockType;
    private String subvarietyId;

    private String title;
    private int year;
    private int month;
    private int day;

    @Override
    protected void initViews() {
        rightImage.setVisibility(View.GONE);

        // The type code picks the filter key that loadPage sends: buyAccountID for "15",
        // sellCompanyID for any other value.
        userType = CurrentUser.getInstance().getTypeCode();
        userName = CurrentUser.getInstance().getPhone();
        tvUName.setText(userName);
        Intent intent = getIntent();
        stockType = intent.getStringExtra("st");
        subvarietyId = intent.getStringExtra("sn");
        title=intent.getStringExtra("tit");

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);

        setTitleText(title);

        // Created here, but attached to the list view only in the first-load branch of handler.
        adapter = new BilateralTradeAdapter(context,stockType);
        initView();
    }

    @Override
    protected void loadData() {
        // pageNumber is still 0 here, so the loading dialog is shown and the reply takes the
        // first-load path.
        loadPage(1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bilateral_trade;
    }

    @Override
    protected void onTitleText(String title) {

    }

    /**
     * The extras keys st, sn and tit must match the ones initViews reads.
     */
    public static void start(Context context, String stockType,String subvarietyId,String tit) {
        Intent intent = new Intent(context, BilateralTradeActivity.class);
        intent.putExtra("st", stockType);
        intent.putExtra("sn", subvarietyId);
        intent.putExtra("tit", tit);
        context.startActivity(intent);
    }

    private void initView() {
        listView = (PullToRefreshRecyclerView) findViewById(R.id.ptrrv_bilateraltradelist);
        listView.setSwipeEnable(true);
        DemoLoadMoreView loadMoreView = new DemoLoadMoreView(this,listView.getRecyclerView());
        loadMoreView.setLoadingText(getString(R.string.loading));
        loadMoreView.setFooterHeight(100);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // Load-more: for example, after page 2 is shown pageNumber becomes 3 and page 3 is
        // requested; the reply then goes to the load-more branch.
        listView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                pageNumber += 1;
                loadPage(pageNumber);
            }
        });
        // Setting pageNumber to 1 before loading routes the reply to the refresh branch, which
        // replaces the rows.
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageNumber = 1;
                loadPage(pageNumber);
            }
        });
        listView.getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        listView.setEmptyView(View.inflate(this, R.layout.pull_empty, null));
        listView.setLoadMoreFooter(loadMoreView);
    }

    public void loadPage(final int page) {
        // The blocking dialog covers only the very first load; refresh and load-more rely on the
        // list's own indicators.
        if (pageNumber <= 0) LoadingDialogHelper.show(this);
        Map<String, String> pageParam = new HashMap<>();
        if (userType.equals("15")) {
            pageParam.put("buyAccountID", CurrentUser.getInstance().getLoginName());
        }
        else {
            pageParam.put("sellCompanyID", CurrentUser.getInstance().getLoginName());
        }
        pageParam.put("subvarietyID", subvarietyId);
        pageParam.put("pageNumber", String.valueOf(page));
        pageParam.put("pageSize", String.valueOf(PAGE_SIZE));


        // The callback parses the reply and hands the results to handler through pageRows and
        // totalCount; list contents change only inside handler.
        HttpHelper.getWithParams(this, "trade/detail?", pageParam, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadingDialogHelper.dismiss(BilateralTradeActivity.this);
                if (response.isSuccessful()) {
                    try {
                        responseBody = response.body().string();
                        JSONObject json = JSON.parseObject(responseBody);
                        // Throws if "total" is absent or not numeric (caught below); rows are read
                        // only when the total is zero or more.
                        totalCount = Integer.parseInt(json.getString("total"));  //总记录数
                        if (totalCount >= 0) {
                            pageRows = JSON.parseArray(json.getString("rows"), JSONObject.class); //明细记录表
                            // pageNumber here is its value when the reply arrives, not page: 0
                            // means first load, 1 refresh, and anything higher a load-more.
                            if (pageNumber == 0) {
                                handler.sendEmptyMessageDelayed(MSG_FIRST_LOAD, 0);
                            } else if (pageNumber == 1)
                                handler.sendEmptyMessageDelayed(MSG_REFRESH, 0);
                            else
                                handler.sendEmptyMessageDelayed(MSG_LOAD_MORE, 0);
                        }
                    } catch (Exception e) {
                        onFailure(call, new IOException(e));
                    }
                } else {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
                // Runs after both the success path and the failure path; when parsing ran,
                // string() has already read the body.
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (pageNumber <= 0) LoadingDialogHelper.dismiss(BilateralTradeActivity.this);
                // A failed load-more gives its page back, so the next one asks for it again.
                if (page > 1) pageNumber = page - 1;
                Message msg = new Message();
                msg.what = CODE_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH: {
                    // Refresh replaces the list with page 1 instead of appending to it.
                    items = pageRows;
                    adapter.setItems(items);
                    listView.addHeaderView(View.inflate(context, R.layout.pull_header, null));
                    adapter.notifyDataSetChanged();
                    listView.setOnRefreshComplete();
                    listView.onFinishLoading(true, false);
                    // Rounds up: 32 rows at 15 per page gives ceil(2.13) = 3 pages.
                    totalPages = (int) Math.ceil((double) totalCount / PAGE_SIZE);

                    pageNumber = 1;
                    break;
                }
                case MSG_LOAD_MORE:
                    // Example: with 3 pages, scrolling past page 3 sets pageNumber to 4; since 3 <
                    // 4, the fetched rows are dropped and a no-more-data toast is shown.
                    if (totalPages < pageNumber) {
                        ToastUtils.showToastRes(context, R.string.nomoredata);
                        listView.onFinishLoading(false, false);
                    } else {
                        // Appends to the list set by first load or refresh, so items must already
                        // be non-null before any load-more reply arrives.
                        items.addAll(pageRows);
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                        listView.onFinishLoading(true, false);
                    }
                    break;
                case MSG_FIRST_LOAD:
                    items = pageRows;
                    adapter.setItems(items);
                    // Only this branch attaches the adapter; refresh and load-more just notify it.
                    listView.setAdapter(adapter);
                    listView.addHeaderView(View.inflate(context, R.layout.pull_header, null));
                    listView.onFinishLoading(true, false);

                    LoadingDialogHelper.dismiss(context);

                    totalPages = (int) Math.ceil((double) totalCount / PAGE_SIZE);
                    pageNumber = 1;
                    break;
                // Sent by onFailure (also for an error status or an unreadable reply) with the
                // message text in obj; falls through into default,
                // which only breaks.
                case CODE_ERROR:
                    LoadingDialogHelper.dismiss(BilateralTradeActivity.this);
                    listView.setOnRefreshComplete();
                    listView.onFinishLoading(true, false);
                    ToastUtils.showToast(BilateralTradeActivity.this, msg.obj.toString());
                default:
                    break;
            }
        }
    };
}
