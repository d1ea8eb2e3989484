/*
 * Shows a paged commission list for the login name held by CurrentUser. The list comes from
 * "commission/find/page?" for a date range taken from the arguments or from a search broadcast.
 * loadPage shows a loading dialog when the pageIndex field is 0 or -1, then sends the request; its
 * callback stores rows and total in shared fields and posts a message to messageHandler. The
 * pageIndex field at response time picks the message: 0 resets the list, 1 or -1 refreshes it, and
 * other values append a page. Refresh, load-more and the search receiver set pageIndex before each
 * call.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.adapter.YearDealPackageAdapter;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DealPackageFragment extends Fragment {
    @Bind(R.id.tvUName)
    protected TextView tvUName;
	public static final int DEFAULT_TYPE = 0;
	/**
	 * Rows requested per page and the divisor for totalPages.
	 */
	private static final int PAGE_SIZE = 15;
	private int totalPages;
	private int totalCount;
	/**
	 * Rows from the latest response; handlers either adopt or append them.
	 */
	public List<JSONObject> pageRows;
	private static final int MSG_REFRESH = 0;//请求刷新
	private static final int MSG_LOAD_MORE = 1;//请请求加载
	private static final int MSG_RESET = 2;//请请重设adapter
	private static final int MSG_ERROR = 102;//请求出现异常
	/**
	 * 0 until the first response is handled, -1 during a search, 1 after a refresh or reset, and 2
	 * or more after load-more. It decides both whether the dialog is shown and which message a
	 * response produces.
	 */
	private int pageIndex = 0;
	private String status;



	private String tradeType;
	public String searchKey;
	private List<JSONObject> dealList;
    private PullToRefreshRecyclerView recyclerView;
	private YearDealPackageAdapter adapter;
	private String serialNumber;
	private String dealType;
	private String startDate;
	private String endDate;
    private String typeCode;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Created with no Looper argument, so it handles messages on the thread that constructs the
	 * fragment, away from the HTTP callback thread.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!isAdded()) {
				// The dismiss call still runs when the fragment is gone, passing null, and the
				// message is then dropped.
				LoadingDialogHelper.dismiss(null);
				return;
			}

			switch (msg.what) {
				case MSG_REFRESH: {
					dealList = pageRows;
					adapter.setItems(dealList);
					// After a failed first load the adapter is attached here.
					if (recyclerView.getRecyclerView().getAdapter() == null) {
						recyclerView.setAdapter(adapter);
					}
					recyclerView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
					adapter.notifyDataSetChanged();
					recyclerView.setOnRefreshComplete();
					recyclerView.onFinishLoading(true, false);
                    // Among the paths that reach this case, only a search (-1) opened the dialog;
                    // a pull refresh relies on the swipe spinner. This check has to come before
                    // pageIndex is set to 1 below.
                    if (pageIndex == -1) {
                        LoadingDialogHelper.dismiss(getActivity());
                    }
					// Example: a total of 0 gives 0 pages, so the first load-more (pageIndex 2)
					// ends in the no-more-data toast, while exactly 15 rows give 1 page.
					totalPages = (int) Math.ceil(totalCount / (PAGE_SIZE * 1.0));
					pageIndex = 1;
					break;
				}
				case MSG_LOAD_MORE: {
					// Checked only after the page's response has arrived; with 3 pages, pageIndex
					// 4 appends nothing and shows a toast.
					if (totalPages < pageIndex) {
						ToastUtils.showToastRes(getActivity(), R.string.nomoredata);
						recyclerView.onFinishLoading(false, false);
						return;
					}
                    // Grows the list the adapter already holds.
                    dealList.addAll(pageRows);
					adapter.setItems(dealList);
					adapter.notifyDataSetChanged();
					recyclerView.onFinishLoading(true, false);
					break;
				}
				case MSG_RESET: {
					dealList = pageRows;
					adapter.setItems(dealList);
					recyclerView.setAdapter(adapter);
					recyclerView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
					recyclerView.onFinishLoading(true, false);
					// The dialog was opened because this load started with pageIndex 0.
					LoadingDialogHelper.dismiss(getActivity());
					totalPages = (int) Math.ceil(totalCount / (PAGE_SIZE * 1.0));
					pageIndex = 1;
					break;
				}
				case MSG_ERROR:
                    // Dismisses any dialog left open by a failed first load or search.
                    LoadingDialogHelper.dismiss(getActivity());
					ToastUtils.showToast(getActivity(), msg.obj.toString());
					recyclerView.setOnRefreshComplete();
					recyclerView.onFinishLoading(true, false);
					// A failed load-more asks for the same page again next time.
					if (pageIndex > 1) {
						pageIndex--;
					}
					break;
			}
		}
	};
	private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sn = intent.getStringExtra("sn");
			if (!CommonUtils.isBlank(sn)) {
				// -1 makes loadPage show the dialog, and it sends the response to MSG_REFRESH.
				pageIndex = -1;
                tradeType = "2";
                // The search value fills both dates and goes through the same substring(1) in
                // loadPage as the argument dates.
                startDate = sn;
                endDate = sn;
				loadPage(1);
			}
		}
	};

	/**
	 * Puts the six values into the argument bundle under the keys that onCreate reads back.
	 */
	public static DealPackageFragment newInstance(String status, String tradeType, String serialNumber, String startDate, String endDate, String dealType) {
		DealPackageFragment fragment = new DealPackageFragment();
		Bundle args = new Bundle();
		args.putString("st", status);
        args.putString("ty", tradeType);
		args.putString("sn", serialNumber);
		args.putString("sdate", startDate);
		args.putString("edate", endDate);
		args.putString("type", dealType);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments startDate and endDate stay null, and loadPage then throws when it cuts
		// them.
		if (getArguments() != null) {
			status = getArguments().getString("st");
            tradeType = getArguments().getString("ty");
			serialNumber = getArguments().getString("sn");
			startDate = getArguments().getString("sdate");
			endDate = getArguments().getString("edate");
			dealType = getArguments().getString("type");
		}
		// register searchReceiver
		registerSearchReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_dealpackage, container,
				false);
        ButterKnife.bind(this, root);
        typeCode = CurrentUser.getInstance().getTypeCode();
        tvUName.setText(CurrentUser.getInstance().getPhone());
		// The adapter takes only the activity; it is attached when the first response is handled.
		adapter = new YearDealPackageAdapter(getActivity());
        recyclerView = (PullToRefreshRecyclerView) root
				.findViewById(R.id.ptrrv_dealpackagelist);

        initRecyclerView();
		// On a new fragment the field is still 0, so this load shows the dialog and its response
		// becomes MSG_RESET.
		loadPage(1);

		return root;
	}

	private void initRecyclerView() {
		recyclerView.setSwipeEnable(true);

		DemoLoadMoreView loadMoreView = new DemoLoadMoreView(getActivity(),
                recyclerView.getRecyclerView());
		loadMoreView.setLoadingText(getString(R.string.loading));
		loadMoreView.setFooterHeight(100);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView
				.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
					@Override
					public void onLoadMoreItems() {
						// Incremented before the request, so the response is routed to
						// MSG_LOAD_MORE and no dialog is shown.
						pageIndex++;
						loadPage(pageIndex);
					}
				});

        recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // pageIndex 1 skips the dialog and sends the response to MSG_REFRESH.
                pageIndex = 1;
                loadPage(pageIndex);
            }
        });
        recyclerView.getRecyclerView().addItemDecoration(
				new DividerItemDecoration(getActivity(),
						LinearLayoutManager.VERTICAL));
        recyclerView
				.setEmptyView(View.inflate(getActivity(), R.layout.pull_empty, null));
        recyclerView.setLoadMoreFooter(loadMoreView);
	}

	/**
	 * Requests one page. The argument is the page number sent, while the pageIndex field decides
	 * whether the dialog is shown and how the response is applied.
	 */
	public void loadPage(int pageIndex) {
		// Only the first load (0) and a search (-1) block with the dialog; refresh and load-more
		// use the list's own indicators.
		if (this.pageIndex <= 0) {
			LoadingDialogHelper.show(getActivity());
		}
		Map<String, String> params = new HashMap<>();
        params.put("companyid", CurrentUser.getInstance().getLoginName());
		params.put("pageNumber", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(PAGE_SIZE));
		// substring(1) sends each date without its first character, so a date of length n goes out
		// as its last n-1 characters. A null or empty date throws here, before any request is
		// made.
		params.put("sdate", startDate.substring(1));
		params.put("edate", endDate.substring(1));
        HttpHelper.getWithParams(getContext(), "commission/find/page?", params, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
				// The dialog is dismissed as soon as any response arrives, before parsing, so a
				// later parse or status error still leaves it closed.
				LoadingDialogHelper.dismiss(getActivity());
                if (response.isSuccessful()) {
                    try {
                        JSONObject object = JSON.parseObject(response.body().string());
                        // A missing or non-numeric "total" throws, and the catch turns this into
                        // the failure path.
                        totalCount = Integer.parseInt(object.getString("total"));
                        // A negative total posts no message.
                        if (totalCount >= 0) {
                            pageRows = JSON.parseArray(object.getString("rows"), JSONObject.class);
                            // The outer instance is named because the parameter shadows the
                            // pageIndex field.
                            if (DealPackageFragment.this.pageIndex == 0) {
                                messageHandler.sendEmptyMessageDelayed(
                                        MSG_RESET, 0);
                            } else if (DealPackageFragment.this.pageIndex == 1 || DealPackageFragment.this.pageIndex == -1) {
                                messageHandler.sendEmptyMessageDelayed(
                                        MSG_REFRESH, 0);
                            } else {
                                messageHandler.sendEmptyMessageDelayed(
                                        MSG_LOAD_MORE, 0);
                            }
                        }
                    } catch (Exception ex) {
                        // Calls this callback's own onFailure, so bad bodies and HTTP error codes
                        // produce the same MSG_ERROR.
                        onFailure(call, new IOException(ex));
                    }
                } else {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
                // Closes the body on every path, including error statuses whose body was not read.
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Done before the isAdded check so that a dialog from a first load or a search is
                // dismissed even if the fragment is gone.
                if (DealPackageFragment.this.pageIndex <= 0) {
                    LoadingDialogHelper.dismiss(getActivity());
                }
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                // The toast shows only this generic string, never the exception.
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                messageHandler.sendMessage(msg);
            }
        });
	}

	/**
	 * 注册广播接收器
	 */
	private void registerSearchReceiver() {
		// Called from onCreate, when the activity is attached; LocalBroadcastManager keeps
		// delivery inside this app's process.
		broadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BroadcastReceiver.dealSearch");
		broadcastManager.registerReceiver(searchReceiver, intentFilter);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Matches the registration in onCreate, so search broadcasts stop reaching a detached
		// fragment.
		broadcastManager.unregisterReceiver(searchReceiver);
	}
}
