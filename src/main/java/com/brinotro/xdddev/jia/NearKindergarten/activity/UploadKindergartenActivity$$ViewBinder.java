/*
 * Connects the upload screen's @Bind fields to its views. bind looks up each id in the source and
 * casts the view into the matching field. unbind clears the same fields so the activity no longer
 * holds its views. It runs through ButterKnife.bind on the activity, so the layout must already be
 * set.
 */
package com.brinotro.xdddev.jia.NearKindergarten.activity;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.utils.ClearEditText;

/**
 * The type parameter lets this binder fill any subclass of the upload activity, since it writes
 * only fields declared there.
 */
public class UploadKindergartenActivity$$ViewBinder<T extends com.brinotro.xdddev.jia.NearKindergarten.activity.UploadKindergartenActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the id is absent from the
    // layout, so a layout lacking one of these views breaks binding instead of leaving a null
    // field.
    view = (View) finder.findRequiredView(source, R.id.cet_phone, "field 'cetPhone'");
    target.cetPhone = (ClearEditText) finder.castView(view, R.id.cet_phone, "field 'cetPhone'");
    view = (View) finder.findRequiredView(source, R.id.cet_name, "field 'cetName'");
    target.cetName = (ClearEditText) finder.castView(view, R.id.cet_name, "field 'cetName'");
    view = (View) finder.findRequiredView(source, R.id.cet_introduce, "field 'cetIntroduce'");
    target.cetIntroduce = (ClearEditText) finder.castView(view, R.id.cet_introduce, "field 'cetIntroduce'");
    view = (View) finder.findRequiredView(source, R.id.cet_information, "field 'cetInformation'");
    target.cetInformation = (ClearEditText) finder.castView(view, R.id.cet_information, "field 'cetInformation'");
    // Ids and field numbers are offset: gv_kinder_image fills gvKinderImage1, gv_kinder_image1
    // fills gvKinderImage2, and gv_kinder_image2 fills gvKinderImage3.
    view = (View) finder.findRequiredView(source, R.id.gv_kinder_image, "field 'gvKinderImage1'");
    target.gvKinderImage1 = (GridView) finder.castView(view, R.id.gv_kinder_image, "field 'gvKinderImage1'");
    view = (View) finder.findRequiredView(source, R.id.gv_kinder_image1, "field 'gvKinderImage2'");
    target.gvKinderImage2 = (GridView) finder.castView(view, R.id.gv_kinder_image1, "field 'gvKinderImage2'");
    view = (View) finder.findRequiredView(source, R.id.gv_kinder_image2, "field 'gvKinderImage3'");
    target.gvKinderImage3 = (GridView) finder.castView(view, R.id.gv_kinder_image2, "field 'gvKinderImage3'");
    view = (View) finder.findRequiredView(source, R.id.tv_send, "field 'tvSend'");
    target.tvSend = (TextView) finder.castView(view, R.id.tv_send, "field 'tvSend'");
    view = (View) finder.findRequiredView(source, R.id.tv_location, "field 'tvLocation'");
    target.tvLocation = (TextView) finder.castView(view, R.id.tv_location, "field 'tvLocation'");
  }

  /**
   * Clears exactly the nine fields that bind set.
   */
  @Override
  public void unbind(T target) {
    target.cetPhone = null;
    target.cetName = null;
    target.cetIntroduce = null;
    target.cetInformation = null;
    target.gvKinderImage1 = null;
    target.gvKinderImage2 = null;
    target.gvKinderImage3 = null;
    target.tvSend = null;
    target.tvLocation = null;
  }
}
