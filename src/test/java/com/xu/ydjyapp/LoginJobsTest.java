/*
 * Drives the log-in flow under Robolectric. Each test starts a guest MainActivity or a
 * LoginActivity, types into the form and clicks the login button, then checks the MainActivity
 * that LoginActivity starts with its intent. openLogin and loginAndReturn chain these steps, using
 * TestSupport.until to wait for the organisation list and for the CurrentUser singleton to gain a
 * company code. CurrentUser, the preferences under LoginActivity.prefsName and the StubServer
 * routes outlive a single test, so the test that replaces a route registers AccountRoutes again.
 */
package com.xu.ydjyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.server.AccountRoutes;
import com.xu.ydjyapp.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5's log-in job: MainActivity's 登录 -> LoginActivity (user or organisation) -> a fresh MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Runs TestSupport.quiet after every test, whether it passed or failed.
     */
    @After
    public void quiet() throws Exception {
        TestSupport.quiet();
    }

    /**
     * Works for any TextView, EditText included. It throws ClassCastException for another view
     * type and NullPointerException when the id is not in the layout.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the content directly, as typing would leave it, without sending key events.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Starts MainActivity as a guest and opens LoginActivity from its title bar's 登录. */
    private static LoginActivity openLogin() throws Exception {
        // Puts the session in the guest state before MainActivity is built; as
        // startOpensAsGuestWithThreeTabs checks, a guest's left title text reads 登录.
        TestSupport.guest();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.leftText.performClick();
        // Robolectric records started activities instead of launching them, so the recorded intent
        // is replayed into a new LoginActivity and any extras on it reach that activity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        Spinner orgs = login.findViewById(R.id.spZZJG);
        // The organisation spinner's adapter is set asynchronously, so the helper waits for it
        // before handing back the activity.
        TestSupport.until(() -> orgs.getAdapter() != null);
        return login;
    }

    /** Clicks the login button and returns the fresh MainActivity that LoginActivity starts. */
    private static MainActivity loginAndReturn(LoginActivity login) throws Exception {
        login.findViewById(R.id.btUserLogin).performClick();
        // Waits for two signals together: the singleton holds a company code and LoginActivity has
        // called finish. Reading the next intent before both hold could find none started yet.
        TestSupport.until(() -> CurrentUser.getInstance().hasCompanyCode() && login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Clicks the 我的 tab so the account views that callers assert on are filled, then gives the
        // tab 300 ms to settle.
        main.findViewById(R.id.main_my).performClick();
        TestSupport.settle(300);
        return main;
    }

    @Test
    public void startOpensAsGuestWithThreeTabs() throws Exception {
        TestSupport.guest();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle(500);
        assertEquals("登录", main.leftText.getText().toString());
        assertEquals(View.VISIBLE, main.leftText.getVisibility());
        assertEquals("首页", text(main, R.id.index_text));
        assertEquals("服务", text(main, R.id.service_text));
        assertEquals("我的", text(main, R.id.my_text));
        assertTrue(!main.isFinishing());
    }

    @Test
    public void userLogsInAndIsRemembered() throws Exception {
        LoginActivity login = openLogin();
        type(login, R.id.etAccount, "U0001");
        type(login, R.id.etPhone, "13800000001");
        type(login, R.id.etUserPwd, "123456");
        // Ticking the remember box makes LoginActivity store the account, phone and password,
        // which the second LoginActivity below reads back.
        login.findViewById(R.id.cbRemember).performClick();
        MainActivity main = loginAndReturn(login);
        assertEquals("昆明某某水泥有限公司", main.leftText.getText().toString());
        assertEquals("U0001", text(main, R.id.tvAccount));
        assertEquals("电力用户", text(main, R.id.tvUserTypeName));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_mysearch).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_userGroup).getVisibility());

        // Built without an intent, so the form can only be filled from what the previous log-in
        // stored.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("U0001", text(again, R.id.etAccount));
        assertEquals("13800000001", text(again, R.id.etPhone));
        assertEquals("123456", text(again, R.id.etUserPwd));

        // logging in with remember unticked forgets the stored password
        again.findViewById(R.id.cbRemember).performClick();
        loginAndReturn(again);
        // After the unticked log-in, the preferences no longer hold the upwd key.
        assertFalse(again.getSharedPreferences(LoginActivity.prefsName, 0).contains("upwd"));
    }

    @Test
    public void organisationLogsInWithItsTwoDepartments() throws Exception {
        LoginActivity login = openLogin();
        // Switches the form to organisation log-in; after this the button reads 机构登录 and the
        // user-name field takes part.
        login.findViewById(R.id.tvSelZZJG).performClick();
        Spinner top = login.findViewById(R.id.spZZJG);
        Spinner sub = login.findViewById(R.id.spZZJG1);
        assertEquals("某某电网公司", top.getSelectedItem().toString());
        // The department spinner is filled after the top organisation is chosen, with three
        // entries; index 1 is picked below.
        TestSupport.until(() -> sub.getAdapter() != null && sub.getAdapter().getCount() == 3);
        sub.setSelection(1, true); // as picked from the drop-down
        TestSupport.settle(100);
        assertEquals("乙供电局", sub.getSelectedItem().toString());
        type(login, R.id.etUserName, "admin");
        type(login, R.id.etUserPwd, "123456");
        login.findViewById(R.id.cbRemember).performClick();
        MainActivity main = loginAndReturn(login);
        assertEquals("乙供电局", main.leftText.getText().toString());
        // The account shown is the typed user name with a prefix joined to it by an underscore,
        // not the name alone.
        assertEquals("1002_admin", text(main, R.id.tvAccount));
        assertEquals("供电局", text(main, R.id.tvUserTypeName));
        // Unlike the user log-in, the organisation log-in hides ll_mysearch while ll_userGroup
        // stays visible.
        assertEquals(View.GONE, main.findViewById(R.id.ll_mysearch).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_userGroup).getVisibility());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner againSub = again.findViewById(R.id.spZZJG1);
        // The remembered department is restored asynchronously, so the wait is on the
        // sub-spinner's selection.
        TestSupport.until(() -> againSub.getSelectedItem() != null);
        assertEquals("机构登录", text(again, R.id.btUserLogin));
        assertEquals("乙供电局", againSub.getSelectedItem().toString());
        assertEquals("admin", text(again, R.id.etUserName));
        assertEquals("123456", text(again, R.id.etUserPwd));
    }

    @Test
    public void wrongPasswordShowsTheServersText() throws Exception {
        LoginActivity login = openLogin();
        type(login, R.id.etAccount, "U0001");
        type(login, R.id.etPhone, "13800000001");
        type(login, R.id.etUserPwd, "654321");
        login.findViewById(R.id.btUserLogin).performClick();
        TestSupport.until(() -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
        // A failed log-in leaves the singleton without a company code and the activity open.
        assertTrue(!CurrentUser.getInstance().hasCompanyCode());
        assertTrue(!login.isFinishing());

        // a server error on the profile after the log-in ends the loading dialog with the failure text
        StubServer.route("home/info", req -> {
            // Throwing from the route handler makes the home/info request fail.
            throw new IllegalStateException("down");
        });
        try {
            type(login, R.id.etUserPwd, "123456");
            login.findViewById(R.id.btUserLogin).performClick();
            // Waits for both the failure toast and the loading dialog to close; a dialog left
            // showing keeps the wait from ending.
            TestSupport.until(() -> login.getString(R.string.ServerErrorMsg).equals(ShadowToast.getTextOfLatestToast())
                    && !ShadowDialog.getLatestDialog().isShowing());
            assertTrue(!login.isFinishing());
        } finally {
            // Re-registers the account routes, even when an assertion above fails, so later tests
            // get normal replies.
            AccountRoutes.register();
        }
    }

    @Test
    public void emptyFieldsGiveTheirToasts() throws Exception {
        LoginActivity login = openLogin();
        View button = login.findViewById(R.id.btUserLogin);
        Runnable click = () -> {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes the next click after this frame
        };
        // Validation goes in field order, so each click reports the first empty field: account,
        // then phone, then password.
        click.run();
        assertEquals("请输入账户号！", ShadowToast.getTextOfLatestToast());
        type(login, R.id.etAccount, "U0001");
        click.run();
        assertEquals("请输入电话号码！", ShadowToast.getTextOfLatestToast());
        type(login, R.id.etPhone, "13800000001");
        click.run();
        assertEquals("请输入登录密码！", ShadowToast.getTextOfLatestToast());
        // In organisation mode the user name is checked before the password, so the same form now
        // reports the user name as missing.
        login.findViewById(R.id.tvSelZZJG).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click.run();
        assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());
    }
}
