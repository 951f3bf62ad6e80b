/*
 * Shows a detail screen with a picture and text passed in the starting Intent's extras. If there
 * are no extras, it finishes at once. Otherwise it sets up a title bar whose left button goes
 * back, loads the picture from the given URL with Glide, and sets the trimmed text.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.views.TitleActionBar;

/**
 * 此类展示广告的详细内容
 */

public class AdXingQingActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adxingqing_activity);

        if (!mInitViewFail) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                finish();
                return;
            }

            extras.getString("com.brinotro.xdddev.jia.webviews");

            TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
            TextView tvText = (TextView) findViewById(R.id.tv_text);
            ImageView ivPic = (ImageView) findViewById(R.id.iv_picture);

            mTitleActionBar.setTitleActionBarListener(this);
            // Style 3 with a back label and a title, and null for the right-button label.
            mTitleActionBar.setTitleActionBar(3, "返回",
                    0, "详情", null);

            final String text = extras.getString("com.brinotro.xdddev.jia.text").trim();
            final String pictureUrl = extras.getString("com.brinotro.xdddev.jia.picture");

            // Glide is given the application context, not this activity. The picture is scaled
            // with fitCenter, and the downloaded source image is cached on disk.
            Glide.with(XddApp.context).load(pictureUrl).fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivPic);

            tvText.setText(text);
        }

    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        // Only the left button is handled, and it goes back.
        switch(button){
          case LEFT:
              onBackPressed();
              break;
          default:
              break;
        }
    }
}
