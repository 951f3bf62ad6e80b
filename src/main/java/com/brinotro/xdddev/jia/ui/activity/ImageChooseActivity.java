/*
 * Lets the user pick or capture an image or video for a requested purpose and hands the result
 * back to the caller or on to PublishActivity. onCreate reads the purpose and options from the
 * launching intent, and on a fresh start only, chooseImage opens a source dialog, the camera or a
 * gallery picker. Each result arrives in onActivityResult, which may chain to CropImageActivity or
 * FilterImageActivity and ends in done, publish or cancel, all of which finish the activity.
 * mDest, the two URIs, isVideo and the camera options are saved and restored so that a result
 * arriving after recreation can still be routed.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.StorageUtil;
import com.brinotro.xdddev.jia.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;

public class ImageChooseActivity extends BaseActivity {

    /**
     * Values callers pass in the "com.brinotro.xdddev.jia.Type" extra; when that extra is absent,
     * IMAGE_DEST_ICON is used. mDest also goes to the crop screen as "crop_type".
     */
    public static final int IMAGE_DEST_COVER = 0;
    public static final int IMAGE_DEST_ICON = 1;
    public static final int IMAGE_DEST_PUBLISH = 20;
    public static final int IMAGE_DEST_SYSTEM_COVER = 10;
    public static final int IMAGE_DEST_SESSION = 40;
    /**
     * The two gallery purposes skip the source dialog and open a picker at once; their results go
     * to the filter screen or, for video, through a 30 MiB size check.
     */
    public static final int IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY = 30;
    public static final int IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY = 31;

    /**
     * The first-stage code is sent to crop and filter as "image_source" and comes back on cancel,
     * so the same source can be reopened.
     */
    private static final int REQUEST_CODE_TAKE_PICTURE = 21;
    private static final int REQUEST_CODE_CHOOSE_IMAGE = 22;
    private static final int REQUEST_CODE_CHOOSE_SYSTEM_COVER = 23;
    private static final int REQUEST_CODE_CROP_IMAGE = 24;
    private static final int REQUEST_CODE_FILTER_IMAGE = 25;

    /**
     * Ids passed to showDialogEx; onCreateDialog builds a dialog only for these three values.
     */
    private static final int DIALOG_CHOOSE_IMAGE = 3;
    private static final int DIALOG_COVER_CHOOSE_IMAGE = 6;
    private static final int DIALOG_CHOOSE_IMAGE_2 = 20;

    /**
     * Passed to PublishActivity as "com.brinotro.xdddev.jia.Type", and compared against the type a
     * custom camera returns.
     */
    private static final int ATTACH_TYPE_IMAGE = 1;
    private static final int ATTACH_TYPE_VIDEO = 2;

    /**
     * 选择图片的用途
     */
    private int mDest;
    /**
     * pictureUri is where the system camera is told to write its photo. picStreamUri holds the
     * content URI from the gallery, and crop and filter are given it when no file path could be
     * resolved.
     */
    private Uri pictureUri, picStreamUri;
    private String mUserId;

    /**
     * Chooses the item list of the cover dialog, and whether a filtered image or a video goes to
     * PublishActivity (true) or back to the caller (false).
     */
    private boolean mFlag = true;

    public static final String IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS = "com.brinotro.xdd.imagechoose.cameraflag";

    /**
     * 0 means the caller gave no flags; for IMAGE_DEST_PUBLISH a 0 is replaced by 8 before use.
     */
    private int mCameraFlag;

    public static final String IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG = "com.brinotro.xdd.imagechoose.camera.device.flag";

    /**
     * Only read for IMAGE_DEST_ICON, where CAMERA_DEVICE_FRONT adds 1 to the camera flags.
     */
    private int mCameraDeviceFlag;

    public static final int CAMERA_DEVICE_REAR = 0;
    public static final int CAMERA_DEVICE_FRONT = 1;

    /**
     * Read with a default of 2 and passed unchanged to entryCamera.
     */
    private int mVideoLengthType;

    /**
     * The camera flags, device flag and length limit use their own extra keys as bundle keys
     * instead of constants from this group.
     */
    private static final String SAVED_BUNDLE_DEST = "com.brinotro.xdd.image_choose.dest";
    private static final String SAVED_BUNDLE_URI = "com.brinotro.xdd.image_choose.uri";
    private static final String SAVED_BUNDLE_STREAM_URI = "com.brinotro.xdd.image_choose.stream_uri";
    private static final String SAVED_BUNDLE_USER_ID = "com.brinotro.xdd.image_choose.userid";
    private static final String SAVED_BUNDLE_FLAG = "com.brinotro.xdd.image_choose.flag";
    private static final String SAVED_BUNDLE_IS_VIDEO = "com.komoox.xdd.image_choose.is_video";

    /**
     * Both pickers share one request code, so this flag, set when a picker starts, is how a
     * gallery result is typed as video or image.
     */
    private boolean isVideo = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_chooser_activity);
        // When mInitViewFail is set, no extras are read and no chooser is opened.
        if (!mInitViewFail) {
            final Intent dataIntent = getIntent();
            // The purpose is kept in a local here; chooseImage is what stores it in mDest.
            final int dest = dataIntent.getIntExtra("com.brinotro.xdddev.jia.Type",
                    IMAGE_DEST_ICON);
            mUserId = dataIntent.getStringExtra("com.brinotro.xdddev.jia.String");
            mFlag = dataIntent.getBooleanExtra("com.brinotro.xdddev.jia.flag", true);
            mCameraFlag = dataIntent.getIntExtra(IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS, 0);
            mCameraDeviceFlag = dataIntent.getIntExtra(IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG, 0);
            mVideoLengthType = dataIntent.getIntExtra("com.brinotro.xdddev.camera_activity.length_limitation",
                    2);
            // After recreation the state comes from onRestoreInstanceState and a pending result
            // reaches onActivityResult, so opening the chooser again would start a second pick.
            if (savedInstanceState == null) {
                chooseImage(dest);
            }
        }
    }

    /**
     * The AlertDialog.Builder(Context, int) constructor and THEME_DEVICE_DEFAULT_LIGHT need API
     * 11.
     */
    @TargetApi(11)
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog alertDialog;
        AlertDialog.Builder builder;
        // All three dialogs share ImageSourceChooserOnClickListener, which reads item positions 0,
        // 1 and 2 as camera, gallery and system covers, so each item array is read in that order.
        if (id == DIALOG_COVER_CHOOSE_IMAGE) {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle(R.string.settings_cover_chooser_title)
                    .setOnCancelListener(new ImageSourceChooserOnCancelListener());
            if (mFlag) {
                builder.setItems(R.array.cover_chooser_items, new ImageSourceChooserOnClickListener());
            } else {
                builder.setItems(R.array.settings_image_chooser_items, new ImageSourceChooserOnClickListener());
            }
            alertDialog = builder.create();
            dialog = alertDialog;
            Window window = alertDialog.getWindow();
            alertDialog.setIcon(R.drawable.ic_splash_logo);
            window.setBackgroundDrawableResource(R.drawable.dialog_bg);
        } else if (id == DIALOG_CHOOSE_IMAGE) {
            alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle(R.string.settings_icon_chooser_title)
                    .setItems(R.array.settings_image_chooser_items,
                            new ImageSourceChooserOnClickListener())
                    .setOnCancelListener(new ImageSourceChooserOnCancelListener())
                    .create();
            dialog = alertDialog;
            Window window = alertDialog.getWindow();
            alertDialog.setIcon(R.drawable.ic_splash_logo);
            window.setBackgroundDrawableResource(R.drawable.dialog_bg);
        } else if (id == DIALOG_CHOOSE_IMAGE_2) {
            alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle(R.string.home_timeline_share_photo)
                    .setItems(R.array.settings_image_chooser_items,
                            new ImageSourceChooserOnClickListener())
                    .setOnCancelListener(new ImageSourceChooserOnCancelListener())
                    .create();
            dialog = alertDialog;
            Window window = alertDialog.getWindow();
            alertDialog.setIcon(R.drawable.ic_splash_logo);
            window.setBackgroundDrawableResource(R.drawable.dialog_bg);
        } else {
            // Any other id is left to the base class.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Keys mirror onSaveInstanceState; a missing key gives 0, false or null, except the length
        // limit, which falls back to 2 as in onCreate.
        mDest = savedInstanceState.getInt(SAVED_BUNDLE_DEST);
        picStreamUri = savedInstanceState.getParcelable(SAVED_BUNDLE_STREAM_URI);
        pictureUri = savedInstanceState.getParcelable(SAVED_BUNDLE_URI);
        mUserId = savedInstanceState.getString(SAVED_BUNDLE_USER_ID);
        mFlag = savedInstanceState.getBoolean(SAVED_BUNDLE_FLAG);
        mCameraFlag = savedInstanceState.getInt(IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS);
        mCameraDeviceFlag = savedInstanceState.getInt(IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG);
        isVideo = savedInstanceState.getBoolean(SAVED_BUNDLE_IS_VIDEO);
        mVideoLengthType = savedInstanceState.getInt("com.brinotro.xdddev.camera_activity.length_limitation",
                2);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // pictureUri must survive recreation, because the system camera's result carries no path
        // and the photo is found only through it.
        outState.putInt(SAVED_BUNDLE_DEST, mDest);
        outState.putParcelable(SAVED_BUNDLE_STREAM_URI, picStreamUri);
        outState.putParcelable(SAVED_BUNDLE_URI, pictureUri);
        outState.putString(SAVED_BUNDLE_USER_ID, mUserId);
        outState.putBoolean(SAVED_BUNDLE_FLAG, mFlag);
        outState.putInt(IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS, mCameraFlag);
        outState.putInt(IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG, mCameraDeviceFlag);
        outState.putBoolean(SAVED_BUNDLE_IS_VIDEO, isVideo);
        outState.putInt("com.brinotro.xdddev.camera_activity.length_limitation", mVideoLengthType);
        super.onSaveInstanceState(outState);
    }

    /**
     * With the system camera, a photo URI is created and stored before the capture intent starts,
     * and a missing external medium ends the activity instead. Otherwise a flag set is built and
     * handed to entryCamera.
     */
    private void startCamera() {
        if (SystemUtil.useSystemCamera()) {
            if (StorageUtil.isExtMediaMounted()) {
                final Intent takePictureIntent = new Intent(
                        android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                pictureUri = DownloadedImageManager.getInstance().createPhotoUri();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
                startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PICTURE);
            } else {
                activityToast.show(R.string.camera_err_no_sdcard, Toast.LENGTH_SHORT);
                cancel();
            }
        } else {
            int flags;
            // For example, mCameraFlag 0 becomes 8, while mCameraFlag 5 is used as 5.
            if (mDest == IMAGE_DEST_PUBLISH) {
                flags = mCameraFlag;
                if (flags == 0) {
                    // default camera flags for publishing
                    flags |= 8;
                }
            } else {
                // Other purposes start from 2; an icon request with CAMERA_DEVICE_FRONT gives 2 |
                // 1 = 3.
                flags = 2;
                if (mDest == IMAGE_DEST_ICON && mCameraDeviceFlag == CAMERA_DEVICE_FRONT) {
                    // open the front camera
                    flags |= 1;
                }
            }
            entryCamera(flags, mVideoLengthType);
        }
    }

    /**
     * isVideo is set before the picker starts so the result branch can tell image from video.
     */
    private void startImagePicker() {
        isVideo = false;
        Intent chooseImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooseImageIntent.setType("image/*");
        startActivityForResult(chooseImageIntent, REQUEST_CODE_CHOOSE_IMAGE);
    }

    private void startVideoPicker() {
        isVideo = true;
        Intent chooseImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooseImageIntent.setType("video/*");
        startActivityForResult(chooseImageIntent, REQUEST_CODE_CHOOSE_IMAGE);
    }

    /**
     * what is the first-stage request code, echoed back as "image_source". A resolved file path is
     * sent when there is one, else picStreamUri.
     */
    private void cropImage(int what, String path) {
        Intent it = new Intent(this, CropImageActivity.class);
        it.putExtra("crop_type", mDest);
        if (path != null) {
            it.putExtra("image_path", path);
        } else {
            it.putExtra("uri", picStreamUri);
        }
        it.putExtra("image_source", what);
        startActivityForResult(it, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * Same path-or-URI rule as cropImage; "shuiyin" is always sent as true, and no "crop_type" is
     * passed.
     */
    private void filterImage(int what, String path) {
        Intent it = new Intent(this, FilterImageActivity.class);
        if (path != null) {
            it.putExtra("image_path", path);
        } else {
            it.putExtra("uri", picStreamUri);
        }
        it.putExtra("image_source", what);
        it.putExtra("shuiyin", true);
        startActivityForResult(it, REQUEST_CODE_FILTER_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Anything other than RESULT_OK: a cancelled crop or filter reopens its source, while a
        // cancelled first stage ends the activity.
        if (resultCode != RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CROP_IMAGE:
                case REQUEST_CODE_FILTER_IMAGE:
                    // For example, if a crop started from REQUEST_CODE_CHOOSE_IMAGE is cancelled
                    // while mDest is IMAGE_DEST_ICON, the image picker opens again. A missing
                    // intent or a missing or unknown image_source ends the activity.
                    if (data == null) {
                        cancel();
                    } else {
                        int reqCode = data
                                .getIntExtra("image_source", -1);
                        if (reqCode == -1) {
                            cancel();
                        } else {
                            switch (reqCode) {
                                case REQUEST_CODE_TAKE_PICTURE:
                                    startCamera();
                                    break;
                                case REQUEST_CODE_CHOOSE_IMAGE:
                                    if (mDest == IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY) {
                                        startImagePicker();
                                    } else if (mDest == IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY) {
                                        startVideoPicker();
                                    } else {
                                        startImagePicker();
                                    }
                                    break;
                                default:
                                    cancel();
                                    break;
                            }
                        }
                    }
                    break;
                case REQUEST_CODE_TAKE_PICTURE:
                case REQUEST_CODE_CHOOSE_IMAGE:
                case REQUEST_CODE_CHOOSE_SYSTEM_COVER:
                    cancel();
                    break;
                // Non-OK results for other request codes are ignored and the activity stays open.
                default:
                    break;
            }
        } else {
            // Any exception below, including the video check and a
            // REQUEST_CODE_CHOOSE_SYSTEM_COVER result with no intent, is caught at the end and
            // turned into cancel().
            try {
                String file = null;
                int type = 0;
                switch (requestCode) {
                    case REQUEST_CODE_TAKE_PICTURE:
                        // The system camera returns nothing useful in data, so the path comes from
                        // the URI created in startCamera or chooseImage.
                        if (SystemUtil.useSystemCamera()) {
                            if (pictureUri != null) {
                                file = pictureUri.getPath();
                                type = ATTACH_TYPE_IMAGE;
                            } else {
                                cancel();
                                return;
                            }
                        } else {
                            // The custom camera reports through extras. A non-empty list of
                            // filtered images is published at once, before the single path is even
                            // checked.
                            if (data != null) {
                                type = data.getIntExtra("com.brinotro.xdddev.jia.Type",
                                        ATTACH_TYPE_IMAGE);
                                ArrayList<String> list = data.getStringArrayListExtra("com.brinotro.xdd.filter_image_list");
                                file = data.getStringExtra("com.brinotro.xdddev.jia.String");
                                if (list != null && list.size() > 0) {
                                    publish(list);
                                    return;
                                }
                                // A missing or deleted file ends the activity here rather than
                                // reaching crop or filter.
                                if (file == null || !(new File(file).exists())) {
                                    cancel();
                                    return;
                                }
                                // Cover, icon and system cover purposes accept only images; the
                                // exception is caught below and becomes cancel().
                                if (type != ATTACH_TYPE_IMAGE
                                        && (mDest == IMAGE_DEST_COVER
                                        || mDest == IMAGE_DEST_ICON
                                        || mDest == IMAGE_DEST_SYSTEM_COVER)) {
                                    // 封面和头像，不可以是视频
                                    throw new RuntimeException("Type is video for cover and icon, impossible!");
                                }
                            } else {
                                cancel();
                                return;
                            }
                        }
                        break;
                    case REQUEST_CODE_CHOOSE_IMAGE://选择图片
                        if (data == null || data.getData() == null) {
                            Toast.makeText(this, R.string.cannot_loading_picture, Toast.LENGTH_LONG).show();
                            cancel();
                            return;
                        }
                        if (isVideo) {
                            type = ATTACH_TYPE_VIDEO;
                        } else {
                            type = ATTACH_TYPE_IMAGE;
                        }
                        // Starts with the URI's own path, then takes the MediaStore DATA column
                        // when the query works. If the query throws, for example when that column
                        // is absent, the URI path is kept.
                        file = data.getData().getPath();
                        picStreamUri = data.getData();
                        String[] proj = {MediaStore.Images.Media.DATA};
                        try {
                            Cursor actualimagecursor = managedQuery(picStreamUri, proj, null, null, null);
                            int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            actualimagecursor.moveToFirst();
                            file = actualimagecursor.getString(actual_image_column_index);
                        } catch (Exception e) {
                            // keep the path taken from the uri
                        }
                        //如果从图库选择的照片不存在，则置file为null
                        if (file != null && !(new File(file).exists())) {
                            // With file null, crop and filter are given picStreamUri instead of a
                            // path.
                            file = null;
                        }
                        break;
                    case REQUEST_CODE_CHOOSE_SYSTEM_COVER:
                        done(IMAGE_DEST_SYSTEM_COVER, data.getStringExtra("com.brinotro.xdddev.jia.String"));
                        return;
                    default:
                        break;
                }
                // A gallery result always goes on; a camera result goes on when it has a file, or
                // when picStreamUri still holds a URI from an earlier gallery pick in this
                // activity.
                if (requestCode == REQUEST_CODE_CHOOSE_IMAGE ||
                        (requestCode == REQUEST_CODE_TAKE_PICTURE && (file != null || picStreamUri != null))) {
                    if (mDest == IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY) {
                        filterImage(requestCode, file);
                    } else if (mDest == IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY) {
                        if (file == null) {
                            Toast.makeText(this, R.string.cannot_loading_picture, Toast.LENGTH_LONG).show();
                            cancel();
                            return;
                        }
                        File f = new File(file);
                        long size = f.length();
                        // 30 MiB is 31,457,280 bytes. File.length() is 0 for a file that does not
                        // exist, so such a path passes this check.
                        if (size > 30 * 1024 * 1024) {
                            Toast.makeText(this, R.string.upload_video_too_large, Toast.LENGTH_LONG)
                                    .show();
                            cancel();
                        } else {
                            if (mFlag) {
                                publish(file, true);
                            } else {
                                done(file, true);
                            }
                        }
                    } else {
                        // Publish and session purposes send images to the filter screen. Videos
                        // skip it and go through a 50 MiB check, 52,428,800 bytes, before publish
                        // or done.
                        if (mDest == IMAGE_DEST_PUBLISH || mDest == IMAGE_DEST_SESSION) {
                            if (type == ATTACH_TYPE_VIDEO) {
                                File f = new File(file);
                                long size = f.length();
                                if (size > 50 * 1024 * 1024) {
                                    Toast.makeText(this, R.string.upload_video_too_large, Toast.LENGTH_LONG)
                                            .show();
                                    cancel();
                                } else {
                                    if (mFlag) {
                                        publish(file, true);
                                    } else {
                                        done(file, true);
                                    }
                                }
                            } else if (type == ATTACH_TYPE_IMAGE) {
                                filterImage(requestCode, file);
                            }
                        } else {
                            // Every other purpose, such as cover or icon, goes through the crop
                            // screen, which gets mDest as "crop_type".
                            cropImage(requestCode, file);
                        }
                    }

                } else if (requestCode == REQUEST_CODE_CROP_IMAGE
                        || requestCode == REQUEST_CODE_FILTER_IMAGE) {
                    //数据返回
                    String outPutUri = data.getStringExtra("com.brinotro.xdddev.jia.String");
                    // A cropped image always returns to the caller with mDest. A filtered image is
                    // published or returned depending on mFlag, and is marked as not a video
                    // either way.
                    if (requestCode == REQUEST_CODE_CROP_IMAGE) {
                        done(outPutUri);
                    } else {
                        if (mFlag) {
                            publish(outPutUri, false);
                        } else {
                            done(outPutUri, false);
                        }
                    }
                }
            } catch (Exception e) {
                // A failed step ends the activity with RESULT_CANCELED instead of leaving it open.
                cancel();
            }

        }
    }

    /**
     * mDest is set here and read by every later step, including the routing in onActivityResult.
     */
    private void chooseImage(final int dest) {
        mDest = dest;
        switch (mDest) {
            case IMAGE_DEST_COVER:
                showDialogEx(DIALOG_COVER_CHOOSE_IMAGE);
                break;
            case IMAGE_DEST_ICON:
                showDialogEx(DIALOG_CHOOSE_IMAGE);
                break;
            // With the system camera, flag value 8 decides between opening the source dialog and
            // capturing at once. For example, mCameraFlag 0 becomes 8, so the dialog opens;
            // mCameraFlag 2 has that bit clear, so the camera starts.
            case IMAGE_DEST_PUBLISH: {
                int flags = mCameraFlag;
                if (flags == 0) {
                    // default camera flags for publishing
                    flags |= 8;
                }
                if (SystemUtil.useSystemCamera()) {
                    if ((8 & flags) == 0) {
                        startCamera();
                    } else {
                        showDialogEx(DIALOG_CHOOSE_IMAGE_2);
                    }
                } else {
                    entryCamera(flags, mVideoLengthType);
                }
                break;
            }
            // The system-camera branch repeats startCamera's capture steps, and the custom camera
            // gets mCameraFlag as is, except that 22 is replaced by 0.
            case IMAGE_DEST_SESSION: {
                if (SystemUtil.useSystemCamera()) {
                    if (StorageUtil.isExtMediaMounted()) {
                        final Intent takePictureIntent = new Intent(
                                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        pictureUri = DownloadedImageManager.getInstance().createPhotoUri();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
                        startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PICTURE);
                    } else {
                        activityToast.show(R.string.camera_err_no_sdcard, Toast.LENGTH_SHORT);
                        cancel();
                    }
                } else {
                    int flags = 0;
                    if (mCameraFlag != 22) {
                        flags = mCameraFlag;
                    }
                    entryCamera(flags, mVideoLengthType);
                }
                break;
            }
            case IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY:
                startImagePicker();
                break;
            case IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY:
                startVideoPicker();
                break;
            // An unknown purpose opens nothing.
            default:
                break;
        }
    }

    /**
     * The positions match the item arrays set in onCreateDialog; an unlisted position starts
     * nothing, but the dialog is still dismissed.
     */
    private class ImageSourceChooserOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0: {
                    startCamera();
                    break;
                }
                case 1: {
                    startImagePicker();
                    break;
                }
                // mUserId is forwarded only when the caller supplied one. The result comes back
                // under REQUEST_CODE_CHOOSE_SYSTEM_COVER and is returned with
                // IMAGE_DEST_SYSTEM_COVER, whatever mDest is.
                case 2: {
                    Intent intent = new Intent(ImageChooseActivity.this, SystemCoversActivity.class);
                    if (mUserId != null) {
                        intent.putExtra("com.brinotro.xdddev.jia.String", mUserId);
                    }
                    startActivityForResultWithTitle(intent,
                            REQUEST_CODE_CHOOSE_SYSTEM_COVER, curTitle, curTitlePicId);
                    break;
                }
                default:
                    break;
            }
            // Dismissing the dialog does not trigger the cancel listener, so the activity stays
            // open to receive the result.
            dialog.dismiss();
        }

    }

    /**
     * Backing out of a source dialog ends the whole activity with RESULT_CANCELED.
     */
    private class ImageSourceChooserOnCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            cancel();
        }

    }

    /**
     * Used for system covers, whose purpose is fixed rather than taken from mDest.
     */
    private void done(int dest, String url) {
        Intent intent = new Intent();
        intent.putExtra("com.brinotro.xdddev.jia.Type", dest);
        intent.putExtra("com.brinotro.xdddev.jia.String", url);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Reports the crop output under the purpose the caller asked for.
     */
    private void done(String imgPath) {
        Intent intent = new Intent();
        intent.putExtra("com.brinotro.xdddev.jia.Type", mDest);
        intent.putExtra("com.brinotro.xdddev.jia.String", imgPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The "com.brinotro.xdddev.jia.flag" extra tells the caller whether the path is a video.
     */
    private void done(String imgPath, boolean isVideo) {
        Intent intent = new Intent();
        intent.putExtra("com.brinotro.xdddev.jia.Type", mDest);
        intent.putExtra("com.brinotro.xdddev.jia.String", imgPath);
        intent.putExtra("com.brinotro.xdddev.jia.flag", isVideo);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * PublishActivity receives the path, and the caller gets RESULT_OK with no data. The "Type"
     * extra is ATTACH_TYPE_IMAGE even when isVideo is true.
     */
    private void publish(String imgPath, boolean isVideo) {
        Intent it = new Intent(this, PublishActivity.class);
        it.putExtra("com.brinotro.xdddev.jia.String", imgPath);
        it.putExtra("com.brinotro.xdddev.jia.Type", ATTACH_TYPE_IMAGE);
        it.putExtra("com.brinotro.xdddev.jia.flag", isVideo);
        startActivityWithTitle(it, preTitle, preTitlePicId);
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Used for the list a custom camera returns; the paths go under the "Object" key, with the
     * video flag false.
     */
    private void publish(final ArrayList<String> fileNames) {
        Intent it = new Intent(this, PublishActivity.class);
        it.putStringArrayListExtra("com.brinotro.xdddev.jia.Object", fileNames);
        it.putExtra("com.brinotro.xdddev.jia.Type", ATTACH_TYPE_IMAGE);
        it.putExtra("com.brinotro.xdddev.jia.flag", false);
        startActivityWithTitle(it, preTitle, preTitlePicId);
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Every failure and back-out path ends here.
     */
    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

}
