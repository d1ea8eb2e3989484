/*
 * Builds a titled screen with a tab bar and a pager whose two pages are Economic1Fragment and
 * Economic2Fragment. onCreateView finds the views, then initViewPager fills fragments and binds
 * the adapter. The adapter serves each page from fragments and its tab label from titles at the
 * same position.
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

public class EconomicFragment extends Fragment {
    private TextView titleView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Indexed in step with fragments: getCount uses fragments.size() while getPageTitle reads
     * titles[position], so every added page needs a matching title or the label lookup throws.
     */
    private String[] titles = {"能源产品价格", "重点工业产品价格"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generate_electricity, container, false);

        titleView = (TextView) view.findViewById(R.id.tvTitle);
        titleView.setText("经济数据");
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tablayout);
        initViewPager();
        return view;
    }

    /**
     * Clears the list first, so a recreated view gets the two pages again rather than four.
     */
    protected void initViewPager() {
        fragments.clear();
        fragments.add(new Economic1Fragment());
        fragments.add(new Economic2Fragment());

        // The child fragment manager is used because the pages live inside this fragment;
        // setupWithViewPager then builds the tabs from getPageTitle.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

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
            return titles[position];
        }
    }
}
