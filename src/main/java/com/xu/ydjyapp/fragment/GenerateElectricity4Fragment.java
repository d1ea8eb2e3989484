/*
 * Shows a two-series daily chart of the "dayinComeFlow" field for a date range of at most 30 days,
 * drawn by a local echarts HTML page inside a WebView. Every range change goes through
 * updateDateLabels, which formats startDate and endDate and starts a chain of two requests. The 梨园
 * response fills firstSeriesRows and posts what-code 111. Handling 111 requests 苗尾, whose rows
 * fill secondSeriesRows, and then MSG_DATA_READY builds chartJson. OkHttp callbacks only post to
 * messageHandler, which does the view work. renderChart pushes data only after the page has
 * reached 100% and chartJson is non-empty, so whichever of page load and data arrives last draws
 * the chart.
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
 * @Description : 入库流量
 */
public class GenerateElectricity4Fragment extends Fragment{

	/**
	 * Tapping this label opens the date range dialog, while showDayView displays the range
	 * currently in effect.
	 */
	private TextView selDayView;

	private TextView showDayView;
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * JSON array handed to the page's showInfoFromJava. It stays empty until the first
	 * buildChartJson, and renderChart uses that to hold off drawing.
	 */
	private String chartJson="";
	/**
	 * Set once the WebView reports 100% progress and never reset, so later ranges draw as soon as
	 * their data arrive.
	 */
	private  boolean pageLoaded =false;
	private String startDate;
	private String endDate;
	/**
	 * Range bounds with 1-based months. They are kept as ints for the dialog, which receives
	 * month-1, and are turned into the startDate and endDate strings by updateDateLabels.
	 */
	private int startYear;
	private int endYear;
	private int startMonth;
	private int endMonth;
	private int startDay;
	private int endDay;
	/**
	 * Consecutive date strings from startDate up to endDate, rebuilt by buildChartJson; each
	 * becomes one chart entry.
	 */
	private List<String> dateList =new ArrayList<>();

	/**
	 * Rows from the 梨园 query, matched to dates by their "ddate" field and replaced wholesale on
	 * each response.
	 */
	public List<JSONObject> firstSeriesRows = new ArrayList<>();
	public List<JSONObject> secondSeriesRows = new ArrayList<>();
	private static final int MSG_DATA_READY=101;
	private static final int MSG_ERROR=102;
	/**
	 * Created during field initialization, so it is bound to the looper of the thread that
	 * constructs the fragment. Network callbacks post here instead of touching views themselves.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Drops messages that arrive after the fragment is detached, because getActivity and
			// the views are then no longer usable.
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
				// Posted after the first series arrives. Starting the second request only here
				// keeps the two requests in sequence for the same startDate and endDate.
				case 111:
					requestData("苗尾");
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
		// The default range ends yesterday. Calendar is lenient, so on day 1 the value 0 rolls
		// back to the last day of the previous month.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
		endYear =calendar.get(Calendar.YEAR);
		endMonth = calendar.get(Calendar.MONTH) + 1;
		endDay =calendar.get(Calendar.DAY_OF_MONTH);

		// Steps back 29 more days, giving 30 days inclusive. For example, end day 9 sets
		// DAY_OF_MONTH to -20, which the lenient calendar resolves into the previous month.
		calendar.set(Calendar.DAY_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH)-29);

		startYear =calendar.get(Calendar.YEAR);
		startMonth = calendar.get(Calendar.MONTH) + 1;
		startDay =calendar.get(Calendar.DAY_OF_MONTH);

		// Fires the first request before the WebView is set up. The result waits in chartJson
		// until the page load calls renderChart.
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
						// The dialog reports 0-based months, so +1 converts them to the 1-based
						// months the fields hold.
						onDateRangeSelected(startYear,startMonth+1,startDayOfMonth,endYear,endMonth+1,endDayOfMonth);
					}
				}, startYear, startMonth-1, startDay, endYear, endMonth-1, endDay, null, true).show();
			}
		});

		return view;
	}

	private void updateDateLabels() {
		// The zero-padded strings are what requestData sends and what buildChartJson compares
		// against, so they must be rebuilt before the request starts.
		showDayView.setText(CommonUtils.formatDateRange(startYear, startMonth, startDay, endYear, endMonth, endDay));
		startDate= String.format("%d-%s-%s", startYear,CommonUtils.padMonth(startMonth),CommonUtils.padDay(startDay));
		endDate=String.format("%d-%s-%s", endYear, CommonUtils.padMonth(endMonth),CommonUtils.padDay(endDay));
		// Each call restarts the full two-request chain.
		requestData("梨园");
	}

	private void onDateRangeSelected(int startYear, int startMonth, int startDay, int endYear, int endMonth,
		int endDay)
	{ Calendar startCalendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The parts are not zero-padded here; SimpleDateFormat still parses them, because MM and
		// dd accept unpadded numbers when parsing.
		String startDateStr =String.format("%d-%d-%d", startYear,startMonth, startDay);
		String endDateStr =String.format("%d-%d-%d", endYear, endMonth,endDay);
		try {
			Date start = sdf.parse(startDateStr);//开始日期
			Date end = sdf.parse(endDateStr);//结束日期
			startCalendar.setTime(start);
			startCalendar.add(Calendar.DAY_OF_MONTH, 29);
			// Start plus 29 days falls before end only when the range is longer than 30 days. For
			// example, start day 1 and end day 31 of one month give day 30 < day 31, so start is
			// reset to end minus 29, which is day 2, keeping 30 inclusive days.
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
			// On a parse failure the fields keep the previous range, and updateDateLabels below
			// reloads that range.
			e.printStackTrace();
		}
		updateDateLabels();
	}

	private void initWebView()
	{
		webView.getSettings().setAllowFileAccess(true);//可以访问本地文件
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setJavaScriptEnabled(true);//设置webview支持Javascript
		// The page must define a global showInfoFromJava function, because renderChart calls it by
		// name through a javascript: URL.
		webView.loadUrl("file:///android_asset/echarts/echarts_generate4.html");//加载html
		webView.setWebViewClient(new WebViewClient());//跳转网页时拦截URL
		// 设置WebView_进度条
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Reaching 100% is also the trigger for the first draw, covering the case where
				// the data were built before the page finished loading.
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
		 * The activity captured when initWebView ran, used as the context for the toast.
		 */
		private FragmentActivity activity;

