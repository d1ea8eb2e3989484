/*
 * Connects a PwdEdit screen to its layout: after the base binder runs, it looks up the old, new
 * and repeated password fields and the confirm button by id, and routes confirm clicks to EditPwd.
 * unbind clears the three fields after the base unbind.
 */
package com.xu.ydjyapp;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class PwdEdit$$ViewBinder<T extends PwdEdit> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.etOldPwd, "field 'et_oldpwd'");
    target.et_oldpwd = finder.castView(view, R.id.etOldPwd, "field 'et_oldpwd'");
    view = finder.findRequiredView(source, R.id.etNewPwd, "field 'et_newpwd'");
    target.et_newpwd = finder.castView(view, R.id.etNewPwd, "field 'et_newpwd'");
    view = finder.findRequiredView(source, R.id.etReNewPwd, "field 'et_renewpwd'");
    target.et_renewpwd = finder.castView(view, R.id.etReNewPwd, "field 'et_renewpwd'");
    view = finder.findRequiredView(source, R.id.btConfirm, "method 'EditPwd'");
    // The debouncing listener drops clicks that arrive in rapid succession, so a quick double tap
    // does not send two change requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.EditPwd();
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.et_oldpwd = null;
    target.et_newpwd = null;
    target.et_renewpwd = null;
  }
}
