/*
 * Copies the four views of the photo grid screen from the inflated layout into
 * GridPhonePhotoActivity's fields, and clears them again. bind must run before the activity
 * touches any of these fields, and unbind nulls exactly the fields that bind set.
 */
package com.brinotro.xdddev.jia.NearKindergarten.activity;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;

public class GridPhonePhotoActivity$$ViewBinder<T extends GridPhonePhotoActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each view is found by id and then cast to the field's type. The quoted text names the field
    // in the error raised when a required view is missing.
    view = finder.findRequiredView(source, R.id.img_count, "field 'mCount'");
    target.mCount = finder.castView(view, R.id.img_count, "field 'mCount'");
    view = finder.findRequiredView(source, R.id.btn_next, "field 'mBtnNext'");
    target.mBtnNext = finder.castView(view, R.id.btn_next, "field 'mBtnNext'");
    view = finder.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel'");
    target.btnCancel = finder.castView(view, R.id.btn_cancel, "field 'btnCancel'");
    view = finder.findRequiredView(source, R.id.gv_img, "field 'mGvImg'");
    target.mGvImg = finder.castView(view, R.id.gv_img, "field 'mGvImg'");
  }

  @Override public void unbind(T target) {
    target.mCount = null;
    target.mBtnNext = null;
    target.btnCancel = null;
    target.mGvImg = null;
  }
}
