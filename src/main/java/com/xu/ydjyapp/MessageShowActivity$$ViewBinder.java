/*
 * Looks up each view of MessageShowActivity's layout by id, casts it into the matching field on
 * the target, and sets a click listener on the attachment button that calls showFab_fj; unbind
 * later sets those same fields back to null. The base binder runs first in both directions, so
 * fields declared on the base activity are handled before these.
 */
package com.xu.ydjyapp;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class MessageShowActivity$$ViewBinder<T extends com.xu.ydjyapp.MessageShowActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView fails when the id is not in the layout, and the quoted text names the field
    // or method in that failure message.
    view = finder.findRequiredView(source, R.id.tv_msgTitle, "field 'tv_msgTitle'");
    target.tv_msgTitle = finder.castView(view, R.id.tv_msgTitle, "field 'tv_msgTitle'");
    view = finder.findRequiredView(source, R.id.tv_msgAuthor, "field 'tv_msgAuthor'");
    target.tv_msgAuthor = finder.castView(view, R.id.tv_msgAuthor, "field 'tv_msgAuthor'");
    view = finder.findRequiredView(source, R.id.tv_msgSource, "field 'tv_msgSource'");
    target.tv_msgSource = finder.castView(view, R.id.tv_msgSource, "field 'tv_msgSource'");
    view = finder.findRequiredView(source, R.id.tv_msgTime, "field 'tv_msgTime'");
    target.tv_msgTime = finder.castView(view, R.id.tv_msgTime, "field 'tv_msgTime'");
    view = finder.findRequiredView(source, R.id.wv_content, "field 'wv_content'");
    target.wv_content = finder.castView(view, R.id.wv_content, "field 'wv_content'");
    view = finder.findRequiredView(source, R.id.fab_fj, "field 'fab_fj' and method 'showFab_fj'");
    target.fab_fj = finder.castView(view, R.id.fab_fj, "field 'fab_fj'");
    // DebouncingOnClickListener drops taps that land before the previous one has been handled, so
    // these cannot toggle the attachment list a second time.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showFab_fj(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.rv_attachlist, "field 'rv_attachlist'");
    target.rv_attachlist = finder.castView(view, R.id.rv_attachlist, "field 'rv_attachlist'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Only the fields are cleared; the click listener stays attached to the view.
    target.tv_msgTitle = null;
    target.tv_msgAuthor = null;
    target.tv_msgSource = null;
    target.tv_msgTime = null;
    target.wv_content = null;
    target.fab_fj = null;
    target.rv_attachlist = null;
  }
}
