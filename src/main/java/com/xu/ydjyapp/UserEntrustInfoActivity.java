/*
 * Shows two tabs over a ViewPager, the power bureau's entrusts and the sales companies' entrusts,
 * each in its own fragment. initViews sets the title, hides the right image, fills the fragment
 * list and binds the pager to the tab strip. TabPagerAdapter reads fragments and tabTitles by the
 * same position.
 */
package com.xu.ydjyapp;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.xu.ydjyapp.fragment.UserEntrust1Fragment;
import com.xu.ydjyapp.fragment.UserEntrust2Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A power user's (type "15") entrusts, one tab for the power bureau and one for sales companies.
 */
public class UserEntrustInfoActivity extends BaseActivity {

    private List<Fragment> fragments = new ArrayList<>();

    private String[] tabTitles = new String[]{
        "供电局",
        "售电公司"
    };

    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_userentrustinfo;
    }

    @Override
    protected void initViews() {
        setTitleText("用户委托信息");
        rightImage.setVisibility(View.INVISIBLE);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // Fragment order must match tabTitles.
        fragments.add(new UserEntrust1Fragment());
        fragments.add(new UserEntrust2Fragment());
        // setupWithViewPager reads tab labels from getPageTitle, so the adapter has to be set
        // before it.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onTitleText(String titleText) {

    }

    class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment
            // for that position yet. After the activity is recreated, the restored fragments are
            // shown instead of these list entries.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position runs up to getCount, the size of fragments, so tabTitles needs at least as
            // many entries.
            return tabTitles[position];
        }
    }
}
