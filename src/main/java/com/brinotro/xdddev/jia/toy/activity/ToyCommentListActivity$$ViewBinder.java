/*
 * Binds the four views of ToyCommentListActivity from its layout onto the activity's
 * package-visible fields, and releases them again. bind looks each id up with findRequiredView and
 * converts it with castView, filling the title, back icon, location and recycler view in that
 * order. unbind sets the same four fields to null, so it belongs after bind.
 */
package com.brinotro.xdddev.jia.toy.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.view.recycleview.RefreshRecyclerView;

public class ToyCommentListActivity$$ViewBinder<T extends ToyCommentListActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The quoted text passed with each id names the target field; ButterKnife puts it in the
   * exception it throws when the view is missing or of the wrong type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_comment_title, "field 'tv_comment_title'");
    target.tv_comment_title = finder.<TextView>castView(view, R.id.tv_comment_title, "field 'tv_comment_title'");
    view = finder.findRequiredView(source, R.id.iv_comment_back, "field 'iv_comment_back'");
    target.iv_comment_back = finder.<ImageView>castView(view, R.id.iv_comment_back, "field 'iv_comment_back'");
    view = finder.findRequiredView(source, R.id.tv_comment_location, "field 'tv_comment_location'");
    target.tv_comment_location = finder.<TextView>castView(view, R.id.tv_comment_location, "field 'tv_comment_location'");
    view = finder.findRequiredView(source, R.id.comment_recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.<RefreshRecyclerView>castView(view, R.id.comment_recycler_view, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.tv_comment_title = null;
    target.iv_comment_back = null;
    target.tv_comment_location = null;
    target.mRecyclerView = null;
  }
}
