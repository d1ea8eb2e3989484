/*
 * Drives the home screen, which holds shortcut tiles that open other screens, a paged message list
 * fed from the server, a two-page chart pager and a badge on the message tile. onCreateView
 * registers a local broadcast receiver for the badge. When BaseActivity reports a network, it also
 * sets up the list, requests page 1 and builds the pager. loadMessages posts each response outcome
 * to handler as a message id, and handler then updates the list, currentPage and maxPage. The only
 * other change to currentPage is the increment made by the scroll listener.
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
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jauker.widget.BadgeView;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.BaseActivity;
import com.xu.ydjyapp.MainActivity;
import com.xu.ydjyapp.MessageActivity;
import android.support.v7.widget.DividerItemDecoration;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.RealtimedataActivity;
import com.xu.ydjyapp.Tongji1Activity;
import com.xu.ydjyapp.Tongji2Activity;
import com.xu.ydjyapp.Tongji4Activity;
import com.xu.ydjyapp.adapter.MsgAdapter;
import com.xu.ydjyapp.config.AppConstants;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.util.HttpHelper;
import com.xu.ydjyapp.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexFragment extends Fragment {

    @Bind(R.id.iv_item5)
    protected ImageView iv_item5;
    @Bind(R.id.viewpager1)
    protected ViewPager viewPager1;
    @Bind(R.id.tablayout1)
    protected TabLayout tablayout1;

    /**
     * Pages for viewPager1, filled by setupPager and read by IndexPagerAdapter; index 0 is the
     * monthly chart page and index 1 the daily one.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private IndexPagerAdapter pagerAdapter;

    private PullToRefreshRecyclerView pullRecycler;
    private List<JSONObject> currentList;
    private MsgAdapter msgAdapter = new MsgAdapter(getActivity());
    /**
     * The page the list holds or is fetching: 0 before the first load, 1 after a reset or refresh,
     * and raised by one for each scroll-triggered load.
     */
    private int currentPage = 0;

    /**
     * Both are static, so every IndexFragment instance shares them; totalCount comes from the last
     * parsed response, and handler derives maxPage from it.
     */
    private static int maxPage;
    private static int totalCount;
    /**
     * Rows requested per page; with a total of 5, maxPage is ceil(5 / 2.0) = 3.
     */
    private static final int PAGE_SIZE = 2;
    private static final int STATE_REFRESH = 0;
    private static final int STATE_APPEND = 1;
    private static final int STATE_RESET = 2;


    public List<JSONObject> newRows;
    public String responseBody;
    public JSONObject responseJson;

    private BadgeView badgeView;
    public static final int MSG_REFRESH = 0x00;
    public static final int MSG_PAGE_LOADED = 0x65;
    public static final int MSG_ERROR = 0x66;
    /**
     * Applies results on the thread that constructed the fragment rather than on the HTTP
     * callback's thread. The isAdded check drops results that arrive after the fragment has left
     * its activity.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                // Replaces the list with the new rows and resets paging to page 1 with a fresh
                // maxPage; this case is chosen when the field currentPage is 1 or -1 when the
                // response arrives.
                case MSG_REFRESH:
                    currentList = newRows;
                    msgAdapter.setItems(currentList);
                    msgAdapter.notifyDataSetChanged();
                    pullRecycler.setOnRefreshComplete();
                    pullRecycler.onFinishLoading(true, false);
                    maxPage = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
                    currentPage = 1;
                    break;
                // Appends a later page unless currentPage has passed maxPage. For example, with
                // maxPage 3, a response for page 4 only shows the no-more-data toast and stops the
                // footer with onFinishLoading(false, false).
                case STATE_APPEND:
                    // 上拉分页
                    if (maxPage < currentPage) {
                        ToastUtils.showToastRes(getActivity(),R.string.nomoredata);
                        pullRecycler.onFinishLoading(false, false);
                    } else {
                        currentList.addAll(newRows);
                        msgAdapter.setItems(currentList);
                        msgAdapter.notifyDataSetChanged();
                        pullRecycler.onFinishLoading(true, false);
                    }
                    break;
                // The first-load path (currentPage still 0). Besides replacing the rows, it
                // attaches msgAdapter to the recycler, which the other cases rely on having
                // happened.
                case STATE_RESET:
                    currentList = newRows;
                    msgAdapter.setItems(currentList);
                    pullRecycler.setAdapter(msgAdapter);
                    pullRecycler.onFinishLoading(true, false);
                    maxPage = (int) Math.ceil(totalCount / (double) PAGE_SIZE);
                    currentPage = 1;
                    break;
                case MSG_ERROR:
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                    // A failed page ends the footer and is asked for again by the next scroll.
                    pullRecycler.onFinishLoading(true, false);
                    // arg1 is the page that failed, and only a page beyond 1 that is still current
                    // is stepped back. A failed page 3 returns currentPage to 2, so the next
                    // scroll asks for page 3 again; a failed first load leaves currentPage
                    // unchanged.
                    if (msg.arg1 > 1 && msg.arg1 == currentPage) {
                        currentPage--;
                    }
                    break;
            }
        }
    };

    /**
     * A positive num extra sets the badge text to empty. Zero, a negative count or a missing extra
     * sets it to null.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int num = intent.getIntExtra("num", 0);
            badgeView.setTextSize(6);
            if (num > 0) {
                // 提示有新消息了
                badgeView.setText("");
            } else {
                badgeView.setText(null);
            }
        }
    };
    private LayoutInflater inflater;
    private LocalBroadcastManager broadcastManager;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_index, container, false);
        // Binding must come before the badge setup below, which anchors the badge to the bound
        // iv_item5.
        ButterKnife.bind(this, view);
        registerReceiver();

        badgeView = new BadgeView(getActivity());
        badgeView.setTargetView(iv_item5);

        //消息盒子
        pullRecycler = (PullToRefreshRecyclerView) view.findViewById(R.id.ptrrv_msglist);
        // Without a network, the list setup, the first request and the pager are all skipped, and
        // the view is returned with them unset.
        if (BaseActivity.networkAvailable) {
            initRecycler();
            // Requests page 1 while the field currentPage is still 0, so the response takes the
            // STATE_RESET path that attaches the adapter.
            loadMessages(1);
            setupPager();
        }

        return view;
    }


    @OnClick(R.id.rl_item1)
    void doItem1() {
        startActivity(new Intent(getActivity(), Tongji1Activity.class));
    }

    @OnClick(R.id.rl_item2)
    void doItem2() {
        startActivity(new Intent(getActivity(), Tongji2Activity.class));
    }

    @OnClick(R.id.rl_item3)
    void doItem3() {
        // Users without a company code are asked to log in; the rest need a sales or plant role
        // to open this screen.
        if (!CurrentUser.getInstance().hasCompanyCode()) {
            ((MainActivity) getActivity()).showLoginDialog();
        } else {
            if (CurrentUser.getInstance().isSalesOrPlant()) {
                startActivity(new Intent(getActivity(), Tongji4Activity.class));
            } else {
                ToastUtils.showToastRes(getActivity(), R.string.nomoreinfo);
            }
        }
    }

    @OnClick(R.id.rl_item5)
    void doItem5() {
        // Opens the full message list. When AppConstants.defaultFlag is "2", it also clears the
        // badge here and broadcasts a zero count to the rest of the app.
        MessageActivity.start(getActivity(), "全部");

        if (AppConstants.defaultFlag.equals("2")) {
            badgeView.setText(null);
            clearMessageCount();
        }
    }

    @OnClick(R.id.rl_item6)
    void doItem6() {
        MessageActivity.start(getActivity(), "公告通知");
    }

    @OnClick(R.id.rl_item7)
    void doItem7() {
        MessageActivity.start(getActivity(), "市场简报");
    }

    /**
     * Like doItem3, this casts the host activity to MainActivity, so the fragment must be hosted
     * by one.
     */
    @OnClick(R.id.rl_item8)
    void doItem8() {
        ((MainActivity) getActivity()).Service();
    }

    @OnClick(R.id.rl_item9)
    void doItem9() {
        startActivity(new Intent(getActivity(), RealtimedataActivity.class));
    }


    private void setupPager() {
        Fragment monthPage = new Index_PageFragment();
        Fragment dayPage = new Index_Page1Fragment();

        // Clearing first keeps the list at exactly two pages if setupPager runs again for a new
        // view.
        fragments.clear();
        fragments.add(monthPage);
        fragments.add(dayPage);

        pagerAdapter = new IndexPagerAdapter(getChildFragmentManager());
        viewPager1.setAdapter(pagerAdapter);
        // Tabs are built from the adapter, whose getPageTitle returns null, so they get no title
        // text from it.
        tablayout1.setupWithViewPager(viewPager1);
    }

    @OnClick(R.id.tvMore)
    void doMore() {
        MessageActivity.start(getActivity(), "全部");
    }

    private void initRecycler() {
        pullRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Each scroll-to-end raises currentPage before requesting that page, so the field already
        // holds the new page when the response is routed.
        pullRecycler.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                currentPage += 1;
                loadMessages(currentPage);
            }
        });

        pullRecycler.getRecyclerView().addItemDecoration(new DividerItemDecoration(
                getActivity(), LinearLayoutManager.VERTICAL));
    }

    /**
     * 获取消息列表
     */
    public void loadMessages(int currentPage) {

        // The user decides the endpoint: with a company code the request goes to the message
        // search path with an empty ispublic filter, otherwise to the login message path.
        Map<String, String> params = new HashMap<String, String>();
        String path;

        if (CurrentUser.getInstance().hasCompanyCode()) {
            path = "post/message/find?";
            params.put("ispublic", "");
        } else {
            path = "login/msg?";
        }

        params.put("pageNumber", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(PAGE_SIZE));

        // Inside this callback, currentPage is the method's parameter (the page asked for), while
        // IndexFragment.this.currentPage is the field; the response is routed by the field's value
        // when it arrives.
        HttpHelper.getWithParams(getContext(), path, params, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        responseBody = response.body().string();
                        responseJson = JSON.parseObject(responseBody);
                        // A missing or non-numeric total throws here and is reported as a failure.
                        totalCount = Integer.parseInt(responseJson.getString("total"));

                        if (totalCount >= 0) {
                            newRows = JSON.parseArray(responseJson.getString("rows"), JSONObject.class);
                            // A field value of 0 means first load (STATE_RESET), 1 or -1 means
                            // refresh (MSG_REFRESH), and anything else means an appended page
                            // (STATE_APPEND). A negative total posts nothing.
                            if (IndexFragment.this.currentPage == 0) {
                                handler.sendEmptyMessageDelayed(STATE_RESET, 0);
                            } else if (IndexFragment.this.currentPage == 1 || IndexFragment.this.currentPage == -1) {
                                handler.sendEmptyMessageDelayed(MSG_REFRESH, 0);
                            } else {
                                handler.sendEmptyMessageDelayed(STATE_APPEND, 0);
                            }
                        }

                    } catch (Exception ex) {
                        // Parse failures are wrapped and passed to onFailure, so they show the
                        // same server error toast as a network failure.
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
            public void onFailure(Call call, IOException ex) {
                // getResources needs an attached fragment, so a detached one returns before
                // building the error message.
                if (!isAdded()) {
                    return;
                }
                Message message = new Message();
                message.what = MSG_ERROR;
                message.arg1 = currentPage;
                message.obj = getResources().getString(R.string.ServerErrorMsg);
                handler.sendMessage(message);
            }
        });
    }


    /**
     * Serves pages straight from fragments. FragmentPagerAdapter keeps created pages in the child
     * manager and calls getItem only for positions it does not hold yet.
     */
    class IndexPagerAdapter extends FragmentPagerAdapter {
        public IndexPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * Listens for message-count broadcasts sent within the app, which update the badge, until
     * onDestroyView.
     */
    private void registerReceiver() {
        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BroadcastReceiver.MessageCount");
        broadcastManager.registerReceiver(receiver, intentFilter);
    }

    /**
     * Undoes the registerReceiver call made in onCreateView, so broadcasts stop reaching a badge
     * whose view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * 清除消息数， 发送清除消息广播
     */
    protected void clearMessageCount() {
        // Sends on a different action from the one registerReceiver listens for, so this
        // fragment's own badge receiver does not handle it.
        Intent intent = new Intent("BroadcastReceiver.ClearMessageCount");
        intent.putExtra("num", 0);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}
