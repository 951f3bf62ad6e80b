/*
 * Binds three views from the layout into HaveDdhBindActivity's annotated fields. bind looks up
 * each required view by id, casts it to the field's type and stores it on the target. The quoted
 * field names label errors when a view is missing. unbind clears the same fields.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.utils.ClearEditText;

public class HaveDdhBindActivity$$ViewBinder<T extends HaveDdhBindActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.cet_name, "field 'cetName'");
        target.cetName = (ClearEditText) finder.castView(view, R.id.cet_name, "field 'cetName'");
        view = (View) finder.findRequiredView(source, R.id.cet_pwd, "field 'cetPwd'");
        target.cetPwd = (ClearEditText) finder.castView(view, R.id.cet_pwd, "field 'cetPwd'");
        view = (View) finder.findRequiredView(source, R.id.tv_bind, "field 'tvDone'");
        target.tvDone = (TextView) finder.castView(view, R.id.tv_bind, "field 'tvDone'");
    }

    @Override
    public void unbind(T target) {
        target.cetName = null;
        target.cetPwd = null;
        target.tvDone = null;
    }
}
