/*
 * Links a third-party login, QQ or WeChat, to an existing account in two network steps. Tapping
 * the bind button posts the entered name and password to the sign-in URL. On a 200 reply, the
 * returned user id and token replace the stored account, push alarms start, and GoSignin PUTs the
 * third-party identity from the starting intent to that account, authorized with the new
 * credentials. A successful bind returns to HomeActivity. account is filled by the first request
 * and read by the second, so GoSignin must run only after a sign-in succeeds.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.net.Base64;
import com.brinotro.xdddev.jia.newadd.Exception.ExceptionUtils;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.bean.LoginBean;
import com.brinotro.xdddev.jia.newadd.bean.SanFangInformationBean;
import com.brinotro.xdddev.jia.newadd.utils.ClearEditText;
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
import com.lzy.okhttputils.request.PutRequest;

import java.io.IOException;

import net.lemonsoft.lemonbubble.LemonBubble;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HaveDdhBindActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    @Bind(R.id.cet_name)
    ClearEditText cetName;
    @Bind(R.id.cet_pwd)
    ClearEditText cetPwd;
    @Bind(R.id.tv_bind)
    TextView tvDone;
    private LoginBean loginBean;
    private Account account;

    private SanFangInformationBean sanFangInformationBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_have_dd_bind);

        ButterKnife.bind(this);
        // GoSignin reads this bean, so the starting intent must carry it under this key.
        sanFangInformationBean = (SanFangInformationBean) getIntent().getSerializableExtra("SANFANF_INFORMATION");

        final TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, "返回", 0, "绑定", null);

        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBind();

            }
        });
    }

    private void goBind() {
        String  numberString =cetName.getText().toString().trim();
        String passWordString=cetPwd.getText().toString().trim();
        // Both trimmed fields must be non-empty. Otherwise a Snackbar asks for them and nothing is
        // sent.
        if(numberString!=null&&passWordString!=null&&!numberString.equals("")&&!passWordString.equals("")){
            // Form-encoded sign-in with an empty email and device, tagged with the app-name header
            // the server expects.
            PostRequest post = OkHttpUtils.post(NewUrls.NEW_GET_SIGNIN)
                    .headers("X-Kmx-Appname", "jia")
                    .params("loginName", numberString)
                    .params("email", "")
                    .params("passwd", passWordString)
                    .params("device", "");
            //OKhttp请求
            post.execute(new StringCallback() {

                @Override
                public void onBefore(BaseRequest request) {
                    super.onBefore(request);
                    // No onAfter on this request hides the bubble. LemonBubble.hide() is called in
                    // the bind request's onAfter.
                    LemonBubble.showRoundProgress(HaveDdhBindActivity.this, "绑定中...");
                }

                @Override
                public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                    super.onError(isFromCache, call, response, e);
                    // Every failure of this request, whether network or server, shows the same
                    // wrong-credentials message.
                    UIUtils.showToastSafe("用户名或密码错误");
                    LemonBubble.showError(HaveDdhBindActivity.this, "用户名或密码错误");
                }

                @Override
                public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {

                    // Only status 200 goes on to store the account and bind. Other replies change
                    // nothing.
                    if (response.code()==200){
                        //请求成功
                        try {
                            // Any parse or field error, such as missing data, is caught here and
                            // reported as a bind failure before anything is stored.
                            loginBean= GsonUtil.GsonToBean(s, LoginBean.class);
                            account=new Account(loginBean.data.userId, loginBean.data.token,"");
                            // The old account is cleared before the new one is saved. account must
                            // be set before GoSignin builds its Authorization header from it.
                            AccountDao.resetAccount();
                            AccountDao.updateAccount(account);
                            XddApp.startPushAlarm();
                            GoSignin();

                        } catch (Exception e) {
                            e.printStackTrace();
                            LemonBubble.showError(HaveDdhBindActivity.this, "绑定失败");
                        }
                    }

                }

            });
        }else {
            Snackbar.make(tvDone,"账号或者密码不能为空哦~",Snackbar.LENGTH_SHORT).show();
        }

    }


    private   void  GoSignin(){
        //绑定第三登录
        String url;
        HttpParams httpParams = new HttpParams();

        // A non-empty qqOpenID picks the QQ bind URL and QQ credentials. Otherwise WeChat's are
        // used, which also send unionID.
        if (!sanFangInformationBean.qqOpenID.equals("")&&!sanFangInformationBean.equals("")){
            //qq
            url = NewUrls.NEW_GET_BIND_QQ;
            httpParams.put("openID",sanFangInformationBean.qqOpenID);
            httpParams.put("accessToken",sanFangInformationBean.qqToken);
        }else {
            //微信
            url=NewUrls.NEW_GET_BIND_WEIXIN;
            httpParams.put("openID",sanFangInformationBean.wxOpenID);
            httpParams.put("accessToken",sanFangInformationBean.wxToken);
            httpParams.put("unionID",sanFangInformationBean.wxUnionID);
        }
        // The nickname is sent for either provider.
        httpParams.put("nickname",sanFangInformationBean.nickName);

        //OKhttp PUT请求

        final   String auth = account.userid + ":" + account.token;
        final byte[] b2 = auth.getBytes();
        PutRequest put = OkHttpUtils.put(url)
                .headers("X-Kmx-Appname", "jia")
                .headers("Authorization",  "Basic " + Base64.encode(b2, 0, b2.length))
                .params(httpParams);

        put.execute(new StringCallback() {

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // With a server reply, its error body is read once and handed to ExceptionUtils
                // with tvDone as the anchor view. Read failures are only logged, and the failure
                // bubble shows in every case.
                if (response != null) {
                    ResponseBody body=response.body();
                    String  returnString = null;
                    try {
                        returnString = body.string().toString();
                        ExceptionUtils.fromJsonUtils(tvDone,returnString);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                LemonBubble.showError(HaveDdhBindActivity.this, "绑定失败");
            }

            @Override
            public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                // Only 200 counts as bound. CLEAR_TOP removes activities above an existing
                // HomeActivity in the task before this screen finishes.
                if(response.code()==200){

                    //绑定成功
                    LemonBubble.showRight(HaveDdhBindActivity.this, "绑定成功");
                    Intent intent = new Intent(XddApp.context, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

            }
            @Override
            public void onAfter(boolean isFromCache, @Nullable String s, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onAfter(isFromCache, s, call, response, e);
                LemonBubble.hide();
            }
        });

    }
    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // Only the left title button is handled, and it acts like the back key.
        switch (clicked) {
            case LEFT:
                onBackPressed();
                break;

        }
    }
}
