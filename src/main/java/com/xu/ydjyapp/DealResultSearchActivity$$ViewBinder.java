/*
 * Binds the tvUName field to the required view with that id after the base binder's own bindings,
 * and clears the field again on unbind so the view is no longer referenced.
 */
package com.xu.ydjyapp;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class DealResultSearchActivity$$ViewBinder<T extends DealResultSearchActivity> extends BaseActivity$$ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.tvUName, "field 'tvUName'");
    target.tvUName = finder.castView(view, R.id.tvUName, "field 'tvUName'");
  }

  @Override
  public void unbind(T target) {
    super.unbind(target);

    target.tvUName = null;
  }
}
