/*
 * Shows a note's photos full screen in a pager, starting at the requested index, with a counter
 * kept in step by the page listener. Before the adapter gets each address, it is swapped for the
 * downloaded original file when one exists. A tap closes the screen. A long press passes the
 * current page's original address to ImageViewLongClickListener, unless the photos belong to a
 * draft. When a note id is given and that note has text, the text is shown as a caption.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.entity.Note;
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
 * The photos of a note full screen, one per page ("photos", starting at "index"). A long press
 * offers to save the original; a tap closes. With "opNoteId" the note's text is shown below.
 */
public class GalleryImageActivity extends BaseActivity {

    /**
     * The addresses as passed in. The long press reads these rather than the paths the adapter
     * loads; both lists share the same index.
     */
    private ArrayList<String> mPhotos;
    private boolean mIsDraft;
    private TextView mPositionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_image);
        if (mInitViewFail) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        int index = 0;
        String noteId = null;
        if (extras != null) {
            mPhotos = extras.getStringArrayList("photos");
            index = extras.getInt("index", 0);
            noteId = extras.getString("opNoteId");
            mIsDraft = extras.getBoolean("com.brinotro.xdddev.jia.flag", false);
        }
        // No extras or no photos closes the screen at once.
        if (mPhotos == null || mPhotos.isEmpty()) {
            finish();
            return;
        }
        // A starting index outside the list falls back to the first photo.
        if (index < 0 || index >= mPhotos.size()) {
            index = 0;
        }

        FilePagerAdapter adapter = new FilePagerAdapter(this, toLoadableUrls(mPhotos));
        adapter.setOnImageViewAction(new FilePagerAdapter.onImageViewAction() {
            @Override
            public boolean onAction(View v) {
                // A draft's pictures are on the device already; only server photos can be saved.
                if (mIsDraft) {
                    // Returning true reports the press as handled, so a long press on a draft does
                    // nothing.
                    return true;
                }
                GalleryViewPager pager = (GalleryViewPager) findViewById(R.id.gallery_image_pager);
                // The pager is read at the time of the press, so the photo on screen then is the
                // one offered.
                String url = mPhotos.get(pager.getCurrentItem());
                return new ImageViewLongClickListener(GalleryImageActivity.this, 2, url, null).onLongClick(v);
            }

            @Override
            public void onClickAction(View v) {
                finish();
            }
        });
        GalleryViewPager pager = (GalleryViewPager) findViewById(R.id.gallery_image_pager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(index);
        mPositionText = (TextView) findViewById(R.id.gallery_image_position);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePosition(position);
            }
        });
        // The page listener fires only on a change, so the first counter is set by hand.
        updatePosition(index);

        if (noteId != null) {
            Note note = NoteDao.getNoteByID(noteId);
            // The caption stays hidden unless the note is found and its text is not empty.
            if (note != null && note.text != null && note.text.length() > 0) {
                TextView caption = (TextView) findViewById(R.id.gallery_image_caption);
                caption.setText(note.text);
                caption.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePosition(int position) {
        // For example, page 0 of 5 shows "1/5"; a single photo shows no counter.
        mPositionText.setText(mPhotos.size() > 1 ? (position + 1) + "/" + mPhotos.size() : "");
    }

    /**
     * A downloaded original is read from its file; other photos from their full address.
     */
    private static List<String> toLoadableUrls(List<String> photos) {
        // Keeps the same order and length as photos, so pager positions map straight back to
        // mPhotos.
        List<String> urls = new ArrayList<String>();
        for (String photo : photos) {
            String cached = DownloadedImageManager.getInstance().getImagePathIfExist(photo, ImageProtocol.Shrink.ORIGINAL);
            urls.add(cached != null ? cached : ImageManager.getNormalUrl(photo));
        }
        return urls;
    }

    @Override
    protected int getFinishInAnimation() {
        return R.anim.anim_splash_fade_in;
    }

    @Override
    protected int getFinishOutAnimation() {
        return R.anim.anim_photoview_zoom_exit;
    }
}
