/*
 * Looks up the four views of NearKinderLoginActivity by their layout ids, stores them in its
 * fields, and sets those fields back to null on unbind.
 */
package com.brinotro.xdddev.jia.NearKindergarten.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.utils.ClearEditText;

public class NearKinderLoginActivity$$ViewBinder<T extends NearKinderLoginActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView fails with the given description if the id is missing from the layout, and
    // castView converts the found view to the field's declared type.
    View view;
    view = finder.findRequiredView(source, R.id.cet_phone, "field 'cetPhone'");
    target.cetPhone = finder.castView(view, R.id.cet_phone, "field 'cetPhone'");
    view = finder.findRequiredView(source, R.id.cet_vcode, "field 'cetVcode'");
    target.cetVcode = finder.castView(view, R.id.cet_vcode, "field 'cetVcode'");
    view = finder.findRequiredView(source, R.id.send_code, "field 'sendCode'");
    target.sendCode = finder.castView(view, R.id.send_code, "field 'sendCode'");
    view = finder.findRequiredView(source, R.id.btn_done, "field 'btnDone'");
    target.btnDone = finder.castView(view, R.id.btn_done, "field 'btnDone'");
  }

  @Override
  public void unbind(T target) {
    target.cetPhone = null;
    target.cetVcode = null;
    target.sendCode = null;
    target.btnDone = null;
  }
}
