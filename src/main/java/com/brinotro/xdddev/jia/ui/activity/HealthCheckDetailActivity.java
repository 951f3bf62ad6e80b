/*
 * Shows the name, state and description of one health check, all passed as intent extras. When the
 * flag extra is true, the name extra is treated as a user id and replaced by that user's name. The
 * state text is both placed in the health_check_state format and matched against three status
 * strings to choose its colour. Only the left title button is handled, as back.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.views.TitleActionBar;

/**
 * One morning health check: whose it is, the state and the teacher's description. With the flag
 * extra set, the name extra is the kid's user id and the name is looked up.
 */
public class HealthCheckDetailActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private static final String EXTRA_NAME = "com.brinotro.xdddev.health_check_detail_activity.extras.name_text";
    private static final String EXTRA_STATE = "com.brinotro.xdddev.health_check_detail_activity.extras.state_text";
    private static final String EXTRA_DETAIL = "com.brinotro.xdddev.health_check_detail_activity.extras.detail_text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_check_detail);
        if (mInitViewFail) {
            return;
        }
        String name = getIntent().getStringExtra(EXTRA_NAME);
        String state = getIntent().getStringExtra(EXTRA_STATE);
        String detail = getIntent().getStringExtra(EXTRA_DETAIL);
        // If the lookup gives null, an empty name is shown below.
        if (getIntent().getBooleanExtra("com.brinotro.xdddev.jia.flag", false) && name != null) {
            name = UserDao.getUserNameById(name);
        }

        curTitle = getString(R.string.health_check_detail_title);
        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.health_check_title);
        titleBar.setTitleActionBarListener(this);
        // The back label falls back to the common back text when no previous title was passed.
        titleBar.setTitleActionBar(3, preTitle != null ? preTitle : getString(R.string.common_back), preTitlePicId,
                curTitle, null);

        ((TextView) findViewById(R.id.health_check_name)).setText(name != null ? name : "");
        TextView stateView = (TextView) findViewById(R.id.health_check_state);
        // A missing or empty state shows "--" in the formatted text and is coloured gray by
        // stateColor.
        stateView.setText(getString(R.string.health_check_state, state != null && state.length() > 0 ? state : "--"));
        stateView.setTextColor(getResources().getColor(stateColor(state)));
        ((TextView) findViewById(R.id.health_check_detail)).setText(detail != null && detail.length() > 0 ? detail : "");
    }

    /**
     * The colours of the daily check list, by the state's text.
     */
    private int stateColor(String state) {
        // The state is compared with the app's own status strings, so it matches only when it uses
        // the same wording and language. Any other text, or null, gives gray.
        if (getString(R.string.check_health_status_healthy).equals(state)) {
            return R.color.health_check_healthy;
        } else if (getString(R.string.check_health_status_observe).equals(state)) {
            return R.color.health_check_observe;
        } else if (getString(R.string.check_health_status_medicine).equals(state)) {
            return R.color.health_check_medicine;
        }
        return R.color.gray;
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            onBackPressed();
        }
    }
}
