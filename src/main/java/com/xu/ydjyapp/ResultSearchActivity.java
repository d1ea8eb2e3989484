/*
 * Shows a deal-result search screen for the current user. Three rows jump straight to today's
 * year, month or day results. A collapsible panel lets the user pick a year, a month range or a
 * day range, plus a trade variety, before querying. Each picker stores dateType, start and end
 * period keys from CommonUtils.toPeriodKey, and the label text, and doQuery hands these with
 * sortKey to DealResultSearchActivity. initViews seeds the date fields with today, and loadData
 * fetches the variety list into sortItems for selSort to show.
 */
package com.xu.ydjyapp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.adapter.TextListAdapter;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;
import com.xu.ydjyapp.ui.DateRangeDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 成交结果查询
 */
public class ResultSearchActivity extends BaseActivity {

    @Bind(R.id.rl_MonthPackage)
    protected RelativeLayout rl_MonthPackage;
    @Bind(R.id.tvUName)
    protected TextView tvUName;
    @Bind(R.id.rl_query)
    protected RelativeLayout rl_query;
    @Bind(R.id.img_down)
    protected ImageView img_down;
    @Bind(R.id.ll_selquery)
    protected LinearLayout ll_selquery;
    @Bind(R.id.tv_showdate)
    protected TextView tv_showdate;
    @Bind(R.id.tv_showsort)
    protected TextView tv_showsort;

    private String userType;
    private String userName;
    private String dateType;
    private int startYear;
    private int startMonth;
    private int startDay;
    private int endYear;
    private int endMonth;
    private int endDay;
    /**
     * Empty until the user picks a variety; doQuery passes it as is, so with no variety picked an
     * empty key is sent.
     */
    private String sortKey = "";
    /**
     * startDate and endDate hold period keys set by the year, month and day pickers, and stay
     * empty until one of them runs.
     */
    private String startDate = "";
    private String endDate = "";

    //列表用于显示年份
    private List<String> yearList = new ArrayList<>();

    /**
     * Filled by loadSortTypes from the server's "list" array; each entry carries a "val" shown to
     * the user and a "key" sent with the query.
     */
    public List<JSONObject> sortItems;

    @OnClick(R.id.rl_YearDeal)
    void yearDeal(){
        // Start and end are the same key for the current year, so the result screen opens on this
        // year alone; the sort key is left empty.
        String tnow = CommonUtils.toPeriodKey("year",defaultYear,defaultMonth,defaultDay);
        DealResultSearchActivity.launchWithRange(context,"year","2",tnow,tnow,"");
    }

    @OnClick(R.id.rl_MonthDeal)
    void monthDeal(){
        String tnow = CommonUtils.toPeriodKey("month",defaultYear,defaultMonth,defaultDay);
        DealResultSearchActivity.launchWithRange(context,"month","2",tnow,tnow,"");
    }

    @OnClick(R.id.rl_MonthPackage)
    void monthPackage(){
        // Builds the same month key as monthDeal but opens the month-package screen; this row is
        // shown only for users whose type code is "9".
        String tnow = CommonUtils.toPeriodKey("month",defaultYear,defaultMonth,defaultDay);
        DealMonthPackageSearchActivity.start(context,"month","2",tnow,tnow,"");
    }

    @OnClick(R.id.rl_DayDeal)
    void dayDeal(){
        String tnow = CommonUtils.toPeriodKey("day",defaultYear,defaultMonth,defaultDay);
        DealResultSearchActivity.launchWithRange(context,"day","2",tnow,tnow,"");
    }

    /**
     * Toggles the query panel and swaps the arrow icon to match; initViews hides the panel, so the
     * first tap opens it.
     */
    @OnClick(R.id.rl_query)
    void showQuery() {
        //visible时要dismiss，gone为show
        if (ll_selquery.getVisibility() == View.GONE) {
            ll_selquery.setVisibility(View.VISIBLE);
            img_down.setImageResource(R.mipmap.up);
        } else {
            ll_selquery.setVisibility(View.GONE);
            img_down.setImageResource(R.mipmap.down);
        }
    }