		public ChartJsBridge(FragmentActivity activity) {
			this.activity = activity;
		}
		/**
		 * Callable from page script as AndroidWebView.showInfoFromJs; it shows the given text as a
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
		// Called both after data are built and after the page loads. It does nothing until both
		// have happened.
		if(pageLoaded && chartJson!="")
			webView.loadUrl("javascript:showInfoFromJava(" + chartJson + ")");
	}
	public void buildChartJson()
	{
		String tempDate =startDate;
		dateList.clear();
		// Collects at most 30 dates and stops early once the string equals endDate. For example, a
		// start on day 1 and an end on day 3 give three entries.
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
			// Each date becomes an object shaped like {"time":…, "d1":…, "d2":…}. The values are
			// quoted, so the page receives them as strings.
			sb.append("\"time\":\""+dateList.get(i)+"\"");
			// Takes dayinComeFlow from the row whose ddate equals this date. "0" is passed as the
			// fallback for dates the response does not cover.
			sb.append(", \"d1\":\""+ CommonUtils.divideScaled(CommonUtils.findJsonValue(firstSeriesRows,"ddate",dateList.get(i),"dayinComeFlow","0"),1,2) +"\"");
			sb.append(", \"d2\":\""+ CommonUtils.divideScaled(CommonUtils.findJsonValue(secondSeriesRows,"ddate",dateList.get(i),"dayinComeFlow","0"),1,2) +"\"");
			sb.append("}");
		}
		sb.append("]");
		chartJson=sb.toString();
	}

	//发送请求
	private void requestData(final String name) {
		//发送请求
		Map<String, String> httpParams = new HashMap<String, String>();
		// The name decides which series the server returns. The same value decides below which
		// list the rows fill and which message follows.
		httpParams.put("name", name);
		httpParams.put("sdate", startDate);
		httpParams.put("edate",endDate);
		httpParams.put("pageNumber","0");
		httpParams.put("pageSize","0");

		HttpHelper.getWithParams(getContext(),"daily/power/find4?",httpParams,new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				// Runs on an OkHttp thread, so results reach the UI only through messageHandler.
				if (!isAdded()) {
					return;
				}
				// An unsuccessful HTTP status posts nothing, so the chain stops and the chart
				// keeps its previous data.
				if (response.isSuccessful()) {
					try {
						// Any exception while reading or parsing the body, or while storing the
						// rows, is reported with the LoginTimeoutMsg text.
						JSONObject jsonObject = JSON.parseObject(response.body().string());
						//处理返回json数据
						if(name.equals("梨园"))
						{
							firstSeriesRows = JSON.parseArray(jsonObject.getString("rows"), JSONObject.class);
							messageHandler.sendEmptyMessage(111);
						}else if(name.equals("苗尾"))
						{
							secondSeriesRows = JSON.parseArray(jsonObject.getString("rows"), JSONObject.class);
							messageHandler.sendEmptyMessage(MSG_DATA_READY);
						}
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
				// A network failure shows ServerErrorMsg. When it happens on the first request,
				// the 苗尾 request is never made.
				Message msg = new Message();
				msg.what = MSG_ERROR;
				msg.obj = getResources().getString(R.string.ServerErrorMsg);
				messageHandler.sendMessage(msg);
			}
		});
	}
}
