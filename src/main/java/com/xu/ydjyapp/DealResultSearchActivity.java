/*
 * Shows the user's trade results for a year, month or day period, chosen as one date or as a range
 * from the intent. initViews reads the extras and user; loadData then sets up the date picker and
 * title, loads the first page of the paged deal list and, for day views, a package list (role "9"
 * only) and two charts over the last seven days. Each HTTP callback parses its reply into a field
 * and posts a message code to a Handler; the handlers, not the callbacks, change adapters and
 * views. The page-number fields, read when a reply arrives, decide whether it initialises,
 * refreshes or appends.
 */
package com.xu.ydjyapp;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Response;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.adapter.TextListAdapter;
import com.xu.ydjyapp.adapter.YearDealAdapter;
import com.xu.ydjyapp.adapter.YearDealPackageAdapter;
import com.xu.ydjyapp.chart.BarChartHelper;
import com.xu.ydjyapp.chart.CombinedChartHelper;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.ui.SingleDateDialog;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DealResultSearchActivity extends BaseActivity {
    @Bind(R.id.tvUName)
    protected TextView tvUName;

    /**
     * Constants
     */
    private static final int PAGE_SIZE = 15;
    /**
     * Message codes used by both list handlers; userHandler also takes MSG_CHART_LOAD_DONE, so
     * every code must differ from the others within one switch.
     */
    private static final int MSG_REFRESH = 0;
    private static final int MSG_LOAD_MORE = 1;
    private static final int MSG_INIT = 2;
    private static final int MSG_ERROR = 102;
    public static final int TYPE_DEFAULT = 0;

    /**
     * Variables
     */
    private String timeUnit; //年度, 月度或日度交易
    /**
     * User type code: "15" selects the buy-side endpoints with the login name, "12" the sell side
     * by company code, other values the sell side by login name; only "9" with a day view shows
     * the package list.
     */
    private String roleCode;
    private String searchMode; //1=按日期选择查询
    /**
     * Sent as the type parameter, and only by a range-mode deal list request.
     */
    private String searchType;
    /**
     * Range bounds as given by the caller; updateTitle reads the year at characters 1–4, the month
     * at 5–6 and the day at 7–8, so in range mode each must be at least 9 characters long.
     */
    private String startDate, endDate; //起始日期，结束日期
    /**
     * Period key for date mode, rebuilt by updateTitle from the selected date; loadUserPage sends
     * it as subvarietyID and loadPackagePage falls back to it, so updateTitle must run before
     * either.
     */
    private String subvarietyCode; //查询条件

    /**
     * Selected date
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    /**
     * Choices for the year dialog, loaded only for year views; the clicked index maps straight
     * back into this list.
     */
    private List<String> yearOptions = new ArrayList<>();

    /**
     * Components for the deal list
     */
    private PullToRefreshRecyclerView userListView;
    private YearDealAdapter userAdapter;
    private List<JSONObject> userDisplayList;

    /**
     * Components for the package deal list
     */
    private PullToRefreshRecyclerView packageListView;
    private YearDealPackageAdapter packageAdapter;
    private List<JSONObject> packageDisplayList;

    /**
     * Chart Component
     */
    private BarChart barChart;
    private CombinedChart combinedChart;
    private TextView chartTitle1, chartTitle2;

    /**
     * Variables for the deal list
     */
    public List<JSONObject> userDealRows;
    /**
     * Static, so these counts are shared by every instance of this activity; the reply callback
     * writes the total and the handler turns it into a page count.
     */
    private static int userTotal = 0;
    private static int userPageCount = 0;
    /**
     * 0 until the first reply is handled, 1 after an init or refresh, and raised by one per
     * load-more; the reply callback picks its message from this value, not from the page it asked
     * for.
     */
    private int userPageNumber = 0;
    /**
     * Posted to userHandler, not to a handler of its own, once chart rows have arrived.
     */
    private static final int MSG_CHART_LOAD_DONE = 1111;

    /**
     * Variables for the package deal list
     */
    public List<JSONObject> packageRows;
    private static int packageTotal = 0;
    private static int packagePageCount = 0;
    /**
     * Same life cycle as userPageNumber, for the package list.
     */
    private int packagePageNumber = 0;

    /**
     * Variables for chart
     */
    public List<JSONObject> chartRows;

    public String dealCode;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_deal_result_search;
    }

    @Override
    protected void initViews() {
        // The range extras are null when started through launch, which works only while searchMode
        // is "1".
        Intent intent = getIntent();
        timeUnit = intent.getStringExtra("st");
        searchMode = intent.getStringExtra("ty");
        startDate = intent.getStringExtra("sdate");
        endDate = intent.getStringExtra("edate");
        searchType = intent.getStringExtra("type");

        // Starts the picked date at the inherited calendar's value; Calendar months are 0-based,
        // hence the +1.
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH) + 1;
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

        roleCode = CurrentUser.getInstance().getTypeCode();

        // The header shows the current user's phone.
        tvUName.setText(CurrentUser.getInstance().getPhone());

        // The list view is only found here; it is wired up and given its first page in loadData.
        userAdapter = new YearDealAdapter(context, timeUnit);
        userListView = (PullToRefreshRecyclerView) findViewById(R.id.ptrrv_dealuserlist);
    }

    @Override
    protected void loadData() {
        // updateTitle must come before loadUserPage, because in date mode it sets subvarietyCode,
        // which the request sends. loadUserPage(1) runs while userPageNumber is still 0, so its
        // reply is handled as MSG_INIT.
        this.setupDatePicker();
        this.updateTitle();
        this.setupUserList();
        this.loadUserPage(1);

        packageListView = (PullToRefreshRecyclerView) findViewById(R.id.ptrrv_dealpackagelist);
        // Without this role and unit, packageAdapter stays null and the list is hidden, so
        // loadPackagePage must not run then.
        if (roleCode.equals("9") && timeUnit.equals("day")) {
            packageAdapter = new YearDealPackageAdapter(context);
            this.setupPackageList();
            this.loadPackagePage(1);
        } else {
            packageListView.setVisibility(View.GONE);
        }

        LinearLayout charts = (LinearLayout) findViewById(R.id.ll_chart);
        // Charts only for day views; the title views must be found before setupDefaultChart, which
        // fills them.
        if (timeUnit.equals("day")) {
            barChart = (BarChart) findViewById(R.id.BarChart_chart);
            combinedChart = (CombinedChart) findViewById(R.id.Combined_chart);
            chartTitle1 = (TextView) findViewById(R.id.tvChartTitle1);
            chartTitle2 = (TextView) findViewById(R.id.tvChartTitle2);
            setupDefaultChart();
        } else {
            charts.setVisibility(View.GONE);
        }
    }

    /**
     * Sends no range extras, so it suits date-mode starts ("1"); with any other mode updateTitle
     * and loadUserPage read the null range fields.
     */
    public static void launch(Context context, String unit, String mode) {
        Intent intent = new Intent(context, DealResultSearchActivity.class);
        intent.putExtra("st", unit);
        intent.putExtra("ty", mode);
        context.startActivity(intent);
    }

    /**
     * The extra keys match those read in initViews; start and end must follow the character layout
     * updateTitle slices.
     */
    public static void launchWithRange(Context context, String unit, String mode,
                                       String start, String end, String type) {
        Intent intent = new Intent(context, DealResultSearchActivity.class);
        intent.putExtra("st", unit);
        intent.putExtra("ty", mode);
        intent.putExtra("sdate", start);
        intent.putExtra("edate", end);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onTitleText(String title) {
    }

    /**
     * One listener on the inherited rightImage per time unit. Each pick switches to date mode,
     * rebuilds the title and period key, and reloads the deal list from page 1; setting
     * userPageNumber to 1 first makes the reply a refresh. The package list and charts keep their
     * earlier query.
     */
    protected void setupDatePicker() {
        if (timeUnit.equals("year")) {
            yearOptions = CommonUtils.getYearList();
            rightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("选择一个年度");
                    // The options are copied into an array for the dialog; which is an index into
                    // yearOptions, whose entry is parsed as the new year.
                    String[] items = yearOptions.toArray(new String[yearOptions.size()]);
                    builder.setAdapter(new TextListAdapter(context, items),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    selectedYear = Integer.valueOf(yearOptions.get(which));
                                    searchMode = "1";
                                    updateTitle();
                                    loadUserPage(userPageNumber = 1);
                                }
                            });
                    builder.show();
                }
            });
        }
        if (timeUnit.equals("month")) {
            rightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog takes a 0-based month, hence selectedMonth - 1, and onDateSet
                    // returns one, hence month + 1; the month view leaves selectedDay unchanged.
                    new SingleDateDialog(context,
                        0,
                        new SingleDateDialog.SingleDateListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                selectedYear = year;
                                selectedMonth = month + 1;
                                searchMode = "1";
                                updateTitle();
                                loadUserPage(userPageNumber = 1);
                            }
                        },
                        selectedYear,
                        selectedMonth - 1,
                        selectedDay,
                        false
                    ).show();
                }
            });
        }
        if (timeUnit.equals("day")) {
            rightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same as the month case except that the picked day is kept too and the last
                    // flag is true.
                    new SingleDateDialog(context,
                        0,
                        new SingleDateDialog.SingleDateListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                selectedYear = year;
                                selectedMonth = month + 1;
                                selectedDay = dayOfMonth;
                                searchMode = "1";
                                updateTitle();
                                loadUserPage(userPageNumber = 1);
                            }
                        },
                        selectedYear,
                        selectedMonth - 1,
                        selectedDay,
                        true
                    ).show();
                }
            });
        }
    }

    /**
     * 更新页面标题
     */
    protected void updateTitle() {
        // Stays empty when timeUnit matches none of the three units.
        String title = "";

        if (searchMode.equals("1")) { //按日期选择
            // The period key is rebuilt before the title, as both list requests read it.
            subvarietyCode = CommonUtils.toPeriodKey(timeUnit, selectedYear, selectedMonth, selectedDay);
            if (timeUnit.equals("year")) {
                title = String.format("%d年 年度双边交易信息", selectedYear);
            } else if (timeUnit.equals("month")) {
                title = String.format("%d年%d月 月度交易信息", selectedYear, selectedMonth);
            } else if (timeUnit.equals("day")) {
                title = String.format("%d年%d月%d日 日前交易信息", selectedYear, selectedMonth, selectedDay);
            }
        } else { //按范围选择
            // Range mode: characters 1–4 are the year, 5–6 the month, 7–8 the day. Shared leading
            // parts are printed once; for example equal years and months with days 05 and 09 print
            // the year and month once, then 05日－09日. Parts stay strings, so their zero padding is
            // shown.
            String sy = startDate.substring(1, 5);
            String ey = endDate.substring(1, 5);
            if (timeUnit.equals("year")) {
                if (sy.equals(ey)) {
                    title = String.format("%s年 年度交易信息", sy);
                } else {
                    title = String.format("%s年－%s年 年度交易信息", sy, ey);
                }
            } else if (timeUnit.equals("month")) {
                String sm = startDate.substring(5, 7);
                String em = endDate.substring(5, 7);
                if (sy.equals(ey)) {
                    if (sm.equals(em)) {
                        title = String.format("%s年%s月 月度交易信息", sy, sm);
                    } else {
                        title = String.format("%s年%s月－%s月 月度交易信息", sy, sm, em);
                    }
                } else {
                    title = String.format("%s年%s月－%s年%s月 月度交易信息", sy, sm, ey, em);
                }
            } else if (timeUnit.equals("day")) {
                String sm = startDate.substring(5, 7);
                String em = endDate.substring(5, 7);
                String sd = startDate.substring(7, 9);
                String ed = endDate.substring(7, 9);
                if (sy.equals(ey)) {
                    if (sm.equals(em)) {
                        if (sd.equals(ed)) {
                            title = String.format("%s年%s月%s日 日前交易信息", sy, sm, sd);
                        } else {
                            title = String.format("%s年%s月%s日－%s日 日前交易信息", sy, sm, sd, ed);
                        }
                    } else {
                        title = String.format("%s年%s月%s日－%s月%s日 日前交易信息", sy, sm, sd, em, ed);
                    }
                } else {
                    title = String.format("%s年%s月%s日－%s年%s月%s日 日前交易信息", sy, sm, sd, ey, em, ed);
                }
            }
        }

        setTitleText(title);
    }

    //<editor-fold desc="Deal List Functions">
    private void setupUserList() {
        // Load-more raises userPageNumber before requesting, so its reply is handled as
        // MSG_LOAD_MORE; pull-to-refresh sets it to 1, so its reply is a refresh.
        userListView.setSwipeEnable(true);

        DemoLoadMoreView customLoadMoreView = new DemoLoadMoreView(context,
                userListView.getRecyclerView());
        customLoadMoreView.setLoadingText(getString(R.string.loading));
        customLoadMoreView.setFooterHeight(100);

        userListView.setLayoutManager(new LinearLayoutManager(context));
        userListView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                userPageNumber++;
                loadUserPage(userPageNumber);
            }
        });

        userListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                userPageNumber = 1;
                loadUserPage(userPageNumber);
            }
        });

        RecyclerView recyclerView = userListView.getRecyclerView();
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        // Shown by the list when it has no rows.
        View emptyView = View.inflate(context, R.layout.pull_empty, null);
        userListView.setEmptyView(emptyView);
        userListView.setLoadMoreFooter(customLoadMoreView);
    }

    public void loadUserPage(int pageNumber) {
        String url = null;
        // The blocking dialog is shown only for the first load, while userPageNumber is still 0.
        if (userPageNumber <= 0) {
            LoadingDialogHelper.show(context);
        }

        Map<String, String> params = new HashMap<>();

        // Endpoint and ID follow roleCode: "15" uses the buy side by login name, "12" the sell
        // side by company code, others the sell side by login name. Date mode sends the period
        // key; range mode uses the /date endpoints with sdate, edate and type.
        if (searchMode.equals("1")) { //按日期
            if (roleCode.equals("15")) {
                url = "trade/buy?";
                params.put("buyAccountID", CurrentUser.getInstance().getLoginName());
            } else if (roleCode.equals("12")) {
                url = "trade/sell?";
                params.put("sellCompanyID", CurrentUser.getInstance().getCompanyCode());
            } else {
                url = "trade/sell?";
                params.put("sellCompanyID", CurrentUser.getInstance().getLoginName());
            }
            params.put("subvarietyID", subvarietyCode);
        } else { //按范围
            if (roleCode.equals("15")) {
                url = "trade/buy/date?";
                params.put("buyAccountID", CurrentUser.getInstance().getLoginName());
            } else if (roleCode.equals("12")) {
                url = "trade/sell/date?";
                params.put("sellCompanyID", CurrentUser.getInstance().getCompanyCode());
            } else {
                url = "trade/sell/date?";
                params.put("sellCompanyID", CurrentUser.getInstance().getLoginName());
            }
            params.put("sdate", startDate);
            params.put("edate", endDate);
            params.put("type", searchType);
        }

        // Every request carries the page asked for and the fixed PAGE_SIZE of 15.
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("pageSize", String.valueOf(PAGE_SIZE));

        HttpHelper.getWithParams(context, url, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                // Dismissed under the same test used to show it. For a failed page 3,
                // userPageNumber is set to 2, so the next load-more asks for page 3 again.
                if (userPageNumber <= 0) {
                    LoadingDialogHelper.dismiss(context);
                }
                // A failed load-more gives its page back, so the next one asks for it again.
                if (pageNumber > 1) {
                    userPageNumber = pageNumber - 1;
                }
                // Errors also go through the handler, carrying the toast text in obj.
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                userHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Dismissed on every reply, so the dialog is closed even when parsing fails.
                LoadingDialogHelper.dismiss(context);
                // A non-success response goes the failure way.
                if (response.isSuccessful()) {
                    JSONObject json;
                    try {
                        json = JSON.parseObject(response.body().string());
                        // A missing or non-numeric total makes parseInt throw, and like any other
                        // parse failure it is shown as the login-timeout message. A negative total
                        // posts no message at all.
                        userTotal = Integer.parseInt(json.getString("total"));
                        if (userTotal >= 0) {
                            userDealRows = JSON.parseArray(json.getString("rows"), JSONObject.class);
                            // Chosen from userPageNumber at reply time: 0 gives MSG_INIT, 1 or -1
                            // gives MSG_REFRESH, anything else MSG_LOAD_MORE. The first
                            // loadUserPage(1) arrives with 0 and initialises; a load-more after it
                            // arrives with 2 and appends.
                            if (userPageNumber == 0) { //初始化
                                userHandler.sendEmptyMessageDelayed(MSG_INIT, 0);
                            } else if (userPageNumber == 1 || userPageNumber == -1) { //刷新
                                userHandler.sendEmptyMessageDelayed(MSG_REFRESH, 0);
                            } else { //加载更多
                                userHandler.sendEmptyMessageDelayed(MSG_LOAD_MORE, 0);
                            }
                        }
                    } catch (Exception e) {
                        Message msg = new Message();
                        msg.what = MSG_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        userHandler.sendMessage(msg);
                    }
                } else {
                    // Through onFailure, a non-success status also hands back a load-more page and
                    // posts the server-error text.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
                // Closed after the body was read, and also on the non-success and parse-failure
                // paths.
                if (response.body() != null)
                    response.body().close();
            }
        });
    }

    /**
     * The no-argument Handler runs on the thread that builds the activity. It is where the deal
     * list's adapter and views change, and where the charts are drawn once MSG_CHART_LOAD_DONE
     * arrives.
     */
    Handler userHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INIT:
                    // The reply's own list object becomes the shown list, so later appends go into
                    // it.
                    userDisplayList = userDealRows;
                    userAdapter.setItems(userDisplayList);
                    userListView.setAdapter(userAdapter);
                    userListView.addHeaderView(View.inflate(context, R.layout.pull_header, null));
                    userListView.onFinishLoading(true, false);
                    LoadingDialogHelper.dismiss(context);
                    // Rounds up: a total of 31 with PAGE_SIZE 15 gives 3 pages; a total of 0 gives
                    // 0.
                    userPageCount = (int) Math.ceil(userTotal / (double) PAGE_SIZE);
                    // From here on, a reply arriving while this is above 1 is treated as a
                    // load-more.
                    userPageNumber = 1;
                    break;
                case MSG_REFRESH:
                    userDisplayList = userDealRows;
                    userAdapter.setItems(userDisplayList);
                    userListView.addHeaderView(View.inflate(context, R.layout.pull_header, null));
                    userAdapter.notifyDataSetChanged();
                    userListView.setOnRefreshComplete();
                    userListView.onFinishLoading(true, false);
                    if (userPageNumber == -1) {
                        LoadingDialogHelper.dismiss(context);
                    }
                    userPageCount = (int) Math.ceil(userTotal / (double) PAGE_SIZE);
                    userPageNumber = 1;
                    if (userTotal <= 0 && timeUnit.equals("day")) { //如果日度无查询数据，则隐藏列表
                        userListView.setVisibility(View.GONE);
                    } else {
                        userListView.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_LOAD_MORE:
                    // userPageNumber was raised before the request, so once it passes the page
                    // count the reply's rows are dropped and paging stops; with 3 pages, the reply
                    // for page 4 ends here.
                    if (userPageCount < userPageNumber) {
                        ToastUtils.showToastRes(context, R.string.nomoredata);
                        userListView.onFinishLoading(false, false);
                        break;
                    }
                    // Appends to the list object set at init or refresh, then hands it to the
                    // adapter again.
                    userDisplayList.addAll(userDealRows);
                    userAdapter.setItems(userDisplayList);
                    userAdapter.notifyDataSetChanged();
                    userListView.onFinishLoading(true, false);
                    break;
                case MSG_CHART_LOAD_DONE:
                    drawCharts();
                    break;
                case MSG_ERROR:
                    // Every error ends the refresh and loading states and shows the text carried
                    // in obj; chart parse errors land here too.
                    LoadingDialogHelper.dismiss(context);
                    userListView.setOnRefreshComplete();
                    userListView.onFinishLoading(true, false);
                    ToastUtils.showToast(context, msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };
    //</editor-fold>

    //<editor-fold desc="Package Deal Functions">
    private void setupPackageList() {
        // Mirrors setupUserList: load-more raises packagePageNumber before requesting, refresh
        // resets it to 1.
        packageListView.setSwipeEnable(true);

        DemoLoadMoreView customLoadMoreView = new DemoLoadMoreView(context,
                packageListView.getRecyclerView());
        customLoadMoreView.setLoadingText(getString(R.string.loading));
        customLoadMoreView.setFooterHeight(100);

        packageListView.setLayoutManager(new LinearLayoutManager(context));
        packageListView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                packagePageNumber++;
                loadPackagePage(packagePageNumber);
            }
        });

        packageListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                packagePageNumber = 1;
                loadPackagePage(packagePageNumber);
            }
        });

        RecyclerView recyclerView = packageListView.getRecyclerView();
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        View emptyView = View.inflate(context, R.layout.pull_empty, null);
        packageListView.setEmptyView(emptyView);
        packageListView.setLoadMoreFooter(customLoadMoreView);
    }

    /**
     * No loading dialog is used for this list, and the company ID is always the login name,
     * whatever the role.
     */
    public void loadPackagePage(int pageNumber) {
        Map<String, String> params = new HashMap<>();
        params.put("companyid", CurrentUser.getInstance().getLoginName());
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        // The first character of each range date is removed for this endpoint. For example, a
        // 9-character value is sent as its last 8 characters. Without a range (date mode) the
        // picked day is sent.
        params.put("sdate", (startDate != null ? startDate : subvarietyCode).substring(1));
        params.put("edate", (endDate != null ? endDate : subvarietyCode).substring(1));

        String url = "commission/find/page?";

        HttpHelper.getWithParams(context, url, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                // A failed load-more gives its page back, so the next one asks for it again.
                if (pageNumber > 1) {
                    packagePageNumber = pageNumber - 1;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                packageHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    JSONObject json;
                    try {
                        json = JSON.parseObject(response.body().string());
                        packageTotal = Integer.parseInt(json.getString("total"));
                        if (packageTotal >= 0) {
                            packageRows = JSON.parseArray(json.getString("rows"), JSONObject.class);
                            // Same dispatch as the deal list, read from packagePageNumber: 0
                            // initialises, 1 or -1 refreshes, anything else appends.
                            if (packagePageNumber == 0) { //初始化
                                packageHandler.sendEmptyMessageDelayed(MSG_INIT, 0);
                            } else if (packagePageNumber == 1 || packagePageNumber == -1) { //刷新
                                packageHandler.sendEmptyMessageDelayed(MSG_REFRESH, 0);
                            } else { //加载更多
                                packageHandler.sendEmptyMessageDelayed(MSG_LOAD_MORE, 0);
                            }
                        }
                    } catch (Exception e) {
                        Message msg = new Message();
                        msg.what = MSG_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        packageHandler.sendMessage(msg);
                    }
                } else {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
                if (response.body() != null)
                    response.body().close();
            }
        });
    }

    /**
     * Like userHandler but with no loading dialog and no chart case; it hides the list whenever
     * the total is 0 or less, on init as well as on refresh.
     */
    Handler packageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INIT:
                    packageDisplayList = packageRows;
                    packageAdapter.setItems(packageDisplayList);
                    packageListView.setAdapter(packageAdapter);
                    packageListView.addHeaderView(View.inflate(context, R.layout.pull_header, null));
                    packageListView.onFinishLoading(true, false);
                    // Same rounding-up page count as the deal list.
                    packagePageCount = (int) Math.ceil(packageTotal / (double) PAGE_SIZE);
                    packagePageNumber = 1;
                    if (packageTotal <= 0) {
                        packageListView.setVisibility(View.GONE);
                    } else {
                        packageListView.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_REFRESH:
                    packageDisplayList = packageRows;
                    packageAdapter.setItems(packageDisplayList);
                    packageListView.addHeaderView(View.inflate(context, R.layout.pull_header, null));
                    packageAdapter.notifyDataSetChanged();
                    packageListView.setOnRefreshComplete();
                    packageListView.onFinishLoading(true, false);
                    packagePageCount = (int) Math.ceil(packageTotal / (double) PAGE_SIZE);
                    packagePageNumber = 1;
                    if (packageTotal <= 0) {
                        packageListView.setVisibility(View.GONE);
                    } else {
                        packageListView.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_LOAD_MORE:
                    // Same end-of-paging check as the deal list, on packagePageNumber.
                    if (packagePageCount < packagePageNumber) {
                        ToastUtils.showToastRes(context, R.string.nomoredata);
                        packageListView.onFinishLoading(false, false);
                        break;
                    }
                    packageDisplayList.addAll(packageRows);
                    packageAdapter.setItems(packageDisplayList);
                    packageAdapter.notifyDataSetChanged();
                    packageListView.onFinishLoading(true, false);
                    break;
                case MSG_ERROR:
                    packageListView.setOnRefreshComplete();
                    packageListView.onFinishLoading(true, false);
                    ToastUtils.showToast(context, msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };
    //</editor-fold>

    void drawCharts() {
        // Builds six series in step, one point per row at the same x position, so every series
        // lines up with xValues.
        ArrayList<String> xValues = new ArrayList<>();
        ArrayList<BarEntry> yDeal = new ArrayList<>();
        ArrayList<BarEntry> yRequire = new ArrayList<>();
        ArrayList<Entry> yTradePrice = new ArrayList<>();
        ArrayList<Entry> yPrice = new ArrayList<>();
        ArrayList<BarEntry> yPercentage = new ArrayList<>();

        // rows are walked from last to first, x positions count up from 0
        for (int i = chartRows.size(), j = 0; i > 0; i--, j++) {
            // With rows r0, r1, r2, r2 lands at x 0 and r0 at x 2, so the chart shows the rows in
            // reverse reply order.
            JSONObject row = chartRows.get(i - 1);
            // Characters 7–8 of subvarietyID are the day; parsing to int drops the zero padding,
            // so "05" is labelled 5日.
            String day = row.getString("subvarietyID").substring(7, 9);
            xValues.add(String.format("%d日", Integer.parseInt(day)));
            yDeal.add(new BarEntry(j, CommonUtils.parseFloatSafe(row.getString("dealQuantity")).floatValue()));
            yRequire.add(new BarEntry(j, CommonUtils.parseFloatSafe(row.getString("quantity")).floatValue()));
            // The traded price is buyPrice for type "15" and sellPrice otherwise, matching the buy
            // or sell endpoint loadChartData picked.
            if (CurrentUser.getInstance().getTypeCode().equals("15")) {
                yTradePrice.add(new Entry(j, CommonUtils.parseFloatSafe(row.getString("buyPrice")).floatValue()));
            } else {
                yTradePrice.add(new Entry(j, CommonUtils.parseFloatSafe(row.getString("sellPrice")).floatValue()));
            }
            yPrice.add(new Entry(j, CommonUtils.parseFloatSafe(row.getString("price")).floatValue()));
            yPercentage.add(new BarEntry(j, CommonUtils.parseFloatSafe(row.getString("proportion")).floatValue()));
        }

        // The grouped bar chart takes the deal and requested quantities; the combined chart takes
        // the two price series and the proportion series, with labels set on each helper before
        // its build call.
        BarChartHelper.setDataLabel("成交电量：万千瓦时");
        BarChartHelper.setSecondDataLabel("申请电量：万千瓦时");
        BarChartHelper.initGroupedBarChart(context, barChart, xValues, yDeal, yRequire, "日期", "电量");

        CombinedChartHelper.setFirstLabel("成交电价：元/千瓦时");
        CombinedChartHelper.setSecondLabel("申请电价：元/千瓦时");
        CombinedChartHelper.setBarLabel("成交比例：%");
        CombinedChartHelper.setupDoubleLineBarChart(context, combinedChart, xValues, yTradePrice, yPrice, yPercentage);
    }

    /**
     * Builds a seven-day window ending today, titles both charts with it and requests the rows for
     * it.
     */
    private void setupDefaultChart() {
        Calendar calendar = Calendar.getInstance();
        int ey = calendar.get(Calendar.YEAR);
        int em = calendar.get(Calendar.MONTH) + 1;
        int ed = calendar.get(Calendar.DAY_OF_MONTH);

        // Going back 6 days by setting the day of month relies on a lenient Calendar rolling into
        // the previous month or year: on the 3rd of a month that follows a 28-day month, day −3
        // resolves to the 25th of that earlier month.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 6);
        int sy = calendar.get(Calendar.YEAR);
        int sm = calendar.get(Calendar.MONTH) + 1;
        int sd = calendar.get(Calendar.DAY_OF_MONTH);

        // Both ends go through toPeriodKey, giving the same key form as date mode.
        String startDay = CommonUtils.toPeriodKey("day", sy, sm, sd);
        String endDay = CommonUtils.toPeriodKey("day", ey, em, ed);

        chartTitle1.setText(String.format("%s日前电量交易",
                CommonUtils.formatDateRange(sy, sm, sd, ey, em, ed)));
        chartTitle2.setText(String.format("%s日前电量交易成交比例",
                CommonUtils.formatDateRange(sy, sm, sd, ey, em, ed)));

        // The charts are drawn only once this reply arrives.
        loadChartData(startDay, endDay);
    }

    /**
     * Role "15" queries the buy side; role "12" queries the sell side by company code, as in
     * loadUserPage, and every other role by login name.
     */
    private void loadChartData(String start, String end) {
        // No paging or type parameters are sent; drawCharts plots every row that comes back.
        String url = null;
        if (roleCode.equals("15")) {
            url = "trade/buy/date?";
        } else {
            url = "trade/sell/date?";
        }

        Map<String, String> params = new HashMap<>();
        if (roleCode.equals("15")) {
            params.put("buyAccountID", CurrentUser.getInstance().getLoginName());
        } else if (roleCode.equals("12")) {
            params.put("sellCompanyID", CurrentUser.getInstance().getCompanyCode());
        } else {
            params.put("sellCompanyID", CurrentUser.getInstance().getLoginName());
        }
        params.put("sdate", start);
        params.put("edate", end);

        HttpHelper.getWithParams(context, url, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONObject json = JSON.parseObject(response.body().string());
                        int total = Integer.parseInt(json.getString("total"));
                        // With a total of 0 or less nothing is posted and the charts stay empty; a
                        // parse failure is reported through userHandler as MSG_ERROR, which also
                        // ends the deal list's loading state.
                        if (total > 0) {
                            chartRows = JSON.parseArray(json.getString("rows"), JSONObject.class);
                            userHandler.sendEmptyMessage(MSG_CHART_LOAD_DONE);
                        }
                    } catch (Exception e) {
                        Message msg = new Message();
                        msg.what = MSG_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        userHandler.sendMessage(msg);
                    }
                }
                if (response.body() != null)
                    response.body().close();
            }
        });
    }

}
