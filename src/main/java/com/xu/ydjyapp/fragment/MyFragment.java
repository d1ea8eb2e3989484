/*
 * Shows the signed-in user's details and the menu rows their role allows, and opens a screen for
 * each tapped row. onCreateView inflates the layout, binds the annotated fields, then reads the
 * CurrentUser singleton. Without a company code, the details, search and group rows are all
 * hidden. With one, the details are filled in and the search and group rows are each shown by
 * their own role check. The four click methods are reached through the bound listeners, and each
 * starts one activity.
 */
package com.xu.ydjyapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.xu.ydjyapp.EntrustInfoActivity;
import com.xu.ydjyapp.MySetActivity;
import com.xu.ydjyapp.PwdEdit;
import com.xu.ydjyapp.R;
import com.xu.ydjyapp.ResultSearchActivity;
import com.xu.ydjyapp.UserEntrustInfoActivity;
import com.xu.ydjyapp.model.CurrentUser;

public class MyFragment extends Fragment {

    /**
     * These fields are protected rather than private so the binder in this package can assign them
     * directly.
     */
    @Bind(R.id.ll_userinfo)
    protected LinearLayout ll_userinfo;
    @Bind(R.id.tvAccount)
    protected TextView tvAccount;
    @Bind(R.id.tvUserName)
    protected TextView tvUserName;
    @Bind(R.id.tvUserTypeName)
    protected TextView tvUserTypeName;
    @Bind(R.id.ll_mysearch)
    protected LinearLayout ll_mysearch;
    @Bind(R.id.ll_userGroup)
    protected LinearLayout ll_userGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        // Binding must come before the visibility code below, which dereferences these fields.
        ButterKnife.bind(this, view);

        if (CurrentUser.getInstance().hasCompanyCode()) {
            ll_userinfo.setVisibility(View.VISIBLE);
            tvAccount.setText(CurrentUser.getInstance().getLoginName());
            // The user name view is filled with the phone number, not a name.
            tvUserName.setText(CurrentUser.getInstance().getPhone());
            tvUserTypeName.setText(CurrentUser.getInstance().getTypeName());
            //供应商和用户，显示“委托库”
            if (CurrentUser.getInstance().isSupplyOrUser()) {
                ll_userGroup.setVisibility(View.VISIBLE);
            } else {
                ll_userGroup.setVisibility(View.GONE);
            }
            // This check is independent of the one above, so a user can see both rows, only one,
            // or neither.
            if (CurrentUser.getInstance().isSalesOrPlant()) {
                ll_mysearch.setVisibility(View.VISIBLE);
            } else {
                ll_mysearch.setVisibility(View.GONE);
            }
        } else {
            ll_userinfo.setVisibility(View.GONE);
            ll_mysearch.setVisibility(View.GONE);
            ll_userGroup.setVisibility(View.GONE);
        }
        return view;
    }

    //我的查询
    @OnClick(R.id.ll_mysearch)
    void gotoSearch() {
        Intent intent = new Intent(getActivity(), ResultSearchActivity.class);
        startActivity(intent);
    }

    //按单位类型进入对应的委托信息页
    @OnClick(R.id.ll_userGroup)
    void gotoGroup() {
        // Code "15" opens UserEntrustInfoActivity, while "6" and "9" both open
        // EntrustInfoActivity; any other code makes the tap do nothing.
        String typeCode = CurrentUser.getInstance().getTypeCode();
        if (typeCode.equals("15")){
            Intent intent = new Intent(getActivity(), UserEntrustInfoActivity.class);
            startActivity(intent);
        }else if (typeCode.equals("6")){
            Intent intent = new Intent(getActivity(), EntrustInfoActivity.class);
            startActivity(intent);
        }else if (typeCode.equals("9")){
            Intent intent = new Intent(getActivity(), EntrustInfoActivity.class);
            startActivity(intent);
        }
    }

    //密码修改
    @OnClick(R.id.userPwdEdit)
    void gotoPwdEdit() {
        Intent intent = new Intent(getActivity(), PwdEdit.class);
        startActivity(intent);
    }

    //设置
    @OnClick(R.id.userSetting)
    void gotoSetting() {
        Intent intent = new Intent(getActivity(), MySetActivity.class);
        startActivity(intent);
    }
}
