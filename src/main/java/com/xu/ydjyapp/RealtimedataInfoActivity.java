/*
 * Shows the match list of one variety in pages of PAGE_SIZE rows, opened with a variety id and a
 * title. Each request stores its rows in pageData and posts a code, and the handler either
 * replaces the list (MSG_RESET, MSG_NEW_DATA) or appends to it (MSG_LOAD_MORE). pageNumber is the
 * shared state that picks the code: 0 before the first response, set to 1 by a refresh, raised by
 * load-more and lowered again when a load-more fails.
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.adapter.RealtimeDataInfoAdapter;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealtimedataInfoActivity extends BaseActivity {
	private static final int MSG_NEW_DATA = 0;
	private static final int MSG_LOAD_MORE = 1;
	private static final int MSG_RESET = 2;
	private static final int MSG_ERROR = 102;//捕获错误信息的常量
	public static final int START_PAGE = 0;//起始页
	private static final int PAGE_SIZE = 15;//每页条数
	private PullToRefreshRecyclerView pullRefreshList;//一个自定义的View,他包括下拉刷新
	private RealtimeDataInfoAdapter tradeAdapter;
	private int pageNumber = 0;
	/**
	 * Static, so these counts are shared by every instance of this activity.
	 */
	private static int totalCount;
	private static int pageCount;
	private List<JSONObject> adapterData;
	private String subvarietyId;
	private String title;
	//一个页面对应一个拉取的数据
	public List<JSONObject> pageData;
	// 启动交易信息页面
	public static void start(Context from,String subvarietyId,String tit) {
		Intent intent = new Intent(from,RealtimedataInfoActivity.class);
		intent.putExtra("id",subvarietyId);
		intent.putExtra("tit",tit);//带参startActivity
		from.startActivity(intent);
	}

	//handler构建信号
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
            switch (msg.what) {
            case MSG_ERROR:
				LoadingDialogHelper.dismiss(context);
				pullRefreshList.setOnRefreshComplete();
				pullRefreshList.onFinishLoading(true, false);
				// Every sender in this class sets obj, so the toast always has text.
				ToastUtils.showToast(context,msg.obj.toString());
				break;
			case MSG_NEW_DATA:
				// The page list itself becomes the adapter list, and later load-more pages are
				// added to it with addAll.
				adapterData=pageData;//一页一页更新
				tradeAdapter.setItems(adapterData);
				pullRefreshList.addHeaderView(View.inflate(context, R.layout.pull_header, null));//更新头
				tradeAdapter.notifyDataSetChanged();//将handler所处理的列表数据进行更新
				pullRefreshList.setOnRefreshComplete();
				pullRefreshList.onFinishLoading(true, false);
				if(pageNumber==-1){
					LoadingDialogHelper.dismiss(context);
				}
				// For example, totalCount 31 with PAGE_SIZE 15 gives ceil(2.07) = 3 pages.
				pageCount=(int) Math.ceil(totalCount / (double) PAGE_SIZE);//页面数
				pageNumber = START_PAGE + 1;//回到第一页
				break;
			case MSG_LOAD_MORE:
				// With 3 pages, a request for page 4 ends here; its rows are not added and the
				// footer stops offering more.
				if (pageCount < pageNumber) {// 没数据

					ToastUtils.showToastRes(context,R.string.nomoredata);//没数据
					pullRefreshList.onFinishLoading(false, false);//没有更多
				} else {
					adapterData.addAll(pageData);//继续添加数据
					tradeAdapter.setItems(adapterData);
					tradeAdapter.notifyDataSetChanged();
					pullRefreshList.onFinishLoading(true, false);//已加载更多
				}
				break;
			// Only the very first response arrives with pageNumber 0; this is the one branch that
			// attaches the adapter to the list.
			case MSG_RESET:
				adapterData=pageData;
				tradeAdapter.setItems(adapterData);
				pullRefreshList.setAdapter(tradeAdapter);
				pullRefreshList.addHeaderView(View.inflate(context, R.layout.pull_header, null));
				pullRefreshList.onFinishLoading(true, false);
				LoadingDialogHelper.dismiss(context);
				pageCount=(int) Math.ceil(totalCount / (double) PAGE_SIZE);
				pageNumber = START_PAGE + 1;
				break;
		}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_realtimedata_info;//表示的是 启动页面的布局
	}

	@Override
	protected void onTitleText(String title) {

	}

	@Override
	protected void initViews() {
		Intent intent = getIntent();
		subvarietyId = intent.getStringExtra("id");// 获取当前类型
		title = intent.getStringExtra("tit");

		setTitleText(title+" 交易信息");
		rightImage.setVisibility(View.INVISIBLE);

		tradeAdapter=new RealtimeDataInfoAdapter(context);//实例化了adpter
		pullRefreshList=findViewById(R.id.ptrrv_TradeInfolist);

	}

	@Override
	protected void loadData() {
		// Listeners are set before the first request. loadPage(1) runs while pageNumber is still
		// 0, so the dialog shows and the response takes the MSG_RESET branch.
		initList();
		loadPage(START_PAGE + 1);//加载第一页数据
	}

	private void initList() {
		pullRefreshList.setSwipeEnable(true);
		DemoLoadMoreView loadMoreView = new DemoLoadMoreView(context, pullRefreshList.getRecyclerView());//view
		loadMoreView.setLoadingText(getString(R.string.loading));
		loadMoreView.setFooterHeight(100);
		pullRefreshList.setLayoutManager(new LinearLayoutManager(context));//LinearLayout
		pullRefreshList.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
			@Override
			public void onLoadMoreItems() {
				// The counter moves before the request (a failed request moves it back), and
				// MSG_LOAD_MORE compares against it.
				pageNumber=pageNumber+1;
				loadPage(pageNumber);
			}
		});
		pullRefreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh always goes back to page 1, which the response turns into MSG_NEW_DATA
				// and a full replace.
				pageNumber=1;
				loadPage(pageNumber);
			}
		});

		pullRefreshList.getRecyclerView().addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
		pullRefreshList.setEmptyView(View.inflate(context, R.layout.pull_empty, null));


		pullRefreshList.setLoadMoreFooter(loadMoreView);
	}
	/**
	 * 加载分页交易数据
	 */
	public void loadPage(int page) {
		// The loading dialog appears only before the first response, while pageNumber is still 0.
		if(pageNumber<=START_PAGE){
			LoadingDialogHelper.show(context);//圆形等待图标出现
		}


		Map<String, String> params = new HashMap<>();
		params.put("subvariety_id",subvarietyId);
		params.put("type","1");
		params.put("pageNumber",String.valueOf(page));
		params.put("pageSize",String.valueOf(PAGE_SIZE));

		HttpHelper.getWithParams(this,"deal/match/last?", params, new Callback() {
			@Override
			public void onResponse(Call call, final Response response) {
				// Dismissed on every response, including the first one.
				LoadingDialogHelper.dismiss(context);
				// 返回成功
				if(response.isSuccessful()){
					try{
						JSONObject data = JSON.parseObject(response.body().string());
						totalCount = Integer.parseInt(data.getString("total"));//总的数据量
						if(totalCount>=0){
							pageData = JSON.parseArray(data.getString("rows"), JSONObject.class);//当前页的数据列表
							// The message is chosen by pageNumber when the response arrives, not
							// by the page argument.
							if(pageNumber==START_PAGE){
								handler.sendEmptyMessageDelayed(MSG_RESET, 0);//首次加载，设置适配器并显示数据
							}else if (pageNumber==START_PAGE+1||pageNumber==-1) {
								handler.sendEmptyMessageDelayed(MSG_NEW_DATA, 0);//如果为第一页数据，替换原来的数据
							} else {
								handler.sendEmptyMessageDelayed(MSG_LOAD_MORE, 0);//继续添加数据
							}
						}
					}catch(Exception e){
						Message message = new Message();
						message.what = MSG_ERROR;
						message.obj = getResources().getString(R.string.LoginTimeoutMsg);
						handler.sendMessage(message);
					}
				} else {
					// Non-2xx responses go through onFailure, so they get the same page rollback
					// and server-error toast.
					onFailure(call, new IOException("HTTP " + response.code()));
				}
				if (response.body() != null) {
					response.body().close();
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				if(pageNumber<=START_PAGE){
					LoadingDialogHelper.dismiss(context);//关闭等待图标
				}
				// A failed load-more gives its page back, so the next one asks for it again.
				if(page>START_PAGE+1){
					pageNumber=page-1;
				}
				Message message = new Message();
				message.what = MSG_ERROR;
				message.obj = getResources().getString(R.string.ServerErrorMsg);
				handler.sendMessage(message);
			}
		});
	}

}
