/*
 * Deletes a child record in two steps: the user asks for a verification code, enters it, and then
 * sends a DELETE for the kid id passed in the intent. onCreate binds the views with ButterKnife,
 * sets the title bar and sends clicks on the show-code and delete views to onClick. The show-code
 * branch starts a 60-second countdown on its own view and posts a code request. The delete branch
 * sends the typed code as vcode with an empty JSON body. On a reply it sets result code 1 and
 * closes the screen.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.newadd.Exception.ExceptionUtils;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.utils.ClearEditText;
import com.brinotro.xdddev.jia.newadd.utils.TimeCountUtil;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DeeteBabyActivity extends BaseActivity implements View.OnClickListener, TitleActionBar.TitleActionBarListener {
    @Bind(R.id.cet_code)
    ClearEditText cetCode;
    @Bind(R.id.tv_show_code)
    TextView tvShowCode;
    @Bind(R.id.tv_delete)
    TextView tvDelete;
    /**
     * Read from the EDIT_KID_ID extra and used as the last path segment of the delete URL.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_baby);
        ButterKnife.bind(this);
        TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.baby_delete_title);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, "返回", 0, "删除宝宝", null);
        id = getIntent().getStringExtra("EDIT_KID_ID");

        tvShowCode.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_show_code:
                // A countdown of 60000 ms total with a 1000 ms tick, bound to tvShowCode. It
                // starts before the request, so it runs whatever the server replies.
                TimeCountUtil timeCountUtil = new TimeCountUtil(this, 60000L, 1000L, tvShowCode);
                timeCountUtil.start();
                OkHttpUtils.post(NewUrls.NEW_DELETE_KIDS_CODE)
                        .headers("Authorization", AccountDao.getAuthHeader())
                        .tag(this)
                        .execute(new StringCallback() {
                            @Override
                            public void onResponse(boolean b, String s, Request request, @Nullable Response response) {
                                // Any reply that reaches onResponse shows the "发送成功" toast, and
                                // the body is never inspected.
                                UIUtils.showToastSafe("发送成功");
                            }

                            @Override
                            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                super.onError(isFromCache, call, response, e);
                                // When no response object exists, only the superclass handling
                                // runs.
                                if (response == null) {
                                    return;
                                }
                                String string = null;
                                ResponseBody body = response.body();
                                try {
                                    // The error body is read into a string and handed to
                                    // ExceptionUtils together with tvDelete. An IOException while
                                    // reading only prints a stack trace.
                                    string = body.string().toString();
                                    ExceptionUtils.fromJsonUtils(tvDelete, string);
                                } catch (IOException ee) {
                                    ee.printStackTrace();
                                }
                            }
                        });
                break;
            case R.id.tv_delete:
                // For example, id "42" targets NEW_DELETE_KIDS + "/42". The code is trimmed before
                // it is sent as vcode.
                OkHttpUtils.delete(NewUrls.NEW_DELETE_KIDS + "/" + id)
                        .tag(this)
                        .headers("Authorization", AccountDao.getAuthHeader())
                        .params("vcode", cetCode.getText().toString().trim())
                        .content("{}")
                        .execute(new StringCallback() {
                            @Override
                            public void onResponse(boolean b, String s, Request request, @Nullable Response response) {
                                // Result code 1 lets the caller know a delete reply came back.
                                // Only onResponse is overridden, so errors go to StringCallback's
                                // own handling.
                                setResult(1);
                                finish();
                            }
                        });
                break;

            default:
                break;
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // Leaving through the title bar's left button finishes without setting a result.
        switch (clicked) {
            case LEFT:
                finish();
                break;

            default:
                break;
        }
    }
}
