/*
 * Butter Knife binder for ApplayBindSchoolActivity: bind looks up five views by id, casts each to
 * its field type and assigns it to the activity's @Bind field, and unbind sets those fields back
 * to null. It runs from ButterKnife.bind(this) in onCreate, so the fields are null before that
 * call.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;

// Generated code from Butter Knife. Do not modify!
public class ApplayBindSchoolActivity$$ViewBinder<T extends ApplayBindSchoolActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if the id is missing, and castView fails if the view's class does not
    // match the field type; both error messages name the field.
    view = finder.findRequiredView(source, R.id.school_baby_title, "field 'mTitleActionBar'");
    target.mTitleActionBar = finder.castView(view, R.id.school_baby_title, "field 'mTitleActionBar'");
    view = finder.findRequiredView(source, R.id.school_baby_name, "field 'schoolBabyName'");
    target.schoolBabyName = finder.castView(view, R.id.school_baby_name, "field 'schoolBabyName'");
    view = finder.findRequiredView(source, R.id.school_num, "field 'schoolNum'");
    target.schoolNum = finder.castView(view, R.id.school_num, "field 'schoolNum'");
    view = finder.findRequiredView(source, R.id.school_class, "field 'schoolClass'");
    target.schoolClass = finder.castView(view, R.id.school_class, "field 'schoolClass'");
    view = finder.findRequiredView(source, R.id.school_apply_done, "field 'schoolApplyDone'");
    target.schoolApplyDone = finder.castView(view, R.id.school_apply_done, "field 'schoolApplyDone'");
  }

  @Override
  public void unbind(T target) {
    target.mTitleActionBar = null;
    target.schoolBabyName = null;
    target.schoolNum = null;
    target.schoolClass = null;
    target.schoolApplyDone = null;
  }
}
