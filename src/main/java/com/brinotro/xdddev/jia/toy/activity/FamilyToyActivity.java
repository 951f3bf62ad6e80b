package com.brinotro.xdddev.jia.toy.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.recruitment.base.BaseActivity;
import com.brinotro.xdddev.jia.toy.fragment.BookFragment;
import com.brinotro.xdddev.jia.toy.fragment.ToyFragment;
import com.brinotro.xdddev.jia.toy.fragment.ToyMeFragment;

/**
 * The toy and book exchange: toys, books and the user's own page as three tabs at the bottom.
 * Each page brings its own title bar, so the shared one stays hidden. A page is made the first
 * time its tab is chosen and is only hidden when another tab is shown.
 */
public class FamilyToyActivity extends BaseActivity {

    private RadioGroup mTabs;
    private RadioButton[] mTabButtons;
    private Fragment[] mPages = new Fragment[3];
    private Fragment mShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages take a Context in their constructors, so the system cannot re-create them from
        // saved state; they are built anew instead.
        super.onCreate(null);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_family_toy);
        hideTitleBar();
    }

    @Override
    protected void initView() {
        mTabs = getViewById(R.id.family_toy_tabs);
        mTabButtons = new RadioButton[] {
                (RadioButton) getViewById(R.id.family_toy_tab_toy),
                (RadioButton) getViewById(R.id.family_toy_tab_book),
                (RadioButton) getViewById(R.id.family_toy_tab_me) };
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

    private Fragment createPage(int index) {
        switch (index) {
            case 0:
                return new ToyFragment(this);
            case 1:
                return new BookFragment(this);
            default:
                return new ToyMeFragment(this);
        }
    }

    private void showTab(int index) {
        if (mPages[index] == null) {
            mPages[index] = createPage(index);
        }
        Fragment target = mPages[index];
        for (int i = 0; i < mTabButtons.length; i++) {
            mTabButtons[i].setTextColor(getResources().getColor(i == index ? R.color.base_toy : R.color.black));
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
            transaction.add(R.id.family_toy_content, target);
        }
        transaction.commitAllowingStateLoss();
        mShown = target;
    }

    @Override
    protected void progressResult(Message msg) {
        // The pages do their own requests; this screen makes none.
    }
}
