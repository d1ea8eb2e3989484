/*
 * Binds MySetActivity's settings views by id into its fields and wires three click handlers, for
 * logout, cache clearing and the update notes; unbind nulls the fields after the base binder has
 * handled its own.
 */
package com.xu.ydjyapp;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class MySetActivity$$ViewBinder<T extends com.xu.ydjyapp.MySetActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // The layout ids (tvCache, tvVersion, spFontSize) differ from the field names (tv_Cache,
    // tv_Version, sp_FontSize), so a search for one name will not find the other.
    view = finder.findRequiredView(source, R.id.tvCache, "field 'tv_Cache'");
    target.tv_Cache = finder.castView(view, R.id.tvCache, "field 'tv_Cache'");
    view = finder.findRequiredView(source, R.id.tvVersion, "field 'tv_Version'");
    target.tv_Version = finder.castView(view, R.id.tvVersion, "field 'tv_Version'");
    view = finder.findRequiredView(source, R.id.btLogout, "field 'btLogout' and method 'Logout'");
    target.btLogout = finder.castView(view, R.id.btLogout, "field 'btLogout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.Logout();
      }
    });
    view = finder.findRequiredView(source, R.id.spFontSize, "field 'sp_FontSize'");
    target.sp_FontSize = finder.castView(view, R.id.spFontSize, "field 'sp_FontSize'");
    // The clearCache and checkUpdate views are looked up only to attach listeners; no field keeps
    // them, which is why unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.clearCache, "method 'clearCache'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clearCache();
      }
    });
    view = finder.findRequiredView(source, R.id.checkUpdate, "method 'checkUpdate'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.checkUpdate();
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Listeners stay on the views; only the four fields are reset.
    target.tv_Cache = null;
    target.tv_Version = null;
    target.btLogout = null;
    target.sp_FontSize = null;
  }
}
