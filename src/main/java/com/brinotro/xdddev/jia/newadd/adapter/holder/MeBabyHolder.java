/*
 * Renders one child's profile row: name, gender label, relation, birthday and a school-binding
 * status line, plus edit and delete buttons. setData picks the status text and a matching click
 * handler for the status line from the child's school and join request. It does this through one
 * of three helper methods, each of which replaces the previous listener. All navigation starts
 * other screens on the hosting Activity, mostly with request code 1 so the Activity can react when
 * they return.
 */
package com.brinotro.xdddev.jia.newadd.adapter.holder;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.newadd.activity.ApplayBindSchoolActivity;
import com.brinotro.xdddev.jia.newadd.activity.BabyEditActivity;
import com.brinotro.xdddev.jia.newadd.activity.DeeteBabyActivity;
import com.brinotro.xdddev.jia.newadd.activity.SchoolBindActivity;
import com.brinotro.xdddev.jia.newadd.bean.MeBabybean;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.jia.views.CircularImage;

public class MeBabyHolder extends BaseViewHolder<MeBabybean.Kids> {

    private final Activity mContext;
    private CircularImage babyIcon;
    private TextView babyName;
    private TextView babySex;
    private TextView babyMd;
    private TextView babyBir;
    private TextView babyBind;
    private ImageButton babyDeal;
    private ImageButton babyDelete;

    public MeBabyHolder(ViewGroup parent, Activity context) {
        super(parent, R.layout.holder_me_baby);
        mContext = context;
    }

    @Override
    public void setData(final MeBabybean.Kids object) {
        super.setData(object);
        babyName.setText(object.name);
        // Gender is stored as the strings male or female; any other value is shown as the
        // undisclosed label.
        if(object.gender.equals("male")){
            babySex.setText("男");
        }else if(object.gender.equals("female")){
            babySex.setText("女");
        }else{
            babySex.setText("保密");
        }

        // With no school the child is unbound and tapping starts an application. Otherwise the
        // join request state chooses the label and handler: for example, school A, class B and
        // state waiting give A-B(待审核) with the withdraw handler. Whenever school is set,
        // school.cls must be non-null because its name is concatenated.
        if(object.school == null){
            babyBind.setText("未绑定(点击绑定)");
            goToBindSchool(object);
        }else{
            // When a school is present but there is no join request, the child is treated as
            // already bound.
            if(object.joinRequest ==null){
                babyBind.setText(object.school.name+"-"+object.school.cls.name+"(已绑定)");
                goToBinded(object);
            }else if(object.joinRequest.state.equals("waiting")){
                babyBind.setText(object.school.name+"-"+object.school.cls.name+"(待审核)");
                goToDeleteSchool(object);
            }else if(object.joinRequest.state.equals("rejected")){
                babyBind.setText(object.school.name+"-"+object.school.cls.name+"(未通过)");
                goToBindSchool(object);
            }else if(object.joinRequest.state.equals("accepted")){
                babyBind.setText(object.school.name+"-"+object.school.cls.name+"(已绑定)");
                goToBinded(object);
            }else{
                babyBind.setText(object.school.name+"-"+object.school.cls.name+"(已绑定)");
                goToBinded(object);
            }
        }
        babyMd.setText(object.relation);
        // A null birthday shows a prompt to set it; otherwise the value is turned into text by
        // string concatenation.
        if(object.birthday == null){
            babyBir.setText("请设置宝宝的生日");
        }else{
            babyBir.setText(""+object.birthday);
        }

        // Listeners are reassigned on every bind, so a recycled holder acts on the current child.
        // The edit screen receives the current values to prefill and returns under request code 1.
        babyDeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, BabyEditActivity.class);
                intent.putExtra("EDIT_KID_NAME", object.name);
                intent.putExtra("EDIT_KID_SEX", object.gender);
                intent.putExtra("EDIT_KID_BIR", object.birthday);
                intent.putExtra("EDIT_KID_RELATION", object.relation);
                intent.putExtra("EDIT_KID_ID", object.id);
                mContext.startActivityForResult(intent, 1);
            }
        });

        babyDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting a child requires a mobile number on the current profile; with an empty
                // number only a toast is shown and no screen opens.
                if(ProfileDao.getCurrent().mobile.equals("") || ProfileDao.getCurrent().mobile.isEmpty()){
                    UIUtils.showToastSafe("请先绑定手机号,亲~");
                }else{
                    Intent intent = new Intent(mContext, DeeteBabyActivity.class);
                    intent.putExtra("EDIT_KID_ID", object.id);
                    mContext.startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * Handler for bound children: opens the binding details screen with the school and class
     * names, without expecting a result.
     */
    private void goToBinded(final MeBabybean.Kids object) {
        babyBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SchoolBindActivity.class);
                intent.putExtra("SCHOOL_BIND_NAME", object.school.name);
                intent.putExtra("CLASS_BIND_NAME", object.school.cls.name);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Handler for pending requests: opens the same details screen with EDIT_KID_DELETE set and the
     * join request id as BIND_ID. It needs object.joinRequest to be non-null, which setData
     * guarantees on this path.
     */
    private void goToDeleteSchool(final MeBabybean.Kids object) {
        babyBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SchoolBindActivity.class);
                intent.putExtra("EDIT_KID_DELETE", true);
                intent.putExtra("SCHOOL_BIND_NAME",object.school.name);
                intent.putExtra("CLASS_BIND_NAME", object.school.cls.name);
                intent.putExtra("BIND_ID", object.joinRequest.id);
                mContext.startActivityForResult(intent,1);
            }
        });
    }

    /**
     * Handler for unbound or rejected children: opens the apply screen with the child's name and
     * id, expecting a result under request code 1.
     */
    private void goToBindSchool(final MeBabybean.Kids object) {
        babyBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ApplayBindSchoolActivity.class);
                intent.putExtra("EDIT_KID_NAME", object.name);
                intent.putExtra("EDIT_KID_ID", object.id);
                mContext.startActivityForResult(intent,1);
            }
        });
    }

    /**
     * Finds every row view once; setData and the helpers depend on these fields, so this must run
     * before the first bind.
     */
    @Override
    public void onInitializeView() {
        super.onInitializeView();
        babyIcon = (CircularImage) findViewById(R.id.baby_icon);
        babyName = (TextView) findViewById(R.id.baby_name);
        babySex = (TextView) findViewById(R.id.baby_sex);
        babyMd = (TextView) findViewById(R.id.baby_md);
        babyBir = (TextView) findViewById(R.id.baby_bir);
        babyBind = (TextView) findViewById(R.id.baby_bind);
        babyDeal = (ImageButton) findViewById(R.id.ib_deal);
        babyDelete = (ImageButton) findViewById(R.id.ib_delete);
    }

    /**
     * Tapping the row itself adds nothing beyond the base behaviour; the actions live on the
     * buttons and the status line.
     */
    @Override
    public void onItemViewClick(MeBabybean.Kids object) {
        super.onItemViewClick(object);
    }
}
