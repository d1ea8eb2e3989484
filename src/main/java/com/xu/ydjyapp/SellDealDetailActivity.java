/*
 * Shows a paged, pull-to-refresh list of trade detail rows for one sub-variety, which start
 * chooses through the extras it puts on the intent. loadPage posts a form request for one page.
 * Its callback parses the total and the rows into shared fields and posts a message to handler. On
 * the main thread, handler either installs the adapter, replaces the rows after a refresh, or
 * appends a further page. pageIndex ties these steps together: it is 0 before the first load,
 * reset to 1 after a first or refreshed page, and raised by one for each load-more.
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
import android.widget.TextView;

import butterknife.Bind;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.adapter.SellDealDetailAdapter;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 卖出交易 成交详细
 */
public class SellDealDetailActivity extends BaseActivity {

    @Bind(R.id.tvUName)
    protected TextView tvUName;

    private String userType;
    private String userName;
    private String tradeType;
    private String subVarietyId;
    private String title;
    private String subName;

    private PullToRefreshRecyclerView pullRefreshView;
    private SellDealDetailAdapter adapter;
    private int pageIndex = 0;
    private static final int pageSize = 15;
    /**
     * Row count reported by the last response; handler turns it into totalPages.
     */
    private static int totalCount;
    private static int totalPages;

    private static final int MSG_REFRESH = 0;
    private static final int MSG_LOAD_MORE = 1;
    private static final int MSG_INIT_ADAPTER = 2;
    /**
     * Rows of the latest response, handed from the network callback to handler; items is the list
     * the adapter actually shows.
     */
    public List<JSONObject> pageRows;
    private List<JSONObject> items;

    @Override
    protected void initViews() {
        rightImage.setVisibility(View.GONE);
        userType = CurrentUser.getInstance().getTypeCode();
        userName = CurrentUser.getInstance().getPhone();
        tvUName.setText(userName);

        Intent it = getIntent();
        // These short keys are the ones start writes; getStringExtra gives null for any extra the
        // launching intent lacks.
        tradeType = it.getStringExtra("st");
        subVarietyId= it.getStringExtra("sn");
        title= it.getStringExtra("tit");
        subName= it.getStringExtra("subname");

        setTitleText(title);

        adapter = new SellDealDetailAdapter(context, tradeType, subVarietyId, subName);

        initRecyclerView();
    }

