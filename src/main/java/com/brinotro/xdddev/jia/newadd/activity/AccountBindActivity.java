/*
 * Screen reached after a third-party login that lets the user either register a new account or
 * bind to an existing one. The third-party account bean arrives in the "SANFANF_INFORMATION" extra
 * and is passed on unchanged, under the same key, to whichever activity the click starts, after
 * which this screen finishes.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.bean.SanFangInformationBean;
import com.brinotro.xdddev.jia.ui.BaseActivity;

/**
 * 第三方登陆返回的账户信息.
 */
public class AccountBindActivity extends BaseActivity implements View.OnClickListener {

    @Bind(R.id.tv_bind_haveaccout)
    TextView tvBind;
    @Bind(R.id.tv_reg)
    TextView tvReg;
    private SanFangInformationBean sanFangInformationBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_bind);
        ButterKnife.bind(this);
        //第三方登陆返回的信息的处理
        sanFangInformationBean = (SanFangInformationBean) getIntent().getSerializableExtra("SANFANF_INFORMATION");
        tvBind.setOnClickListener(this);
        tvReg.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        Bundle bundle = new Bundle();
        if (v.getId() == R.id.tv_reg) {
            intent = new Intent(this, NoPhoneAndLoginLoginActivity.class);
        } else if (v.getId() == R.id.tv_bind_haveaccout) {
            intent = new Intent(this, HaveDdhBindActivity.class);
        }
        // Clicks from any other view leave intent null, so nothing starts and the screen stays
        // open.
        if (intent != null) {
            bundle.putSerializable("SANFANF_INFORMATION", sanFangInformationBean);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }
}
