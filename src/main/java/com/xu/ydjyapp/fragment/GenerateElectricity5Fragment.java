/*
 * Shows a three-series daily coal chart for a date range of at most 30 days in a local echarts
 * HTML page inside a WebView. Each range change runs updateDateLabels, which formats startDate and
 * endDate and calls loadTotal. The loadTotal response fills firstSeriesRows and posts what-code
 * 111. Handling 111 calls loadSupplyRows, whose response fills secondSeriesRows and posts
 * MSG_DATA_READY to build chartJson. OkHttp callbacks only post to messageHandler, which does all
 * view work. renderChart pushes data only after the page has loaded and chartJson is non-empty, so
 * whichever of the two arrives last draws the chart.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.ui.DateRangeDialog;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description : 火电煤量
 */
public class GenerateElectricity5Fragment extends Fragment{

	/**
	 * Tapping this label opens the date range dialog, while showDayView shows the range currently
	 * in effect.
	 */
	private TextView selDayView;

	private TextView showDayView;
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * JSON array passed to the page's showInfoFromJava. It stays empty until buildChartJson first
	 * runs, which keeps renderChart from drawing too early.
	 */
	private String chartJson="";
	/**
	 * Becomes true when the WebView first reports 100% progress and is never cleared.
	 */
	private  boolean pageLoaded =false;
	private String startDate;
	private String endDate;
	/**
	 * Range bounds with 1-based months. The dialog is given month-1, and updateDateLabels turns
	 * these into zero-padded startDate and endDate strings.
	 */
	private int startYear;
	private int endYear;
	private int startMonth;
	private int endMonth;
	private int startDay;
	private int endDay;
	/**
	 * Consecutive date strings from startDate up to endDate, one per chart entry, rebuilt on each
	 * buildChartJson.
	 */
	private List<String> dateList =new ArrayList<>();

	/**
	 * Rows from loadTotal, matched by "ddate" and supplying two of the chart's series.
	 * secondSeriesRows holds the loadSupplyRows rows, matched by "id".
	 */
	public List<JSONObject> firstSeriesRows = new ArrayList<>();
	public List<JSONObject> secondSeriesRows = new ArrayList<>();
	public List<JSONObject> thirdSeriesRows = new ArrayList<>();

