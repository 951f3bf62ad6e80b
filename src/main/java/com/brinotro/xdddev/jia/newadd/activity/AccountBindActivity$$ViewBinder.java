/*
 * Butter Knife binder that fills AccountBindActivity's two TextView fields during ButterKnife.bind
 * and sets them back to null in unbind.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;

// Generated code from Butter Knife. Do not modify!
public class AccountBindActivity$$ViewBinder<T extends AccountBindActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the field if the id is absent from the inflated
    // layout.
    view = finder.findRequiredView(source, R.id.tv_bind_haveaccout, "field 'tvBind'");
    target.tvBind = finder.castView(view, R.id.tv_bind_haveaccout, "field 'tvBind'");
    view = finder.findRequiredView(source, R.id.tv_reg, "field 'tvReg'");
    target.tvReg = finder.castView(view, R.id.tv_reg, "field 'tvReg'");
  }

  @Override
  public void unbind(T target) {
    target.tvBind = null;
    target.tvReg = null;
  }
}
