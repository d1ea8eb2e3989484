/*
 * Shows one month of continuous-listing trades. On start, and whenever the user picks a date, it
 * requests that month's trade rows, pairs their start and end times, and passes the variety id and
 * time ranges to the two chart fragments through static callbacks. Network callbacks run off the
 * main thread, so each one stores its parsed result in a field and posts a message code, and the
 * handler does the view work on the main looper. Once a variety is known, its two latest matches
 * and its statistics are fetched and shown. Both callbacks must be registered before the first
 * month result is refreshed.
 */
package com.xu.ydjyapp;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.common.util.StatusBarUtils;
import com.xu.ydjyapp.fragment.Realtimedata_KFragment;
import com.xu.ydjyapp.fragment.Realtimedata_TimeFragment;
import com.xu.ydjyapp.model.SelectOption;
import com.xu.ydjyapp.ui.Marquee;
import com.xu.ydjyapp.ui.SingleDateDialog;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* 连续挂牌历史数据
*/

public class RealtimedataActivity extends BaseActivity {
	private static final int MSG_NEW_DATA = 101;
	private static final int MSG_ERROR = 102;//捕获错误信息
	private Date selectedDate;
	/**
	 * Rows of the selected month, written on the network thread just before code 111 is posted;
	 * code 222 sets it to null so refreshData takes the empty path.
	 */
	private List<JSONObject> dealList;
	/**
	 * Starts empty so showRecentDeals can read its size before any match request has returned.
	 */
	private List<JSONObject> matchList = new ArrayList<>();
	private JSONObject sharingPlanStats;
	/**
	 * First 11 characters of the newest match line, passed as the title to
	 * RealtimedataInfoActivity.
	 */
	private String lastDealTime;//最后一笔成交时间
	private ViewPager viewPager;
	private TabLayout tabLayout;
	//碎片数据的类TabPagerAdapter变量声明pagerAdapter 初始为空
	private TabPagerAdapter pagerAdapter;
	private List<Fragment> fragments = new ArrayList<>();
	//初始化分栏类碎片的这个标题
	private String[] tabTitles = {"分时图","K图"};
	public String label;//标签
	/**
	 * Static, so the value set through setTimeCallback or setKCallback is shared by every instance
	 * of this activity.
	 */
	static TradeDataCallback timeCallback;//分时图回调
	static TradeDataCallback kCallback;
	/**
	 * Year, month and day of the selected date; month is zero-based as in Calendar and DatePicker,
	 * so it is shown as month + 1.
	 */
	private int year;
	private int month;
	private int day;
	private TextView selMonthView;
	private TextView showMonthView;
	private String varietyId;
	/**
	 * Runs on the main looper; codes 111, 222 and 333 are literals, 444 is MSG_NEW_STAT and 102 is
	 * MSG_ERROR.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 111://交易数据加载成功
					refreshData();//交易数据的刷新
					break;

				case 222://没有交易数据
					dealList = null;
					refreshData();
					break;

				case 333://最近成交加载完毕
					showRecentDeals();
					break;

				case MSG_NEW_STAT:
					showStatistics(sharingPlanStats);
					break;

				case MSG_ERROR:
					// onFailure posts an empty message with no obj, so the server-error string is
					// used; parse failures carry the login-timeout string instead.
					ToastUtils.showToast(context, msg.obj != null ? msg.obj.toString() : getString(R.string.ServerErrorMsg));
					break;
			}
		}
	};

	@Override
	protected void initViews() {
		StatusBarUtils.setColor(this,R.color.black);//改变状态栏的背景颜色
		titleBar.setBackgroundColor(getResources().getColor(R.color.black));
		setTitleText("连续挂牌历史数据");//Toolbar中央打印文本
		rightImage.setVisibility(View.INVISIBLE);//隐藏右边图标
		selMonthView = findViewById(R.id.tv_selMonth);
		showMonthView= findViewById(R.id.tv_showMonth);
		viewPager = findViewById(R.id.viewpager);
		tabLayout = findViewById(R.id.tablayout);
		// The pager and tabs are set up before the first request, so fragments exist when their
		// callbacks fire.
		initFragments();
		// 初始化年月
		Calendar c = Calendar.getInstance();// 获取系统时间
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		// auto = true delays the refresh by 1.5 s after a successful first load; a date picked
		// later refreshes at once.
		loadMonthTrades(true);
		// 加载月成交数据
		// 选择月份查询
		selMonthView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 月份选择
				SingleDateDialog dateDialog = new SingleDateDialog(RealtimedataActivity.this, 0, new SingleDateDialog.SingleDateListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int y, int m, int d) {
						year = y;
						month = m;
						day = d;
						loadMonthTrades(false);
					}
				}, year, month, day, CommonUtils.parseDate("2018-1-1"),null,false);
				dateDialog.show();
			}
		});
		LinearLayout tradeInfo = findViewById(R.id.ll_newTradeInfo);
		tradeInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// varietyId stays blank until a refresh finds rows, so the detail page opens only
				// for a known variety.
				if(!CommonUtils.isBlank(varietyId)) RealtimedataInfoActivity.start(context,varietyId,lastDealTime);
			}
		});

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_realtimedata; // 返回主布局文件
	}

	@Override
	protected void onTitleText(String title) {

	}

	@Override
	protected void loadData() {

	}

	//初始化分栏类碎片
	protected void initFragments(){
		fragments.add(new Realtimedata_TimeFragment());
		fragments.add(new Realtimedata_KFragment());
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);//ViewPager 显示这些碎片页面
		tabLayout.setupWithViewPager(viewPager);//tablayout和viewpage关联在一起
	}

	/**
	 * Builds time ranges from dealList in row order: a row with con_status "1" sets the start, and
	 * a row with "0" closes a range if a start is held. For example, statuses 1(09:00), 0(11:00),
	 * 0(12:00), 1(13:00) give one range, 09:00–11:00, because the second "0" has no start and the
	 * last "1" is never closed.
	 */
	private void refreshData() {
		// Reset on each refresh, so a null or empty dealList leaves it blank and the else branch
		// runs.
		varietyId = "";
		String startTime = "";
		List<SelectOption> option = new ArrayList<>();
		if(dealList != null) {
			for(int i=0; i < dealList.size(); i++) {
				JSONObject deal = dealList.get(i);
				if(i==0) {
					// Only the first row sets the variety; later rows add time ranges but do not
					// change it.
					varietyId = deal.getString("subvariety_id");//表示的是交易品种
				}
				//开始时间的赋值
				if(deal.getString("con_status").equals("1")) {
					startTime = deal.getString("con_time");
				}
				//结束时间赋值
				if(deal.getString("con_status").equals("0")) {
					String endTime = deal.getString("con_time");

					if(!startTime.equals("") && !endTime.equals("")) {
						option.add(new SelectOption(startTime, endTime));
						// Clearing the start means a "0" row with no new "1" before it adds
						// nothing.
						startTime = "";//清空开始时间，便于下一次的赋值取用
					}
				}
			}
		}
		//判断交易品种的情况
		if(!CommonUtils.isBlank(varietyId)) {
			timeCallback.onTimeDataLoaded(varietyId, option);
			kCallback.onKDataLoaded(varietyId, option);
			loadLastMatches(varietyId);//加载该交易品种的最近成交
			loadSharingStats(varietyId);
		}else{
			// Clearing the matches makes showRecentDeals show the placeholder instead of the
			// previous variety's matches.
			matchList.clear();
			showRecentDeals();
			Toast.makeText(this, "当前市场信息不存在！",  Toast.LENGTH_SHORT).show();
		}
	}



