/*
 * Looks up each view that ImageLookActivity marks with @Bind by its resource id and stores it,
 * cast to the field's type, in the matching field. findRequiredView throws when an id is missing
 * from the layout, and the quoted field name is what its error message cites. unbind sets the same
 * five fields back to null.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;

public class ImageLookActivity$$ViewBinder<T extends ImageLookActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.view_pager, "field 'vp'");
    target.vp = finder.castView(view, R.id.view_pager, "field 'vp'");
    view = finder.findRequiredView(source, R.id.rl_all, "field 'rlAll'");
    target.rlAll = finder.castView(view, R.id.rl_all, "field 'rlAll'");
    view = finder.findRequiredView(source, R.id.tv_return, "field 'tvReturn'");
    target.tvReturn = finder.castView(view, R.id.tv_return, "field 'tvReturn'");
    view = finder.findRequiredView(source, R.id.tv_number, "field 'tvNumber'");
    target.tvNumber = finder.castView(view, R.id.tv_number, "field 'tvNumber'");
    view = finder.findRequiredView(source, R.id.iv_delete, "field 'ivDelete'");
    target.ivDelete = finder.castView(view, R.id.iv_delete, "field 'ivDelete'");
  }

  /**
   * After this runs, the activity must not touch these views until it is bound again, since each
   * field now holds null.
   */
  @Override public void unbind(T target) {
    target.vp = null;
    target.rlAll = null;
    target.tvReturn = null;
    target.tvNumber = null;
    target.ivDelete = null;
  }
}
