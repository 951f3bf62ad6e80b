/*
 * Shows the stored accounts as a list of rows where the user can switch to an account, remove one,
 * add a new one or sign out. The list is rebuilt from AccountDao on every resume and whenever edit
 * mode is toggled. The rows are created by inflating layouts, not through an adapter. Each row's
 * view tag holds its Account, and the delete button's tag holds the row, so click handlers can
 * find their data without capturing the loop variable. Switching or adding an account first
 * deactivates the current one, then opens either the home screen or the sign-in screen.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.views.SignoutDialog;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.List;

public class AccountManageActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
    private TitleActionBar mTitleActionBar;
    private LinearLayout ll_account;
    /**
     * Toggled by the right title button; it decides whether rows show delete controls or the
     * current marker and whether they respond to taps.
     */
    private boolean mEditMode = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.account_manage_activity);
        // When view setup in the base class failed, ll_account stays null, and buildAccountList
        // returns early because of that.
        if (!mInitViewFail) {
            mTitleActionBar = (TitleActionBar) findViewById(R.id.account_manage_title);
            mTitleActionBar.setTitleActionBarListener(this);
            mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId, getResources().getString(R.string.account_manage_account),
                    getResources().getString(R.string.common_edit));
            ll_account = (LinearLayout) findViewById(R.id.ll_accounts);
            View view = findViewById(R.id.account_manage_logout);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The sign-out dialog gets the current account's account string if there is
                    // one. Otherwise it gets the current profile's doudouNo, and if neither is
                    // present it gets null.
                    String signInString = null;
                    Account account = AccountDao.getCurrent();
                    if (account != null && account.accountString != null && account.accountString.length() > 0) {
                        signInString = account.accountString;
                    } else {
                        Profile profile = ProfileDao.getCurrent();
                        if (profile != null && profile.doudouNo != null && profile.doudouNo.length() > 0) {
                            signInString = profile.doudouNo;
                        }
                    }
                    new SignoutDialog(AccountManageActivity.this, signInString).show();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume means the list reflects accounts added, removed or signed
        // into on screens opened from here.
        buildAccountList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                onBackPressed();
                break;
            case RIGHT:
                // Each tap flips the mode, so the button shows done while editing and edit
                // otherwise, and the list is redrawn to match.
                mEditMode = !mEditMode;
                if (mEditMode) {
                    mTitleActionBar.setRightText(getResources().getString(R.string.common_done));
                } else {
                    mTitleActionBar.setRightText(getResources().getString(R.string.common_edit));
                }
                buildAccountList();
                break;
            default:
                break;
        }
    }

    private void buildAccountList() {
        if (null == ll_account) {
            return;
        }
        // Clears the old rows first so repeated calls never duplicate entries.
        ll_account.removeAllViews();
        List<Account> accounts = AccountDao.getAccounts();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (null != layoutInflater) {
            for (Account account : accounts) {
                View view = layoutInflater.inflate(R.layout.account_item, null);
                User user = UserDao.getUserByID(account.userid);
                // An account whose user record cannot be found gets no row at all, but the
                // trailing add-account row is still appended.
                if (null != user) {
                    ImageView icon = (ImageView) view.findViewById(R.id.account_icon);
                    ImageLoader.loadUserIcon(icon, this, user);
                    TextView name = (TextView) view.findViewById(R.id.account_name);
                    EmotionManager.dealContent(name, user.getFullName());
                    // An empty or missing token marks an account with no live session, which is
                    // drawn in gray. Tapping such a row leads to sign-in instead of straight to
                    // home.
                    if (account.token == null || account.token.length() <= 0) {
                        name.setTextColor(getResources().getColor(R.color.med_gray));
                    } else {
                        name.setTextColor(getResources().getColor(R.color.black));
                    }
                    ImageView ivDelete = (ImageView) view.findViewById(R.id.btn_delete);
                    ImageView ivCur = (ImageView) view.findViewById(R.id.btn_current);
                    // The row is stored on the delete button so its handler can later reach both
                    // the row and, through the row's tag, the Account.
                    ivDelete.setTag(view);
                    if (mEditMode) {
                        ivCur.setVisibility(View.GONE);
                        ivDelete.setVisibility(View.VISIBLE);
                        ivDelete.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                View view = (View) v.getTag();
                                Account account = (Account) view.getTag();
                                if(account != null){
                                    // The account with status 1 is the one given the current
                                    // marker. Deleting it also ends the session and moves to
                                    // sign-in; other accounts are only removed from storage and
                                    // from the list.
                                    if (account.status == 1) {
                                        accountDeleteCurrentHandle(account);
                                    }else{
                                        AccountDao.deleteAccountByUserId(account.userid);
                                        ll_account.removeView(view);
                                    }
                                }
                            }
                        });
                    } else {
                        ivDelete.setVisibility(View.GONE);
                        if (account.status == 1) {
                            ivCur.setVisibility(View.VISIBLE);
                        } else {
                            ivCur.setVisibility(View.GONE);
                        }
                    }
                    // The delete label is kept in step with the delete button, shown only in edit
                    // mode.
                    view.findViewById(R.id.account_delete_label).setVisibility(ivDelete.getVisibility());
                    ll_account.addView(view);
                    // The Account tag is set after addView but before any click can happen, which
                    // is early enough for both handlers to read it.
                    view.setTag(account);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Account account = (Account) v.getTag();
                            accountItemHandle(account);
                        }
                    });
                    // This must come after setOnClickListener, because Android makes a view
                    // clickable when a listener is set. Doing it afterwards keeps rows inert while
                    // editing.
                    if (mEditMode) {
                        view.setClickable(false);
                    } else {
                        view.setClickable(true);
                    }
                }
            }
            // The add-account row reuses the account row layout with its icon and divider hidden.
            // It is always appended last.
            View view = layoutInflater.inflate(R.layout.account_item, null);
            ImageView icon = (ImageView) view.findViewById(R.id.account_icon);
            icon.setVisibility(View.GONE);
            TextView name = (TextView) view.findViewById(R.id.account_name);
            name.setText(R.string.account_add_account);
            view.findViewById(R.id.line).setVisibility(View.GONE);
            ll_account.addView(view);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Deactivates the current account before sign-in, so the new login does not
                    // reuse the active session.
                    Account.deactivate();
                    Intent intent = new Intent(AccountManageActivity.this, SignInActivity.class);
                    startActivity(intent);
                }
            });
            if (mEditMode) {
                view.setClickable(false);
            } else {
                view.setClickable(true);
            }
        }
    }

    /**
     * Despite its name, the parameter is a whole Account. The account is deactivated and deleted
     * before sign-in opens, with its account string, or failing that its user's doudouNo, passed
     * as the prefill extra.
     */
    private void accountDeleteCurrentHandle(Account accountString){
        Account.deactivate();
        AccountDao.deleteAccountByUserId(accountString.userid);
        Intent intent = new Intent(AccountManageActivity.this, SignInActivity.class);
        if (accountString.accountString != null && accountString.accountString.length() > 0) {
            intent.putExtra("com.brinotro.xdddev.jia.String", accountString.accountString);
        } else {
            User user = UserDao.getUserByIdIfExist(accountString.userid);
            if (null != user) {
                intent.putExtra("com.brinotro.xdddev.jia.String", user.doudouNo);
            }
        }
        startActivity(intent);
    }

    private void accountItemHandle(Account account) {
        if (account != null) {
            // Deactivating first makes sure only the chosen account is active afterwards, even
            // when the current row itself is tapped.
            Account.deactivate();
            if (null != account.token && account.token.length() > 0) {
                account.activate();
                Intent intent = new Intent(AccountManageActivity.this, HomeActivity.class);
                // CLEAR_TOP returns to an existing home screen, if one is in the back stack, and
                // drops the activities above it instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                // Without a token the account needs a fresh login, so sign-in is opened with the
                // same prefill rule as for deletion.
                Intent intent = new Intent(AccountManageActivity.this, SignInActivity.class);
                if (account.accountString != null && account.accountString.length() > 0) {
                    intent.putExtra("com.brinotro.xdddev.jia.String", account.accountString);
                } else {
                    User user = UserDao.getUserByIdIfExist(account.userid);
                    if (null != user) {
                        intent.putExtra("com.brinotro.xdddev.jia.String", user.doudouNo);
                    }
                }
                startActivity(intent);
            }
        }
    }

}
