/*
 * Shows the current user's deals in a paged pull-to-refresh list. For role "9" in the "day" view
 * it adds a paged package list, and the "day" view adds two charts covering the seven days ending
 * today. Each load method builds query parameters from the role code and date fields and calls
 * HttpHelper. Its callback stores the parsed rows in a field and posts a message to dealHandler or
 * packageHandler, which updates the adapter and views. The handlers choose reset, refresh or
 * load-more from the page counters, so a counter must be set before its load starts. A local
 * broadcast with an "sn" extra reruns the list loads for one date.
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
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.adapter.YearDealAdapter;
import com.xu.ydjyapp.adapter.YearDealPackageAdapter;
import com.xu.ydjyapp.chart.BarChartHelper;
import com.xu.ydjyapp.chart.CombinedChartHelper;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that shows the current user's deal list and, for the "day" view, a package list and two
 * charts. Paging state, page and total counters live in instance fields.
 */
public class DealUserFragment extends Fragment {
    /**
     * Page counters hold 0 before the first load finishes, -1 while a search load runs, and 1 or
     * more afterwards; requested page numbers start at 1, which is why calls pass FIRST_PAGE+1.
     */
    public static final int FIRST_PAGE = 0;
    /**
     * Rows per request and the divisor for page counts, e.g. a total of 20 gives ceil(20/15) = 2
     * pages.
     */
    private static final int PAGE_SIZE = 15;
    /**
     * Message codes shared by dealHandler and packageHandler; the chart message uses the separate
     * literal 1111.
     */
    private static final int MSG_REFRESH = 0;
    private static final int MSG_LOAD_MORE = 1;
    private static final int MSG_RESET = 2;
    private static final int MSG_ERROR = 102;

    private PullToRefreshRecyclerView dealListView;
    private YearDealAdapter dealAdapter;
    @Bind(R.id.tvUName)
    protected TextView tvUName;
    /**
     * Rows shown in the deal list, replaced on reset or refresh and extended on load more.
     */
    private List<JSONObject> dealList;

    private PullToRefreshRecyclerView packageListView;
    private YearDealPackageAdapter packageAdapter;
    private List<JSONObject> packageRows;

    private BarChart barChart;
    private CombinedChart combinedChart;
    private TextView chartTitle1, chartTitle2;

    /**
     * The handler reads this counter, not the page number passed to loadDeals, to pick reset,
     * refresh or load more.
     */
    private int dealPage = 0;
    private int packagePage = 0;
    private String dateType,queryType, subvarietyId, startDate, endDate,dealType;
    /**
     * Page count of the package list, recomputed whenever package rows are reset or refreshed.
     */
    private int totalPages = 0;
    private int packageTotalCount = 0;
    /**
     * Page count of the deal list, computed from dealTotalCount in MSG_RESET and MSG_REFRESH and
     * compared with dealPage on load more.
     */
    private int dealPageCount;
    private int dealTotalCount = 0;

    private String roleCode;
    private LocalBroadcastManager broadcastManager;

    /**
     * Latest page of rows parsed by a network callback and read later by the matching handler;
     * each response overwrites them.
     */
    public List<JSONObject> dealRows,packageRowsResult;
    public List<JSONObject> chartRows;
    /**
     * Raw body of the latest successful deal response.
     */
    public String responseBody;

