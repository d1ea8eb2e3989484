/*
 * Shows deal results for a year, month or day period in two swipeable tabs, with a title built
 * from the current selection. launch and launchWithDates put the period type, range type, dates
 * and deal type into the intent, and initViews reads them back under the same keys. The first
 * title pass fills query, and both tab fragments are then built once from query and the dates.
 * After that, the right-hand image opens a year list or a date picker. A pick switches to point
 * mode, rebuilds the title and query, and sends query to the fragments as a local broadcast
 * instead of rebuilding them.
 */
package com.xu.ydjyapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;

import com.xu.ydjyapp.adapter.TextListAdapter;
import com.xu.ydjyapp.fragment.DealInfoFragment;
import com.xu.ydjyapp.fragment.DealUserFragment;
import com.xu.ydjyapp.ui.SingleDateDialog;
import com.xu.ydjyapp.util.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 根据时间查询交易战况
 */
public class DealSearchActivity extends BaseActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Compared with "year", "month" and "day" by equals in several methods, so it must be
     * non-null. Any other value sets no picker and leaves the title empty.
     */
    private String periodType;//年月日类型
    /**
     * "1" selects point mode in updateTitle. Any other non-null value selects range mode, which
     * reads startDate and endDate. Every picker callback sets it to "1".
     */
    private String rangeType;//区间类型
    /**
     * Only updateTitle assigns this, and only in point mode. In range mode it keeps its earlier
     * value, which is null before the first pick.
     */
    private String query;//查询日期
    private String startDate;//开始日期
    private String endDate;//结束日期
    private String dealType;//交易类型

    private DealPagerAdapter pagerAdapter;
    /**
     * Index 0 is the user tab and index 1 the market tab. The adapter maps these positions to
     * tabTitles, so the two must keep the same order and length.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private String[] tabTitles = new String[]{"用户交易信息", "市场交易信息"};

    /**
     * The month is stored one-based. The pickers are given it minus one and return a zero-based
     * month, which is converted back.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    /**
     * Replaced by CommonUtils.getYearList() only in year mode. Each entry must be a numeric
     * string, because a pick parses it with Integer.valueOf.
     */
    private List<String> yearList = new ArrayList<String>();

    @Override
    protected void onTitleText(String title) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dealsearch;
    }

    /**
     * Starts the activity with no date extras, so rangeType must be "1" here. Range mode reads
     * startDate and endDate, which stay null on this path.
     */
    public static void launch(Context context, String periodType, String rangeType) {
        Intent it = new Intent(context, DealSearchActivity.class);
        it.putExtra("st", periodType);
        it.putExtra("ty", rangeType);
        context.startActivity(it);
    }

    /**
     * These extra keys must match the ones initViews reads; renaming a key on only one side leaves
     * that field null.
     */
    public static void launchWithDates(Context context, String periodType, String rangeType, String startDate, String endDate, String type) {
        Intent it = new Intent(context, DealSearchActivity.class);
        it.putExtra("st", periodType);//交易日期类型：“year”、“month”、“day”
        it.putExtra("ty", rangeType);//“1”表示查询一个时间点的数据，否则表示开始日期到结束日期这一时间段的数据
        it.putExtra("sdate", startDate);//开始日期
        it.putExtra("edate", endDate);//结束日期
        it.putExtra("type", type);//交易类型

        context.startActivity(it);
    }

    @Override
    protected void initViews() {
        Intent intent = getIntent();
        periodType = intent.getStringExtra("st");
        rangeType = intent.getStringExtra("ty");// “1”表示查询一个时间点，否则表示日期区间
        startDate = intent.getStringExtra("sdate");
        endDate = intent.getStringExtra("edate");
        dealType = intent.getStringExtra("type");

        // Defaults the selection to the current date from calendar. Point mode shows these values
        // until the user picks.
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH) + 1;
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Listeners are set before updateTitle, and updateTitle must run before initTabs because
        // it fills query, which the fragments receive at creation.
        setupClickListeners();
        updateTitle();

        initTabs();
    }

    @Override
    protected void loadData() {
    }

    protected void initTabs() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);

        // Both fragments get the same snapshot of the arguments; later picks reach them only
        // through sendSearchBroadcast.
        fragments.add(DealUserFragment.newInstance(periodType, rangeType, query, startDate, endDate, dealType));
        fragments.add(DealInfoFragment.newInstance(periodType, rangeType, query, startDate, endDate, dealType));

        // The adapter reads fragments directly, so the list must be filled before the adapter is
        // attached.
        pagerAdapter = new DealPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // The tab labels come from the adapter's getPageTitle, which gives the two strings in
        // tabTitles.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Receivers must register for the action "BroadcastReceiver.dealSearch" with the local manager
     * and read the period key from the "sn" extra. The broadcast stays within this app.
     */
    protected void sendSearchBroadcast(String query) {
        Intent intent = new Intent("BroadcastReceiver." + "dealSearch");
        intent.putExtra("sn", query);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected void setupClickListeners() {

        // At most one of the three branches matches, so rightImage gets at most one listener.
        if (periodType.equals("year")) {

            yearList = CommonUtils.getYearList();

            rightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("选择一个年度");
                    String[] years = yearList.toArray(new String[yearList.size()]);

                    TextListAdapter arrayAdapter = new TextListAdapter(context, years);

                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // which is the tapped row. It indexes yearList because the years array
                            // was built from that list in the same order.
                            selectedYear = Integer.valueOf(yearList.get(which));
                            // A pick always switches to point mode, even when the activity was
                            // opened with a date range.
                            rangeType = "1";

                            // updateTitle recomputes query before it is broadcast; in the other
                            // order the previous query would be sent.
                            updateTitle();//更新标题
                            sendSearchBroadcast(query);
                        }
                    });

                    builder.show();
                }
            });
        }

        if (periodType.equals("month")) {
            rightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker takes a zero-based month, hence selectedMonth - 1; the final
                    // false (isShowDay) hides the day field, which the day picker shows.
                    SingleDateDialog dateDialog = new SingleDateDialog(context, 0, new SingleDateDialog.SingleDateListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Month mode leaves selectedDay unchanged and takes only the year and
                            // month from the picker.
                            selectedYear = year;
                            selectedMonth = monthOfYear + 1;
                            rangeType = "1";

                            updateTitle();//更新标题
                            sendSearchBroadcast(query);
                        }
                    }, selectedYear, selectedMonth - 1, selectedDay, false);

                    dateDialog.show();
                }
            });
        }

        if (periodType.equals("day")) {
            rightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same dialog as in month mode, but with the day field shown, so all three
                    // parts come from the pick.
                    SingleDateDialog dateDialog = new SingleDateDialog(context, 0, new SingleDateDialog.SingleDateListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            selectedYear = year;
                            selectedMonth = monthOfYear + 1;
                            selectedDay = dayOfMonth;
                            rangeType = "1";

                            updateTitle();//更新标题
                            sendSearchBroadcast(query);
                        }
                    }, selectedYear, selectedMonth - 1, selectedDay, true);

                    dateDialog.show();
                }
            });
        }
    }

    protected void updateTitle() {
        String title = "";// 标题

        // In point mode, title and query come from the selected integers, which %d prints
        // unpadded: month 3 gives "3月". Range mode instead copies the two-digit text, such as
        // "03月".
        if (rangeType.equals("1")) {
            query = CommonUtils.toPeriodKey(periodType, selectedYear, selectedMonth, selectedDay);// 查询的时间

            if (periodType.equals("year")) {
                title = String.format("%d年 年度双边交易信息", selectedYear);
            } else if (periodType.equals("month")) {
                title = String.format("%d年%d月 月度交易信息", selectedYear, selectedMonth);
            } else if (periodType.equals("day")) {
                title = String.format("%d年%d月%d日 日前交易信息", selectedYear, selectedMonth, selectedDay);
            }
        } else {//选择了日期区间 更新标题
            // Range mode reads fixed positions: characters 1–4 are the year, 5–6 the month and 7–8
            // the day. Each date string therefore needs at least 5, 7 or 9 characters in year,
            // month or day mode, or substring throws.
            String startYear = startDate.substring(1, 5);
            String endYear = endDate.substring(1, 5);
            if (periodType.equals("year")) {
                // Equal years give a single-year title; different years are shown as a span joined
                // by a dash.
                title = startYear.equals(endYear) ? String.format("%s年 年度交易信息", startYear) : String.format("%s年－%s年 年度交易信息", startYear, endYear);
            } else if (periodType.equals("month")) {
                String startMonth = startDate.substring(5, 7);
                String endMonth = endDate.substring(5, 7);

                // Parts shared by start and end are written once. The same year and month give one
                // month, the same year alone gives a month span, and different years give the full
                // start and end.
                title = startYear.equals(endYear) ?
                        (startMonth.equals(endMonth) ? String.format("%s年%s月 月度交易信息", startYear, startMonth) : String.format("%s年%s月－%s月 月度交易信息", startYear, startMonth, endMonth)) :
                        String.format("%s年%s月－%s年%s月 月度交易信息", startYear, startMonth, endYear, endMonth);
            } else if (periodType.equals("day")) {
                String startMonth = startDate.substring(5, 7);
                String endMonth = endDate.substring(5, 7);

                String startDay = startDate.substring(7, 9);
                String endDay = endDate.substring(7, 9);

                // Days collapse the same way: equal year, month and day give a single date, and
                // each wider difference keeps more of the end date.
                title = startYear.equals(endYear) ?
                        (startMonth.equals(endMonth) ? (startDay.equals(endDay) ? String.format("%s年%s月%s日 日前交易信息", startYear, startMonth, startDay) : String.format("%s年%s月%s日－%s日 日前交易信息", startYear, startMonth, startDay, endDay)) : String.format("%s年%s月%s日－%s月%s日 日前交易信息", startYear, startMonth, startDay, endMonth, endDay)) :
                        String.format("%s年%s月%s日－%s年%s月%s日 日前交易信息", startYear, startMonth, startDay, endYear, endMonth, endDay);

            }
        }
        setTitleText(title);
    }

    /**
     * Serves the fixed fragments list. FragmentPagerAdapter keeps the fragments it creates in the
     * manager and calls getItem only for positions it has not added yet.
     */
    class DealPagerAdapter extends FragmentPagerAdapter {
        public DealPagerAdapter(FragmentManager fm) {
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
            // position runs from 0 to getCount() - 1, so tabTitles needs one entry for each
            // fragment.
            return tabTitles[position];
        }
    }
}
