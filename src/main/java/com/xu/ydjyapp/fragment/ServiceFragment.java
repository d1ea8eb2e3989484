/*
 * Shows the service menu. Four statistics entries open their own screens, and six message entries
 * open the message list filtered by a category label. onCreateView hides the third entry for users
 * who are neither sales nor plant. That entry's click handler checks the user again, and first
 * requires a company code.
 */
package com.xu.ydjyapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.xu.ydjyapp.MainActivity;
import com.xu.ydjyapp.MessageActivity;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.RealtimedataActivity;
import com.xu.ydjyapp.Tongji1Activity;
import com.xu.ydjyapp.Tongji2Activity;
import com.xu.ydjyapp.Tongji4Activity;
import com.xu.ydjyapp.model.CurrentUser;
import com.xu.ydjyapp.util.ToastUtils;

public class ServiceFragment extends Fragment {

    @Bind(R.id.ll_item3) protected LinearLayout ll_item3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_service, container, false);
        ButterKnife.bind(this, view);

        // Visibility is decided once, when the view is created. A later change to the current user
        // is not reflected until the view is rebuilt.
        if (CurrentUser.getInstance().isSalesOrPlant()) {
            ll_item3.setVisibility(View.VISIBLE);
        } else {
            ll_item3.setVisibility(View.GONE);
        }
        return view;
    }


    @OnClick(R.id.ll_item1)
    void doItem1() {
        Intent intent = new Intent(getActivity(), Tongji1Activity.class);
        startActivity(intent);
    }

    @OnClick(R.id.ll_item2)
    void doItem2() {
        Intent intent = new Intent(getActivity(), Tongji2Activity.class);
        startActivity(intent);
    }

    @OnClick(R.id.ll_item3)
    void doItem3() {
        // Without a company code the login dialog is shown. This relies on the host activity being
        // a MainActivity, because the cast fails otherwise.
        if (!CurrentUser.getInstance().hasCompanyCode()) {
            ((MainActivity) getActivity()).showLoginDialog();

        } else if (CurrentUser.getInstance().isSalesOrPlant())
        {
            // This screen opens only for users who have a company code and are sales or plant.
            Intent intent = new Intent(getActivity(), Tongji4Activity.class);
            startActivity(intent);
        } else {
            // Users with a company code who are neither sales nor plant get a notice instead of
            // the screen.
            ToastUtils.showToastRes(getActivity(), R.string.nomoreinfo);
        }
    }

    @OnClick(R.id.ll_item4)
    void doItem4() {
        Intent intent = new Intent(getActivity(), RealtimedataActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.ll_msg1)
    void doMsg1() {
        // The six message entries differ only in the category label they pass to MessageActivity.
        MessageActivity.start(getActivity(), "全部");
    }

    @OnClick(R.id.ll_msg2)
    void doMsg2() {
        MessageActivity.start(getActivity(), "公告通知");
    }

    @OnClick(R.id.ll_msg3)
    void doMsg3() {
        MessageActivity.start(getActivity(), "市场简报");
    }

    @OnClick(R.id.ll_msg4)
    void doMsg4() {
        MessageActivity.start(getActivity(), "交易信息披露");
    }

    @OnClick(R.id.ll_msg5)
    void doMsg5() {
        MessageActivity.start(getActivity(), "市场主体信息公开");
    }

    @OnClick(R.id.ll_msg6)
    void doMsg6() {
        MessageActivity.start(getActivity(), "新闻资讯");
    }

}
