package com.brinotro.xdddev.jia.NearKindergarten.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brinotro.xdddev.jia.NearKindergarten.fragment.KinderMeFragment;
import com.brinotro.xdddev.jia.NearKindergarten.fragment.LocationFragment;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.ui.BaseActivity;

/**
 * The nearby kindergarten section: schools near a place, and the user's own page, as two tabs at
 * the bottom. Each page brings its own title bar. A page is made the first time its tab is
 * chosen and is only hidden when another tab is shown.
 */
public class FamilyLocationActivity extends BaseActivity {

    private static final String TAB_LOCATION = "附近幼儿园";
    private static final String TAB_ME = "我的";

    private RadioButton mTabLocation;
    private RadioButton mTabMe;
    private Fragment mLocationFragment;
    private Fragment mMeFragment;
    private Fragment mShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages take a Context in their constructors, so the system cannot re-create them from
        // saved state; they are built anew instead.
        super.onCreate(null);
        setContentView(R.layout.activity_family_location);
        if (mInitViewFail) {
            return;
        }
        mTabLocation = (RadioButton) findViewById(R.id.family_location_tab_location);
        mTabMe = (RadioButton) findViewById(R.id.family_location_tab_me);
        RadioGroup tabs = (RadioGroup) findViewById(R.id.family_location_tabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTab(checkedId);
            }
        });
        showTab(R.id.family_location_tab_location);
    }

    private void showTab(int tabId) {
        Fragment target;
        if (tabId == R.id.family_location_tab_me) {
            if (mMeFragment == null) {
                mMeFragment = KinderMeFragment.newInstance(TAB_ME, this);
            }
            target = mMeFragment;
        } else {
            if (mLocationFragment == null) {
                mLocationFragment = LocationFragment.newInstance(TAB_LOCATION, this);
            }
            target = mLocationFragment;
        }
        int selected = getResources().getColor(R.color.location_school);
        int normal = getResources().getColor(R.color.black);
        mTabLocation.setTextColor(target == mLocationFragment ? selected : normal);
        mTabMe.setTextColor(target == mMeFragment ? selected : normal);
        if (target == mShown) {
            return;
        }

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (mShown != null) {
            transaction.hide(mShown);
        }
        if (target.isAdded()) {
            transaction.show(target);
        } else {
            transaction.add(R.id.family_location_content, target);
        }
        transaction.commitAllowingStateLoss();
        mShown = target;
    }
}
