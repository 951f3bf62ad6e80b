package com.brinotro.xdddev.jia.recruitment.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.recruitment.base.BaseActivity;
import com.brinotro.xdddev.jia.recruitment.fragment.HomePageFragment;
import com.brinotro.xdddev.jia.recruitment.fragment.RecruitmentMeFragment;

/**
 * The recruitment board: the jobs near a place and the user's own page as two tabs at the
 * bottom. Each page brings its own title bar, so the shared one stays hidden. A page is made the
 * first time its tab is chosen and is only hidden when another tab is shown.
 */
public class FamilyRecruitmentActivity extends BaseActivity {

    private RadioGroup mTabs;
    private RadioButton[] mTabButtons;
    private Fragment[] mPages = new Fragment[2];
    private Fragment mShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages take a Context in their constructors, so the system cannot re-create them from
        // saved state; they are built anew instead.
        super.onCreate(null);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_family_recruitment);
        hideTitleBar();
    }

    @Override
    protected void initView() {
        mTabs = getViewById(R.id.family_recruitment_tabs);
        mTabButtons = new RadioButton[] {
                (RadioButton) getViewById(R.id.family_recruitment_tab_home),
                (RadioButton) getViewById(R.id.family_recruitment_tab_me) };
    }

    @Override
    protected void otherLogic() {
        showTab(0);
    }

    @Override
    protected void setListener() {
        mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < mTabButtons.length; i++) {
                    if (mTabButtons[i].getId() == checkedId) {
                        showTab(i);
                        break;
                    }
                }
            }
        });
    }

    private void showTab(int index) {
        if (mPages[index] == null) {
            mPages[index] = index == 0 ? new HomePageFragment(this) : new RecruitmentMeFragment(this);
        }
        Fragment target = mPages[index];
        for (int i = 0; i < mTabButtons.length; i++) {
            mTabButtons[i].setTextColor(getResources().getColor(i == index ? R.color.base_recruitment : R.color.black));
        }
        if (target == mShown) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mShown != null) {
            transaction.hide(mShown);
        }
        if (target.isAdded()) {
            transaction.show(target);
        } else {
            transaction.add(R.id.family_recruitment_content, target);
        }
        transaction.commitAllowingStateLoss();
        mShown = target;
    }

    @Override
    protected void progressResult(Message msg) {
        // The pages do their own requests; this screen makes none.
    }
}
