/*
 * Shows a grid of photos, either from one album passed in the launching intent or from a user's
 * cover or icon pictures, and lets the viewer add new ones. onCreate works out the mode. For cover
 * or icon mode it fills the adapter with photos stored by PhotoDao, then calls getPhotos for the
 * newest 32. Scrolling to the end calls loadMorePicture, which asks for photos older than the last
 * cell. getPhotos runs an AlbumProtocol on a task thread, and its completion adds the page to
 * photoGridAdapter, at the front for newer or first pages and at the end for older ones. Results
 * from the gallery and image chooser, and a finished upload, fetch photos since the first cell's
 * lastModified time.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.PhotoDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Album;
import com.brinotro.xdddev.jia.entity.Photo;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.AlbumProtocol;
import com.brinotro.xdddev.jia.protocol.CoverIconProtocol;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.PhotoGridAdapter;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PhotoGridActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Non-null only when the intent carries an album; it then replaces mType and userId and makes
     * getPhotos request that album's photos.
     */
    private Album album;

    private TitleActionBar mTitleActionBar;

    private TextView noPhoto;

    private GridView photoGrid;

    private PhotoGridAdapter photoGridAdapter;

    /**
     * Mode: 0 is icon pictures and 1 is cover pictures; with an album it takes album.type, and
     * other values turn off adding and uploading.
     */
    private int mType;
    /**
     * Sent with the request when no album is given; set to "cover" or "icon" only in those two
     * modes.
     */
    private String action;
    private String userId;

    /**
     * Cleared once a fetch returns fewer than 32 photos or none, after which loadMorePicture never
     * asks for older pages again.
     */
    private boolean canLoad = true;

    /**
     * Guards the isLoading and canLoad checks in loadMorePicture.
     */
    private Object LOCK = new Object();

    /**
     * Last reported scroll state, so onScroll pages only while the user is scrolling and not on a
     * layout pass.
     */
    private int mScrollState;
    private List<Photo> photos = new ArrayList<Photo>();
    /**
     * Set when an older page is requested and cleared in every getPhotos completion, so only one
     * load-more request is in flight from loadMorePicture.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_grid_activity);
        // When mInitViewFail is set, the rest of setup is skipped.
        if (mInitViewFail)
            return;
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            album = (Album) bundle.getSerializable("com.brinotro.xdddev.jia.Object");
            mType = bundle.getInt("com.brinotro.xdddev.jia.Type", -1);
            userId = bundle.getString("com.brinotro.xdd.medal_grid.student_id");
        }
        // Without an album, only cover (1) or icon (0) mode is valid; any other value, including
        // the default -1 when the extra is missing, closes the screen.
        if (null == album && mType != 1 && mType != 0) {
            finish();
            return;
        }
        int titleType = 3;
        if (null != album) {
            // An album's owner and type override the userId and type extras.
            userId = album.owner;
            curTitle = album.name + "(" + album.count + ")";
            mType = album.type;
        } else if (mType == 1) {
            curTitle = getString(R.string.photo_grid_title_covers);
            action = "cover";
        } else if (mType == 0) {
            curTitle = getString(R.string.photo_grid_title_icon);
            action = "icon";
        }

        Profile profile = ProfileDao.getCurrent();
        if (null == profile) {
            finish();
            return;
        }
        // Style 1 is used only in cover or icon mode, and only when there is no album or the album
        // or userId belongs to the current profile or its kid; for example, no album with mType 1
        // gives style 1.
        if ((album == null || album.owner.equals(profile.id) || album.owner.equals(profile.kidUserId) || userId.equals(profile.kidUserId))
            && (mType == 1 || mType == 0)) {
            titleType = 1;
        }
        // Falls back to a back label when neither a previous title text nor a picture was passed.
        if (preTitle == null && preTitlePicId <= 0) {
            preTitle = getString(R.string.common_back);
        }

        mTitleActionBar = (TitleActionBar)findViewById(R.id.title_bar);
        mTitleActionBar.setTitleActionBar(titleType, preTitle, preTitlePicId, curTitle, 0, null, R.drawable.add_photo);
        mTitleActionBar.setTitleActionBarListener(this);

        noPhoto = (TextView) findViewById(R.id.no_photo_description);
        photoGrid = (GridView) findViewById(R.id.photo_list);
        // A tap opens GalleryCoverIconActivity with every url, id and creation time plus the
        // tapped index; icon mode maps to type 1, cover to 5, others to 0, and request code 10 is
        // handled in onActivityResult.
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Photo photo = (Photo) photoGridAdapter.getItem(position);
                if (photo != null) {
                    Intent intent = new Intent(PhotoGridActivity.this, GalleryCoverIconActivity.class);
                    intent.putExtra("com.brinotro.xdddev.jia.String", photo.url);
                    int type = 0;
                    if (mType == 0) {
                        type = 1;
                    } else if (mType == 1) {
                        type = 5;
                    }
                    intent.putExtra("com.brinotro.xdddev.jia.Type", type);
                    intent.putExtra("com.brinotro.xdd.medal_grid.student_id", photo.owner);
                    intent.putStringArrayListExtra("photos", photoGridAdapter.getUrlArray());
                    intent.putStringArrayListExtra("photoIds", photoGridAdapter.getIdsArray());
                    intent.putStringArrayListExtra("photoCreateAt", photoGridAdapter.getCreateAtArray());
                    intent.putExtra("index", position);
                    startActivityForResultWithTitle(intent, 10, curTitle);
                }
            }

        });
        canLoad = true;
        photoGridAdapter = new PhotoGridAdapter(mType, userId);
        // Cover and icon modes start from photos already stored by PhotoDao, so the grid is not
        // empty while the network request runs; album mode starts with an empty list.
        if (mType == 1) {
            photos = PhotoDao.getPhotoListByUserId(userId, "cover");
        } else if (mType == 0) {
            photos = PhotoDao.getPhotoListByUserId(userId, "icon");
        }
        photoGridAdapter.addPhotos(photos, 0);
        photoGrid.setAdapter(photoGridAdapter);
        photoGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pages only while scrolling, when the last visible cell is the last item and
                // there is at least one full page; for example, first 20 plus 12 visible equals 32
                // total, which loads more.
                if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && (firstVisibleItem + visibleItemCount) == totalItemCount
                        && totalItemCount >= 32) {
                    loadMorePicture();
                }
            }

        });

        // First page: no time bounds, newest 32.
        getPhotos(null, null, 32);
    }

    /**
     * A non-null sinceTime fetches newer photos and prepends them, a non-null untilTime fetches
     * older ones and appends them, and both null fetches the first page and prepends it. limit
     * goes to the protocol, but the short-page check below uses a fixed 32.
     */
    private void getPhotos(final Calendar sinceTime, final Calendar untilTime, int limit) {
        final AlbumProtocol protocol;
        if (album != null) {
            protocol = AlbumProtocol.getPhotosInAlbumProtocol(album.id, sinceTime, untilTime, limit);
        } else {
            // xrep carries userId only when it matches the current profile's kidUserId; otherwise
            // it stays null.
            String xrep = null;
            Profile profile = ProfileDao.getCurrent();
            if (profile != null && profile.kidUserId != null && profile.kidUserId.equals(userId))
                xrep = userId;
            protocol = AlbumProtocol.getPhotosByActionXrepProtocol(action, sinceTime, untilTime, limit, xrep);
        }

        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int errorCode, XddException exception) {
                if (errorCode == 0) {
                    // Only the page asked for: PhotoDao keeps every photo fetched so far.
                    photos = protocol.getPhotos();
                    if (photos.size() > 0) {
                        if (null != sinceTime) {
                            photoGridAdapter.addPhotos(photos, 0);
                        } else if (null != untilTime) {
                            // A short older page means no more older photos, so paging stops.
                            if (photos.size() < 32) {
                                canLoad = false;
                            }
                            photoGridAdapter.addPhotos(photos, photoGridAdapter.getCount());
                        } else if (null == sinceTime && null == untilTime) {
                            if (photos.size() < 32) {
                                canLoad = false;
                            }
                            photoGridAdapter.addPhotos(photos, 0);
                        }
                    } else {
                        // An empty result in any branch, including a newer-photo fetch, also stops
                        // paging.
                        canLoad = false;
                    }
                    if (photoGridAdapter.getCount() == 0) {
                        noPhoto.setVisibility(View.VISIBLE);
                    } else {
                        noPhoto.setVisibility(View.GONE);
                    }
                    photoGridAdapter.notifyDataSetChanged();
                    // The album title count is recomputed from the adapter, so it shows the loaded
                    // items, not album.count.
                    if (album != null)
                        updateTitlePhotoCount();
                } else {
                    if (photoGridAdapter.getCount() == 0) {
                        noPhoto.setVisibility(View.VISIBLE);
                    } else {
                        noPhoto.setVisibility(View.GONE);
                    }
                    onException(errorCode, exception, -1);
                }
                // Cleared on both success and failure, so a later scroll can page again.
                isLoading = false;
                closeProgressBar();
            }
        });
        startProgressBar(R.string.photo_grid_loading_photos, thread);
    }

    private void updateTitlePhotoCount() {
        // Only called when album is set; for example, an album named Trip with 12 loaded cells
        // shows "Trip(12)".
        curTitle = album.name + "(" + photoGridAdapter.getCount() + ")";
        mTitleActionBar.setMiddleText(curTitle);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Hands the mode back with RESULT_OK; the left title button also ends up here.
        intent.putExtra("com.brinotro.xdddev.jia.Type", mType);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton which) {
        switch (which) {
            case LEFT: {
                onBackPressed();
                break;
            }
            case RIGHT: {
                // Cover mode asks the chooser for type 0, icon mode for type 1 plus the camera
                // flag; in any other mode the break below returns before anything is started.
                Intent intent = new Intent(PhotoGridActivity.this, ImageChooseActivity.class);
                if (mType == 1) {
                    intent.putExtra("com.brinotro.xdddev.jia.Type", 0);
                } else if (mType == 0) {
                    intent.putExtra("com.brinotro.xdddev.jia.Type", 1);
                    intent.putExtra("com.brinotro.xdd.imagechoose.camera.device.flag", 1);
                } else {
                    break;
                }
                Profile profile = ProfileDao.getCurrent();
                // The kid's id is passed only when userId is the current profile's kidUserId.
                if (null != profile && null != userId && userId.equals(profile.kidUserId)) {
                    intent.putExtra("com.brinotro.xdddev.jia.String", userId);
                }
                intent.putExtra("com.brinotro.xdddev.jia.flag", true);
                startActivityForResultWithTitle(intent, 20, curTitle, curTitlePicId);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for both request codes.
        if(resultCode!=RESULT_OK)
            return;
        switch(requestCode){
            case 10:
                if (null != data) {
                    int from = data.getIntExtra("com.brinotro.xdddev.jia.Type", 0);
                    // From 1, the returned string list is removed from the adapter; from 2, newer
                    // photos are fetched, but only if the grid already has a first cell.
                    if(from==1){
                        List<String> list=data.getStringArrayListExtra("com.brinotro.xdddev.jia.Object");
                        photoGridAdapter.deleteItems(list);
                        photoGridAdapter.notifyDataSetChanged();
                        if (album != null)
                            updateTitlePhotoCount();
                    }else if(from == 2){
                        if(photoGridAdapter.getCount()>0){
                            Photo photo=(Photo)photoGridAdapter.getItem(0);
                            getPhotos(photo.lastModified, null, 32);
                        }
                    }
                }
                break;
            case 20://选择图片
                if (null != data) {
                    String newPhoto = data.getStringExtra("com.brinotro.xdddev.jia.String");
                    int type = data.getIntExtra("com.brinotro.xdddev.jia.Type", -1);
                    // Type 10 only refreshes the grid; any other type uploads the returned string
                    // as the image.
                    if (type == 10) {
                        if (photoGridAdapter.getCount() > 0) {
                            Photo photo = (Photo) photoGridAdapter.getItem(0);
                            getPhotos(photo.lastModified, null, 32);
                        } else {
                            getPhotos(null, null, 32);
                        }
                    } else {
                        uploadImage(newPhoto);
                    }
                }
                break;
        }
    }

    /**
     * Cover mode uploads with protocol type 0 and icon mode with type 1; any other mode returns
     * without uploading.
     */
    private void uploadImage(final String uri) {
        int title;
        int type;
        if (mType == 1) {
            title = R.string.photo_uploading_cover;
            type = 0;
        } else if (mType == 0) {
            title = R.string.photo_uploading_icon;
            type = 1;
        } else {
            return;
        }
        CoverIconProtocol protocol;
        Profile profile = ProfileDao.getCurrent();
        // Own pictures use the two-argument constructor; otherwise, including when there is no
        // profile, userId is passed as well.
        if (null != profile && profile.id.equals(userId)) {
            protocol = new CoverIconProtocol(type, uri);
        } else {
            protocol = new CoverIconProtocol(type, userId, uri);
        }

        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int errorCode, XddException exception) {
                if (errorCode == 0) {
                    // After a successful upload, the grid fetches photos since its first cell, or
                    // the first page if it is empty.
                    if (photoGridAdapter.getCount() > 0) {
                        Photo photo = (Photo) photoGridAdapter.getItem(0);
                        getPhotos(photo.lastModified, null, 32);
                    } else {
                        getPhotos(null, null, 32);
                    }
                } else {
                    onException(errorCode, exception, R.string.upload_cover_icon_fail_tip);
                }
                closeProgressBar();
            }
        });
        startProgressBar(title, thread);
        this.registerThread(thread);
    }

    /**
     * Requests photos older than the last cell's lastModified, but only when no load is running,
     * canLoad is still set and the grid has a non-null last item.
     */
    public void loadMorePicture() {
        Photo photo;
        synchronized (LOCK) {
            if (!isLoading) {
                if (canLoad) {
                    if (photoGridAdapter.getCount() > 0) {
                        photo = (Photo) photoGridAdapter.getItem(photoGridAdapter.getCount() - 1);
                        if (photo != null) {
                            getPhotos(null, photo.lastModified, 32);
                            isLoading = true;
                        }
                    }
                }
            }
        }
    }
}
