/*
 * Binds the required tvUName view to the target after the base binder's views, and clears that
 * field on unbind.
 */
package com.xu.ydjyapp;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class DelegationActivity$$ViewBinder<T extends DelegationActivity> extends BaseActivity$$ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView throws if the layout has no tvUName, naming the field in its message.
    view = finder.findRequiredView(source, R.id.tvUName, "field 'tvUName'");
    target.tvUName = finder.castView(view, R.id.tvUName, "field 'tvUName'");
  }

  @Override
  public void unbind(T target) {
    super.unbind(target);

    target.tvUName = null;
  }
}
