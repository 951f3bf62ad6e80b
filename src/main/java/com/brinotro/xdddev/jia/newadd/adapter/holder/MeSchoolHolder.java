/*
 * Renders one school join request as a SuperTextView row, with the child's name on the left and
 * the request state and an arrow icon on the right. setData maps the state to a label and a click
 * action on the text view. A tap on the row itself always opens the binding details screen.
 * Screens are started on the hosting Activity, with request code 1 where the Activity expects a
 * result.
 */
package com.brinotro.xdddev.jia.newadd.adapter.holder;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.activity.ApplayBindSchoolActivity;
import com.brinotro.xdddev.jia.newadd.activity.SchoolBindActivity;
import com.brinotro.xdddev.jia.newadd.bean.MeSchoolBean;
import com.brinotro.xdddev.jia.newadd.view.SuperTextView;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;

public class MeSchoolHolder extends BaseViewHolder<MeSchoolBean.Requests> {


    private final Activity mContext;
    private SuperTextView tvName;

    public MeSchoolHolder(ViewGroup parent, Activity context) {
        super(parent, R.layout.holder_school_request);
        mContext = context;
    }

    @Override
    public void setData(final MeSchoolBean.Requests object) {
        super.setData(object);
        tvName.setLeftString(object.kid.name).setRightIcon(mContext.getResources().getDrawable(R.drawable.common_arrow));
        tvName.setRightTVColor(R.color.common_theme_color);
        // Waiting lets the user withdraw the request, accepted opens the details, and rejected
        // reopens the application for the same child. Deleted shows a label and clears the
        // text-view click listener, so taps there do nothing.
        if(object.state.equals("waiting")){
            tvName.setRightString("待审核");
            goToDeleteSchool(object);
        }else if(object.state.equals("accepted")){
            tvName.setRightString("已绑定");
            // The details screen is opened without requesting a result.
            tvName.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
                @Override
                public void onSuperTextViewClick() {
                    super.onSuperTextViewClick();
                    Intent intent = new Intent(mContext, SchoolBindActivity.class);
                    intent.putExtra("SCHOOL_BIND_NAME", object.kid.name);
                    intent.putExtra("CLASS_BIND_NAME", object.cls.name);
                    mContext.startActivity(intent);
                }
            });
        }else if(object.state.equals("rejected")){
            tvName.setRightString("未通过");
            // Reapplying passes the child's name and id under the same extras MeBabyHolder sends
            // to this screen, and awaits request code 1.
            tvName.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
                @Override
                public void onSuperTextViewClick() {
                    super.onSuperTextViewClick();
                    Intent intent = new Intent(mContext, ApplayBindSchoolActivity.class);
                    intent.putExtra("EDIT_KID_NAME", object.kid.name);
                    intent.putExtra("EDIT_KID_ID", object.kid.id);
                    mContext.startActivityForResult(intent,1);
                }
            });
        }else if(object.state.equals("deleted")){
            tvName.setRightString("已删除");
            tvName.setOnSuperTextViewClickListener(null);
        }
    }

    /**
     * Withdraw path: EDIT_KID_DELETE set to true and BIND_ID set to this request's id are handed
     * to SchoolBindActivity together with the names.
     */
    private void goToDeleteSchool(final MeSchoolBean.Requests object) {
        tvName.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
            @Override
            public void onSuperTextViewClick() {
                super.onSuperTextViewClick();
                Intent intent = new Intent(mContext, SchoolBindActivity.class);
                intent.putExtra("EDIT_KID_DELETE", true);
                intent.putExtra("SCHOOL_BIND_NAME", object.kid.name);
                intent.putExtra("CLASS_BIND_NAME", object.cls.name);
                intent.putExtra("BIND_ID", object.id);
                mContext.startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * tvName must be found here before setData runs, since every branch of setData writes to it.
     */
    @Override
    public void onInitializeView() {
        super.onInitializeView();
        tvName = (SuperTextView) findViewById(R.id.stv_name);
    }

    /**
     * Row taps open the details screen whatever the state, unlike the text-view listener, which
     * depends on the state.
     */
    @Override
    public void onItemViewClick(MeSchoolBean.Requests object) {
        super.onItemViewClick(object);
        Intent intent = new Intent(mContext, SchoolBindActivity.class);
        intent.putExtra("SCHOOL_BIND_NAME", object.kid.name);
        intent.putExtra("CLASS_BIND_NAME", object.cls.name);
        mContext.startActivity(intent);
    }

}
