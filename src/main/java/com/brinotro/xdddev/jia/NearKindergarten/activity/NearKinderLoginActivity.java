/*
 * Phone-number login screen: the user enters a number, picks one of two roles in a dialog, and
 * requests a verification code, then submits the number and code to sign in. The role picked in
 * the dialog is kept in userType and sent with both the code request and the login request. A
 * successful login saves the returned user id and token, records the login state and role in
 * preferences, and opens FamilyLocationActivity. The countdown started with each code request is
 * cancelled when the activity is destroyed.
 */
package com.brinotro.xdddev.jia.NearKindergarten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.carbs.android.library.MDDialog;

import com.brinotro.xdddev.jia.NearKindergarten.utils.SaveLoginUtils;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.Exception.ExceptionUtils;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.bean.RegistBean;
import com.brinotro.xdddev.jia.newadd.utils.ClearEditText;
import com.brinotro.xdddev.jia.newadd.utils.TelNumMatch;
import com.brinotro.xdddev.jia.newadd.utils.TimeCountUtil;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.brinotro.xdddev.jia.util.SpUtils;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;

import java.io.IOException;

import net.lemonsoft.lemonbubble.LemonBubble;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NearKinderLoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These four fields are filled by the generated view binder during ButterKnife.bind in
     * onCreate, so they must stay non-private for it to assign them.
     */
    @Bind(R.id.cet_phone)
    ClearEditText cetPhone;
    @Bind(R.id.cet_vcode)
    ClearEditText cetVcode;
    @Bind(R.id.send_code)
    TextView sendCode;
    @Bind(R.id.btn_done)
    Button btnDone;
    /** 收验证码倒计时 */
    private TimeCountUtil timeCountUtil;
    /** 用户类型 */
    private String userType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kinder_login);
        // Binding has to come after setContentView, because the views are looked up in the
        // inflated layout. It also has to come before initListener, which uses sendCode and
        // btnDone.
        ButterKnife.bind(this);
        initListener();
    }

    @Override
    protected void onDestroy() {
        // timeCountUtil is created only once a role has been picked, so it is still null if no
        // code was ever requested.
        if (timeCountUtil != null) {
            timeCountUtil.cancel();
        }
        super.onDestroy();
    }

    private void initListener() {
        sendCode.setOnClickListener(this);
        btnDone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_code:
                try {
                    // The role dialog opens only for a number that TelNumMatch accepts; any other
                    // number gets the toast in the else branch instead.
                    if (TelNumMatch.isValidPhoneNumber(cetPhone.getText().toString().trim())) {
                        UIUtils.showToastSafe_color("亲,需要选择一个身份哦~", R.color.location_school);
                        MDDialog.Builder builder = new MDDialog.Builder(this, -1, R.style.dialogWindowAnim);
                        builder.setContentView(R.layout.content_select_identity_dialog)
                                .setTitle("请选择一个身份~")
                                .setContentViewOperator(new MDDialog.ContentViewOperator() {
                                    @Override
                                    public void operate(View contentView) {
                                        TextView tvParentDone = (TextView) contentView.findViewById(R.id.tv_parent_done);
                                        TextView tvTeacherDone = (TextView) contentView.findViewById(R.id.tv_teacher_done);
                                        tvParentDone.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Each role button sets userType before calling
                                                // getVcode, so the code request carries the role
                                                // just chosen. The dialog is dismissed before the
                                                // countdown starts.
                                                userType = "mom";
                                                builder.getDialog().dismiss();
                                                getVcode();
                                            }
                                        });
                                        tvTeacherDone.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                userType = "master";
                                                builder.getDialog().dismiss();
                                                getVcode();
                                            }
                                        });
                                    }
                                })
                                .setShowButtons(false)
                                .setBackgroundCornerRadius(5)
                                .setWidthMaxDp(400)
                                .create()
                                .show();
                    } else {
                        UIUtils.showToastSafe_color("亲,请输入正确的手机号码哦~", R.color.location_school);
                    }
                } catch (Exception ex) {
                    // Any exception thrown while validating the number or building the dialog ends
                    // in this generic toast.
                    UIUtils.showToastSafe_color("亲,发生了未知错误~", R.color.location_school);
                }
                break;

            case R.id.btn_done:
                goSignIn();
                break;
        }
    }

    /** 请求验证码 */
    private void getVcode() {
        //倒计时
        timeCountUtil = new TimeCountUtil(this, 60 * 1000, 1 * 1000, sendCode);
        // Each request creates and starts a new countdown tied to sendCode, running 60 * 1000 ms
        // in steps of 1000 ms. The countdown starts before the request is sent.
        timeCountUtil.start();
        //请求验证码
        OkHttpUtils
                .post(NewUrls.NEW_POST_SEND_CODE)
                .tag(this)
                .params("telephone", cetPhone.getText().toString().trim())
                .params("userType", userType)
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception exception) {
                        super.onError(isFromCache, call, response, exception);
                        // The failure bubble is shown on every error. When the server sent a
                        // response, its body is also handed to ExceptionUtils together with
                        // sendCode.
                        LemonBubble.showError(NearKinderLoginActivity.this, "验证码发送失败");
                        // A null response means no reply reached the client, so the countdown
                        // keeps running.
                        if (response == null) {
                            return;
                        }
                        ResponseBody body = response.body();
                        try {
                            // body.string() consumes the response stream, so the body can be read
                            // only once here.
                            String string = body.string().toString();
                            ExceptionUtils.fromJsonUtils(sendCode, string);
                            // cancel stops the remaining ticks, and the direct onFinish call runs
                            // the countdown's end step now rather than after the rest of the 60
                            // seconds.
                            timeCountUtil.cancel();
                            timeCountUtil.onFinish();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        LemonBubble.showRight(NearKinderLoginActivity.this, "验证码发送成功");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable String s, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, s, call, response, e);
                        // onAfter hides the bubble after either outcome.
                        LemonBubble.hide();
                    }
                });
    }

    /** 请求登陆 */
    private void goSignIn() {
        String mCetVcode = cetVcode.getText().toString().trim();
        String mCetPhone = cetPhone.getText().toString().trim();
        try {
            if (TelNumMatch.isValidPhoneNumber(mCetPhone)) {
                // The code was trimmed above, so input made only of spaces is rejected as empty.
                if (!mCetVcode.isEmpty() && !mCetVcode.equals("")) {
                    // userType holds whatever the role dialog last set in this activity instance.
                    // If no code was requested here, it still has its initial value.
                    OkHttpUtils
                            .post(NewUrls.NEW_POST_PHONE_LOGIN)
                            .params("telephone", mCetPhone)
                            .params("validCode", mCetVcode)
                            .params("userType", userType)
                            .tag(this)
                            .execute(new StringCallback() {
                                @Override
                                public void onBefore(BaseRequest request) {
                                    super.onBefore(request);
                                    // A progress bubble is shown before sending; the onAfter
                                    // override below hides it whatever the outcome.
                                    LemonBubble.showRoundProgress(NearKinderLoginActivity.this, "登录中...");
                                }

                                @Override
                                public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                                    // Only HTTP 200 is parsed. Any other status that reaches
                                    // onResponse shows nothing further.
                                    if (response.code() == 200) {
                                        RegistBean registAndloginBean = GsonUtil.GsonToBean(s, RegistBean.class);
                                        // The parsed flag must equal "success". Any other flag
                                        // shows the login-failure bubble and stores nothing.
                                        if (registAndloginBean.flag.equals("success")) {
                                            LemonBubble.showRight(NearKinderLoginActivity.this, "登录成功");
                                            //保存登陆信息
                                            SaveLoginUtils.saveLogin(registAndloginBean.userID, registAndloginBean.token);
                                            //记录登陆状态
                                            SpUtils.putBoolean("nearKinderIsLogin", true);
                                            //记录userType
                                            SpUtils.putString("userType", userType);
                                            //跳转
                                            Intent intent = new Intent(NearKinderLoginActivity.this, FamilyLocationActivity.class);
                                            // CLEAR_TOP removes any activities above an existing
                                            // FamilyLocationActivity in the task, and finish then
                                            // closes this screen.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            LemonBubble.showError(NearKinderLoginActivity.this, "登录失败");
                                        }
                                    }
                                }

                                @Override
                                public void onAfter(boolean isFromCache, @Nullable String s, Call call, @Nullable Response response, @Nullable Exception e) {
                                    super.onAfter(isFromCache, s, call, response, e);
                                    LemonBubble.hide();
                                }
                            });
                } else {
                    UIUtils.showToastSafe_color("亲,验证码不能为空哦~", R.color.location_school);
                }
            } else {
                UIUtils.showToastSafe_color("亲,请输入正确的手机号码哦~", R.color.location_school);
            }
        } catch (Exception ex) {
            // Any exception while reading input or building the request ends in this generic
            // toast.
            UIUtils.showToastSafe_color("亲,发生了未知错误~", R.color.location_school);
        }
    }
}
