/*
 * Reads a picture URL, a type and a gender from the intent and chooses between two views. One is a
 * plain image showing a gender default icon. The other is a gallery pager of exactly one page,
 * which loads the cached original when the download cache has it and the normal-size network URL
 * otherwise. Finishing uses this screen's own pair of animations.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageManager;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.widget.galleryWidget.FilePagerAdapter;
import com.brinotro.xdddev.jia.ui.widget.galleryWidget.GalleryViewPager;
import com.brinotro.xdddev.jia.views.ImageViewLongClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * One picture full screen: a chat picture or a user's icon ("com.brinotro.xdddev.jia.String"). For
 * a user without an icon (type PHOTO_DEFAULT_ICON) the default icon of the gender in the flag
 * extra is shown. A long press offers to save the original; a tap closes.
 */
public class PhotoViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        if (mInitViewFail) {
            return;
        }
        final String url = getIntent().getStringExtra("com.brinotro.xdddev.jia.String");
        // The type defaults to PHOTO_NOTE_IMAGE, so a caller that sends only a URL gets the
        // picture path.
        int type = getIntent().getIntExtra("com.brinotro.xdddev.jia.Type", PHOTO_NOTE_IMAGE);

        // A null or empty URL also leads to the default icon, whatever the type says.
        if (type == PHOTO_DEFAULT_ICON || url == null || url.length() == 0) {
            int gender = getIntent().getIntExtra("com.brinotro.xdddev.jia.flag", User.GENDER_UNKNOWN);
            ImageView image = (ImageView) findViewById(R.id.photo_view_default);
            image.setImageResource(defaultIcon(gender));
            image.setVisibility(View.VISIBLE);
            // The pager is hidden, so only the icon shows, and tapping it closes.
            findViewById(R.id.photo_view_pager).setVisibility(View.GONE);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            return;
        }

        List<String> urls = new ArrayList<String>();
        // Prefers the original from the local cache; otherwise the picture is loaded from the
        // network at normal size.
        String cached = DownloadedImageManager.getInstance().getImagePathIfExist(url, ImageProtocol.Shrink.ORIGINAL);
        urls.add(cached != null ? cached : ImageManager.getNormalUrl(url));
        FilePagerAdapter adapter = new FilePagerAdapter(this, urls);
        adapter.setOnImageViewAction(new FilePagerAdapter.onImageViewAction() {
            @Override
            public boolean onAction(View v) {
                // The long-press handler gets the remote url, not the cached path chosen above.
                return new ImageViewLongClickListener(PhotoViewActivity.this, 2, url, null).onLongClick(v);
            }

            @Override
            public void onClickAction(View v) {
                finish();
            }
        });
        GalleryViewPager pager = (GalleryViewPager) findViewById(R.id.photo_view_pager);
        pager.setAdapter(adapter);
    }

    /**
     * Any value other than female or male, including GENDER_UNKNOWN when the extra is missing,
     * gets the neutral icon.
     */
    private static int defaultIcon(int gender) {
        switch (gender) {
            case User.GENDER_FEMALE:
                return R.drawable.user_icon_default_female;
            case User.GENDER_MALE:
                return R.drawable.user_icon_default_male;
            default:
                return R.drawable.user_icon_default_none;
        }
    }

    /**
     * This pair of animations is supplied to the base class for when the screen finishes.
     */
    @Override
    protected int getFinishInAnimation() {
        return R.anim.anim_splash_fade_in;
    }

    @Override
    protected int getFinishOutAnimation() {
        return R.anim.anim_photoview_zoom_exit;
    }
}
