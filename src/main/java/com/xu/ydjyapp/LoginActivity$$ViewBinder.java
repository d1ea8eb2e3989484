/*
 * Connects LoginActivity's annotated view fields and handlers to its inflated layout. bind looks
 * up each required view by id in the source, casts it to the field's type and stores it on the
 * target, then hooks click and check-change listeners that forward to the target's methods, and
 * unbind clears those same fields. The superclass's bind and unbind run first, so fields declared
 * higher in the hierarchy are handled by the parent binder.
 */
package com.xu.ydjyapp;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class LoginActivity$$ViewBinder<T extends LoginActivity> extends BaseActivity$$ViewBinder<T> {
  /**
   * Each lookup uses findRequiredView, which fails with the quoted field and method description
   * when the id is absent from the layout, so a renamed or removed view id shows up here at bind
   * time instead of as a later null field.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.tvSelUser, "field 'tv_SelUser' and method 'loginSelUser'");
    target.tv_SelUser = finder.castView(view, R.id.tvSelUser, "field 'tv_SelUser'");
    // DebouncingOnClickListener collapses clicks arriving in quick succession into one call, so a
    // fast double tap switches the tab once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.loginSelUser();
      }
    });
    view = finder.findRequiredView(source, R.id.tvSelZZJG, "field 'tv_SelZZJG' and method 'loginSelZZJG'");
    target.tv_SelZZJG = finder.castView(view, R.id.tvSelZZJG, "field 'tv_SelZZJG'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.loginSelZZJG();
      }
    });
    target.ll_UserLogin = finder.castView(finder.findRequiredView(source, R.id.llUserLogin, "field 'll_UserLogin'"), R.id.llUserLogin, "field 'll_UserLogin'");
    target.ll_JGLogin = finder.castView(finder.findRequiredView(source, R.id.llJGLogin, "field 'll_JGLogin'"), R.id.llJGLogin, "field 'll_JGLogin'");
    target.sp_ZZJG = finder.castView(finder.findRequiredView(source, R.id.spZZJG, "field 'sp_ZZJG'"), R.id.spZZJG, "field 'sp_ZZJG'");
    target.sp_ZZJG1 = finder.castView(finder.findRequiredView(source, R.id.spZZJG1, "field 'sp_ZZJG1'"), R.id.spZZJG1, "field 'sp_ZZJG1'");
    target.et_Account = finder.castView(finder.findRequiredView(source, R.id.etAccount, "field 'et_Account'"), R.id.etAccount, "field 'et_Account'");
    target.et_Phone = finder.castView(finder.findRequiredView(source, R.id.etPhone, "field 'et_Phone'"), R.id.etPhone, "field 'et_Phone'");
    target.et_UserName = finder.castView(finder.findRequiredView(source, R.id.etUserName, "field 'et_UserName'"), R.id.etUserName, "field 'et_UserName'");
    target.et_Userpwd = finder.castView(finder.findRequiredView(source, R.id.etUserPwd, "field 'et_Userpwd'"), R.id.etUserPwd, "field 'et_Userpwd'");
    view = finder.findRequiredView(source, R.id.cbRemember, "field 'cb_Remember' and method 'loginCk'");
    target.cb_Remember = finder.castView(view, R.id.cbRemember, "field 'cb_Remember'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(
          CompoundButton p0,
          boolean p1
        ) {
          // The new checked state is forwarded as is, so setChecked calls made from
          // LoginActivity's own code also reach loginCk and update its remember flag.
          target.loginCk(p1);
        }
      });
    view = finder.findRequiredView(source, R.id.btUserLogin, "field 'bt_UserLogin' and method 'userlogin'");
    target.bt_UserLogin = finder.castView(view, R.id.btUserLogin, "field 'bt_UserLogin'");
    // The login button keeps both a field reference, used for its label, and a click handler that
    // starts validation.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.userlogin();
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Nulling every field bound above drops the activity's references to its views; any field
    // added to bind needs a matching line here.
    target.tv_SelUser = null;
    target.tv_SelZZJG = null;
    target.ll_UserLogin = null;
    target.ll_JGLogin = null;
    target.sp_ZZJG = null;
    target.sp_ZZJG1 = null;
    target.et_Account = null;
    target.et_Phone = null;
    target.et_UserName = null;
    target.et_Userpwd = null;
    target.cb_Remember = null;
    target.bt_UserLogin = null;
  }
}
