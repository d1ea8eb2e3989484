/*
 * Shows one month of trades as a pie chart and a four-column table of number, variety, quantity
 * and share. onCreateView draws an empty chart and requests the current month, and the date dialog
 * requests any other month the same way. loadData picks the endpoint and account parameter from
 * the user's type code. Its OkHttp callback stores the rows in dataRows and posts MSG_DRAW_CHART.
 * On the main thread, that message redraws the chart and rebuilds the table from the same list.
 * The year and month fields feed both the request key and the chart label.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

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
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;
import com.xu.ydjyapp.chart.PieChartHelper;
import com.xu.ydjyapp.ui.MyTableTextView;
import com.xu.ydjyapp.ui.SingleDateDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查看单月的交易详细
 */
public class MyChart1Fragment extends Fragment  {  
	/**
	 * When a reply has a total of 0 or less, the callback sends the literal code 1111 instead.
	 */
	private static final int MSG_DRAW_CHART = 101, MSG_ERROR = 102;
	public String rawJson;
	public JSONObject responseJson;
    private TextView selectMonthView,showMonthView;
    
	private PieChart pieChart;

    /**
     * month is 1-based. The date dialog receives month - 1 and adds 1 back.
     */
    private int year,month,day;
    
    private String currentDate="";
    
    
    private String accountType;
    
    /**
     * Replaced only by replies with a positive total. refreshChart and buildTable both read it, so
     * after each draw the chart and table show the same records.
     */
    public List<JSONObject> dataRows = new  ArrayList<JSONObject>();
    
    
	private LinearLayout tableContainer;
	private PercentRelativeLayout rowView;
	private String[] headers = new String[] { "序号", "交易品种", "电量(万kwh)", "比例" };
    

    
    
	public MyChart1Fragment() {
		
	}

	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
		View view = inflater.inflate(R.layout.fragment_mychart1, container, false);
		
		accountType=CurrentUser.getInstance().getTypeCode();
		
		selectMonthView=(TextView)view.findViewById(R.id.tv_selMonth2);
		showMonthView=(TextView)view.findViewById(R.id.tv_showMonth2);
		pieChart=(PieChart)view.findViewById(R.id.pie_chart);
		
		//draw empty chart
		refreshChart(); 
        
        //init current date
        Calendar cal = Calendar.getInstance(); 
        year = cal.get(Calendar.YEAR); 
        month = cal.get(Calendar.MONTH)+1;
        day = cal.get(Calendar.DATE); 
        // The same month key is passed as both start and end of the requested range.
        currentDate = CommonUtils.toPeriodKey("month",year,month,day);
        //load month dealamount data
	    loadData(currentDate,currentDate);
		
