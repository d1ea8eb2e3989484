/*
 * Shows a paged list of packaging records for one period, loaded from the server page by page into
 * a pull-to-refresh recycler. initViews reads the period arguments from the intent, and loadData
 * then wires the date picker, title and list before asking for page 1. Each response is parsed in
 * the HTTP callback and passed to the handler, which uses the shared pageIndex to decide how to
 * apply it: 0 attaches the adapter, 1 or -1 replaces the list, and higher values append.
 * Pull-down, load-more and a picked month each reset or advance pageIndex before calling loadPage.
 */
package com.xu.ydjyapp;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import butterknife.Bind;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.adapter.YearDealPackageAdapter;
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

public class DealMonthPackageSearchActivity extends BaseActivity {

    /**
     * Rows asked for per request, and also the divisor for totalPages: a total of 32 gives ceil(32
     * / 15) = 3 pages.
     */
    private static final int PAGE_SIZE = 15;
    /**
     * Handler codes: FIRST_PAGE replaces the list, NEXT_PAGE appends to it, RELOAD replaces it and
     * attaches the adapter, and ERROR shows the text carried in msg.obj.
     */
    private static final int MSG_FIRST_PAGE = 0;
    private static final int MSG_NEXT_PAGE = 1;
    private static final int MSG_RELOAD = 2;
    private static final int MSG_ERROR = 102;

    private int year;
    private int month;
    private int day;

    /**
     * Static, so shared by every instance of this activity. Each successful response writes it,
     * and the handler reads it to compute totalPages.
     */
    private static int totalCount;
    private static int totalPages;

    /**
     * Period key from CommonUtils.toPeriodKey. It is set only while timeType is "1", and only then
     * does loadPage send it.
     */
    private String dateRange;
    /**
     * "1" means the period comes from year, month and day. Any other value means the intent's
     * startDate and endDate are used for both the title and the request.
     */
    private String timeType;
    private String scope;
    private String companyCode;
    private String startDate;
    private String endDate;
    private String searchType;

    //一页数据
    public List<JSONObject> pageData;
    /**
     * The list handed to the adapter. It is the same list object parsed from the first page, and
     * later pages are added into it.
     */
    private List<JSONObject> items;

    private List<String> titles = new ArrayList<>();

    private PullToRefreshRecyclerView listView;
    private YearDealPackageAdapter adapter;

    @Bind(R.id.tvUName)
    protected TextView tvUName;

