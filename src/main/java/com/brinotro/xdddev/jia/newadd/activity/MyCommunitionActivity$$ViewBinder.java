/*
 * Looks up the views of a MyCommunitionActivity by resource id and stores them in its fields. It
 * also wires the three clickable views to the matching activity methods, and unbind clears those
 * fields again. bind has to run after the activity's layout is set, because every lookup is
 * required and throws when the id is absent.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brinotro.xdddev.jia.R;

public class MyCommunitionActivity$$ViewBinder<T extends MyCommunitionActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
View view;
    // The same view is both stored in ivBack and given a click listener. DebouncingOnClickListener
    // ignores further clicks until the current one has been dispatched, so a double tap calls
    // ivBack() once.
    view = finder.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'ivBack'");
    target.ivBack = finder.castView(view, R.id.iv_back, "field 'ivBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.ivBack();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_phone, "field 'llPhone' and method 'myLLphone'");
    target.llPhone = finder.castView(view, R.id.ll_phone, "field 'llPhone'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.myLLphone();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_qq, "field 'llQQ' and method 'myLLqq'");
    target.llQQ = finder.castView(view, R.id.ll_qq, "field 'llQQ'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.myLLqq();
      }
    });
    // tv_qq and tv_phone are only stored, with no listener, because the activity reads their text
    // when the phone or qq row is clicked.
    view = finder.findRequiredView(source, R.id.tv_qq, "field 'tvQQ'");
    target.tvQQ = finder.castView(view, R.id.tv_qq, "field 'tvQQ'");
    view = finder.findRequiredView(source, R.id.tv_phone, "field 'tvPhone'");
    target.tvPhone = finder.castView(view, R.id.tv_phone, "field 'tvPhone'");
  }

  /**
   * Only the fields are cleared here; the listeners set in bind stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.ivBack = null;
    target.llPhone = null;
    target.llQQ = null;
    target.tvQQ = null;
    target.tvPhone = null;
  }
}
