/*
 * Binds and unbinds the tvUName field of a DealPackageFragment. bind finds the required view with
 * that id in the source and casts it into the field. unbind sets the field back to null.
 */
package com.xu.ydjyapp.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.xu.ydjyapp.R;

// Generated code from Butter Knife. Do not modify!
public class DealPackageFragment$$ViewBinder<T extends DealPackageFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvUName, "field 'tvUName'");
    target.tvUName = finder.castView(view, R.id.tvUName, "field 'tvUName'");
  }

  @Override public void unbind(T target) {
    target.tvUName = null;
  }
}
