/*
 * Hosts two tabbed fragments for one period, both created once from the intent's period arguments.
 * initViews reads those arguments, computes dateRange and the title, and only then builds the
 * fragments and the pager. When a month is picked in the month scope, the fragments are not
 * rebuilt. Instead, dateRange is recomputed and sent in a local broadcast. loadData is empty, so
 * all setup happens in initViews.
 */
package com.xu.ydjyapp;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;

import com.xu.ydjyapp.fragment.DealPackage1Fragment;
import com.xu.ydjyapp.fragment.DealPackageFragment;
import com.xu.ydjyapp.ui.SingleDateDialog;
import com.xu.ydjyapp.util.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DealPackageSearchActivity extends BaseActivity {

    /**
     * Entry i pairs with tabTitles[i]. The adapter counts pages from this list but reads titles
     * from the array, so both must stay the same length.
     */
    private List<Fragment> fragments = new ArrayList<>();

    private TabPagerAdapter pagerAdapter;

    private String[] tabTitles = new String[]{
        "打包信息",
        "独立包信息"
    };
    private int year;
    private int month;
    private int day;

    private String dateRange;
    private String timeType;
    private String scope;
    private String startDate;
    private String endDate;
    private String searchType;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_deal_package_search;
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onTitleText(String title) {

    }

    /**
     * Reads the extras that start puts in. scope and timeType are used without null checks, so
     * both must be present. The period starts at the calendar's current date, with month made
     * 1-based.
     */
    @Override
    protected void initViews() {
        Intent intent = getIntent();
        scope = intent.getStringExtra("st");
        timeType = intent.getStringExtra("ty");
        startDate = intent.getStringExtra("sdate");
        endDate = intent.getStringExtra("edate");
        searchType = intent.getStringExtra("type");

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);


        // The title and dateRange must be computed before initTabs, because the fragments are
        // created with the dateRange value at this moment.
        bindDatePicker();
        updateTitle();

        initTabs();
    }

    /**
     * Must run only once: each call appends two more fragments, while tabTitles holds only two
     * titles.
     */
    protected void initTabs() {

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);


        fragments.add(DealPackageFragment.newInstance(scope, timeType, dateRange, startDate, endDate, searchType));
        fragments.add(DealPackage1Fragment.newInstance(scope, timeType, dateRange, startDate, endDate, searchType));
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager builds the tabs from the adapter's page titles, so the adapter is set
        // first.
        tabLayout.setupWithViewPager(viewPager);
    }

    public static void start(Context context, String st, String ty, String startDate, String endDate, String type) {
        Intent intent = new Intent(context, DealPackageSearchActivity.class);
        intent.putExtra("st", st);
        intent.putExtra("ty", ty);
        intent.putExtra("sdate", startDate);
        intent.putExtra("edate", endDate);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Serves the outer fragments list in order. Its count and titles follow the outer list and
     * array, so changing the tabs means editing both.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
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
            return tabTitles[position];
        }
    }

    /**
     * Sends the period key under the action "BroadcastReceiver.dealSearch" with extra "sn", using
     * LocalBroadcastManager so it stays inside this app's process.
     */
    protected void sendSearchBroadcast(String dateRange) {
        Intent intent = new Intent("BroadcastReceiver.dealSearch");
        intent.putExtra("sn", dateRange);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /*
    * 绑定日历
    * */
    protected void bindDatePicker() {
        // Only the month scope gets a date picker on the right image; other scopes keep the period
        // from the intent.
        if (scope.equals("month")) {
            rightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SingleDateDialog(context, 0,
                            new SingleDateDialog.SingleDateListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                                    // DatePicker months are zero-based, so one is added back here
                                    // after the stored month was passed minus one. Setting
                                    // timeType to "1" makes updateTitle rebuild dateRange from the
                                    // pick.
                                    DealPackageSearchActivity.this.year = year;
                                    DealPackageSearchActivity.this.month = month + 1;
                                    timeType = "1";

                                    updateTitle();

                                    // The fragments still hold the dateRange they were created
                                    // with, so the new value is passed on only through this
                                    // broadcast.
                                    sendSearchBroadcast(dateRange);
                                }
                            },
                            DealPackageSearchActivity.this.year, DealPackageSearchActivity.this.month - 1, day, false).show();

                }
            });
        }

    }

    /*
    * 根据日期更新标题
    * */
    protected void updateTitle() {
        // Stays empty when scope is none of year, month or day. A picked year reads 年度双边交易信息,
        // while a year range reads 年度交易信息.
        String title = "";
        if (timeType.equals("1")) {
            dateRange = CommonUtils.toPeriodKey(scope, year, month, day);

            if (scope.equals("year")) {
                title = String.format("%d年 年度双边交易信息", year);
            } else if (scope.equals("month")) {
                title = String.format("%d年%d月 月度交易信息", year, month);
            } else if (scope.equals("day")) {
                title = String.format("%d年%d月%d日 日前交易信息", year, month, day);
            }
        } else {
            // Range strings are read at fixed offsets, skipping the first character: 1–4 year, 5–6
            // month, 7–8 day. The shortest title whose leading parts match is chosen; for example,
            // the same year with different months gives one year and a month range.
            String sY = startDate.substring(1, 5);
            String eY = endDate.substring(1, 5);

            if (scope.equals("year")) {
                title = sY.equals(eY) ? String.format("%s年 年度交易信息", sY) : String.format("%s年－%s年 年度交易信息", sY, eY);
            } else if (scope.equals("month")) {
                String sM = startDate.substring(5, 7);
                String eM = endDate.substring(5, 7);
                title = sY.equals(eY) ? (sM.equals(eM) ? String.format("%s年%s月 月度交易信息", sY, sM) : String.format("%s年%s月－%s月 月度交易信息", sY, sM, eM)) : String.format("%s年%s月－%s年%s月 月度交易信息", sY, sM, eY, eM);
            } else if (scope.equals("day")) {

                String sM = startDate.substring(5, 7);
                String eM = endDate.substring(5, 7);
                String sD = startDate.substring(7, 9);
                String eD = endDate.substring(7, 9);
                title = sY.equals(eY) ? (sM.equals(eM) ? (sD.equals(eD) ? String.format("%s年%s月%s日 日前交易信息", sY, sM, sD) : String.format("%s年%s月%s日－%s日 日前交易信息", sY, sM, sD, eD)) : String.format("%s年%s月%s日－%s月%s日 日前交易信息", sY, sM, sD, eM, eD)) : String.format("%s年%s月%s日－%s年%s月%s日 日前交易信息", sY, sM, sD, eY, eM, eD);
            }
        }

        // Called again after every pick, so the title bar always reflects the current period.
        setTitleText(title);
    }


}
