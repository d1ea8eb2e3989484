/*
 * Robolectric tests that log in under different accounts and open the deal-result, package,
 * statistics and entrust screens. Each test compares what the screens render with figures
 * recomputed here from TradeRoutes.trades(). Lists are read by binding adapter view holders
 * directly through row(), so no layout pass is needed, and every tap goes through click(), which
 * idles the main looper after it. A test that swaps a route with StubServer.route calls
 * TradeRoutes.register() in a finally block, so later steps and later tests get the normal replies
 * again. Expected dates all come from one calendar read when the class loads.
 */
package com.xu.ydjyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.DataSet;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.fragment.MyChart1Fragment;
import com.xu.ydjyapp.fragment.MyChart2Fragment;
import com.xu.ydjyapp.fragment.MyChartFragment;
import com.xu.ydjyapp.fragment.Tongji4Fragment;
import com.xu.ydjyapp.server.StubServer;
import com.xu.ydjyapp.server.TradeRoutes;
import com.xu.ydjyapp.ui.DateRangeDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 11, my deals: 成交结果查询 with trade details, monthly packages, 我的交易统计查询 and the entrusts, per role,
 * against the stand-in server's generated trades.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDealsJobsTest {

    /**
     * JUnit runs this after each test, whether the test passed or failed.
     */
    @After
    public void quiet() throws Exception {
        TestSupport.quiet();
    }

    /**
     * Read once when the class loads, so every test in the class works from the same calendar day.
     */
    private static final Calendar NOW = Calendar.getInstance();
    /**
     * Calendar.MONTH counts from 0, so the +1 gives the month as it appears in titles; January is
     * M = 1.
     */
    private static final int Y = NOW.get(Calendar.YEAR), M = NOW.get(Calendar.MONTH) + 1, D = NOW.get(Calendar.DAY_OF_MONTH);
    /**
     * The letter D followed by the zero-padded year, month and day; for month 3, day 5 that is D +
     * Y + "0305". deals() uses it as a subvariety prefix to select today's day trades.
     */
    private static final String TODAY = String.format("D%04d%02d%02d", Y, M, D);

    // the server's deals of a company on one side whose subvariety id starts with prefix
    private static List<JSONObject> deals(String prefix, String side, String company) {
        // Keeps the server's order of trades. An empty result is possible, and sum() then gives
        // "0.00".
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : TradeRoutes.trades()) {
            // side is "sell" or "buy", which makes the key "sellId" or "buyId"; a trade is kept
            // only when both the prefix and the company match.
            if (d.getString("subvarietyID").startsWith(prefix) && d.getString(side + "Id").equals(company)) {
                list.add(d);
            }
        }
        return list;
    }

    private static String sum(List<JSONObject> deals) {
        // The total is kept in whole cents so that adding many doubles does not drift; each
        // quantity is rounded to cents first. For example, 12.5 and 0.25 give 1250 + 25 = 1275,
        // shown as "12.75".
        long cents = 0;
        for (JSONObject d : deals) {
            cents += Math.round(d.getDoubleValue("quantity") * 100);
        }
        return String.format("%.2f", cents / 100.0);
    }

    // logs in, then lets LoginActivity open MainActivity (not looked at here)
    private static void login(String account, String phone) throws Exception {
        // Polling getNextStartedActivity also takes MainActivity's intent off Robolectric's queue
        // of started activities, so a later next() call sees only the screen the test opened.
        TestSupport.login(account, phone, "123456");
        TestSupport.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
    }

    // a screen's list, once its first page has come
    private static RecyclerView loaded(Activity screen, int id) throws Exception {
        // The RecyclerView sits inside the pull-to-refresh wrapper; an attached adapter is taken
        // as the sign that the first page has been handled.
        RecyclerView list = ((PullToRefreshRecyclerView) screen.findViewById(id)).getRecyclerView();
        TestSupport.until(() -> list.getAdapter() != null);
        return list;
    }

    // the row view the list's adapter makes for a position; further positions rebind it in turn, as recycling does
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int... positions) {
        // The holder is created for the view type of the first position only. With row(rows, 1,
        // 0), position 1 is bound and then position 0 is bound into the same holder, which tests
        // that a rebind clears what the earlier row set.
        RecyclerView.Adapter a = list.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(positions[0]));
        for (int position : positions) {
            a.bindViewHolder(h, position);
        }
        return h.itemView;
    }

    /**
     * Throws ClassCastException if the id does not name a TextView inside v.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // a tap; then the main looper runs, which lets ButterKnife's click guard take the next tap
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails if no activity was started, because intent is then null. The new screen is built from
     * the captured intent, so its extras drive what it loads.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static ResultSearchActivity search() {
        // setup() takes the activity through create, start, resume and making it visible, so its
        // first requests go out here.
        return Robolectric.buildActivity(ResultSearchActivity.class).setup().get();
    }

    // confirms the date dialog just opened with its (start) picker set to a date
    private static void pickDate(int year, int month0, int day) {
        // Expects the most recent dialog to be an AlertDialog that holds a datePickerStart; only
        // that picker is set before confirming.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePickerStart)).updateDate(year, month0, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // a route that fails on the server (HTTP 500)
    private static final StubServer.Route DOWN = req -> {
        throw new IllegalStateException("down");
    };

    // the failure text is shown and the loading dialog is gone
    private static boolean failureShown() {
        // Assumes some dialog has already been shown, because getLatestDialog() would return null
        // and throw otherwise. Callers use it after a screen has opened its loading dialog.
        return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.ServerErrorMsg))
                && !ShadowDialog.getLatestDialog().isShowing();
    }

    // a pull-to-refresh whose reply fails ends the spinner with the failure text
    private static void refreshFails(Activity screen, int id) throws Exception {
        PullToRefreshRecyclerView pull = screen.findViewById(id);
        // Clearing earlier toasts stops an older failure toast from satisfying the wait below.
        ShadowToast.reset();
        TestSupport.pullDown(pull);
        TestSupport.until(() -> failureShown() && !pull.isRefreshing());
    }

    private static void pickItem(int position) {
        // The list picker is the support-library AlertDialog, not the framework one. The position
        // is passed both as the position and as the row id.
        ListView items = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    @Test
    public void todaysResultsChartsAndPackagesThenSellDetail() throws Exception {
        // A selling account; its company id SD0001 is the one the sold trades are filtered by
        // below.
        login("S0001", "13800000002");
        ResultSearchActivity search = search();
        click(search.findViewById(R.id.rl_DayDeal));
        DealResultSearchActivity day = next(search, DealResultSearchActivity.class);
        BarChart bars = day.findViewById(R.id.BarChart_chart);
        // The chart's data arrives asynchronously, so reading the axis before this wait would find
        // no data.
        TestSupport.until(() -> bars.getData() != null);
        View rowView = row(loaded(day, R.id.ptrrv_dealuserlist), 0);
        // Today's trades in which SD0001 is the seller; the row total, the bar height and the
        // detail row count are all checked against this list.
        List<JSONObject> sold = deals(TODAY, "sell", "SD0001");
        assertEquals(String.format("%d年%02d月%02d日 日前交易信息", Y, M, D), day.titleView.getText().toString());
        assertEquals(String.format("%d年%02d月%02d日日前交易", Y, M, D), text(rowView, R.id.tv_daytit));
        assertEquals("成交电量：" + sum(sold), text(rowView, R.id.tv_cjdl));
        View pack = row(loaded(day, R.id.ptrrv_dealpackagelist), 0);
        assertEquals(String.format("%d年%d月%d日打包一", Y, M, D), text(pack, R.id.tv_daytit));
        // The axis is expected to hold seven days with today last, so index 6 is today. Its bar
        // must equal today's sold total from sum().
        assertEquals(D + "日", bars.getXAxis().getFormattedLabel(6));
        assertEquals(Float.parseFloat(sum(sold)), ((BarDataSet) bars.getData().getDataSetByIndex(0)).getEntryForIndex(6).getY(), 0.001);
        CombinedChart ratio = day.findViewById(R.id.Combined_chart);
        // Index 2 of the combined chart's data sets is the one expected to carry the asked-price
        // label.
        assertEquals("申请电价：元/千瓦时", ((DataSet<?>) ratio.getData().getDataSetByIndex(2)).getLabel());

        click(rowView.findViewById(R.id.ll_content));
        SellDealDetailActivity detail = next(day, SellDealDetailActivity.class);
        RecyclerView buyers = loaded(detail, R.id.ptrrv_sellDealdetaillist);
        // The detail list has one buyer row for each trade SD0001 sold today.
        assertEquals(sold.size(), buyers.getAdapter().getItemCount());
        assertEquals(String.format("%s %d年%02d月%02d日日前交易交易信息", sold.get(0).getString("buyName"), Y, M, D),
                text(row(buyers, 0), R.id.tv_daytit));

        // a server error on a pull-to-refresh ends the spinner with the failure text
        StubServer.route("trade/detail", DOWN);
        try {
            refreshFails(detail, R.id.ptrrv_sellDealdetaillist);
        } finally {
            TradeRoutes.register();
        }
    }

    @Test
    public void dailyViewOpenedWithoutRangeShowsPackagesAndABadChartReply() throws Exception {
        login("S0001", "13800000002");
        // An empty object has no total; the screen is expected to report it with the login-timeout
        // text, while the package list, which has its own request, still fills.
        StubServer.route("trade/sell/date", req -> new JSONObject()); // the charts' reply, without a total
        try {
            ResultSearchActivity search = search();
            // Opens the daily view directly with the "day" and "1" arguments and no picked date
            // range.
            DealResultSearchActivity.launch(search, "day", "1");
            DealResultSearchActivity day = next(search, DealResultSearchActivity.class);
            assertEquals(String.format("%d年%d月%d日打包一", Y, M, D), text(row(loaded(day, R.id.ptrrv_dealpackagelist), 0), R.id.tv_daytit));
            TestSupport.until(() -> ShadowToast.showedToast(day.getString(R.string.LoginTimeoutMsg)));
        } finally {
            TradeRoutes.register();
        }
    }

    @Test
    public void customPeriodsEmptyYearAndMonthRangeWithVariety() throws Exception {
        login("G0001", "13800000003");
        ResultSearchActivity search = search();
        ShadowToast.reset();
        // With no period picked, the query must only toast the pick-a-time message.
        click(search.findViewById(R.id.bt_query));
        assertTrue(ShadowToast.showedToast("请选择查询时间！"));
        click(search.findViewById(R.id.tv_selyear));
        pickItem(0); // 2016: no trades
        click(search.findViewById(R.id.bt_query));
        DealResultSearchActivity none = next(search, DealResultSearchActivity.class);
        // The year picked has no trades, so the result list is empty but still gets an adapter.
        assertEquals(0, loaded(none, R.id.ptrrv_dealuserlist).getAdapter().getItemCount());
        assertEquals("2016年 年度交易信息", none.titleView.getText().toString());

        click(search.findViewById(R.id.tv_selmonth));
        // Month 0 is January, so the month range runs from January of this year to the current
        // month.
        pickDate(Y, 0, 1);
        // The sort list is filled by a request; opening the sort picker before it arrives would
        // show no items.
        TestSupport.until(() -> search.sortItems != null);
        click(search.findViewById(R.id.tv_selsort));
        pickItem(1); // 双边协商
        click(search.findViewById(R.id.bt_query));
        DealResultSearchActivity result = next(search, DealResultSearchActivity.class);
        RecyclerView rows = loaded(result, R.id.ptrrv_dealuserlist);
        // When M is 1 the range is a single month and the title shows no second month.
        String title = M == 1 ? String.format("%d年01月 月度交易信息", Y) : String.format("%d年01月－%02d月 月度交易信息", Y, M);
        assertEquals(title, result.titleView.getText().toString());
        // One row per month from January to M; for M = 4 that is 4 rows.
        assertEquals(M, rows.getAdapter().getItemCount());
        View first = row(rows, 0);
        // Row 0 is the current month, the latest in the range.
        assertEquals(String.format("%d年%02d月月度双边交易信息", Y, M), text(first, R.id.tv_daytit));
        // FD0001's bilateral sales for the current month, selected by the subvariety prefix built
        // here.
        assertEquals("成交电量：" + sum(deals(String.format("M%d%02d000102", Y, M), "sell", "FD0001")),
                text(first, R.id.tv_cjdl));

        // a day range over a month's end is taken; an end before the start is refused
        click(search.findViewById(R.id.tv_selday));
        DateRangeDialog range = (DateRangeDialog) ShadowDialog.getLatestDialog();
        // DatePicker-style months are 0-based, so (Y - 1, 2, 31) is 31 March and (Y - 1, 3, 1) is
        // 1 April of last year; the range crosses the month end and the title shows 03月31日 to
        // 04月01日.
        range.setStartDate(Y - 1, 2, 31);
        range.setEndDate(Y - 1, 3, 1);
        click(range.getButton(DialogInterface.BUTTON_POSITIVE));
        click(search.findViewById(R.id.bt_query));
        assertEquals(String.format("%d年03月31日－04月01日 日前交易信息", Y - 1),
                next(search, DealResultSearchActivity.class).titleView.getText().toString());
        click(search.findViewById(R.id.tv_selday));
        range = (DateRangeDialog) ShadowDialog.getLatestDialog();
        // The same two dates swapped: the end is now before the start, and confirming must toast a
        // refusal.
        range.setStartDate(Y - 1, 3, 1);
        range.setEndDate(Y - 1, 2, 31);
        ShadowToast.reset();
        click(range.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(ShadowToast.showedToast("结束时间不能晚于开始时间！"));
    }

    @Test
    public void monthResultOpensBilateralCounterparties() throws Exception {
        // A buying account; its company id YH0001 selects the bought trades below.
        login("U0001", "13800000001");
        ResultSearchActivity search = search();
        click(search.findViewById(R.id.rl_MonthDeal));
        DealResultSearchActivity month = next(search, DealResultSearchActivity.class);
        RecyclerView rows = loaded(month, R.id.ptrrv_dealuserlist);
        // The monthly view is expected to show three rows, with the bilateral one at index 1.
        assertEquals(3, rows.getAdapter().getItemCount());
        View bilateral = row(rows, 1);
        assertEquals(String.format("%d年%02d月月度双边交易信息", Y, M), text(bilateral, R.id.tv_daytit));
        List<JSONObject> bought = deals(String.format("M%d%02d000102", Y, M), "buy", "YH0001");
        assertEquals("成交电量：" + sum(bought), text(bilateral, R.id.tv_cjdl));
        // a row without an arrow opens nothing, also in a view that showed the bilateral row before
        click(row(rows, 1, 0).findViewById(R.id.ll_content));
        assertNull(shadowOf(month).getNextStartedActivity());
        click(bilateral.findViewById(R.id.ll_content));
        BilateralTradeActivity trade = next(month, BilateralTradeActivity.class);
        RecyclerView sellers = loaded(trade, R.id.ptrrv_bilateraltradelist);
        assertEquals(bought.size(), sellers.getAdapter().getItemCount());
        // This assumes the seller list keeps the server's order, so its row 0 is the first trade
        // in the bought list.
        assertEquals(bought.get(0).getString("sellName"), text(row(sellers, 0), R.id.tv_dc));
        assertEquals("成交电量：" + sum(bought.subList(0, 1)), text(row(sellers, 0), R.id.tv_dl));

        // server errors on pull-to-refresh end the spinners with the failure text
        StubServer.route("trade/detail", DOWN);
        StubServer.route("trade/buy/date", DOWN);
        try {
            refreshFails(trade, R.id.ptrrv_bilateraltradelist);
            refreshFails(month, R.id.ptrrv_dealuserlist);
        } finally {
            TradeRoutes.register();
        }
    }

    @Test
    public void monthPackagesFollowThePickedMonthAndShowAllocation() throws Exception {
        login("S0001", "13800000002");
        ResultSearchActivity search = search();
        click(search.findViewById(R.id.rl_MonthPackage));
        DealMonthPackageSearchActivity packages = next(search, DealMonthPackageSearchActivity.class);
        RecyclerView rows = loaded(packages, R.id.ptrrv_dealpackagelist);
        assertEquals(String.format("%d年%d月打包一", Y, M), text(row(rows, 0), R.id.tv_daytit));
        // Cloned so that NOW is left untouched. Calendar.add rolls the year, so in January this
        // gives December of the previous year.
        Calendar before = (Calendar) NOW.clone();
        before.add(Calendar.MONTH, -1);
        int py = before.get(Calendar.YEAR), pm = before.get(Calendar.MONTH) + 1;
        packages.rightImage.performClick();
        // pm is 1-based, so pm - 1 is the picker's 0-based month.
        pickDate(py, pm - 1, 1);
        String first = String.format("%d年%d月打包一", py, pm);
        // Each poll binds row 0 afresh, so the wait ends only when the adapter holds the picked
        // month's packages.
        TestSupport.until(() -> text(row(rows, 0), R.id.tv_daytit).equals(first));
        StubServer.route("commission/find/page", DOWN);
        try {
            refreshFails(packages, R.id.ptrrv_dealpackagelist);
        } finally {
            TradeRoutes.register();
        }

        // This finds the index of the first package whose title ends with the fixed-package
        // marker, assuming the list contains one.
        int fixed = 0;
        while (!text(row(rows, fixed), R.id.tv_daytit).endsWith("固定套餐")) {
            fixed++;
        }
        // The fixed package is bound after row 0 into the same holder; tapping it must open
        // nothing.
        click(row(rows, 0, fixed).findViewById(R.id.ll_content));
        assertNull(shadowOf(packages).getNextStartedActivity());
        View pack = row(rows, 0);
        click(pack.findViewById(R.id.ll_content));
        PackageDetailActivity detail = next(packages, PackageDetailActivity.class);
        RecyclerView members = loaded(detail, R.id.ptrrv_packagedetaillist);
        double total = 0;
        for (int i = 0; i < members.getAdapter().getItemCount(); i++) {
            // Strips the label prefix from each member row and adds up the numbers that remain.
            total += Double.parseDouble(text(row(members, i), R.id.tv_2).substring("终分电量：".length()));
        }
        // The package's total must equal the sum of its members' final amounts, formatted to two
        // decimals.
        assertEquals(text(pack, R.id.tv_cjdl), String.format("成交电量：%.2f", total));
        assertEquals(first, detail.titleView.getText().toString());

        // a server error or a reply without a total on the members' first page ends the loading dialog with the failure text
        for (StubServer.Route bad : Arrays.<StubServer.Route>asList(DOWN, req -> new JSONObject())) {
            StubServer.route("commission/find/deal", bad);
            try {
                ShadowToast.reset();
                // A fresh detail screen is built from the same intent, so each bad reply hits the
                // members' first page.
                Robolectric.buildActivity(PackageDetailActivity.class, detail.getIntent()).setup();
                TestSupport.until(MyDealsJobsTest::failureShown);
            } finally {
                TradeRoutes.register();
            }
        }
    }

    @Test
    public void myStatisticsYearMonthAndThirtyDays() throws Exception {
        login("G0001", "13800000003");
        // The statistics screen is entered directly, with the generating account already logged
        // in.
        Tongji4Activity tongji = Robolectric.buildActivity(Tongji4Activity.class).setup().get();
        ViewPager pager = tongji.findViewById(R.id.viewpager);
        TestSupport.settle(300);
        // Page 2 of the screen's pager is expected to hold Tongji4Fragment, whose child fragments
        // are the year, month and thirty-day tabs.
        pager.setCurrentItem(2);
        List<Fragment> tabs = find(tongji.getSupportFragmentManager().getFragments(), Tongji4Fragment.class)
                .getChildFragmentManager().getFragments();
        View year = find(tabs, MyChartFragment.class).getView(), month = find(tabs, MyChart1Fragment.class).getView();
        View days = find(tabs, MyChart2Fragment.class).getView();
        CombinedChart yearChart = year.findViewById(R.id.barline_chart), dayChart = days.findViewById(R.id.barline_chart);
        PieChart pie = month.findViewById(R.id.pie_chart);
        // The pie must also have entries, because its data object can exist before the month's
        // figures arrive.
        TestSupport.until(() -> yearChart.getData() != null && dayChart.getData() != null
                && pie.getData() != null && pie.getData().getEntryCount() > 0);
        // Label index 11 is December of the current year, and its bar is FD0001's December sales.
        assertEquals(Y + "/12", yearChart.getXAxis().getFormattedLabel(11));
        assertEquals(Float.parseFloat(sum(deals("Y" + Y + "12", "sell", "FD0001"))),
                ((BarDataSet) yearChart.getData().getDataSetByIndex(0)).getEntryForIndex(11).getY(), 0.001);
        assertEquals("月度挂牌", pie.getData().getDataSetByIndex(0).getEntryForIndex(0).getLabel());
        assertEquals(4, ((ViewGroup) month.findViewById(R.id.MyTable)).getChildCount());
        // Thirty daily entries ending today, so index 29 carries today's month and day.
        assertEquals(30, ((DataSet<?>) dayChart.getData().getDataSetByIndex(0)).getEntryCount());
        assertEquals(String.format("%02d-%02d", M, D), dayChart.getXAxis().getFormattedLabel(29));
        assertEquals(31, ((ViewGroup) days.findViewById(R.id.MyTable)).getChildCount()); // heading + 30 days

        // a picked month (January last year) loads its pie, and the picker opens on it again
        click(month.findViewById(R.id.tv_selMonth2));
        // Month 0 picks January of last year; the pie then has three slices.
        pickDate(Y - 1, 0, 1);
        TestSupport.until(() -> text(month, R.id.tv_showMonth2).equals((Y - 1) + "年1月"));
        assertEquals(3, pie.getData().getDataSetByIndex(0).getEntryCount());
        click(month.findViewById(R.id.tv_selMonth2));
        // Reopening the picker must start on the month shown, which is January, index 0.
        assertEquals(0, ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datePickerStart)).getMonth());

        // the view made again, as on coming back from the back stack, keeps its three tabs
        Fragment statistics = find(tongji.getSupportFragmentManager().getFragments(), Tongji4Fragment.class);
        // Detaching and attaching with commitNow destroys and rebuilds the fragment's view
        // synchronously, in the same way as a return from the back stack.
        tongji.getSupportFragmentManager().beginTransaction().detach(statistics).commitNow();
        tongji.getSupportFragmentManager().beginTransaction().attach(statistics).commitNow();
        TestSupport.until(() -> !ShadowDialog.getLatestDialog().isShowing()); // the year tab loads again
        assertEquals(3, ((ViewPager) statistics.getView().findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void leavingMyStatisticsBeforeTheirAnswersCrashesNothing() throws Exception {
        login("G0001", "13800000003");
        // The screen is built, moved to its statistics page so that the chart requests start, and
        // then destroyed. TestSupport.answerAfterLeaving is expected to report an empty list for
        // "trade/sell/date".
        assertEquals(Collections.emptyList(), TestSupport.answerAfterLeaving(() -> {
            ActivityController<Tongji4Activity> c = Robolectric.buildActivity(Tongji4Activity.class).setup();
            ((ViewPager) c.get().findViewById(R.id.viewpager)).setCurrentItem(2);
            return c.pause().stop().destroy();
        }, null, "trade/sell/date"));
    }

    /**
     * Returns the first fragment of the class; an AssertionError names the class when none is
     * present.
     */
    private static Fragment find(List<Fragment> fragments, Class<?> cls) {
        for (Fragment f : fragments) {
            if (cls.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    @Test
    public void usersEntrustingTheBureauAndTheSalesCompany() throws Exception {
        // A bureau-side login; the same activity is then opened under a sales company to check
        // that each role gets its own users.
        login("1001_admin", "机构");
        EntrustInfoActivity bureau = Robolectric.buildActivity(EntrustInfoActivity.class).setup().get();
        RecyclerView users = loaded(bureau, R.id.ptrrv_Entrustlist3);
        assertEquals(3, users.getAdapter().getItemCount());
        assertEquals("用户名称：云南某某建材有限公司", text(row(users, 0), R.id.tv_name));

        // Logging in again switches the role; the entrust screen reuses the same list id for both.
        login("S0001", "13800000002");
        EntrustInfoActivity sales = Robolectric.buildActivity(EntrustInfoActivity.class).setup().get();
        users = loaded(sales, R.id.ptrrv_Entrustlist3);
        assertEquals(3, users.getAdapter().getItemCount());
        assertEquals("委托结束时间：2026-12-31", text(row(users, 0), R.id.tv_3));

        // a server error on the first page ends the loading dialog with the failure text
        StubServer.route("commission/find4", DOWN);
        try {
            ShadowToast.reset();
            Robolectric.buildActivity(EntrustInfoActivity.class).setup();
            TestSupport.until(MyDealsJobsTest::failureShown);
        } finally {
            TradeRoutes.register();
        }
    }

    @Test
    public void userEntrustsInTwoTabs() throws Exception {
        login("U0001", "13800000001");
        UserEntrustInfoActivity entrusts = Robolectric.buildActivity(UserEntrustInfoActivity.class).setup().get();
        // Each tab has its own pull-to-refresh list and its own request, so each is waited on
        // separately.
        RecyclerView bureaus = loaded(entrusts, R.id.ptrrv_Entrustlist1);
        assertEquals(1, bureaus.getAdapter().getItemCount());
        assertEquals("供电局名称：甲供电局", text(row(bureaus, 0), R.id.tv_name));
        RecyclerView companies = loaded(entrusts, R.id.ptrrv_Entrustlist2);
        assertEquals(2, companies.getAdapter().getItemCount());
        assertEquals("售电公司名称：云南某某售电有限公司", text(row(companies, 0), R.id.tv_name));
        assertEquals("委托结束时间：2027-12-31", text(row(companies, 0), R.id.tv_3));
    }

    // pulls a list down as a user does and waits until it is no longer refreshing
    private static void pullDown(Activity screen, int id) throws Exception {
        // Unlike refreshFails, this checks no toast; it only waits for the spinner to stop.
        PullToRefreshRecyclerView pull = screen.findViewById(id);
        TestSupport.pullDown(pull);
        TestSupport.until(() -> !pull.isRefreshing());
    }

    @Test
    public void entrustTabsTellFailedLoadsAndLoadAgain() throws Exception {
        login("U0001", "13800000001");
        String error = RuntimeEnvironment.getApplication().getString(R.string.ServerErrorMsg);
        UserEntrustInfoActivity entrusts;
        // Only the first tab's route is made to throw; the loading dialog may already be gone by
        // the time of the check, which is why null is accepted below.
        StubServer.route("commission/find", req -> {
            throw new IllegalStateException("database down");
        });
        try {
            // a server error on the first load closes the loading dialog and is told
            entrusts = Robolectric.buildActivity(UserEntrustInfoActivity.class).setup().get();
            TestSupport.until(() -> {
                Dialog loading = ShadowDialog.getLatestDialog();
                return ShadowToast.showedToast(error) && (loading == null || !loading.isShowing());
            });
        } finally {
            TradeRoutes.register();
        }
        // pulling down while the server is down stops refreshing in both tabs
        StubServer.stop();
        try {
            pullDown(entrusts, R.id.ptrrv_Entrustlist1);
            pullDown(entrusts, R.id.ptrrv_Entrustlist2);
        } finally {
            TestSupport.server();
        }
        // once it is up again, pulling down shows the list that failed first
        pullDown(entrusts, R.id.ptrrv_Entrustlist1);
        assertEquals(1, loaded(entrusts, R.id.ptrrv_Entrustlist1).getAdapter().getItemCount());
        // an answer without a total is told as a failure too
        StubServer.route("commission/find2", req -> new JSONObject());
        try {
            refreshFails(entrusts, R.id.ptrrv_Entrustlist2);
        } finally {
            TradeRoutes.register();
        }
    }
}
