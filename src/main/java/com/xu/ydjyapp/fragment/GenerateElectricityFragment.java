/*
 * Hosts the five data pages as swipeable tabs: a ViewPager is fed by SectionPagerAdapter, and
 * TabLayout takes its labels from getPageTitle. The page fragments live in this fragment's child
 * fragment manager, so their lifecycle follows this fragment.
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

/**
 * @Description : 发电数据
 */
public class GenerateElectricityFragment extends Fragment{

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SectionPagerAdapter pagerAdapter;
    /**
     * The tab order must match tabTitles position for position. setupPages clears it first, so a
     * recreated view gets the five pages again.
     */
    private List<Fragment> pages = new ArrayList<>();
    /**
     * getPageTitle indexes this array by position, so it needs at least as many entries as pages
     * holds.
     */
    private String tabTitles[] = new String[]{"日发电量", "日供电量", "水库水位", "入库流量", "火电煤量" };

    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generate_electricity, container, false);

        titleView = (TextView)view.findViewById(R.id.tvTitle);
        titleView.setText("发电数据");
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tablayout);
        setupPages();
        return view;
    }

    /**
     * Must run after viewPager and tabLayout have been looked up, because it binds the adapter to
     * one and the tabs to the other.
     */
    protected void setupPages() {
        pages.clear();
        pages.add(new GenerateElectricity1Fragment());
        pages.add(new GenerateElectricity2Fragment());
        pages.add(new GenerateElectricity3Fragment());
        pages.add(new GenerateElectricity4Fragment());
        pages.add(new GenerateElectricity5Fragment());
        // Uses the child fragment manager because the pages are nested inside this fragment.
        pagerAdapter = new SectionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Builds one tab per adapter page, labelled by getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for positions it has not already added to the
            // fragment manager, and it then returns the prebuilt instance.
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

}
