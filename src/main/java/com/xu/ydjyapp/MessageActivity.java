/*
 * Shows a paged, searchable message list that can be filtered by type, loading pages as JSON over
 * OkHttp. Every load goes through loadPage, which snapshots the pageNumber field as a state and
 * sends the query. On reply it hands the parsed rows to the main-thread handler under a code
 * chosen from that state: first setup, replace, or append. Swipe refresh, the search watcher, the
 * close-search button and the type popup reset pageNumber before calling loadPage, and load-more
 * advances it; the handler sets it back to 1 and the failure paths roll it back one page.
 * loadTypes separately fills the type list that the sort popup reads.
 */
package com.xu.ydjyapp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ui.dialog.LoadingDialogHelper;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.adapter.MessageAdapter;
import com.xu.ydjyapp.util.CommonUtils;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageActivity extends BaseActivity {
    // 分页大小
    private static final int PAGE_SIZE = 10;

    /**
     * Static; computed by the handler from totalCount and checked by the load-more case.
     */
    private static int totalPages = 0;
    private static final int MSG_REFRESH = 0;
    private static final int MSG_LOAD_MORE = 1;
    private static final int MSG_SETUP_LIST = 2;
    /**
     * Filled in the network callback; fetchedRows holds the parsed rows array that the handler
     * then takes into messageList.
     */
    public JSONObject pageResponse;
    public List<JSONObject> fetchedRows;

    private PullToRefreshRecyclerView refreshView;
    private MessageAdapter adapter;
    /**
     * The list the adapter shows. Setup and refresh replies replace it, load-more replies extend
     * it, and the item click listener reads it.
     */
    private List<JSONObject> messageList;

    public static final int MENU_ALL_ID = 0;
    public static final int CODE_SUCCESS = 101;

    /**
     * Load state read by loadPage and the handler: 0 before the first reply, -1 while a type
     * switch reloads, 1 once a list is set or a refresh or search is running, and 2 or more for
     * the last page a load-more asked for.
     */
    private int pageNumber = 0;
    private String currentType, searchText;
    private static int totalCount = 0;
    /**
     * publicFlag "1" selects the endpoints used when no company code is set; otherwise it is empty
     * and is also sent as ispublic.
     */
    private String publicFlag, typeUrl;
    /**
     * Filled by loadTypes and read each time the sort popup opens.
     */
    public List<JSONObject> typeList = new ArrayList<JSONObject>();

    public String dictionaryJson;
    private final SearchTextWatcher searchWatcher = new SearchTextWatcher();
    @Bind(R.id.tvMsgTitle) public TextView tvMsgTitle;
    @Bind(R.id.llSou) public LinearLayout llSou;
    @Bind(R.id.imgMsgRight) public ImageView imgMsgRight;
    @Bind(R.id.imgSouSC) public ImageView imgSouSC;
    @Bind(R.id.etSearchKey) public EditText etSearchKey;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message;
    }

    @Override
    protected void onTitleText(String titleString) {
    }

    @Override
    protected void initViews() {
        // The "st" extra is put by start(); "全部" shows the title 消息中心 and later sends an empty
        // type filter.
        currentType = getIntent().getStringExtra("st");
        titleBar.setVisibility(View.GONE);
        searchText = "";
        llSou.setVisibility(View.GONE);
        tvMsgTitle.setText(currentType.equals("全部") ? "消息中心" : currentType);
        etSearchKey.setHint("搜索 " + currentType + " 关键字");

        // With no company code, types and messages come from the login/msg endpoints; with one,
        // from the dictionary by pid and post/message/find.
        if (CommonUtils.isBlank(CurrentUser.getInstance().getCompanyCode())) {
            publicFlag = "1";
            typeUrl = "dictionary/combobox/msg";
        } else {
            publicFlag = "";
            typeUrl = "dictionary/combobox?pid=1001";
        }
        adapter = new MessageAdapter(this);

        // Runs asynchronously; a sort popup opened before its reply lists only "全部".
        loadTypes();

        // Swaps the title for the search bar and focuses the input; the watcher is attached only
        // once this is opened.
        imgMsgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvMsgTitle.setVisibility(View.GONE);
                llSou.setVisibility(View.VISIBLE);
                imgMsgRight.setVisibility(View.INVISIBLE);
                etSearchKey.setFocusable(true);
                etSearchKey.setFocusableInTouchMode(true);
                etSearchKey.requestFocus();
                // The one watcher is taken off before it is added, so reopening search does not
                // stack watchers and one edit fires one load.
                etSearchKey.removeTextChangedListener(searchWatcher);
                etSearchKey.addTextChangedListener(searchWatcher);
            }
        });

        // Hides the search bar and clears the input; setText("") fires the watcher, which ignores
        // the blank text.
        imgSouSC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvMsgTitle.setVisibility(View.VISIBLE);
                llSou.setVisibility(View.GONE);
                imgMsgRight.setVisibility(View.VISIBLE);
                etSearchKey.setText("");
                // The watcher skips blank text, so closing the search after a keyword reloads the
                // list from page one here.
                if (!CommonUtils.isBlank(searchText)) {
                    searchText = "";
                    pageNumber = 1;
                    loadPage(1);
                }
            }
        });

        refreshView = (PullToRefreshRecyclerView) findViewById(R.id.ptrrv_messagelist);
        setupRefresh();
    }

    // 自定义搜索改变事件
    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
        @Override
        public void afterTextChanged(Editable editable) {
            // Each non-blank edit resets to page 1 and reloads, so typing "abc" sends three
            // requests, for "a", "ab" and "abc". pageNumber 1 makes each reply replace the list.
            if (!CommonUtils.isBlank(editable.toString())) {
                searchText = editable.toString();
                pageNumber = 1;
                loadPage(1);
            }
        }
    }

    @Override
    protected void loadData() {
        // While pageNumber is still at its initial 0, this request shows the loading dialog and
        // its reply takes the MSG_SETUP_LIST path that attaches the adapter.
        loadPage(1);
    }

    /**
     * Opens the activity with the type to show as the "st" extra that initViews reads.
     */
    public static void start(Context context, String type) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra("st", type);
        context.startActivity(intent);
    }

    @OnClick(R.id.imgMsgBack)
    void onMsgBack() {
        this.onBackPressed();
    }

    @OnClick(R.id.fab_msgsort)
    void msgSort(View button) {
        showSortMenu(button);
    }

    private void setupRefresh() {
        refreshView.setSwipeEnable(true);
        DemoLoadMoreView loadMoreView = new DemoLoadMoreView(MessageActivity.this, refreshView.getRecyclerView());
        loadMoreView.setLoadingText(getString(R.string.loading));
        loadMoreView.setFooterHeight(100);
        refreshView.setLayoutManager(new LinearLayoutManager(MessageActivity.this));
        refreshView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                // The field is advanced before the call, so loadPage's snapshot equals the page
                // being requested and the reply can be matched against it.
                pageNumber += 1;
                loadPage(pageNumber);
            }
        });
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting 1 first sends the reply to the MSG_REFRESH case, which replaces the
                // whole list.
                pageNumber = 1;
                loadPage(pageNumber);
            }
        });
        refreshView.getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        refreshView.setEmptyView(View.inflate(this, R.layout.pull_empty, null));
        refreshView.setLoadMoreFooter(loadMoreView);
    }

    /**
     * Every UI change caused by a network callback is moved onto the main thread here. Which case
     * runs depends on the pageNumber state at request time.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH:
                    messageList = fetchedRows;
                    adapter.setItems(messageList);
                    refreshView.addHeaderView(View.inflate(context, R.layout.pull_header, null)); //添加header
                    adapter.notifyDataSetChanged();
                    refreshView.setOnRefreshComplete();
                    refreshView.onFinishLoading(true, false);
                    // For a type switch the field is still -1 here, and the dialog shown by
                    // loadPage is dismissed.
                    if(pageNumber == -1) {
                        LoadingDialogHelper.dismiss(context);}
                    // For example, totalCount 23 gives ceil(2.3) = 3 pages.
                    totalPages = (int)Math.ceil(totalCount / (double) PAGE_SIZE);
                    // Back to 1, so the next load-more asks for page 2 and a -1 from a type switch
                    // is cleared.
                    pageNumber = 1;
                    break;
                case MSG_LOAD_MORE:
                    // With 3 total pages, a load-more that raised pageNumber to 4 stops here: the
                    // toast shows and the fetched rows are not appended.
                    if (totalPages < pageNumber) {
                        ToastUtils.showToastRes(context, R.string.nomoredata);
                        refreshView.onFinishLoading(false, false);
                        return;
                    }
                    messageList.addAll(fetchedRows);
                    adapter.setItems(messageList);
                    adapter.notifyDataSetChanged();
                    refreshView.onFinishLoading(true, false);
                    break;
                case MSG_SETUP_LIST:
                    messageList = fetchedRows;
                    adapter.setItems(messageList);
                    // Only this first-load case attaches the adapter and click listener; the other
                    // cases rely on them being set already.
                    refreshView.setAdapter(adapter);
                    adapter.setOnItemClickListener(new MessageAdapter.OnItemClickListener() { //item click
                        @Override
                        public void onItemClick(View view, int position) {
                            JSONObject model = messageList.get(position);
                            MessageShowActivity.start(context, model.getString("id"));
                        }
                    });
                    refreshView.addHeaderView(View.inflate(context, R.layout.pull_header, null)); //添加header
                    refreshView.onFinishLoading(true, false);
                    LoadingDialogHelper.dismiss(context);
                    totalPages = (int)Math.ceil(totalCount / (double) PAGE_SIZE);
                    pageNumber = 1;
                    break;
                // Ends the refresh spinner and the footer, then shows the text the sender put in
                // msg.obj.
                case CODE_ERROR:
                    refreshView.setOnRefreshComplete();
                    refreshView.onFinishLoading(true, false);
                    ToastUtils.showToast(context, msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * Inside this method pageNumber is the requested page. The field is read as this.pageNumber,
     * and in the callbacks as MessageActivity.this.pageNumber.
     */
    public void loadPage(final int pageNumber) {
        // When the reply arrives, this snapshot decides whether the reply is used and which
        // handler case it goes to.
        final int state = this.pageNumber;
        if (this.pageNumber <= 0) { LoadingDialogHelper.show(context); } //0表示第一次刷新，-1表示类别切换重新加载
        String url;
        Map<String, String> map = new HashMap<String, String>();
        // The search text is always sent, empty when no search is active; "全部" sends an empty
        // type.
        map.put("type", currentType.equals("全部") ? "" : currentType);
        map.put("str", searchText);
        map.put("pageNumber", String.valueOf(pageNumber));
        map.put("pageSize", String.valueOf(PAGE_SIZE));
        if (publicFlag.equals("1")) {
            url = "login/msg?";
        } else {
            url = "post/message/find?";
            map.put("ispublic", publicFlag);
        }

        HttpHelper.getWithParams(context, url, map, new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                // Only the first load and a type switch showed the dialog.
                if (MessageActivity.this.pageNumber <= 0) { LoadingDialogHelper.dismiss(context); }
                // A failed load-more gives its page back, so the next one asks for it again.
                if (pageNumber > 1) { MessageActivity.this.pageNumber = pageNumber - 1; }
                Message msg = new Message();
                msg.what = CODE_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) {
                LoadingDialogHelper.dismiss(context);
                if (response.isSuccessful()) {
                    try {
                        pageResponse = JSON.parseObject(response.body().string());
                        // A missing or non-numeric total throws here and ends in the catch below
                        // with the login-timeout message.
                        totalCount = Integer.parseInt(pageResponse.getString("total"));
                        // A load-more reply overtaken by a refresh, search or type switch is dropped.
                        if (totalCount >= 0 && (state <= 1 || state == MessageActivity.this.pageNumber)) {
                            fetchedRows = JSON.parseArray(pageResponse.getString("rows"), JSONObject.class);
                            // The reply goes to the case of the state when the request was made.
                            if (state == 0) { handler.sendEmptyMessageDelayed(MSG_SETUP_LIST, 0); }
                            else if (state == 1 || state == -1) {
                                // Refresh or search (1) and a type switch (-1) both replace the
                                // list; any state of 2 or more appends.
                                handler.sendEmptyMessageDelayed(MSG_REFRESH, 0); }
                            else { handler.sendEmptyMessageDelayed(MSG_LOAD_MORE, 0); }
                        } else if (totalCount < 0) {
                            ToastUtils.postToast(MessageActivity.this.context, "消息列请求错误！");
                        }
                    } catch(Exception ex) {
                        // Same rollback as onFailure, so a page that failed to parse is requested
                        // again on the next load-more.
                        if (pageNumber > 1) { MessageActivity.this.pageNumber = pageNumber - 1; }
                        Message msg = new Message();
                        msg.what = CODE_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        handler.sendMessage(msg);
                    }
                } else {
                    // A non-2xx status goes through onFailure, taking the same dialog, rollback
                    // and error path.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }

    private void showSortMenu(View v) {
        PopupMenu popup = new PopupMenu(context, v); //显示菜单项
        Menu menu = popup.getMenu();
        // Entry 0 is "全部"; each type from typeList follows with id and order i + 1, labelled by
        // its "val" field.
        menu.add(Menu.NONE, MENU_ALL_ID, Menu.NONE, "全部"); //将菜单项添加到menu中
        for (int i = 0; i < typeList.size(); i++) {
            menu.add(Menu.NONE, i + 1, i + 1, typeList.get(i).getString("val"));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) { //对于每个菜单选项，给予相应的响应事件
                // The chosen title becomes the type filter, and -1 marks a type switch, so
                // loadPage shows the dialog and the reply replaces the list. Any active searchText
                // stays in the query.
                currentType = item.getTitle().toString();
                MessageActivity.this.pageNumber = -1;
                tvMsgTitle.setText(currentType.equals("全部") ? "消息中心" : currentType);
                etSearchKey.setHint("搜索 " + currentType + " 关键字");
                loadPage(1);
                return true;
            }
        });
        popup.show(); //显示这个菜单。
    }

    public void loadTypes() {
        HttpHelper.get(context, typeUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                Message msg = new Message();
                msg.what = CODE_ERROR;
                msg.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        dictionaryJson = response.body().string();
                        JSONObject responseDic = JSON.parseObject(dictionaryJson);
                        // The "list" array of the dictionary reply replaces the type list.
                        typeList = JSON.parseArray(responseDic.getString("list"), JSONObject.class);
                        // A reply without "list" leaves the menu with only "全部".
                        if (typeList == null) {
                            typeList = new ArrayList<JSONObject>();
                        }
                    } catch(Exception ex) {
                        // A parse failure is reported through the handler's error case, as in
                        // loadPage.
                        Message msg = new Message();
                        msg.what = CODE_ERROR;
                        msg.obj = getResources().getString(R.string.LoginTimeoutMsg);
                        handler.sendMessage(msg);
                    }
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }
        });
    }
}