    @OnClick(R.id.tv_selyear)
    void selYear() {
        // The list is refetched on each open and kept in the field, because the click handler maps
        // the tapped position back through it.
        yearList = CommonUtils.getYearList();
        String[] yearListItems = yearList.toArray(new String[yearList.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("选择一个年度");
        TextListAdapter mAdapter = new TextListAdapter(context, yearListItems);
        builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
                dateType = "year";
                startYear =Integer.valueOf(yearList.get(position));
                tv_showdate.setText(String.format("%d年", startYear));
                // A year key needs only the year, so defaultMonth and defaultDay just fill the
                // other toPeriodKey arguments, and start and end get the same key.
                startDate = CommonUtils.toPeriodKey(dateType, startYear, defaultMonth, defaultDay);
                endDate = CommonUtils.toPeriodKey(dateType, startYear, defaultMonth, defaultDay);
            }
        });
        builder.show();
    }

    @OnClick(R.id.tv_selmonth)
    void selMonth(){
        // The dialog uses zero-based months like Calendar, so the stored one-based months are
        // passed in minus one and the returned months get plus one.
        new DateRangeDialog(context, 0, new DateRangeDialog.DateRangeListener() {
            @Override
            public void onDateRangeSet(DatePicker start, int dyStart, int dmStart, int ddStart,
                                       DatePicker end, int dyEnd, int dmEnd, int ddEnd) {
                dateType = "month";
                startYear = dyStart;
                // Picking March in the dialog gives dmStart 2, which is stored as startMonth 3.
                startMonth = dmStart + 1;
                startDay = ddStart;
                endYear = dyEnd;
                endMonth = dmEnd + 1;
                endDay = ddEnd;

                tv_showdate.setText(String.format("%d年%d月－%d年%d月", startYear, startMonth, endYear, endMonth));
                startDate = CommonUtils.toPeriodKey(dateType, startYear, startMonth, startDay);
                endDate = CommonUtils.toPeriodKey(dateType, endYear, endMonth, endDay);
            }
        }, startYear, startMonth - 1, startDay, endYear, endMonth - 1, endDay, null, false).show();
    }

    @OnClick(R.id.tv_selday)
    void selDay(){
        // Follows the same flow as selMonth, with dateType "day", a label that includes days, and
        // the last dialog flag set to true instead of false.
        new DateRangeDialog(context, 0, new DateRangeDialog.DateRangeListener() {
            @Override
            public void onDateRangeSet(DatePicker start, int dyStart, int dmStart, int ddStart,
                                       DatePicker end, int dyEnd, int dmEnd, int ddEnd) {
                dateType = "day";
                startYear = dyStart;
                startMonth = dmStart + 1;
                startDay = ddStart;
                endYear = dyEnd;
                endMonth = dmEnd + 1;
                endDay = ddEnd;

                tv_showdate.setText(String.format("%d年%d月%d日－%d年%d月%d日", startYear, startMonth, startDay, endYear, endMonth, endDay));
                startDate = CommonUtils.toPeriodKey(dateType, startYear, startMonth, startDay);
                endDate = CommonUtils.toPeriodKey(dateType, endYear, endMonth, endDay);
            }
        }, startYear, startMonth - 1, startDay, endYear, endMonth - 1, endDay, null, true).show();
    }

    @OnClick(R.id.tv_selsort)
    void selSort() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("选择交易品种");
        // The adapter and the click handler read the same sortItems list, so the label and the key
        // come from the one tapped entry.
        TextListAdapter mAdapter = new TextListAdapter(context, sortItems);
        builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
                tv_showsort.setText(sortItems.get(position).getString("val"));
                sortKey = sortItems.get(position).getString("key");
            }
        });
        builder.show();
    }

    @OnClick(R.id.bt_query)
    void doQuery() {
        // An empty startDate means no year or range was picked yet, so a toast asks for one
        // instead of launching the result screen.
        if (startDate == "") {
            ToastUtils.showToast(context, "请选择查询时间！");
            return;
        }
        //跳转到成交结果查询
        DealResultSearchActivity.launchWithRange(context, dateType, "2", startDate, endDate, sortKey);
    }

    /**
     * Today's date, read once in initViews; the three shortcut rows and the year picker build
     * their keys from it.
     */
    private int defaultYear, defaultMonth, defaultDay, defaultEndYear, defaultEndMonth, defaultEndDay;
    @Override
    protected void initViews() {
        setTitleText("成交结果查询");
        rightImage.setVisibility(View.INVISIBLE);

        userType = CurrentUser.getInstance().getTypeCode();
        userName = CurrentUser.getInstance().getPhone();
        tvUName.setText(userName);

        // Only type code "9" gets the month-package row; every other code hides it.
        if (CurrentUser.getInstance().getTypeCode().equals("9")) {
            rl_MonthPackage.setVisibility(View.VISIBLE);
        } else {
            rl_MonthPackage.setVisibility(View.GONE);
        }

        ll_selquery.setVisibility(View.GONE);

        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the plus one, so every stored month here is
        // one-based; start and end both begin as today, so the range dialogs open on it.
        startYear = defaultYear=cal.get(Calendar.YEAR);
        startMonth = defaultMonth=cal.get(Calendar.MONTH)+1;
        startDay = defaultDay=cal.get(Calendar.DAY_OF_MONTH);
        endYear = defaultEndYear=cal.get(Calendar.YEAR);
        endMonth = defaultEndMonth=cal.get(Calendar.MONTH)+1;
        endDay = defaultEndDay=cal.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected void onTitleText(String text) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_result_search;
    }

    @Override
    protected void loadData() {
        loadSortTypes();
    }


    public String responseJson;
    /**
     * Fetches the variety list. The body is read once into responseJson and its "list" array is
     * parsed into sortItems; the body is closed whether or not the status was a success.
     */
    public void loadSortTypes() {
        HttpHelper.get(context, "trade/tpye/combobox", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    responseJson = response.body().string();
                    JSONObject json = JSON.parseObject(responseJson);
                    sortItems = JSON.parseArray(json.getString("list"), JSONObject.class);
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }
}
