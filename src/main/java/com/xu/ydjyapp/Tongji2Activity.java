package com.xu.ydjyapp;

import android.view.View;

import com.xu.ydjyapp.fragment.Tongji2Fragment;

/**
 * Hosts Tongji2Fragment, which draws its own title bar, so the frame's bar is hidden.
 */
public class Tongji2Activity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tongji2;
    }

    @Override
    protected void initViews() {
        titleBar.setVisibility(View.GONE);
        // Tongji2Fragment goes into fl_content, which activity_tongji2 must provide.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_content, new Tongji2Fragment())
                .commit();
    }

    /**
     * Left empty: the activity loads nothing itself and sets no title text.
     */
    @Override
    protected void loadData() {

    }

    @Override
    protected void onTitleText(String titleText) {

    }
}
