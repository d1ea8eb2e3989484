/*
 * Wires clicks on the imgBack view to BaseActivity.onBack through ButterKnife's debouncing
 * listener; findRequiredView throws if the layout has no imgBack, and unbind has nothing to
 * release.
 */
package com.xu.ydjyapp;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class BaseActivity$$ViewBinder<T extends BaseActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imgBack, "method 'onBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onBack();
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
