/*
 * Binds seven views of NoPhoneAndLoginLoginActivity to its fields by resource id, without
 * attaching any click listeners. The activity sets its own listeners on tvDone and ivShowPwd after
 * binding, and unbind nulls every field so the activity no longer holds the views.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.utils.ClearEditText;

public class NoPhoneAndLoginLoginActivity$$ViewBinder<T extends NoPhoneAndLoginLoginActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required, so the activity's layout must contain all seven ids or binding
    // throws before any later field is set.
    view = finder.findRequiredView(source, R.id.tv_done, "field 'tvDone'");
    target.tvDone = finder.castView(view, R.id.tv_done, "field 'tvDone'");
    view = finder.findRequiredView(source, R.id.cet_name, "field 'cetName'");
    target.cetName = finder.castView(view, R.id.cet_name, "field 'cetName'");
    view = finder.findRequiredView(source, R.id.cet_phone, "field 'cetPhone'");
    target.cetPhone = finder.castView(view, R.id.cet_phone, "field 'cetPhone'");
    view = finder.findRequiredView(source, R.id.cet_vcode, "field 'cetVcode'");
    target.cetVcode = finder.castView(view, R.id.cet_vcode, "field 'cetVcode'");
    view = finder.findRequiredView(source, R.id.cet_pwd, "field 'cetPwd'");
    target.cetPwd = finder.castView(view, R.id.cet_pwd, "field 'cetPwd'");
    view = finder.findRequiredView(source, R.id.cet_pwd_again, "field 'cetPwdAgain'");
    target.cetPwdAgain = finder.castView(view, R.id.cet_pwd_again, "field 'cetPwdAgain'");
    // iv_show_pwd is cast to the TextView type of the field, so the view in the layout must be a
    // TextView or a subclass, or binding fails.
    view = finder.findRequiredView(source, R.id.iv_show_pwd, "field 'ivShowPwd'");
    target.ivShowPwd = finder.castView(view, R.id.iv_show_pwd, "field 'ivShowPwd'");
  }

  @Override public void unbind(T target) {
    target.tvDone = null;
    target.cetName = null;
    target.cetPhone = null;
    target.cetVcode = null;
    target.cetPwd = null;
    target.cetPwdAgain = null;
    target.ivShowPwd = null;
  }
}
