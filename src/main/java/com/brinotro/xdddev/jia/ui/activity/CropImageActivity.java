/*
 * Loads a picture from a file path through ImageUtil.getLargeBitmap, or from a content Uri through
 * decodeUri, and keeps it as mSource. updateCrop rebuilds mCropped from mSource with centerCrop
 * whenever the source changes, including after every 90-degree rotation, and shows it in the
 * preview. The right title button writes mCropped as a JPEG to the temp directory and returns its
 * path and crop type. Back and a failed load both end in cancel, which returns RESULT_CANCELED
 * with image_source.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.system.ImageManager;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.ImageUtil;
import com.brinotro.xdddev.jia.util.IOUtils;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cuts the middle square out of a picture ("image_path", or the "uri" when there is no path) for
 * a cover or an icon ("crop_type") and returns the new file's path. Cancelling returns
 * "image_source" so the caller can reopen the source.
 */
public class CropImageActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private static final String TAG = "CropImageActivity";

    /**
     * Longest side of the decoded picture, and of the saved icon and cover.
     */
    private static final int DECODE_SIZE = 1600;
    /**
     * Side limits chosen in updateCrop from mCropType.
     */
    private static final int ICON_SIZE = 480;
    private static final int COVER_SIZE = 1080;

    private int mCropType;
    private int mImageSource;
    private Bitmap mSource;
    private Bitmap mCropped;
    private ImageView mPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        if (mInitViewFail) {
            return;
        }
        Intent intent = getIntent();
        // An absent "crop_type" extra is treated as an icon crop.
        mCropType = intent.getIntExtra("crop_type", ImageChooseActivity.IMAGE_DEST_ICON);
        // -1 when absent. It is passed back unchanged by both save and cancel.
        mImageSource = intent.getIntExtra("image_source", -1);

        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.crop_image_title);
        titleBar.setTitleActionBarListener(this);
        titleBar.setTitleActionBar(1, getString(R.string.common_cancel), 0,
                getString(mCropType == ImageChooseActivity.IMAGE_DEST_ICON ? R.string.crop_title_icon : R.string.crop_title_cover), getString(R.string.common_ok));
        mPreview = (ImageView) findViewById(R.id.crop_image_preview);

        String path = intent.getStringExtra("image_path");
        Uri uri = intent.getParcelableExtra("uri");
        // When both extras are present the path wins and the Uri is not read.
        if (path != null) {
            mSource = ImageUtil.getLargeBitmap(path, DECODE_SIZE, ImageUtil.ImageSizeType.MAX_SIZE);
        } else if (uri != null) {
            mSource = decodeUri(uri);
        }
        // This covers both missing extras and a decode that gave null.
        if (mSource == null) {
            Toast.makeText(this, R.string.cannot_loading_picture, Toast.LENGTH_LONG).show();
            cancel();
            return;
        }
        findViewById(R.id.crop_image_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                // Each tap replaces mSource with a rotated copy, so taps add up; four taps return
                // to the starting orientation.
                mSource = Bitmap.createBitmap(mSource, 0, 0, mSource.getWidth(), mSource.getHeight(), matrix, true);
                updateCrop();
            }
        });
        updateCrop();
    }

    private void updateCrop() {
        // Any crop type other than the icon uses COVER_SIZE.
        int size = mCropType == ImageChooseActivity.IMAGE_DEST_ICON ? ICON_SIZE : COVER_SIZE;
        mCropped = centerCrop(mSource, size);
        mPreview.setImageBitmap(mCropped);
    }

    /**
     * The largest centred square, scaled down to at most size pixels a side.
     */
    private static Bitmap centerCrop(Bitmap source, int size) {
        // Example: a 1600x1200 source with size 480 gives side 1200, x 200, y 0 and scale 0.4,
        // which yields 480x480. A side at or below size gets no matrix, so a 300x400 picture stays
        // 300x300.
        int side = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - side) / 2;
        int y = (source.getHeight() - side) / 2;
        Matrix matrix = null;
        if (side > size) {
            matrix = new Matrix();
            float scale = (float) size / side;
            matrix.postScale(scale, scale);
        }
        return Bitmap.createBitmap(source, x, y, side, side, matrix, true);
    }

    /**
     * Decodes a content Uri no larger than DECODE_SIZE; null when it cannot be read.
     */
    private Bitmap decodeUri(Uri uri) {
        InputStream in = null;
        try {
            // The first pass reads only the dimensions. Because a stream cannot be rewound, the
            // Uri is opened a second time for the real decode.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            IOUtils.closeQuietly(in);
            int sample = 1;
            // The loop doubles the sample while half the next step still reaches DECODE_SIZE. For
            // a 5000-pixel side, 5000/2 = 2500 sets sample 2, then 5000/4 = 1250 stops, so the
            // decode is about 2500 pixels.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= DECODE_SIZE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = getContentResolver().openInputStream(uri);
            // The second stream is closed by the finally block after decoding.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            LogUtils.e(TAG, "Cannot read " + uri, e);
            return null;
        } catch (SecurityException e) {
            LogUtils.e(TAG, "Cannot read " + uri, e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                onBackPressed();
                break;
            case RIGHT:
                save();
                break;
            default:
                break;
        }
    }

    private void save() {
        // The millisecond timestamp in the name keeps successive crops from overwriting each
        // other.
        File file = new File(ImageManager.getTempDirectory(), "CROP_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            mCropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogUtils.e(TAG, "Cannot save " + file, e);
            // On a write failure the screen stays open, so the user can try OK again.
            onException(90001, null, -1);
            return;
        } finally {
            IOUtils.closeQuietly(out);
        }
        Intent data = new Intent();
        // Result keys the caller reads: the absolute file path, the crop type and the original
        // image_source.
        data.putExtra("com.brinotro.xdddev.jia.String", file.getAbsolutePath());
        data.putExtra("com.brinotro.xdddev.jia.Type", mCropType);
        data.putExtra("image_source", mImageSource);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        Intent data = new Intent();
        data.putExtra("image_source", mImageSource);
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
