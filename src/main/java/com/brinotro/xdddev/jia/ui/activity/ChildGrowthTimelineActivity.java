/*
 * Shows the current profile's kid as a growth timeline. It reads the kid user id from ProfileDao
 * and, when one exists, adds a HomeTimelineFragment for that kid to the content container. The
 * growth title is passed to the fragment as it is created. With no profile, or an empty kid id, it
 * shows the layout's empty message and its own title bar instead, and that title bar's left button
 * goes back.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.fragment.HomeTimelineFragment;
import com.brinotro.xdddev.jia.views.TitleActionBar;

/**
 * The kid's growth record: the timeline of the kid's notes, with the kid's cover.
 */
public class ChildGrowthTimelineActivity extends BaseActivity {

    /**
     * Fixed tag under which the fragment is added, so a recreated activity can look it up before
     * adding another.
     */
    private static final String TAG_TIMELINE = "child_growth_timeline";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_growth_timeline);
        // Nothing below runs once the base class has set mInitViewFail.
        if (mInitViewFail) {
            return;
        }
        curTitle = getString(R.string.me_label_child_growth);
        Profile profile = ProfileDao.getCurrent();
        String kidUserId = profile != null ? profile.kidUserId : null;
        // A missing profile and an empty kid id take the same path, so kidUserId "" also shows the
        // no-kid text.
        if (kidUserId == null || kidUserId.length() == 0) {
            TextView empty = (TextView) findViewById(R.id.child_growth_empty);
            empty.setText(R.string.kid_records_no_kid);
            empty.setVisibility(View.VISIBLE);
            // Only this branch makes the activity's own title bar visible. In the other branch
            // curTitle goes to the fragment instead.
            TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.child_growth_title);
            titleBar.setVisibility(View.VISIBLE);
            titleBar.setTitleActionBar(3, getString(R.string.common_back), 0, curTitle, null);
            titleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
                @Override
                public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
                    if (clicked == TitleActionBar.TitleButton.LEFT) {
                        onBackPressed();
                    }
                }
            });
            return;
        }
        // After a restart the fragment manager has put the timeline back already.
        if (getSupportFragmentManager().findFragmentByTag(TAG_TIMELINE) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.child_growth_content, HomeTimelineFragment.newInstance(kidUserId, curTitle), TAG_TIMELINE)
                    .commit();
        }
    }
}