	private static final int MSG_DATA_READY=101;
	private static final int MSG_ERROR=102;
	/**
	 * Bound at field initialization to the creating thread's looper. Network callbacks post here
	 * rather than touching views from their own thread.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Ignores messages that arrive after the fragment is detached, since getActivity and
			// the views are then unusable.
			if (!isAdded()) {
				return;
			}
			super.handleMessage(message);
			switch (message.what) {
				case MSG_ERROR:
					ToastUtils.showToast(getActivity(),message.obj.toString());
					break;
				case MSG_DATA_READY:
					buildChartJson();
					renderChart();
					break;
				// Posted by loadTotal on success, so loadSupplyRows always runs after the first
				// list has been stored.
				case 111:
					loadSupplyRows();
					break;
				default:
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_generate_electricity1, container, false);

		selDayView = (TextView) view.findViewById(R.id.tv_selDay);
		showDayView = (TextView) view.findViewById(R.id.tv_showDay);
		webView = (WebView) view.findViewById(R.id.wv_chart);
		progressBar =(ProgressBar) view.findViewById(R.id.pb);

		Calendar calendar = Calendar.getInstance();
		// The default range ends yesterday. The lenient Calendar turns day 0 into the last day of
		// the previous month.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
		endYear =calendar.get(Calendar.YEAR);
		endMonth = calendar.get(Calendar.MONTH) + 1;
		endDay =calendar.get(Calendar.DAY_OF_MONTH);

		// Goes back 29 more days for a 30-day inclusive range. For example, end day 9 becomes
		// DAY_OF_MONTH -20, which rolls into the previous month.
		calendar.set(Calendar.DAY_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH)-29);

		startYear =calendar.get(Calendar.YEAR);
		startMonth = calendar.get(Calendar.MONTH) + 1;
		startDay =calendar.get(Calendar.DAY_OF_MONTH);

		// Starts loading before initWebView. If the data come back first, they wait in chartJson
		// until the page reaches 100%.
		updateDateLabels();
		initWebView();

		selDayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new DateRangeDialog(getActivity(), 0, new DateRangeDialog.DateRangeListener() {

					@Override
					public void onDateRangeSet(DatePicker startDatePicker, int startYear,
											   int startMonth, int startDayOfMonth, DatePicker endDatePicker,
											   int endYear, int endMonth, int endDayOfMonth) {
						// Converts the dialog's 0-based months to the 1-based months stored in the
						// fields.
						onDateRangeSelected(startYear,startMonth+1,startDayOfMonth,endYear,endMonth+1,endDayOfMonth);
					}
				}, startYear, startMonth-1, startDay, endYear, endMonth-1, endDay, null, true).show();
			}
		});

		return view;
	}

	private void updateDateLabels() {
		showDayView.setText(CommonUtils.formatDateRange(startYear, startMonth, startDay, endYear, endMonth, endDay));
		// The zero-padded forms are what both requests send and what buildChartJson compares
		// against, so they are rebuilt before loadTotal runs.
		startDate= String.format("%d-%s-%s", startYear,CommonUtils.padMonth(startMonth),CommonUtils.padDay(startDay));
		endDate=String.format("%d-%s-%s", endYear, CommonUtils.padMonth(endMonth),CommonUtils.padDay(endDay));
		// Each call restarts the two-request chain from the first request.
		loadTotal();
	}

	private void onDateRangeSelected(int startYear, int startMonth, int startDay, int endYear, int endMonth,
		int endDay)
	{ Calendar startCalendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Unpadded month and day values still parse, because SimpleDateFormat accepts fewer digits
		// for MM and dd when parsing.
		String startDateStr =String.format("%d-%d-%d", startYear,startMonth, startDay);
		String endDateStr =String.format("%d-%d-%d", endYear, endMonth,endDay);
		try {
			Date start = sdf.parse(startDateStr);//开始日期
			Date end = sdf.parse(endDateStr);//结束日期
			startCalendar.setTime(start);
			startCalendar.add(Calendar.DAY_OF_MONTH, 29);
			// Start plus 29 days falls before end only for ranges longer than 30 days. For
			// example, start day 1 and end day 31 of one month give day 30 < day 31, so start
			// becomes end minus 29, which is day 2.
			if (startCalendar.getTime().compareTo(end) == -1)
			{
				ToastUtils.showToast(getActivity(),"查询日期范围最多为30天");
				startCalendar.setTime(end);
				startCalendar.add(Calendar.DAY_OF_MONTH, -29);
				this.startYear=startCalendar.get(Calendar.YEAR);
				this.startMonth =startCalendar.get(Calendar.MONTH)+1;
				this.startDay= startCalendar.get(Calendar.DAY_OF_MONTH);

				this.endYear=endYear;
				this.endMonth=endMonth;
				this.endDay= endDay;
			}else {

				this.startYear=startYear;
				this.startMonth = startMonth;
				this.startDay= startDay;

				this.endYear=endYear;
				this.endMonth=endMonth;
				this.endDay= endDay;
			}

		} catch (ParseException e) {
			// A parse failure leaves the previous range in the fields, and updateDateLabels below
			// requests that range again.
			e.printStackTrace();
		}
		updateDateLabels();
	}

	private void initWebView()
	{
		webView.getSettings().setAllowFileAccess(true);//可以访问本地文件
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setJavaScriptEnabled(true);//设置webview支持Javascript
		// The page must define a global showInfoFromJava function, since renderChart invokes it by
		// name.
		webView.loadUrl("file:///android_asset/echarts/echarts_generate5.html");//加载html
		webView.setWebViewClient(new WebViewClient());//跳转网页时拦截URL
		// 设置WebView_进度条
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100% this also performs the first draw when the data finished before the page
				// did.
				progressBar.setProgress(newProgress);
				if (newProgress < 100) {
					progressBar.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.GONE);
					pageLoaded =true;
					renderChart();
				}
			}
		});


		//供JS调用的Java接口
		webView.addJavascriptInterface(new ChartJsBridge(getActivity()), "AndroidWebView");
	}

	/**
	 * 内部类，前端提供的方法
	 */
	private class ChartJsBridge {
		/**
		 * Activity captured in initWebView and used as the toast context.
		 */
		private FragmentActivity activity;

		public ChartJsBridge(FragmentActivity activity) {
			this.activity = activity;
		}
		/**
		 * Exposed to page script as AndroidWebView.showInfoFromJs; it shows the passed text as a
		 * long toast.
		 */
		@JavascriptInterface
		public void showInfoFromJs(String name)
		{
			Toast.makeText(activity,name, Toast.LENGTH_LONG).show();
		}
	}

