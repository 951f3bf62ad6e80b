package com.brinotro.xdddev.jia.recruitment.base;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brinotro.xdddev.jia.R;

/**
 * A board of pages chosen by radio tabs at the bottom. Each page brings its own title bar, so the
 * shared one stays hidden. A page is made the first time its tab is chosen and is only hidden when
 * another tab is shown.
 */
public abstract class TabPagesActivity extends BaseActivity {

    private final int mLayout;
    private final int mTabsId;
    private final int[] mTabIds;
    private final int mContentId;
    private final int mChosenColor;
    private RadioGroup mTabs;
    private RadioButton[] mTabButtons;
    private Fragment[] mPages;
    private Fragment mShown;

    protected TabPagesActivity(int layout, int tabsId, int[] tabIds, int contentId, int chosenColor) {
        mLayout = layout;
        mTabsId = tabsId;
        mTabIds = tabIds;
        mContentId = contentId;
        mChosenColor = chosenColor;
        mPages = new Fragment[tabIds.length];
    }

    /** The page of the tab at this index. */
    protected abstract Fragment createPage(int index);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages take a Context in their constructors, so the system cannot re-create them from
        // saved state; they are built anew instead.
        super.onCreate(null);
    }

    @Override
    protected void setLayout() {
        setContentView(mLayout);
        hideTitleBar();
    }

    @Override
    protected void initView() {
        mTabs = getViewById(mTabsId);
        mTabButtons = new RadioButton[mTabIds.length];
        for (int i = 0; i < mTabIds.length; i++) {
            mTabButtons[i] = (RadioButton) getViewById(mTabIds[i]);
        }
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
            mPages[index] = createPage(index);
        }
        Fragment target = mPages[index];
        for (int i = 0; i < mTabButtons.length; i++) {
            mTabButtons[i].setTextColor(getResources().getColor(i == index ? mChosenColor : R.color.black));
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
            transaction.add(mContentId, target);
        }
        transaction.commitAllowingStateLoss();
        mShown = target;
    }

    @Override
    protected void progressResult(Message msg) {
        // The pages do their own requests; this screen makes none.
    }
}
