/*
 * Fills each view field of a SchoolDetileActivity from the given source and clears those fields
 * again on unbind. The field names and view ids in bind match the @Bind annotations on the
 * activity, and unbind clears exactly the fields that bind sets.
 */
package com.brinotro.xdddev.jia.NearKindergarten.activity;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.view.SuperTextView;

/**
 * Binder for SchoolDetileActivity or a subclass of it.
 */
public class SchoolDetileActivity$$ViewBinder<T extends SchoolDetileActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.ll_points, "field 'mLlPoint'");
        target.mLlPoint = finder.castView(view, R.id.ll_points, "field 'mLlPoint'");
        view = finder.findRequiredView(source, R.id.school_viewpage, "field 'mImgVp'");
        target.mImgVp = finder.castView(view, R.id.school_viewpage, "field 'mImgVp'");
        view = finder.findRequiredView(source, R.id.school_name, "field 'schoolName'");
        target.schoolName = finder.castView(view, R.id.school_name, "field 'schoolName'");
        view = finder.findRequiredView(source, R.id.school_location, "field 'schoolLocation'");
        target.schoolLocation = finder.castView(view, R.id.school_location, "field 'schoolLocation'");
        view = finder.findRequiredView(source, R.id.school_phone, "field 'schoolPhone'");
        target.schoolPhone = finder.castView(view, R.id.school_phone, "field 'schoolPhone'");
        view = finder.findRequiredView(source, R.id.tv_school_desc, "field 'schoolDesc'");
        target.schoolDesc = finder.castView(view, R.id.tv_school_desc, "field 'schoolDesc'");
        view = finder.findRequiredView(source, R.id.tv_school_tro, "field 'schoolTro'");
        target.schoolTro = finder.castView(view, R.id.tv_school_tro, "field 'schoolTro'");
        view = finder.findRequiredView(source, R.id.ll_works, "field 'schoolWorks'");
        target.schoolWorks = finder.castView(view, R.id.ll_works, "field 'schoolWorks'");
        view = finder.findRequiredView(source, R.id.btn_coll, "field 'btnColl'");
        target.btnColl = finder.castView(view, R.id.btn_coll, "field 'btnColl'");
        view = finder.findRequiredView(source, R.id.tv_title, "field 'tvTitle'");
        target.tvTitle = finder.castView(view, R.id.tv_title, "field 'tvTitle'");
        view = finder.findRequiredView(source, R.id.iv_back, "field 'tvBack'");
        // The field is named tvBack, but it is bound to iv_back and has the type ImageView.
        target.tvBack = finder.castView(view, R.id.iv_back, "field 'tvBack'");
    }

    @Override
    public void unbind(T target) {
        target.mLlPoint = null;
        target.mImgVp = null;
        target.schoolName = null;
        target.schoolLocation = null;
        target.schoolPhone = null;
        target.schoolDesc = null;
        target.schoolTro = null;
        target.schoolWorks = null;
        target.btnColl = null;
        target.tvTitle = null;
        target.tvBack = null;
    }
}
