/*
 * Builds a photo show screen: initView looks up eight category tiles in the layout, the title bar
 * gets a back button that finishes the activity, and the ListView shows an inflated header above
 * rows from a PhotoShowAdapter. onClick branches on the id of a clicked view, one case per
 * category tile.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.PhotoShowAdapter;
import com.brinotro.xdddev.jia.views.TitleActionBar;

/**
 * 照片秀
 */
public class PhotoShowActivity extends BaseActivity implements View.OnClickListener{

    private TitleActionBar mTitleBar;

    private ListView lvPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_show_activity);
        initView();

        mTitleBar = (TitleActionBar) findViewById(R.id.title_bar);
        // Style 3 with a back label and a fixed middle title, and no right-button image.
        mTitleBar.setTitleActionBar(3, "返回", 0, "照片秀", 0, null, 0);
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

        lvPhoto = (ListView) findViewById(R.id.lv_photo);

        // The header is inflated with no parent and added before setAdapter, which older Android
        // versions require for ListView headers.
        View header = this.getLayoutInflater().inflate(R.layout.photo_show_list_header, null);
        lvPhoto.addHeaderView(header);
        lvPhoto.setAdapter(new PhotoShowAdapter());
    }

    private void initView() {
        // Looks up each category tile by id in the activity's own layout, not in the list header.
        RelativeLayout rlFamilyPhoto = (RelativeLayout) this.findViewById(R.id.rl_family_photo);
        RelativeLayout rlFamilyFood = (RelativeLayout) this.findViewById(R.id.rl_family_food);
        RelativeLayout rlFamilyDraw = (RelativeLayout) this.findViewById(R.id.rl_family_draw);
        RelativeLayout rlFamilyClothes = (RelativeLayout) this.findViewById(R.id.rl_family_clothes);
        RelativeLayout rlFamilyHandwork = (RelativeLayout) this.findViewById(R.id.rl_family_handwork);
        RelativeLayout rlFamilyTravel = (RelativeLayout) this.findViewById(R.id.rl_family_travel);
        RelativeLayout rlFamilyCorner = (RelativeLayout) this.findViewById(R.id.rl_family_corner);
        RelativeLayout rlFamilyTopic = (RelativeLayout) this.findViewById(R.id.rl_family_topic);
    }

    /**
     * Branches on the clicked view's id, one case per category tile; any other id falls to
     * default.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rl_family_photo:
            break;
        case R.id.rl_family_food:

            break;
        case R.id.rl_family_draw:

            break;
        case R.id.rl_family_clothes:

            break;
        case R.id.rl_family_handwork:

            break;
        case R.id.rl_family_travel:

            break;
        case R.id.rl_family_corner:

            break;
        case R.id.rl_family_topic:

            break;
        default:
            break;
        }
    }

}
