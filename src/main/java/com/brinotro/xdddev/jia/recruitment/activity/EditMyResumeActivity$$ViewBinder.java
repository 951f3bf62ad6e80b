/*
 * Looks up the four views of EditMyResumeActivity in the given source and stores them in its
 * fields. It also wires the send view's click to tvSend. unbind sets those fields back to null so
 * the activity stops holding the views.
 */
package com.brinotro.xdddev.jia.recruitment.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brinotro.xdddev.jia.R;

public class EditMyResumeActivity$$ViewBinder<T extends EditMyResumeActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails, using the given description in its message, when the id is absent.
    // Each of these ids must therefore exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.ll_upload_contaion, "field 'llUploadContain'");
    target.llUploadContain = finder.castView(view, R.id.ll_upload_contaion, "field 'llUploadContain'");
    view = finder.findRequiredView(source, R.id.tv_send_position, "field 'tvSendPosition' and method 'tvSend'");
    target.tvSendPosition = finder.castView(view, R.id.tv_send_position, "field 'tvSendPosition'");
    // DebouncingOnClickListener drops clicks that arrive in quick succession. This keeps a double
    // tap from calling tvSend twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.tvSend();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_container, "field 'llContainer'");
    target.llContainer = finder.castView(view, R.id.ll_container, "field 'llContainer'");
    view = finder.findRequiredView(source, R.id.tv_line, "field 'tvline'");
    target.tvline = finder.castView(view, R.id.tv_line, "field 'tvline'");
  }

  @Override public void unbind(T target) {
    target.llUploadContain = null;
    target.tvSendPosition = null;
    target.llContainer = null;
    target.tvline = null;
  }
}