    // 第几页
    private int pageIndex = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_deal_monthpackage_search;
    }

    /**
     * Reads the extras that start puts in. scope and timeType are dereferenced later without null
     * checks, so both must be present. year, month and day begin at the calendar's current date,
     * with month made 1-based.
     */
    @Override
    protected void initViews() {
        Intent intent = getIntent();
        scope = intent.getStringExtra("st");
        timeType = intent.getStringExtra("ty");
        startDate = intent.getStringExtra("sdate");
        endDate = intent.getStringExtra("edate");
        searchType = intent.getStringExtra("type");

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);

        companyCode = CurrentUser.getInstance().getTypeCode();

        //设置登录名
        tvUName.setText(CurrentUser.getInstance().getPhone());
        adapter = new YearDealPackageAdapter(context);

        listView = (PullToRefreshRecyclerView) findViewById(R.id.ptrrv_dealpackagelist);
    }

    /**
     * Order matters: updateTitle fills dateRange before loadPage sends it, and initRecycler
     * installs the listeners. pageIndex is still 0 here, so this first load shows the loading
     * dialog and its response is applied as MSG_RELOAD.
     */
    @Override
    protected void loadData() {

        bindDatePicker();
        updateTitle();
        initRecycler();
        //从第一页开始从服务器加载数据
        loadPage(1);

    }

    /**
     * st becomes scope (compared against year, month or day), ty becomes timeType, and sdate/edate
     * are the range strings read at fixed offsets by updateTitle and loadPage.
     */
    public static void start(Context context, String st, String ty, String startDate, String endDate, String type) {
        Intent intent = new Intent(context, DealMonthPackageSearchActivity.class);

        intent.putExtra("st", st);
        intent.putExtra("ty", ty);
        intent.putExtra("sdate", startDate);
        intent.putExtra("edate", endDate);
        intent.putExtra("type", type);

        context.startActivity(intent);
    }

    /*
    * 绑定日历
    * */
    protected void bindDatePicker() {
        // Only the month scope lets the user pick a new period from the title bar's right image.
        // For other scopes the image gets no listener.
        if (scope.equals("month")) {
            rightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // DatePicker months are zero-based, so the stored 1-based month is passed
                    // minus one and the picked month is raised by one. A pick switches timeType to
                    // "1", rebuilds dateRange and the title, and sets pageIndex to 1 so the
                    // response replaces the list.
                    new SingleDateDialog(context, 0,
                            new SingleDateDialog.SingleDateListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    DealMonthPackageSearchActivity.this.year = year;
                                    DealMonthPackageSearchActivity.this.month = month + 1;
                                    timeType = "1";
                                    updateTitle();
                                    loadPage(pageIndex = 1);
                                }
                            },
                            DealMonthPackageSearchActivity.this.year, DealMonthPackageSearchActivity.this.month - 1, day, false).show();

                }
            });
        }


    }

    /*
    * 根据日期更新标题
    * */
    protected void updateTitle() {
        // Stays empty when scope is none of year, month or day.
        String title = "";
        if (timeType.equals("1")) {
            dateRange = CommonUtils.toPeriodKey(scope, year, month, day);

            if (scope.equals("year")) {
                title = String.format("%d年 年度打包信息", year);
            } else if (scope.equals("month")) {
                title = String.format("%d年%d月 月度打包信息", year, month);
            } else if (scope.equals("day")) {
                title = String.format("%d年%d月%d日 日前打包信息", year, month, day);
            }
        } else {
            // Range strings are read at fixed offsets, skipping the first character: characters
            // 1–4 are the year, 5–6 the month and 7–8 the day. The shortest title whose leading
            // parts match is chosen. For example, the same year and month with different days
            // gives one year and month followed by a day range.
            String sY = startDate.substring(1, 5);
            String eY = endDate.substring(1, 5);

            if (scope.equals("year")) {
                title = sY.equals(eY) ? String.format("%s年 年度打包信息", sY) : String.format("%s年－%s年 年度打包信息", sY, eY);
            } else if (scope.equals("month")) {
                String sM = startDate.substring(5, 7);
                String eM = endDate.substring(5, 7);
                title = sY.equals(eY) ? (sM.equals(eM) ? String.format("%s年%s月 月度打包信息", sY, sM) : String.format("%s年%s月－%s月 月度打包信息", sY, sM, eM)) : String.format("%s年%s月－%s年%s月 月度打包信息", sY, sM, eY, eM);
            } else if (scope.equals("day")) {

                String sM = startDate.substring(5, 7);
                String eM = endDate.substring(5, 7);
                String sD = startDate.substring(7, 9);
                String eD = endDate.substring(7, 9);
                title = sY.equals(eY) ? (sM.equals(eM) ? (sD.equals(eD) ? String.format("%s年%s月%s日 日前打包信息", sY, sM, sD) : String.format("%s年%s月%s日－%s日 日前打包信息", sY, sM, sD, eD)) : String.format("%s年%s月%s日－%s月%s日 日前打包信息", sY, sM, sD, eM, eD)) : String.format("%s年%s月%s日－%s年%s月%s日 日前打包信息", sY, sM, sD, eY, eM, eD);
            }
        }

        setTitleText(title);
    }


    /**
     * 初始化RecyclerView
     */
    private void initRecycler() {


        listView.setSwipeEnable(true);
        // The footer is built on the inner RecyclerView and attached at the end, after the
        // listeners and decoration are in place.
        final DemoLoadMoreView loadMoreFooter = new DemoLoadMoreView(context, listView.getRecyclerView());
        loadMoreFooter.setLoadingText(getString(R.string.loading));
        loadMoreFooter.setFooterHeight(100);

        listView.setLayoutManager(new LinearLayoutManager(context));
        // pageIndex is raised before the request, so the handler sees a value of 2 or more and
        // appends the rows.
        listView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                pageIndex = pageIndex + 1;
                loadPage(pageIndex);
            }
        });

        //下拉改变刷新监听
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting 1 makes the response replace the list through MSG_FIRST_PAGE, not append
                // to it.
                pageIndex = 1;
                loadPage(pageIndex);
            }
        });

        //添加自定义分割线
        listView.getRecyclerView().addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        listView.setEmptyView(View.inflate(context, R.layout.pull_empty, null));

        listView.setLoadMoreFooter(loadMoreFooter);


    }

    /**
     * Created with the activity on the main thread, so the view changes below run there rather
     * than inside the HTTP callback. Each case reads pageData and totalCount as the last response
     * left them.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_FIRST_PAGE:
                    // The newly parsed first page becomes the backing list itself.
                    items = pageData;
                    adapter.setItems(items);

                    //添加一个预加载的头部
                    listView.addHeaderView(View.inflate(context, R.layout.pull_header, null));

                    adapter.notifyDataSetChanged();

                    listView.setOnRefreshComplete();
                    listView.onFinishLoading(true, false);

                    if (pageIndex == -1) {
                        LoadingDialogHelper.dismiss(context);
                    }
                    // Recomputed on every full refresh; for example, totalCount 32 gives
                    // ceil(2.13) = 3. pageIndex goes back to 1, so the next load-more asks for
                    // page 2.
                    totalPages = (int) Math.ceil((double) totalCount / PAGE_SIZE);
                    pageIndex = 1;

                    break;
                case MSG_NEXT_PAGE:
                    //判断是否需要继续加载更多内容
                    if (totalPages < pageIndex) {
                        // Reached once pageIndex has passed totalPages, for example page 4 of 3.
                        // The request was still sent, but nothing is appended and onFinishLoading
                        // is passed false.
                        ToastUtils.showToastRes(context, R.string.nomoredata);

                        listView.onFinishLoading(false, false);

                        return;
                    } else {

                        // Appends to the list taken from the first page. MSG_NEXT_PAGE therefore
                        // needs a prior first-page message, or items is still null.
                        items.addAll(pageData);
                        adapter.setItems(items);

                        adapter.notifyDataSetChanged();
                        listView.onFinishLoading(true, false);
                    }
                    break;

                // The only case that attaches the adapter to listView, so the first load must
                // arrive while pageIndex is 0.
                case MSG_RELOAD:

                    items = pageData;
                    adapter.setItems(items);
                    listView.setAdapter(adapter);

                    //添加一个预加载的头部
                    listView.addHeaderView(View.inflate(context, R.layout.pull_header, null));

                    listView.onFinishLoading(true, false);

                    // Unlike MSG_FIRST_PAGE, this case always dismisses the loading dialog shown
                    // for the first load.
                    LoadingDialogHelper.dismiss(context);
                    totalPages = (int) Math.ceil((double) totalCount / PAGE_SIZE);
                    pageIndex = 1;
                    break;

                // Dismisses the dialog and ends both the refresh and load-more indicators so the
                // list can be used again.
                case MSG_ERROR:
                    LoadingDialogHelper.dismiss(context);
                    listView.setOnRefreshComplete();
                    listView.onFinishLoading(true, false);
                    ToastUtils.showToast(context, msg.obj.toString());


                    break;
            }

        }
    };

    /**
     * page is the 1-based page number sent to the server, while pageIndex (not page) decides how
     * the handler applies the response. The loading dialog is shown only while pageIndex is 0 or
     * below, which is the first load.
     */
    public void loadPage(int page) {

        if (pageIndex <= 0)
            LoadingDialogHelper.show(context);

        //将该信息组装到此map中
        final Map<String, String> map = new HashMap<>();
        map.put("companyid", CurrentUser.getInstance().getLoginName());
        map.put("pageNumber", String.valueOf(page));
        map.put("pageSize", String.valueOf(PAGE_SIZE));
        // The first character of each date is stripped before sending, matching the offset-1
        // layout that updateTitle assumes. A picked date ("1") sends the picked period.
        map.put("sdate", (timeType.equals("1") ? dateRange : startDate).substring(1));
        map.put("edate", (timeType.equals("1") ? dateRange : endDate).substring(1));
        HttpHelper.getWithParams(context, "commission/find/page?", map, new Callback() {
            @Override
            public void onResponse(Call call, Response response) {

                // Dismissed for every response, whatever its outcome.
                LoadingDialogHelper.dismiss(context);
                if (response.isSuccessful()) {
                    try {

                        JSONObject jsonObject = JSON.parseObject(response.body().string());
                        // A missing or non-numeric total throws and is reported below with the
                        // login-timeout text. A negative total sends no message, so the list stays
                        // as it was.
                        totalCount = Integer.parseInt(jsonObject.getString("total"));
                        if (totalCount >= 0) {

                            pageData = JSON.parseArray(
                                    jsonObject.getString("rows"), JSONObject.class);


                            //第0页是首次加载，第1页和第-1页是重新加载第一页，其余是加载更多
                            if (pageIndex == 0) {
                                handler.sendEmptyMessageDelayed(MSG_RELOAD, 0);
                            } else if (pageIndex == 1 || pageIndex == -1) {
                                handler.sendEmptyMessageDelayed(MSG_FIRST_PAGE, 0);
                            } else {
                                handler.sendEmptyMessageDelayed(MSG_NEXT_PAGE, 0);
                            }
                        }
                    } catch (Exception e) {

                        // Any exception while reading or parsing the body is shown as the
                        // login-timeout message.
                        Message message = new Message();
                        message.what = MSG_ERROR;
                        message.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        handler.sendMessage(message);
                    }

                } else {
                    // A status outside 200–299 goes through onFailure, so it gets the same page
                    // rollback and server-error message as a network failure.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }

                // The body is closed after handling on every path, including the error ones.
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (pageIndex <= 0)
                    LoadingDialogHelper.dismiss(context);
                // A failed load-more gives its page back, so the next one asks for it again.
                if (page > 1)
                    pageIndex = page - 1;

                // The message is passed to the handler, so the dialog and list indicators are
                // reset on the main thread.
                Message message = new Message();
                message.what = MSG_ERROR;
                message.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(message);
            }
        });

    }

    /**
     * Left empty; this activity sets its title only through setTitleText in updateTitle.
     */
    @Override
    protected void onTitleText(String title) {

    }

}
