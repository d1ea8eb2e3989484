/*
 * Attaches the required tvUName view to a BilateralTradeActivity after the base binder has bound
 * its own views, and clears that field on unbind, so tvUName is set only between the two calls.
 */
package com.xu.ydjyapp;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class BilateralTradeActivity$$ViewBinder<T extends BilateralTradeActivity> extends BaseActivity$$ViewBinder<T> {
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