    @Override
    protected void onTitleText(String text) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_selldealdetail;
    }

    @Override
    protected void loadData() {
        // Asks for page 1 while pageIndex is still 0, so the loading dialog is shown and the
        // response is routed to MSG_INIT_ADAPTER.
        loadPage(1);
    }

    /**
     * Puts the four values under the keys initViews reads, then opens this screen from the given
     * context.
     */
    public static void start(Context context, String sellType,String sellSubVarietyCode,String title,String subName) {
        Intent it = new Intent(context, SellDealDetailActivity.class);
        it.putExtra("st", sellType);
        it.putExtra("sn", sellSubVarietyCode);
        it.putExtra("tit", title);
        it.putExtra("subname", subName);

        context.startActivity(it);
    }


    private void initRecyclerView() {
        pullRefreshView = (PullToRefreshRecyclerView) findViewById(R.id.ptrrv_sellDealdetaillist);
        pullRefreshView.setSwipeEnable(true);
        DemoLoadMoreView loadMoreView = new DemoLoadMoreView(this, pullRefreshView.getRecyclerView());
        loadMoreView.setLoadingText(getString(R.string.loading));
        loadMoreView.setFooterHeight(100);

        pullRefreshView.setLayoutManager(new LinearLayoutManager(this));
        pullRefreshView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                // Incremented before the request (a failed request rolls it back). MSG_LOAD_MORE
                // then compares it against totalPages.
                pageIndex++;
                loadPage(pageIndex);
            }
        });
        // A pull-down reloads page 1; with pageIndex at 1, the response goes to MSG_REFRESH, which
        // replaces the rows instead of appending.
        pullRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageIndex = 1;
                loadPage(pageIndex);
            }
        });

        pullRefreshView.getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        pullRefreshView.setEmptyView(View.inflate(this, R.layout.pull_empty, null));
        pullRefreshView.setLoadMoreFooter(loadMoreView);

    }

    /**
     * Created with the activity, so the list and its views are updated on the main thread rather
     * than on the thread that delivers the response.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH:
                    // A refresh replaces the list with the new page; the adapter is already
                    // attached, so only its data is swapped.
                    items = pageRows;
                    adapter.setItems(items);
                    pullRefreshView.addHeaderView(View.inflate(context, R.layout.pull_header, null));
                    adapter.notifyDataSetChanged();
                    pullRefreshView.setOnRefreshComplete();//消除头见
                    pullRefreshView.onFinishLoading(true, false);//载入更多

                    if (pageIndex == -1)
                        LoadingDialogHelper.dismiss(context);

                    // Rounds up so a partial last page counts: 40 rows at 15 per page give 2.67,
                    // hence 3 pages.
                    totalPages = (int) Math.ceil(((double) totalCount) / pageSize);//向上取整
                    pageIndex = 1;
                    break;
                case MSG_LOAD_MORE:
                    // pageIndex was already raised for this request, so it is past the last page
                    // once it exceeds totalPages: with 3 pages, asking for page 4 shows the
                    // no-more-data toast and nothing is appended.
                    if (totalPages < pageIndex) {
                        ToastUtils.showToastRes(context, R.string.nomoredata);
                        pullRefreshView.onFinishLoading(false, false);
                    } else {
                        items.addAll(pageRows);
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                        pullRefreshView.onFinishLoading(true, false);//载入更多
                    }
                    break;
                case MSG_INIT_ADAPTER:
                    // For the first page, the adapter is attached to the view here, and the
                    // refresh and load-more cases rely on that.
                    items = pageRows;
                    adapter.setItems(items);
                    pullRefreshView.setAdapter(adapter);
                    pullRefreshView.addHeaderView(View.inflate(context, R.layout.pull_header, null));
                    pullRefreshView.onFinishLoading(true, false);//载入更多

                    LoadingDialogHelper.dismiss(context);

                    totalPages = (int) Math.ceil(((double) totalCount) / pageSize);//向上取整
                    pageIndex = 1;
                    break;
                // Failures and unparsable responses both end here, with msg.obj carrying the text
                // to toast; the dialog and both list indicators are stopped either way.
                case CODE_ERROR:
                    LoadingDialogHelper.dismiss(context);
                    pullRefreshView.setOnRefreshComplete();
                    pullRefreshView.onFinishLoading(true, false);
                    ToastUtils.showToast(context, msg.obj.toString());
                    break;
                default:
                    break;
            }

        }
    };

    public void loadPage(final int page) {
        // The blocking dialog is shown only for the first load, while pageIndex is still 0 or
        // below; refresh and load-more use the view's own indicators.
        if (pageIndex <= 0)
            LoadingDialogHelper.show(context);

        Map<String, String> params = new HashMap<String, String>();
        // The same login name goes under a buyer key for type code "15" and under a seller key for
        // every other code.
        if (userType.equals("15")) {
            //登录帐号
            params.put("buyAccountID", CurrentUser.getInstance().getLoginName());
        } else {
            params.put("sellCompanyID", CurrentUser.getInstance().getLoginName());
        }
        params.put("subvarietyID", subVarietyId);
        // pageNumber is the page argument, one-based as the callers pass it.
        params.put("pageNumber", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));

        HttpHelper.postForm(context, "trade/detail?", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (pageIndex <= 0)
                    LoadingDialogHelper.dismiss(context);
                // A failed load-more gives its page back, so the next one asks for it again.
                if (page > 1)
                    pageIndex = page - 1;

                Message msg = new Message();
                msg.what = CODE_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Dismissed on every response, whatever kind of load it was; for a non-success
                // status the failure path below runs as well.
                LoadingDialogHelper.dismiss(context);
                if (response.isSuccessful()) {
                    try {
                        JSONObject json = JSON.parseObject(response.body().string());

                        // A missing or non-numeric total throws here and is reported through the
                        // catch below as CODE_ERROR.
                        totalCount = Integer.parseInt(json.getString("total"));
                        if (totalCount >= 0) {
                            pageRows = JSON.parseArray(json.getString("rows"), JSONObject.class);

                            // Routing reads pageIndex as it stands when the response arrives, not
                            // the page that was requested.
                            if (pageIndex == 0) {//初始化情况
                                handler.sendEmptyMessageDelayed(MSG_INIT_ADAPTER, 0);
                            } else if (pageIndex == 1 || pageIndex == -1) {//刷新
                                handler.sendEmptyMessageDelayed(MSG_REFRESH, 0);
                            } else {//加载更多
                                handler.sendEmptyMessageDelayed(MSG_LOAD_MORE, 0);
                            }
                        }
                    } catch (Exception ex) {
                        Message msg = new Message();
                        msg.what = CODE_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        handler.sendMessage(msg);
                    }
                } else {
                    // Reuses onFailure so a non-success status rolls back the page and shows the
                    // server error message.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
                // The body is closed after both paths; on success it was already read to a string
                // above.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }
}
