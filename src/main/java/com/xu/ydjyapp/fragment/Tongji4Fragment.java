/*
 * Shows a titled screen with three tabbed pages of the user's trade statistics. It uses the same
 * tab layout as the registration screen: onCreateView sets the title and calls initViewPager,
 * which rebuilds the fragment list and binds it through ChartPagerAdapter to the ViewPager and
 * TabLayout.
 */
package com.xu.ydjyapp.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xu.ydjyapp.R;

import java.util.ArrayList;
import java.util.List;

public class Tongji4Fragment extends Fragment {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView titleView;
    private ChartPagerAdapter pagerAdapter;
    /**
     * Pages in tab order; the page at index i is labelled by titles[i].
     */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * One label per page. getPageTitle reads it by position, so its length has to match fragments.
     */
    private String[] titles=new String[]{"年度交易","月度交易","日前交易"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_tongji1,container,false);
        titleView=(TextView)view.findViewById(R.id.tvTitle);
        titleView.setText("我的交易统计查询");
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tablayout);
        initViewPager();
        return view;
    }


    protected void initViewPager() {
        // Emptied first, so a recreated view does not add three more fragments to the list.
        fragments.clear();
        fragments.add(new MyChartFragment());
        fragments.add(new MyChart1Fragment());
        fragments.add(new MyChart2Fragment());
        // The child fragment manager owns these pages because they are nested inside this
        // fragment.
        pagerAdapter = new ChartPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Tabs are built from the adapter's count and titles, so this call has to come after
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    class ChartPagerAdapter extends FragmentPagerAdapter {

        public ChartPagerAdapter(FragmentManager fm) {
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
            return titles[position];
        }
    }
}
