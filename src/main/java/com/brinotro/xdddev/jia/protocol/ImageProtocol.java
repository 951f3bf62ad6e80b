package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.system.ImageManager;
import com.brinotro.xdddev.jia.ui.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads one size of a server image into the image manager's cache file for it
 * (ImageManager.getImagePath), where getImagePathIfExist and getImage find it. An image already
 * cached, or a local file, is not downloaded.
 */
public class ImageProtocol extends AbstractProtocol {

    /**
     * The sizes the server keeps of each image: url + "/t", url + "/m" and the url itself.
     */
    public enum Shrink {
        THUMBNAIL, MEDIUM, ORIGINAL
    }

    /**
     * Shows the download's progress in the activity's progress bar while the activity is in
     * front.
     */
    public static class DownloadProgressListener implements ProgressListener {

        private final BaseActivity mActivity;

        public DownloadProgressListener(BaseActivity activity) {
            mActivity = activity;
        }

        @Override
        public void onProgressChanged(final int progress) {
            XddApp.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mActivity.isShowing()) {
                        mActivity.setProgressBarProgress(progress);
                    }
                }
            });
        }
    }

    private final ImageManager mImageManager;
    private final String mUrl;
    private final Shrink mShrink;
    private String mTargetPath;

    public ImageProtocol(ImageManager imageManager, String url, Shrink shrink) {
        this(imageManager, url, shrink, null);
    }

    public ImageProtocol(ImageManager imageManager, String url, Shrink shrink, ProgressListener listener) {
        mImageManager = imageManager;
        mUrl = url;
        mShrink = shrink == null ? Shrink.ORIGINAL : shrink;
        mProgressListener = listener;
        this.method = Method.GET;
    }

    @Override
    public void execute() throws Exception {
        if (mUrl == null || mUrl.length() == 0) {
            return;
        }
        String normal = ImageManager.getNormalUrl(mUrl);
        if (normal.startsWith("/") || normal.startsWith("file:") || normal.startsWith("content:")) {
            return;
        }
        mTargetPath = mImageManager.getImagePath(mUrl, mShrink);
        if (mTargetPath == null || new File(mTargetPath).exists()) {
            return;
        }
        super.execute();
    }

    @Override
    protected String getURL() {
        return ImageManager.getShrinkUrl(mUrl, mShrink);
    }

    /**
     * Written to a side file first, so a broken download never looks like a cached image.
     */
    @Override
    protected void handleResponse(InputStream input) throws Exception {
        if (input == null) {
            return;
        }
        File target = new File(mTargetPath);
        File part = new File(mTargetPath + ".part");
        OutputStream out;
        try {
            out = new FileOutputStream(part);
        } catch (IOException e) {
            throw new XddException(90001, e);
        }
        boolean done = false;
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                checkCancel();
                try {
                    out.write(buffer, 0, n);
                } catch (IOException e) {
                    throw new XddException(90001, e);
                }
            }
            try {
                out.close();
            } catch (IOException e) {
                throw new XddException(90001, e);
            }
            if (!part.renameTo(target)) {
                throw new XddException(90001, "Cannot store " + mTargetPath);
            }
            done = true;
        } finally {
            if (!done) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
                part.delete();
            }
        }
    }
}
