/*
 * Looks up MeBabylistActivity's four @Bind fields by resource id: the title bar, the empty-state
 * layout, the add button and the refreshable list. It casts each found view to the field's type.
 * findRequiredView throws when an id is missing from the layout and names the field in its
 * message. unbind sets the same four fields to null.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.jia.views.TitleActionBar;

public class MeBabylistActivity$$ViewBinder<T extends MeBabylistActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.baby_list, "field 'babyBar'");
    target.babyBar = finder.castView(view, R.id.baby_list, "field 'babyBar'");
    view = finder.findRequiredView(source, R.id.rl_null_baby, "field 'babyNull'");
    target.babyNull = finder.castView(view, R.id.rl_null_baby, "field 'babyNull'");
    view = finder.findRequiredView(source, R.id.ib_add_baby, "field 'babyAdd'");
    target.babyAdd = finder.castView(view, R.id.ib_add_baby, "field 'babyAdd'");
    view = finder.findRequiredView(source, R.id.rlv_baby_list, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.rlv_baby_list, "field 'mRecyclerView'");
  }

  /**
   * After this runs, the activity must not use these views until it is bound again.
   */
  @Override public void unbind(T target) {
    target.babyBar = null;
    target.babyNull = null;
    target.babyAdd = null;
    target.mRecyclerView = null;
  }
}
