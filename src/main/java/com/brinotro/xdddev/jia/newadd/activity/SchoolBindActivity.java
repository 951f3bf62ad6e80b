/*
 * Shows the school and class names passed in the intent. When "EDIT_KID_DELETE" is true it also
 * shows a delete button that sends a DELETE for the join request whose id came as "BIND_ID". When
 * that request's reply arrives, the screen returns result code 1 and closes so the caller can
 * react. The back button closes without setting a result.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.view.SuperTextView;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import okhttp3.Request;
import okhttp3.Response;

public class SchoolBindActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private TextView delete;
    /**
     * Starts as "" but is overwritten by the extra, which is null when the intent has no
     * "BIND_ID".
     */
    private String joidId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_bind_activity);
        //学校名称
        String school_bind_name = getIntent().getStringExtra(
                "SCHOOL_BIND_NAME");
        //班级名称
        String class_bind_name = getIntent().getStringExtra(
                "CLASS_BIND_NAME");
        joidId = getIntent().getStringExtra(
                "BIND_ID");

        // Defaults to false, so the delete button stays hidden unless the caller asks for it.
        boolean isDelete = getIntent().getBooleanExtra("EDIT_KID_DELETE", false);

        TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.me_school_bind_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, "返回",
                0, "我的学校", null);
        SuperTextView school_name = (SuperTextView) findViewById(R.id.stv_school_name);
        SuperTextView class_name = (SuperTextView) findViewById(R.id.stv_class_name);
        delete = (TextView) findViewById(R.id.school_apply_delete);
        // The setters chain, giving each row a fixed left label and the passed name on the right.
        school_name.setLeftString("学校").setRightString(school_bind_name);
        class_name.setLeftString("班级").setRightString(class_bind_name);
        if (isDelete) {
            delete.setVisibility(View.VISIBLE);
            // The listener is attached only in the delete case, so the hidden button never has
            // one.
            goToDelete();
        } else {
            delete.setVisibility(View.GONE);
        }

    }

    private void goToDelete() {
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The id is appended as a path segment, e.g. the base url + "/42". The
                // Authorization header comes from the stored account, and the body is an empty
                // JSON object.
                OkHttpUtils.delete(NewUrls.NEW_DELETE_JOINREQUEST + "/" + joidId)
                        .headers("Authorization", AccountDao.getAuthHeader())
                        .tag(this)
                        .content("{}")
                        .execute(new StringCallback() {

                            @Override
                            public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                                // The result code is set before finish so the caller's
                                // onActivityResult receives 1 whenever onResponse runs.
                                setResult(1);
                                finish();
                            }
                        });
            }
        });
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                // Closing through the left button sets no result, so the caller gets
                // RESULT_CANCELED.
                finish();
                break;
            default:
                break;
        }
    }

}
