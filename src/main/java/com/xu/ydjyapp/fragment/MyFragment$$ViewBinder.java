/*
 * Copies the views of a MyFragment's layout into its fields, hooks four views to its navigation
 * methods, and clears those fields again on unbind. bind finds each id through the Finder as a
 * required view, casts it to the field's type and, for the clickable ids, attaches a listener that
 * calls the matching method on the same target. unbind resets only the six fields, and the
 * listeners set in bind stay on the views.
 */
package com.xu.ydjyapp.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.xu.ydjyapp.R;

public class MyFragment$$ViewBinder<T extends MyFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with the given description when an id is absent from source, so every
   * id used here must exist in the inflated layout.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ll_userinfo, "field 'll_userinfo'");
    target.ll_userinfo = finder.castView(view, R.id.ll_userinfo, "field 'll_userinfo'");
    view = finder.findRequiredView(source, R.id.tvAccount, "field 'tvAccount'");
    target.tvAccount = finder.castView(view, R.id.tvAccount, "field 'tvAccount'");
    view = finder.findRequiredView(source, R.id.tvUserName, "field 'tvUserName'");
    target.tvUserName = finder.castView(view, R.id.tvUserName, "field 'tvUserName'");
    view = finder.findRequiredView(source, R.id.tvUserTypeName, "field 'tvUserTypeName'");
    target.tvUserTypeName = finder.castView(view, R.id.tvUserTypeName, "field 'tvUserTypeName'");
    view = finder.findRequiredView(source, R.id.ll_mysearch, "field 'll_mysearch' and method 'gotoSearch'");
    target.ll_mysearch = finder.castView(view, R.id.ll_mysearch, "field 'll_mysearch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.gotoSearch();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_userGroup, "field 'll_userGroup' and method 'gotoGroup'");
    target.ll_userGroup = finder.castView(view, R.id.ll_userGroup, "field 'll_userGroup'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.gotoGroup();
      }
    });
    // These two ids get a click listener but no field, so unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.userPwdEdit, "method 'gotoPwdEdit'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.gotoPwdEdit();
      }
    });
    view = finder.findRequiredView(source, R.id.userSetting, "method 'gotoSetting'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.gotoSetting();
      }
    });
  }

  @Override public void unbind(T target) {
    target.ll_userinfo = null;
    target.tvAccount = null;
    target.tvUserName = null;
    target.tvUserTypeName = null;
    target.ll_mysearch = null;
    target.ll_userGroup = null;
  }
}