	public void renderChart()
	{
		// Reached from both the data path and the page-load path, and draws only after both have
		// happened.
		if(pageLoaded && chartJson!="")
			webView.loadUrl("javascript:showInfoFromJava(" + chartJson + ")");
	}
	public void buildChartJson()
	{
		String tempDate =startDate;
		dateList.clear();
		// Collects up to 30 dates and stops once a date string equals endDate. For example, start
		// day 5 and end day 7 give three dates.
		for(int i=0;i<30;i++)
		{
			dateList.add(tempDate);
			if(endDate.equals(tempDate))
				break;
			tempDate = CommonUtils.addDays(tempDate,1);
		}
		StringBuilder sb =new StringBuilder();
		sb.append("[");
		for(int i=0;i<dateList.size();i++)
		{
			if(i==0)
				sb.append("{");
			else
				sb.append(",{");
			// Each date becomes an object shaped like {"time":…, "d1":…, "d2":…, "d3":…} with
			// every value quoted as a string.
			sb.append("\"time\":\""+dateList.get(i)+"\"");
			// d1 and d2 read curlnComeCoal and storageCoal from the same firstSeriesRows row whose
			// ddate equals the date, with "0" passed as the fallback.
			sb.append(", \"d1\":\""+ CommonUtils.divideRounded(CommonUtils.findJsonValue(firstSeriesRows,"ddate",dateList.get(i),"curlnComeCoal","0"),1) +"\"");
			sb.append(", \"d2\":\""+ CommonUtils.divideRounded(CommonUtils.findJsonValue(firstSeriesRows,"ddate",dateList.get(i),"storageCoal","0"),1) +"\"");
			// d3 is matched differently: the secondSeriesRows row whose "id" equals the date
			// string supplies dayCoalSum.
			sb.append(", \"d3\":\""+ CommonUtils.divideRounded(CommonUtils.findJsonValue(secondSeriesRows,"id",dateList.get(i),"dayCoalSum","0"),1) +"\"");
			sb.append("}");
		}
		sb.append("]");
		chartJson=sb.toString();
	}

	/**
	 * Sends name "合计" to find5 for the current range. pageNumber and pageSize are both sent as
	 * "0".
	 */
	private void loadTotal()
	{
		Map<String, String> httpParams = new HashMap<String, String>();
		httpParams.put("name", "合计");
		httpParams.put("sdate", startDate);
		httpParams.put("edate",endDate);
		httpParams.put("pageNumber","0");
		httpParams.put("pageSize","0");

		HttpHelper.getWithParams(getContext(),"daily/power/find5?",httpParams,new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				// Runs on an OkHttp thread, so its results reach the UI only through
				// messageHandler.
				if (!isAdded()) {
					return;
				}
				// A non-success status posts nothing, so loadSupplyRows is not called and the
				// chart keeps its old data.
				if (response.isSuccessful()) {
					try {
						JSONObject jsonObject = JSON.parseObject(response.body().string());
						firstSeriesRows = JSON.parseArray(jsonObject.getString("rows"), JSONObject.class);
						// Signals the handler to start the second request instead of building the
						// chart now.
						messageHandler.sendEmptyMessage(111);
					}
					catch (Exception ex) {
						Message msg = new Message();
						msg.what = MSG_ERROR;
						msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
						messageHandler.sendMessage(msg);
					}
				}
				// Closes the body after both successful and failed statuses, once the isAdded
				// check has passed.
				if (response.body() != null) {
					response.body().close();
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				if (!isAdded()) {
					return;
				}
				// A network failure shows ServerErrorMsg and ends the chain before loadSupplyRows.
				Message msg = new Message();
				msg.what = MSG_ERROR;
				msg.obj = getResources().getString(R.string.ServerErrorMsg);
				messageHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Requests find6 for the same range with no name parameter. Only its success triggers
	 * MSG_DATA_READY, so the chart is built only when both lists have loaded.
	 */
	private void loadSupplyRows()
	{
		Map<String, String> httpParams = new HashMap<String, String>();
		httpParams.put("sdate", startDate);
		httpParams.put("edate",endDate);
		httpParams.put("pageNumber","0");
		httpParams.put("pageSize","0");

		HttpHelper.getWithParams(getContext(),"daily/power/find6?",httpParams,new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				if (!isAdded()) {
					return;
				}
				if (response.isSuccessful()) {
					try {
						JSONObject jsonObject = JSON.parseObject(response.body().string());
						// Storing the rows before posting MSG_DATA_READY makes them visible when
						// the handler builds chartJson.
						secondSeriesRows = JSON.parseArray(jsonObject.getString("rows"), JSONObject.class);
						messageHandler.sendEmptyMessage(MSG_DATA_READY);
					}
					catch (Exception ex) {
						Message msg = new Message();
						msg.what = MSG_ERROR;
						msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
						messageHandler.sendMessage(msg);
					}
				}
				// The body is closed whether or not the status was successful.
				if (response.body() != null) {
					response.body().close();
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				if (!isAdded()) {
					return;
				}
				// A failure here leaves the chart on its previous data and reports ServerErrorMsg.
				Message msg = new Message();
				msg.what = MSG_ERROR;
				msg.obj = getResources().getString(R.string.ServerErrorMsg);
				messageHandler.sendMessage(msg);
			}
		});
	}

}
