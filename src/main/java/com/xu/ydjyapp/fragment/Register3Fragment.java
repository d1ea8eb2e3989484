/*
 * Shows a paged, pull-to-refresh list of selling companies fetched from the first/page/sell
 * endpoint, with a header label that re-sorts it by credit rating. Each OkHttp callback only
 * parses its reply into fields (pageRows, companyDetail, creditRows and the static counts) and
 * posts a message; messageHandler then applies that data to the views. The field pageIndex is
 * shared state: it is 0 before anything has loaded, refresh and sort reset it to 1, and scrolling
 * increments it. Its value when a request starts decides whether the reply initialises, replaces
 * or extends the list. Tapping a row whose depositValue is "是" loads that company's detail, which
 * opens a dialog that then loads the company's credit rows.
 */
package com.xu.ydjyapp.fragment;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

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
import com.xu.library.ui.dialog.LoadingDialogHelper;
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

public class Register3Fragment extends Fragment {
    /**
     * MSG_REFRESH has the same value, 0, as MSG_EMPTY. The bare codes 111 and 222 used below carry
     * the detail reply and the credit reply.
     */
    private final static int MSG_ERROR = 0x66;
    public static final int MSG_EMPTY = 0x00;
    private static final int MSG_REFRESH = 0x00;
    private static final int MSG_LOAD_MORE = 0x01;
    private static final int MSG_INIT = 0x02;

    /**
     * Raw body of the latest page or detail reply. Both loaders write it from their callback
     * threads.
     */
    public String responseBody;
    private List<JSONObject> creditRows;

    protected TextView creditText;
    protected TextView countText;

    private PullToRefreshRecyclerView refreshList;
    private SellCompanyAdapter companyAdapter;
    private SellCompanyCreditAdapter creditAdapter=new SellCompanyCreditAdapter(getActivity());
    private RecyclerView creditList;

    /**
     * Rows the list adapter shows. It stays null until the first page is accepted, and load-more
     * then appends to this same list.
     */
    private List<JSONObject> companies;
    /**
     * Rows of the newest accepted page reply. They are set on the callback thread and read by the
     * handler.
     */
    public List<JSONObject> pageRows;
    private JSONObject companyDetail;

