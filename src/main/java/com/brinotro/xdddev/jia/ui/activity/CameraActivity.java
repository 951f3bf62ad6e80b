/*
 * Offers take-photo, record-video and album buttons, and each one hands off to another app through
 * startActivityForResult. onActivityResult turns what comes back into a local file and passes its
 * path to done. mPhotoPath, mPhotoUri, mIsVideo and mDirect carry what was launched over to that
 * result, and they are kept in the instance state because the screen may be recreated while the
 * other app runs. When only photos are allowed and the album is off, the camera opens at once, and
 * a cancel or a failure then ends the screen with RESULT_CANCELED.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.system.ImageManager;
import com.brinotro.xdddev.jia.system.VideoManager;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.FileUtil;
import com.brinotro.xdddev.jia.util.IOUtils;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.VideoUtil;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes a photo or records a video with the system camera (or picks a photo from the album) and
 * returns the file: "com.brinotro.xdddev.jia.String" is its path and "com.brinotro.xdddev.jia.Type"
 * TYPE_IMAGE or TYPE_VIDEO. The flags extra chooses what is offered.
 */
public class CameraActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private static final String TAG = "CameraActivity";

    /**
     * Bits of the "com.brinotro.xdddev.jia.flag" extra.
     */
    private static final int FLAG_FRONT_CAMERA = 1;
    /**
     * Hides the video button and gives the screen the photo title.
     */
    private static final int FLAG_PHOTO_ONLY = 2;
    /**
     * Shows the album button; without it, a photo-only request skips this screen's choices.
     */
    private static final int FLAG_ALBUM = 8;

    /**
     * Values of the returned type, as ImageChooseActivity reads them.
     */
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 2;

    /**
     * The size Note uses for a recorded video whose size cannot be read. Updated from each video
     * recorded here.
     */
    public static int mVideoDefaultWidth = 480;
    /**
     * saveVideo overwrites both values together from each recorded file whose size VideoUtil can
     * read.
     */
    public static int mVideoDefaultHeight = 640;

    /**
     * Values of "com.brinotro.xdddev.camera_activity.length_limitation": notes allow a longer
     * video than chat.
     */
    private static final int LENGTH_LIMITATION_NOTE = 1;
    /**
     * Any other value, including the default used when the extra is absent, gets the 15-second
     * limit in recordVideo; only notes get 30.
     */
    private static final int LENGTH_LIMITATION_CHAT = 2;

    /**
     * Both camera actions share REQUEST_CAMERA, so mIsVideo is what tells onActivityResult whether
     * a photo or a video was launched.
     */
    private static final int REQUEST_CAMERA = 21;
    private static final int REQUEST_ALBUM = 22;

    /**
     * These keys hold the launch state that onActivityResult needs, restored in onCreate if the
     * activity is recreated while the camera is in front.
     */
    private static final String SAVED_PHOTO_PATH = "com.brinotro.xdddev.camera_activity.photo_path";
    private static final String SAVED_PHOTO_URI = "com.brinotro.xdddev.camera_activity.photo_uri";
    private static final String SAVED_IS_VIDEO = "com.brinotro.xdddev.camera_activity.is_video";
    private static final String SAVED_DIRECT = "com.brinotro.xdddev.camera_activity.direct";

    private int mFlags;
    private int mLengthLimitation;
    private String mPhotoPath;
    private Uri mPhotoUri;
    private boolean mIsVideo;
    // The camera was opened at once, without this screen's choices; cancelling it ends the screen.
    private boolean mDirect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Stops when the base class reports that the view setup failed, which leaves the flags and
        // listeners unset.
        if (mInitViewFail) {
            return;
        }
        mFlags = getIntent().getIntExtra("com.brinotro.xdddev.jia.flag", 0);
        mLengthLimitation = getIntent().getIntExtra("com.brinotro.xdddev.camera_activity.length_limitation",
                LENGTH_LIMITATION_CHAT);

        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.camera_title);
        titleBar.setTitleActionBarListener(this);
        titleBar.setTitleActionBar(3, preTitle != null ? preTitle : getString(R.string.common_back), preTitlePicId,
                getString(isPhotoOnly() ? R.string.camera_title_photo : R.string.camera_title_video), null);

        View video = findViewById(R.id.camera_record_video);
        video.setVisibility(isPhotoOnly() ? View.GONE : View.VISIBLE);
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordVideo();
            }
        });
        View album = findViewById(R.id.camera_from_album);
        album.setVisibility((mFlags & FLAG_ALBUM) != 0 ? View.VISIBLE : View.GONE);
        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromAlbum();
            }
        });
        findViewById(R.id.camera_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        // A restored instance keeps its pending launch state and must not open the camera again,
        // or each recreation would start a new capture.
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString(SAVED_PHOTO_PATH);
            mPhotoUri = savedInstanceState.getParcelable(SAVED_PHOTO_URI);
            mIsVideo = savedInstanceState.getBoolean(SAVED_IS_VIDEO);
            mDirect = savedInstanceState.getBoolean(SAVED_DIRECT);
        } else if (isPhotoOnly() && (mFlags & FLAG_ALBUM) == 0) {
            // Nothing to choose: straight to the camera.
            mDirect = true;
            takePhoto();
        }
    }

    private boolean isPhotoOnly() {
        return (mFlags & FLAG_PHOTO_ONLY) != 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_PHOTO_PATH, mPhotoPath);
        outState.putParcelable(SAVED_PHOTO_URI, mPhotoUri);
        outState.putBoolean(SAVED_IS_VIDEO, mIsVideo);
        outState.putBoolean(SAVED_DIRECT, mDirect);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The target path is fixed before launch so savePhoto knows where the picture belongs. The
     * camera writes into the media store entry when one could be made, and otherwise straight into
     * the file through its file Uri. The timestamp keeps each shot in a file of its own.
     */
    private void takePhoto() {
        mIsVideo = false;
        File file = new File(ImageManager.getTempDirectory(), "IMG_" + System.currentTimeMillis() + ".jpg");
        mPhotoPath = file.getAbsolutePath();
        mPhotoUri = createMediaStoreUri();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri != null ? mPhotoUri : Uri.fromFile(file));
        // Lets the camera app read and write the Uri passed in EXTRA_OUTPUT, which a content Uri
        // requires.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if ((mFlags & FLAG_FRONT_CAMERA) != 0) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * A gallery entry for the camera to write into; a file: Uri may not be handed to another app.
     * Null when the media store refuses, and the file Uri is tried instead.
     */
    private Uri createMediaStoreUri() {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            LogUtils.d(TAG, "No media store entry for the photo: " + e);
            return null;
        }
    }

    private void recordVideo() {
        mIsVideo = true;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        int seconds = mLengthLimitation == LENGTH_LIMITATION_NOTE ? 30 : 15;
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, seconds);
        // Under the EXTRA_VIDEO_QUALITY convention, 0 is low quality and 1 is high.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // Below the smaller upload limit (chat, 30 MB).
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 30L * 1024 * 1024);
        if ((mFlags & FLAG_FRONT_CAMERA) != 0) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * The picked content is copied into the temp folder in onActivityResult, so the caller gets a
     * file path and not a content Uri.
     */
    private void pickFromAlbum() {
        mIsVideo = false;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            // A cancelled photo would leave behind the empty media store entry made in takePhoto,
            // so it is deleted here; a video has no such entry.
            if (requestCode == REQUEST_CAMERA && !mIsVideo && mPhotoUri != null) {
                deleteQuietly(mPhotoUri);
                mPhotoUri = null;
            }
            // In direct mode the user never chose anything on this screen, so a cancel returns to
            // the caller instead of leaving the bare choice screen showing.
            if (mDirect) {
                setResult(RESULT_CANCELED);
                finish();
            }
            return;
        }
        String path = null;
        if (requestCode == REQUEST_ALBUM) {
            if (data != null && data.getData() != null) {
                File file = new File(ImageManager.getTempDirectory(), "IMG_" + System.currentTimeMillis() + ".jpg");
                path = FileUtil.copyFromUri(getContentResolver(), data.getData(), file);
            }
        } else if (requestCode == REQUEST_CAMERA) {
            if (mIsVideo) {
                path = saveVideo(data);
            } else {
                path = savePhoto(data);
            }
        }
        // Missing data, a failed copy and an unsaved photo all end here with a toast; in direct
        // mode the screen also closes, as it does on cancel.
        if (path == null) {
            activityToast.show(R.string.cannot_loading_picture, Toast.LENGTH_LONG);
            if (mDirect) {
                setResult(RESULT_CANCELED);
                finish();
            }
            return;
        }
        // Only a camera result launched with mIsVideo counts as a video; an album pick is always
        // an image.
        done(path, requestCode == REQUEST_CAMERA && mIsVideo);
    }

    /**
     * When a media store entry was used, the picture is copied from it into mPhotoPath; with a
     * file Uri the camera has already written that file. A length above 0 means success, since
     * File.length gives 0 for a missing file.
     */
    private String savePhoto(Intent data) {
        File file = new File(mPhotoPath);
        if (mPhotoUri != null) {
            FileUtil.copyFromUri(getContentResolver(), mPhotoUri, file);
        }
        if (file.length() > 0) {
            return file.getAbsolutePath();
        }
        // Some cameras ignore EXTRA_OUTPUT and only hand back a small picture.
        if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                return file.getAbsolutePath();
            } catch (IOException e) {
                LogUtils.e(TAG, "Cannot save the photo", e);
            } finally {
                IOUtils.closeQuietly(out);
            }
        }
        return null;
    }

    private String saveVideo(Intent data) {
        if (data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        String path;
        // A file Uri is already a local path and is used as it is. A content Uri is copied into
        // the video temp folder, where VideoManager.isTempFile later recognises the copy as
        // deletable.
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            File file = new File(VideoManager.getInstance().getTempDirectory(), "VID_" + System.currentTimeMillis() + ".mp4");
            path = FileUtil.copyFromUri(getContentResolver(), uri, file);
        }
        if (path != null) {
            // If the size cannot be read, the previous defaults stay in place.
            VideoUtil.Size size = VideoUtil.getVideoSize(path);
            if (size != null) {
                mVideoDefaultWidth = size.width;
                mVideoDefaultHeight = size.height;
            }
        }
        return path;
    }

    private void deleteQuietly(Uri uri) {
        try {
            getContentResolver().delete(uri, null, null);
        } catch (RuntimeException e) {
            LogUtils.d(TAG, "Cannot drop the unused entry " + uri);
        }
    }

    private void done(String path, boolean isVideo) {
        Intent intent = new Intent();
        intent.putExtra("com.brinotro.xdddev.jia.Type", isVideo ? TYPE_VIDEO : TYPE_IMAGE);
        intent.putExtra("com.brinotro.xdddev.jia.String", path);
        // The flag key is reused on the way back as a boolean that is true for a video.
        intent.putExtra("com.brinotro.xdddev.jia.flag", isVideo);
        setResult(RESULT_OK, intent);
        finish();
    }
}
