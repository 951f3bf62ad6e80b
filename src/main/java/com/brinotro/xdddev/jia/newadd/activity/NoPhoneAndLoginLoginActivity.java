/*
 * Completes sign-up for a user who arrived from a third-party login, using a
 * SanFangInformationBean read from the intent. The user can request an SMS code and fill in name,
 * phone, code and password. All of it is then posted, together with the third-party ids and
 * tokens, to the register endpoint. On success the returned user id and token replace the stored
 * account, push alarms start and HomeActivity opens. Requests are tagged with the activity so
 * onDestroy can cancel them along with the countdown timer.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.newadd.Exception.ExceptionUtils;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.bean.RegistBean;
import com.brinotro.xdddev.jia.newadd.bean.SanFangInformationBean;
import com.brinotro.xdddev.jia.newadd.utils.ClearEditText;
import com.brinotro.xdddev.jia.newadd.utils.TelNumMatch;
import com.brinotro.xdddev.jia.newadd.utils.TimeCountUtil;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.activity.HomeActivity;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.model.HttpParams;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;

import java.io.IOException;

import net.lemonsoft.lemonbubble.LemonBubble;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * @function 第三方账号用户 首次登陆-》完善信息并注册
 */
public class NoPhoneAndLoginLoginActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener, View
        .OnClickListener {
    @Bind(R.id.tv_done)
    TextView tvDone;
    @Bind(R.id.cet_name)
    ClearEditText cetName;
    @Bind(R.id.cet_phone)
    ClearEditText cetPhone;
    @Bind(R.id.cet_vcode)
    ClearEditText cetVcode;
    @Bind(R.id.cet_pwd)
    ClearEditText cetPwd;
    @Bind(R.id.cet_pwd_again)
    ClearEditText cetPwdAgain;
    @Bind(R.id.iv_show_pwd)
    TextView ivShowPwd;
    
    /**
     * Serializable extra "SANFANF_INFORMATION". initView and the register branch read its fields
     * without a null check, so the starting intent must carry it.
     */
    private SanFangInformationBean sanFangInformationBean;
    /**
     * Created only when a code is requested with a valid number, and otherwise stays null, which
     * is why onDestroy checks it.
     */
    private TimeCountUtil timeCountUtil;
    private String cetPwd1, cetPwd2;
    private String cetPhone1, cetVcode1, cetName1;
    private Account account;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws an
        // AndroidRuntimeException.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_no_phone_login);
        ButterKnife.bind(this);
        TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, "返回", 0, "注册" , null);
        sanFangInformationBean = (SanFangInformationBean) getIntent().getSerializableExtra("SANFANF_INFORMATION");
        initView();
    }

    private void initView() {
        // A third-party nickname prefills the name field; a null nickname leaves the field empty
        // for the user to type.
        if (sanFangInformationBean.nickName != null) {
            cetName.setText(sanFangInformationBean.nickName);
        }
        // Both views use this activity as their listener, so onClick tells them apart by view id.
        ivShowPwd.setOnClickListener(this);
        tvDone.setOnClickListener(this);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {

        switch (clicked) {
            case LEFT:
                this.onBackPressed();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_show_pwd:
                // The code is requested only when TelNumMatch accepts the trimmed phone. The
                // countdown starts before the request is sent, so it runs even if the request
                // later fails, in which case onError stops it.
                if (TelNumMatch.isValidPhoneNumber(cetPhone.getText().toString().trim())) {
                    // A 60000 ms total with 1000 ms steps gives a 60-tick countdown shown on
                    // ivShowPwd.
                    timeCountUtil = new TimeCountUtil(NoPhoneAndLoginLoginActivity.this, 60000, 1000, ivShowPwd);
                    timeCountUtil.start();
                    PostRequest postRequest = OkHttpUtils.post(NewUrls.NEW_GET_PHONE_CODE).tag(this);
                    postRequest.params("mobile", cetPhone.getText().toString().trim()).execute(new StringCallback() {
                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception
                                e) {
                            super.onError(isFromCache, call, response, e);
                            // With no response, such as after a network failure, there is no body
                            // to parse, so the method returns and the countdown keeps running to
                            // its end.
                            if (response == null) return;
                            ResponseBody body = response.body();
                            try {
                                String k = body.string().toString();
                                // The error body is handed to ExceptionUtils with tvDone as the
                                // view. The cancel and onFinish come after it, so an IOException
                                // while reading the body skips them and the countdown continues.
                                ExceptionUtils.fromJsonUtils(tvDone, k);
                                //发生异常时取消定时器,并立即执行onFinish()
                                timeCountUtil.cancel();
                                timeCountUtil.onFinish();
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                            }
                        }
                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                            UIUtils.showToastSafe("验证码发送成功了哦~");
                        }
                    });
                } else {
                    UIUtils.showToastSafe("亲,请输入正确的手机号码哦~");
                }
                break;
            case R.id.tv_done:
                //注册用户
                cetPwd1 = cetPwd.getText().toString().trim();
                cetPwd2 = cetPwdAgain.getText().toString().trim();
                cetVcode1 = cetVcode.getText().toString().trim();
                cetName1 = cetName.getText().toString().trim();
                cetPhone1 = cetPhone.getText().toString().trim();
                HttpParams httpParams = new HttpParams();
                // Only an empty code is rejected locally; every other value goes to the server as
                // typed.
                if (cetVcode1.isEmpty() && cetVcode1.equals("")) {
                    Toast.makeText(XddApp.context, "验证码为空,请输入", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Matching passwords, two empty ones included, lead to the request. Otherwise a
                // toast asks for re-entry and nothing is sent.
                if (cetPwd1.equals(cetPwd2)) {
                    //两次密码输入一致，提交注册
                    httpParams.put("nickname", cetName1);
                    // userType is always "dad" for requests from this screen.
                    httpParams.put("userType", "dad");
                    httpParams.put("mobile", cetPhone1);
                    httpParams.put("vcode", cetVcode1);
                    httpParams.put("password", cetPwd1);
                    // The qq fields are sent when qqOpenID is not "", otherwise the weixin open
                    // id, token, union id and nickname are sent. qqOpenID must be non-null because
                    // equals is called on it.
                    if (!sanFangInformationBean.qqOpenID.equals("") && !sanFangInformationBean.equals("")) {
                        httpParams.put("qqOpenID", sanFangInformationBean.qqOpenID);
                        httpParams.put("qqAccessToken", sanFangInformationBean.qqToken);
                        httpParams.put("qqNickname", sanFangInformationBean.nickName);
                    } else {
                        httpParams.put("weixinOpenID", sanFangInformationBean.wxOpenID);
                        httpParams.put("weixinAccessToken", sanFangInformationBean.wxToken);
                        httpParams.put("weixinUnionID", sanFangInformationBean.wxUnionID);
                        httpParams.put("weixinNickname", sanFangInformationBean.nickName);
                    }
                    // avatarUrl and gender are sent in both branches.
                    httpParams.put("avatarUrl", sanFangInformationBean.avatarUrl);
                    httpParams.put("gender", sanFangInformationBean.wqGender);
                    // The X-Kmx-Appname header "jia" travels with the form fields. The tag lets
                    // onDestroy cancel the request if the screen closes first.
                    OkHttpUtils.post(NewUrls.NEW_GET_REGIST_USER)
                         .headers("X-Kmx-Appname", "jia")
                         .tag(this)
                         .params(httpParams)
                         .execute(new StringCallback() {
                             @Override
                             public void onBefore(BaseRequest request) {
                                 super.onBefore(request);
                                 // The progress bubble opened before sending is hidden again in
                                 // onAfter.
                                 LemonBubble.showRoundProgress(NoPhoneAndLoginLoginActivity.this, "注册中...");
                             }
                             @Override
                             public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                                 // Only HTTP 200 is handled; any other code reaching onResponse
                                 // does nothing.
                                 if (response.code()==200) {
                                     try {
                                         // A parse error throws before resetAccount, so the
                                         // previous account stays stored and the catch shows
                                         // "注册失败".
                                         RegistBean registBean = GsonUtil.GsonToBean(s, RegistBean.class);
                                         LemonBubble.showRoundProgress(NoPhoneAndLoginLoginActivity.this, "注册成功");
                                         account = new Account(registBean.userID, registBean.token, "");
                                         // The old account is reset before the new one is saved,
                                         // and push alarms start only once the new token is
                                         // stored.
                                         AccountDao.resetAccount();
                                         AccountDao.updateAccount(account);
                                         XddApp.startPushAlarm();
                                         // GoSignin finishes this activity, so going back from
                                         // HomeActivity does not return to the form.
                                         GoSignin();
                                     } catch (Exception e) {
                                         //解析或保存失败时提示用户
                                         e.printStackTrace();
                                         UIUtils.showToastSafe("注册失败");
                                     }
                                 }
                             }
                             @Override
                             public void onAfter(boolean isFromCache, @Nullable String s, Call call, @Nullable Response response, @Nullable Exception e) {
                                 super.onAfter(isFromCache, s, call, response, e);
                                 LemonBubble.hide();
                             }
                             @Override
                             public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                 super.onError(isFromCache, call, response, e);
                                 // response may be null here, so the body is read only when
                                 // present. The error bubble shows either way, before the body is
                                 // parsed for the server's message.
                                 ResponseBody body = response == null ? null : response.body();
                                 LemonBubble.showError(NoPhoneAndLoginLoginActivity.this, "注册失败");
                                 if (body == null) return;
                                 try {
                                     String k = body.string().toString();
                                     ExceptionUtils.fromJsonUtils(tvDone, k);
                                 } catch (IOException ioException) {
                                     ioException.printStackTrace();
                                 }
                             }
                         });
                } else {
                    Toast.makeText(XddApp.context, "两次密码输入不相同,请重新输入", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the countdown stops further ticks from writing to ivShowPwd after the screen
        // is gone.
        if (timeCountUtil != null) {
            timeCountUtil.cancel();
        }
        // Cancels every request tagged with this activity, which covers both the code request and
        // the register request.
        OkHttpUtils.getInstance().cancelTag(this);
        super.onDestroy();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing HomeActivity in the task,
     * and finish drops this one as well.
     */
    private void GoSignin() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