    /**
     * Holds 0 until the first page is shown, then the last page requested.
     */
    private int pageIndex = 0;
    /**
     * Static, so every instance of this fragment shares it. It is recomputed from total on each
     * first or refreshed page.
     */
    private static int totalPages;
    private static int totalCount;
    private static final int PAGE_SIZE = 15;
    /**
     * Sent as the sort and order parameters. The sort value stays empty until the credit label is
     * tapped.
     */
    private String sortField;
    private String sortOrder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register3, container, false);
        creditText = (TextView) view.findViewById(R.id.tvCredit);
        countText = (TextView) view.findViewById(R.id.tvCount);

        companyAdapter = new SellCompanyAdapter(getActivity());
        refreshList = (PullToRefreshRecyclerView) view.findViewById(R.id.ptrrv_sellCompanylist);
        // Starting at 0 makes loadPage show the loading dialog and routes the first reply to init,
        // even though the request itself asks for page 1.
        pageIndex = 0;
        sortField = "";
        sortOrder = "asc";
        initList();
        loadPage(1);

        //点击按信用等级排序
        creditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text holds the current direction. While it reads the ↓ form, a tap
                // sends desc and shows ↑; any other text, including the layout's initial text,
                // sends asc and shows ↓.
                sortField = "creditRatingSort";
                if (creditText.getText().equals("信用等级排序 ↓")) {
                    sortOrder = "desc";
                    creditText.setText("信用等级排序 ↑");
                } else {
                    sortOrder = "asc";
                    creditText.setText("信用等级排序 ↓");
                }
                // The list reloads from page 1. Once companies is set, the reply takes the refresh
                // route and replaces the list.
                pageIndex = 1;
                loadPage(pageIndex);
            }
        });
        return view;
    }

    /**
     * Wires the list once. The adapter itself is attached later, when the first reply is accepted.
     */
    private void initList() {
        refreshList.setSwipeEnable(true);
        DemoLoadMoreView loadMoreFooterView = new DemoLoadMoreView(getActivity(), refreshList.getRecyclerView());
        loadMoreFooterView.setLoadingText(getString(R.string.loading));
        loadMoreFooterView.setFooterHeight(100);
        refreshList.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshList.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                // After page 2 is shown, scrolling to the end requests page 3. If that request
                // fails, the error branch steps pageIndex back to 2.
                pageIndex = pageIndex + 1;
                loadPage(pageIndex);
            }
        });
        refreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageIndex = 1;
                loadPage(pageIndex);
            }
        });
        refreshList.getRecyclerView().addItemDecoration(
                new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        refreshList.setEmptyView(View.inflate(getActivity(), R.layout.pull_empty, null));
        refreshList.setLoadMoreFooter(loadMoreFooterView);
    }

    /**
     * The parameter is the page sent to the server. The field pageIndex is captured in state at
     * call time, so the reply is judged against what the list was when it was requested. Callers
     * set the field before calling, except on the very first call, when it is still 0.
     */
    public void loadPage(int pageIndex) {
        final int state = this.pageIndex;
        // pageIndex 为 0 表示首次加载，显示加载框
        if (this.pageIndex == 0)
            LoadingDialogHelper.show(getActivity());

        // The deposit parameter is sent empty. Pages are requested at 15 rows each, starting from
        // page 1.
        Map<String, String> params = new HashMap<>();
        params.put("deposit", "");
        params.put("sort", sortField);
        params.put("order", sortOrder);
        params.put("pageNumber", String.valueOf(pageIndex));
        params.put("pageSize", String.valueOf(PAGE_SIZE));

        HttpHelper.getWithParams(getContext(), "first/page/sell?", params, new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // A screen left before the first reply still closes the dialog it opened.
                LoadingDialogHelper.dismiss(getActivity());
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    try {
                        responseBody = response.body().string();
                        final JSONObject resultObj = JSON.parseObject(responseBody);
                        // A missing or non-numeric total throws and falls to the catch below, as
                        // does a body that is not JSON.
                        totalCount = Integer.parseInt(resultObj.getString("total"));
                        // A load-more reply overtaken by a refresh or sort is dropped.
                        if (totalCount > -1 && (state <= 1 || state == Register3Fragment.this.pageIndex)) {
                            // Only a reply with state 0 or 1, or one whose state still equals the
                            // field, gets here. For example, a page-3 request whose field was
                            // reset to 1 by a pull-down is dropped.
                            pageRows = JSON.parseArray(resultObj.getString("rows"), JSONObject.class);
                            // The reply is routed by the field's value when the request was made.
                            // The value 0, or any value before a first load has come, goes to init,
                            // 1 or -1 to refresh, and anything else to load-more.
                            if (state == 0 || companies == null)
                                messageHandler.sendEmptyMessageDelayed(MSG_INIT, 0);
                            else if (state == 1 || state == -1)
                                messageHandler.sendEmptyMessageDelayed(MSG_REFRESH, 0);
                            else
                                messageHandler.sendEmptyMessageDelayed(MSG_LOAD_MORE, 0);
                        }
                    } catch (Exception ex) {
                        // Parse failures are shown with the login-timeout text. They leave arg1 at
                        // 0, so the handler does not step pageIndex back.
                        Message msg = new Message();
                        msg.what = MSG_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        messageHandler.sendMessage(msg);
                    }
                } else {
                    // A non-2xx reply takes the same path as a network failure, so it also
                    // dismisses the dialog and can roll back a failed load-more.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
                // Closing here releases the body on the non-2xx path, where it is never read.
                if (response.body() != null) {
                    response.body().close();
                }
            }
            @Override
            public void onFailure(Call call, IOException ex) {
                LoadingDialogHelper.dismiss(getActivity());
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                // Passes the request's state so the handler can undo the increment for a failed
                // load-more.
                msg.arg1 = state;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                messageHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Fetches one company by id and posts 111 only when its name is non-blank; a blank name posts
     * an error toast instead. Exceptions while parsing are swallowed, so such a tap shows nothing.
     */
    private void loadDetail(String id) {
        HttpHelper.get(getContext(), "first/page/sell/get?id=" + id, new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        responseBody = response.body().string();
                        companyDetail = JSON.parseObject(responseBody);
                        if (! CommonUtils.isBlank(companyDetail.getString("name")))
                            messageHandler.sendEmptyMessage(111);
                        else {
                            Message msg = new Message();
                            msg.what = MSG_ERROR;
                            msg.obj = "售电公司详细信息不存在!";
                            messageHandler.sendMessage(msg);
                        }
                    }catch(Exception ex){}
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                if (!isAdded()) {
                    return;
                }
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                messageHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Posts 222 with the credit rows when total parses to 0 or more. Network failures and parse
     * errors post nothing, leaving the dialog's list without an adapter.
     */
    public void loadCredit(String companySsid) {
        HttpHelper.get(getContext(), "first/page/sell/credit?ssid=" + companySsid, new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        final JSONObject resultObj = JSON.parseObject(response.body().string());
                        if (Integer.parseInt(resultObj.getString("total")) > -1) {
                            creditRows = JSON.parseArray(resultObj.getString("rows"), JSONObject.class);
                            messageHandler.sendEmptyMessage(222);
                        }
                    } catch (Exception ex) {}
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }
            @Override
            public void onFailure(Call call, IOException ex) {
            }
        });
    }

    /**
     * Runs on the looper of the thread that created the fragment, so list, adapter and label
     * updates happen there rather than on OkHttp's callback threads. A message that arrives after
     * the fragment is detached only calls the dialog helper's dismiss and stops.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                LoadingDialogHelper.dismiss(null);
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INIT:
                    // Also taken by a refresh or load-more reply while companies is still null,
                    // for example a pull-down after the first load failed.
                    companies = pageRows;
                    companyAdapter.setItems(companies);
                    // The adapter is attached only here, on the first load or a refresh after a
                    // failed one. Refresh and load-more only swap items and notify.
                    refreshList.setAdapter(companyAdapter);
                    // The listener reads companies at tap time, so it also sees rows appended
                    // later by load-more.
                    companyAdapter.setOnItemClickListener(new SellCompanyAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            JSONObject job = companies.get(position);
                            if(job.getString("depositValue").equals("是"))
                                loadDetail(job.getString("id"));
                        }
                    });
                    refreshList.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
                    refreshList.setOnRefreshComplete();
                    refreshList.onFinishLoading(true, false);
                    LoadingDialogHelper.dismiss(getActivity());
                    countText.setText("[合计：" + totalCount + "家]");
                    // With 40 companies, 40 / 15.0 = 2.67, which rounds up to 3 pages. The double
                    // cast keeps integer division from giving 2.
                    totalPages = (int) Math.ceil(totalCount / (double)PAGE_SIZE);
                    // Set here because the first request ran with the field at 0. From now on,
                    // load-more counts up from page 1.
                    pageIndex = 1;
                    break;
                case MSG_REFRESH:
                    // Replaces the whole list with the new first page and keeps the adapter
                    // attached at init.
                    companies = pageRows;
                    companyAdapter.setItems(companies);
                    refreshList.addHeaderView(View.inflate(getActivity(), R.layout.pull_header, null));
                    companyAdapter.notifyDataSetChanged();
                    refreshList.setOnRefreshComplete();
                    refreshList.onFinishLoading(true, false);
                    countText.setText("[合计：" + totalCount + "家]");
                    totalPages = (int) Math.ceil(totalCount / (double)PAGE_SIZE);
                    pageIndex = 1;
                    break;
                case MSG_LOAD_MORE:
                    // The page has already been fetched at this point. With 3 pages in total, a
                    // request for page 4 leaves pageIndex above totalPages, so its rows are
                    // discarded and onFinishLoading gets false instead of true.
                    if (totalPages < pageIndex) {
                        ToastUtils.showToastRes(getActivity(), R.string.nomoredata);
                        refreshList.onFinishLoading(false, false);
                    } else {
                        // Appends to the list the adapter already holds, then sets it again and
                        // notifies.
                        companies.addAll(pageRows);
                        companyAdapter.setItems(companies);
                        companyAdapter.notifyDataSetChanged();
                        refreshList.onFinishLoading(true, false);
                    }
                    break;
                case MSG_ERROR:
                    LoadingDialogHelper.dismiss(getActivity());
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    // A failed page ends the spinners and is asked for again by the next scroll.
                    refreshList.setOnRefreshComplete();
                    refreshList.onFinishLoading(true, false);
                    // Only a load-more that is still the latest request steps back: with arg1 4
                    // and pageIndex 4, the field returns to 3. A refresh (arg1 1) or an overtaken
                    // request leaves the field unchanged.
                    if (msg.arg1 > 1 && msg.arg1 == pageIndex)
                        pageIndex--;
                    break;
                case 111:
                    showDetail(companyDetail);
                    break;
                case 222:
                    // creditList exists only after showDetail has run, which is why the credit
                    // request starts from there.
                    creditAdapter.setItems(creditRows);
                    creditList.setAdapter(creditAdapter);
                    break;
            }
        }
    };

    /**
     * Builds the dialog view, points creditList at its list and starts the credit request before
     * filling the fields, so the 222 reply finds creditList set. Keys missing from the detail show
     * as --.
     */
    void showDetail(final JSONObject detail) {
        View view = View.inflate(getActivity(), R.layout.sellcompany_detail, null);
        TextView tv1= (TextView) view.findViewById(R.id.tv_1);
        TextView tv2= (TextView) view.findViewById(R.id.tv_2);
        TextView tv3= (TextView) view.findViewById(R.id.tv_3);
        TextView tv4= (TextView) view.findViewById(R.id.tv_4);
        TextView tv5= (TextView) view.findViewById(R.id.tv_5);
        TextView tv6= (TextView) view.findViewById(R.id.tv_6);

        creditList=(RecyclerView)view.findViewById(R.id.rv_list);
        creditList.setLayoutManager(new LinearLayoutManager(getActivity()));
        loadCredit(detail.getString("id"));

        tv1.setText(detail.getString("name"));
        if(detail.containsKey("addr"))
            tv2.setText(detail.getString("addr"));
        else
            tv2.setText("--");
        if(detail.containsKey("linkman"))
            tv3.setText(detail.getString("linkman"));
        else
            tv3.setText("--");
        if(detail.containsKey("phone")) {
            tv4.setText(detail.getString("phone"));
            tv4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_CALL places the call directly instead of opening the dialer, which on
                    // Android requires the CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + detail.getString("phone")));
                    startActivity(intent);
                }
            });
        }else
            tv4.setText("--");
        if(detail.containsKey("web")) {
            tv5.setText(detail.getString("web"));
            tv5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String ustr=detail.getString("web").replace("http://","");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+ustr));
                    startActivity(intent);
                }
            });
        }else
            tv5.setText("--");
        if(detail.containsKey("other"))
            tv6.setText(detail.getString("other"));
        else
            tv6.setText("--");

        // The dialog has no buttons. Because it is cancelable, back or an outside tap closes it.
        new AlertDialog.Builder(getActivity())
                .setTitle("售电公司详细信息").setIcon(R.mipmap.m_9).setView(view).setCancelable(true).show();
    }
}
