/*
 * Drives the deal search screen. Quick buttons open a deal list for the current year, month or
 * day, and a collapsible panel lets the user pick a date range and a trade kind before opening the
 * same list. onCreateView binds the views, records today's date as both the default and the
 * initially selected range, and starts an asynchronous load of the kind list into sortList. Each
 * of the year, month and day pickers rewrites dateType, startDate and endDate together, and
 * selSort sets sortKey. doQuery reads these four fields, so a query can only launch after a picker
 * has run.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.DealPackageSearchActivity;
import com.xu.ydjyapp.DealSearchActivity;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.adapter.TextListAdapter;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.ui.DateRangeDialog;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SearchFragment extends Fragment {

    private String userType;
    private String userName;

    @Bind(R.id.rl_MonthPackage) protected RelativeLayout rl_MonthPackage;
    @Bind(R.id.tvUName) protected TextView tvUName;
    @Bind(R.id.rl_query) protected RelativeLayout rl_query;
    @Bind(R.id.img_down) protected ImageView img_down;
    @Bind(R.id.ll_selquery) protected LinearLayout ll_selquery;

    /**
     * Period kind passed to the search screen: "year", "month" or "day", set by whichever picker
     * ran last. It is null until a picker runs.
     */
    private String dateType;


    /**
     * Today's date, captured once in onCreateView. The quick buttons and the year picker read
     * these values, and nothing here changes them afterwards.
     */
    private int defaultStartYear, defaultStartMonth, defaultStartDay;
    private int defaultEndYear, defaultEndMonth, defaultEndDay;

    /**
     * The current range choice, with months kept 1-based. These values seed the range dialogs, so
     * reopening a dialog shows the last choice.
     */
    private int startYear, startMonth, startDay;
    private int endYear, endMonth, endDay;

    /**
     * Filled by loadSortList when the kind list arrives and null until then. Each entry carries a
     * "key" that is sent with the query and a "val" that is shown to the user.
     */
    public List<JSONObject> sortList;

    /**
     * An empty sortKey means no kind has been chosen, and it is passed through unchanged.
     */
    private String sortKey = "";
    private String startDate = "";
    private String endDate = "";


    @Bind(R.id.tv_showdate) protected TextView tv_showdate;
    @Bind(R.id.tv_showsort) protected TextView tv_showsort;

    private List<String> yearList = new ArrayList<String>();

    public LayoutInflater layoutInflater;
    public String responseJson;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search, container, false);
        ButterKnife.bind(this, view);
        userType = CurrentUser.getInstance().getTypeCode();//用户类型
        userName = CurrentUser.getInstance().getPhone();
        tvUName.setText(userName);
        // Only users whose type code is "9" see the month package entry.
        if (CurrentUser.getInstance().getTypeCode().equals("9")) {
            rl_MonthPackage.setVisibility(View.VISIBLE);
        } else {
            rl_MonthPackage.setVisibility(View.GONE);
        }
        // The query panel starts collapsed; showQuery opens and closes it.
        ll_selquery.setVisibility(View.GONE);
        Calendar calendar = Calendar.getInstance();
        startYear = defaultStartYear = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, so one is added. In March, Calendar.MONTH is 2 and 3 is
        // stored.
        startMonth = defaultStartMonth = calendar.get(Calendar.MONTH) + 1;
        startDay = defaultStartDay = calendar.get(Calendar.DAY_OF_MONTH);
        endYear = defaultEndYear = calendar.get(Calendar.YEAR);
        endMonth = defaultEndMonth = calendar.get(Calendar.MONTH) + 1;
        endDay = defaultEndDay = calendar.get(Calendar.DAY_OF_MONTH);

        // The request is started while the view is returned; its callback fills sortList later.
        loadSortList();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The inflater is taken from the host activity once the activity exists, which is after
        // onCreateView.
        layoutInflater = LayoutInflater.from(getActivity());
    }

    @OnClick(R.id.rl_YearDeal)
    void yearDeal() {
        // Start and end get the same key, so the search covers only the current period. The "2"
        // argument and the empty sort key are the same for every quick button.
        String startDate = CommonUtils.toPeriodKey("year", defaultStartYear, defaultStartMonth, defaultStartDay);
        DealSearchActivity.launchWithDates(getActivity(), "year", "2", startDate, startDate, "");
    }

    @OnClick(R.id.rl_MonthDeal)
    void monthDeal() {
        String startDate = CommonUtils.toPeriodKey("month", defaultStartYear, defaultStartMonth, defaultStartDay);
        DealSearchActivity.launchWithDates(getActivity(), "month", "2", startDate, startDate, "");
    }

    @OnClick(R.id.rl_MonthPackage)
    void monthPackage() {
        String startDate = CommonUtils.toPeriodKey("month", defaultStartYear, defaultStartMonth, defaultStartDay);
        DealPackageSearchActivity.start(getActivity(), "month", "2", startDate, startDate, "");
    }

    @OnClick(R.id.rl_DayDeal)
    void dayDeal() {
        String startDate = CommonUtils.toPeriodKey("day", defaultStartYear, defaultStartMonth, defaultStartDay);
        DealSearchActivity.launchWithDates(getActivity(), "day", "2", startDate, startDate, "");
    }

    @OnClick(R.id.rl_query)
    void showQuery() {
        // The toggle reads the panel's own visibility, so the arrow stays in step with it: up when
        // the panel is open, down when it is closed.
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
        // The list is rebuilt on every open so that the index the dialog returns points into the
        // same list the labels came from.
        yearList = CommonUtils.getYearList();
        String[] sa = yearList.toArray(new String[yearList.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择一个年度");
        builder.setAdapter(new TextListAdapter(getActivity(), sa), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();
                dateType = "year";
                // Only the year changes. Month and day keep their defaults, and both keys are
                // built from the same values, so the range is a single year.
                startYear = Integer.valueOf(yearList.get(which));
                tv_showdate.setText(String.format("%d年", startYear));
                startDate = CommonUtils.toPeriodKey(dateType,startYear,defaultStartMonth,defaultStartDay);
                endDate = CommonUtils.toPeriodKey(dateType,startYear,defaultStartMonth,defaultStartDay);
            }
        });
        builder.show();
    }

    @OnClick(R.id.tv_selmonth)
    void selMonth() {
        new DateRangeDialog(getActivity(), 0, new DateRangeDialog.DateRangeListener() {
            @Override
            public void onDateRangeSet(DatePicker startDatePicker, int syear, int smonth, int sday, DatePicker endDatePicker, int eyear, int emonth, int eday) {
                dateType = "month";
                startYear = syear;
                // The dialog reports 0-based months, as DatePicker does. One is added here and
                // subtracted when the dialog is seeded below, so picking April gives smonth 3 and
                // stores 4.
                startMonth = smonth + 1;
                startDay = sday;
                endYear = eyear;
                endMonth = emonth + 1;
                endDay = eday;
                // Only year and month are shown, matching keys built with dateType "month".
                tv_showdate.setText(String.format("%d年%d月－%d年%d月", startYear, startMonth, endYear, endMonth));
                startDate = CommonUtils.toPeriodKey(dateType,startYear,startMonth,startDay);
                endDate = CommonUtils.toPeriodKey(dateType,endYear,endMonth,endDay);
            }
        }, startYear, startMonth - 1, startDay, endYear, endMonth - 1, endDay, null, false).show();
    }

    @OnClick(R.id.tv_selday)
    void selDay() {
        new DateRangeDialog(getActivity(), 0, new DateRangeDialog.DateRangeListener() {
            @Override
            public void onDateRangeSet(DatePicker startDatePicker, int syear, int smonth, int sday, DatePicker endDatePicker, int eyear, int emonth, int eday) {
                dateType = "day";
                startYear = syear;
                startMonth = smonth + 1;
                startDay = sday;
                endYear = eyear;
                endMonth = emonth + 1;
                endDay = eday;

                tv_showdate.setText(String.format("%d年%d月%d日－%d年%d月%d日",
                        startYear, startMonth, startDay, endYear, endMonth, endDay));
                startDate = CommonUtils.toPeriodKey(dateType,startYear,startMonth,startDay);
                endDate = CommonUtils.toPeriodKey(dateType,endYear,endMonth,endDay);
            }
        }, startYear, startMonth - 1, startDay, endYear, endMonth - 1, endDay, null, true).show();
    }

    @OnClick(R.id.tv_selsort)
    void selSort() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择交易品种");
        // The adapter and the click handler read the same sortList, so which indexes both. "val"
        // goes to the label and "key" goes to the query.
        builder.setAdapter(new TextListAdapter(getActivity(), sortList), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();
                tv_showsort.setText(sortList.get(which).getString("val"));
                sortKey = sortList.get(which).getString("key");
            }
        });
        builder.show();
    }

    @OnClick(R.id.bt_query)
    void doQuery() {
        // Compared by reference against the "" literal the field starts with; only the pickers
        // above set it.
        if (startDate == "") {
            ToastUtils.showToast(getActivity(), "请选择查询时间！");
        } else {
            // Each picker sets dateType along with startDate, so once startDate is filled,
            // dateType is set too.
            DealSearchActivity.launchWithDates(getActivity(), dateType, "2", startDate, endDate, sortKey);
        }
    }


    //交易品种列表
    public void loadSortList() {
        // Results arrive only through this callback. A failed request leaves sortList as it was.
        HttpHelper.get(getActivity(), "trade/tpye/combobox", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and parsed only for a successful status. The raw text is kept
                // in responseJson, and the array under "list" becomes sortList.
                if (response.isSuccessful()) {
                    try {
                        responseJson = response.body().string();

                        JSONObject parsedObj = JSON.parseObject(responseJson);
                        sortList = JSON.parseArray(parsedObj.getString("list"), JSONObject.class);
                    } catch (Exception ex) {
                        // A parse error is handed to onFailure, which ignores it, so sortList
                        // keeps its previous value.
                        onFailure(call, new IOException(ex));
                    }
                }

                // The body is closed whether or not the status was successful.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }
}
