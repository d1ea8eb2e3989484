/*
 * Shows entrust records from the "commission/find2?" endpoint in a pull-to-refresh list, 15 rows
 * per request, with no loading dialog while requesting. Creating the view requests page 1, a swipe
 * asks for page 1 again, and scrolling to the end asks for the next page. The HTTP callback parses
 * the reply into the rows and totalCount fields and posts a message. The handler then replaces or
 * extends the adapter's list on its own thread. currentPage, starting at 0, tells the first load,
 * a refresh and a load-more apart.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.adapter.EntrustAdapter;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserEntrust2Fragment extends Fragment {
    private PullToRefreshRecyclerView recyclerView;
    /**
     * Moves from 0 to 1 once a first load or refresh is handled, grows by one per load-more, and
     * shrinks by one when such a load fails.
     */
    private int currentPage = 0;
    private EntrustAdapter adapter;
    /**
     * Replaced by the first load and by each refresh, and extended in place by a load-more.
     */
    private List<JSONObject> dataList;
    public List<JSONObject> rows;
    public String responseBody;

    private static final int PAGE_SIZE = 15;
    /**
     * Static fields: all instances of this class share one total and one page count.
     */
    private static int totalCount;
    /**
     * Rounded up, so a total of 16 rows makes ceil(16 / 15.0) = 2 pages.
     */
    private static int pageCount;

    private static final int MSG_RESET = 0;
    private static final int MSG_LOAD_MORE = 1;
    private static final int MSG_INIT_LOAD = 2;
    private static final int MSG_ERROR = 102;
    /**
     * Shares the value 0 with MSG_RESET, so the switch routes it to the reset case.
     */
    public static final int MSG_REFRESH = 0;
    /**
     * Runs handleMessage on the looper of the creating thread, which is where the adapter and
     * views are changed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // No view work is done once the fragment is detached.
            if (!isAdded()) {
                LoadingDialogHelper.dismiss(null);
                return;
            }
            switch (msg.what) {
                case MSG_RESET:
                    dataList = rows;
                    adapter.setItems(dataList);
                    // After a failed first load the adapter is attached here.
                    if (recyclerView.getRecyclerView().getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
                    adapter.notifyDataSetChanged();
                    recyclerView.setOnRefreshComplete();
                    recyclerView.onFinishLoading(true, false);
                    pageCount = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
                    currentPage = 1;
                    break;
                case MSG_LOAD_MORE:
                    // With 2 pages, a load-more that asks for page 3 still sends the request but
                    // shows the no-more-data toast instead of adding its rows.
                    if (pageCount < currentPage) {
                        ToastUtils.showToastRes(getActivity(), R.string.nomoredata);
                        recyclerView.onFinishLoading(false, false);
                        break;
                    } else {
                        // Appends to the list already handed to the adapter, so earlier pages stay
                        // visible.
                        dataList.addAll(rows);
                        adapter.setItems(dataList);
                        adapter.notifyDataSetChanged();
                        recyclerView.onFinishLoading(true, false);
                    }
                    break;
                // Only reached while currentPage is 0; raising it to 1 sends later replies to the
                // reset or append cases.
                case MSG_INIT_LOAD:
                    dataList = rows;
                    adapter.setItems(dataList);
                    // The first load attaches the adapter; later loads just notify it.
                    recyclerView.setAdapter(adapter);
                    recyclerView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
                    recyclerView.onFinishLoading(true, false);
                    LoadingDialogHelper.dismiss(getActivity());
                    pageCount = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
                    currentPage = 1;
                    break;
                case MSG_ERROR:
                    // The toast shows the server-error text that onFailure put in msg.obj.
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    recyclerView.setOnRefreshComplete();
                    recyclerView.onFinishLoading(true, false);
                    // A failed load-more asks for the same page again next time.
                    if (currentPage > 1) {
                        currentPage--;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_entrust2, container, false);
        ButterKnife.bind(this, view);
        // The adapter receives "2", and the first request goes out while currentPage is still 0.
        adapter = new EntrustAdapter(getActivity(), "2");
        recyclerView = (PullToRefreshRecyclerView) view.findViewById(R.id.ptrrv_Entrustlist2);
        initRecyclerView();
        loadPage(1);
        return view;
    }

    private void initRecyclerView() {
        recyclerView.setSwipeEnable(true);
        DemoLoadMoreView loadMoreView = new DemoLoadMoreView(getActivity(), recyclerView.getRecyclerView());
        loadMoreView.setLoadingText(getString(R.string.loading));
        loadMoreView.setFooterHeight(100);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                // Incremented first so the reply is told apart from a refresh; the error case
                // undoes it.
                currentPage++;
                loadPage(currentPage);
            }
        });
        recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe also attaches the adapter when the first load failed, since the reset
                // case checks for a missing adapter.
                currentPage = 1;
                loadPage(currentPage);
            }
        });
        recyclerView.getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setEmptyView(View.inflate(getActivity(), R.layout.pull_empty, null));
        recyclerView.setLoadMoreFooter(loadMoreView);
    }

    /**
     * Sends pageNumber and pageSize; the handler case is chosen from currentPage, not from
     * pageIndex.
     */
    public void loadPage(int pageIndex) {
        Map<String, String> params = new HashMap();
        params.put("pageNumber", String.valueOf(pageIndex));
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        HttpHelper.getWithParams(getContext(), "commission/find2?", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // getResources requires an attached fragment, so a detached one reports nothing.
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Unsuccessful statuses and any exception while reading or parsing both end in
                // onFailure with a wrapped IOException.
                if (response.isSuccessful()) {
                    try {
                        responseBody = response.body().string();
                        JSONObject json = JSON.parseObject(responseBody);
                        // The count is read as a string and parsed, so a missing or non-numeric
                        // "total" throws here and is reported as a failure.
                        totalCount = Integer.parseInt(json.getString("total"));
                        // A negative total is ignored and no message is posted.
                        if (totalCount >= 0) {
                            rows = JSON.parseArray(json.getString("rows"), JSONObject.class);
                            // Page 0 means the first load, which still has to attach the adapter
                            if (currentPage == 0) {
                                handler.sendEmptyMessageDelayed(MSG_INIT_LOAD, 0);
                            } else if (currentPage == 1) {
                                handler.sendEmptyMessageDelayed(MSG_RESET, 0);
                            } else
                                handler.sendEmptyMessageDelayed(MSG_LOAD_MORE, 0);
                        }
                    } catch (Exception ex) {
                        onFailure(call, new IOException(ex));
                    }
                } else {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
                // The body is closed whether the reply was handled or failed.
                if (response.body() != null)
                    response.body().close();
            }
        });
    }
}
