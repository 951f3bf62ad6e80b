/*
 * Builds the toy and book exchange screen from the TabPagesActivity base, which is given the
 * layout, the tab bar, the three tab ids in display order, the content container and the toy
 * colour. createPage supplies the page for a tab index.
 */
package com.brinotro.xdddev.jia.toy.activity;

import android.support.v4.app.Fragment;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.recruitment.base.TabPagesActivity;
import com.brinotro.xdddev.jia.toy.fragment.BookFragment;
import com.brinotro.xdddev.jia.toy.fragment.ToyFragment;
import com.brinotro.xdddev.jia.toy.fragment.ToyMeFragment;

/**
 * The toy and book exchange: toys, books and the user's own page as three tabs at the bottom.
 */
public class FamilyToyActivity extends TabPagesActivity {

    public FamilyToyActivity() {
        super(R.layout.activity_family_toy, R.id.family_toy_tabs,
                new int[] { R.id.family_toy_tab_toy, R.id.family_toy_tab_book, R.id.family_toy_tab_me },
                R.id.family_toy_content, R.color.base_toy);
    }

    @Override
    protected Fragment createPage(int index) {
        // Indexes follow the order of the tab ids given to the constructor, so the default branch
        // serves index 2, the user's own page.
        switch (index) {
            case 0:
                return new ToyFragment(this);
            case 1:
                return new BookFragment(this);
            default:
                return new ToyMeFragment(this);
        }
    }
}
