/*
 * Signs a user into the recruitment section with a phone number and a one-time code. Tapping
 * sendCodes checks the phone number and shows a role dialog. The chosen role ("interview" or
 * "employ") sets userType and starts both a countdown on sendCodes and a code request. Tapping
 * btnDones checks the phone, the code and that a role was chosen, then posts a login tagged 2, and
 * the reply reaches parseJson through progressResult. On success the user id, token, login flag
 * and role are saved, and FamilyRecruitmentActivity replaces this screen.
 */
package com.brinotro.xdddev.jia.recruitment.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.carbs.android.library.MDDialog;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.bean.RegistBean;
import com.brinotro.xdddev.jia.newadd.utils.ClearEditText;
import com.brinotro.xdddev.jia.newadd.utils.TelNumMatch;
import com.brinotro.xdddev.jia.newadd.utils.TimeCountUtil;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.recruitment.api.okHttpBussiness;
import com.brinotro.xdddev.jia.recruitment.base.BaseActivity;
import com.brinotro.xdddev.jia.recruitment.utils.saveUtils;
import com.brinotro.xdddev.jia.util.GsonUtil;

public class RecruitmentLoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * This view both triggers the code request and is handed to the countdown started in
     * getVcodes.
     */
    private TextView             sendCodes;
    private Button               btnDones;
    private ClearEditText        cetVcodes;
    private ClearEditText        cetPhones;
    /**
     * Set only by the role dialog. It stays "" until a code is requested, and login is refused
     * while it is "".
     */
    private String userType = "";
    
    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_recruitment_login);
        visibleTitleMidText("验证码登录");
        visibleTitleLeftIcon(R.drawable.kindergarten_back);
    }

    @Override
    protected void initView() {
        cetPhones = getViewById(R.id.cet_phones);
        cetVcodes = getViewById(R.id.cet_vcodes);
        sendCodes = getViewById(R.id.send_codes);
        btnDones = getViewById(R.id.btn_dones);
    }

    @Override
    protected void otherLogic() {

    }

    @Override
    protected void setListener() {
        sendCodes.setOnClickListener(this);
        btnDones.setOnClickListener(this);
    }

    @Override
    protected void progressResult(Message msg) {
        // The number passed to each okHttpBussiness call comes back as msg.what. Only the login
        // reply (2) is handled here, so the reply to the code request (1) falls through with no
        // action.
        switch (msg.what) {
            case 2:
                String str = msg.obj.toString();
                parseJson(str);
                break;
        }
    }

    /**
     * 登录成功
     */
    private void parseJson(String str) {
        try {
            // A parse failure or a null flag throws, and the catch below then shows the generic
            // error toast.
            final RegistBean registAndloginBean = GsonUtil.GsonToBean(str, RegistBean.class);
            if (registAndloginBean.flag.equals("success")) {
                saveUtils.saveLogin(registAndloginBean.userID, registAndloginBean.token);
                saveUtils.saveRecruitmentIsLogin(true);
                // This is the role last picked in the dialog, which is why goToLogin refuses to
                // log in while userType is still empty.
                saveUtils.saveUserType(userType);
                Intent intent = new Intent(RecruitmentLoginActivity.this, FamilyRecruitmentActivity.class);
                // With CLEAR_TOP, if FamilyRecruitmentActivity is already in the task, the
                // activities above it are removed. finish() also drops this screen, so back does
                // not return to the login form.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                toast("亲,登录失败了~");
            }
        } catch (Exception e) {
            toast("发生未知错误");
        }
    }

    /**
     * Checks run in a fixed order (phone format, then a non-empty code, then a chosen role), and
     * only the first failing one is reported. The code is trimmed first, so a code of only spaces
     * counts as empty.
     */
    private void goToLogin() {
        String mCetVcode = cetVcodes.getText().toString().trim();
        final String mCetPhone = cetPhones.getText().toString().trim();
        try {
            if (TelNumMatch.isValidPhoneNumber(mCetPhone)) {
                if (!mCetVcode.isEmpty() || !mCetVcode.equals("")) {
                    if (userType.isEmpty()) {
                        toast("亲,请先选择身份并获取验证码哦~");
                    } else {
                        // The reply arrives as message 2 in progressResult.
                        okHttpBussiness.login(mInstance, mUiHandler, mCetPhone, mCetVcode, userType, 2);
                    }
                } else {
                    toast("亲,验证码不能为空哦~");
                }
            } else {
                toast("亲,请输入正确的手机号码哦~");
            }
        } catch (Exception e) {
            toast("亲,发生了未知错误~");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_codes:
                getVcode();
                break;
            case R.id.btn_dones:
                goToLogin();
                break;
        }
    }

    /**
     * The phone number is read and checked once, then captured as telephone. Editing the field
     * while the dialog is open does not change the number the code is requested for.
     */
    private void getVcode(){
        try {
            final String telephone = cetPhones.getText().toString().trim();
            if (TelNumMatch.isValidPhoneNumber(telephone)) {

                final MDDialog.Builder builder = new MDDialog.Builder(RecruitmentLoginActivity.this,-1,R.style.dialogWindowAnim);
                builder.setContentView(R.layout.content_select_identity_dialog)
                        .setTitle("亲,需要选择一个身份哦~")
                        .setContentViewOperator(new MDDialog.ContentViewOperator() {
                            @Override
                            public void operate(View contentView) {

                                TextView tvParentDone = (TextView)contentView.findViewById(R.id.tv_parent_done);
                                TextView tvTeacherDone = (TextView)contentView.findViewById(R.id.tv_teacher_done);

                                tvParentDone.setText("我是应聘者");
                                tvParentDone.setBackgroundResource(R.color.base_recruitment);

                                tvTeacherDone.setText("我是招聘者");
                                tvTeacherDone.setBackgroundResource(R.color.base_recruitment);

                                tvParentDone.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Both role buttons run the same steps in the same order:
                                        // record the role, close the dialog, then request a code
                                        // for that role.
                                        userType = "interview";
                                        builder.getDialog().dismiss();
                                        getVcodes(telephone,userType);
                                    }
                                });
                                tvTeacherDone.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        userType = "employ";
                                        builder.getDialog().dismiss();
                                        getVcodes(telephone,userType);
                                    }
                                });
                            }
                        })
                        .setShowButtons(false)
                        .setBackgroundCornerRadius(5)
                        .setWidthMaxDp(400)
                        .create().show();
            }else {
                UIUtils.showToastSafe_color("亲,请输入正确的手机号码哦~",R.color.base_recruitment);
            }
        }catch (Exception e){
            UIUtils.showToastSafe_color("亲,发生了未知错误~",R.color.base_recruitment);
        }
    }

    private void getVcodes(String telephone,String userType){
        // A new countdown is built for every request and attached to sendCodes. It starts before
        // the network call is made.
        TimeCountUtil timeCountUtil = new TimeCountUtil(RecruitmentLoginActivity.this, 60000, 1000, sendCodes);
        timeCountUtil.start();
        okHttpBussiness.getCode(mInstance, mUiHandler, telephone, userType, 1);
    }
}
