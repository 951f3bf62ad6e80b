/*
 * ButterKnife view binder for DeeteBabyActivity. bind finds the code input, the show-code text and
 * the delete text by id in the source and casts each one to its field type. The quoted field names
 * label these lookups. unbind sets the same three fields back to null.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.utils.ClearEditText;

public class DeeteBabyActivity$$ViewBinder<T extends DeeteBabyActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.cet_code, "field 'cetCode'");
    target.cetCode = (ClearEditText) finder.castView(view, R.id.cet_code, "field 'cetCode'");
    view = (View) finder.findRequiredView(source, R.id.tv_show_code, "field 'tvShowCode'");
    target.tvShowCode = (TextView) finder.castView(view, R.id.tv_show_code, "field 'tvShowCode'");
    view = (View) finder.findRequiredView(source, R.id.tv_delete, "field 'tvDelete'");
    target.tvDelete = (TextView) finder.castView(view, R.id.tv_delete, "field 'tvDelete'");
  }

  @Override public void unbind(T target) {
    target.cetCode = null;
    target.tvShowCode = null;
    target.tvDelete = null;
  }
}
