/*
 * Connects MessageActivity's views and click handlers to the layout through ButterKnife's Finder.
 * bind first lets the BaseActivity binder handle its own views. It then looks up five required
 * views by id, casts each into the matching target field, and hooks the back image and the sort
 * button to target methods. unbind runs the parent step, then clears the same five fields.
 */
package com.xu.ydjyapp;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class MessageActivity$$ViewBinder<T extends com.xu.ydjyapp.MessageActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // The quoted text names the field or method in the error raised when the id is not found under
    // source.
    view = finder.findRequiredView(source, R.id.tvMsgTitle, "field 'tvMsgTitle'");
    target.tvMsgTitle = finder.castView(view, R.id.tvMsgTitle, "field 'tvMsgTitle'");
    view = finder.findRequiredView(source, R.id.llSou, "field 'llSou'");
    target.llSou = finder.castView(view, R.id.llSou, "field 'llSou'");
    view = finder.findRequiredView(source, R.id.imgMsgRight, "field 'imgMsgRight'");
    target.imgMsgRight = finder.castView(view, R.id.imgMsgRight, "field 'imgMsgRight'");
    view = finder.findRequiredView(source, R.id.imgSouSC, "field 'imgSouSC'");
    target.imgSouSC = finder.castView(view, R.id.imgSouSC, "field 'imgSouSC'");
    view = finder.findRequiredView(source, R.id.etSearchKey, "field 'etSearchKey'");
    target.etSearchKey = finder.castView(view, R.id.etSearchKey, "field 'etSearchKey'");
    view = finder.findRequiredView(source, R.id.imgMsgBack, "method 'onMsgBack'");
    // DebouncingOnClickListener drops clicks that come in quick succession. msgSort also receives
    // the clicked view, which showSortMenu uses as the popup anchor.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          android.view.View v
      ) {
        target.onMsgBack();
      }
    });
    view = finder.findRequiredView(source, R.id.fab_msgsort, "method 'msgSort'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          android.view.View v
      ) {
        target.msgSort(v);
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.tvMsgTitle = null;
    target.llSou = null;
    target.imgMsgRight = null;
    target.imgSouSC = null;
    target.etSearchKey = null;
  }
}
