/*
 * Form that asks to attach a kid to a kindergarten class. The kid's name and id come in as intent
 * extras. Three rows show the kid name, the principal or admin number and the class, and tapping a
 * row opens a dialog or a picker. The number row must be filled before the class row opens
 * ClassListActivity, whose result supplies classID, and classID must be set before the submit
 * button posts the join request; on the response the screen returns result 1 and closes.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.carbs.android.library.MDDialog;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.utils.ClearEditText;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.newadd.view.SuperTextView;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 申请学校绑定界面.
 */
public class ApplayBindSchoolActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    @Bind(R.id.school_baby_title)
    TitleActionBar mTitleActionBar;
    @Bind(R.id.school_baby_name)
    SuperTextView schoolBabyName;
    @Bind(R.id.school_num)
    SuperTextView schoolNum;
    @Bind(R.id.school_class)
    SuperTextView schoolClass;
    @Bind(R.id.school_apply_done)
    TextView schoolApplyDone;

    /**
     * classID and className stay "" until ClassListActivity returns a choice; editKidName and
     * editKidId are replaced in onCreate.
     */
    private String editKidName = "";
    private String classID = "";
    private String className = "";
    private String editKidId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_bind_school);
        ButterKnife.bind(this);
        // getStringExtra returns null when an extra is absent, so these fields can become null
        // rather than keep their "" defaults.
        editKidName = getIntent().getStringExtra("EDIT_KID_NAME");
        editKidId = getIntent().getStringExtra("EDIT_KID_ID");
        // Both calls use the views bound just above, so they must follow ButterKnife.bind.
        setView();
        setListener();
    }

    private void setView() {
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, "返回", 0,
                "申请绑定幼儿园", null);

        schoolBabyName.setLeftString("宝宝姓名")
                .setRightIcon(getResources().getDrawable(R.drawable.common_arrow))
                .setRightString(editKidName);
        schoolNum.setLeftString("园长/管理员")
                .setRightIcon(getResources().getDrawable(R.drawable.common_arrow))
                .setRightString("");
        schoolClass.setLeftString("班级")
                .setRightIcon(getResources().getDrawable(R.drawable.common_arrow))
                .setRightString("");
    }

    /**
     * Each of the four calls only registers a click listener; no dialog, picker or request runs
     * until the user taps.
     */
    private void setListener() {
        setBabyName();
        setSchoolNum();
        getClassName();
        sendApplay();
    }

    private void sendApplay() {
        schoolApplyDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks submission until a class has been picked; the null test covers a class
                // result that lacked CLASS_ID.
                if (classID == null || classID.equals("")) {
                    UIUtils.showToastSafe("请选择班级~");
                    return;
                }
                // With classID "c1" the URL is NewUrls.HOME + "s/class/c1/join". The body carries
                // the kid id from the intent and an empty reason, and the kid name row is not
                // sent.
                OkHttpUtils.post(NewUrls.NEW_POST_CLASSAPPLAY + classID + "/join")
                        .headers("Authorization", AccountDao.getAuthHeader())
                        .tag(this)
                        .params("kidID", editKidId)
                        .params("reason", "")
                        .execute(new StringCallback() {
                            @Override
                            public void onResponse(boolean isFromCache, String response, Request request, @Nullable Response response1) {
                                // This callback does not inspect the response text; result code 1
                                // is set before finish so the starting activity sees it in its
                                // onActivityResult.
                                ApplayBindSchoolActivity.this.setResult(1);
                                finish();
                            }
                        });

            }
        });
    }

    private void getClassName() {
        schoolClass.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
            @Override
            public void onSuperTextViewClick() {
                super.onSuperTextViewClick();
                // 只有  schoolNum不为null 才去请求

                if (schoolNum.getRightText() != null && !schoolNum.getRightText().equals("")) {
                    // The number row's text is forwarded as "EDIT_SCHOOL_NUM", and the chosen
                    // class comes back through onActivityResult.
                    Intent intent = new Intent(ApplayBindSchoolActivity.this, ClassListActivity.class);
                    intent.putExtra("EDIT_SCHOOL_NUM", schoolNum.getRightText());
                    startActivityForResult(intent, 2);
                } else {
                    UIUtils.showToastSafe("请输入豆豆号或者手机号~");
                }
            }
        });
    }

    /**
     * 编辑宝宝名字
     */
    private void setBabyName() {
        schoolBabyName.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
            @Override
            public void onSuperTextViewClick() {
                super.onSuperTextViewClick();
                // Opens an edit dialog built from baby_name_update; the empty content operator
                // leaves the layout as inflated.
                new MDDialog.Builder(ApplayBindSchoolActivity.this, -1)
                        .setContentView(R.layout.baby_name_update)
                        .setTitle("取个名字吧")
                        .setContentViewOperator(new MDDialog.ContentViewOperator() {
                            @Override
                            public void operate(View contentView) {

                            }
                        })
                        .setBackgroundCornerRadius(5)
                        .setWidthMaxDp(400)
                        .setPositiveButtonMultiListener(new MDDialog.OnMultiClickListener() {
                            @Override
                            public void onClick(View clickedView, View contentView) {
                                // The text is read when the positive button is pressed. It only
                                // changes the displayed row, not editKidName, and an empty entry
                                // blanks the row.
                                ClearEditText cetEditName = (ClearEditText) contentView.findViewById(R.id.cet_edit_name);
                                cetEditName.setHint("请输入宝宝姓名");
                                schoolBabyName.setRightString(cetEditName.getText().toString());
                            }
                        })
                        .setNegativeButtonMultiListener(new MDDialog.OnMultiClickListener() {
                            @Override
                            public void onClick(View clickedView, View contentView) {
                                // Cancelling leaves the name row as it was and only shows a
                                // snackbar anchored to the submit button.
                                Snackbar.make(schoolApplyDone, "给取个名字吧~", Snackbar.LENGTH_SHORT).show();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    /**
     * 设置园长/管理员手机号
     */
    private void setSchoolNum() {
        schoolNum.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
            @Override
            public void onSuperTextViewClick() {
                super.onSuperTextViewClick();
                // Reuses the kid-name dialog layout; no negative listener is set for this dialog.
                new MDDialog.Builder(ApplayBindSchoolActivity.this, -1)
                        .setContentView(R.layout.baby_name_update)
                        .setTitle("请输入园长或管理员的豆豆号")
                        .setContentViewOperator(new MDDialog.ContentViewOperator() {
                            @Override
                            public void operate(View contentView) {

                            }
                        })
                        .setBackgroundCornerRadius(5)
                        .setWidthMaxDp(400)
                        .setPositiveButtonMultiListener(new MDDialog.OnMultiClickListener() {
                            @Override
                            public void onClick(View clickedView, View contentView) {
                                ClearEditText cetEditName = (ClearEditText) contentView.findViewById(R.id.cet_edit_name);
                                cetEditName.setHint("请输入豆豆号");
                                // This text is what the class row checks and forwards to
                                // ClassListActivity, so an empty entry keeps the class row
                                // blocked.
                                schoolNum.setRightString(cetEditName.getText().toString());
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // Only the left back button is handled; other buttons are ignored.
        switch (clicked) {
            case LEFT:
                finish();
                break;
            default:
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only ClassListActivity is started for a result here, so only the result code is checked;
        // 2 with non-null data means a class was chosen.
        if (resultCode == 2) {
            if (data != null) {
                className = data.getStringExtra("CLASS_NAME");
                // CLASS_ID becomes the path segment used by the join request, while className only
                // labels the class row.
                classID = data.getStringExtra("CLASS_ID");
                schoolClass.setRightString(className);
            }
        }
    }
}