		selectMonthView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        new SingleDateDialog(getActivity(),
		    			0,new SingleDateDialog.SingleDateListener(){
		              @Override
		              public void onDateSet(DatePicker view, int qyear,
		    					int qmonth, int qday) {
		            	// For example, picking March gives qmonth 2 because DatePicker months
		            	// start at 0, and it is stored as month 3.
		            	year = qyear;month=qmonth+1;day=qday;
		    			currentDate = CommonUtils.toPeriodKey("month",year,month,day);
		    			loadData(currentDate,currentDate);
		              }
		    		}, year, month - 1, day,false).show();				
			}
        });	    
		
        // This runs after loadData, but buildTable only runs from a handler message handled after
        // this method returns, so the field is set by then.
        tableContainer = (LinearLayout)view.findViewById(R.id.MyTable);  

		return view;
	}

	/**
	 * Builds the month label and one pie entry per record in dataRows, using the parsed
	 * dealQuantity as the value and subvarietyName as the label. The label is handed to
	 * PieChartHelper before setupPieChart receives the entries.
	 */
	void refreshChart(){
		String datePart = String.format("%d年%d月", year,month);
        showMonthView.setText(datePart);
            
        ArrayList<PieEntry> yvals = new ArrayList<PieEntry>();
        for(int i = 0; i < dataRows.size(); i++) {
            JSONObject obj = dataRows.get(i);
            yvals.add(new PieEntry(CommonUtils.parseFloatSafe(obj.getString("dealQuantity")), obj.getString("subvarietyName")));
        }
        
        PieChartHelper.setPieLabel(datePart);
        PieChartHelper.setupPieChart(getActivity(),pieChart,yvals);
		
	}
	
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies can arrive after detaching; dropping them here keeps getActivity() and the
			// views from being used.
			if (!isAdded()) {
				return;
			}
			super.handleMessage(msg);
			switch (msg.what) {
				case 1111:
					// An empty month leaves the chart and table showing the previous rows; only
					// this toast tells the user.
					ToastUtils.showToast(getActivity(), "没有数据展示!");
					break;
				case MSG_DRAW_CHART:
					//表格和饼图
					refreshChart();
					buildTable();
					break;
				case MSG_ERROR:
	                ToastUtils.showToast(getActivity(), msg.obj.toString());
					break;
			}
		}
	};
	
	private void loadData( String sdate,String edate){
	    Map<String, String> requestParams = new HashMap<String, String>();
	    String requestUrl="";
		// Type code 15 queries purchases by login name, 12 queries sales by company code, and any
		// other code queries sales by login name.
		if(accountType.equals("15")){
			requestUrl = "trade/buy/date?";
			requestParams.put("buyAccountID", CurrentUser.getInstance().getLoginName());    		
		}else if(accountType.equals("12")){
			requestUrl = "trade/sell/date?";
			requestParams.put("sellCompanyID", CurrentUser.getInstance().getCompanyCode());		
		}else{
			requestUrl = "trade/sell/date?";
			requestParams.put("sellCompanyID", CurrentUser.getInstance().getLoginName());
		}

	    requestParams.put("sdate", sdate);
	    requestParams.put("edate", edate);
	    requestParams.put("type", "");
	    // Only one page of up to 100 rows is requested, so rows beyond that are not shown.
	    requestParams.put("pageNumber", "1");
	    requestParams.put("pageSize", "100");
	    
	    HttpHelper.getWithParams(getContext(),requestUrl, requestParams, new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				if (!isAdded()) {
					return;
				}
				if(response.isSuccessful()){
					try{
						String rawData = response.body().string();
	                    responseJson = JSON.parseObject(rawData);
	                    //每次都要从服务器取总条数
	                    int totalCount = Integer.parseInt(responseJson.getString("total"));
	                    if(totalCount>0){
	                    	dataRows = JSON.parseArray(responseJson.getString("rows"), JSONObject.class);	                    
							handler.sendEmptyMessage(MSG_DRAW_CHART);
	                    }else{
		    				handler.sendEmptyMessage(1111);
	                    }
					}catch(Exception e){
						Message errorMsg = new Message();
						errorMsg.what = MSG_ERROR;
						errorMsg.obj = getResources().getString(R.string.LoginTimeoutMsg);
						handler.sendMessage(errorMsg);
					}    						                    
                }else{
					// A non-2xx status gets this fixed text rather than the server-error string
					// that onFailure uses.
					Message errorMsg = new Message();
					errorMsg.what = MSG_ERROR;
					errorMsg.obj = "请求错误!";
					handler.sendMessage(errorMsg);
				}
				if(response.body()!=null)
					response.body().close();
			}

			@Override
			public void onFailure(Call call, IOException e) {
				if (!isAdded()) {
					return;
				}
				Message errorMsg = new Message();
				errorMsg.what = MSG_ERROR;
				errorMsg.obj = getResources().getString(R.string.ServerErrorMsg);
				handler.sendMessage(errorMsg);
			}
	    });		
	  }
	
	
	/**
	 * Rebuilds the table from scratch: one styled header row, then one row per record numbered
	 * from 1. A first pass sums all quantities for the share column. For quantities 30 and 10 the
	 * total is 40, so formatPercent receives 30 and 40, then 10 and 40.
	 */
	private void  buildTable(){
		tableContainer.removeAllViews();
		
		rowView = (PercentRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_4_1, null);
		MyTableTextView  cell=(MyTableTextView)rowView.findViewById(R.id.list_0);
		cell.setText(headers[0]);
		cell.setTextColor(getResources().getColor(R.color.blue));
		cell.setBackgroundColor(getResources().getColor(R.color.select_bg));
		
		cell=(MyTableTextView)rowView.findViewById(R.id.list_1);
		cell.setText(headers[1]);
		cell.setTextColor(getResources().getColor(R.color.blue));
		cell.setBackgroundColor(getResources().getColor(R.color.select_bg));
		
		cell=(MyTableTextView)rowView.findViewById(R.id.list_2);
		cell.setText(headers[2]);
		cell.setTextColor(getResources().getColor(R.color.blue));
		cell.setBackgroundColor(getResources().getColor(R.color.select_bg));

		cell=(MyTableTextView)rowView.findViewById(R.id.list_3);
		cell.setText(headers[3]);
		cell.setTextColor(getResources().getColor(R.color.blue));
		cell.setBackgroundColor(getResources().getColor(R.color.select_bg));

		tableContainer.addView(rowView);

		Float totalAmount=0f;
		for(int i =0;i<dataRows.size();i++){
			JSONObject obj = dataRows.get(i);
			totalAmount+=CommonUtils.parseFloatSafe(obj.getString("dealQuantity"));
		}
		int rowNum=1;
		for(int i =0;i<dataRows.size();i++){
			JSONObject obj= dataRows.get(i);
			rowView = (PercentRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_4_1, null);
			cell=(MyTableTextView)rowView.findViewById(R.id.list_0);
			cell.setText(String.valueOf(rowNum));
			
			cell=(MyTableTextView)rowView.findViewById(R.id.list_1);
			cell.setText(obj.getString("subvarietyName"));
			
			cell=(MyTableTextView)rowView.findViewById(R.id.list_2);
			// Shows the server string as is, while the chart and the share column use its parsed
			// value.
			cell.setText(obj.getString("dealQuantity"));

			cell=(MyTableTextView)rowView.findViewById(R.id.list_3);
			cell.setText(CommonUtils.formatPercent(CommonUtils.parseFloatSafe(obj.getString("dealQuantity")),totalAmount));

			tableContainer.addView(rowView);		
			rowNum++;
		}		
	}
}
