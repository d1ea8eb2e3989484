/*
 * Robolectric tests of the realtime trading screen, opened as a guest from MainActivity. The tests
 * check the month statistics, the latest deals, the time-share and K-line WebView charts, the
 * match list and its paging. Waits go through a local until() that advances the main looper's
 * virtual clock on each poll, so delayed loads get to run. Chart data is read back by parsing the
 * javascript: URL last loaded into each fragment's WebView. Expected numbers come from the
 * server's fixed realtime data for the current and earlier months.
 */
package com.xu.ydjyapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.fragment.Realtimedata_KFragment;
import com.xu.ydjyapp.fragment.Realtimedata_TimeFragment;
import com.xu.ydjyapp.server.StubServer;
import com.xu.ydjyapp.ui.SingleDateDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 10: the continuous-listing history (RealtimedataActivity, its time-share and K-line tabs, the match
 * list) against the stand-in server's data/realtime.json, whose current-month variety LX{yyyyMM} trades on
 * days 2, 9 and 16 (capped at today) from 09:00, 11:00 and 14:00, 21 matches in all.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeJobsTest {

    @After
    public void quiet() throws Exception {
        TestSupport.quiet();
    }

    // runs the main looper, moving its clock on (the screen's first load is delayed 1.5 s), until cond holds
    private static void until(Callable<Boolean> cond) throws Exception {
        TestSupport.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cond.call();
        });
    }

    private static String text(RealtimedataActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static RealtimedataActivity openFromHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // rl_item9 is the home tile that starts the realtime screen; its intent is captured and
        // used to build that screen.
        main.findViewById(R.id.rl_item9).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        RealtimedataActivity a = Robolectric.buildActivity(RealtimedataActivity.class, next).setup().get();
        // Waits until the quantity has left its "--" placeholder and the first deal line is longer
        // than 11 characters, which the short no-data text never is.
        until(() -> !text(a, R.id.tv_Quantity).equals("--") && text(a, R.id.tv_deal1).length() > 11);
        return a;
    }

    private static String day(int monthsAgo, int day) {
        // Going to day 1 before stepping back keeps the month arithmetic on a fixed day. The day
        // argument is formatted as given, so day(1, 19) is the 19th of last month in yyyy-MM-dd.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -monthsAgo);
        return String.format("%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, day);
    }

    private static void pickMonth(RealtimedataActivity a, int monthsAgo) {
        a.findViewById(R.id.tv_selMonth).performClick();
        SingleDateDialog dialog = (SingleDateDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -monthsAgo);
        // Calendar months are 0-based, as the picker expects, so the value passes straight
        // through.
        dialog.getPicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // the data string of the last javascript:fn("date","data") call the fragment's page got
    private static JSONArray chartCall(Fragment f, String fn) {
        // Only the last loaded URL is kept, so a later call to another function hides the earlier
        // one.
        String url = shadowOf((WebView) f.getView().findViewById(R.id.wv_chart)).getLastLoadedUrl();
        // Null means the function has not been called yet, or a different function was called
        // last.
        if (url == null || !url.startsWith("javascript:" + fn + "(")) {
            return null;
        }
        // For javascript:fn("d","[...]") this takes the text between the first "(" and the final
        // ")", wraps it in [] and parses the two string arguments. The second argument, which is
        // itself JSON, is parsed again.
        JSONArray args = JSON.parseArray("[" + url.substring(url.indexOf('(') + 1, url.length() - 1) + "]");
        return JSON.parseArray(args.getString(1));
    }

    /**
     * Returns the first entry whose "date" equals time, or null when there is none.
     */
    private static JSONObject at(JSONArray data, String time) {
        for (int i = 0; i < data.size(); i++) {
            if (data.getJSONObject(i).getString("date").equals(time)) {
                return data.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void monthViewShowsLatestDealsAndStatisticsOfPickedMonth() throws Exception {
        TestSupport.guest();
        RealtimedataActivity a = openFromHome();
        Calendar now = Calendar.getInstance();
        assertEquals(String.format("%d年%d月连续挂牌交易", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1),
                text(a, R.id.tv_showMonth));
        // Each trading day is capped at today, so the last trading day is day 16 or today,
        // whichever comes first.
        String last = day(0, Math.min(16, now.get(Calendar.DAY_OF_MONTH)));
        until(() -> text(a, R.id.tv_deal2).length() > 0 && text(a, R.id.tv_Quantity).equals("153.5000"));
        assertEquals(last + " 15:19:25 成功交易15.0000（万kwh） 交易价格为0.23120（元kwh）", text(a, R.id.tv_deal1));
        assertEquals(last + " 14:50:22 成功交易10.0000（万kwh） 交易价格为0.22900（元kwh）", text(a, R.id.tv_deal2));
        assertEquals("153.5000", text(a, R.id.tv_Quantity));
        assertEquals("0.22894", text(a, R.id.tv_APrice));
        assertEquals("0.23510", text(a, R.id.tv_HPrice));
        assertEquals("0.22030", text(a, R.id.tv_LPrice));
        assertEquals("106.5000", text(a, R.id.tv_Buyquan));
        assertEquals("146.5000", text(a, R.id.tv_Sellquan));
        assertEquals("40.96", text(a, R.id.tv_Buyratio));
        assertEquals("48.83", text(a, R.id.tv_Sellratio));

        // the picker opens on the month shown
        a.findViewById(R.id.tv_selMonth).performClick();
        SingleDateDialog picker = (SingleDateDialog) ShadowDialog.getLatestDialog();
        // The picker's 0-based month must match the Calendar month of the month on screen.
        assertEquals(now.get(Calendar.MONTH), picker.getPicker().getMonth());
        // Dismissed without confirming, so the month shown stays as it is before pickMonth
        // switches it.
        picker.dismiss();
        pickMonth(a, 1);
        // the statistics and the latest deals come in separate answers
        until(() -> text(a, R.id.tv_Quantity).equals("84.5000") && text(a, R.id.tv_deal1).startsWith(day(1, 19)));
        assertEquals(day(1, 19) + " 14:53:26 成功交易8.0000（万kwh） 交易价格为0.23340（元kwh）", text(a, R.id.tv_deal1));
        assertEquals("0.23127", text(a, R.id.tv_APrice));
        assertEquals("59.76", text(a, R.id.tv_Sellratio));
    }

    @Test
    public void monthWithoutTradingPeriodsSaysSo() throws Exception {
        TestSupport.guest();
        RealtimedataActivity a = openFromHome();
        ShadowToast.reset();
        // Three months back has no trading periods in the data, so the screen toasts that the
        // market information is missing and shows the empty-state text.
        pickMonth(a, 3);
        until(() -> ShadowToast.showedToast("当前市场信息不存在！"));
        assertEquals("暂无信息...", text(a, R.id.tv_deal1));
    }

    @Test
    public void chartsGetThePeriodsDataAndKLineReloadsWithChosenInterval() throws Exception {
        TestSupport.guest();
        RealtimedataActivity a = openFromHome();
        Fragment time = null;
        Fragment k = null;
        // Both chart fragments are held by the activity's fragment manager; each is matched by its
        // class.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof Realtimedata_TimeFragment) time = f;
            if (f instanceof Realtimedata_KFragment) k = f;
        }
        Fragment tf = time;
        Fragment kf = k;
        until(() -> chartCall(tf, "showTimeInfoFromJava") != null && chartCall(kf, "showInfoFromJava") != null);

        // one entry a minute over 09:00-10:00, 11:00-12:30 and 14:00-15:30, ends included; 20 minutes traded
        JSONArray minutes = chartCall(tf, "showTimeInfoFromJava");
        // Inclusive minute ranges: 09:00 to 10:00 is 61 minutes, and 11:00 to 12:30 and 14:00 to
        // 15:30 are 91 each, so there are 243 entries.
        assertEquals(61 + 91 + 91, minutes.size());
        int traded = 0;
        for (int i = 0; i < minutes.size(); i++) {
            // A price of "-" marks a minute without trades.
            traded += minutes.getJSONObject(i).getString("price").equals("-") ? 0 : 1;
        }
        assertEquals(20, traded);
        assertEquals("0.23120", at(minutes, "15:19").getString("price"));
        assertEquals("17.5000", at(minutes, "14:34").getString("volume"));
        JSONArray bars = chartCall(kf, "showInfoFromJava");
        // The default bars are 5 minutes wide, ends included: 60 / 5 + 1 = 13 and 90 / 5 + 1 = 19
        // for each of the two 90-minute periods.
        assertEquals(13 + 19 + 19, bars.size());

        // The page's JavaScript bridge is looked up by the name it was registered under and called
        // through reflection, in the way the page would call it.
        Object bridge = shadowOf((WebView) kf.getView().findViewById(R.id.wv_chart)).getJavascriptInterface("AndroidWebView");
        Method select = bridge.getClass().getMethod("selectOneFromJs", String.class);
        select.setAccessible(true);
        // With 15-minute bars the counts become 60 / 15 + 1 = 5 and 90 / 15 + 1 = 7, which the
        // wait below checks.
        select.invoke(bridge, "15");
        until(() -> chartCall(kf, "showInfoFromJava").size() == 5 + 7 + 7);
        JSONObject bar = at(chartCall(kf, "showInfoFromJava"), "14:30");
        assertEquals("0.23200", bar.getString("startPrice"));
        assertEquals("0.23250", bar.getString("endPrice"));
        assertEquals("0.23250", bar.getString("maxPrice"));
        assertEquals("0.22990", bar.getString("minPrice"));
        assertEquals("19.5000", bar.getString("volume"));
    }

    @Test
    public void leavingTheChartsBeforeTheirAnswersCrashesNothing() throws Exception {
        TestSupport.guest();
        assertEquals(Collections.emptyList(), TestSupport.answerAfterLeaving(() -> {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.rl_item9).performClick();
            ActivityController<RealtimedataActivity> c = Robolectric.buildActivity(RealtimedataActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup();
            // the charts ask for their bars once the delayed first load has come
            until(() -> text(c.get(), R.id.tv_deal1).length() > 11);
            // A further 2 s lets the chart requests go out, so the screen is destroyed while their
            // answers are still pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return c.pause().stop().destroy();
        }, null, "deal/time/sharingplan/find/"));
    }

    @Test
    public void matchListPagesTheVarietysMatches() throws Exception {
        TestSupport.guest();
        RealtimedataActivity a = openFromHome();
        until(() -> text(a, R.id.tv_deal1).length() > 11);
        a.findViewById(R.id.ll_newTradeInfo).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        RealtimedataInfoActivity info = Robolectric.buildActivity(RealtimedataInfoActivity.class, next).setup().get();
        // The match list's title uses the latest trading day, computed in the same way as in the
        // month test.
        String last = day(0, Math.min(16, Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
        assertEquals(last + "  交易信息", info.titleView.getText().toString());
        RecyclerView list = ((PullToRefreshRecyclerView) info.findViewById(R.id.ptrrv_TradeInfolist)).getRecyclerView();
        // The first page is 15 of the 21 matches; findViewHolderForAdapterPosition works because
        // setup() has already laid out the list.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 15);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("15:19:25", ((TextView) first.itemView.findViewById(R.id.tv_time)).getText().toString());
        assertEquals("0.23120", ((TextView) first.itemView.findViewById(R.id.tv_cjdj)).getText().toString());
        assertEquals("15.0000", ((TextView) first.itemView.findViewById(R.id.tv_cjdl)).getText().toString());

        // a load-more that finds no server ends its footer, and the next one asks for that page again
        int toasts = ShadowToast.shownToastCount();
        StubServer.stop();
        try {
            // Scrolling to the last loaded row triggers a load-more, which fails while the server
            // is stopped.
            list.scrollToPosition(14);
            until(() -> ShadowToast.shownToastCount() > toasts);
        } finally {
            TestSupport.server();
        }
        // Scrolling away and back makes the list ask again for the page that failed.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(14);
        // 15 + 6 = 21 rows once the second page has been added.
        until(() -> list.getAdapter().getItemCount() == 21);
        list.scrollToPosition(20);
        until(() -> list.findViewHolderForAdapterPosition(20) != null && "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        // The list runs newest first, so the last row holds the earliest match of the day.
        assertEquals("09:04:17", ((TextView) list.findViewHolderForAdapterPosition(20).itemView
                .findViewById(R.id.tv_time)).getText().toString());
    }
}
