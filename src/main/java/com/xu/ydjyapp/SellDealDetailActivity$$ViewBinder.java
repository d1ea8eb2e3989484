/*
 * Binds SellDealDetailActivity's single user-name view into tvUName after the base class binds its
 * own views, and clears it again on unbind; it attaches no click handlers.
 */
package com.xu.ydjyapp;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class SellDealDetailActivity$$ViewBinder<T extends SellDealDetailActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    target.tvUName = finder.castView(finder.findRequiredView(source, R.id.tvUName, "field 'tvUName'"), R.id.tvUName, "field 'tvUName'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.tvUName = null;
  }
}
