package com.xu.ydjyapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.fragment.MessageFragment;
import com.xu.ydjyapp.server.MessageRoutes;
import com.xu.ydjyapp.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the message centre, reading a message, downloading an attachment, the message fragment. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    @After
    public void quiet() throws Exception {
        TestSupport.quiet();
    }

    private static MessageActivity open(String category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("st", category);
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
    }

    private static RecyclerView list(View root) {
        return ((PullToRefreshRecyclerView) root.findViewById(R.id.ptrrv_messagelist)).getRecyclerView();
    }

    private static int rows(RecyclerView rv) {
        // -1 means the list never got an adapter, which is different from an adapter with no rows
        // (0). The server-error test relies on the -1.
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /** The titles the list's adapter puts in its rows. */
    @SuppressWarnings("unchecked")
    private static List<String> titles(RecyclerView rv) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound into a fresh holder, so this reads every item in the adapter,
            // not only the rows laid out on screen.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(rv, 0);
            adapter.onBindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.tv_msgTit)).getText().toString());
        }
        return titles;
    }

    /** The row the screen shows for position i. */
    private static View row(RecyclerView rv, int i) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // only use this for rows currently on screen.
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Whether the list shows its "暂无数据" empty view. */
    private static boolean emptyShown(View list) {
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, "暂无数据", View.FIND_VIEWS_WITH_TEXT);
        // The check needs exactly one view with the text, and that view must be visible, not
        // merely present in the hierarchy.
        return found.size() == 1 && found.get(0).isShown();
    }

    /** The page a WebView shows for its last loadData: base64 decoded, or else read as a data URL (cut at "#", %xx decoded, a lone % kept). */
    private static String shown(WebView web) throws Exception {
        ShadowWebView.LoadData d = shadowOf(web).getLastLoadData();
        // The replaceAll turns a % that is not followed by two hex digits into %25, and the
        // replace turns + into %2B. Without them URLDecoder throws on the malformed escape and
        // turns + into a space. For example, "上涨 5%<" becomes "上涨 5%25<" and decodes back to "上涨
        // 5%<".
        return "base64".equals(d.encoding) ? new String(Base64.decode(d.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : URLDecoder.decode(d.data.split("#")[0].replaceAll("%(?![0-9A-Fa-f]{2})", "%25").replace("+", "%2B"), "UTF-8");
    }

    /** Opens the category menu (a support PopupMenu) from its button; returns the list it shows. */
    private static ListView menu(View fab) {
        fab.performClick();
        // The main looper is idled so the popup is showing before getLatestPopupWindow is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static List<String> items(ListView menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            items.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return items;
    }

    private static void pick(ListView menu, String title) {
        int i = items(menu).indexOf(title);
        // The title must be one of the menu's items; indexOf gives -1 otherwise.
        menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
    }

    @Test
    public void guestBrowsesMessageCentre() throws Exception {
        TestSupport.guest();
        MessageActivity activity = open("全部");
        RecyclerView rv = list(activity.getWindow().getDecorView());
        TestSupport.until(() -> rows(rv) == 10);
        assertEquals("关于开展2027年度电力市场化交易的公告", titles(rv).get(0));
        rv.scrollToPosition(9);
        // Showing the last row asks for page 2. That page adds one row (10 to 11) and is the last,
        // so the "没有更多数据了" toast appears.
        TestSupport.until(() -> rows(rv) == 11 && "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        // that was the last page: showing the last row again asks for none
        int toasts = ShadowToast.shownToastCount();
        rv.scrollToPosition(5);
        shadowOf(Looper.getMainLooper()).idle();
        rv.scrollToPosition(10);
        // This gives any unexpected request time to answer before the toast count is compared.
        TestSupport.settle(300);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Pull-to-refresh is started only once the list is back at the top.
        rv.scrollToPosition(0); // pulled down from the top
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.pullDown(activity.findViewById(R.id.ptrrv_messagelist));
        // The refresh replaces the list with page 1, so it drops back to 10 rows.
        TestSupport.until(() -> rows(rv) == 10 && !activity.typeList.isEmpty());
        // a pull-to-refresh that finds no server ends its spinner
        PullToRefreshRecyclerView pull = activity.findViewById(R.id.ptrrv_messagelist);
        StubServer.stop();
        try {
            TestSupport.pullDown(pull);
            TestSupport.until(() -> ShadowToast.showedToast(activity.getString(R.string.ServerErrorMsg)) && !pull.isRefreshing());
        } finally {
            // This runs in finally so the server is running again for the rest of the test even if
            // the wait fails.
            TestSupport.server();
        }

        ListView menu = menu(activity.findViewById(R.id.fab_msgsort));
        assertEquals(Arrays.asList("全部", "公告通知", "市场简报", "交易信息披露", "新闻资讯"), items(menu));
        pick(menu, "市场简报");
        TestSupport.until(() -> rows(rv) == 3);
        assertEquals("市场简报", activity.tvMsgTitle.getText().toString());
        assertEquals("12月上旬电力市场运行简报", titles(rv).get(0));

        // a dictionary reply without a list leaves "全部" alone in the menu
        StubServer.route("dictionary/combobox/msg", req -> new JSONObject());
        try {
            MessageActivity bare = open("全部");
            TestSupport.quiet();
            assertEquals(Arrays.asList("全部"), items(menu(bare.findViewById(R.id.fab_msgsort))));
        } finally {
            MessageRoutes.register();
        }
    }

    @Test
    public void companyUserSearchesMessages() throws Exception {
        TestSupport.login("U0001", "13800000001", "123456");
        MessageActivity activity = open("全部");
        RecyclerView rv = list(activity.getWindow().getDecorView());
        // A logged-in company user also sees the "市场主体信息公开" category, which the guest menu lacks.
        TestSupport.until(() -> rows(rv) == 10 && !activity.typeList.isEmpty());
        assertEquals("电力用户注册信息变更公示", titles(rv).get(1));
        assertEquals(Arrays.asList("全部", "公告通知", "市场简报", "交易信息披露", "市场主体信息公开", "新闻资讯"),
                items(menu(activity.findViewById(R.id.fab_msgsort))));

        // once read, a message's type turns grey; its row reused for an unread message is blue again
        row(rv, 1).performClick();
        MessageShowActivity show = Robolectric.buildActivity(MessageShowActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        TestSupport.until(() -> show.tv_msgTitle.getText().length() > 0);
        MessageActivity again = open("全部");
        RecyclerView list = list(again.getWindow().getDecorView());
        TestSupport.until(() -> rows(list) == 10);
        // This finds the first unread row in the fetched page; the loop needs at least one row
        // without read "1". Row 1 was just opened, so it is read.
        int unread = 0;
        while ("1".equals(again.fetchedRows.get(unread).getString("read"))) {
            unread++;
        }
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        TextView type = (TextView) holder.itemView.findViewById(R.id.tv_msgType);
        int blue = activity.getResources().getColor(R.color.blue);
        assertNotEquals(blue, type.getCurrentTextColor());
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(holder, unread);
        assertEquals(blue, type.getCurrentTextColor());

        activity.imgMsgRight.performClick();
        // A whitespace-only key does not filter, so after the wait the list still has its 10 rows.
        activity.etSearchKey.setText("  ");
        TestSupport.settle(300);
        assertEquals(10, rows(rv));
        activity.etSearchKey.setText("结算");
        TestSupport.until(() -> rows(rv) == 1);
        assertEquals("12月交易结算单（昆明某某水泥有限公司）", titles(rv).get(0));
    }

    @Test
    public void searchWithNoMatchShowsEmptyList() throws Exception {
        TestSupport.guest();
        MessageActivity activity = open("全部");
        RecyclerView rv = list(activity.getWindow().getDecorView());
        TestSupport.until(() -> rows(rv) == 10);
        activity.imgMsgRight.performClick();
        activity.etSearchKey.setText("没有这条消息");
        // A search with no match leaves an adapter with 0 rows, not -1, and the empty view must
        // show.
        TestSupport.until(() -> rows(rv) == 0);
        assertTrue(emptyShown(activity.findViewById(R.id.ptrrv_messagelist)));
        // Drawing the empty list with its footer must not throw; no result is asserted.
        rv.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888))); // with its load-more footer

        // search closed: the whole list is back; opened again: one keystroke asks the server once
        activity.imgSouSC.performClick();
        TestSupport.until(() -> rows(rv) == 10);
        // Every list request from here on is counted, so one setText must lead to exactly one
        // request.
        AtomicInteger searches = new AtomicInteger();
        StubServer.route("login/msg", req -> {
            searches.incrementAndGet();
            return StubServer.datagrid(new ArrayList<>(), req);
        });
        try {
            activity.imgMsgRight.performClick();
            activity.etSearchKey.setText("没有");
            TestSupport.settle(300);
            assertEquals(1, searches.get());
        } finally {
            MessageRoutes.register();
        }
    }

    @Test
    public void serverErrorOnListLeavesItEmpty() throws Exception {
        TestSupport.guest();
        StubServer.route("login/msg", req -> {
            throw new IllegalStateException("database down");
        });
        try {
            ShadowToast.reset();
            MessageActivity activity = open("全部");
            // This waits for the loading dialog to close after the failed request.
            TestSupport.until(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
            TestSupport.settle(300);
            assertEquals(-1, rows(list(activity.getWindow().getDecorView())));
            assertTrue(emptyShown(activity.findViewById(R.id.ptrrv_messagelist)));
            assertTrue(ShadowToast.showedToast(activity.getString(R.string.ServerErrorMsg)));
        } finally {
            MessageRoutes.register();
        }
    }

    @Test
    public void unreadableOrOvertakenPagesKeepTheList() throws Exception {
        TestSupport.guest();
        MessageActivity activity = open("全部");
        RecyclerView rv = list(activity.getWindow().getDecorView());
        PullToRefreshRecyclerView pull = activity.findViewById(R.id.ptrrv_messagelist);
        TestSupport.until(() -> rows(rv) == 10);
        // an unreadable page 2 is asked again by the next load-more
        StubServer.route("login/msg", req -> new JSONObject());
        try {
            ShadowToast.reset();
            rv.scrollToPosition(9);
            TestSupport.until(() -> ShadowToast.showedToast(activity.getString(R.string.LoginTimeoutMsg)));
        } finally {
            MessageRoutes.register();
        }
        // Scrolling away and back to the last row asks for page 2 again, and this time it succeeds
        // (11 rows).
        rv.scrollToPosition(5);
        shadowOf(Looper.getMainLooper()).idle();
        rv.scrollToPosition(9);
        TestSupport.until(() -> rows(rv) == 11);

        // a load-more answered after a pull-to-refresh leaves the refreshed page on screen
        List<JSONObject> fresh = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            fresh.add(new JSONObject().fluentPut("id", "N" + i).fluentPut("title", "新消息" + i));
        }
        // asked opens once page 2 is requested. refreshed holds that reply back until a second
        // pull-to-refresh has finished, so the page 2 reply arrives late.
        CountDownLatch asked = new CountDownLatch(1), refreshed = new CountDownLatch(1);
        StubServer.route("login/msg", req -> {
            if (req.intParam("pageNumber", 1) == 2) {
                asked.countDown();
                // The timeout releases the server thread even if the test never counts refreshed
                // down.
                refreshed.await(10, TimeUnit.SECONDS);
            }
            return StubServer.datagrid(fresh, req);
        });
        try {
            rv.scrollToPosition(0);
            shadowOf(Looper.getMainLooper()).idle();
            TestSupport.pullDown(pull);
            TestSupport.until(() -> !pull.isRefreshing() && "新消息0".equals(titles(rv).get(0)));
            rv.scrollToPosition(9);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            rv.scrollToPosition(0);
            shadowOf(Looper.getMainLooper()).idle();
            TestSupport.pullDown(pull);
            TestSupport.until(() -> !pull.isRefreshing());
            // Page 2 is answered only now, after the second refresh. It must be dropped, so the
            // list keeps 10 rows with "新消息0" first.
            refreshed.countDown();
            TestSupport.quiet();
            assertEquals("新消息0", titles(rv).get(0));
            assertEquals(10, rows(rv));
        } finally {
            // Counting down again in finally releases a blocked page 2 request if an assertion
            // failed first.
            refreshed.countDown();
            MessageRoutes.register();
        }
    }

    @Test
    public void readMessageWithAttachments() throws Exception {
        TestSupport.guest();
        MessageActivity centre = open("全部");
        RecyclerView rv = list(centre.getWindow().getDecorView());
        TestSupport.until(() -> rows(rv) == 10);
        // The time is read from the list row because the reading screen shows it with a "时间："
        // prefix.
        String time = ((TextView) row(rv, 0).findViewById(R.id.tv_msgTime)).getText().toString();
        row(rv, 0).performClick();
        Intent next = shadowOf(centre).getNextStartedActivity();
        assertEquals("M001", next.getStringExtra("mid"));

        MessageShowActivity show = Robolectric.buildActivity(MessageShowActivity.class, next).setup().get();
        TestSupport.until(() -> show.fab_fj.getVisibility() == View.VISIBLE && show.rv_attachlist.getAdapter() != null);
        assertEquals("公告通知", show.titleView.getText().toString());
        assertEquals("关于开展2027年度电力市场化交易的公告", show.tv_msgTitle.getText().toString());
        assertEquals("作者：交易部", show.tv_msgAuthor.getText().toString());
        assertEquals("来源：电力交易中心", show.tv_msgSource.getText().toString());
        assertEquals("时间：" + time, show.tv_msgTime.getText().toString());
        assertTrue(shown(show.wv_content).contains("请各市场主体按附件所列日程完成交易申报"));
        show.fab_fj.performClick();
        assertEquals(View.VISIBLE, show.rv_attachlist.getVisibility());
        assertEquals(2, show.rv_attachlist.getAdapter().getItemCount());

        Intent plain = new Intent(centre, MessageShowActivity.class).putExtra("mid", "M002");
        MessageShowActivity noFiles = Robolectric.buildActivity(MessageShowActivity.class, plain).setup().get();
        TestSupport.until(() -> noFiles.fab_fj.getVisibility() == View.GONE);
        assertEquals("12月上旬电力市场运行简报", noFiles.tv_msgTitle.getText().toString());

        // a styled body is shown whole; an attachment reply without a total hides the button
        String body = "<p style=\"color:#c00\">上涨 5%</p><p>全文完</p>";
        // The body holds a "#" and a lone "%", the two cases shown() must carry through to the
        // page text unchanged.
        StubServer.route("post/message/get", req -> JSON.parseObject("{\"type\":\"公告通知\",\"title\":\"样式\"}").fluentPut("content", body));
        // An attachment reply without a total must leave the attachment button hidden.
        StubServer.route("userFile/find", req -> new JSONObject());
        try {
            MessageShowActivity styled = Robolectric.buildActivity(MessageShowActivity.class, plain).setup().get();
            TestSupport.until(() -> styled.fab_fj.getVisibility() == View.GONE);
            assertTrue(shown(styled.wv_content).contains(body));
        } finally {
            MessageRoutes.register();
        }
    }

    @Test
    public void downloadAttachmentSavesServerBytes() throws Exception {
        TestSupport.guest();
        // Saving an attachment needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageShowActivity.class).putExtra("mid", "M001");
        MessageShowActivity show = Robolectric.buildActivity(MessageShowActivity.class, intent).setup().get();
        TestSupport.until(() -> show.rv_attachlist.getAdapter() != null);
        show.fab_fj.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = (TextView) row(show.rv_attachlist, 1).findViewById(R.id.tv_fname);
        assertEquals("年度交易日程.csv", name.getText().toString());
        name.performClick();
        // The download only starts after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("文件已保存到："));

        // The saved file's path is the toast text after the "文件已保存到：" prefix.
        File saved = new File(ShadowToast.getTextOfLatestToast().substring("文件已保存到：".length()));
        // The saved bytes are compared with the stub server's own data file, which is read
        // relative to the working directory.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(
                new File("stubs/server/data/messages.json").toPath()), StandardCharsets.UTF_8));
        String content = data.getJSONArray("files").getJSONObject(1).getString("content");
        assertEquals("年度交易日程.csv", saved.getName());
        assertArrayEquals(content.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void messageFragmentListsMessagesInItsHost() throws Exception {
        TestSupport.guest();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow makes the fragment's views exist before the list is looked up.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MessageFragment()).commitNow();
        RecyclerView rv = list(host.getWindow().getDecorView());
        TestSupport.until(() -> rows(rv) == 10);
        assertEquals("消息中心", ((TextView) host.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("关于开展2027年度电力市场化交易的公告", titles(rv).get(0));
        row(rv, 0).performClick();
        assertEquals("M001", shadowOf(host).getNextStartedActivity().getStringExtra("mid"));
        // a search after the list asked for page 2 shows the matches
        rv.scrollToPosition(9);
        TestSupport.until(() -> rows(rv) == 11 && "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) host.findViewById(R.id.etSearchKey)).setText("简报");
        TestSupport.until(() -> rows(rv) == 3);
        assertEquals("12月上旬电力市场运行简报", titles(rv).get(0));
    }
}
