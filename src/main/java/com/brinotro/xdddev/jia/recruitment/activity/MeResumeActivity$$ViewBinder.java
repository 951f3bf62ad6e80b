/*
 * Connects MeResumeActivity's four view fields to their layout views by id, and routes clicks on
 * the send-position view to the activity's tvSend method. unbind clears the same fields. Each
 * lookup is a required find, so a layout missing any of these ids fails at bind time instead of
 * leaving a field null.
 */
package com.brinotro.xdddev.jia.recruitment.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brinotro.xdddev.jia.R;

public class MeResumeActivity$$ViewBinder<T extends MeResumeActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ll_upload_contaion, "field 'llUploadContain'");
    target.llUploadContain = finder.castView(view, R.id.ll_upload_contaion, "field 'llUploadContain'");
    view = finder.findRequiredView(source, R.id.tv_send_position, "field 'tvSendPosition' and method 'tvSend'");
    target.tvSendPosition = finder.castView(view, R.id.tv_send_position, "field 'tvSendPosition'");
    // The debouncing listener drops taps that arrive in quick succession, so a double tap opens
    // the resume editor only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.tvSend();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_container, "field 'llContainer'");
    target.llContainer = finder.castView(view, R.id.ll_container, "field 'llContainer'");
    view = finder.findRequiredView(source, R.id.tv_line, "field 'tvline'");
    target.tvline = finder.castView(view, R.id.tv_line, "field 'tvline'");
  }

  /**
   * Nulling the fields lets the views be released once the activity's view hierarchy is gone; the
   * click listener set on the view itself stays in place.
   */
  @Override public void unbind(T target) {
    target.llUploadContain = null;
    target.tvSendPosition = null;
    target.llContainer = null;
    target.tvline = null;
  }
}
