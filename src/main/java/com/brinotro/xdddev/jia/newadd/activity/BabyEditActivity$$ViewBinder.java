/*
 * Connects six views of BabyEditActivity's layout to its fields. bind finds each required id in
 * the source and casts it to the field's declared type: five SuperTextView rows and one TextView.
 * unbind sets every one of these fields back to null. Until bind runs, all six fields are null, so
 * the activity must be bound before any of its code touches them.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.view.SuperTextView;

public class BabyEditActivity$$ViewBinder<T extends BabyEditActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.baby_edit_name, "field 'babyName'");
    target.babyName = finder.castView(view, R.id.baby_edit_name, "field 'babyName'");
    view = finder.findRequiredView(source, R.id.baby_edit_bir, "field 'babyBir'");
    target.babyBir = finder.castView(view, R.id.baby_edit_bir, "field 'babyBir'");
    view = finder.findRequiredView(source, R.id.baby_edit_sex, "field 'babySex'");
    target.babySex = finder.castView(view, R.id.baby_edit_sex, "field 'babySex'");
    view = finder.findRequiredView(source, R.id.baby_edit_real, "field 'babyReal'");
    target.babyReal = finder.castView(view, R.id.baby_edit_real, "field 'babyReal'");
    view = finder.findRequiredView(source, R.id.baby_edit_icon, "field 'babyIcon'");
    target.babyIcon = finder.castView(view, R.id.baby_edit_icon, "field 'babyIcon'");
    // baby_edit_done becomes the tap target that BabyEditActivity wires to its create-or-update
    // request.
    view = finder.findRequiredView(source, R.id.baby_edit_done, "field 'babyEditDone'");
    target.babyEditDone = finder.castView(view, R.id.baby_edit_done, "field 'babyEditDone'");
  }

  @Override public void unbind(T target) {
    target.babyName = null;
    target.babyBir = null;
    target.babySex = null;
    target.babyReal = null;
    target.babyIcon = null;
    target.babyEditDone = null;
  }
}
