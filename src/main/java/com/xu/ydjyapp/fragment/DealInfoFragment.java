/*
 * Shows deal statistics for the signed-in account as a paged pull-to-refresh list and, when the
 * statistic type is "day", as two charts covering the last seven days. Loading starts with a
 * one-row request that only reads the record total. A positive total triggers list setup, the
 * first statistics page and, for "day", the chart request. Every HTTP callback posts a message
 * code to handler, which does all view work. currentPage is shared by the scroll, pull and
 * search-broadcast paths, and its value when a page response arrives decides whether that page
 * replaces or extends the list.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Response;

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
import com.xu.ydjyapp.adapter.DealInfoYearAdapter;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;
import com.xu.ydjyapp.chart.BarChartHelper;
import com.xu.ydjyapp.chart.CombinedChartHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DealInfoFragment extends Fragment {
    public static final int STATE_REFRESH = 0;

    // Adapter
    private DealInfoYearAdapter adapter;

    /**
     * The list the adapter shows. After the first page it is the same object as that page's
     * pageRows, and later pages are appended into it.
     */
    private List<JSONObject> displayedRows;
    private CombinedChart combinedChart;
    /**
     * Rows of the seven-day chart request. They are written in the HTTP callback and read by
     * refreshCharts once MSG_SHOW_CHART arrives.
     */
    public List<JSONObject> chartRows;
    /**
     * These title views are found only for the "day" layout. showLastSevenDays writes the range
     * title into both, adding a ratio suffix to the second.
     */
    private TextView rangeTextView;
    private TextView rangeRatioView;
    private BarChart barChart;

    // RecyclerView
    private PullToRefreshRecyclerView recyclerView;

    /**
     * Created in the constructor, registered in onCreate and unregistered in onDetach.
     */
    private BroadcastReceiver searchReceiver;
    private LocalBroadcastManager broadcastManager;
    private static final int MSG_ERROR = 102;
    /**
     * Raw body of the latest count or page response; each response overwrites it.
     */
    public String responseJson;
    private String statType;
    private String startDate;
    private String endDate;
    private String subvarietyId;
    /**
     * "1" selects the subvariety endpoints; any other value selects the date-range endpoints.
     */
    private String queryType;
    private String tradeType;

    //paging loading
    private int currentPage = 0;

    /**
     * Set by this instance's latest response, as is pageCount.
     */
    private int totalCount;

    /**
     * Rows per statistics page. pageCount = ceil(totalCount / 15), so a total of 31 gives 3 pages.
     */
    private static final int PAGE_SIZE = 15;
    private int pageCount;
    /**
     * Page-response codes chosen by loadStatistics. They must differ from MSG_ERROR,
     * MSG_SHOW_CHART and MSG_TOTAL_LOADED because all of them share one handler.
     */
    private static final int STATE_REFRESH_FIRST = 0;
    private static final int STATE_LOAD_MORE = 1;
    private static final int STATE_INIT = 2;
    private static final int MSG_SHOW_CHART = 1111;
    // sent once the total count is known and positive
    private static final int MSG_TOTAL_LOADED = 2222;
    /**
     * Rows of the latest page response, replaced by a newly parsed list on each response.
     */
    public List<JSONObject> pageRows;
    /**
     * Type code of the current user. "15" selects the buy endpoints keyed by login name, "12" the
     * sell endpoints keyed by company code, and any other code the sell endpoints keyed by login
     * name.
     */
    private String accountType;

    /**
     * Packs the query values under the short keys that onCreate reads back. typeNumber becomes
     * queryType and subvarietyNumber becomes the subvariety id.
     */
    public static DealInfoFragment newInstance(String statType, String typeNumber, String subvarietyNumber, String startKey, String endKey, String tradeType)
    {
        DealInfoFragment fragment = new DealInfoFragment();
        Bundle args = new Bundle();
        args.putString("st", statType);
        args.putString("ty", typeNumber);
        args.putString("sn", subvarietyNumber);
        args.putString("sdate", startKey);
        args.putString("edate", endKey);
        args.putString("type", tradeType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets up only state that needs no Context; the receiver is registered later, in onCreate.
     */
    public DealInfoFragment()
    {
        this.pageRows = new ArrayList<>();

        this.searchReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String searchTerm = intent.getStringExtra("sn");
                // As in DealUserFragment: page -1 refreshes the list with the single period sent.
                if (!CommonUtils.isBlank(searchTerm)) {
                    currentPage = -1;
                    // Switching queryType to "2" routes loadStatistics to the date endpoint, so
                    // the searched period is used. A blank or missing extra is ignored.
                    queryType = "2";
                    startDate = searchTerm;
                    endDate = searchTerm;
                    loadStatistics(1);
                }
            }
        };
    }

    /**
     * Reads the arguments, then registers the search receiver. The host is already attached at
     * this point, which registerSearchReceiver needs for getActivity.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.statType = getArguments().getString("st");
            this.queryType = getArguments().getString("ty");
            this.subvarietyId = getArguments().getString("sn");
            this.startDate = getArguments().getString("sdate");
            this.endDate = getArguments().getString("edate");
            this.tradeType = getArguments().getString("type");
        }
        registerSearchReceiver();
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        // statType must come from the arguments; a null value throws here. "day" picks the layout
        // that also holds the two charts and their titles.
        int resource = statType.equals("day") ? R.layout.fragment_dealinfo_day : R.layout.fragment_dealinfo;
        View view = layoutInflater.inflate(resource, container, false);
        // accountType must be read before loadDealInfo, which branches on it.
        accountType = CurrentUser.getInstance().getTypeCode();
        adapter = new DealInfoYearAdapter(getActivity(), statType);
        recyclerView = (PullToRefreshRecyclerView) view.findViewById(R.id.ptrrv_dealinfolist);
        if (statType.equals("day")) {
            barChart = (BarChart) view.findViewById(R.id.BarChart_chart);
            combinedChart = (CombinedChart) view.findViewById(R.id.Combined_chart);
            rangeTextView = (TextView) view.findViewById(R.id.tvChartTitle1);
            rangeRatioView = (TextView) view.findViewById(R.id.tvChartTitle2);
        }
        // Only the count request starts here. List setup waits for MSG_TOTAL_LOADED.
        loadDealInfo();
        return view;
    }
    /**
     * Fetches the record total. The endpoint and the id parameter follow accountType, and the
     * filter follows queryType: a subvariety id for "1", or the date range and trade type
     * otherwise.
     */
    public  void loadDealInfo()
    {
        Map<String, String> parameters = new HashMap();
        String url;

        if(queryType.equals("1"))
        {
            if (accountType.equals("15")) {
                url = "trade/buy?";
                parameters.put("buyAccountID", CurrentUser.getInstance().getLoginName());
            } else if (accountType.equals("12")) {
                url = "trade/sell?";
                parameters.put("sellCompanyID", CurrentUser.getInstance().getCompanyCode());
            } else {
                url = "trade/sell?";
                parameters.put("sellCompanyID", CurrentUser.getInstance().getLoginName());
            }
            parameters.put("subvarietyID", subvarietyId);
        }
        else {
            if (accountType.equals("15")) {
                url = "trade/buy/date?";
                parameters.put("buyAccountID", CurrentUser.getInstance().getLoginName());
            } else if (accountType.equals("12")) {
                url = "trade/sell/date?";
                parameters.put("sellCompanyID", CurrentUser.getInstance().getCompanyCode());
            } else {
                url = "trade/sell/date?";
                parameters.put("sellCompanyID", CurrentUser.getInstance().getLoginName());
            }
            parameters.put("sdate", startDate);
            parameters.put("edate", endDate);
            parameters.put("type", tradeType);
        }

        // Only "total" is read from this response, so one row per page is enough.
        parameters.put("pageSize", "1");

        HttpHelper.getWithParams(getContext(), url, parameters, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Results that arrive after the fragment is detached are dropped, because
                // getResources needs an attached host.
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // The dialog is dismissed before the status check, so it closes on success, on an
                // HTTP error status and on a parse error alike.
                LoadingDialogHelper.dismiss(getActivity());
                if (response.isSuccessful())
                {
                    try {
                        responseJson = response.body().string();

                        JSONObject result = JSON.parseObject(responseJson);
                        // Integer.parseInt throws if "total" is absent or not an integer, which is
                        // reported as a failure.
                        int count = Integer.parseInt(result.getString("total"));
                        totalCount = count;
                        // A zero total or a non-successful status sends no message. The list then
                        // gets no adapter and no charts are requested.
                        if (count > 0)
                        {
                            handler.sendEmptyMessage(MSG_TOTAL_LOADED);
                        }
                    } catch (Exception ex) {
                        onFailure(call, new IOException(ex));
                    }
                }
                // string() has already consumed the body on the success path; closing here also
                // covers the paths that never read it.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }
    /**
     * Wires paging and pull-to-refresh, and runs from handler once the total is known. Both
     * listeners set currentPage before calling loadStatistics, because the response branch reads
     * that field rather than the argument.
     */
    private void initRecyclerView() {

        recyclerView.setSwipeEnable(true);

        DemoLoadMoreView customLoadMoreView = new DemoLoadMoreView(getActivity(), recyclerView.getRecyclerView());
        customLoadMoreView.setLoadingText(getString(R.string.loading));
        customLoadMoreView.setFooterHeight(100);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                // Advances before the request is sent. MSG_ERROR steps it back on failure, and
                // STATE_LOAD_MORE compares it with pageCount.
                currentPage += 1;
                loadStatistics(currentPage);
            }
        });
        recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Page 1 makes the response land in STATE_REFRESH_FIRST, which replaces the rows
                // instead of appending.
                currentPage = 1;
                loadStatistics(currentPage);
            }
        });

        recyclerView.getRecyclerView().addItemDecoration(
                new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setEmptyView(View.inflate(getActivity(), R.layout.pull_empty, null));
        recyclerView.setLoadMoreFooter(customLoadMoreView);
    }

    /**
     * Requests one page of PAGE_SIZE rows. pageNumber is the argument, but the message is chosen
     * from the currentPage field when the response returns. 0 (first load) gives STATE_INIT, 1 or
     * -1 (pull or search) gives STATE_REFRESH_FIRST, and any other value gives STATE_LOAD_MORE.
     */
    public void loadStatistics(int currentPage)
    {
        Map<String, String> parameters = new HashMap();
        String url;
        if (queryType.equals("1"))
        {
            url = "trade/statistics?";
            // With queryType "1", the subvariety id is sent under the "type" key.
            parameters.put("type", this.subvarietyId);
        }else {
            url =  "trade/statistics/date?";
            parameters.put("sdate",this.startDate);
            parameters.put("edate",this.endDate);
            parameters.put("type", this.tradeType);
        }
        parameters.put("pageNumber", String.valueOf(currentPage));
        parameters.put("pageSize", String.valueOf(PAGE_SIZE));
        HttpHelper.getWithParams(getContext(), url, parameters, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                if (response.isSuccessful())
                {
                    try {
                        responseJson = response.body().string();

                        JSONObject result = JSON.parseObject(responseJson);
                        int count = Integer.parseInt(result.getString("total"));
                        totalCount = count;

                        // A negative total sends nothing. A zero total still delivers the rows,
                        // which may be empty.
                        if (count>=0)
                        {
                            pageRows = JSON.parseArray(result.getString("rows"), JSONObject.class);

                            // the page state is read when the response arrives
                            if(DealInfoFragment.this.currentPage == 0)
                                handler.sendEmptyMessageDelayed(STATE_INIT, 0);
                            else if (DealInfoFragment.this.currentPage == 1 || DealInfoFragment.this.currentPage == -1)
                                handler.sendEmptyMessageDelayed(STATE_REFRESH_FIRST, 0);
                            else
                                handler.sendEmptyMessageDelayed(STATE_LOAD_MORE, 0);
                        }
                    } catch (Exception ex) {
                        onFailure(call, new IOException(ex));
                    }
                } else {
                    // Here, unlike in loadDealInfo, a non-successful status is reported through
                    // MSG_ERROR.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
                if (response.body() != null) {
                    response.body().close();
                }
        }
        });
    }

    /**
     * Listens for the local "BroadcastReceiver.dealSearch" action. The registration is paired with
     * the unregister in onDetach.
     */
    private void registerSearchReceiver()
    {
        this.broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("BroadcastReceiver.dealSearch");
        this.broadcastManager.registerReceiver(this.searchReceiver, filter);
    }

    /**
     * Undoes the registration from onCreate so the receiver does not outlive the fragment.
     */
    public void onDetach()
    {
        super.onDetach();
        this.broadcastManager.unregisterReceiver(this.searchReceiver);
    }

    /**
     * Builds five series from chartRows. Each series is indexed by row position m, so every bar
     * and line point shares its x label. Values go through parseFloatSafe. The label reads
     * characters 7 and 8 of the row's "type" key as a day number, so a key shorter than nine
     * characters, or one with non-digits there, throws.
     */
    void refreshCharts()
    {
         ArrayList<String> labelList = new ArrayList();
         ArrayList<BarEntry> firstEntryList = new ArrayList();
         ArrayList<BarEntry> secondEntryList = new ArrayList();
         ArrayList<Entry> thirdEntryList = new ArrayList();
         ArrayList<Entry> fourthEntryList = new ArrayList();
         ArrayList<BarEntry> fifthEntryList = new ArrayList();

        for (int m = 0; m < this.chartRows.size(); m++)
        {
            JSONObject row = this.chartRows.get(m);
            String dayKey = row.getString("type");
            int date = Integer.parseInt(dayKey.substring(7, 9));
            labelList.add(String.format("%d日", date));

            firstEntryList.add(new BarEntry(m, CommonUtils.parseFloatSafe(row.getString("quantity")).floatValue()));
            secondEntryList.add(new BarEntry(m, CommonUtils.parseFloatSafe(row.getString("dealQuantity")).floatValue()));

            thirdEntryList.add(new Entry(m, CommonUtils.parseFloatSafe(row.getString("price")).floatValue()));
            fourthEntryList.add(new Entry(m, CommonUtils.parseFloatSafe(row.getString("dbprice")).floatValue()));
            fifthEntryList.add(new BarEntry(m, CommonUtils.parseFloatSafe(row.getString("proportion")).floatValue()));
        }

        // Series captions are passed to the static helpers before each chart is built.
        BarChartHelper.setDataLabel("成交电量：万千瓦时");
        BarChartHelper.setSecondDataLabel("申报电量：万千瓦时");
        // Grouped bars pair quantity with dealQuantity for each row.
        BarChartHelper.initGroupedBarChart(getActivity(), this.barChart, labelList, firstEntryList, secondEntryList, "日期", "电量");

        CombinedChartHelper.setFirstLabel("成交电价：元/千瓦时");
        CombinedChartHelper.setSecondLabel("申报电价：元/千瓦时");
        CombinedChartHelper.setBarLabel("成交比例：%");
        // The combined chart draws price and dbprice as two lines, with proportion as bars.
        CombinedChartHelper.setupDoubleLineBarChart(getActivity(), this.combinedChart, labelList, thirdEntryList, fourthEntryList, fifthEntryList);
    }



    /**
     * Covers today and the six days before it, seven days inclusive. Setting DAY_OF_MONTH to today
     * minus 6 relies on the lenient Calendar to roll back into the previous month or year. For
     * example, on the 3rd the value -3 lands on the 25th of a previous month that has 28 days.
     */
    private void showLastSevenDays() {
        Calendar cal = Calendar.getInstance();
        //先得到最后一天
        int toYear = cal.get(Calendar.YEAR);
        int toMonth = cal.get(Calendar.MONTH) + 1;
        int toDay = cal.get(Calendar.DAY_OF_MONTH);
        //再设置第一天
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 6);
        int fromYear = cal.get(Calendar.YEAR);
        int fromMonth = cal.get(Calendar.MONTH) + 1;
        int fromDay = cal.get(Calendar.DAY_OF_MONTH);

        String startKey = CommonUtils.toPeriodKey("day", fromYear, fromMonth, fromDay);
        String endKey = CommonUtils.toPeriodKey("day", toYear, toMonth, toDay);

        // The title drops the repeated year, or the repeated year and month, when both ends share
        // them.
        String result;
        if (fromYear == toYear) {
            if (fromMonth == toMonth) {
                result = String.format("%s年%s月%s日－%s日 日前电量交易", fromYear, fromMonth, fromDay, toDay);
            } else {
                result = String.format("%s年%s月%s日－%s月%s日 日前电量交易", fromYear, fromMonth, fromDay, toMonth, toDay);
            }
        } else {
            result = String.format("%s年%s月%s日－%s年%s月%s日 日前电量交易", fromYear, fromMonth, fromDay, toYear, toMonth, toDay);
        }
        rangeTextView.setText(result);
        rangeRatioView.setText(result + "成交比例");
        // Both keys use the "day" period format from CommonUtils.toPeriodKey and bound the chart
        // request.
        this.loadDailyChartData(startKey, endKey);
    }

    /**
     * Fetches every row for the range from the date statistics endpoint, sending no paging or type
     * parameters. A failed request does nothing, so the charts stay as they were. A success stores
     * chartRows and posts MSG_SHOW_CHART.
     */
    private void loadDailyChartData(String start, String end) {
        Map<String, String> parameters = new HashMap();
        String url = "trade/statistics/date?";
        parameters.put("sdate", start);
        parameters.put("edate", end);
        HttpHelper.getWithParams(getContext(), url, parameters, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONObject result = JSON.parseObject(response.body().string());
                        chartRows = JSON.parseArray(result.getString("rows"), JSONObject.class);
                        handler.sendEmptyMessage(MSG_SHOW_CHART);
                    } catch (Exception ex) {
                        onFailure(call, new IOException(ex));
                    }
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }
    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that created
     * the fragment. All view updates go through it, and messages that arrive after detach are
     * ignored.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case MSG_TOTAL_LOADED:
                    // On a positive total, this sets up the list and loads page 1. currentPage is
                    // still 0 at that point, so STATE_INIT follows. For "day", it also starts the
                    // chart request.
                    initRecyclerView();
                    loadStatistics(1);
                    if (statType.equals("day")) {
                        showLastSevenDays();
                    }
                    break;
                case MSG_ERROR:
                    // msg.obj holds the server-error text set by the failing callback.
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    recyclerView.setOnRefreshComplete();
                    recyclerView.onFinishLoading(true, false);
                    // A failed load-more asks for the same page again next time.
                    if (currentPage > 1) {
                        currentPage--;
                    }
                    break;
                case STATE_REFRESH_FIRST:
                    // A search or a pull lands here, and the new page replaces the list.
                    displayedRows = pageRows;
                    adapter.setItems(displayedRows);
                    // After a failed first load the adapter is attached here.
                    if (recyclerView.getRecyclerView().getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
                    adapter.notifyDataSetChanged();
                    recyclerView.setOnRefreshComplete();
                    recyclerView.onFinishLoading(true, false);
                    // Recomputed from the latest total; for example, 31 rows give ceil(31 / 15.0)
                    // = 3. currentPage then resets to 1, so the next scroll asks for page 2,
                    // including after a search that used -1.
                    pageCount = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
                    currentPage = 1;
                    break;
                case STATE_LOAD_MORE:
                    // With pageCount 3, scrolling to page 4 shows the no-more-data toast and
                    // finishes loading with false instead of appending. Rows are appended only
                    // while currentPage is at most pageCount.
                    if (pageCount < currentPage)
                    {
                        ToastUtils.showToastRes( getActivity(), R.string.nomoredata);
                        recyclerView.onFinishLoading(false, false);
                    }
                    else
                    {
                        // Appends into displayedRows, which is the first page's list object.
                        displayedRows.addAll(pageRows);
                        adapter.setItems(displayedRows);
                        adapter.notifyDataSetChanged();
                        recyclerView.onFinishLoading(true, false);
                    }
                    break;
                case STATE_INIT:
                    // First load: this attaches the adapter, which STATE_REFRESH_FIRST otherwise
                    // checks for.
                    displayedRows = pageRows;
                    adapter.setItems(displayedRows);
                    recyclerView.setAdapter(adapter);
                    recyclerView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
                    recyclerView.onFinishLoading(true, false);
                    pageCount = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
                    currentPage = 1;
                    break;
                case MSG_SHOW_CHART:
                    // Runs on the handler's thread, so the chart views are touched only from here.
                    refreshCharts();
                    break;
            }
        }
    };
}
