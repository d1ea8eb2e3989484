/*
 * Checks the market statistics screens under Robolectric against the replies of the server the app
 * calls. Each test starts Tongji1Activity or Tongji2Activity, or a bare FragmentActivity hosting
 * one fragment, and waits for a pager page to draw. It then compares chart entries, table cells
 * and list rows with JSON the test fetches itself from the same URLs. Most expected values are
 * read from the server and from today's date rather than written in. Tests that replace a route or
 * stop the server restore it in a finally block with MarketRoutes.register or TestSupport.server,
 * because routes are shared by all tests.
 */
package com.xu.ydjyapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CandleStickChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.fragment.Deal1Fragment;
import com.xu.ydjyapp.fragment.Deal2Fragment;
import com.xu.ydjyapp.fragment.Deal3Fragment;
import com.xu.ydjyapp.fragment.DealFragment;
import com.xu.ydjyapp.fragment.Register1Fragment;
import com.xu.ydjyapp.fragment.Register2Fragment;
import com.xu.ydjyapp.fragment.Register3Fragment;
import com.xu.ydjyapp.fragment.Register4Fragment;
import com.xu.ydjyapp.fragment.RegisterFragment;
import com.xu.ydjyapp.fragment.Tongji3Fragment;
import com.xu.ydjyapp.server.MarketRoutes;
import com.xu.ydjyapp.server.StubServer;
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

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: 全网交易统计数据 (Tongji1Activity) and 市场主体注册数据 (Tongji2Activity) as the home and service tabs start
 * them, and Tongji3Fragment and Deal2Fragment in a plain activity, checked against the stand-in server's records.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest {

    /**
     * Runs TestSupport.quiet after each test.
     */
    @After
    public void quiet() throws Exception {
        TestSupport.quiet();
    }

    /**
     * Ids of the six cells in a table row, indexed by the column number that cell() takes.
     */
    private static final int[] CELLS = {R.id.list_0, R.id.list_1, R.id.list_2, R.id.list_3, R.id.list_4, R.id.list_5};

    /** The server's answer, for the expected values. */
    private static JSONObject server(String query) throws Exception {
        // Uses the app's own base_url string, so the expected JSON comes from the same server the
        // screens query.
        String base = RuntimeEnvironment.getApplication().getString(R.string.base_url);
        // Try-with-resources closes the response. A body that is not JSON makes parseObject throw.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(base + query).build()).execute()) {
            return JSON.parseObject(r.body().string());
        }
    }

    private static String format(String pattern, Calendar c) {
        // A new SimpleDateFormat on each call, in the default locale and time zone, like the
        // Calendar.getInstance values passed in.
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    /** Starts the activity without extras, as the home and service tabs do. */
    private static FragmentActivity start(Class<? extends FragmentActivity> activity) {
        TestSupport.guest();
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** Shows tab i of the activity's pager and returns its page once it has drawn its first answer. */
    private static <T extends Fragment> T tab(FragmentActivity a, int i, Class<T> page) throws Exception {
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(i);
        // The pager lives inside the fragment in fl_content, so its pages are that fragment's
        // children. The page is found by class, not by index.
        Fragment host = a.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                View table = f.getView().findViewById(R.id.MyTable);
                // A page with MyTable is ready once the table has rows. A page without one, such
                // as the company lists, is ready once tvCount starts with '[', as in the [合计：N家]
                // text checked later.
                TestSupport.until(() -> table == null ? text(f, R.id.tvCount).startsWith("[") : ((ViewGroup) table).getChildCount() > 0);
                return page.cast(f);
            }
        }
        // Reached when no child page has the asked class.
        throw new AssertionError(page + " is not a tab");
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static LinearLayout table(Fragment f) {
        return f.getView().findViewById(R.id.MyTable);
    }

    /**
     * Row 0 is the header, so callers start at row 1. For example, 12 months give 14 children: the
     * header, 12 data rows and the total.
     */
    private static String cell(Fragment f, int row, int column) {
        return ((TextView) table(f).getChildAt(row).findViewById(CELLS[column])).getText().toString();
    }

    private static DataSet<?> set(Chart<?> chart, int i) {
        // The cast gives access to getEntryForIndex. In the combined charts, index 0 is the
        // quantity bars and index 1 is the price line.
        return (DataSet<?>) chart.getData().getDataSetByIndex(i);
    }

    private static RecyclerView list(Fragment f) {
        // The pull-to-refresh view wraps a RecyclerView, and the tests scroll and read rows on
        // that inner view.
        return ((PullToRefreshRecyclerView) f.getView().findViewById(R.id.ptrrv_sellCompanylist)).getRecyclerView();
    }

    private static String rowName(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        // Returns an empty string while the row is not laid out, so until() keeps waiting instead
        // of failing on null.
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.tv_tit)).getText().toString();
    }

    private static AlertDialog confirm(AlertDialog dialog) {
        // Clicking the positive button runs the dialog's confirm listener. The dialog is returned
        // so the caller can keep using it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void monthlySummaryShowsTwelveMonthsUpToNextMonth() throws Exception {
        DealFragment f = tab(start(Tongji1Activity.class), 0, DealFragment.class);
        // next month: January of the next year when run in December
        Calendar c = Calendar.getInstance();
        // The end is next month and the start 11 months before it, 12 months in all. For example,
        // run in June, the window runs from last August to next July.
        c.add(Calendar.MONTH, 1);
        String end = format("yyyyMM", c);
        c.add(Calendar.MONTH, -11);
        // types=合计 asks for the monthly total. The reply must hold exactly 12 rows, oldest first,
        // because chart index i is compared with row i.
        JSONArray rows = server("first/page/month?types=合计&sdate=" + format("yyyyMM", c) + "&edate=" + end).getJSONArray("rows");
        assertEquals(12, rows.size());
        CombinedChart chart = f.getView().findViewById(R.id.barline_chart);
        for (int i = 0; i < 12; i++) {
            assertEquals(rows.getJSONObject(i).getFloatValue("quantity"), set(chart, 0).getEntryForIndex(i).getY(), 0f);
            assertEquals(rows.getJSONObject(i).getFloatValue("price"), set(chart, 1).getEntryForIndex(i).getY(), 0f);
        }
        // The last x label is year/month without a leading zero: 202507 gives 2025/7, because
        // parseInt drops the zero.
        assertEquals(end.substring(0, 4) + "/" + Integer.parseInt(end.substring(4)), chart.getXAxis().getFormattedLabel(11));
        // newest month first, then the total
        assertEquals(14, table(f).getChildCount());
        // Table row 1 is the newest month, so its price is that of server row 11. Row 13 is the
        // total line.
        assertEquals(end.substring(0, 4) + "-" + Integer.parseInt(end.substring(4)), cell(f, 1, 1));
        assertEquals(rows.getJSONObject(11).getString("price"), cell(f, 1, 3));
        assertEquals("合计", cell(f, 13, 1));
    }

    @Test
    public void monthlySummaryRangeIsCutToTwelveMonths() throws Exception {
        DealFragment f = tab(start(Tongji1Activity.class), 0, DealFragment.class);
        // Opens the month-range dialog of the summary tab.
        f.getView().findViewById(R.id.tv_selMonth1).performClick();
        DateRangeDialog dialog = (DateRangeDialog) ShadowDialog.getLatestDialog();
        // the pickers open on the months shown
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 1);
        // DatePicker months count from 0, hence the +1 before formatting as yyyyMM.
        assertEquals(format("yyyyMM", c), String.format("%d%02d", dialog.getEndPicker().getYear(), dialog.getEndPicker().getMonth() + 1));
        c.add(Calendar.MONTH, -11);
        assertEquals(format("yyyyMM", c), String.format("%d%02d", dialog.getStartPicker().getYear(), dialog.getStartPicker().getMonth() + 1));
        // 2024-1 .. 2025-6 is 18 months: the end stays and the start moves to 2024-7
        dialog.setStartDate(2024, 0, 1);
        // Month index 5 is June, because DatePicker months count from 0.
        dialog.setEndDate(2025, 5, 1);
        // Clears the toast record so showedToast below can only match a toast raised by this
        // confirm.
        ShadowToast.reset();
        confirm(dialog);
        // Row 1 showing 2025-6 means the table has been redrawn for the new range.
        TestSupport.until(() -> cell(f, 1, 1).equals("2025-6"));
        assertTrue(ShadowToast.showedToast("查询日期范围最多为12个月"));
        // The expected rows are the 12 months ending at the picked end, 202407 to 202506.
        JSONArray rows = server("first/page/month?types=合计&sdate=202407&edate=202506").getJSONArray("rows");
        CombinedChart chart = f.getView().findViewById(R.id.barline_chart);
        assertEquals(12, set(chart, 0).getEntryCount());
        assertEquals("2024/7", chart.getXAxis().getFormattedLabel(0));
        assertEquals(rows.getJSONObject(0).getFloatValue("quantity"), set(chart, 0).getEntryForIndex(0).getY(), 0f);
        // Row 12 is the oldest of the 12 months, just above the total line.
        assertEquals("2024-7", cell(f, 12, 1));
    }

    @Test
    public void monthMixShowsEveryTypeOfThePickedMonth() throws Exception {
        Deal1Fragment f = tab(start(Tongji1Activity.class), 1, Deal1Fragment.class);
        // the latest month without 挂牌交易: three types, all of them shown
        Calendar c = Calendar.getInstance();
        JSONArray rows;
        do {
            c.add(Calendar.MONTH, -1);
            String month = format("yyyyMM", c);
            rows = server("first/page/month?types=&sdate=" + month + "&edate=" + month).getJSONArray("rows");
        } while (rows.size() == 4);
        f.getView().findViewById(R.id.tv_selMonth2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePickerStart)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
        confirm(dialog);
        String title = c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月";
        // The title has no leading zero on the month; for example, month index 2 gives 3月.
        TestSupport.until(() -> text(f, R.id.tv_showMonth2).equals(title));
        PieChart pie = f.getView().findViewById(R.id.pie_chart);
        assertEquals(rows.size(), set(pie, 0).getEntryCount());
        for (int i = 0; i < rows.size(); i++) {
            PieEntry slice = (PieEntry) set(pie, 0).getEntryForIndex(i);
            assertEquals(rows.getJSONObject(i).getString("types"), slice.getLabel());
            assertEquals(rows.getJSONObject(i).getFloatValue("quantity"), slice.getY(), 0f);
            // Table row i+1 shows row i's quantity string exactly as served, in column 2.
            assertEquals(rows.getJSONObject(i).getString("quantity"), cell(f, i + 1, 2));
        }
        // The total line follows directly after the type rows.
        assertEquals("合计", cell(f, rows.size() + 1, 1));
        // the picker opens again on the month picked
        f.getView().findViewById(R.id.tv_selMonth2).performClick();
        DatePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.datePickerStart);
        // Reopening the picker shows the month picked before, not the current month.
        assertEquals(c.get(Calendar.MONTH), picker.getMonth());
    }

    @Test
    public void dayAheadShowsCandlesForThirtyDays() throws Exception {
        Deal3Fragment f = tab(start(Tongji1Activity.class), 2, Deal3Fragment.class);
        // The window is today and the 29 days before it, 30 days in all, which matches
        // pageSize=30.
        Calendar c = Calendar.getInstance();
        String end = format("yyyyMMdd", c);
        c.add(Calendar.DATE, -29);
        JSONArray rows = server("first/page/day?pageSize=30&sdate=" + format("yyyyMMdd", c) + "&edate=" + end).getJSONArray("rows");
        assertEquals(30, rows.size());
        CandleStickChart chart = f.getView().findViewById(R.id.candle_chart);
        double sum = 0;
        for (int i = 0; i < 30; i++) {
            JSONObject row = rows.getJSONObject(i);
            // Each candle takes high from hprice, low from lprice, open from yprice and close from
            // price.
            CandleEntry candle = (CandleEntry) set(chart, 0).getEntryForIndex(i);
            assertEquals(row.getFloatValue("hprice"), candle.getHigh(), 0f);
            assertEquals(row.getFloatValue("lprice"), candle.getLow(), 0f);
            assertEquals(row.getFloatValue("yprice"), candle.getOpen(), 0f);
            assertEquals(row.getFloatValue("price"), candle.getClose(), 0f);
            sum += row.getFloatValue("quantity");
        }
        // Table row 1 is today, written as yyyy-MM-dd, while the server lists today last, at index
        // 29.
        assertEquals(end.substring(0, 4) + "-" + end.substring(4, 6) + "-" + end.substring(6), cell(f, 1, 1));
        assertEquals(rows.getJSONObject(29).getString("price"), cell(f, 1, 4));
        // Row 31 comes after the header and the 30 days and is the total. Its quantity is the sum
        // with two decimals; for example, 1.5 and 2.25 give 3.75.
        assertEquals(new DecimalFormat("0.00").format(sum), cell(f, 31, 2));
    }

    @Test
    public void replyWithoutRowsShowsNoData() throws Exception {
        // The server is started before its routes are replaced. The empty replies below carry no
        // rows key at all.
        TestSupport.server();
        StubServer.route("first/page/month", req -> new JSONObject());
        StubServer.route("first/page/day", req -> new JSONObject());
        try {
            FragmentActivity a = start(Tongji1Activity.class);
            // Without rows, a table holds only the total line, so row 1 already reads 合计.
            assertEquals("合计", cell(tab(a, 1, Deal1Fragment.class), 1, 1));
            assertEquals("合计", cell(tab(a, 2, Deal3Fragment.class), 1, 1));
        } finally {
            MarketRoutes.register();
        }
    }

    @Test
    public void plantCountAndCapacityByType() throws Exception {
        FragmentActivity a = start(Tongji2Activity.class);
        RegisterFragment count = tab(a, 0, RegisterFragment.class);
        Register1Fragment capacity = tab(a, 1, Register1Fragment.class);
        // Plant types come in the same order the charts draw them, so index i in every chart is
        // server row i.
        JSONArray rows = server("first/page/market").getJSONArray("rows");
        BarChart countBars = count.getView().findViewById(R.id.bar_Chart1);
        BarChart capacityBars = capacity.getView().findViewById(R.id.bar_Chart2);
        PieChart capacityPie = capacity.getView().findViewById(R.id.pie_chart2);
        int plants = 0;
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(rows.getJSONObject(i).getFloatValue("num"), set(countBars, 0).getEntryForIndex(i).getY(), 0f);
            assertEquals(rows.getJSONObject(i).getFloatValue("capacity"), set(capacityBars, 0).getEntryForIndex(i).getY(), 0f);
            assertEquals(rows.getJSONObject(i).getFloatValue("capacity"), set(capacityPie, 0).getEntryForIndex(i).getY(), 0f);
            plants += rows.getJSONObject(i).getIntValue("num");
        }
        // The labels 水电 at index 0 and 光伏电 at slice 3 depend on the order of the served data.
        assertEquals("水电", countBars.getXAxis().getFormattedLabel(0));
        assertEquals("光伏电", ((PieEntry) set(capacityPie, 0).getEntryForIndex(3)).getLabel());
        // The count tab's total line sums num over all types.
        assertEquals(String.valueOf(plants), cell(count, rows.size() + 1, 2));
        // The capacity table's first data row shows the first type's capacity text as served.
        assertEquals(rows.getJSONObject(0).getString("capacity"), cell(capacity, 1, 2));
    }

    @Test
    public void registeredUsersByArea() throws Exception {
        Register2Fragment f = tab(start(Tongji2Activity.class), 2, Register2Fragment.class);
        JSONArray rows = server("first/page/area").getJSONArray("rows");
        BarChart bars = f.getView().findViewById(R.id.bar_Chart3);
        int users = 0;
        for (int i = 0; i < rows.size(); i++) {
            // The bar chart draws areas in reverse order: x index i is server row size-1-i. For
            // example, with 5 rows, index 0 is row 4.
            JSONObject row = rows.getJSONObject(rows.size() - 1 - i);
            assertEquals(row.getString("areaname"), bars.getXAxis().getFormattedLabel(i));
            assertEquals(row.getFloatValue("num"), set(bars, 0).getEntryForIndex(i).getY(), 0f);
            users += row.getIntValue("num");
        }
        // In this tab, row 1 holds the total, above the area rows.
        assertEquals(String.valueOf(users), cell(f, 1, 2));
    }

    @Test
    public void registrationTabsShowAnAnswerWithoutRowsAsNone() throws Exception {
        StubServer.route("first/page/market", req -> new JSONObject());
        StubServer.route("first/page/area", req -> new JSONObject());
        try {
            FragmentActivity a = start(Tongji2Activity.class);
            // Without rows, each tab still draws a total line: counts as 0 and capacity as 0.00.
            assertEquals("0", cell(tab(a, 0, RegisterFragment.class), 1, 2));
            assertEquals("0.00", cell(tab(a, 1, Register1Fragment.class), 1, 2));
            assertEquals("0", cell(tab(a, 2, Register2Fragment.class), 1, 2));
        } finally {
            MarketRoutes.register();
        }
    }

    @Test
    public void leavingRegistrationDataBeforeItsAnswersCrashesNothing() throws Exception {
        TestSupport.guest();
        // The lambda switches to tab 3, so the sales list also asks first/page/sell, then pauses,
        // stops and destroys the activity. The helper must return an empty list.
        assertEquals(Collections.emptyList(), TestSupport.answerAfterLeaving(() -> {
            ActivityController<Tongji2Activity> c = Robolectric.buildActivity(Tongji2Activity.class).setup();
            ((ViewPager) c.get().findViewById(R.id.viewpager)).setCurrentItem(3);
            return c.pause().stop().destroy();
        }, null, "first/page/market", "first/page/area", "first/page/sell"));
    }

    @Test
    public void salesCompaniesPageAndSortByCredit() throws Exception {
        Register3Fragment f = tab(start(Tongji2Activity.class), 3, Register3Fragment.class);
        // Page 1 holds 15 rows, while total counts every company, not only this page.
        JSONObject all = server("first/page/sell?pageNumber=1&pageSize=15");
        assertEquals("[合计：" + all.getIntValue("total") + "家]", text(f, R.id.tvCount));
        RecyclerView list = list(f);
        TestSupport.settle(100);
        assertEquals(15, list.getAdapter().getItemCount());
        // scrolling to the end loads page 2
        list.scrollToPosition(14);
        // Waits until every company is in the adapter once the end of page 1 has been reached.
        TestSupport.until(() -> list.getAdapter().getItemCount() == all.getIntValue("total"));
        // 信用等级排序 toggles the order, starting again at page 1
        list.scrollToPosition(0);
        f.getView().findViewById(R.id.tvCredit).performClick();
        JSONArray desc = server("first/page/sell?sort=creditRatingSort&order=desc&pageNumber=1&pageSize=15").getJSONArray("rows");
        // Rows are numbered from 1, shown as "1. name".
        TestSupport.until(() -> rowName(list, 0).equals("1. " + desc.getJSONObject(0).getString("name")));
        // The first click sorts in descending order, and the label gets ↑.
        assertEquals("信用等级排序 ↑", text(f, R.id.tvCredit));
        // The sorted list starts again with a single page of 15 rows.
        assertEquals(15, list.getAdapter().getItemCount());
        // A second click switches to ascending order.
        f.getView().findViewById(R.id.tvCredit).performClick();
        JSONArray asc = server("first/page/sell?sort=creditRatingSort&order=asc&pageNumber=1&pageSize=15").getJSONArray("rows");
        TestSupport.until(() -> rowName(list, 0).equals("1. " + asc.getJSONObject(0).getString("name")));
    }

    @Test
    public void salesCompanyListServerErrorClosesTheDialog() throws Exception {
        ViewPager pager;
        // Every request to the sales list fails.
        StubServer.route("first/page/sell", req -> {
            throw new IllegalStateException("database down");
        });
        try {
            ShadowToast.reset();
            pager = start(Tongji2Activity.class).findViewById(R.id.viewpager);
            // Showing tab 3 starts the first page request.
            pager.setCurrentItem(3);
            String error = RuntimeEnvironment.getApplication().getString(R.string.ServerErrorMsg);
            // The failure must both show the error text and close the loading dialog.
            TestSupport.until(() -> ShadowToast.showedToast(error));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restored before the pull-down, so the refresh gets the real list.
            MarketRoutes.register();
        }
        // pulling down then shows the first page
        PullToRefreshRecyclerView pull = ((FragmentPagerAdapter) pager.getAdapter()).getItem(3).getView().findViewById(R.id.ptrrv_sellCompanylist);
        TestSupport.pullDown(pull);
        TestSupport.until(() -> pull.getRecyclerView().getAdapter() != null && pull.getRecyclerView().getAdapter().getItemCount() == 15);
        // The refresh indicator is cleared once the page has arrived.
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void salesCompanyPageThatFailedIsAskedForAgain() throws Exception {
        Register3Fragment f = tab(start(Tongji2Activity.class), 3, Register3Fragment.class);
        JSONObject all = server("first/page/sell?pageNumber=1&pageSize=15");
        RecyclerView list = list(f);
        TestSupport.settle(100);
        // Stopping the server makes the page-2 request fail while page 1 stays shown.
        StubServer.stop();
        try {
            ShadowToast.reset();
            list.scrollToPosition(14);
            String error = RuntimeEnvironment.getApplication().getString(R.string.ServerErrorMsg);
            TestSupport.until(() -> ShadowToast.showedToast(error));
        } finally {
            // Restarts the server before any further request.
            TestSupport.server();
        }
        list.scrollToPosition(0);
        // Lets pending main-looper work run, so the next scroll to the end is seen as a new
        // approach to the end.
        TestSupport.settle(0);
        list.scrollToPosition(14);
        // The count reaching the total shows that the failed page 2 was asked for again rather
        // than skipped.
        TestSupport.until(() -> list.getAdapter().getItemCount() == all.getIntValue("total"));
    }

    @Test
    public void depositCompanyDetailShowsCreditPhoneAndWeb() throws Exception {
        Register4Fragment f = tab(start(Tongji2Activity.class), 4, Register4Fragment.class);
        JSONArray rows = server("first/page/sell?deposit=1&pageNumber=1&pageSize=15").getJSONArray("rows");
        assertEquals("[合计：" + rows.size() + "家]", text(f, R.id.tvCount));
        // SD0002 keeps its web address with "http://"
        RecyclerView list = list(f);
        // Row 1 is the second deposit company.
        TestSupport.until(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The detail is read by the row's id, and the credit history by the detail's id.
        JSONObject detail = server("first/page/sell/get?id=" + rows.getJSONObject(1).getString("id"));
        JSONArray credit = server("first/page/sell/credit?ssid=" + detail.getString("id")).getJSONArray("rows");
        // The dialog fills its list asynchronously, so the wait covers the dialog, its list and
        // the list's adapter.
        TestSupport.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.rv_list) != null
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv_list)).getAdapter() != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(detail.getString("name"), ((TextView) dialog.findViewById(R.id.tv_1)).getText().toString());
        RecyclerView history = dialog.findViewById(R.id.rv_list);
        TestSupport.until(() -> history.findViewHolderForAdapterPosition(0) != null);
        assertEquals(credit.size(), history.getAdapter().getItemCount());
        // Each credit row shows its dates value with 季度 appended.
        assertEquals(credit.getJSONObject(0).getString("dates") + "季度",
                ((TextView) history.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_1)).getText().toString());
        dialog.findViewById(R.id.tv_4).performClick();
        // tv_4 starts an ACTION_CALL intent with tel: followed by the phone.
        Intent call = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + detail.getString("phone"), call.getDataString());
        dialog.findViewById(R.id.tv_5).performClick();
        assertEquals("http://" + detail.getString("web").replace("http://", ""),
                shadowOf(f.getActivity()).getNextStartedActivity().getDataString());
    }

    @Test
    public void depositCompaniesSortedBeforeTheFirstAnswerAreShown() throws Exception {
        TestSupport.guest();
        JSONObject plain = server("first/page/sell?deposit=1&pageNumber=1&pageSize=15");
        // The expected answers are fetched before the route is replaced.
        JSONObject desc = server("first/page/sell?deposit=1&sort=creditRatingSort&order=desc&pageNumber=1&pageSize=15");
        // the first page is answered once the sorted one is asked for, which is answered just after it
        CountDownLatch sorted = new CountDownLatch(1);
        StubServer.route("first/page/sell", req -> {
            if (req.param("sort") == null) {
                sorted.await(5, TimeUnit.SECONDS);
                return plain;
            }
            sorted.countDown();
            // The unsorted request returns as soon as the count drops, and the sleep makes the
            // sorted answer arrive 300 ms later. The list must still end up showing only the
            // sorted rows.
            Thread.sleep(300);
            return desc;
        });
        try {
            FragmentActivity a = start(Tongji2Activity.class);
            ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(4);
            Fragment f = null;
            for (Fragment page : a.getSupportFragmentManager().findFragmentById(R.id.fl_content).getChildFragmentManager().getFragments()) {
                // Keeps the last Register4Fragment among the pager's children. f stays null only
                // if no child has that class.
                f = page instanceof Register4Fragment ? page : f;
            }
            // Sorting is asked before the first page arrives, since the unsorted reply is held
            // until this request comes in.
            f.getView().findViewById(R.id.tvCredit).performClick();
            RecyclerView list = list(f);
            TestSupport.until(() -> rowName(list, 0).equals("1. " + desc.getJSONArray("rows").getJSONObject(0).getString("name")));
            // The item count equals the sorted page alone, so the earlier unsorted rows were not
            // kept alongside it.
            assertEquals(desc.getJSONArray("rows").size(), list.getAdapter().getItemCount());
        } finally {
            MarketRoutes.register();
        }
    }

    @Test
    public void salesCompanyListHostedInAnActivity() throws Exception {
        FragmentActivity a = start(FragmentActivity.class);
        Tongji3Fragment f = new Tongji3Fragment();
        // commitNow attaches the fragment synchronously, so its view exists on the next line.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        JSONArray rows = server("first/page/sell?pageNumber=1&pageSize=15").getJSONArray("rows");
        RecyclerView list = list(f);
        TestSupport.until(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(rows.size(), list.getAdapter().getItemCount());
        assertEquals("1. " + rows.getJSONObject(0).getString("name"), rowName(list, 0));
        // a deposit row opens a dialog with the name
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(rows.getJSONObject(0).getString("name"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_1)).getText().toString());
    }

    @Test
    public void salesCompanyListRecoversFromFailedLoads() throws Exception {
        FragmentActivity a = start(FragmentActivity.class);
        Tongji3Fragment f = new Tongji3Fragment();
        String error = a.getString(R.string.ServerErrorMsg);
        StubServer.route("first/page/sell", req -> {
            throw new IllegalStateException("database down");
        });
        try {
            // a server error on the first load is told
            ShadowToast.reset();
            // Adding the fragment starts the first load, which fails.
            a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
            TestSupport.until(() -> ShadowToast.showedToast(error));
        } finally {
            MarketRoutes.register();
        }
        // pulling down then shows the first page
        PullToRefreshRecyclerView pull = f.getView().findViewById(R.id.ptrrv_sellCompanylist);
        RecyclerView list = pull.getRecyclerView();
        TestSupport.pullDown(pull);
        TestSupport.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 15);
        assertFalse(pull.isRefreshing());
        // page 2 fails while the server is down, and comes at the next try
        int toasts = ShadowToast.shownToastCount();
        StubServer.stop();
        try {
            list.scrollToPosition(14);
            TestSupport.until(() -> ShadowToast.shownToastCount() > toasts);
        } finally {
            TestSupport.server();
        }
        // Scrolling away and back to the end asks for page 2 again now that the server is running.
        list.scrollToPosition(0);
        TestSupport.settle(0);
        list.scrollToPosition(14);
        int total = server("first/page/sell?pageNumber=1&pageSize=15").getIntValue("total");
        TestSupport.until(() -> list.getAdapter().getItemCount() == total);
    }

    @Test
    public void dailyPriceAndVolumeHostedInAnActivity() throws Exception {
        FragmentActivity a = start(FragmentActivity.class);
        Deal2Fragment f = new Deal2Fragment();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        TestSupport.until(() -> table(f).getChildCount() > 0);
        // The default window is today and the 10 days before it, 11 days in all, hence 11 chart
        // entries.
        Calendar c = Calendar.getInstance();
        String end = format("yyyyMMdd", c);
        c.add(Calendar.DATE, -10);
        String start = format("yyyyMMdd", c);
        JSONArray rows = server("first/page/day?pageSize=30&sdate=" + start + "&edate=" + end).getJSONArray("rows");
        CombinedChart chart = f.getView().findViewById(R.id.barline_chart1);
        assertEquals(11, set(chart, 0).getEntryCount());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(rows.getJSONObject(i).getFloatValue("quantity"), set(chart, 0).getEntryForIndex(i).getY(), 0f);
            assertEquals(rows.getJSONObject(i).getFloatValue("price"), set(chart, 1).getEntryForIndex(i).getY(), 0f);
        }
        // Unlike the monthly table, row 1 here holds the first server row, the oldest day.
        assertEquals(rows.getJSONObject(0).getString("price"), cell(f, 1, 3));
        // the range dialog opens on the days shown
        f.getView().findViewById(R.id.tv_selDay1).performClick();
        DateRangeDialog dialog = (DateRangeDialog) ShadowDialog.getLatestDialog();
        DatePicker from = dialog.getStartPicker();
        DatePicker to = dialog.getEndPicker();
        // DatePicker months count from 0, hence the +1 before formatting as yyyyMMdd.
        assertEquals(start, String.format("%d%02d%02d", from.getYear(), from.getMonth() + 1, from.getDayOfMonth()));
        assertEquals(end, String.format("%d%02d%02d", to.getYear(), to.getMonth() + 1, to.getDayOfMonth()));
    }

    @Test
    public void dailyPriceLeftBeforeAnUnreadableAnswerComes() throws Exception {
        FragmentActivity a = start(FragmentActivity.class);
        Deal2Fragment f = new Deal2Fragment();
        // asked signals that the request reached the route, and left holds back the reply until
        // the fragment is removed.
        CountDownLatch asked = new CountDownLatch(1), left = new CountDownLatch(1);
        StubServer.route("first/page/day", req -> {
            asked.countDown();
            left.await(5, TimeUnit.SECONDS);
            // The reply is a plain string, not a JSON table.
            return "not a table";
        });
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread, so a crash on a background thread appears
        // in crashes.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
            asked.await(5, TimeUnit.SECONDS);
            // The fragment is removed while its request is still waiting for a reply.
            a.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
            left.countDown();
            // Gives the late reply 500 ms to be handled before the crash list is checked.
            TestSupport.settle(500);
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            // Puts back the previous handler and the normal routes, even when the test fails.
            Thread.setDefaultUncaughtExceptionHandler(handler);
            MarketRoutes.register();
        }
    }
}
