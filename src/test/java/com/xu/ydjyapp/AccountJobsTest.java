/*
 * Robolectric tests that drive the change-password screen and the settings screen, opened from the
 * My tab of MainActivity, against StubServer. Helpers open a screen by clicking My-tab entries and
 * building the activity from the recorded Intent, type into fields, and click and then idle the
 * main looper. Replies arrive on OkHttp threads, so the tests wait on TestSupport.until
 * conditions. The server's users and the CurrentUser singleton are shared across tests, so each
 * test restores the password, font level or routes it changes.
 */
package com.xu.ydjyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.server.AccountRoutes;
import com.xu.ydjyapp.server.StubServer;
import com.xu.ydjyapp.util.HttpHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8's jobs from My tab: change password (PwdEdit) and settings (MySetActivity). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @After
    public void quiet() throws Exception {
        TestSupport.quiet();
    }

    private static SharedPreferences prefs() {
        // The preference file the login and settings screens use; the tests read the isRemember,
        // logintype, upwd and FontSize keys. Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("userconfig", 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** A click, then the frame ends (ButterKnife takes the next click only after it). */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as a started activity or a
        // toast, before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh MainActivity switched to My tab, where the entry is clicked; returns the screen it opens. */
    private static <T extends Activity> T openFromMyTab(MainActivity main, int entry, Class<T> screen) {
        click(main, R.id.main_my);
        click(main, entry);
        // Robolectric records started activities instead of launching them, so the next screen is
        // built by hand from the recorded Intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Fills PwdEdit and presses 确认修改; returns when the reply's toast is shown. */
    private static PwdEdit changePassword(String oldPwd, String newPwd) throws Exception {
        PwdEdit edit = openFromMyTab(main(), R.id.userPwdEdit, PwdEdit.class);
        type(edit, R.id.etOldPwd, oldPwd);
        type(edit, R.id.etNewPwd, newPwd);
        type(edit, R.id.etReNewPwd, newPwd);
        // The toast count is taken before the click, so the wait ends on the reply's toast and not
        // on an earlier one.
        int shown = ShadowToast.shownToastCount();
        click(edit, R.id.btConfirm);
        // The reply comes on an OkHttp thread, so the test waits instead of checking at once.
        TestSupport.until(() -> ShadowToast.shownToastCount() > shown);
        return edit;
    }

    private static void positive(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void changePasswordThenOnlyTheNewOneLogsIn() throws Exception {
        // Turns on password remembering; the later checks on upwd and on the pre-filled login
        // field rely on it.
        prefs().edit().putString("isRemember", "1").putString("logintype", "1").commit();
        TestSupport.login("U0001", "13800000001", "123456");
        PwdEdit edit = changePassword("123456", "654321");
        try {
            assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
            assertTrue(edit.isFinishing());
            assertEquals("654321", prefs().getString("upwd", ""));

            // Clearing the in-memory user makes the LoginActivity below start as if fresh.
            CurrentUser.getInstance().clear();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // The login screen pre-fills the remembered password.
            assertEquals("654321", text(login, R.id.etUserPwd));
            type(login, R.id.etUserPwd, "123456");
            click(login, R.id.btUserLogin);
            // The old password has to be refused now.
            TestSupport.until(() -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
            type(login, R.id.etUserPwd, "654321");
            click(login, R.id.btUserLogin);
            // hasCompanyCode turning true marks a completed login.
            TestSupport.until(() -> CurrentUser.getInstance().hasCompanyCode() && login.isFinishing());
        } finally {
            // Restores the original password even after a failed assertion, because other tests
            // log in with 123456.
            changePassword("654321", "123456"); // the server's users last for the whole test JVM
        }
        // Checks the restoring change, not the first one.
        assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongOldPasswordAndTheFormRules() throws Exception {
        TestSupport.login("U0001", "13800000001", "123456");
        PwdEdit edit = openFromMyTab(main(), R.id.userPwdEdit, PwdEdit.class);
        // The form rules are checked in order: missing old password, missing new password,
        // mismatched repeat. Their toasts appear without a server call, so no wait is needed.
        click(edit, R.id.btConfirm);
        assertEquals("请输入原登录密码！", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.etOldPwd, "000000");
        click(edit, R.id.btConfirm);
        assertEquals("请输入新登录密码！", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.etNewPwd, "654321");
        type(edit, R.id.etReNewPwd, "654320");
        click(edit, R.id.btConfirm);
        assertEquals("两次输入的新登录密码不一样！", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.etReNewPwd, "654321");
        click(edit, R.id.btConfirm);
        // The server rejects 000000 as the old password, and the screen stays open.
        TestSupport.until(() -> "原密码错误！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());

        // a server error on the change ends the loading dialog with the failure text
        StubServer.route("home/password", req -> {
            // Every request to home/password now fails on the server side.
            throw new IllegalStateException("down");
        });
        try {
            click(edit, R.id.btConfirm);
            TestSupport.until(() -> edit.getString(R.string.ServerErrorMsg).equals(ShadowToast.getTextOfLatestToast())
                    && !ShadowDialog.getLatestDialog().isShowing());
            assertFalse(edit.isFinishing());
        } finally {
            // Puts the normal account routes back for later tests.
            AccountRoutes.register();
        }
    }

    @Test
    public void fontSizeRestartsTheScreenAndLoginReadsItBack() throws Exception {
        TestSupport.guest();
        MySetActivity set = openFromMyTab(main(), R.id.userSetting, MySetActivity.class);
        Spinner sizes = set.findViewById(R.id.spFontSize);
        // The spinner index equals the font level: index 1 is 默认 and index 3 is 大号.
        assertEquals("默认", sizes.getSelectedItem());
        float normal = set.titleView.getTextSize();
        try {
            // Selecting a size finishes the screen and starts it again, and saves the level as the
            // string "3".
            sizes.setSelection(3); // 大号, as picked from the drop-down
            assertTrue(set.isFinishing());
            assertEquals("3", prefs().getString("FontSize", ""));
            Intent next = shadowOf(set).getNextStartedActivity();
            MySetActivity again = Robolectric.buildActivity(MySetActivity.class, next).setup().get();
            assertEquals("大号", ((Spinner) again.findViewById(R.id.spFontSize)).getSelectedItem());
            // Level 3 maps to a font scale of 1.5 through the activity's resources, so the title
            // text grows.
            assertEquals(1.5f, again.getResources().getConfiguration().fontScale, 0.001f);
            assertTrue(again.titleView.getTextSize() > normal);

            // Resetting the in-memory level shows that LoginActivity reads it back from the
            // FontSize preference.
            CurrentUser.getInstance().setFontSizeLevel(1); // the next start of the app begins at the normal size
            Robolectric.buildActivity(LoginActivity.class).setup();
            assertEquals(3, CurrentUser.getInstance().getFontSizeLevel());
        } finally {
            // Leaves the singleton at the default level, so later tests see normal text.
            CurrentUser.getInstance().setFontSizeLevel(1);
        }
    }

    @Test
    public void clearCacheEmptiesTheCacheFolders() throws Exception {
        TestSupport.guest();
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "web/page.html");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 2048 bytes, which formatSize shows as 2.00KB.
            out.write(new byte[2048]);
        }
        MySetActivity set = openFromMyTab(main(), R.id.userSetting, MySetActivity.class);
        assertEquals("2.00KB", text(set, R.id.tvCache));
        click(set, R.id.clearCache);
        // Clearing asks for confirmation first; positive checks the message and presses the
        // confirm button.
        positive("确定要清除缓存？");
        TestSupport.until(() -> "清除缓存成功".equals(ShadowToast.getTextOfLatestToast()));
        // Both cache folders are emptied, so the size drops below 1024 and is printed in bytes as
        // 0B.
        assertEquals("0B", text(set, R.id.tvCache));
        // The recursive delete also removes files inside subfolders, like this one.
        assertFalse(cached.exists());
    }

    @Test
    public void releaseNotesShowTheVersion() throws Exception {
        TestSupport.guest();
        MySetActivity set = openFromMyTab(main(), R.id.userSetting, MySetActivity.class);
        assertEquals("1.0.2", text(set, R.id.tvVersion));
        click(set, R.id.checkUpdate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新信息", shadowOf(dialog).getTitle().toString());
        // The dialog text starts with the same version that the settings screen shows.
        assertTrue(((TextView) dialog.findViewById(R.id.tv_1)).getText().toString().startsWith("版本号：V1.0.2"));
    }

    @Test
    public void logoutEndsTheSessionAndFinishesTheScreens() throws Exception {
        TestSupport.login("U0001", "13800000001", "123456");
        MainActivity main = main();
        MySetActivity set = openFromMyTab(main, R.id.userSetting, MySetActivity.class);
        assertEquals("退出登录", text(set, R.id.btLogout));
        click(set, R.id.btLogout);
        positive("确定要退出登录吗？");
        // Logging out finishes every open screen, including the MainActivity opened earlier.
        TestSupport.until(() -> main.isFinishing() && set.isFinishing());
        assertFalse(CurrentUser.getInstance().hasCompanyCode());

        AtomicReference<String> info = new AtomicReference<>();
        // set is finishing but still serves as a Context for the shared HTTP client, which keeps
        // its cookies for the life of the process.
        HttpHelper.get(set, "home/info", new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                info.set(response.body().string());
            }

            @Override
            public void onFailure(Call call, IOException e) {
                info.set(e.toString());
            }
        });
        TestSupport.until(() -> info.get() != null);
        // The session has ended, so home/info answers with the please-log-in result.
        assertEquals("{\"result\":\"请先登录！\"}", info.get());
    }
}
