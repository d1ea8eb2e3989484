/*
 * Builds screens, dialogs, a service and a preference interface directly, by explicit intent or by
 * hosting a fragment in a bare activity, and checks what they show against StubServer's own
 * answers, which ask fetches over plain HTTP. Each test first logs in or becomes a guest through
 * TestSupport. Some tests swap a StubServer route for a failing, delayed or fixed answer, or stop
 * the server, and always restore it in a finally block with TradeRoutes.register,
 * DailyRoutes.register or TestSupport.server. Helpers drive the main looper (frame, click, ok),
 * read chart data from the last javascript: URL a WebView loaded, and bind adapter rows to read
 * their text.
 */
package com.xu.ydjyapp;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.DataSet;
import com.xu.library.data.pref.Clear;
import com.xu.library.data.pref.Get;
import com.xu.library.data.pref.Key;
import com.xu.library.data.pref.PrefManager;
import com.xu.library.data.pref.PrefName;
import com.xu.library.data.pref.Put;
import com.xu.library.data.pref.Remove;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.fragment.DealInfoFragment;
import com.xu.ydjyapp.fragment.EconomicFragment;
import com.xu.ydjyapp.fragment.GenerateElectricityFragment;
import com.xu.ydjyapp.fragment.SearchFragment;
import com.xu.ydjyapp.fragment.UseElectricityFragment;
import com.xu.ydjyapp.server.DailyRoutes;
import com.xu.ydjyapp.server.StubServer;
import com.xu.ydjyapp.server.TradeRoutes;
import com.xu.ydjyapp.service.BadgeIntentService;
import com.xu.ydjyapp.ui.DateRangeDialog;
import com.xu.ydjyapp.ui.MonthYearPickerDialog;
import com.xu.ydjyapp.ui.SingleDateDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: screens and parts that no line of the app starts, started the way Android would start them. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {

    /**
     * Runs after every test, so responses to one test's requests are delivered before the next
     * test starts rather than into it.
     */
    @After
    public void quiet() throws Exception {
        TestSupport.quiet();
    }

    /**
     * Prefix of the URL the chart screens load into their WebView to hand data to the page;
     * chartData strips it and the final ')' to get the JSON array argument.
     */
    private static final String JS = "javascript:showInfoFromJava(";

    /** A plain host activity holding the fragment. */
    private static AppCompatActivity host(Fragment fragment) {
        // setup runs create, start and resume, so the activity already has android.R.id.content to
        // add the fragment into.
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its view exists when host returns; frame
        // then runs work posted during view creation, such as the first layout of a ViewPager.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        frame();
        return a;
    }

    /** The stand-in server's own answer to a GET (params as k, v pairs). */
    private static JSONObject ask(String path, String... kv) throws Exception {
        // The base comes from the app's own base_url resource, so ask reaches the same server the
        // app does; the trailing '?' and '&' are left in, e.g. ask("x", "a", "1") requests base +
        // "x?a=1&".
        StringBuilder url = new StringBuilder(RuntimeEnvironment.getApplication().getString(R.string.base_url) + path + "?");
        // kv is read in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            url.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8")).append('&');
        }
        // A blocking read on the test thread that bypasses OkHttp and the app, giving the server's
        // raw answer to compare the screens against.
        try (InputStream in = new URL(url.toString()).openStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The data a page was handed by its last javascript:showInfoFromJava(...) call, once there is one. */
    private static JSONArray chartData(WebView web, String after) throws Exception {
        // Polls within TestSupport.until's ten-second limit; frame advances the looper clock on
        // each pass, which a chart posted with a delay needs in order to fire.
        TestSupport.until(() -> {
            frame(); // 日发电量 builds its chart a second after the last answer
            String url = shadowOf(web).getLastLoadedUrl();
            // With after null, any showInfoFromJava URL is accepted; with the URL seen before an
            // action, the wait holds out for a newer call with a different URL.
            return url != null && url.startsWith(JS) && !url.equals(after);
        });
        String url = shadowOf(web).getLastLoadedUrl();
        // From "javascript:showInfoFromJava([...])", the substring between the prefix and the last
        // character is the JSON array "[...]".
        return JSON.parseArray(url.substring(JS.length(), url.length() - 1));
    }

    private static Fragment tab(ViewPager pager, int i) {
        // frame after the page change lets the pager create the page's fragment and view before
        // the caller reads them.
        pager.setCurrentItem(i);
        frame();
        // Returns the adapter's item at i; callers read its view right away, so it must already be
        // created.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
    }

    private static WebView web(Fragment f) {
        // Throws NullPointerException if the fragment's view has not been created yet.
        return (WebView) f.getView().findViewById(R.id.wv_chart);
    }

    /** Row pos of a list as its adapter shows it: the text of one view of the row. */
    private static String row(PullToRefreshRecyclerView list, int pos, int id) {
        // Reads a row by creating and binding a fresh ViewHolder instead of looking at laid-out
        // children, so any position can be read whether or not it is on screen.
        RecyclerView rv = list.getRecyclerView();
        RecyclerView.Adapter a = rv.getAdapter();
        // The view type is asked for, so rows of a different layout, such as a footer, are built
        // with their own holder.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(pos));
        a.bindViewHolder(h, pos);
        return ((TextView) h.itemView.findViewById(id)).getText().toString();
    }

    private static int rows(PullToRefreshRecyclerView list) {
        // Gives -1 before the list has an adapter, so waits such as rows(x) > 0 or rows(x) == 15
        // stay false until the first answer has set one.
        return list.getRecyclerView().getAdapter() == null ? -1 : list.getRecyclerView().getAdapter().getItemCount();
    }

    /**
     * The next intent Robolectric recorded is returned without being launched; callers build the
     * target activity from it, or get null if the click started nothing.
     */
    private static Intent started(AppCompatActivity a, int clickId) {
        click(a.findViewById(clickId));
        return shadowOf(a).getNextStartedActivity();
    }

    /** Lets the main looper draw a frame (layout passes, posted clicks). */
    private static void frame() {
        // idleFor moves the looper clock forward 50 ms and runs every task due by then, so short
        // delayed posts fire; idle() alone runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Clicks a view; ButterKnife takes a second click only after a frame. */
    private static void click(View v) {
        v.performClick();
        frame();
    }

    /** Confirms a dialog (its button's click reaches the listener through the main looper). */
    private static void ok(AlertDialog d) {
        // The positive button's click reaches the dialog's listener through a posted message,
        // which idle delivers.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the title bar's calendar, moves the single-date picker to the given month and confirms. */
    private static void pickMonth(BaseActivity a, int year, int month) {
        // rightImage is the title bar's image on BaseActivity; the dialog it opens is taken as the
        // latest dialog shown.
        a.rightImage.performClick();
        SingleDateDialog d = (SingleDateDialog) ShadowDialog.getLatestDialog();
        // month is 1-based here and the picker's month is 0-based, hence month - 1; the day is set
        // to 1.
        d.getPicker().updateDate(year, month - 1, 1);
        ok(d);
    }

    @Test
    public void oldDealSearchFromQuickLinksAndCustomQuery() throws Exception {
        // Logs in as account S0001, which the test treats as a sales company, as the package steps
        // below need.
        TestSupport.login("S0001", "13800000002", "123456");
        SearchFragment search = new SearchFragment();
        AppCompatActivity home = host(search);
        // sortList is filled by SearchFragment from a server answer; the custom-query step reads
        // the variety names and keys from it.
        TestSupport.until(() -> search.sortList != null);
        LocalDate now = LocalDate.now(), before = now.minusMonths(1);
        // The month key is "M" followed by the four-digit year and the two-digit month, the form
        // the search screens send as sdate and edate.
        String month = String.format("M%d%02d", now.getYear(), now.getMonthValue());

        // 月度交易 -> DealSearchActivity: the user's deals and the market's (trade/statistics/date) for this month
        Intent it = started(home, R.id.rl_MonthDeal);
        // The intent carries the extras the quick link set, so the screen opens as it would from
        // the home page.
        DealSearchActivity deals = Robolectric.buildActivity(DealSearchActivity.class, it).setup().get();
        assertEquals(String.format("%d年%02d月 月度交易信息", now.getYear(), now.getMonthValue()), deals.titleView.getText().toString());
        PullToRefreshRecyclerView user = deals.findViewById(R.id.ptrrv_dealuserlist);
        PullToRefreshRecyclerView market = deals.findViewById(R.id.ptrrv_dealinfolist);
        // The same query the market tab makes, page 1 of 15, so its row count and first row can be
        // compared with the list.
        JSONObject stats = ask("trade/statistics/date", "sdate", month, "edate", month, "pageNumber", "1", "pageSize", "15");
        // Both lists load asynchronously; the market list must hold exactly as many rows as the
        // server's first page.
        TestSupport.until(() -> rows(user) > 0 && rows(market) == stats.getJSONArray("rows").size());
        JSONObject first = stats.getJSONArray("rows").getJSONObject(0);
        // month.substring(1, 5) is the year and substring(5) the two-digit month of the key.
        assertEquals(String.format("%s年%s月%s交易信息", month.substring(1, 5), month.substring(5), first.getString("typeName")),
                row(market, 0, R.id.tv_daytit));
        assertEquals("成交电量：" + first.getString("quantity"), row(market, 0, R.id.tv_cjdl));

        // the month picker's dealSearch broadcast moves both tabs to the month picked
        pickMonth(deals, before.getYear(), before.getMonthValue());
        // Both tabs' first rows must start with the picked year and zero-padded month, which shows
        // the picker's broadcast reached each tab.
        TestSupport.until(() -> row(market, 0, R.id.tv_daytit).startsWith(String.format("%d年%02d月", before.getYear(), before.getMonthValue()))
                && row(user, 0, R.id.tv_daytit).startsWith(String.format("%d年%02d月", before.getYear(), before.getMonthValue())));

        // 日前交易: the market tab charts the last seven days (trade/statistics/date), the user tab's price lines are labelled
        DealSearchActivity day = Robolectric.buildActivity(DealSearchActivity.class, started(home, R.id.rl_DayDeal)).setup().get();
        // Index 1 is the market tab; tab also lays it out so its chart starts loading.
        DealInfoFragment dayMarket = (DealInfoFragment) tab((ViewPager) day.findViewById(R.id.viewpager), 1);
        View marketView = dayMarket.getView();
        TestSupport.until(() -> ((BarChart) marketView.findViewById(R.id.BarChart_chart)).getData() != null);
        // Seven days ending today inclusive, as "D" plus yyyyMMdd: LocalDate.toString gives
        // yyyy-MM-dd and the dashes are removed.
        JSONObject week = ask("trade/statistics/date", "sdate", String.format("D%s", now.minusDays(6).toString().replace("-", "")),
                "edate", String.format("D%s", now.toString().replace("-", "")));
        // The assertion expects two bar entries for each row in the server's total.
        assertEquals(week.getIntValue("total"), ((BarChart) marketView.findViewById(R.id.BarChart_chart)).getData().getEntryCount() / 2);
        // The first fragment the manager holds is taken as the user tab.
        CombinedChart userPrices = day.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.Combined_chart);
        TestSupport.until(() -> userPrices.getData() != null);
        // The data set at index 2 is the one whose label the assertion checks.
        assertEquals("申请电价：元/千瓦时", ((DataSet) userPrices.getData().getDataSetByIndex(2)).getLabel());

        // the custom query still asks for a date after a quick link, then sends the picked range and variety
        ShadowToast.reset();
        // A quick-link click must not count as a picked query time, so querying now only toasts.
        click(home.findViewById(R.id.bt_query));
        assertTrue(ShadowToast.showedToast("请选择查询时间！"));
        click(home.findViewById(R.id.tv_selsort));
        ListView sorts = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the second variety (position 1, id 1), passing the view the adapter makes for it
        // as a real tap would.
        sorts.performItemClick(sorts.getAdapter().getView(1, null, sorts), 1, 1);
        click(home.findViewById(R.id.tv_selmonth));
        // Confirms the range dialog with its defaults; the extras checked below expect both ends
        // to be the current month.
        ok((DateRangeDialog) ShadowDialog.getLatestDialog());
        it = started(home, R.id.bt_query);
        // The variety label shown must be the val of sortList entry 1, and the type extra its key.
        assertEquals(search.sortList.get(1).getString("val"), ((TextView) home.findViewById(R.id.tv_showsort)).getText().toString());
        assertEquals(Arrays.asList("month", month, month, search.sortList.get(1).getString("key")),
                Arrays.asList(it.getStringExtra("st"), it.getStringExtra("sdate"), it.getStringExtra("edate"), it.getStringExtra("type")));

        // 月度打包 (sales company) -> DealPackageSearchActivity: its packages and its own results, moved by the picker
        DealPackageSearchActivity packs = Robolectric.buildActivity(DealPackageSearchActivity.class, started(home, R.id.rl_MonthPackage)).setup().get();
        ViewPager pager = packs.findViewById(R.id.viewpager);
        // Tab 0 holds the packages and tab 1 the company's own results; both lists share one id,
        // each inside its own fragment view.
        PullToRefreshRecyclerView packages = tab(pager, 0).getView().findViewById(R.id.ptrrv_dealpackagelist);
        PullToRefreshRecyclerView own = tab(pager, 1).getView().findViewById(R.id.ptrrv_dealpackagelist);
        TestSupport.until(() -> rows(packages) > 0 && rows(own) > 0);
        // commission/find/page takes the month as bare yyyyMM, so the "M" is dropped.
        JSONObject monthPacks = ask("commission/find/page", "companyid", "S0001", "sdate", month.substring(1), "edate", month.substring(1));
        assertEquals(monthPacks.getJSONArray("rows").getJSONObject(0).getString("packagename"), row(packages, 0, R.id.tv_daytit));
        pickMonth(packs, before.getYear(), before.getMonthValue());
        // The package titles use an unpadded month, unlike the zero-padded form in the deal titles
        // above.
        TestSupport.until(() -> row(packages, 0, R.id.tv_daytit).startsWith(String.format("%d年%d月", before.getYear(), before.getMonthValue())));
    }

    /** Pulls a list down and waits until it stops refreshing. */
    private static void pullDown(PullToRefreshRecyclerView list) throws Exception {
        // Opens the list's spinner and calls its refresh listener, as a pull would.
        TestSupport.pullDown(list);
        // Returns only once the screen has ended refreshing, so a load that leaves the spinner up
        // fails the test by timeout.
        TestSupport.until(() -> !list.isRefreshing());
    }

    @Test
    public void oldSearchesTellFailedLoadsAndLoadAgain() throws Exception {
        TestSupport.login("S0001", "13800000002", "123456");
        // The text of the ServerErrorMsg resource, the toast the screens show when a load fails.
        String error = RuntimeEnvironment.getApplication().getString(R.string.ServerErrorMsg);
        LocalDate now = LocalDate.now();
        String month = String.format("M%d%02d", now.getYear(), now.getMonthValue());
        // The same extras the search fragment sends for a monthly query, with an empty variety
        // type.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), DealSearchActivity.class).putExtra("st", "month")
                .putExtra("ty", "2").putExtra("sdate", month).putExtra("edate", month).putExtra("type", "");
        DealSearchActivity deals;
        // A throwing route makes the screen's first trade/sell/date load fail.
        StubServer.route("trade/sell/date", req -> {
            throw new IllegalStateException("database down");
        });
        try {
            deals = Robolectric.buildActivity(DealSearchActivity.class, it).setup().get();
            TestSupport.until(() -> ShadowToast.showedToast(error));
        } finally {
            // Restores the trade routes in finally, so a timeout cannot leave the failing route
            // for later steps or tests.
            TradeRoutes.register();
        }
        // after the failed first load, pulling down shows the user's deals
        PullToRefreshRecyclerView user = deals.findViewById(R.id.ptrrv_dealuserlist);
        pullDown(user);
        // The pull-down must load again and fill the list, not stay empty after the failed first
        // load.
        TestSupport.until(() -> rows(user) > 0);

        // the month's packages and own results stop refreshing on a server error or an unreachable server
        ViewPager pager = Robolectric.buildActivity(DealPackageSearchActivity.class,
                it.setClass(RuntimeEnvironment.getApplication(), DealPackageSearchActivity.class)).setup().get().findViewById(R.id.viewpager);
        PullToRefreshRecyclerView packages = tab(pager, 0).getView().findViewById(R.id.ptrrv_dealpackagelist);
        PullToRefreshRecyclerView own = tab(pager, 1).getView().findViewById(R.id.ptrrv_dealpackagelist);
        // Both lists must have loaded once before the failures are set up, so the refreshes below
        // are reloads.
        TestSupport.until(() -> rows(packages) > 0 && rows(own) > 0);
        // Only the package path fails; pullDown's wait for !isRefreshing is what checks that the
        // spinner ends.
        StubServer.route("commission/find/page", req -> {
            throw new IllegalStateException("database down");
        });
        try {
            pullDown(packages);
        } finally {
            TradeRoutes.register();
        }
        // With the server stopped, the next loads fail at connection level rather than with an
        // error answer; both lists must still end refreshing.
        StubServer.stop();
        try {
            pullDown(packages);
            pullDown(own);
        } finally {
            // Restarts the server in finally, so later steps and tests have it even if a wait
            // times out.
            TestSupport.server();
        }
    }

    @Test
    public void packageScreensOpenTogetherPageByTheirOwnCounts() throws Exception {
        TestSupport.login("S0001", "13800000002", "123456");
        LocalDate now = LocalDate.now();
        String month = String.format("M%d%02d", now.getYear(), now.getMonthValue());
        Intent it = new Intent(RuntimeEnvironment.getApplication(), DealPackageSearchActivity.class).putExtra("st", "month")
                .putExtra("ty", "2").putExtra("sdate", month).putExtra("edate", month).putExtra("type", "");
        // this month has 20 packages and 20 results, the month before one of each
        for (String path : new String[]{"commission/find/page", "trade/sell/date"}) {
            // trade/sell/date takes the "M"-prefixed key and commission/find/page the bare yyyyMM.
            String asked = path.startsWith("trade") ? month : month.substring(1);
            // Both companyid and sellCompanyID are sent, so one ask serves either path; the first
            // row serves as a template.
            JSONObject first = ask(path, "companyid", "S0001", "sellCompanyID", "S0001", "sdate", asked, "edate", asked)
                    .getJSONArray("rows").getJSONObject(0);
            // The replacement routes give 20 copies of the row when sdate ends with this month's
            // yyyyMM and 1 copy otherwise, paged by StubServer.datagrid from the request.
            StubServer.route(path, req -> StubServer.datagrid(
                    Collections.nCopies(req.param("sdate").endsWith(month.substring(1)) ? 20 : 1, first), req));
        }
        try {
            ViewPager pager = Robolectric.buildActivity(DealPackageSearchActivity.class, it).setup().get().findViewById(R.id.viewpager);
            PullToRefreshRecyclerView packages = tab(pager, 0).getView().findViewById(R.id.ptrrv_dealpackagelist);
            PullToRefreshRecyclerView own = tab(pager, 1).getView().findViewById(R.id.ptrrv_dealpackagelist);
            // With a page size of 15, the first page shows 15 of the 20 rows on each list.
            TestSupport.until(() -> rows(packages) == 15 && rows(own) == 15);
            String before = String.format("M%d%02d", now.minusMonths(1).getYear(), now.minusMonths(1).getMonthValue());
            // A second screen for the month before is opened while the first still lives; it must
            // show 1 row on each list, so the screens keep separate counts.
            ViewPager other = Robolectric.buildActivity(DealPackageSearchActivity.class, new Intent(it).putExtra("sdate", before)
                    .putExtra("edate", before)).setup().get().findViewById(R.id.viewpager);
            PullToRefreshRecyclerView otherPackages = tab(other, 0).getView().findViewById(R.id.ptrrv_dealpackagelist);
            PullToRefreshRecyclerView otherOwn = tab(other, 1).getView().findViewById(R.id.ptrrv_dealpackagelist);
            TestSupport.until(() -> rows(otherPackages) == 1 && rows(otherOwn) == 1);
            // the first screen's lists still load their second page
            packages.getRecyclerView().scrollToPosition(14);
            own.getRecyclerView().scrollToPosition(14);
            TestSupport.until(() -> rows(packages) == 20 && rows(own) == 20);
        } finally {
            // Puts the real commission and trade routes back.
            TradeRoutes.register();
        }
    }

    @Test
    public void generationTabsChartTheServersDailyFiguresForAtMostThirtyDays() throws Exception {
        // Clears the logged-in user, so the generation screen opens as for a guest.
        TestSupport.guest();
        GenerateElectricityFragment generation = new GenerateElectricityFragment();
        AppCompatActivity a = host(generation);
        ViewPager pager = a.findViewById(R.id.viewpager);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // y is yesterday as yyyy-MM-dd, used both for the server query and to match the chart's
        // "time" field.
        String y = yesterday.toString();
        // tab, route, name, field, divisor, chart key
        String[][] checks = {{"find1", "系统", "daySum", "10", "d1"}, {"find2", "合计", "deliverySum", "10", "d2"},
                {"find3", "糯扎渡", "waterLevel", "1", "d2"}, {"find4", "梨园", "dayinComeFlow", "1", "d1"},
                {"find6", null, "dayCoalSum", "1", "d3"}};
        // One pass per tab, in the order of checks: route suffix, name parameter (null for none),
        // row field, divisor, chart key.
        for (int i = 0; i < checks.length; i++) {
            WebView web = web(tab(pager, i));
            // Reports the page as fully loaded, as the chart page would; the test does this before
            // waiting for chart data.
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
            JSONArray chart = chartData(web, null);
            // 30 days ending yesterday, so the first entry is yesterday minus 29 days.
            assertEquals(30, chart.size());
            assertEquals(yesterday.minusDays(29).toString(), chart.getJSONObject(0).getString("time"));
            assertEquals(y, chart.getJSONObject(29).getString("time"));
            String[] c = checks[i];
            // Asks the server for yesterday alone, adding the name parameter only when the check
            // row has one.
            JSONObject server = c[1] == null ? ask("daily/power/" + c[0], "sdate", y, "edate", y)
                    : ask("daily/power/" + c[0], "name", c[1], "sdate", y, "edate", y);
            // The chart holds the server's field divided by the divisor, e.g. a daySum of 1234
            // with divisor 10 gives 123.4; the 0.5 tolerance allows for rounding in the chart.
            double expected = server.getJSONArray("rows").getJSONObject(0).getDoubleValue(c[2]) / Double.parseDouble(c[3]);
            assertEquals(c[0], expected, chart.getJSONObject(29).getDoubleValue(c[4]), 0.5);
        }

        // a range over 30 days is cut to the 30 days ending on the end picked
        WebView web = web(tab(pager, 0));
        chartData(web, null); // the view made again charts the 30 days first
        // Remembered so the wait after the range pick needs a newer chart call.
        String last = shadowOf(web).getLastLoadedUrl();
        // tv_selDay opens the day-range dialog for the tab.
        tab(pager, 0).getView().findViewById(R.id.tv_selDay).performClick();
        DateRangeDialog range = (DateRangeDialog) ShadowDialog.getLatestDialog();
        // end is nine days before yesterday and start 60 days before end, a 61-day range over the
        // 30-day limit.
        LocalDate end = yesterday.minusDays(9), start = end.minusDays(60);
        // The dialog takes a 0-based month, hence getMonthValue() - 1.
        range.setStartDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        range.setEndDate(end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth());
        ShadowToast.reset();
        ok(range);
        // The range must be refused with the 30-day limit toast before the chart is cut.
        assertTrue(ShadowToast.showedToast("查询日期范围最多为30天"));
        JSONArray chart = chartData(web, last);
        // Cutting keeps the 30 days ending on the picked end, so the first is end minus 29 days.
        assertEquals(Arrays.asList(30, end.minusDays(29).toString(), end.toString()),
                Arrays.asList(chart.size(), chart.getJSONObject(0).getString("time"), chart.getJSONObject(29).getString("time")));

        // the view made again, as when coming back from the back stack, has the five tabs again
        a.getSupportFragmentManager().beginTransaction().detach(generation).commitNow();
        // Detach destroyed the view and attach builds it again on the same fragment instance, so
        // the new pager's adapter must be set up again.
        a.getSupportFragmentManager().beginTransaction().attach(generation).commitNow();
        assertEquals(5, ((ViewPager) generation.getView().findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void dailyGenerationIsChartedOnceAllFiveKindsHaveCome() throws Exception {
        // Guest mode; only the find1 route is swapped for this test.
        TestSupport.guest();
        // 光伏 is answered at once, the other kinds a second and a half later: 100 on the last day each
        StubServer.route("daily/power/find1", req -> {
            if (!"光伏".equals(req.param("name"))) {
                Thread.sleep(1500);
            }
            JSONObject day = new JSONObject();
            day.put("ddate", req.param("edate"));
            day.put("daySum", "100");
            JSONObject reply = new JSONObject();
            // total 1 matches the single row in rows.
            reply.put("total", 1);
            reply.put("rows", Collections.singletonList(day));
            return reply;
        });
        try {
            AppCompatActivity a = host(new GenerateElectricityFragment());
            WebView web = web(tab((ViewPager) a.findViewById(R.id.viewpager), 0));
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
            // Takes the first chart call; a chart sent before the slow kinds came would lack their
            // values on the last day.
            JSONObject last = chartData(web, null).getJSONObject(29);
            // All five kinds show 10, which is 100 divided by find1's divisor of 10, so the chart
            // waited for every answer.
            assertEquals(Arrays.asList("10", "10", "10", "10", "10"), Arrays.asList(last.getString("d1"), last.getString("d2"),
                    last.getString("d3"), last.getString("d4"), last.getString("d5")));
        } finally {
            // Restores the daily power routes in finally.
            DailyRoutes.register();
        }
    }

    @Test
    public void economicTabsAndUsageShowTheRootPathsRows() throws Exception {
        // Guest mode, so the economic and usage screens load without a user.
        TestSupport.guest();
        EconomicFragment economic = new EconomicFragment();
        AppCompatActivity a = host(economic);
        ViewPager pager = a.findViewById(R.id.viewpager);
        // Root path with pageNumber and pageSize 0; its rows are what both economic tabs should
        // chart.
        JSONArray prices = ask("", "pageNumber", "0", "pageSize", "0").getJSONArray("rows");
        for (int i = 0; i < 2; i++) {
            WebView web = web(tab(pager, i));
            // Each tab loads the same echarts_k.html page from assets.
            assertEquals("file:///android_asset/echarts/echarts_k.html", shadowOf(web).getLastLoadedUrl());
            // what echarts_k.html does once it has loaded
            Object bridge = shadowOf(web).getJavascriptInterface("AndroidWebView");
            // The bridge method is called by reflection; setAccessible lets the call go through
            // even when the bridge class is not public.
            Method select = bridge.getClass().getMethod("selectOneFromJs", String.class);
            select.setAccessible(true);
            select.invoke(bridge, "5");
            // The data handed to the page must equal the server's rows exactly.
            assertEquals(prices, chartData(web, null));
        }
        // the view made again, as when coming back from the back stack, has the two tabs again
        a.getSupportFragmentManager().beginTransaction().detach(economic).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(economic).commitNow();
        // Both tabs must come back in the recreated view.
        assertEquals(2, ((ViewPager) economic.getView().findViewById(R.id.viewpager)).getAdapter().getCount());

        // The usage screen has no pager; its chart is in the fragment's own view.
        UseElectricityFragment usage = new UseElectricityFragment();
        host(usage);
        WebView web = web(usage);
        LocalDate today = LocalDate.now();
        // Zero-padded yyyyMMdd, the compact date form the root path takes.
        String ymd = "%d%02d%02d";
        JSONArray shown = chartData(web, null);
        // The default range is the 30 days from today minus 29 through today, and the chart must
        // hold exactly the server's rows for it.
        assertEquals(ask("", "sdate", String.format(ymd, today.minusDays(29).getYear(), today.minusDays(29).getMonthValue(),
                today.minusDays(29).getDayOfMonth()), "edate", today.toString().replace("-", "")).getJSONArray("rows"), shown);
        // The assertion expects the last row shown to be dated yesterday, not today.
        assertEquals(today.minusDays(1).toString(), shown.getJSONObject(shown.size() - 1).getString("time"));

        // a new range loads again
        String last = shadowOf(web).getLastLoadedUrl();
        // tv_selDay opens the usage screen's range dialog.
        usage.getView().findViewById(R.id.tv_selDay).performClick();
        DateRangeDialog range = (DateRangeDialog) ShadowDialog.getLatestDialog();
        // end five days ago and start nine days before it, so the range holds 10 days.
        LocalDate end = today.minusDays(5), start = end.minusDays(9);
        range.setStartDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        range.setEndDate(end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth());
        ok(range);
        shown = chartData(web, last);
        // A 10-day range gives 10 rows from start to end inclusive.
        assertEquals(Arrays.asList(10, start.toString(), end.toString()),
                Arrays.asList(shown.size(), shown.getJSONObject(0).getString("time"), shown.getJSONObject(9).getString("time")));
        // The shown range must begin with the start date in unpadded year, month and day form.
        assertTrue(((TextView) usage.getView().findViewById(R.id.tv_showDay)).getText().toString()
                .startsWith(String.format("%d年%d月%d日", start.getYear(), start.getMonthValue(), start.getDayOfMonth())));
    }

    @Test
    public void leavingGenerationEconomicAndUsageBeforeTheirAnswersCrashesNothing() throws Exception {
        // Guest mode before the screens are opened.
        TestSupport.guest();
        // Holds the answers on the root path and find1 to find6 while the screens open and close;
        // the null answer then stops the server, so the held requests fail after the screens are
        // gone, and no OkHttp thread may throw.
        assertEquals(Collections.emptyList(), TestSupport.answerAfterLeaving(() -> {
            List<Fragment> screens = Arrays.asList(new GenerateElectricityFragment(), new EconomicFragment(), new UseElectricityFragment());
            for (Fragment screen : screens) {
                AppCompatActivity a = host(screen);
                ViewPager pager = a.findViewById(R.id.viewpager);
                // UseElectricityFragment has no viewpager, so for it the loop is skipped.
                for (int i = 0; pager != null && i < pager.getAdapter().getCount(); i++) {
                    WebView web = web(tab(pager, i));
                    if (screen instanceof EconomicFragment) { // what echarts_k.html does once it has loaded
                        Object bridge = shadowOf(web).getJavascriptInterface("AndroidWebView");
                        Method select = bridge.getClass().getMethod("selectOneFromJs", String.class);
                        select.setAccessible(true);
                        select.invoke(bridge, "5");
                    }
                }
                // Removing the fragment destroys its view before any of its answers have come.
                a.getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
            }
            return null;
        }, null, "", "daily/power/find1", "daily/power/find2", "daily/power/find3", "daily/power/find4",
                "daily/power/find5", "daily/power/find6"));
    }

    @Test
    public void unstartedActivitiesOpenByExplicitIntent() throws Exception {
        // Logs in with account U0001 and the user form's phone and password, as the user lists
        // below need.
        TestSupport.login("U0001", "13800000001", "123456");
        Application app = RuntimeEnvironment.getApplication();

        // Each activity here is opened by explicit intent only, with no extras.
        DelegationActivity delegation = Robolectric.buildActivity(DelegationActivity.class, new Intent(app, DelegationActivity.class)).setup().get();
        PullToRefreshRecyclerView entrusts = delegation.findViewById(R.id.ptrrv_delegationlist);
        // The same first page of 15 the entrust list asks for this account.
        JSONObject mine = ask("commission/find", "accountid", "U0001", "pageNumber", "1", "pageSize", "15");
        TestSupport.until(() -> rows(entrusts) == mine.getJSONArray("rows").size());
        assertEquals("委托公司：" + mine.getJSONArray("rows").getJSONObject(0).getString("companyname"), row(entrusts, 0, R.id.tv_wtgs));

        BagActivity bag = Robolectric.buildActivity(BagActivity.class, new Intent(app, BagActivity.class)).setup().get();
        PullToRefreshRecyclerView bags = bag.findViewById(R.id.ptrrv_baglist);
        // Waits for a full first page of 15 bags.
        TestSupport.until(() -> rows(bags) == 15);
        // The first bag of page 1 as the server gives it.
        JSONObject firstBag = ask("commission/find/page", "pageNumber", "1", "pageSize", "15").getJSONArray("rows").getJSONObject(0);
        assertEquals(Arrays.asList("售电公司-包信息", "包名称：" + firstBag.getString("packagename")),
                Arrays.asList(bag.titleView.getText().toString(), row(bags, 0, R.id.tv_packagename)));
        assertEquals(Arrays.asList("成交量：" + firstBag.getString("dealquantity"), "成交价：" + firstBag.getString("dealprice")),
                Arrays.asList(row(bags, 0, R.id.tv_dealquantity), row(bags, 0, R.id.tv_dealprice)));

        BagShowActivity show = Robolectric.buildActivity(BagShowActivity.class, new Intent(app, BagShowActivity.class)).setup().get();
        assertEquals("包明细信息", show.titleView.getText().toString());

        // The title shows today's date unpadded until another day is picked.
        DealInfoDayActivity dayInfo = Robolectric.buildActivity(DealInfoDayActivity.class, new Intent(app, DealInfoDayActivity.class)).setup().get();
        LocalDate today = LocalDate.now(), picked = today.minusDays(3);
        TextView dayTitle = dayInfo.findViewById(R.id.tv_daytit);
        assertEquals(Arrays.asList("日前交易信息", String.format("%d年%d月%d日日前交易", today.getYear(), today.getMonthValue(), today.getDayOfMonth())),
                Arrays.asList(dayInfo.titleView.getText().toString(), dayTitle.getText().toString()));
        // rightImage opens a DatePickerDialog here, not the single-date dialog.
        dayInfo.rightImage.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes a 0-based month.
        date.updateDate(picked.getYear(), picked.getMonthValue() - 1, picked.getDayOfMonth());
        ok(date);
        // The title must follow the picked day after confirming.
        assertEquals(String.format("%d年%d月%d日日前交易", picked.getYear(), picked.getMonthValue(), picked.getDayOfMonth()), dayTitle.getText().toString());
    }

    @Test
    public void bagAndEntrustListsEndTheirSpinnersWhenLoadsFail() throws Exception {
        TestSupport.login("U0001", "13800000001", "123456");
        Application app = RuntimeEnvironment.getApplication();
        // The failure toast text shared by these screens.
        String failed = app.getString(R.string.ServerErrorMsg);

        // a server error on the bag list's first page ends the loading dialog with the failure text
        StubServer.route("commission/find/page", req -> {
            throw new IllegalStateException("down");
        });
        try {
            ShadowToast.reset();
            Robolectric.buildActivity(BagActivity.class, new Intent(app, BagActivity.class)).setup();
            // Both the failure toast and a closed loading dialog are required, so a dialog left
            // showing fails by timeout.
            TestSupport.until(() -> ShadowToast.showedToast(failed) && !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restores the commission route before the next screen loads.
            TradeRoutes.register();
        }

        // a load-more that finds no server ends its footer, and the next one asks for that page again
        BagActivity bag = Robolectric.buildActivity(BagActivity.class, new Intent(app, BagActivity.class)).setup().get();
        PullToRefreshRecyclerView bags = bag.findViewById(R.id.ptrrv_baglist);
        TestSupport.until(() -> rows(bags) == 15);
        // Page 2's first row, compared later with row 15 of the list.
        JSONObject second = ask("commission/find/page", "pageNumber", "2", "pageSize", "15").getJSONArray("rows").getJSONObject(0);
        // Counting toasts from here tells a new failure toast from earlier ones.
        int toasts = ShadowToast.shownToastCount();
        StubServer.stop();
        try {
            // Scrolling to row 14 triggers load-more, which fails with the server stopped and must
            // toast.
            bags.getRecyclerView().scrollToPosition(14);
            TestSupport.until(() -> ShadowToast.shownToastCount() > toasts);
        } finally {
            TestSupport.server();
        }
        // Scrolling back to the top, a frame, and down again triggers a second load-more.
        bags.getRecyclerView().scrollToPosition(0);
        frame();
        bags.getRecyclerView().scrollToPosition(14);
        TestSupport.until(() -> rows(bags) > 15);
        // Row 15 must be page 2's first row, so the failed load did not move the list past page 2.
        assertEquals("包名称：" + second.getString("packagename"), row(bags, 15, R.id.tv_packagename));

        // a pull-to-refresh that finds no server ends its spinner
        DelegationActivity delegation = Robolectric.buildActivity(DelegationActivity.class, new Intent(app, DelegationActivity.class)).setup().get();
        PullToRefreshRecyclerView entrusts = delegation.findViewById(R.id.ptrrv_delegationlist);
        TestSupport.until(() -> rows(entrusts) > 0);
        // Baseline toast count before the failing pull.
        int before = ShadowToast.shownToastCount();
        StubServer.stop();
        try {
            TestSupport.pullDown(entrusts);
            // Both a new toast and an ended spinner are required.
            TestSupport.until(() -> ShadowToast.shownToastCount() > before && !entrusts.isRefreshing());
        } finally {
            TestSupport.server();
        }
    }

    /**
     * PrefManager builds a proxy for this interface; the annotations bind each method to a key in
     * the "unstarted_store" preferences.
     */
    @PrefName("unstarted_store")
    interface Store {
        @Put
        void putNames(@Key(key = "names") List<String> names);

        /**
         * Names are put as a List and read back with type String[], and the test expects a List
         * back.
         */
        @Get(key = "names", type = String[].class)
        List<String> names();

        @Put
        void putCount(@Key(key = "count") Integer count);

        @Get(key = "count", type = Integer.class)
        Integer count();

        /**
         * Removes only the count key; names stay until clear.
         */
        @Remove(key = "count")
        void removeCount();

        /**
         * Clear empties the whole store, names included.
         */
        @Clear
        void clear();
    }

    @Test
    public void partsBadgeMonthPickerChartPagesAndPrefStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // BadgeIntentService posts the notification the badge count rides on
        Robolectric.buildService(BadgeIntentService.class, new Intent(app, BadgeIntentService.class).putExtra("badgeCount", 5))
                .create().startCommand(0, 1);
        // The notification manager the service posts to, read through its shadow.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted for the badge count.
        TestSupport.until(() -> shadowOf(nm).getAllNotifications().size() == 1);

        // MonthYearPickerDialog: month and year only, titled with the month picked
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Holds the year and the 0-based month the listener receives.
        int[] set = new int[2];
        MonthYearPickerDialog picker = new MonthYearPickerDialog(a, 0, (view, y, m, d) -> { set[0] = y; set[1] = m; }, 2026, 4, 1);
        picker.show();
        DatePicker dp = picker.getDatePicker();
        // Looks up the platform's day spinner by its resource name.
        View dayView = dp.findViewById(app.getResources().getIdentifier("android:id/day", null, null));
        // The day field passes if absent, hidden or detached.
        assertTrue(dayView == null || dayView.getVisibility() == View.GONE || dayView.getParent() == null);
        dp.updateDate(2025, 2, 1);
        // Month index 2 is the third month, so the title shows 3.
        assertEquals("2025年3月", shadowOf(picker).getTitle().toString());
        ok(picker);
        // The listener gets the 0-based month, 2, not the 3 in the title.
        assertEquals(Arrays.asList(2025, 2), Arrays.asList(set[0], set[1]));

        // the two chart page fragments load their pages from assets
        ECharts_KFragment k = new ECharts_KFragment();
        ECharts_TimeFragment time = new ECharts_TimeFragment();
        host(k);
        host(time);
        // The pages both fragments loaded into their WebViews.
        for (String page : new String[]{shadowOf(web(k)).getLastLoadedUrl(), shadowOf(web(time)).getLastLoadedUrl()}) {
            assertTrue(page, page.startsWith("file:///android_asset/echarts/"));
            // Opening the asset path proves the file exists; a missing one throws IOException.
            app.getAssets().open(page.substring("file:///android_asset/".length())).close();
        }

        // the interface store reads back what was put, lists included
        PrefManager.getInstance().init(app);
        Store store = PrefManager.getInstance().getProxyFactory().create(Store.class);
        store.putNames(Arrays.asList("水电", "火电"));
        store.putCount(3);
        assertEquals(Arrays.asList("水电", "火电"), store.names());
        assertEquals(Integer.valueOf(3), store.count());
        store.removeCount();
        // After removeCount the count reads back as null.
        assertNull(store.count());
        store.clear();
        // Clear removes the names as well, so they read back as null.
        assertNull(store.names());
    }
}
