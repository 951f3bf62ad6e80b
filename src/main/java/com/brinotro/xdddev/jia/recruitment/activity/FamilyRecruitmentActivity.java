package com.brinotro.xdddev.jia.recruitment.activity;

import android.support.v4.app.Fragment;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.recruitment.base.TabPagesActivity;
import com.brinotro.xdddev.jia.recruitment.fragment.HomePageFragment;
import com.brinotro.xdddev.jia.recruitment.fragment.RecruitmentMeFragment;

/**
 * The recruitment board: the jobs near a place and the user's own page as two tabs at the
 * bottom.
 */
public class FamilyRecruitmentActivity extends TabPagesActivity {

    public FamilyRecruitmentActivity() {
        super(R.layout.activity_family_recruitment, R.id.family_recruitment_tabs,
                new int[] { R.id.family_recruitment_tab_home, R.id.family_recruitment_tab_me },
                R.id.family_recruitment_content, R.color.base_recruitment);
    }

    @Override
    protected Fragment createPage(int index) {
        return index == 0 ? new HomePageFragment(this) : new RecruitmentMeFragment(this);
    }
}
