/*
 * Connects the service layout to ServiceFragment. It binds the one view the fragment keeps as a
 * field, ll_item3. It also attaches debouncing click listeners that call the fragment's handlers
 * for four item entries and six message entries. unbind clears only that field and leaves the
 * listeners in place.
 */
package com.xu.ydjyapp.fragment;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.xu.ydjyapp.R;

public class ServiceFragment$$ViewBinder<T extends ServiceFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView call throws when its id is absent, so all ten ids must exist in the
   * layout, including views that are later hidden.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // ll_item3 is both stored and clickable, so one lookup serves the cast and the listener.
    view = finder.findRequiredView(source, R.id.ll_item3, "field 'll_item3' and method 'doItem3'");
    target.ll_item3 = finder.castView(view, R.id.ll_item3, "field 'll_item3'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.doItem3();
      }
    });
    // The views below are looked up only to attach a listener; the fragment holds no reference to
    // them.
    view = finder.findRequiredView(source, R.id.ll_item1, "method 'doItem1'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.doItem1();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_item2, "method 'doItem2'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.doItem2();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_item4, "method 'doItem4'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.doItem4();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_msg1, "method 'doMsg1'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.doMsg1();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_msg2, "method 'doMsg2'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.doMsg2();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_msg3, "method 'doMsg3'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.doMsg3();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_msg4, "method 'doMsg4'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.doMsg4();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_msg5, "method 'doMsg5'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.doMsg5();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_msg6, "method 'doMsg6'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.doMsg6();
      }
    });
  }

  /**
   * The field is nulled so the fragment drops its view reference. The listeners are not removed.
   */
  @Override public void unbind(T target) {
    target.ll_item3 = null;
  }
}
