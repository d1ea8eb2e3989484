/*
 * Attaches the required tv_daytit view to a DealInfoDayActivity after the base binder has bound
 * its own views, and clears that field on unbind, so tv_daytit is set only between the two calls.
 */
package com.xu.ydjyapp;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class DealInfoDayActivity$$ViewBinder<T extends DealInfoDayActivity> extends BaseActivity$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);
        View view;
        view = finder.findRequiredView(source, R.id.tv_daytit, "field 'tv_daytit'");
        target.tv_daytit = finder.castView(view, R.id.tv_daytit, "field 'tv_daytit'");
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);
        target.tv_daytit = null;
    }
}
