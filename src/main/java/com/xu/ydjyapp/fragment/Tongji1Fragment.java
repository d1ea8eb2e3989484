/*
 * Hosts three statistics pages in swipeable tabs under a fixed title. onCreateView finds the
 * title, pager and tab views, then calls setupTabs. setupTabs builds the page list, hands it to an
 * adapter on the child fragment manager, and links the tabs to the pager, so the tab labels come
 * from the adapter's page titles.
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

public class Tongji1Fragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView titleView;

    private TongjiPagerAdapter pagerAdapter;
    private List<Fragment> pages = new ArrayList<Fragment>();
    /**
     * Titles are matched to pages by index, so this array and pages must keep the same length and
     * order.
     */
    private String[] tabTitles = new String[]{"月度交易汇总", "月度交易品种", "日前交易价格"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tongji1, container, false);

        titleView = (TextView) view.findViewById(R.id.tvTitle);
        titleView.setText("全网交易统计数据");

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tablayout);

        setupTabs();

        return view;
    }

    protected void setupTabs() {
        pages.add(new DealFragment());
        pages.add(new Deal1Fragment());
        pages.add(new Deal3Fragment());
        // The child fragment manager is used because the pages are nested inside this fragment.
        pagerAdapter = new TongjiPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }


    class TongjiPagerAdapter extends FragmentPagerAdapter {

        public TongjiPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances created in setupTabs rather than new ones.
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position.
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexed by the same position as pages, so the first tab reads "月度交易汇总" above
            // DealFragment.
            return tabTitles[position];
        }
    }

}
