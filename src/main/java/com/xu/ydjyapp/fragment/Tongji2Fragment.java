/*
 * Shows a titled screen with five tabbed pages of registration statistics. onCreateView inflates
 * the shared tab layout, sets the title and calls initViewPager. initViewPager fills the fragment
 * list and binds it to the ViewPager through RegisterPagerAdapter, then links the ViewPager to the
 * TabLayout, whose tab labels come from titles at the same index.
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

public class Tongji2Fragment extends Fragment{
    private TextView titleView;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    private RegisterPagerAdapter pagerAdapter;
    /**
     * Pages in tab order; the page at index i here is labelled by titles[i].
     */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Tab labels, one per page in fragments. getPageTitle reads this array by position, so its
     * length has to match the list.
     */
    private String[] titles=new String[]{"电厂数量占比","电厂装机占比","注册用户数","可用售电公司","售电公司目录"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tongji1, container, false);
        titleView=(TextView)view.findViewById(R.id.tvTitle);
        titleView.setText("市场主体注册数据");
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tablayout);

        initViewPager();
        return view;
    }

    protected void initViewPager() {
        fragments.add(new RegisterFragment());
        fragments.add(new Register1Fragment());
        fragments.add(new Register2Fragment());
        fragments.add(new Register3Fragment());
        fragments.add(new Register4Fragment());
        // The child fragment manager is used because the pages live inside this fragment rather
        // than directly in the activity.
        pagerAdapter = new RegisterPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Called after setAdapter so the tabs are built from the adapter's page count and page
        // titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    class RegisterPagerAdapter extends FragmentPagerAdapter {

        public RegisterPagerAdapter(FragmentManager fm) {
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
