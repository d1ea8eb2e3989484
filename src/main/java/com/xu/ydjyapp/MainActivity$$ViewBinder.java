/*
 * Binds MainActivity's tab-bar views and click handlers to the inflated layout, and releases them
 * again. bind lets the base binder run first, then looks up each required view by id in source,
 * casts it to the field's type and stores it on the target. The three tab containers get
 * debouncing click listeners that forward to my, index and Service. unbind mirrors bind: it calls
 * the base unbind and then nulls the same seven fields, so the two lists must be kept in step when
 * a binding is added or removed.
 */
package com.xu.ydjyapp;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class MainActivity$$ViewBinder<T extends com.xu.ydjyapp.MainActivity>
  extends BaseActivity$$ViewBinder<T>
{
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source)
  {
    // The base binder goes first so the fields declared in BaseActivity are bound before this
    // class's own fields.
    super.bind(finder, target, source);
    // findRequiredView fails when the id is absent from the layout, and the quoted text names the
    // field in that error.
    target.iv_index = ((ImageView)finder.castView((View)finder.findRequiredView(source, R.id.index_image, "field 'iv_index'"), R.id.index_image, "field 'iv_index'"));
    target.tv_index = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.index_text, "field 'tv_index'"), R.id.index_text, "field 'tv_index'"));
    target.iv_service = ((ImageView)finder.castView((View)finder.findRequiredView(source, R.id.service_image, "field 'iv_service'"), R.id.service_image, "field 'iv_service'"));
    target.tv_service = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.service_text, "field 'tv_service'"), R.id.service_text, "field 'tv_service'"));
    target.iv_my = ((ImageView)finder.castView((View)finder.findRequiredView(source, R.id.my_image, "field 'iv_my'"), R.id.my_image, "field 'iv_my'"));
    target.tv_my = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.my_text, "field 'tv_my'"), R.id.my_text, "field 'tv_my'"));
    // main_my is both a bound field and a click target, so its lookup description mentions both
    // uses.
    target.rl_my = ((RelativeLayout)finder.castView((View)finder.findRequiredView(source, R.id.main_my, "field 'rl_my' and method 'my'"), R.id.main_my, "field 'rl_my'"));
    // DebouncingOnClickListener suppresses rapid repeated clicks, so a quick double tap does not
    // switch tabs twice.
    target.rl_my.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View view)
      {
        // my, index and Service are reached directly from here because this binder sits in the
        // same package as MainActivity.
        target.my();
      }
    });
    ((View)finder.findRequiredView(source, R.id.main_index, "method 'index'")).setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View view)
      {
        target.index();
      }
    });
    ((View)finder.findRequiredView(source, R.id.main_service, "method 'Service'")).setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View view)
      {
        target.Service();
      }
    });
  }

  @Override
  public void unbind(T target)
  {
    super.unbind(target);
    // The click listeners stay attached to the views; only the activity's references are cleared.
    target.iv_index = null;
    target.tv_index = null;
    target.iv_service = null;
    target.tv_service = null;
    target.iv_my = null;
    target.tv_my = null;
    target.rl_my = null;
  }
}
