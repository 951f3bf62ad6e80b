/*
 * ButterKnife view binder for FamilyReadActivity. bind finds the five category image views by id
 * in the source, requiring each one, and casts them to ImageView using the quoted field names as
 * lookup labels. unbind sets all five fields back to null, so the activity no longer holds its
 * views after unbinding.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;

public class FamilyReadActivity$$ViewBinder<T extends FamilyReadActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.iv_chengyu, "field 'ivChengyu'");
    target.ivChengyu = (ImageView) finder.castView(view, R.id.iv_chengyu, "field 'ivChengyu'");
    view = (View) finder.findRequiredView(source, R.id.iv_tonghua, "field 'ivTonghua'");
    target.ivTonghua = (ImageView) finder.castView(view, R.id.iv_tonghua, "field 'ivTonghua'");
    view = (View) finder.findRequiredView(source, R.id.iv_ysyy, "field 'ivYsyy'");
    target.ivYsyy = (ImageView) finder.castView(view, R.id.iv_ysyy, "field 'ivYsyy'");
    view = (View) finder.findRequiredView(source, R.id.iv_swgwsm, "field 'ivSwgwsm'");
    target.ivSwgwsm = (ImageView) finder.castView(view, R.id.iv_swgwsm, "field 'ivSwgwsm'");
    view = (View) finder.findRequiredView(source, R.id.iv_sxwqn, "field 'ivSxwqn'");
    target.ivSxwqn = (ImageView) finder.castView(view, R.id.iv_sxwqn, "field 'ivSxwqn'");
  }

  @Override public void unbind(T target) {
    target.ivChengyu = null;
    target.ivTonghua = null;
    target.ivYsyy = null;
    target.ivSwgwsm = null;
    target.ivSxwqn = null;
  }
}
