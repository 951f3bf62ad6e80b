/*
 * Links UploadPositionActivity's four annotated view fields to their views by id and wires the
 * send and select views to tvSend and tvSelects. findRequiredView fails with an error naming the
 * field when an id is not found in the bound layout, so every id listed here must be present.
 * unbind nulls the same four fields so the activity no longer holds its views afterwards.
 */
package com.brinotro.xdddev.jia.recruitment.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brinotro.xdddev.jia.R;

public class UploadPositionActivity$$ViewBinder<T extends UploadPositionActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.ll_upload_contaion, "field 'llUploadContain'");
        target.llUploadContain = (LinearLayout) finder.castView(view, R.id.ll_upload_contaion, "field 'llUploadContain'");
        view = (View) finder.findRequiredView(source, R.id.tv_send_position, "field 'tvSendPosition' and method 'tvSend'");
        target.tvSendPosition = (TextView) finder.castView(view, R.id.tv_send_position, "field 'tvSendPosition'");
        // DebouncingOnClickListener ignores clicks that arrive in quick succession before passing
        // the click on to the activity method.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.tvSend();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.tv_address, "field 'tvAddress'");
        target.tvAddress = (TextView) finder.castView(view, R.id.tv_address, "field 'tvAddress'");
        view = (View) finder.findRequiredView(source, R.id.tv_select, "field 'tvSelect' and method 'tvSelects'");
        target.tvSelect = (TextView) finder.castView(view, R.id.tv_select, "field 'tvSelect'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.tvSelects();
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.llUploadContain = null;
        target.tvSendPosition = null;
        target.tvAddress = null;
        target.tvSelect = null;
    }
}
