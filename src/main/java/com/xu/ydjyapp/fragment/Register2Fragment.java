/*
 * Shows registered user counts per area, fetched from "first/page/area", as a scrollable bar chart
 * and a table. onCreateView starts loadData, whose callback parses the reply into rows and posts
 * MSG_DATA_LOADED or MSG_ERROR to handler. handleMessage then draws the chart and rebuilds the
 * table, or shows a toast.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;
import com.xu.ydjyapp.chart.BarChartHelper;
import com.xu.ydjyapp.ui.MyTableTextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Register2Fragment extends Fragment {

    public String label;
    public JSONObject data;
    /**
     * Null until the first successful parse, so showBarChart and fillTable must only be reached
     * through MSG_DATA_LOADED.
     */
    public List<JSONObject> rows;

    private final static int MSG_DATA_LOADED = 101;
    private final static int MSG_ERROR = 102;

    private BarChart barChart;

    private LinearLayout table;
    private RelativeLayout currentRow;
    /**
     * Column titles; entry i goes into the header cell with id list_i.
     */
    private String[] header = {"序号", "地区", "用户数"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register2, container, false);

         barChart =(BarChart)view.findViewById(R.id.bar_Chart3);

        loadData();

        // sendMessage always queues, so fillTable cannot run inside this method even though
        // loadData was started above.
        table =(LinearLayout)view.findViewById(R.id.MyTable);

        return view;
    }

    /**
     * Rows are walked from last to first while bar positions count up. Rows [A, B, C] give C at x
     * 0, B at x 1 and A at x 2, each labelled by areaname and sized by num.
     */
    void showBarChart() {
        ArrayList<String> xAxis = new ArrayList<>();
        ArrayList<BarEntry> yAxis = new ArrayList<>();

        for(int i=0, j=rows.size(); j>0; j--, i++){
            JSONObject entity = rows.get(j-1);
            xAxis.add(entity.getString("areaname"));
            yAxis.add(new BarEntry(i, CommonUtils.parseFloatSafe(entity.getString("num"))));
        }

        BarChartHelper.setDataLabel("注册用户数");
        BarChartHelper.initScrollableBarChart(getActivity(), barChart, xAxis, yAxis, "地区", "用户数");
    }

    private void loadData() {
        HttpHelper.get(getContext(), "first/page/area", new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // The dialog is dismissed before the isAdded check, so it also closes when the
                // fragment has been detached.
                LoadingDialogHelper.dismiss(getActivity());
                if (!isAdded()) {
                    return;
                }
                // A non-2xx status posts no message and no toast; the body is still closed below.
                if (response.isSuccessful()) {
                    try {
                        data = JSON.parseObject(response.body().string());
                        // Any parse error is reported with the login-timeout message; a reply
                        // without rows shows no areas.
                        rows = JSON.parseArray(data.getString("rows"), JSONObject.class);
                        if (rows == null) {
                            rows = new ArrayList<>();
                        }
                        // Drawing is left to handleMessage; this callback only reports the
                        // outcome.
                        handler.sendEmptyMessage(MSG_DATA_LOADED);
                    } catch (Exception exp) {
                        Message msg = new Message();
                        msg.what = MSG_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        handler.sendMessage(msg);
                    }
                }
                // Runs after both the success and the parse-error paths.
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // getResources() below needs an attached fragment.
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Bound to the looper of the thread that constructs the fragment.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The fragment can be detached between posting and handling, and getActivity() would
            // then be null.
            if (!isAdded()) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DATA_LOADED:
                    showBarChart();
                    fillTable();
                    break;
                case MSG_ERROR:
                    ToastUtils.showToast(getActivity(),msg.obj.toString());
                    break;
            }
        }

    };

    private void fillTable() {
        // Clears the previous table so a repeated load rebuilds it.
        table.removeAllViews();

        int rowIndex =0;
        currentRow = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_3_1, null);
        MyTableTextView midTV = (MyTableTextView) currentRow.findViewById(R.id.list_0);
        midTV.setText(header[0]);
        midTV.setTextColor(getResources().getColor(R.color.blue));
        midTV.setBackgroundColor(getResources().getColor(R.color.select_bg));
        midTV = (MyTableTextView) currentRow.findViewById(R.id.list_1);
        midTV.setText(header[1]);
        midTV.setTextColor(getResources().getColor(R.color.blue));
        midTV.setBackgroundColor(getResources().getColor(R.color.select_bg));
        midTV = (MyTableTextView) currentRow.findViewById(R.id.list_2);
        midTV.setText(header[2]);
        midTV.setTextColor(getResources().getColor(R.color.blue));
        midTV.setBackgroundColor(getResources().getColor(R.color.select_bg));
        table.addView(currentRow);

        // Adds num over all rows: "12" and "30" give 42.
        Float sum = 0.0f;
        for(int i = 0; i < rows.size(); i++){
            JSONObject obj = rows.get(i);
            sum += CommonUtils.parseFloatSafe(obj.getString("num"));
        }

        // After the header, the only row added is the total; rowIndex is still 0, so its index
        // cell reads 1.
        currentRow = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_3_1, null);

        MyTableTextView tvSum= (MyTableTextView) currentRow.findViewById(R.id.list_0);
        tvSum.setText(String.valueOf(rowIndex+1));

        tvSum= (MyTableTextView) currentRow.findViewById(R.id.list_1);
        tvSum.setText("合计");

        tvSum = (MyTableTextView) currentRow.findViewById(R.id.list_2);
        // The pattern "0" prints a whole number, so 41.6 shows as "42".
        DecimalFormat df = new DecimalFormat("0");
        tvSum.setText(df.format(sum));
        table.addView(currentRow);
    }
}
