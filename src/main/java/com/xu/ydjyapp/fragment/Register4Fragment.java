/*
 * Shows a paged, sortable list of companies fetched from the server, with pull-to-refresh at the
 * top and load-more at the bottom. Network callbacks only parse replies into fields (rows,
 * detailObject, creditRows) and post a message code, and the handler then updates the views from
 * those fields. currentPage is the shared state that ties paging together: 0 until the first page
 * is shown, 1 after a first display, refresh or sort change, and raised by one for each load-more.
 * Tapping a row whose depositValue is "是" fetches that company's detail and shows it in a dialog,
 * and the dialog in turn fetches a credit list into its own recycler.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.adapter.SellCompanyAdapter;
import com.xu.ydjyapp.adapter.SellCompanyCreditAdapter;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Register4Fragment extends Fragment{
    public static final int INITIAL_PAGE = 0;
    protected TextView creditText;
    protected TextView countText;
    private static final int PAGE_SIZE = 15;
    /**
     * Static, so the count and the page total are shared by every instance of this fragment, and
     * the last reply handled sets them.
     */
    private static int totalCount;
    /**
     * Set only when a first page or a refresh is shown, as ceil(totalCount / PAGE_SIZE); load-more
     * compares currentPage against it.
     */
    private static int totalPages;
    private int currentPage = 0;
    private PullToRefreshRecyclerView refreshView;
    private SellCompanyAdapter companyAdapter;
    private SellCompanyCreditAdapter creditAdapter =new SellCompanyCreditAdapter(getActivity());
    private RecyclerView creditRecycler;
    /**
     * Filled by the credit request's callback and read by MSG_SET_CREDIT in the handler.
     */
    private List<JSONObject> creditRows;
    private String sortField;
    private String sortOrder;
    public String responseBody;
    /**
     * Hand-off from the page callback to the handler: each successful page reply overwrites it,
     * and the handler reads whatever it holds when the message is processed.
     */
    public List<JSONObject> rows;
    /**
     * The list the adapter shows. It stays null until the first display, which is how the reply
     * routing in loadPage tells that no first display has happened yet, and load-more appends to
     * it.
     */
    private List<JSONObject> companyList;
    /**
     * Message codes for the handler. MSG_ERROR carries its text in obj, and for page requests it
     * also carries the requesting currentPage in arg1.
     */
    private static final int MSG_REFRESH_DONE = 0;
    private static final int MSG_LOAD_MORE_DONE = 1;
    private static final int MSG_SET_ADAPTER = 2;
    private static final int MSG_SHOW_DETAIL = 111;
    private static final int MSG_SET_CREDIT = 222;
    private static final int MSG_ERROR = 102;
    /**
     * Detail reply handed from the callback in loadDetail to MSG_SHOW_DETAIL.
     */
    private JSONObject detailObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register3, container, false);
        creditText = (TextView) view.findViewById(R.id.tvCredit);
        countText = (TextView) view.findViewById(R.id.tvCount);
        companyAdapter = new SellCompanyAdapter(getActivity());
        refreshView = (PullToRefreshRecyclerView) view.findViewById(R.id.ptrrv_sellCompanylist);
        // currentPage 0 marks that nothing has been displayed yet, so the first reply goes to
        // MSG_SET_ADAPTER; sorting starts with no field and ascending order.
        currentPage = 0;
        sortField = "";
        sortOrder = "asc";
        setupRecycler();
        // Requests page 1 with state 0; the handler then sets currentPage to 1.
        loadPage(1);
        creditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A label reading "信用等级排序 ↓" switches to descending and then shows ↑; any other
                // label switches to ascending and then shows ↓.
                sortField = "creditRatingSort";
                if(creditText.getText().equals("信用等级排序 ↓")){
                    sortOrder = "desc";
                    creditText.setText("信用等级排序 ↑");
                }
                else
                {
                    sortOrder = "asc";
                    creditText.setText("信用等级排序 ↓");
                }
                // Resetting to 1 makes the reply a refresh that replaces the list with page 1 in
                // the new order. It also makes any load-more still in flight stale: a reply with
                // state 3 while currentPage is 1 is dropped.
                currentPage =1;
                loadPage(currentPage);
            }
        });
        return view;
    }
    private void setupRecycler() {
        refreshView.setSwipeEnable(true);
        DemoLoadMoreView loadMoreView = new DemoLoadMoreView(getActivity(), refreshView.getRecyclerView());
        loadMoreView.setLoadingText(getString(R.string.loading));
        loadMoreView.setFooterHeight(100);
        refreshView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
                                                 @Override
                                                 public void onLoadMoreItems() {
                                                     // Raises currentPage before requesting it. For
                                                     // example, after page 1 is shown the next scroll
                                                     // asks for page 2 with state 2, which routes to
                                                     // MSG_LOAD_MORE_DONE.
                                                     currentPage++;
                                                     loadPage(currentPage);
                                                 }
                                             }
        );
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                              @Override
                                              public void onRefresh() {
                                                  // Same reset as a sort change: a reply with state 1
                                                  // replaces the list, or sets up the adapter if no
                                                  // first display has happened yet.
                                                  currentPage = 1;
                                                  loadPage(currentPage);
                                              }
                 }
        );
        refreshView.getRecyclerView().addItemDecoration(
                new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL)
        );
        refreshView.setEmptyView(View.inflate(getActivity(), R.layout.pull_empty, null));
        refreshView.setLoadMoreFooter(loadMoreView);
    }
    /**
     * Requests one page of deposit=1 companies with the current sort settings. The page argument
     * is only sent to the server. The reply is routed by the value currentPage had when the
     * request was made.
     */
    public void loadPage(final int page) {
        // Captured at call time; the callback compares it with the live currentPage to tell
        // whether a later sort or refresh has overtaken this request.
        final int state = currentPage;
        Map<String, String> params = new HashMap<>();
        params.put("deposit", "1");
        params.put("sort", sortField);
        params.put("order", sortOrder);
        params.put("pageNumber", page+"");
        params.put("pageSize", PAGE_SIZE+"");
        // OkHttp delivers this callback on a background thread, so it touches no views and posts
        // to handler instead.
        HttpHelper.getWithParams(getContext(), "first/page/sell?", params,new Callback(){
            @Override
            public void onResponse(Call call, Response response) {
                // Once the fragment is detached there are no views to update, and getResources()
                // in the error paths would throw, so the reply is ignored.
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    try {
                        responseBody=response.body().string();
                        JSONObject json = JSON.parseObject(responseBody);
                        // A missing or non-numeric total throws here and lands in the catch block,
                        // as does an unparsable body.
                        totalCount = Integer.parseInt(json.getString("total"));
                        // A negative total posts no message, so the list and the loading footer
                        // stay as they were; so does a load-more reply overtaken by a refresh or
                        // sort.
                        if (totalCount >= 0 && (state <= 1 || state == currentPage)) {
                            rows = JSON.parseArray(json.getString("rows"), JSONObject.class);
                            // Routing: 0, or any state before a first display has come, is the
                            // first display, 1 or -1 is a refresh, and anything else appends another
                            // page.
                            if(state == 0 || companyList == null)
                                handler.sendEmptyMessageDelayed(MSG_SET_ADAPTER, 0);
                            else if(state == 1 || state == -1)
                                handler.sendEmptyMessageDelayed(MSG_REFRESH_DONE, 0);
                            else
                                handler.sendEmptyMessageDelayed(MSG_LOAD_MORE_DONE, 0);
                        }
                    } catch (Exception e) {
                        // Parse errors show the login-timeout text. arg1 stays 0 here, so the
                        // handler does not step currentPage back.
                        Message msg = new Message();
                        msg.what = MSG_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        handler.sendMessage(msg);
                    }
                } else {
                    // A non-2xx status is handled as a network failure, so it also carries state
                    // in arg1 and can roll back a failed load-more.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
                // Closes the body on every path, including after string() has already read it.
                if(response.body()!=null)
                    response.body().close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.arg1 = state;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }
        });
    }
    /**
     *  处理handler消息响应
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment is detached are dropped, because
            // getActivity() would then return null.
            if (!isAdded()) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_REFRESH_DONE:
                    // Replaces the list with the new page 1, so pages appended earlier are
                    // discarded.
                    companyList = rows;
                    companyAdapter.setItems(companyList);
                    refreshView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
                    companyAdapter.notifyDataSetChanged();
                    refreshView.setOnRefreshComplete();
                    refreshView.onFinishLoading(true, false);
                    countText.setText("[合计：" + totalCount + "家]");
                    // Worked example: a total of 31 gives ceil(31 / 15.0) = ceil(2.07) = 3 pages,
                    // and a total of 0 gives 0 pages.
                    totalPages = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
                    // Setting currentPage back to 1 means the next load-more asks for page 2.
                    currentPage = 1;
                    break;
                case MSG_LOAD_MORE_DONE:
                    // Past the last page. With 3 pages, a scroll that raised currentPage to 4 is
                    // answered with a no-more-data toast, and the rows of that reply are not
                    // appended.
                    if(totalPages < currentPage){
                        ToastUtils.showToastRes(getActivity(),R.string.nomoredata);
                        refreshView.onFinishLoading(false, false);
                        return;
                    }
                    // Appends to the list the adapter already holds, then hands that list back to
                    // the adapter and redraws.
                    companyList.addAll(rows);
                    companyAdapter.setItems(companyList);
                    companyAdapter.notifyDataSetChanged();
                    refreshView.onFinishLoading(true, false);
                    break;
                case MSG_SET_ADAPTER:
                    companyList = rows;
                    companyAdapter.setItems(companyList);
                    // The adapter and click listener are attached only on this first-display path,
                    // which a refresh after a failed first load takes too. Refresh and load-more
                    // reuse them.
                    refreshView.setAdapter(companyAdapter);
                    companyAdapter.setOnItemClickListener(new SellCompanyAdapter.OnItemClickListener(){
                        @Override
                        public void onItemClick(View view, int position) {
                            // position is used directly as an index into companyList, the same
                            // list passed to setItems.
                            JSONObject object = companyList.get(position);
                            if(object.getString("depositValue").equals("是"))
                                loadDetail(object.getString("id"));
                        }
                    });
                    refreshView.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
                    refreshView.setOnRefreshComplete();
                    refreshView.onFinishLoading(true, false);
                    countText.setText("[合计：" + totalCount + "家]");
                    totalPages = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
                    currentPage = 1;
                    break;
                // showDetailDialog assigns creditRecycler before it starts the credit request, so
                // it is set by the time this message arrives.
                case MSG_SET_CREDIT:
                    creditAdapter.setItems(creditRows);
                    creditRecycler.setAdapter(creditAdapter);
                    break;
                case MSG_SHOW_DETAIL:
                    showDetailDialog(detailObject);
                    break;
                case MSG_ERROR:
                    // Every sender of MSG_ERROR puts a String in obj.
                    ToastUtils.showToast(getActivity(),msg.obj.toString());
                    // A failed page ends the spinners and is asked for again by the next scroll.
                    refreshView.setOnRefreshComplete();
                    refreshView.onFinishLoading(true, false);
                    // Worked example: a load-more for page 3 fails with state 3 while currentPage
                    // is still 3, so currentPage drops to 2 and page 3 is requested again. A
                    // failure with state 0 or 1, or one that a sort or refresh has overtaken,
                    // leaves currentPage alone.
                    if(msg.arg1 > 1 && msg.arg1 == currentPage)
                        currentPage--;
                    break;
            }
        }
    };
    /**
     * Fetches one company by id and keeps the parsed object in detailObject for the handler. If
     * CommonUtils.isBlank finds its name blank, the reply counts as not found and the not-exists
     * message is shown instead of a dialog.
     */
    private void loadDetail(String id){
        HttpHelper.get(getContext(), "first/page/sell/get?id="+id,new Callback() {
            @Override
            public void onResponse(final Call call, Response response) {

                if (response.isSuccessful()) {
                    try {
                        responseBody=response.body().string();
                        detailObject= JSON.parseObject(responseBody);
                        if(!CommonUtils.isBlank(detailObject.getString("name"))) {
                            handler.sendEmptyMessage(MSG_SHOW_DETAIL);
                        }
                        else {
                            Message msg = new Message();
                            msg.what = MSG_ERROR;
                            msg.obj = "售电公司详细信息不存在!";
                            handler.sendMessage(msg);
                        }

                    } catch (Exception e) {
                    }
                }
                if(response.body()!=null)
                    response.body().close();

            }

            @Override
            public void onFailure(final Call call, IOException e) {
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
     * Fetches the credit rows for one company id and posts MSG_SET_CREDIT to fill the list inside
     * the detail dialog; a negative total posts nothing.
     */
    public void loadCredit(String id){
        HttpHelper.get(getContext(), "first/page/sell/credit?ssid="+id,new Callback() {
            @Override
            public void onResponse(final Call call, Response response) {

                if (response.isSuccessful()) {
                    try {
                        JSONObject json = JSON.parseObject(response.body().string());
                        int totalCredit = Integer.parseInt(json.getString("total"));
                        if (totalCredit >= 0) {
                            creditRows = JSON.parseArray(json.getString("rows"), JSONObject.class);
                            handler.sendEmptyMessage(MSG_SET_CREDIT);
                        }
                    } catch (Exception e) {
                    }
                }
                if(response.body()!=null)
                    response.body().close();

            }

            @Override
            public void onFailure(final Call call, IOException e) {

            }
        });
    }
    /**
     * Builds and shows the detail dialog. Each optional field shows "--" when its key is absent,
     * and the credit list inside the dialog is filled later, when its reply arrives.
     */
    void showDetailDialog(final JSONObject detail) {
        View view=View.inflate(getActivity(), R.layout.sellcompany_detail, null);
        TextView tv_1 = (TextView)view.findViewById(R.id.tv_1);
        TextView tv_2 = (TextView)view.findViewById(R.id.tv_2);
        TextView tv_3 = (TextView)view.findViewById(R.id.tv_3);
        TextView tv_4 = (TextView)view.findViewById(R.id.tv_4);
        TextView tv_5 = (TextView)view.findViewById(R.id.tv_5);
        TextView tv_6 = (TextView)view.findViewById(R.id.tv_6);
        // Must be assigned before loadCredit below, because the handler sets the credit adapter on
        // this recycler.
        creditRecycler=(RecyclerView)view.findViewById(R.id.rv_list);
        creditRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        loadCredit(detail.getString("id"));
        tv_1.setText(detail.getString("name"));
        if(detail.containsKey("addr"))
            tv_2.setText(detail.getString("addr"));
        else
            tv_2.setText("--");
        if(detail.containsKey("linkman"))
            tv_3.setText(detail.getString("linkman"));
        else
            tv_3.setText("--");
        if(detail.containsKey("phone")) {
            tv_4.setText(detail.getString("phone"));
            tv_4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_CALL places the call directly rather than opening the dialer, which
                    // Android allows only when the app holds the CALL_PHONE permission.
                    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + detail.getString("phone")));
                    startActivity(i);
                }
            });
        }
        else
            tv_4.setText("--");
        if(detail.containsKey("web")) {
            tv_5.setText(detail.getString("web"));
            tv_5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + detail.getString("web").replace("http://", "")));
                    startActivity(i);
                }
            });
        }
        else
            tv_5.setText("--");
        if(detail.containsKey("other"))
            tv_6.setText(detail.getString("other"));
        else
            tv_6.setText("--");
        // Cancelable, so the back key closes the dialog; the credit list may be filled after the
        // dialog is already showing.
        new AlertDialog.Builder(getActivity())
                .setTitle("售电公司详细信息")
                .setIcon(R.mipmap.m_9)
                .setView(view)
                .setCancelable(true)
                .show();
    }
}
