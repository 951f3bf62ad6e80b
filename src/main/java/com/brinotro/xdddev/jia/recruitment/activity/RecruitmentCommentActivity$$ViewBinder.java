/*
 * Binds the refreshable list view of RecruitmentCommentActivity by its required id, so a layout
 * without it fails at bind time; unbind clears the field again.
 */
package com.brinotro.xdddev.jia.recruitment.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;

public class RecruitmentCommentActivity$$ViewBinder<T extends RecruitmentCommentActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycleview, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycleview, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
