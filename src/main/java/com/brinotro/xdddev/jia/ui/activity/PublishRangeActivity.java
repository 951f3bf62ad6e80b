/*
 * Lets the user choose where a post is published and returns the chosen range ids. The starting
 * selection comes from the intent's string list, or a default list when none is passed. Row taps
 * go to the adapter, which holds the selection; the OK button reads it back and returns it under
 * the same extra key.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.RangeAdapter;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;

public class PublishRangeActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private ListView rangeListView;

    private RangeAdapter mAdapter;

    private TitleActionBar mTitleActionBar;
    
    private ArrayList<String> mRangeIdList;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.publish_range_activity);
        
        if(!mInitViewFail){
            // A null list means the caller passed no earlier choice.
            mRangeIdList = getIntent().getStringArrayListExtra("com.brinotro.xdddev.jia.String");
            if(mRangeIdList == null){
                mRangeIdList = new ArrayList<String>();
                // Friends is always in the default; class is added only when a current profile
                // exists and class sharing is not disabled for it.
                mRangeIdList.add("item_id_friends");
                Profile me = ProfileDao.getCurrent();
                if(me != null && !me.shareToClassDisabled) {
                    mRangeIdList.add("item_id_class");
                }
            }
    
            curTitle = getString(R.string.publish_choose_range_title);
            mTitleActionBar = (TitleActionBar) findViewById(R.id.publish_range_title);
            // The right button carries the OK label and triggers the RIGHT case below.
            mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle,
                    getString(R.string.common_ok));
            mTitleActionBar.setTitleActionBarListener(this);
            rangeListView = (ListView) findViewById(R.id.range_list);
            mAdapter = new RangeAdapter(this,mRangeIdList);
            rangeListView.setAdapter(mAdapter);
    
            rangeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mAdapter.setSelected(position);
                }
            });
        }
    }
    

    /**
     * Turns the title bar's OK button on or off.
     */
    public void setFinishButtonEnabled(boolean enable) {
        mTitleActionBar.setRightButtonClickable(enable);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton id) {
        switch (id) {
        case LEFT:
            onBackPressed();
            break;
        case RIGHT:
            Intent mIntent = new Intent();
            // Overwrites the starting list with the adapter's current selection before returning
            // it.
            mRangeIdList = mAdapter.getSelectedId();
            mIntent.putStringArrayListExtra("com.brinotro.xdddev.jia.String", mRangeIdList);
            setResult(RESULT_OK, mIntent);
            finish();
            break;
        default:
            break;
        }
    }

}
