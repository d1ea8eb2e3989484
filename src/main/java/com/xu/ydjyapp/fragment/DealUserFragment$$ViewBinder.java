/*
 * ButterKnife binder for DealUserFragment: bind looks up the required tvUName view in source,
 * casts it and stores it in target.tvUName, and unbind sets that field back to null.
 */
package com.xu.ydjyapp.fragment;

import android.view.View;

import com.xu.ydjyapp.R;

public class DealUserFragment$$ViewBinder<T extends com.xu.ydjyapp.fragment.DealUserFragment> implements butterknife.ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.tvUName, "field 'tvUName'");
        target.tvUName = finder.castView(view, R.id.tvUName, "field 'tvUName'");
    }

    @Override
    public void unbind(T target) {
        target.tvUName = null;
    }
}
