/*
 * Binds the tvUName TextView after the base class's views are bound, failing if the layout lacks
 * that view. unbind clears the field again after the base class has cleared its own.
 */
package com.xu.ydjyapp;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class DealMonthPackageSearchActivity$$ViewBinder<T extends DealMonthPackageSearchActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.tvUName, "field 'tvUName'");
    target.tvUName = finder.castView(view, R.id.tvUName, "field 'tvUName'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.tvUName = null;
  }
}