    /**
     * The six strings are stored as arguments and read back in onCreate; st becomes dateType,
     * which must not be null because onCreateView calls equals on it.
     */
    public static DealUserFragment newInstance(String st, String ty,String sn, String sdate, String edate,String type) {
        DealUserFragment fragment = new DealUserFragment();
        Bundle args = new Bundle();
        args.putString("st", st);
        args.putString("ty", ty);
        args.putString("sn", sn);
        args.putString("sdate", sdate);
        args.putString("edate", edate);
        args.putString("type",type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dateType = getArguments().getString("st");
            queryType = getArguments().getString("ty");
            subvarietyId = getArguments().getString("sn");
            startDate = getArguments().getString("sdate");
            endDate = getArguments().getString("edate");
            dealType = getArguments().getString("type");
        }
        // Registered here and unregistered in onDetach, so searches are received for as long as
        // the fragment is attached.
        registerSearchReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A "day" dateType inflates the layout variant that also holds the package list and the
        // charts.
        View rootView = inflater.inflate(dateType.equals("day") ? R.layout.fragment_dealuser_day : R.layout.fragment_dealuser, container, false);
        // Binds tvUName, which must happen before tvUName is used below.
        ButterKnife.bind(this, rootView);

        // The load methods and the search receiver branch on this value, read once per view
        // creation.
        roleCode = CurrentUser.getInstance().getTypeCode();

        tvUName.setText(CurrentUser.getInstance().getPhone());

        dealAdapter = new YearDealAdapter(getActivity(),dateType);
        dealListView = (PullToRefreshRecyclerView) rootView.findViewById(R.id.ptrrv_dealuserlist);
        // dealListView must be assigned and set up before loadDeals, whose handler updates it.
        setupDealList();
        // dealPage is still 0 here, so loadDeals shows the loading dialog and the reply goes
        // through MSG_RESET, which attaches the adapter and closes the dialog.
        loadDeals(FIRST_PAGE+1);


        // Both layouts must contain this view, since the else branch hides it.
        packageListView = (PullToRefreshRecyclerView) rootView.findViewById(R.id.ptrrv_dealpackagelist);
        // Only role "9" in the day view loads packages; packageAdapter stays null otherwise, and
        // loadPackages is not called under any other condition.
        if (roleCode.equals("9") && dateType.equals("day")) {
            packageAdapter = new YearDealPackageAdapter(getActivity());
            setupPackageList();
            loadPackages(FIRST_PAGE+1);
        }else{
            packageListView.setVisibility(View.GONE);
        }
        if (dateType.equals("day")) {
            barChart = (BarChart) rootView.findViewById(R.id.BarChart_chart);
            combinedChart = (CombinedChart) rootView.findViewById(R.id.Combined_chart);
            chartTitle1 = (TextView) rootView.findViewById(R.id.tvChartTitle1);
            chartTitle2 = (TextView) rootView.findViewById(R.id.tvChartTitle2);
            // Also starts the chart data request for the seven days ending today.
            setupChartTitles();
        }

        return rootView;
    }


