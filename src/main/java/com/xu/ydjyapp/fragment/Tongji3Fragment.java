/*
 * Shows a paged list of sell companies fetched from the server, with pull-to-refresh and
 * load-more. loadPage asks for one page of PAGE_SIZE rows, and its OkHttp callback parses the
 * total and the rows into shared fields. The callback then posts a message to handler, chosen by
 * pageIndex: 0 means the first load, 1 or -1 a refresh, and anything higher a load-more. handler
 * attaches or updates the adapter and keeps pageIndex and totalPages in step. Tapping a row whose
 * depositValue is "是" opens a detail dialog.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.adapter.SellCompanyAdapter;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tongji3Fragment extends Fragment {
    public static final int MSG_REFRESH = 0;
    /**
     * Number of rows asked for per request, and the divisor used to compute totalPages.
     */
    private static final int PAGE_SIZE = 15;
    /**
     * Computed from totalCount after a first load or a refresh. It is static, so every instance of
     * this class shares it.
     */
    private static int totalPages ;
    /**
     * Set from the response's "total" field by the network callback.
     */
    private static int totalCount ;
    private static final int MSG_NONE = 0;
    private static final int MSG_LOAD_MORE = 1;
    private static final int MSG_INIT_ADAPTER = 2;
    private static final int MSG_ERROR = 102;
    private TextView titleView;
    /**
     * The page state that loadPage's callback routes on: 0 until the first load succeeds, 1 after
     * a first load or a refresh, and the last page asked for during load-more.
     */
    private int pageIndex = 0;
    /**
     * Rows of the latest response, written by the network callback and read by handler.
     */
    public List<JSONObject> rows;
	public String responseBody;
    private PullToRefreshRecyclerView pullRefreshView;
    private SellCompanyAdapter adapter;
    /**
     * List shown by the adapter. After a first load or a refresh it is the same list object as
     * rows, and load-more appends to it.
     */
    private List<JSONObject> dataList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_tongji3,container,false);
        titleView=(TextView)view.findViewById(R.id.tvTitle);
        titleView.setText("售电公司相关信息");

        adapter = new SellCompanyAdapter(getActivity());
        pullRefreshView = (PullToRefreshRecyclerView) view.findViewById(R.id.ptrrv_sellCompanylist);

        setupRecyclerView();
        // pageIndex is still 0 here, so the loading dialog is shown and the response is routed to
        // MSG_INIT_ADAPTER.
        loadPage(1);
        return view;
    }

    private void setupRecyclerView() {
        pullRefreshView.setSwipeEnable(true);
        DemoLoadMoreView footer = new DemoLoadMoreView(getActivity(), pullRefreshView.getRecyclerView());
        footer.setLoadingText(getString(R.string.loading));
        footer.setFooterHeight(100);
        pullRefreshView.setLayoutManager(new LinearLayoutManager(getActivity()));
        pullRefreshView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                // Incremented before the request; a failed load-more steps it back.
                pageIndex++;
                loadPage(pageIndex);
            }
        });
        pullRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting 1 before the request makes the response take the MSG_REFRESH branch and
                // keeps the loading dialog hidden.
                pageIndex = 1;
                loadPage(pageIndex);
            }
        });
        pullRefreshView.getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        pullRefreshView.setEmptyView(View.inflate(getActivity(), R.layout.pull_empty, null));
        pullRefreshView.setLoadMoreFooter(footer);
    }

    /**
     * Does the view work for each response; the network callback never touches views itself and
     * only posts messages here.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A response can arrive after the fragment has left its activity, when its views and
            // getActivity can no longer be used, so only the dialog is dismissed.
            if (!isAdded()) {
                LoadingDialogHelper.dismiss(null);
                return;
            }
            switch (msg.what) {
                case MSG_LOAD_MORE: // 加载更多
                    // When the requested page is past totalPages (for example page 4 of 3),
                    // nothing is appended; the toast is shown and loading ends with a false first
                    // flag, unlike the success paths.
                    if(totalPages<pageIndex){
                        ToastUtils.showToastRes(getActivity(),R.string.nomoredata);
                        pullRefreshView.onFinishLoading(false, false);
                        return;
                    }else{
                        dataList.addAll(rows);
                        adapter.setItems(dataList);
                        adapter.notifyDataSetChanged();
                        pullRefreshView.onFinishLoading(true, false);
                    }
                    break;
                case MSG_INIT_ADAPTER: // 首次加载
                    // Adapter is attached here (also for a refresh after a failed first load);
                    // later messages only swap items and notify.
                    dataList = rows;
                    adapter.setItems(dataList);
                    pullRefreshView.setAdapter(adapter);
                    adapter.setOnItemClickListener(new SellCompanyAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // dataList is read at click time, so a position refers to the list as
                            // it stands after any later refresh or append.
                            final JSONObject obj = dataList.get(position);
                            if(obj.getString("depositValue").equals("是")){
                                showDetailDialog(obj);
                            }
                        }
                    });

                    pullRefreshView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
                    pullRefreshView.onFinishLoading(true, false);
                    LoadingDialogHelper.dismiss(getActivity());
                    // Example: totalCount 31 gives ceil(31 / 15.0) = ceil(2.07) = 3 pages. The
                    // double divisor keeps integer division from truncating the result to 2.
                    totalPages = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
                    pageIndex = 1;
                    break;
                case MSG_REFRESH: // 刷新
                    // After a failed first load, the list is first set up as the first load does.
                    if (pullRefreshView.getRecyclerView().getAdapter() == null) {
                        // This is a direct synchronous call, so the adapter is attached before the
                        // rows below replace its items.
                        handleMessage(obtainMessage(MSG_INIT_ADAPTER));
                    }
                    dataList = rows;
                    adapter.setItems(dataList);
                    pullRefreshView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
                    adapter.notifyDataSetChanged();
                    pullRefreshView.setOnRefreshComplete();
                    pullRefreshView.onFinishLoading(true, false);
                    // -1 is the only refresh state that showed the loading dialog, because
                    // loadPage shows it only when pageIndex is 0 or below.
                    if (pageIndex == -1) {
						LoadingDialogHelper.dismiss(getActivity());
                    }
                    totalPages = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
                    pageIndex = 1;
                    break;
                case MSG_ERROR:
                    LoadingDialogHelper.dismiss(getActivity());
                    ToastUtils.showToast(getActivity(),msg.obj.toString());
                    pullRefreshView.setOnRefreshComplete();
                    pullRefreshView.onFinishLoading(true, false);
                    // A failed load-more asks for the same page again next time.
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    break;
            }
        }

    };

    public void loadPage(int page) {
        // Only the first load (pageIndex 0) or state -1 shows the blocking dialog; refreshes and
        // load-more rely on the list's own indicators.
        if (pageIndex <= 0) {
			LoadingDialogHelper.show(getActivity());
        }

        Map<String, String> params = new HashMap<>();
        params.put("pageNumber", String.valueOf(page));
        params.put("pageSize", String.valueOf(PAGE_SIZE));

        // The callback runs off the thread that owns the views, so results are passed through
        // shared fields and handler messages.
        HttpHelper.getWithParams(getContext(),"first/page/sell?", params, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadingDialogHelper.dismiss(getActivity());
                //成功
                if (response.isSuccessful()) {
                    try {
                        responseBody=response.body().string();
                        JSONObject result = JSON.parseObject(responseBody);
                        // Throws if "total" is missing or not an integer, which is reported as a
                        // failure.
                        totalCount = Integer.parseInt(result.getString("total"));
                        // A negative total posts no message, so the list and its loading
                        // indicators stay as they are.
                        if (totalCount >= 0) {
                            rows = JSON.parseArray(result.getString("rows"),JSONObject.class);
                            // Routing uses pageIndex as it is when the response arrives, not the
                            // page argument of the request.
                            if (pageIndex == 0) {
                                handler.sendEmptyMessageDelayed(MSG_INIT_ADAPTER, 0);
                            } else if (pageIndex == 1 || pageIndex == -1) {
                                handler.sendEmptyMessageDelayed(MSG_REFRESH, 0);
                            } else {
                                handler.sendEmptyMessageDelayed(MSG_LOAD_MORE, 0);
                            }
                        }
                    } catch (Exception ex) {
                        // Parse failures take the same path as network errors, so the user sees
                        // the server-error toast and a failed load-more steps pageIndex back.
                        onFailure(call, new IOException(ex));
                    }
                } else {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Matches loadPage: only the states that showed the dialog dismiss it here.
                if (pageIndex <= 0) {
					LoadingDialogHelper.dismiss(getActivity());
                }
                // getResources needs an attached fragment, so a detached fragment posts nothing.
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj =  getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Puts the row's name in the first field and blanks the other five before opening the dialog;
     * because it is cancelable, a back press closes it.
     */
    void showDetailDialog(JSONObject obj){
       final View view3 = View.inflate(getActivity(),R.layout.sellcompany_detail,null);
       TextView tv_1 = (TextView)view3.findViewById(R.id.tv_1);
       TextView tv_2 = (TextView)view3.findViewById(R.id.tv_2);
       TextView tv_3 = (TextView)view3.findViewById(R.id.tv_3);
       TextView tv_4 = (TextView)view3.findViewById(R.id.tv_4);
       TextView tv_5 = (TextView)view3.findViewById(R.id.tv_5);
       TextView tv_6 = (TextView)view3.findViewById(R.id.tv_6);
        tv_1.setText(obj.getString("name"));
        tv_2.setText("");
        tv_3.setText("");
        tv_4.setText("");
        tv_5.setText("");
        tv_6.setText("");
         AlertDialog.Builder builder =new AlertDialog.Builder(getActivity()).setTitle("售电公司详细信息").setIcon(R.mipmap.m_9).setView(view3).setCancelable(true);
         builder.show();
    }

}
