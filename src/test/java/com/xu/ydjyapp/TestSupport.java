package com.xu.ydjyapp;

import android.os.Looper;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;

import com.xu.library.ptrrv.PullToRefreshRecyclerView;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.server.StubServer;
import com.xu.ydjyapp.util.HttpHelper;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: starts the stand-in server, runs the main looper while OkHttp answers, and logs in
 * through LoginActivity as a user does (the session cookie and CurrentUser last for the whole test JVM).
 */
public final class TestSupport {

    /**
     * Static helpers only.
     */
    private TestSupport() { }

    public static void server() {
        try {
            StubServer.ensureStarted();
        } catch (Exception e) {
            // Wrapped so that callers need not declare the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The ten seconds are wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs only what is due at the looper's current time. Delayed posts stay queued.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The pause gives OkHttp's threads time to answer and post back.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, so that the answers in flight arrive and are shown. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the requests still in flight answer and runs what they post, so that none of it lands in the next test. */
    public static void quiet() throws Exception {
        // Reads HttpHelper's private static client by name, so renaming that field breaks this
        // line.
        Dispatcher dispatcher = ((OkHttpClient) ReflectionHelpers.getStaticField(HttpHelper.class, "client")).dispatcher();
        // Counts running calls only, not queued ones.
        until(() -> dispatcher.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in with account, phone and password on LoginActivity's user form; returns when home/info has come and LoginActivity has finished. */
    public static void login(String account, String phone, String password) throws Exception {
        server();
        // Cleared first, so the wait below cannot pass on an earlier login's company code.
        CurrentUser.getInstance().clear();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etAccount)).setText(account);
        ((EditText) login.findViewById(R.id.etPhone)).setText(phone);
        ((EditText) login.findViewById(R.id.etUserPwd)).setText(password);
        login.findViewById(R.id.btUserLogin).performClick();
        until(() -> CurrentUser.getInstance().hasCompanyCode() && login.isFinishing());
    }

    /**
     * Holds the server's answers on paths while leave opens a screen and leaves it, then gives the requests in
     * flight answer, or with a null answer stops the server so that they fail. Returns what OkHttp's threads
     * threw meanwhile; the server starts again with all its routes.
     */
    public static List<Throwable> answerAfterLeaving(Callable<?> leave, Object answer, String... paths) throws Exception {
        CountDownLatch left = new CountDownLatch(1);
        for (String path : paths) {
            // Every held path waits until leave is done (at most 10 s), then returns answer.
            StubServer.route(path, req -> {
                left.await(10, TimeUnit.SECONDS);
                return answer;
            });
        }
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Throwables from OkHttp threads are collected. Throwables from other threads are dropped
        // while this handler is set.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (t.getName().startsWith("OkHttp")) {
                thrown.add(e);
            }
        });
        try {
            leave.call();
            // Stopped before the latch opens, so the held calls fail instead of answering.
            if (answer == null) {
                StubServer.stop();
            }
            left.countDown();
            settle(500);
        } finally {
            // Counted down again in case leave threw, so no handler waits the full ten seconds.
            left.countDown();
            Thread.setDefaultUncaughtExceptionHandler(before);
            // Stop, then start: the holding routes go and the usual routes come back.
            StubServer.stop();
            server();
        }
        return thrown;
    }

    /** Pulls a list down from the top as a user does: its spinner shows and it refreshes. */
    public static void pullDown(PullToRefreshRecyclerView list) {
        // Shows the spinner. The listener is read from the private field mListener and called
        // directly.
        list.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(list, "mListener")).onRefresh();
    }

    /** Forgets the logged-in user, as after log-out, so that the screens open as for a guest. */
    public static void guest() {
        server();
        CurrentUser.getInstance().clear();
    }
}
