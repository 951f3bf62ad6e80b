/*
 * Shows recommended photos in a list: the title bar gets a back button that closes the screen, and
 * the ListView is filled by a new PhotoRecommendAdapter.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.PhotoRecommendAdapter;
import com.brinotro.xdddev.jia.views.TitleActionBar;

/**
 * 照片推荐
 */
public class PhotoRecommendActivity extends BaseActivity {

    private TitleActionBar mTitleBar;

    private ListView lvPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_recommend_activity);

        mTitleBar = (TitleActionBar) findViewById(R.id.title_bar);
        // Style 3 with a back label and no middle title or right-button image.
        mTitleBar.setTitleActionBar(3, "返回", 0, null, 0, null, 0);
        // The left button finishes the activity; other buttons do nothing.
        mTitleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {

            @Override
            public void onActionButtonClicked(TitleActionBar.TitleButton which) {
                switch (which) {
                case LEFT:
                    finish();
                    break;
                default:
                    break;
                }
            }
        });

        lvPhoto = (ListView) findViewById(R.id.lv_photo_recommend);
        lvPhoto.setAdapter(new PhotoRecommendAdapter());
    }

}
