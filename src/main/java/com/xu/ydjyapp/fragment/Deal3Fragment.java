/*
 * Shows daily trade figures for a date range of at most 30 days as a candlestick chart and a
 * table. onCreateView finds the views, sets a default range of today and the 29 days before it,
 * starts fetchData and wires the date button to a range dialog. A picked range goes through
 * setDateRange, which caps it at 30 days, stores it in the six date fields and fetches again. The
 * request callback parses the reply into tableData and sends MSG_DATA_LOADED to handler, which
 * runs updateViews and then buildTable. The date fields and tableData are shared between the
 * callback, the dialog listener and these view builders, so the display always reflects the last
 * stored range and rows.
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
import com.github.mikephil.charting.charts.CandleStickChart;
import com.github.mikephil.charting.data.CandleEntry;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;
import com.xu.ydjyapp.chart.CandleChartHelper;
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

public class Deal3Fragment extends Fragment {

    /**
     * Codes the request callback puts in Message.what: MSG_DATA_LOADED redraws the chart and the
     * table from tableData, and MSG_ERROR shows msg.obj as a toast.
     */
    private static final int MSG_DATA_LOADED = 101;
    private static final int MSG_ERROR = 102;

    // 成员变量
    public JSONObject responseJson;
    /**
     * Raw body of the last successful reply, with responseJson holding its parsed form.
     */
    public String responseText;

    // UI 控件
    private TextView tvDateRange;
    /**
     * Receives the range text that updateViews builds from the six date fields.
     */
    private TextView tvDateRangDisplay;
    private CandleStickChart candleStickChart;
    private LinearLayout tableContainer;
    /**
     * Scratch holder that buildTable reuses for every row it inflates, so after a build it refers
     * to the total row.
     */
    private PercentRelativeLayout tableRowLayout;

    // 数据相关
    public List<JSONObject> tableData = new ArrayList<>();
    /**
     * One title per column list_0 to list_6, in the order buildTable fills them: number, date,
     * quantity, yprice, price, hprice, lprice.
     */
    private String[] headerTitles = {"序号", "日前", "成交量\n(万kwh)", "昨日\n均价", "今日\n均价", "今日\n最高价", "今日\n最低价"};
    /**
     * Months are kept 1-based, unlike Calendar.MONTH, and are lowered by one again when handed to
     * DateRangeDialog.
     */
    private int startYear, startMonth, startDay;
    private int endYear, endMonth, endDay;

    // Handler 消息处理
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the two codes above are handled; any other what value is ignored.
            switch (msg.what) {
                case MSG_ERROR:
                    // 提示请求错误信息
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    break;

                // Both steps read tableData, and the chart is redrawn before the table is rebuilt.
                case MSG_DATA_LOADED:
                    updateViews();
                    buildTable();
                    break;

            }
        }
    };

    /**
     * 加载Fragment视图
     *
     * @param inflater           布局加载器
     * @param container          父容器
     * @param savedInstanceState 状态保存实例
     * @return 返回的View视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载Fragment的布局文件
        View view = inflater.inflate(R.layout.fragment_deal3, container, false);

        // 初始化UI变量
        tvDateRange = (TextView) view.findViewById(R.id.tv_selDay2);
        tvDateRangDisplay = (TextView) view.findViewById(R.id.tv_showDay2);
        candleStickChart = (CandleStickChart) view.findViewById(R.id.candle_chart);

        // 设置默认查询天数
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1 to keep endMonth 1-based.
        endYear = calendar.get(Calendar.YEAR);
        endMonth = calendar.get(Calendar.MONTH) + 1;
        endDay = calendar.get(Calendar.DATE);

        // 设置开始日期为结束日期的29天前
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 29);
        // The lenient calendar rolls a negative day into the previous month: on March 5 of a
        // non-leap year the day becomes 5 - 29 = -24, which resolves to February 4, so the range
        // covers 30 days including both ends.
        startYear = calendar.get(Calendar.YEAR);
        startMonth = calendar.get(Calendar.MONTH) + 1;
        startDay = calendar.get(Calendar.DATE);

        // 从接口获取数据
        fetchData(String.format("%d%s%s", startYear, CommonUtils.padMonth(startMonth), CommonUtils.padDay(startDay)),
                String.format("%d%s%s", endYear, CommonUtils.padMonth(endMonth), CommonUtils.padDay(endDay)));

        // 给选择日期按钮设值点击事件
        tvDateRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 点击之后显示日期选择对话框
                new DateRangeDialog(getActivity(), 0, new DateRangeDialog.DateRangeListener() {
                    // The listener's months arrive 0-based and are raised by one before
                    // setDateRange, mirroring the startMonth - 1 and endMonth - 1 used to seed the
                    // dialog below.
                    @Override
                    public void onDateRangeSet(DatePicker startDatePicker, int startYear, int startMonth, int startDay, DatePicker endDatePicker, int endYear, int endMonth, int endDay) {
                        // 选择之后设值开始日期和结束日期，并从接口获取对应的数据
                        setDateRange(startYear, startMonth + 1, startDay, endYear, endMonth + 1, endDay);
                    }
                }, startYear, startMonth - 1, startDay, endYear, endMonth - 1, endDay, null, true).show();
            }
        });

        // 获取表格View
        tableContainer = (LinearLayout) view.findViewById(R.id.MyTable);

        return view;
    }


    /**
     * 设置日期范围
     *
     * @param newStartYear  开始年
     * @param newStartMonth 开始月
     * @param newStartDay   开始日期
     * @param newEndYear    结束年
     * @param newEndMonth   结束月
     * @param newEndDay     结束日期
     */
    private void setDateRange(int newStartYear, int newStartMonth, int newStartDay, int newEndYear, int newEndMonth, int newEndDay) {
        Calendar calendar = Calendar.getInstance();

        // Parsing accepts the unpadded strings built below, so "2024-3-5" still reads as March 5.
        SimpleDateFormat formatterP = new SimpleDateFormat("yyyy-MM-dd");

        // These strings exist only for parsing; the query strings are built later with CommonUtils
        // padding.
        String newStartDateStr = String.format("%d-%d-%d", newStartYear, newStartMonth, newStartDay);
        String newEndDateStr = String.format("%d-%d-%d", newEndYear, newEndMonth, newEndDay);

        Date newStartDate, newEndDate;

        // If either string fails to parse, no field is assigned and the fetch at the end repeats
        // the range already stored.
        try {
            // 解析开始日期和结束日期
            newStartDate = formatterP.parse(newStartDateStr);
            newEndDate = formatterP.parse(newEndDateStr);

            // 计算开始日期29天之后的日期
            calendar.setTime(newStartDate);
            // The latest end date allowed for this start, e.g. a start of 2024-01-01 gives
            // 2024-01-30.
            calendar.add(Calendar.DATE, 29);

            // 假如结束日期晚于开始日期29天之后，则自动对查询日期进行调整
            if (calendar.getTime().compareTo(newEndDate) == -1) {
                // 提示用户查询范围最多为30天，并将开始日期调整为结束日期的29天前
                ToastUtils.showToast(getActivity(), "查询日期范围最多为30天");

                // Reached when the limit date lies before the picked end. Example: 2024-01-01 to
                // 2024-02-15 has limit January 30, so the start moves to February 15 minus 29
                // days, January 17, and the end stays February 15. An end before the start does
                // not enter this branch and is stored as given by the else branch.
                calendar.setTime(newEndDate);
                calendar.add(Calendar.DATE, -29);

                // Calendar.MONTH is 0-based, so +1 restores the 1-based form the fields use.
                this.startYear = calendar.get(Calendar.YEAR);
                this.startMonth = calendar.get(Calendar.MONTH) + 1;
                this.startDay = calendar.get(Calendar.DATE);

                // The end date is kept as picked; only the start moves.
                this.endYear = newEndYear;
                this.endMonth = newEndMonth;
                this.endDay = newEndDay;

            } else {
                // 查询范围未超过30天，则直接给查询日期赋值
                this.startYear = newStartYear;
                this.startMonth = newStartMonth;
                this.startDay = newStartDay;

                this.endYear = newEndYear;
                this.endMonth = newEndMonth;
                this.endDay = newEndDay;
            }

        } catch (ParseException e) {
            // 日期解析异常
            e.printStackTrace();
        }

        // 根据选择的开始日期和结束日期重新执行查询
        fetchData(String.format("%d%s%s", this.startYear, CommonUtils.padMonth(this.startMonth), CommonUtils.padDay(this.startDay)),
                String.format("%d%s%s", this.endYear, CommonUtils.padMonth(this.endMonth), CommonUtils.padDay(this.endDay)));

    }


    /**
     * 更新图表和日期标签
     */
    void updateViews() {

        // 设置查询图表的日期标签
        tvDateRangDisplay.setText(CommonUtils.formatDateRange(startYear, startMonth, startDay, endYear, endMonth, endDay));

        // Labels are the day of month only: a date string of 20240305 yields substring "05", and
        // parseInt drops the zero to give "5日".
        ArrayList<String> xvals = new ArrayList<>(); // X坐标轴的参数
        // Entry i pairs with label i, and entries follow tableData order, while buildTable lists
        // the same rows in reverse. The values map yprice to open and price to close, with hprice
        // and lprice as the high and low.
        ArrayList<CandleEntry> yvals = new ArrayList<>(); // Y坐标轴的参数

        // 从成员变量中读取图表数据
        for (int i = 0; i < this.tableData.size(); i++) {

            // 提取当前的行数据
            JSONObject rowData = this.tableData.get(i);

            // 取日期字符串第7-8位作为日，如"10日"
            xvals.add(String.format("%d日", Integer.parseInt(rowData.getString("date").substring(6, 8))));

            // 参数依次为：最高价、最低价、昨日均价(开)、今日均价(收)
            yvals.add(new CandleEntry(i,
                    CommonUtils.parseFloatSafe(rowData.getString("hprice")).floatValue(),
                    CommonUtils.parseFloatSafe(rowData.getString("lprice")).floatValue(),
                    CommonUtils.parseFloatSafe(rowData.getString("yprice")).floatValue(),
                    CommonUtils.parseFloatSafe(rowData.getString("price")).floatValue(),
                    this.getResources().getDrawable(R.drawable.star)));
        }

        // 生成新的图表
        CandleChartHelper.initCandleStickChart(this.getActivity(), candleStickChart, xvals, yvals);
    }

    /**
     * 从接口获取数据
     *
     * @param startDate 开始日期
     * @param endDate   结束日期
     */
    private void fetchData(String startDate, String endDate) {

        // 将查询参数装入Map当中
        Map<String, String> mapParams = new HashMap<>();

        // Both dates arrive as the year followed by the padded month and day built in onCreateView
        // or setDateRange.
        mapParams.put("sdate", startDate);
        mapParams.put("edate", endDate);
        // A page size of 30 matches the 30-day cap on the range.
        mapParams.put("pageSize", "30");


        // 向服务器发出请求
        HttpHelper.getWithParams(this.getContext(), "first/page/day?", mapParams, new Callback() {
            // 请求失败执行
            @Override
            public void onFailure(Call call, IOException e) {
                // Once the fragment is detached, getResources would throw, so the result is
                // dropped without sending a message.
                if (!isAdded()) {
                    return;
                }
                Message message = new Message();

                message.what = MSG_ERROR;
                // A failed request shows the server error text; tableData keeps its previous rows,
                // so the views are left unchanged.
                message.obj = getResources().getString(R.string.ServerErrorMsg);

                handler.sendMessage(message); // 将Message对象发送出去
            }

            // 请求成功执行
            @Override
            public void onResponse(Call call, Response response) {
                // Same guard as in onFailure; a reply with a non-success status sends no message
                // at all.
                if (!isAdded()) {
                    return;
                }

                // 判断返回结果是否有效
                if (response.isSuccessful()) {
                    // Any failure while reading or parsing, including a null responseJson or a
                    // rows value that is not an array, lands in the catch below and shows the
                    // login timeout text instead of refreshing.
                    try {
                        // 将返回体的文本内容读取出来
                        responseText = response.body().string();

                        // 将返回的Json字符串转换为JSONObject对象
                        responseJson = JSON.parseObject(responseText);

                        // 将Json字符串转换为对象数组
                        tableData = JSON.parseArray(responseJson.getString("rows"), JSONObject.class);
                        // A reply without rows shows as no data.
                        if (tableData == null) {
                            // With an empty list, buildTable shows only the header and a total row
                            // numbered 1 with quantity 0.00, and the chart gets no entries.
                            tableData = new ArrayList<>();
                        }

                        // 发送并处理消息刷新UI
                        handler.sendEmptyMessage(MSG_DATA_LOADED);


                    } catch (Exception e) {
                        // tableData is assigned only once parsing has produced a list, so an
                        // exception before that point leaves the previous rows in place.
                        Message message = new Message();

                        message.what = MSG_ERROR;
                        message.obj = getResources().getString(R.string.LoginTimeoutMsg);

                        handler.sendMessage(message); // 将Message对象发送出去
                    }
                }

                // 关闭响应体
                if (response.body() != null) {
                    // This close runs for every reply that gets past the isAdded check, whatever
                    // its status or whether parsing threw.
                    response.body().close();
                }
            }
        });
    }


    /**
     * 初始化表格View并进行设置和赋值
     */
    private void buildTable() {
        // 移除子控件
        tableContainer.removeAllViews();

        // 加载表格的行布局
        tableRowLayout = (PercentRelativeLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.table_7_1, null);

        // 设置表头行的标题信息
        MyTableTextView tv0 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_0);
        // The header row is the only one given a fixed height of 110 pixels, blue text and the
        // select_bg background; data and total rows keep the layout's defaults. The same steps
        // repeat for each of the seven cells.
        tv0.setText(headerTitles[0]);
        RelativeLayout.LayoutParams linearParams0 = (RelativeLayout.LayoutParams) tv0.getLayoutParams();
        // LayoutParams heights are in pixels, so this row's size does not scale with screen
        // density.
        linearParams0.height = 110;
        tv0.setLayoutParams(linearParams0);
        tv0.setTextColor(getResources().getColor(R.color.blue));
        tv0.setBackgroundColor(getResources().getColor(R.color.select_bg));

        MyTableTextView tv1 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_1);
        tv1.setText(headerTitles[1]);
        RelativeLayout.LayoutParams linearParams1 = (RelativeLayout.LayoutParams) tv1.getLayoutParams();
        linearParams1.height = 110;
        tv1.setLayoutParams(linearParams1);
        tv1.setTextColor(getResources().getColor(R.color.blue));
        tv1.setBackgroundColor(getResources().getColor(R.color.select_bg));

        MyTableTextView tv2 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_2);
        tv2.setText(headerTitles[2]);
        RelativeLayout.LayoutParams linearParams2 = (RelativeLayout.LayoutParams) tv2.getLayoutParams();
        linearParams2.height = 110;
        tv2.setLayoutParams(linearParams2);
        tv2.setTextColor(getResources().getColor(R.color.blue));
        tv2.setBackgroundColor(getResources().getColor(R.color.select_bg));

        MyTableTextView tv3 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_3);
        tv3.setText(headerTitles[3]);
        RelativeLayout.LayoutParams linearParams3 = (RelativeLayout.LayoutParams) tv3.getLayoutParams();
        linearParams3.height = 110;
        tv3.setLayoutParams(linearParams3);
        tv3.setTextColor(getResources().getColor(R.color.blue));
        tv3.setBackgroundColor(getResources().getColor(R.color.select_bg));

        MyTableTextView tv4 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_4);
        tv4.setText(headerTitles[4]);
        RelativeLayout.LayoutParams linearParams4 = (RelativeLayout.LayoutParams) tv4.getLayoutParams();
        linearParams4.height = 110;
        tv4.setLayoutParams(linearParams4);
        tv4.setTextColor(getResources().getColor(R.color.blue));
        tv4.setBackgroundColor(getResources().getColor(R.color.select_bg));

        MyTableTextView tv5 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_5);
        tv5.setText(headerTitles[5]);
        RelativeLayout.LayoutParams linearParams5 = (RelativeLayout.LayoutParams) tv5.getLayoutParams();
        linearParams5.height = 110;
        tv5.setLayoutParams(linearParams5);
        tv5.setTextColor(getResources().getColor(R.color.blue));
        tv5.setBackgroundColor(getResources().getColor(R.color.select_bg));

        MyTableTextView tv6 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_6);
        tv6.setText(headerTitles[6]);
        RelativeLayout.LayoutParams linearParams6 = (RelativeLayout.LayoutParams) tv6.getLayoutParams();
        linearParams6.height = 110;
        tv6.setLayoutParams(linearParams6);
        tv6.setTextColor(getResources().getColor(R.color.blue));
        tv6.setBackgroundColor(getResources().getColor(R.color.select_bg));

        // 表格添加控件
        tableContainer.addView(tableRowLayout);


        // Row counter shown in the first column; after the loop it equals the row count plus one
        // and becomes the total row's number.
        int x = 1;
        // Sum of parsed quantity values across all rows, shown in the total row.
        double totalQuantity = 0.00; // 总成交量

        // 倒序添加数据行
        for (int i = tableData.size(); i > 0; i--) {

            // 提取当前的行数据
            JSONObject rowData = tableData.get(i - 1);

            // 合计
            totalQuantity += CommonUtils.parseFloatSafe(rowData.getString("quantity"));

            // 加载表格的行布局
            tableRowLayout = (PercentRelativeLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.table_7_1, null);

            // 将行数据设置进入表格
            MyTableTextView mytextview1 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_0);
            // Numbers count up while rows are taken from the end of tableData: with three rows,
            // row 1 shows element 2, row 3 shows element 0, and the total row is numbered 4.
            mytextview1.setText(String.valueOf(x));

            MyTableTextView mytextview2 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_1);
            // The date cell uses CommonUtils.formatDateDashes, while the chart uses only the day
            // part of the same string.
            mytextview2.setText(CommonUtils.formatDateDashes(rowData.getString("date")));

            MyTableTextView mytextview3 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_2);
            // The cell shows the quantity string exactly as received; only the total uses the
            // parsed number.
            mytextview3.setText(rowData.getString("quantity"));

            MyTableTextView mytextview4 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_3);
            mytextview4.setText(rowData.getString("yprice"));

            MyTableTextView mytextview5 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_4);
            mytextview5.setText(rowData.getString("price"));

            MyTableTextView mytextview6 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_5);
            mytextview6.setText(rowData.getString("hprice"));

            MyTableTextView mytextview7 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_6);
            mytextview7.setText(rowData.getString("lprice"));

            // 表格添加控件
            tableContainer.addView(tableRowLayout);

            // Advanced after the row is added, so the next row, or the total row, gets the
            // following number.
            x++;

        }

        // 添加合计信息行
        DecimalFormat df2 = new DecimalFormat("0.00");

        // A fresh row layout for the total, built from the same template as the data rows.
        tableRowLayout = (PercentRelativeLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.table_7_1, null);

        // 设置合计行数据
        MyTableTextView totalTextView0 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_0);
        // x is one past the last data row here, so the total row continues the numbering.
        totalTextView0.setText(String.valueOf(x));

        MyTableTextView totalTextView1 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_1);
        totalTextView1.setText("合计");

        MyTableTextView totalTextView2 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_2);
        // Two decimals are always shown: quantities of 12.5 and 3.25 give "15.75", and no rows
        // gives "0.00".
        totalTextView2.setText(df2.format(totalQuantity));

        MyTableTextView totalTextView3 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_3);
        // Prices are not totalled, so every price column in this row shows a dash placeholder.
        totalTextView3.setText("--");

        MyTableTextView totalTextView4 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_4);
        totalTextView4.setText("--");

        MyTableTextView totalTextView5 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_5);
        totalTextView5.setText("--");

        MyTableTextView totalTextView6 = (MyTableTextView) tableRowLayout.findViewById(R.id.list_6);
        totalTextView6.setText("--");

        // 表格添加控件
        tableContainer.addView(tableRowLayout);
    }


}