	//为月份数据加载处理
	public void loadMonthTrades(boolean auto) {
		// For year 2019 and month 2, the header reads "2019年3月连续挂牌交易".
		showMonthView.setText(String.format("%d年%d月连续挂牌交易", year, month + 1));

		// The range runs from day 01 to the fixed text day 30 of the 1-based month, for every
		// month.
		String startDate = String.format("%s-%s-%s", year,CommonUtils.padMonth(month + 1), "01");
		String endDate = String.format("%s-%s-%s", year,CommonUtils.padMonth(month + 1), "30");
		Map<String, String> params = new HashMap<>();
		params.put("scon_time", startDate);
		params.put("econ_time", endDate);
		HttpHelper.getWithParams(this,"deal/trade/time/findtime?", params, new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				// 返回成功
				if(response.isSuccessful()){
					try{
						JSONObject data = JSON.parseObject(response.body().string());
						// A missing or non-numeric total throws, and the catch reports the
						// login-timeout message.
						int total = Integer.parseInt(data.getString("total"));
						if(total>0) {
							dealList = JSON.parseArray(data.getString("rows"),JSONObject.class);
							// dealList is assigned before the message is posted, so refreshData
							// reads the new rows.
							if(auto) handler.sendEmptyMessageDelayed(111, 1500);//延时加载
							else handler.sendEmptyMessage(111);
						}else{
							//返回数据为空
							// 标志着找不到市场数据！
							handler.sendEmptyMessage(222);
						}
					}catch(Exception e){
						Message message = new Message();
						message.what = MSG_ERROR;
						message.obj = getResources().getString(R.string.LoginTimeoutMsg);
						handler.sendMessage(message);
					}
				}
				// The body is closed after both successful and unsuccessful responses.
				if (response.body() != null) {
					response.body().close();
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				// Empty message: the handler falls back to the server-error text.
				handler.sendEmptyMessage(MSG_ERROR);
			}
		});
	}

	//加载最近几笔的交易
	public void loadLastMatches(String sub_variety_id) {
		Map<String, String> params = new HashMap<>();
		params.put("subvariety_id",sub_variety_id);
		params.put("type","1");
		params.put("pageNumber","1");
		params.put("pageSize","2");
		HttpHelper.getWithParams(this,"deal/match/last?", params, new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				// 返回成功
				if(response.isSuccessful()){
					try{
						JSONObject data = JSON.parseObject(response.body().string());
						// The list is replaced, not appended, before code 333 redraws the ticker.
						matchList = JSON.parseArray(data.getString("rows"),JSONObject.class);
						handler.sendEmptyMessage(333);
					}catch(Exception e){
						Message message = new Message();
						message.what = MSG_ERROR;
						message.obj = getResources().getString(R.string.LoginTimeoutMsg);
						handler.sendMessage(message);
					}
				}
				if (response.body() != null) {
					response.body().close();
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				handler.sendEmptyMessage(MSG_ERROR);
			}
		});
	}
	/**
	 * Writes the first match to tvDeal1 and each later one to tvDeal2, so with more than two rows
	 * the last one stays in tvDeal2.
	 */
	private void showRecentDeals() {
		//声明两个变量
		Marquee tvDeal1 = findViewById(R.id.tv_deal1);
		Marquee tvDeal2 = findViewById(R.id.tv_deal2);
		//判断matchList的大小是否为0
		if(matchList.size() == 0) {
			tvDeal1.setText("暂无信息...");
			tvDeal2.setText("");
		}
		//matchList不为空时逐条赋值
		for(int i=0; i < matchList.size(); i++) {
			JSONObject deal = matchList.get(i);
			String dealTxt = String.format("%s 成功交易%s（万kwh） 交易价格为%s（元kwh）", deal.getString("match_time"),
					deal.getString("qty"),deal.getString("price"));
			if(i == 0 ) {//i==0赋值或者i!=0赋值
				tvDeal1.setText(dealTxt);
				// dealTxt begins with match_time, so this keeps the first 11 characters of the
				// time; shorter times leave lastDealTime at its previous value.
				if(deal.getString("match_time").length()>11)
				lastDealTime = dealTxt.substring(0,11);
			}else
				tvDeal2.setText(dealTxt);
		}
	}

	private static final int MSG_NEW_STAT = 444;
	//统计数据的加载
	public void loadSharingStats(String sub_variety_id) {
		Map<String, String> params = new HashMap<>();
		params.put("subvariety_id",sub_variety_id);
		HttpHelper.getWithParams(this,"deal/time/sharingplan/statistics?", params, new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				// 返回成功
				if(response.isSuccessful()){
					try{
						jsonData = JSON.parseObject(response.body().string());
						int total = Integer.parseInt(jsonData.getString("total"));
						// A total of zero posts nothing, so the previous statistics stay on
						// screen.
						if(total>0) {
							List<JSONObject> data = JSON.parseArray(jsonData.getString("rows"),JSONObject.class);
							// Only the first returned row is shown.
							sharingPlanStats = data.get(0);
							handler.sendEmptyMessage(MSG_NEW_STAT);
						}
					}catch(Exception e){
						Message message = new Message();
						message.what = MSG_ERROR;
						message.obj = getResources().getString(R.string.LoginTimeoutMsg);
						handler.sendMessage(message);
					}
				}
				if (response.body() != null) {
					response.body().close();
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				handler.sendEmptyMessage(MSG_ERROR);
			}
		});
	}

	//显示统计数据
	private void showStatistics(JSONObject sharingPlanStats) {

		// Quantities are formatted to 4 decimals, prices to 5, and unmatched buy and sell ratios
		// as percentages with 2 decimals.
		TextView tvDQuantity = findViewById(R.id.tv_Quantity);
		TextView tvAPrice = findViewById(R.id.tv_APrice);
		TextView tvHPrice = findViewById(R.id.tv_HPrice);
		TextView tvLPrice = findViewById(R.id.tv_LPrice);
		TextView tvBuyquan = findViewById(R.id.tv_Buyquan);
		TextView tvSellquan = findViewById(R.id.tv_Sellquan);
		TextView tvBuyratio = findViewById(R.id.tv_Buyratio);
		TextView tvSellratio = findViewById(R.id.tv_Sellratio);

		tvDQuantity.setText(CommonUtils.formatDecimal(sharingPlanStats.getString("quantity"),4));
		tvAPrice.setText(CommonUtils.formatDecimal(sharingPlanStats.getString("price"),5));
		tvHPrice.setText(CommonUtils.formatDecimal(sharingPlanStats.getString("maxprice"),5));
		tvLPrice.setText(CommonUtils.formatDecimal(sharingPlanStats.getString("minprice"),5));
		tvBuyquan.setText(CommonUtils.formatDecimal(sharingPlanStats.getString("undealbuyquan"),4));
		tvSellquan.setText(CommonUtils.formatDecimal(sharingPlanStats.getString("undealsellquan"),4));
		tvBuyratio.setText(CommonUtils.formatPercentDecimal(sharingPlanStats.getString("undealbuyratio"),2));
		tvSellratio.setText(CommonUtils.formatPercentDecimal(sharingPlanStats.getString("undealsellratio"),2));
	}

	/**
	 * Called by the time-chart fragment side; refreshData later hands it the variety id and time
	 * ranges.
	 */
	public void setTimeCallback(TradeDataCallback callback){
		RealtimedataActivity.timeCallback = callback;
	}

	public void setKCallback(TradeDataCallback callback){
		RealtimedataActivity.kCallback = callback;
	}

	//连续挂牌交易数据回调
	public interface TradeDataCallback{
		public void onTimeDataLoaded(String varietyId, List<SelectOption> option);
		public void onKDataLoaded(String varietyId, List<SelectOption> option);
	}


	//TabLayout是介于ViewPager和Fragment之间的一个标签。
	//FragmentPagerAdapter：主要用于管理多个子Fragment
	class TabPagerAdapter extends FragmentPagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {// 实例化
			super(fm);// 父类的实例化对象
		}


		//重写方法，返回对应位置的fragment
		@Override
		public Fragment getItem(int position) {//重写父类方法
			return fragments.get(position);
		}

		//重写方法，返回fragments的个数
		@Override
		public int getCount() {
			return fragments.size();
		}

		//重写方法，返回tabTitles
		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];//返回标题
		}

	}


}