    private void setupDealList() {
        dealListView.setSwipeEnable(true);
        final DemoLoadMoreView loadMoreView = new DemoLoadMoreView(getActivity(), dealListView.getRecyclerView());
        loadMoreView.setLoadingText(getString(R.string.loading));
        loadMoreView.setFooterHeight(100);
        dealListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        dealListView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                // Load more advances the page before requesting it; MSG_ERROR steps it back if the
                // request fails.
                dealPage = dealPage + 1;
                loadDeals(dealPage);
            }
        });
        dealListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting dealPage to 1 makes the reply go through MSG_REFRESH, which replaces the
                // rows.
                dealPage = FIRST_PAGE +1;
                loadDeals(dealPage);
            }
        });
        dealListView.getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        dealListView.setEmptyView(View.inflate(getActivity(), R.layout.pull_empty, null));
        dealListView.setLoadMoreFooter(loadMoreView);
    }


    /**
     * Requests one page of deals. The endpoint and account parameter depend on queryType and
     * roleCode. The reply is handed to dealHandler as MSG_RESET, MSG_REFRESH or MSG_LOAD_MORE
     * according to dealPage at reply time.
     */
    public void loadDeals(int pageNumber) {

        //show loadingBar
        if(dealPage <= 0) {
            LoadingDialogHelper.show(getActivity());
        }

        Map<String, String> params = new HashMap<>();
        String api = "";
        // queryType "1" filters by subvarietyId; any other value uses the date endpoint with
        // sdate, edate and type.
        if(queryType.equals("1")) {
            // Role "15" queries the buy side by login name, role "12" the sell side by company
            // code, and any other role the sell side by login name.
            if (roleCode.equals("15")) {
                api = "trade/buy?";
                params.put("buyAccountID", CurrentUser.getInstance().getLoginName());
            } else if (roleCode.equals("12")) {
                api = "trade/sell?";
                params.put("sellCompanyID", CurrentUser.getInstance().getCompanyCode());
            } else {
                api = "trade/sell?";
                params.put("sellCompanyID", CurrentUser.getInstance().getLoginName());
            }
            params.put("subvarietyID", subvarietyId);
        }else{
            if (roleCode.equals("15")) {
                api = "trade/buy/date?";
                params.put("buyAccountID", CurrentUser.getInstance().getLoginName());
            } else if (roleCode.equals("12")) {
                api = "trade/sell/date?";
                params.put("sellCompanyID", CurrentUser.getInstance().getCompanyCode());
            } else {
                api = "trade/sell/date?";
                params.put("sellCompanyID", CurrentUser.getInstance().getLoginName());
            }
            params.put("sdate", startDate);
            params.put("edate", endDate);
            params.put("type",dealType);
        }

        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("pageSize", String.valueOf(PAGE_SIZE));

        HttpHelper.getWithParams(this.getContext(), api, params, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Dismissed first on every reply, successful or not.
                LoadingDialogHelper.dismiss(getActivity());

                if (response.isSuccessful()) {
                    try {
                        responseBody = response.body().string();
                        JSONObject json = JSON.parseObject(responseBody);

                        // "total" must be a numeric string. A missing or non-numeric value throws
                        // here and is reported as a failure.
                        dealTotalCount = Integer.parseInt(json.getString("total"));
                        // An empty result still posts a message so the list can be reset to no
                        // rows; a negative total posts nothing.
                        if (dealTotalCount >= 0) {
                            dealRows = JSON.parseArray(json.getString("rows"), JSONObject.class);
                            // 0 means the first load (reset), 1 or -1 a refresh or search
                            // (refresh), and anything higher a further page.
                            if(dealPage==FIRST_PAGE){
                                dealHandler.sendEmptyMessageDelayed(MSG_RESET,0);
                            }else if(dealPage == 1 || dealPage == -1){
                                dealHandler.sendEmptyMessageDelayed(MSG_REFRESH,0);
                            }else {
                                dealHandler.sendEmptyMessageDelayed(MSG_LOAD_MORE,0);
                            }
                        }
                    } catch (Exception ex) {
                        // Parse errors take the same path as network failures, so the user sees
                        // the server error toast.
                        onFailure(call, new IOException(ex));
                    }
                } else {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
                // Runs after both the success and the failure branch.
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Same condition that showed the dialog in loadDeals.
                if(dealPage <= 0) {
                    LoadingDialogHelper.dismiss(getActivity());
                }
                // getResources would throw once the fragment is detached, so the error is dropped.
                if (!isAdded()) {
                    return;
                }

                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                dealHandler.sendMessage(msg);
            }
        });
    }


    /**
     * Performs every deal-related view update; the network callbacks only store rows and post
     * here. It also draws the charts on message 1111, which loadDailyChartData posts to this
     * handler.
     */
    Handler dealHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Replies that arrive after detaching touch no views; only the dialog is dismissed.
            if (!isAdded()) {
                LoadingDialogHelper.dismiss(null);
                return;
            }
            switch (msg.what) {
                case MSG_REFRESH:
                    // Replaces the rows rather than appending, for pull-to-refresh and searches
                    // alike.
                    dealList = dealRows;
                    dealAdapter.setItems(dealList);
                    // After a failed first load the adapter is attached here.
                    if (dealListView.getRecyclerView().getAdapter() == null) {
                        dealListView.setAdapter(dealAdapter);
                    }
                    dealListView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));

                    dealAdapter.notifyDataSetChanged();
                    dealListView.setOnRefreshComplete();
                    dealListView.onFinishLoading(true, false);
                    // A search (-1) showed the dialog in loadDeals, so it is closed here; a plain
                    // refresh never showed it.
                    if(dealPage ==-1){
                        LoadingDialogHelper.dismiss(getActivity());
                    }

                    // The page count is rounded up, e.g. 31 rows give ceil(31/15) = 3 pages, and 0
                    // rows give 0.
                    dealPageCount = (int)Math.ceil( dealTotalCount / (double)PAGE_SIZE);
                    // Back to page 1 so the next load more asks for page 2, also after a search
                    // set the counter to -1.
                    dealPage = FIRST_PAGE+1;

                    // An empty result hides the deal list only in the day view.
                    if (dealTotalCount > 0 || !dateType.equals("day")) {
                        dealListView.setVisibility(View.VISIBLE);
                    } else {
                        dealListView.setVisibility(View.GONE);
                    }

                    break;

                case 1111:
                    fillCharts();
                    break;

                case MSG_LOAD_MORE:
                    // The page has already been requested; if it lies past the last page its rows
                    // are dropped with a toast. E.g. with 2 pages, dealPage 3 gives 2 < 3.
                    if (dealPageCount <dealPage) {
                        ToastUtils.showToastRes(getActivity(),R.string.nomoredata);
                        dealListView.onFinishLoading(false, false);
                        return;
                    }
                    // Appends to the list the adapter already holds; dealList must have been set
                    // by an earlier reset or refresh.
                    dealList.addAll(dealRows);
                    dealAdapter.setItems(dealList);
                    dealAdapter.notifyDataSetChanged();
                    dealListView.onFinishLoading(true, false);

                    break;

                case MSG_ERROR:
                    LoadingDialogHelper.dismiss(getActivity());
                    ToastUtils.showToast(getActivity(),msg.obj.toString());
                    dealListView.setOnRefreshComplete();
                    dealListView.onFinishLoading(true, false);
                    // A failed load-more asks for the same page again next time.
                    if (dealPage > 1) {
                        dealPage--;
                    }
                    break;

                case MSG_RESET:
                    dealList = dealRows;
                    dealAdapter.setItems(dealList);
                    // The first load attaches the adapter here; a refresh after a failed first load
                    // attaches it in MSG_REFRESH.
                    dealListView.setAdapter(dealAdapter);
                    dealListView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
                    dealListView.onFinishLoading(true, false);

                    LoadingDialogHelper.dismiss(getActivity());

                    // Same rounding as MSG_REFRESH, so the first load-more check uses the count
                    // from this reply.
                    dealPageCount = (int)Math.ceil( dealTotalCount / (double)PAGE_SIZE);
                    dealPage = FIRST_PAGE+1;

                    break;
            }
        }
    };

    /**
     * Runs from onCreate, while attached, because getActivity supplies the context for
     * LocalBroadcastManager.
     */
    private void registerSearchReceiver() {
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter=new IntentFilter();
        // Only this action is received; the sender puts the search value in the "sn" extra.
        filter.addAction("BroadcastReceiver.dealSearch");
        broadcastManager.registerReceiver(searchReceiver, filter);
    }

    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A blank value is ignored; otherwise start and end date both become the search term,
            // so the date endpoint is queried for that single value.
            String searchTerm = intent.getStringExtra("sn");
            if (!CommonUtils.isBlank(searchTerm)) {
                // -1 makes the reply use MSG_REFRESH and keeps the loading dialog up until the
                // deal rows arrive.
                dealPage = -1;
                // Forces the date endpoint even if the fragment was created with query type "1";
                // the change stays for later refreshes and load more.
                queryType ="2";
                startDate=searchTerm;
                endDate=searchTerm;
                loadDeals(1);
                // Same condition that set up the package list in onCreateView, so packageAdapter
                // is not null here.
                if (roleCode.equals("9") && dateType.equals("day")) {
                    packagePage = -1;
                    loadPackages(1);
                }
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        broadcastManager.unregisterReceiver(searchReceiver);
    }


    private void setupPackageList() {
        packageListView.setSwipeEnable(true);
        final DemoLoadMoreView loadMoreView = new DemoLoadMoreView(getActivity(), packageListView.getRecyclerView());
        loadMoreView.setLoadingText(getString(R.string.loading));
        loadMoreView.setFooterHeight(100);
        packageListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        packageListView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                // Same paging scheme as the deal list, tracked separately in packagePage.
                packagePage = packagePage + 1;
                loadPackages(packagePage);
            }
        });
        packageListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                packagePage = FIRST_PAGE+1;
                loadPackages(packagePage);
            }
        });
        packageListView.getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        packageListView.setEmptyView(View.inflate(getActivity(), R.layout.pull_empty, null));
        packageListView.setLoadMoreFooter(loadMoreView);
    }

    /**
     * Loads one page of packages using the login name as company id. Unlike loadDeals it shows no
     * loading dialog, and its handler picks reset, refresh or load more from packagePage.
     */
    public void loadPackages(int pageNumber) {
        Map<String, String> params = new HashMap<>();
        params.put("companyid", CurrentUser.getInstance().getLoginName());
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("pageSize", String.valueOf(PAGE_SIZE));

        // The first character of each date is dropped; startDate and endDate must hold at least
        // one character or substring throws before any request is made.
        params.put("sdate",startDate.substring(1));
        params.put("edate",endDate.substring(1));

        String api = "commission/find/page?";

        HttpHelper.getWithParams(this.getContext(), api, params, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String body = response.body().string();
                        JSONObject json = JSON.parseObject(body);

                        packageTotalCount = Integer.parseInt(json.getString("total"));
                        // As in loadDeals, an empty result still posts a message and packagePage
                        // selects which.
                        if (packageTotalCount >= 0) {
                            packageRowsResult = JSON.parseArray(json.getString("rows"), JSONObject.class);
                            if (packagePage==FIRST_PAGE)
                                packageHandler.sendEmptyMessageDelayed(MSG_RESET,0);
                            else if (packagePage == 1 || packagePage == -1)
                                packageHandler.sendEmptyMessageDelayed(MSG_REFRESH,0);
                            else
                                packageHandler.sendEmptyMessageDelayed(MSG_LOAD_MORE,0);
                        }
                    } catch (Exception ex) {
                        onFailure(call, new IOException(ex));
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
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                packageHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Package counterpart of dealHandler, updating packageListView from packageRowsResult; when
     * detached it returns at once since no dialog is involved.
     */
    Handler packageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case MSG_REFRESH:
                    packageRows = packageRowsResult;
                    packageAdapter.setItems(packageRows);
                    // After a failed first load the adapter is attached here.
                    if (packageListView.getRecyclerView().getAdapter() == null) {
                        packageListView.setAdapter(packageAdapter);
                    }
                    packageListView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
                    packageAdapter.notifyDataSetChanged();
                    packageListView.setOnRefreshComplete();
                    packageListView.onFinishLoading(true, false);

                    //计算页数
                    totalPages= (int)Math.ceil( packageTotalCount / (double)PAGE_SIZE);
                    packagePage = FIRST_PAGE + 1;

                    // Unlike the deal list, an empty package result hides the list in every case.
                    if (packageTotalCount > 0) {
                        packageListView.setVisibility(View.VISIBLE);
                    } else {
                        packageListView.setVisibility(View.GONE);
                    }
                    break;

                case MSG_LOAD_MORE:
                    // Same end-of-data test as the deal list, using totalPages.
                    if (totalPages < packagePage) {
                        ToastUtils.showToastRes(getActivity(), R.string.nomoredata);
                        packageListView.onFinishLoading(false, false);
                        return;
                    }
                    packageRows.addAll(packageRowsResult);
                    packageAdapter.setItems(packageRows);
                    packageAdapter.notifyDataSetChanged();
                    packageListView.onFinishLoading(true, false);

                    break;

                case MSG_ERROR:
                    ToastUtils.showToast(getActivity(),msg.obj.toString());
                    packageListView.setOnRefreshComplete();
                    packageListView.onFinishLoading(true, false);
                    // A failed load-more asks for the same page again next time.
                    if (packagePage > 1) {
                        packagePage--;
                    }
                    break;

                case MSG_RESET:
                    packageRows = packageRowsResult;
                    packageAdapter.setItems(packageRows);
                    // The first load attaches the package adapter here.
                    packageListView.setAdapter(packageAdapter);
                    packageListView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));

                    packageListView.onFinishLoading(true, false);

                    //计算页数
                    totalPages= (int)Math.ceil( packageTotalCount / (double)PAGE_SIZE);
                    packagePage = FIRST_PAGE + 1;

                    if (packageTotalCount > 0) {
                        packageListView.setVisibility(View.VISIBLE);
                    } else {
                        packageListView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };




    /**
     * Builds the chart series from chartRows, one x position per row in response order.
     * dealQuantity and quantity become grouped bars, buyPrice (role "15") or sellPrice plus price
     * become two lines, and proportion becomes bars on the combined chart.
     */
    void fillCharts() {
        ArrayList<String> xValues = new ArrayList<String>();
        ArrayList<BarEntry> dataEntries = new ArrayList<BarEntry>();
        ArrayList<BarEntry> secondDataEntries = new ArrayList<BarEntry>();
        ArrayList<Entry> dataEntries1 = new ArrayList<Entry>();
        ArrayList<Entry> dataEntries2 = new ArrayList<Entry>();
        ArrayList<BarEntry> barDataEntries = new ArrayList<BarEntry>();

        for (int idx = 0; idx < chartRows.size(); idx++) {
            JSONObject entry = chartRows.get(idx);
            // The label is characters 7 and 8 of subvarietyID read as a number, so "05" there
            // gives "5日"; an id shorter than 9 characters or with non-digits there throws.
            xValues.add(String.format("%d日", Integer.parseInt(entry.getString("subvarietyID").substring(7, 9))));
            dataEntries.add(new BarEntry(idx, CommonUtils.parseFloatSafe(entry.getString("dealQuantity")).floatValue()));//成交量
            secondDataEntries.add(new BarEntry(idx, CommonUtils.parseFloatSafe(entry.getString("quantity")).floatValue()));//申请量
            // Reads the role from CurrentUser again instead of roleCode; role "15" charts buyPrice
            // and every other role sellPrice.
            if (CurrentUser.getInstance().getTypeCode().equals("15"))
                dataEntries1.add(new Entry(idx, CommonUtils.parseFloatSafe(entry.getString("buyPrice")).floatValue()));//买入价
            else
                dataEntries1.add(new Entry(idx, CommonUtils.parseFloatSafe(entry.getString("sellPrice")).floatValue()));//卖出价
            dataEntries2.add(new Entry(idx, CommonUtils.parseFloatSafe(entry.getString("price")).floatValue()));

            barDataEntries.add(new BarEntry(idx, CommonUtils.parseFloatSafe(entry.getString("proportion")).floatValue()));//成交占比


        }

        // Labels go through static setters before the init call that draws the chart.
        BarChartHelper.setDataLabel("成交电量：万千瓦时");
        BarChartHelper.setSecondDataLabel("申请电量：万千瓦时");
        BarChartHelper.initGroupedBarChart(this.getActivity(), barChart, xValues, dataEntries, secondDataEntries, "日期", "电量");

        CombinedChartHelper.setFirstLabel("成交电价：元/千瓦时");
        CombinedChartHelper.setSecondLabel("申请电价：元/千瓦时");
        CombinedChartHelper.setBarLabel("成交比例：%");
        CombinedChartHelper.setupDoubleLineBarChart(this.getActivity(), combinedChart, xValues, dataEntries1, dataEntries2, barDataEntries);
    }

    /**
     * Titles both charts with the seven days ending today and requests their data.
     */
    private void setupChartTitles() {
        Calendar calendar = Calendar.getInstance();
        int endYear = calendar.get(Calendar.YEAR);
        int endMonth = calendar.get(Calendar.MONTH) + 1;
        int endDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Subtracting 6 keeps today inside a seven-day window. Calendar is lenient by default, so
        // a day below 1 rolls into the previous month, e.g. the 3rd after a 30-day month gives -3,
        // which becomes the 27th.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 6);
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH) + 1;
        int startDay = calendar.get(Calendar.DAY_OF_MONTH);
        // These locals shadow the startDate and endDate fields, so the deal list's dates are left
        // unchanged.
        String startDate = CommonUtils.toPeriodKey("day", startYear, startMonth, startDay);
        String endDate = CommonUtils.toPeriodKey("day", endYear, endMonth, endDay);
        chartTitle1.setText(CommonUtils.formatDateRange(startYear, startMonth, startDay, endYear, endMonth, endDay) + "日前电量交易");
        chartTitle2.setText(CommonUtils.formatDateRange(startYear, startMonth, startDay, endYear, endMonth, endDay) + "日前电量交易成交比例");
        loadDailyChartData(startDate, endDate);
    }

    /**
     * Queries the date endpoint for the chart range without paging parameters, using the same role
     * branches as loadDeals; rows reach the charts through dealHandler as message 1111.
     */
    private void loadDailyChartData(String startDate, String endDate) {

        Map<String, String> params = new HashMap<>();
        String api = "";
        // As in loadDeals, role "12" sells under the company code.
        if (roleCode.equals("15")) {
            api = "trade/buy/date?";
            params.put("buyAccountID", CurrentUser.getInstance().getLoginName());
        } else if (roleCode.equals("12")) {
            api = "trade/sell/date?";
            params.put("sellCompanyID", CurrentUser.getInstance().getCompanyCode());
        } else {
            api = "trade/sell/date?";
            params.put("sellCompanyID", CurrentUser.getInstance().getLoginName());
        }

        params.put("sdate", startDate);
        params.put("edate", endDate);

        HttpHelper.getWithParams(this.getContext(), api, params, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONObject json = JSON.parseObject(response.body().string());

                        int total = Integer.parseInt(json.getString("total"));
                        // Only a positive total calls fillCharts; a zero total, an unsuccessful
                        // reply or a failure leaves it uncalled.
                        if (total > 0) {
                            chartRows = JSON.parseArray(json.getString("rows"), JSONObject.class);
                            // chartRows is assigned before posting, so fillCharts runs in
                            // dealHandler with the new rows rather than in this callback.
                            dealHandler.sendEmptyMessage(1111);
                        }
                    } catch (Exception ex) {
                        onFailure(call, new IOException(ex));
                    }
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }

}
