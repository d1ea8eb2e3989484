/*
 * Drives MainActivity under Robolectric and checks each tab against what the same server answers
 * through the app's own HTTP helper, so expected values are read from the server, not written into
 * the tests. Each test first sets a session with TestSupport.guest or login, then builds the
 * activity, and waits for asynchronous answers with TestSupport.until or settle. Tests that
 * reroute a server path, stop the server or change the offered version restore it in a finally
 * block, and quiet() runs after every test.
 */
package com.xu.ydjyapp;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.CandleStickChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.DataSet;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.server.MarketRoutes;
import com.xu.ydjyapp.server.StubServer;
import com.xu.ydjyapp.server.VersionRoutes;
import com.xu.ydjyapp.service.LongRunningService;
import com.xu.ydjyapp.util.HttpHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6: the start screen (MainActivity) with its home, service and my tabs, the update check, the unread
 * badge and the double-back exit, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @After
    public void quiet() throws Exception {
        TestSupport.quiet();
    }

    /**
     * Builds and resumes the activity and lets startup requests run for half a second. It then
     * drains every activity start queued so far, so later getNextStartedActivity calls see only
     * starts caused by the test's own clicks.
     */
    private static MainActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle(500);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the startup permission request
        }
        return main;
    }

    /**
     * Blocks until an AlertDialog with exactly this message is showing, then returns it. The
     * message is compared as text, so line breaks must match.
     */
    private static AlertDialog dialog(String message) throws Exception {
        TestSupport.until(() -> shown(message) != null);
        return shown(message);
    }

    /**
     * Scans every dialog shown so far and returns the first one still showing whose message equals
     * the text. It returns null when none matches, which also covers a matching dialog already
     * dismissed.
     */
    private static AlertDialog shown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * Returns the class of the activity the click started, or null when the click started none,
     * for instance when it shows a login prompt instead.
     */
    private static Class<?> opened(MainActivity main, int id) throws Exception {
        main.findViewById(id).performClick();
        TestSupport.settle(0);
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }

    /** What the server answers the app's client (with its session) for a path and params. */
    private static byte[] answer(String path, String... keysAndValues) throws Exception {
        // keysAndValues must hold an even count. For example ("pageNumber","1","pageSize","0")
        // becomes {pageNumber=1, pageSize=0}.
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The callback can run on another thread, so the body is handed over through a future. get
        // waits at most ten seconds, and a failed request comes back as an ExecutionException
        // wrapping the IOException.
        CompletableFuture<byte[]> body = new CompletableFuture<>();
        HttpHelper.getWithParams(RuntimeEnvironment.getApplication(), path, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                body.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Raw bytes rather than text, so both JSON answers and the binary package download
                // can be compared.
                body.complete(response.body().bytes());
            }
        });
        return body.get(10, TimeUnit.SECONDS);
    }

    private static JSONObject fetch(String path, String... keysAndValues) throws Exception {
        return JSON.parseObject(new String(answer(path, keysAndValues), StandardCharsets.UTF_8));
    }

    /**
     * Reads the title of each child row attached to the RecyclerView. These are only the rows laid
     * out on screen, not every item in the adapter.
     */
    private static List<String> shownTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_msgTit)).getText().toString());
        }
        return titles;
    }

    private static List<String> titles(JSONArray rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            titles.add(rows.getJSONObject(i).getString("title"));
        }
        return titles;
    }

    @Test
    public void homeTabShowsMessagesChartsAndShortcuts() throws Exception {
        TestSupport.guest();
        MainActivity main = start();
        // two per page, newest first
        RecyclerView list = ((PullToRefreshRecyclerView) main.findViewById(R.id.ptrrv_msglist)).getRecyclerView();
        // The rows and total of this answer are the reference for the list's order and for its
        // final length.
        JSONObject all = fetch("login/msg?", "pageNumber", "1", "pageSize", "0");
        TestSupport.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
        List<String> shown = shownTitles(list);
        // Only the rows laid out are compared, as a prefix of the server's order.
        assertEquals(titles(all.getJSONArray("rows")).subList(0, shown.size()), shown);
        // scrolling to the end loads the next pages until none is left
        while (list.getAdapter().getItemCount() < all.getIntValue("total")) {
            int count = list.getAdapter().getItemCount();
            list.scrollToPosition(count - 1);
            TestSupport.until(() -> list.getAdapter().getItemCount() > count);
        }
        // Going back to the top and then to the end again makes one more load attempt with every
        // page loaded. It must answer with the no-more-data toast and leave the count equal to the
        // total.
        list.scrollToPosition(0);
        TestSupport.settle(0);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        TestSupport.until(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(all.getIntValue("total"), list.getAdapter().getItemCount());
        // The list is scrolled back so row 0 is attached before it is clicked. The intent it
        // starts must carry the first server row's id as mid.
        list.scrollToPosition(0);
        TestSupport.settle(0);
        list.getChildAt(0).findViewById(R.id.ll_content).performClick();
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(all.getJSONArray("rows").getJSONObject(0).getString("id"), show.getStringExtra("mid"));

        // the 12 months up to this one, volume as bars and price as a line
        YearMonth now = YearMonth.now();
        // The range runs from eleven months back to the current month in yyyyMM, both ends
        // included, which makes the twelve months asserted below.
        JSONArray months = fetch("first/page/month?", "types", "合计", "sdate", now.minusMonths(11).format(
                DateTimeFormatter.ofPattern("yyyyMM")), "edate", now.format(DateTimeFormatter.ofPattern("yyyyMM")))
                .getJSONArray("rows");
        CombinedChart monthChart = (CombinedChart) main.findViewById(R.id.barline_chart);
        TestSupport.until(() -> monthChart.getData() != null);
        assertEquals(12, months.size());
        for (int i = 0; i < 12; i++) {
            JSONObject row = months.getJSONObject(i);
            // Each x label is the year, a slash, then the month read through parseInt, which drops
            // a leading zero: a month part of 03 shows as 3.
            assertEquals(row.getString("mouth").substring(0, 4) + "/" + Integer.parseInt(row.getString("mouth").substring(4)),
                    monthChart.getXAxis().getFormattedLabel(i));
            // Data set 0 carries volume and data set 1 price. Volume is compared with the coarser
            // tolerance.
            assertEquals(row.getFloatValue("quantity"), ((DataSet<?>) monthChart.getData().getDataSetByIndex(0)).getEntryForIndex(i).getY(), 0.01f);
            assertEquals(row.getFloatValue("price"), ((DataSet<?>) monthChart.getData().getDataSetByIndex(1)).getEntryForIndex(i).getY(), 1e-5f);
        }
        // the day-ahead candles of the 30 days up to today
        LocalDate today = LocalDate.now();
        // Twenty-nine days back to today, inclusive, is thirty days. pageSize 30 asks for all of
        // them in one answer.
        JSONArray days = fetch("first/page/day?", "sdate", today.minusDays(29).format(DateTimeFormatter.BASIC_ISO_DATE),
                "edate", today.format(DateTimeFormatter.BASIC_ISO_DATE), "pageSize", "30").getJSONArray("rows");
        CandleStickChart dayChart = (CandleStickChart) main.findViewById(R.id.candle_chart);
        TestSupport.until(() -> dayChart.getData() != null);
        assertEquals(30, days.size());
        for (int i = 0; i < 30; i++) {
            CandleEntry candle = (CandleEntry) ((DataSet<?>) dayChart.getData().getDataSetByIndex(0)).getEntryForIndex(i);
            // Each candle maps hprice to high, lprice to low, yprice to open and price to close,
            // in the server's row order.
            assertEquals(days.getJSONObject(i).getFloatValue("hprice"), candle.getHigh(), 1e-5f);
            assertEquals(days.getJSONObject(i).getFloatValue("lprice"), candle.getLow(), 1e-5f);
            assertEquals(days.getJSONObject(i).getFloatValue("yprice"), candle.getOpen(), 1e-5f);
            assertEquals(days.getJSONObject(i).getFloatValue("price"), candle.getClose(), 1e-5f);
        }

        assertEquals(Tongji1Activity.class, opened(main, R.id.rl_item1));
        assertEquals(Tongji2Activity.class, opened(main, R.id.rl_item2));
        // For a guest rl_item3 starts no activity and raises the login prompt checked next.
        assertNull(opened(main, R.id.rl_item3));
        assertTrue(dialog("对不起，您还没登录！\n该内容需要登录用户才能查看，确定要登录吗？").isShowing());
        assertEquals(RealtimedataActivity.class, opened(main, R.id.rl_item9));
        // These shortcuts and the more link open the message list with its category in the st
        // extra. The first and last share the same category.
        int[] items = {R.id.rl_item5, R.id.rl_item6, R.id.rl_item7, R.id.tvMore};
        String[] categories = {"全部", "公告通知", "市场简报", "全部"};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            TestSupport.settle(0);
            assertEquals(categories[i], shadowOf(main).getNextStartedActivity().getStringExtra("st"));
        }
        // rl_item8 starts nothing: it switches the screen to the service tab in place.
        main.findViewById(R.id.rl_item8).performClick();
        TestSupport.settle(0);
        assertEquals("服务", main.titleView.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_msg1).getVisibility());

        // a plant sees its company's messages too, and its trading statistics
        TestSupport.login("G0001", "13800000003", "123456");
        // A new activity is built so the screen is made under the plant session.
        main = start();
        RecyclerView own = ((PullToRefreshRecyclerView) main.findViewById(R.id.ptrrv_msglist)).getRecyclerView();
        TestSupport.until(() -> own.getChildCount() > 0);
        // For a logged-in plant the list is checked against a different path, again only for its
        // attached rows.
        JSONArray rows = fetch("post/message/find?", "ispublic", "", "pageNumber", "1", "pageSize", "0").getJSONArray("rows");
        assertEquals(titles(rows).subList(0, own.getChildCount()), shownTitles(own));
        // The shortcut that sent a guest to the login prompt now opens a statistics screen.
        assertEquals(Tongji4Activity.class, opened(main, R.id.rl_item3));
    }

    /**
     * Returns the count from the most recent broadcast carrying badge_count, or -1 when no such
     * broadcast was sent.
     */
    private static int launcherCount() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).hasExtra("badge_count")) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    @Test
    public void unreadBadgeFollowsTheServerCount() throws Exception {
        // a launcher that takes ShortcutBadger's count
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        // Registers a receiver for the badge-update action so the count goes out as a broadcast
        // with badge_count, which launcherCount reads back.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addReceiverIfNotPresent(launcher);
        packages.addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        TestSupport.guest();
        MainActivity main = start();
        // Robolectric records the service start without running it, so the test builds the service
        // from that intent and delivers one start command.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(LongRunningService.class.getName(), started.getComponent().getClassName());
        ServiceController<LongRunningService> service = Robolectric.buildService(LongRunningService.class, started)
                .create().startCommand(0, 1);
        // The expected count is what the server reports to the guest session for an empty date.
        int fresh = fetch("post/message/number?", "date", "").getIntValue("number");
        assertTrue(fresh > 0);
        // The badge view is the second child of the parent of the iv_item5 icon.
        View badge = ((ViewGroup) main.findViewById(R.id.iv_item5).getParent()).getChildAt(1);
        TestSupport.until(() -> launcherCount() == fresh && badge.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, badge.getVisibility());

        // the next poll comes from AlarmReceiver ten seconds on
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The next alarm must fall ten seconds from now, give or take one second.
        assertEquals(10000, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        // Firing the alarm must start the service again. That intent is only checked here; the
        // poll itself is not run.
        shadowOf(alarms).fireAlarm(alarm);
        TestSupport.settle(0);
        assertEquals(LongRunningService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // opening 全部 as a guest clears the count; the next poll counts only what came since
        main.findViewById(R.id.rl_item5).performClick();
        TestSupport.settle(0);
        assertEquals(View.GONE, badge.getVisibility());
        // Start id 2 goes to the same service instance for the next poll, which must now report
        // zero.
        service.startCommand(0, 2);
        TestSupport.until(() -> launcherCount() == 0);

        // logged in, the count is the user's unread total
        TestSupport.login("U0001", "13800000001", "123456");
        main = start();
        // Runs the service that the newly built activity queued, under the user session.
        Robolectric.buildService(LongRunningService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        int unread = fetch("pm/user/number?").getIntValue("number");
        assertTrue(unread > 0);
        View userBadge = ((ViewGroup) main.findViewById(R.id.iv_item5).getParent()).getChildAt(1);
        TestSupport.until(() -> launcherCount() == unread && userBadge.getVisibility() == View.VISIBLE);
    }

    @Test
    public void leftHomeTabTakesNoLateAnswerNorCount() throws Exception {
        TestSupport.guest();
        List<View> badges = new ArrayList<>();
        // Builds an activity, keeps its badge view for the final check, and takes it through
        // pause, stop and destroy before returning the controller.
        Callable<ActivityController<MainActivity>> leave = () -> {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            TestSupport.settle(300);
            badges.add(((ViewGroup) c.get().findViewById(R.id.iv_item5).getParent()).getChildAt(1));
            return c.pause().stop().destroy();
        };
        // answerAfterLeaving must return an empty list, first with the server's own answers for
        // these paths.
        assertEquals(Collections.emptyList(), TestSupport.answerAfterLeaving(leave, null, "login/msg", "first/page/month", "first/page/day"));
        // A one-row day answer with all four prices equal and a total of 1, sent after leaving on
        // the day path only.
        JSONObject day = new JSONObject();
        for (String key : new String[]{"hprice", "lprice", "yprice", "price"}) {
            day.put(key, "0.3");
        }
        day.put("date", "20261201");
        JSONObject days = new JSONObject();
        days.put("total", 1);
        days.put("rows", Collections.singletonList(day));
        assertEquals(Collections.emptyList(), TestSupport.answerAfterLeaving(leave, days, "first/page/day"));

        // the unread count no longer reaches the badge of a home tab that is gone
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("BroadcastReceiver.MessageCount").putExtra("num", 3));
        TestSupport.settle(0);
        // The badge kept from the first activity built by the callable must still be GONE after
        // the count broadcast.
        assertEquals(View.GONE, badges.get(0).getVisibility());
    }

    @Test
    public void monthChartAnswerWithoutATotalIsToldAsAFailure() throws Exception {
        TestSupport.guest();
        // An empty JSON object has no total, and the app must show the server error toast. The
        // finally re-registers the market routes for later tests.
        StubServer.route("first/page/month", req -> new JSONObject());
        try {
            // Toasts are reset so one left from an earlier test cannot satisfy the wait.
            ShadowToast.reset();
            start();
            TestSupport.until(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.ServerErrorMsg)));
        } finally {
            MarketRoutes.register();
        }
    }

    @Test
    public void serviceAndMyTabsShowEntriesByRole() throws Exception {
        TestSupport.guest();
        MainActivity main = start();
        main.findViewById(R.id.main_service).performClick();
        TestSupport.settle(0);
        assertEquals("服务", main.titleView.getText().toString());
        // A guest's service tab hides ll_item3 entirely.
        assertEquals(View.GONE, main.findViewById(R.id.ll_item3).getVisibility());
        assertEquals(Tongji1Activity.class, opened(main, R.id.ll_item1));
        assertEquals(RealtimedataActivity.class, opened(main, R.id.ll_item4));
        main.findViewById(R.id.ll_msg4).performClick();
        TestSupport.settle(0);
        assertEquals("交易信息披露", shadowOf(main).getNextStartedActivity().getStringExtra("st"));
        main.findViewById(R.id.main_my).performClick();
        TestSupport.settle(0);
        // A guest's my tab hides the user info, my search and user group entries, while password
        // edit still opens.
        assertEquals(View.GONE, main.findViewById(R.id.ll_userinfo).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_mysearch).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_userGroup).getVisibility());
        assertEquals(PwdEdit.class, opened(main, R.id.userPwdEdit));

        TestSupport.login("S0001", "13800000002", "123456");
        main = start();
        main.findViewById(R.id.main_service).performClick();
        TestSupport.settle(0);
        // Under the S0001 account the hidden service entry opens, and the my tab shows the
        // account, its type name and the two entries hidden for a guest.
        assertEquals(Tongji4Activity.class, opened(main, R.id.ll_item3));
        main.findViewById(R.id.main_my).performClick();
        TestSupport.settle(0);
        assertEquals("S0001", ((TextView) main.findViewById(R.id.tvAccount)).getText().toString());
        assertEquals("售电公司", ((TextView) main.findViewById(R.id.tvUserTypeName)).getText().toString());
        assertEquals(ResultSearchActivity.class, opened(main, R.id.ll_mysearch));
        assertEquals(EntrustInfoActivity.class, opened(main, R.id.ll_userGroup));
    }

    @Test
    public void higherVersionDownloadsAndInstalls() throws Exception {
        TestSupport.guest();
        MainActivity plain = start();
        TestSupport.settle(500);
        // The default offer is not newer than the app, so no dialog with the offered code may be
        // showing.
        assertNull(shown("检测到新版本" + fetch("versions/apk/new?").getString("code") + "，请立即更新！"));
        plain.finish();

        // The storage permission and the mounted state let the download be written to external
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Offers code 2 named 1.0.3. The finally sets code 1 and 1.0.2 back for later tests.
        VersionRoutes.setOfferedVersion(2, "1.0.3");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            AlertDialog offer = dialog("检测到新版本1.0.3，请立即更新！");
            // Confirming downloads the package; the activity must then start the installer and
            // finish.
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.until(() -> main.isFinishing());
            Intent install = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The package is shared through the app's file provider, with read permission granted
            // to the installer.
            assertEquals("content://com.xu.ydjyapp.fileprovider/download/download/ydjy_1.0.3.apk",
                    install.getData().toString());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            File apk = new File(Environment.getExternalStorageDirectory(), "download/ydjy_1.0.3.apk");
            String id = fetch("versions/apk/new?").getString("id");
            // The saved file must equal, byte for byte, what the server sends for the current
            // package id.
            assertArrayEquals(answer("versions/apk/download?", "id", id), Files.readAllBytes(apk.toPath()));
        } finally {
            VersionRoutes.setOfferedVersion(1, "1.0.2");
        }
    }

    @Test
    public void cancelledOrMissingDownloadInstallsNothing() throws Exception {
        TestSupport.guest();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VersionRoutes.setOfferedVersion(2, "1.0.3");
        // The download route waits on this latch, so the progress dialog is still open when its
        // negative button is pressed. Counting down afterwards lets the held answer arrive after
        // the cancel.
        CountDownLatch cancelled = new CountDownLatch(1);
        StubServer.route("versions/apk/download", req -> {
            cancelled.await(10, TimeUnit.SECONDS);
            return new StubServer.Binary(new byte[4096], "application/vnd.android.package-archive", "ydjy_1.0.3.apk");
        });
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            dialog("检测到新版本1.0.3，请立即更新！").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // After settling, the latest dialog is the progress dialog opened by the confirm
            // click.
            TestSupport.settle(0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            TestSupport.settle(0);
            cancelled.countDown();
            TestSupport.settle(1000);
            // A download that completes after cancel must neither install nor finish the activity.
            assertFalse(main.isFinishing());

            // the server has no such package
            StubServer.route("versions/apk/download", req -> null);
            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
            dialog("检测到新版本1.0.3，请立即更新！").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.settle(0);
            Dialog progress = ShadowDialog.getLatestDialog();
            // Waits for the progress dialog to close, then allows time before checking that the
            // activity did not finish.
            TestSupport.until(() -> !progress.isShowing());
            TestSupport.settle(300);
            assertFalse(again.isFinishing());
        } finally {
            VersionRoutes.register();
        }
    }

    @Test
    public void unreachableServerShowsMaintenanceAndCloses() throws Exception {
        TestSupport.guest();
        // With the server stopped, the maintenance dialog must appear and confirming it must
        // finish the activity. The finally starts the server again for later tests.
        StubServer.stop();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            AlertDialog down = dialog("系统运维中，请稍后再尝试。");
            down.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.settle(0);
            assertTrue(main.isFinishing());
        } finally {
            StubServer.ensureStarted();
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        TestSupport.guest();
        MainActivity main = start();
        // The same ACTION_DOWN event is dispatched on every press.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出应用!", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Sleeping past two seconds makes the second press count as a new first press. The third
        // press follows within the window and exits.
        Thread.sleep(2100);
        main.dispatchKeyEvent(back);
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }
}
