/*
 * Shows three rows, each of which opens SecurityActivity with type 3 and a row-specific flag of 1,
 * 2 or 3. An account string received from the caller is passed along only when the row's rule
 * allows it. The title bar's left button finishes the screen.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.views.TitleActionBar;

public class SecuritySelectActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
    private TitleActionBar mTitleActionBar;
    private String preAccount;
    private RelativeLayout rl_se;
    private RelativeLayout rl_email;
    private RelativeLayout rl_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.security_select_activity);

        // The views are wired only when the base class reports that setting the content view did
        // not fail.
        if (!mInitViewFail) {
            if (getIntent() != null && getIntent().getExtras() != null) {
                // preAccount stays null when the caller supplies no extras, and then no row
                // forwards an account.
                preAccount = getIntent().getExtras().getString("com.brinotro.xdddev.jia.String");
            }
            curTitle = getResources().getString(R.string.se_qu_account_title);
            mTitleActionBar = (TitleActionBar) findViewById(R.id.pwd_confirm_qa_bar);
            mTitleActionBar.setTitleActionBarListener(this);
            mTitleActionBar.setTitleActionBar(
                    3,
                    getResources().getString(
                            R.string.common_back),
                    0, curTitle,
                    null);

            rl_se = (RelativeLayout) findViewById(R.id.ll_se_item);
            rl_se.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startSecurityActivity(1);
                }
            });
            rl_email = (RelativeLayout) findViewById(R.id.ll_email_item);
            rl_email.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startSecurityActivity(2);
                }
            });
            rl_phone = (RelativeLayout) findViewById(R.id.ll_phone_item);
            rl_phone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startSecurityActivity(3);
                }
            });
        }
    }

    // ==========================================================================
    // Implements Methods
    // ==========================================================================

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton btnClicked) {
        // Only the left button is handled; any other button is ignored.
        switch (btnClicked) {
            case LEFT:
                finish();
                break;
            default:
                break;
        }
    }

    // ==========================================================================
    // Private Methods
    // ==========================================================================

    private void startSecurityActivity(int flag) {
        // Every row sends the same type value, so the flag is the only thing SecurityActivity
        // receives that tells the rows apart.
        Intent it = new Intent(SecuritySelectActivity.this, SecurityActivity.class);
        it.putExtra("com.brinotro.xdddev.jia.Type", 3);

        // 邮箱解保只带合法的邮箱账号，手机解保不带这个参数
        if (preAccount != null
                && (flag != 2 || preAccount.matches("^([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,2})$"))
                && flag != 3) {
            it.putExtra("com.brinotro.xdddev.jia.Object", preAccount);
        }
        it.putExtra("com.brinotro.xdddev.jia.flag", flag);
        startActivity(it);
    }
}
