/*
 * Connects PositionDetailActivity's root container and its collect and send views by id, and sends
 * clicks on those two views to the activity methods of the same names. Every lookup is required,
 * so a missing id fails at bind time; unbind nulls the three fields.
 */
package com.brinotro.xdddev.jia.recruitment.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brinotro.xdddev.jia.R;

public class PositionDetailActivity$$ViewBinder<T extends PositionDetailActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ll_root_contain, "field 'llContain'");
    target.llContain = finder.castView(view, R.id.ll_root_contain, "field 'llContain'");
    view = finder.findRequiredView(source, R.id.tv_collect, "field 'tvCollect' and method 'tvCollect'");
    target.tvCollect = finder.castView(view, R.id.tv_collect, "field 'tvCollect'");
    // Each of the two click views gets its own debouncing listener, which drops taps that arrive
    // in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.tvCollect();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_send, "field 'tvSend' and method 'tvSend'");
    target.tvSend = finder.castView(view, R.id.tv_send, "field 'tvSend'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.tvSend();
      }
    });
  }

  @Override public void unbind(T target) {
    target.llContain = null;
    target.tvCollect = null;
    target.tvSend = null;
  }
}
