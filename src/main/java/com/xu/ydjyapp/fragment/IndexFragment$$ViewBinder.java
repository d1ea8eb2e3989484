/*
 * Connects an IndexFragment to its inflated layout. bind looks up each view by id in source
 * through the Finder, stores three of them in the fragment's fields and gives nine others click
 * listeners that forward to the fragment's handler methods. unbind later clears only the stored
 * fields. bind has to run after the layout is inflated, because every lookup is required and fails
 * when the id is absent.
 */
package com.xu.ydjyapp.fragment;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.xu.ydjyapp.R;

public class IndexFragment$$ViewBinder<T extends IndexFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is missing from source, and the quoted text names the
    // member in that error. castView then casts the view to the field's declared type.
    view = finder.findRequiredView(source, R.id.iv_item5, "field 'iv_item5'");
    target.iv_item5 = finder.castView(view, R.id.iv_item5, "field 'iv_item5'");
    view = finder.findRequiredView(source, R.id.viewpager1, "field 'viewPager1'");
    target.viewPager1 = finder.castView(view, R.id.viewpager1, "field 'viewPager1'");
    view = finder.findRequiredView(source, R.id.tablayout1, "field 'tablayout1'");
    target.tablayout1 = finder.castView(view, R.id.tablayout1, "field 'tablayout1'");
    view = finder.findRequiredView(source, R.id.rl_item1, "method 'doItem1'");
    // DebouncingOnClickListener lets ButterKnife filter out taps that arrive before the previous
    // one has been dispatched. doClick receives the taps that get through and forwards them to the
    // fragment method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.doItem1();
      }
    });
    view = finder.findRequiredView(source, R.id.rl_item2, "method 'doItem2'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.doItem2();
      }
    });
    view = finder.findRequiredView(source, R.id.rl_item3, "method 'doItem3'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.doItem3();
      }
    });
    view = finder.findRequiredView(source, R.id.rl_item5, "method 'doItem5'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.doItem5();
      }
    });
    view = finder.findRequiredView(source, R.id.rl_item6, "method 'doItem6'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.doItem6();
      }
    });
    view = finder.findRequiredView(source, R.id.rl_item7, "method 'doItem7'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.doItem7();
      }
    });
    view = finder.findRequiredView(source, R.id.rl_item8, "method 'doItem8'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.doItem8();
      }
    });
    view = finder.findRequiredView(source, R.id.rl_item9, "method 'doItem9'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.doItem9();
      }
    });
    view = finder.findRequiredView(source, R.id.tvMore, "method 'doMore'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.doMore();
      }
    });
  }

  /**
   * Only the three field references are nulled; the click listeners set in bind stay on their
   * views.
   */
  @Override public void unbind(T target) {
    target.iv_item5 = null;
    target.viewPager1 = null;
    target.tablayout1 = null;
  }
}
