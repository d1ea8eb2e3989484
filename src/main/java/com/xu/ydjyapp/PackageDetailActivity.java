/*
 * Shows one package's deal records in a pull-to-refresh list, fetched 15 rows at a time from
 * commission/find/deal for the logged-in company. loadPage sends the request, and its callback
 * parses total and rows into fields. The callback then posts a message chosen by currentPage, and
 * the handler updates the adapter, footer and page count on its own thread. currentPage is 0 on
 * the first load since the screen opened, 1 on a pull-down refresh, and higher on a load-more; the
 * first-load and refresh paths both reset it to 1.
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
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.adapter.PackageDetailAdapter;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageDetailActivity extends BaseActivity {

	/**
	 * Latest page parsed by the response callback; it is assigned before the message is posted,
	 * and the handler either swaps it in as items or appends it.
	 */
	public List<JSONObject> rows;

	/**
	 * Recomputed from totalCount on each first-page result; load-more compares currentPage against
	 * it to detect the end.
	 */
	private static int totalPages;
	private static final int MSG_FIRST_PAGE = 0;
	private static final int MSG_NEXT_PAGE = 1;
	private static final int MSG_REFRESH = 2;
	private static final int MSG_ERROR = 102;
	public static final int INITIAL_PAGE = 0;
	private static final int PAGE_SIZE = 15;
	private static int totalCount;
	private PullToRefreshRecyclerView refreshView;


	private PackageDetailAdapter adapter;
	private List<JSONObject> items;
	private String packageId;
	/**
	 * Stays 0 until the first response is handled, which is how loadPage, the callback and
	 * onFailure tell the initial load apart from a refresh.
	 */
	private int currentPage = INITIAL_PAGE;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_FIRST_PAGE: {

					items = rows;
					adapter.setItems(items);
					refreshView.addHeaderView(View.inflate(context, R.layout.pull_header,
							null));
					adapter.notifyDataSetChanged();
					refreshView.setOnRefreshComplete();
					refreshView.onFinishLoading(true, false);
					//根据返回结果中的总数量计算出总页数
					totalPages = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
					// E.g. a total of 40 gives ceil(40 / 15.0) = 3 pages; the page just shown is
					// 1, so the next load-more asks for page 2.
					currentPage = 1;
					break;
				}
				case MSG_NEXT_PAGE: {
					// currentPage was already incremented and fetched by the load-more listener;
					// with 3 total pages a request for page 4 lands here, its rows are dropped and
					// the footer is told nothing more remains.
					if (totalPages < (currentPage)) {
						ToastUtils.showToastRes(context, R.string.nomoredata);
						refreshView.onFinishLoading(false, false);
					} else {
						items.addAll(rows);
						adapter.setItems(items);
						adapter.notifyDataSetChanged();
						refreshView.onFinishLoading(true, false);
					}
					break;
				}
				case MSG_REFRESH: {

					items = rows;
					adapter.setItems(items);
					// Only this path attaches the adapter to the list, so the first response must
					// come through here before refresh or load-more results can appear.
					refreshView.setAdapter(adapter);
					refreshView.addHeaderView(View.inflate(context, R.layout.pull_header,
							null));
					refreshView.onFinishLoading(true, false);
					LoadingDialogHelper.dismiss(context);

					//根据返回结果中的总数量计算出总页数
					totalPages = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
					currentPage = 1;
					break;
				}
				// The toast shows the fixed server-error string set in onFailure, not the
				// exception's message.
				case MSG_ERROR:
					refreshView.setOnRefreshComplete();
					refreshView.onFinishLoading(true, false);
					ToastUtils.showToast(context, msg.obj.toString());
					break;
			}
		}

	};

	@Override
	protected void initViews() {
		rightImage.setVisibility(View.INVISIBLE);
		Intent intent = this.getIntent();
		packageId = intent.getStringExtra("pid");
		String title = intent.getStringExtra("tit");
		setTitleText(title);
		adapter = new PackageDetailAdapter(context);
		initRecyclerView();
	}

	@Override
	protected void loadData() {
		loadPage(1);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_package_detail;
	}

	@Override
	protected void onTitleText(String title) {

	}

	public static void launch(Context context, String pid, String tit) {
		Intent intent = new Intent(context, PackageDetailActivity.class);
		intent.putExtra("pid", pid);
		intent.putExtra("tit", tit);
		context.startActivity(intent);
	}

	private void initRecyclerView() {
		refreshView = (PullToRefreshRecyclerView) findViewById(R.id.ptrrv_packagedetaillist);
		refreshView.setSwipeEnable(true);

		DemoLoadMoreView loadMoreView = new DemoLoadMoreView(this,
				refreshView.getRecyclerView());
		loadMoreView.setLoadingText(getString(R.string.loading));
		loadMoreView.setFooterHeight(100);

		refreshView.setLayoutManager(new LinearLayoutManager(this));
		refreshView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
			@Override
			public void onLoadMoreItems() {
				// Incremented before the request, so the callback sees 2 or more and routes the
				// rows to MSG_NEXT_PAGE; onFailure rolls it back.
				currentPage++;
				loadPage(currentPage);
			}
		});
		refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			// Setting currentPage to 1 before the call makes the callback post MSG_FIRST_PAGE,
			// which replaces the list instead of appending to it.
			@Override
			public void onRefresh() {
				// 下拉刷新，就加载第一页的数据
				loadPage(currentPage = 1);
			}
		});

		refreshView.getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		refreshView.setLoadMoreFooter(loadMoreView);

	}

	public void loadPage(int pageNumber) {
		// Only the very first load, with currentPage still 0, shows the blocking dialog;
		// MSG_REFRESH or onFailure dismisses it.
		if (currentPage <= 0) {
			LoadingDialogHelper.show(this);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("companyid", CurrentUser.getInstance().getLoginName());
		params.put("packageid", packageId);
		params.put("pageNumber", String.valueOf(pageNumber));
		params.put("pageSize", String.valueOf(PAGE_SIZE));
		HttpHelper.getWithParams(this, "commission/find/deal?", params,
				new Callback() {

					@Override
					public void onResponse(Call call, Response response)
							throws IOException {
						if (response.isSuccessful()) {
							try {
								responseBody = response.body().string();
								JSONObject json = JSON.parseObject(responseBody);
								// A missing or non-numeric total makes parseInt throw, which the
								// catch turns into onFailure; a negative total is treated as a
								// failure too.
								totalCount = Integer.parseInt(json.getString("total"));
								if (totalCount >= 0) {
									rows = JSON.parseArray(
											json.getString("rows"),
											JSONObject.class);
									// page 0: initial load, page 1: refreshed first page, otherwise: next page
									if (currentPage == INITIAL_PAGE) {
										// A zero delay posts the message at once, so the UI work
										// runs on the handler's thread instead of inside this
										// callback.
										handler.sendEmptyMessageDelayed(MSG_REFRESH, 0);
									} else if (currentPage == INITIAL_PAGE + 1) {
										handler.sendEmptyMessageDelayed(MSG_FIRST_PAGE, 0);
									} else {
										handler.sendEmptyMessageDelayed(MSG_NEXT_PAGE, 0);
									}
								} else {
									onFailure(call, new IOException("total " + totalCount));
								}
							} catch (Exception e) {
								onFailure(call, new IOException(e));
							}
						} else {
							onFailure(call, new IOException("HTTP " + response.code()));
						}
						if (response.body() != null) {
							response.body().close();
						}
					}

					@Override
					public void onFailure(Call call, IOException throwable) {
						// Matches the show in loadPage: only an initial load has a dialog to
						// dismiss.
						if (currentPage <= 0) {
							LoadingDialogHelper.dismiss(context);
						}
						// A failed load-more gives its page back, so the next one asks for it again.
						if (pageNumber > 1) {
							// E.g. a failed request for page 3 resets currentPage to 2, and the
							// next load-more increments it back to 3.
							currentPage = pageNumber - 1;
						}
						Message m = new Message();
						m.what = MSG_ERROR;
						m.obj = getResources().getString(R.string.ServerErrorMsg);
						handler.sendMessage(m);
					}
				});

	}
}
