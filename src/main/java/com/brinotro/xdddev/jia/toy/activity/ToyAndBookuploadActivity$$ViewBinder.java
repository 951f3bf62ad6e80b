/*
 * Connects each view field of ToyAndBookuploadActivity to its view in the layout, and later clears
 * those references. bind looks up every id through the ButterKnife Finder, which requires the view
 * to exist and casts it to the field's type. unbind sets the same fifteen fields back to null. The
 * activity calls ButterKnife.bind(this) right after setContentView, so the lookups run against the
 * activity's inflated layout.
 */
package com.brinotro.xdddev.jia.toy.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;

public class ToyAndBookuploadActivity$$ViewBinder<T extends ToyAndBookuploadActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails when an id is absent from source, and the quoted text names the field
   * in that failure. castView then converts the View to the declared field type, so a layout whose
   * view type differs from the field fails here rather than at first use. The single view local is
   * reused for every lookup.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.gv_toy_image, "field 'gv_toy_image'");
    target.gv_toy_image = finder.castView(view, R.id.gv_toy_image, "field 'gv_toy_image'");
    view = finder.findRequiredView(source, R.id.tv_toy_location, "field 'tv_toy_location'");
    target.tv_toy_location = finder.castView(view, R.id.tv_toy_location, "field 'tv_toy_location'");
    view = finder.findRequiredView(source, R.id.ll_location, "field 'll_location'");
    target.ll_location = finder.castView(view, R.id.ll_location, "field 'll_location'");
    view = finder.findRequiredView(source, R.id.iv_toy, "field 'iv_toy'");
    target.iv_toy = finder.castView(view, R.id.iv_toy, "field 'iv_toy'");
    view = finder.findRequiredView(source, R.id.iv_book, "field 'iv_book'");
    target.iv_book = finder.castView(view, R.id.iv_book, "field 'iv_book'");
    view = finder.findRequiredView(source, R.id.tv_book, "field 'tv_book'");
    target.tv_book = finder.castView(view, R.id.tv_book, "field 'tv_book'");
    view = finder.findRequiredView(source, R.id.tv_toy, "field 'tv_toy'");
    target.tv_toy = finder.castView(view, R.id.tv_toy, "field 'tv_toy'");
    view = finder.findRequiredView(source, R.id.tv_send_toy, "field 'tv_send_toy'");
    target.tv_send_toy = finder.castView(view, R.id.tv_send_toy, "field 'tv_send_toy'");
    view = finder.findRequiredView(source, R.id.tv_xinjiuchengdu, "field 'tv_xinjiuchengdu'");
    target.tv_xinjiuchengdu = finder.castView(view, R.id.tv_xinjiuchengdu, "field 'tv_xinjiuchengdu'");
    view = finder.findRequiredView(source, R.id.et_title, "field 'et_title'");
    target.et_title = finder.castView(view, R.id.et_title, "field 'et_title'");
    view = finder.findRequiredView(source, R.id.et_content, "field 'et_content'");
    target.et_content = finder.castView(view, R.id.et_content, "field 'et_content'");
    view = finder.findRequiredView(source, R.id.et_maijia, "field 'et_maijia'");
    target.et_maijia = finder.castView(view, R.id.et_maijia, "field 'et_maijia'");
    view = finder.findRequiredView(source, R.id.et_mairujia, "field 'et_mairujia'");
    target.et_mairujia = finder.castView(view, R.id.et_mairujia, "field 'et_mairujia'");
    view = finder.findRequiredView(source, R.id.et_phone, "field 'et_phone'");
    target.et_phone = finder.castView(view, R.id.et_phone, "field 'et_phone'");
    view = finder.findRequiredView(source, R.id.iv_back, "field 'iv_back'");
    target.iv_back = finder.castView(view, R.id.iv_back, "field 'iv_back'");
  }

  /**
   * Nulls every field that bind set, so the activity no longer holds its views. After this call
   * the fields must not be used until bind runs again.
   */
  @Override public void unbind(T target) {
    target.gv_toy_image = null;
    target.tv_toy_location = null;
    target.ll_location = null;
    target.iv_toy = null;
    target.iv_book = null;
    target.tv_book = null;
    target.tv_toy = null;
    target.tv_send_toy = null;
    target.tv_xinjiuchengdu = null;
    target.et_title = null;
    target.et_content = null;
    target.et_maijia = null;
    target.et_mairujia = null;
    target.et_phone = null;
    target.iv_back = null;
  }
}
