/*
 * Shows monthly trade figures for a span of at most twelve months, as a combined chart and as a
 * table. When the view is created, the span defaults to the twelve months ending next month and is
 * loaded at once. Tapping the month selector opens a range dialog, and any range picked there
 * passes through setDateRange before being reloaded. loadMonthlyData fetches the rows into the
 * shared rows field and then posts MSG_LOAD_DONE. The handler answers that message by calling
 * updateChart and fillTable, which both read the same rows list and span fields.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;
import com.xu.ydjyapp.chart.CombinedChartHelper;
import com.xu.ydjyapp.ui.MyTableTextView;
import com.xu.ydjyapp.ui.DateRangeDialog;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DealFragment extends Fragment {
    /**
     * Message codes for handler: one redraws the chart and table from rows, the other shows
     * msg.obj as a toast.
     */
    private static final int MSG_LOAD_DONE = 101;
    private static final int MSG_SHOW_ERROR = 102;
    public String label;
    private CombinedChart chart;
    private TextView selMonthText;
    private TextView showMonthText;
    private LinearLayout tableContainer;
    private int startYear, startMonth, startDay;
    private int endYear, endMonth, endDay;
    /**
     * Latest date the range dialog allows, fixed at one month after the time the view was created.
     */
    private Date maxDate;
    public JSONObject response;
    /**
     * Rows from the last reply, replaced as a whole on each successful load; the chart and table
     * read it in list order.
     */
    public List<JSONObject> rows = new ArrayList<>();
    private double totalQuantity, averagePrice;

    private PercentRelativeLayout rowLayout;
    /**
     * Header texts for the four table columns, in the order of the list_0 to list_3 cells.
     */
    private String[] headers = {"序号", "月度", "电量\n(亿kwh)", "平均电价\n(元/kwh)"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_deal, container, false);

        selMonthText = (TextView) contentView.findViewById(R.id.tv_selMonth1);
        showMonthText = (TextView) contentView.findViewById(R.id.tv_showMonth1);
        chart = (CombinedChart) contentView.findViewById(R.id.barline_chart);

        Calendar c = Calendar.getInstance();
        // 结束月份为下个月，起始月份由此往前推11个月
        // add carries the change into the year (December gives January) and keeps the day inside
        // the month.
        c.add(Calendar.MONTH, 1);
        endYear = c.get(Calendar.YEAR);
        // Calendar months run from 0, so 1 is added to store them as 1 to 12.
        endMonth = c.get(Calendar.MONTH) + 1;
        maxDate = c.getTime();
        // Going back 11 months from next month gives a 12-month window that counts both ends.
        c.add(Calendar.MONTH, -11);
        startYear = c.get(Calendar.YEAR);
        startMonth = c.get(Calendar.MONTH) + 1;
        loadMonthlyData(String.format("%d%s", startYear, CommonUtils.padMonth(startMonth)),
                String.format("%d%s", endYear, CommonUtils.padMonth(endMonth)));
        selMonthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog takes months from 0, so the stored months go in minus 1 and the
                // picked ones come back plus 1. Its parameters hide the fields of the same names,
                // so the fields change only inside setDateRange.
                DateRangeDialog dialog = new DateRangeDialog(getActivity(), 0, new DateRangeDialog.DateRangeListener() {
                    @Override
                    public void onDateRangeSet(DatePicker startDatePicker, int startYear, int startMonth, int startDay,
                                               DatePicker endDatePicker, int endYear, int endMonth, int endDay) {
                        setDateRange(startYear, startMonth + 1, endYear, endMonth + 1);
                    }
                }, startYear, startMonth - 1, 1, endYear, endMonth - 1, 1, maxDate, false);
                dialog.show();
            }
        });
        tableContainer = (LinearLayout) contentView.findViewById(R.id.MyTable);
        return contentView;
    }

    //设置日期范围
    private void setDateRange(int startYear, int startMonth, int endYear, int endMonth) {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String start_date_string = String.format("%d-%d-%d", startYear, startMonth, 1);
        String end_date_string = String.format("%d-%d-%d", endYear, endMonth, 1);
        try {
            Date sdate = simpleDateFormat.parse(start_date_string);
            Date edate = simpleDateFormat.parse(end_date_string);
            now.setTime(sdate);
            // Eleven months on from the start is the last month that still keeps the span at
            // twelve months.
            now.add(Calendar.MONTH, 11);
            Date latest = now.getTime();
            // 判断起始日期和结束日期关系
            if (latest.compareTo(edate) == -1) {
                // 提示选择的月份范围不能大于12个月
                ToastUtils.showToast(getActivity(), "查询日期范围最多为12个月");
                // 以结束日期往前推11个月作为起始日期
                now.setTime(edate);
                now.add(Calendar.MONTH, -11);
                this.startYear = now.get(Calendar.YEAR);
                this.startMonth = now.get(Calendar.MONTH) + 1;
                this.endYear = endYear;
                this.endMonth = endMonth;
            } else {
                this.startYear = startYear;
                this.startMonth = startMonth;
                this.endYear = endYear;
                this.endMonth = endMonth;
            }
        } catch (ParseException e) {
            // On a parse failure the fields keep their old values, and the call below loads the
            // previous range again.
            e.printStackTrace();
        }
        loadMonthlyData(String.format("%d%s", this.startYear, CommonUtils.padMonth(this.startMonth)),
                String.format("%d%s", this.endYear, CommonUtils.padMonth(this.endMonth)));
    }

    /**
     * Each row's mouth value is read as a year in characters 0 to 3 and a month in characters 4 to
     * 5. Parsing the month drops a leading zero, so "202103" becomes the x label "2021/3". Price
     * becomes the line series and quantity becomes the bar series, both indexed by their position
     * in rows.
     */
    void updateChart() {
        showMonthText.setText(CommonUtils.formatMonthRange(startYear, startMonth, endYear, endMonth));
        // 首页-交易情况-平均电价/电量
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Entry> entries1 = new ArrayList<Entry>();
        ArrayList<BarEntry> entries2 = new ArrayList<BarEntry>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.get(i);
            xVals.add(String.format("%s/%d", row.getString("mouth").substring(0, 4), Integer.parseInt(row.getString("mouth").substring(4, 6))));
            entries1.add(new Entry(i, CommonUtils.parseFloatSafe(row.getString("price"))));
            entries2.add(new BarEntry(i, CommonUtils.parseFloatSafe(row.getString("quantity"))));
        }
        // The labels are set on the helper before setupCombinedChart is called.
        CombinedChartHelper.setFirstLabel("平均电价：元/kwh");
        CombinedChartHelper.setBarLabel("电量：万kwh");
        CombinedChartHelper.setupCombinedChart(getActivity(), chart, xVals, entries1, entries2);
    }

    /**
     * A Handler made with no looper argument binds to the looper of the thread that creates it.
     * The network callbacks send messages through it so the view updates run on that thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_DONE:
                    updateChart();
                    fillTable();
                    break;
                case MSG_SHOW_ERROR:
                    // msg.obj must be set for this case; both senders put a resource string there.
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The months are sent as year plus padded month, as built by the callers, with types fixed to
     * "合计". The loading dialog is dismissed in both callbacks before the isAdded check, so it
     * closes even after the fragment is detached.
     */
    private void loadMonthlyData(String startMonth, String endMonth) {
        LoadingDialogHelper.show(getActivity());
        Map<String, String> params = new HashMap<>();
        params.put("types", "合计");
        params.put("sdate", startMonth);
        params.put("edate", endMonth);
        HttpHelper.getWithParams(getContext(), "first/page/month?", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                LoadingDialogHelper.dismiss(getActivity());
                // Once the fragment is detached, getResources would fail, so nothing more is done.
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_SHOW_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                LoadingDialogHelper.dismiss(getActivity());
                if (!isAdded()) {
                    return;
                }
                // A reply with an unsuccessful status posts no message, so the chart and table
                // keep their old content.
                if (response.isSuccessful()) {
                    try {
                        DealFragment.this.response = JSON.parseObject(response.body().string());
                        DealFragment.this.rows = JSON.parseArray(DealFragment.this.response.getString("rows"), JSONObject.class);
                        // A reply without rows shows as no data.
                        if (DealFragment.this.rows == null) {
                            DealFragment.this.rows = new ArrayList<>();
                        }
                        handler.sendEmptyMessage(MSG_LOAD_DONE);
                    } catch (Exception ex) {
                        Message msg = new Message();
                        msg.what = MSG_SHOW_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        handler.sendMessage(msg);
                    }
                }
                // The body is closed here on every path except an early return.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }

    /**
     * Rebuilds the table each time: one header row, one row per entry, and a total row. Each row
     * is a new inflation of table_4_1 that fills cells list_0 to list_3.
     */
    private void fillTable() {
        tableContainer.removeAllViews();
        rowLayout = (PercentRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_4_1, null);
        MyTableTextView textView0 = (MyTableTextView) rowLayout.findViewById(R.id.list_0);
        textView0.setText(headers[0]);
        RelativeLayout.LayoutParams linearLayoutParams0 = (RelativeLayout.LayoutParams) textView0.getLayoutParams();
        // 110 is a height in pixels, because layout params heights are not scaled.
        linearLayoutParams0.height = 110;
        textView0.setLayoutParams(linearLayoutParams0);
        textView0.setTextColor(getResources().getColor(R.color.blue));//设置字体颜色
        textView0.setBackgroundColor(getResources().getColor(R.color.select_bg));//设置背景色


        MyTableTextView textView1 = (MyTableTextView) rowLayout.findViewById(R.id.list_1);
        textView1.setText(headers[1]);
        RelativeLayout.LayoutParams linearLayoutParams1 = (RelativeLayout.LayoutParams) textView1.getLayoutParams();
        linearLayoutParams1.height = 110;
        textView1.setLayoutParams(linearLayoutParams1);
        textView1.setTextColor(getResources().getColor(R.color.blue));//设置字体颜色
        textView1.setBackgroundColor(getResources().getColor(R.color.select_bg));//设置背景色


        MyTableTextView textView2 = (MyTableTextView) rowLayout.findViewById(R.id.list_2);
        textView2.setText(headers[2]);
        RelativeLayout.LayoutParams linearLayoutParams2 = (RelativeLayout.LayoutParams) textView2.getLayoutParams();
        linearLayoutParams2.height = 110;
        textView2.setLayoutParams(linearLayoutParams2);
        textView2.setTextColor(getResources().getColor(R.color.blue));//设置字体颜色
        textView2.setBackgroundColor(getResources().getColor(R.color.select_bg));//设置背景色


        MyTableTextView textView3 = (MyTableTextView) rowLayout.findViewById(R.id.list_3);
        textView3.setText(headers[3]);
        RelativeLayout.LayoutParams linearLayoutParams3 = (RelativeLayout.LayoutParams) textView3.getLayoutParams();
        linearLayoutParams3.height = 110;
        textView3.setLayoutParams(linearLayoutParams3);
        textView3.setTextColor(getResources().getColor(R.color.blue));//设置字体颜色
        textView3.setBackgroundColor(getResources().getColor(R.color.select_bg));//设置背景色
        tableContainer.addView(rowLayout);
        int i;
        totalQuantity = 0d;
        averagePrice = 0d;
        // Walks rows from the last entry to the first, so the table lists them in the opposite
        // order from the chart. With 3 rows, i=3 takes index 2 and gets serial 1, and i=1 takes
        // index 0 and gets serial 3.
        for (i = rows.size(); i > 0; i--) {
            JSONObject row = rows.get(i - 1);
            // The running sums are built from the same fields as the cells of each row.
            totalQuantity += CommonUtils.parseFloatSafe(row.getString("quantity"));
            averagePrice += CommonUtils.parseFloatSafe(row.getString("price"));
            rowLayout = (PercentRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_4_1, null);
            MyTableTextView txt1 = (MyTableTextView) rowLayout.findViewById(R.id.list_0);
            txt1.setText(String.valueOf(rows.size() - i + 1));

            MyTableTextView txt2 = (MyTableTextView) rowLayout.findViewById(R.id.list_1);
            txt2.setText(String.format("%s-%d", row.getString("mouth").substring(0, 4), Integer.parseInt(row.getString("mouth").substring(4, 6))));

            MyTableTextView txt3 = (MyTableTextView) rowLayout.findViewById(R.id.list_2);
            // Quantity is shown divided by 10000, while the chart uses the raw value.
            txt3.setText(CommonUtils.divideToString(row.getString("quantity"),10000));

            MyTableTextView txt4 = (MyTableTextView) rowLayout.findViewById(R.id.list_3);
            txt4.setText(row.getString("price"));

            tableContainer.addView(rowLayout);
        }
        // A plain mean of the monthly prices, not weighted by quantity. Example: prices 0.3 and
        // 0.5 give 0.4 whatever the quantities are.
        averagePrice /= rows.size();
        DecimalFormat df2 = new DecimalFormat("0.0000");
        rowLayout = (PercentRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_4_1, null);
        MyTableTextView txt0 = (MyTableTextView) rowLayout.findViewById(R.id.list_0);
        // The total row's serial comes right after the last data row, so with 3 rows it is 4.
        txt0.setText(String.valueOf(rows.size() + 1));

        MyTableTextView txt1 = (MyTableTextView) rowLayout.findViewById(R.id.list_1);
        txt1.setText("合计");

        MyTableTextView txt2 = (MyTableTextView) rowLayout.findViewById(R.id.list_2);
        // The summed quantity is scaled by 10000 in the same way as each row; the mean price is
        // shown with four decimals.
        txt2.setText(CommonUtils.divideFormat(totalQuantity, 10000));

        MyTableTextView txt3 = (MyTableTextView) rowLayout.findViewById(R.id.list_3);
        txt3.setText(df2.format(averagePrice));

        tableContainer.addView(rowLayout);
    }
}
