/*
 * Connects ResultSearchActivity's layout to the activity. bind looks up each view by id in source
 * and stores the ones the activity keeps as fields. It also hooks click handlers that call the
 * activity's shortcut, picker and query methods. unbind clears only those stored fields, after the
 * base class has cleared its own. Views used only for clicks are looked up for their listeners but
 * never kept: the three deal rows, the year, month, day and sort pickers, and the query button.
 */
package com.xu.ydjyapp;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class ResultSearchActivity$$ViewBinder<T extends ResultSearchActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Runs first so the base activity's own views are bound before these.
    super.bind(finder, target, source);

    View view;
    // The description string goes into the error ButterKnife raises when a required view is
    // absent, so a layout lacking this id fails at bind time.
    view = finder.findRequiredView(source, R.id.rl_MonthPackage, "field 'rl_MonthPackage' and method 'monthPackage'");
    target.rl_MonthPackage = finder.castView(view, R.id.rl_MonthPackage, "field 'rl_MonthPackage'");
    // A debouncing listener, so taps arriving together fire the handler once rather than opening
    // the screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.monthPackage();
      }
    });
    target.tvUName = finder.castView(finder.findRequiredView(source, R.id.tvUName, "field 'tvUName'"), R.id.tvUName, "field 'tvUName'");
    view = finder.findRequiredView(source, R.id.rl_query, "field 'rl_query' and method 'showQuery'");
    target.rl_query = finder.castView(view, R.id.rl_query, "field 'rl_query'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showQuery();
      }
    });
    target.img_down = finder.castView(finder.findRequiredView(source, R.id.img_down, "field 'img_down'"), R.id.img_down, "field 'img_down'");
    target.ll_selquery = finder.castView(finder.findRequiredView(source, R.id.ll_selquery, "field 'll_selquery'"), R.id.ll_selquery, "field 'll_selquery'");
    target.tv_showdate = finder.castView(finder.findRequiredView(source, R.id.tv_showdate, "field 'tv_showdate'"), R.id.tv_showdate, "field 'tv_showdate'");
    target.tv_showsort = finder.castView(finder.findRequiredView(source, R.id.tv_showsort, "field 'tv_showsort'"), R.id.tv_showsort, "field 'tv_showsort'");
    // From here on the views are looked up only to attach listeners; they get no field, and unbind
    // has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.rl_YearDeal, "method 'yearDeal'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.yearDeal();
      }
    });
    view = finder.findRequiredView(source, R.id.rl_MonthDeal, "method 'monthDeal'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.monthDeal();
      }
    });
    view = finder.findRequiredView(source, R.id.rl_DayDeal, "method 'dayDeal'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.dayDeal();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_selyear, "method 'selYear'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.selYear();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_selmonth, "method 'selMonth'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.selMonth();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_selday, "method 'selDay'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.selDay();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_selsort, "method 'selSort'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.selSort();
      }
    });
    view = finder.findRequiredView(source, R.id.bt_query, "method 'doQuery'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.doQuery();
      }
    });
  }

  /**
   * Nulls the seven stored view fields so the activity keeps no view references after unbinding;
   * the click listeners stay attached to the views.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    target.rl_MonthPackage = null;
    target.tvUName = null;
    target.rl_query = null;
    target.img_down = null;
    target.ll_selquery = null;
    target.tv_showdate = null;
    target.tv_showsort = null;
  }
}
